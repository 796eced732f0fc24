/*
 * Holds the in-memory namespace tree, its only state, and turns DPath arguments into the relative
 * path strings that DRoot works with. NameNode calls it from its message handler. Methods prefixed
 * with r wrap their outcome in an RpcReturn that is ready to send as a reply; the others return
 * raw data or nothing. rFormat swaps in a new tree, so a DRoot taken earlier from getDRoot no
 * longer reflects later changes.
 */
package com.jalvirel.fs;

import com.jalvirel.environment.DPath;
import com.jalvirel.fs.type.DDir;
import com.jalvirel.fs.type.DFile;
import com.jalvirel.fs.type.DRoot;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.param.RpcReturn;

public class NameNodeHelper {
    private DRoot dRoot = new DRoot();

    /**
     * Returns the live tree itself; NameNode broadcasts this object after updates.
     */
    DRoot getDRoot() {
        return dRoot;
    }

    DSplits find(DPath dPath) {
        DFile dFile = dRoot.find(dPath.getRelativePath());

        // A directory has no splits (DDir.getDSplits throws), so it is found as no file.
        if (dFile != null && !(dFile instanceof DDir)) {
            // Callers get a clone() of the split list; NameNode removes entries from what it
            // receives here while searching for a merge target.
            return (DSplits) dFile.getDSplits().clone();
        }

        return null;
    }

    RpcReturn rFind(DPath dPath) {
        if (dPath == null) {
            // A null path means the query asks for the whole namespace.
            return RpcReturn.success(dRoot);
        }

        DFile dFile = dRoot.find(dPath.getRelativePath());

        if (dFile == null) {
            return RpcReturn.failure("분산 파일 찾기 실패 ( " + dPath.getRelativePath() + " )");

        } else {
            return RpcReturn.success(dFile);
        }
    }

    void deleteDSplitsOf(String ip) {
        dRoot.deleteDSplitsOf(ip);
    }

    RpcReturn deleteDFile(DPath dPath) {
        dRoot.deleteDFile(dPath.getRelativePath());
        return RpcReturn.success().setMsg(dPath + " 삭제 완료");
    }

    void mergeDSplit(DSplit dSplit) {
        dRoot.mergeDSplit(dSplit.dPath.getRelativePath(), dSplit.replicationFactor, dSplit);
    }

    void mergeDSplits(DSplits dSplits) {
        for (DSplit dSplit : dSplits) {
            dRoot.mergeDSplit(dSplit.dPath.getRelativePath(), dSplit.replicationFactor, dSplit);
        }
    }

    /**
     * Every split must carry the first split's path and replication factor, or RuntimeException is
     * thrown before anything is merged; an empty list fails at get(0).
     */
    void mergeDFile(DSplits dSplits) {
        DPath dPath = dSplits.get(0).dPath;
        int replicationFactor = dSplits.get(0).replicationFactor;

        for (DSplit dSplit : dSplits) {
            if (! dSplit.dPath.equals(dPath)) {
                throw new RuntimeException("DPath 다름 : " + dSplit.dPath + " / " + dPath);
            }

            if (dSplit.replicationFactor != replicationFactor) {
                throw new RuntimeException("replicationFactor 다름 : " + dSplit.replicationFactor + " / " + replicationFactor);
            }
        }

        dRoot.mergeDFile(dPath.getRelativePath(), replicationFactor, dSplits);
    }

    RpcReturn rMkdir(DPath dPath) {
        dRoot.addDir(dPath.getRelativePath());
        return RpcReturn.success().setMsg("분산 디렉토리 생성 성공");
    }

    RpcReturn rFormat() {
        // The old tree is dropped rather than cleared, so holders of the previous root keep their
        // copy.
        dRoot = new DRoot();
        return RpcReturn.success().setMsg("포맷 완료");
    }

    DSplits findDSplitsOf(String ip) {
        // A fresh list is passed to DRoot, which fills it with the splits that list ip.
        DSplits foundDSplits = new DSplits();
        dRoot.findDSplitsOf(ip, foundDSplits);
        return foundDSplits;
    }

    void touch(DPath dPath, int replicationFactor) {
        dRoot.touch(dPath.getRelativePath(), replicationFactor);
    }

    /**
     * Same tree change as touch, with a success result for replying.
     */
    RpcReturn rTouch(DPath dPath, int replicationFactor) {
        dRoot.touch(dPath.getRelativePath(), replicationFactor);
        return RpcReturn.success();
    }
}
