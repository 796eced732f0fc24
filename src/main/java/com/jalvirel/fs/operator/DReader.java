/*
 * Copies a DFS file, or one of its splits, into a local file. The NameNode's first reply gives the
 * DFile; its splits are sorted by id and fetched one at a time, each from the split's best host.
 * Each reply's bytes go to lPath through write(..., true) before the next split is requested.
 * queryDSplits is the queue of splits still to fetch, and lastId is the split currently being
 * read.
 */
package com.jalvirel.fs.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Lfs;
import com.jalvirel.fs.type.DFile;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.UnknownEnumTypeException;

import java.util.Collections;
import java.util.Comparator;

public class DReader extends InitMsgHandler {

    private DPath dPath;
    private long id;
    private LPath lPath;
    private DSplits queryDSplits;
    private long lastId;

    public DReader(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName, daemonContext, instanceId);
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException(); // 상속받은 메소드 사용하지 않기로 하고 에러 내기
    }

    public void start(DPath dPath, LPath lPath) {
        this.dPath = dPath;
        // -1 marks a whole-file read; handleMessage tests for it, so a split whose id is -1 cannot
        // be read alone.
        this.id = -1;
        this.lPath = lPath;
        super.start();
    }

    public void start(DPath dPath, long id, LPath lPath) {
        this.dPath = dPath;
        this.id = id;
        this.lPath = lPath;
        super.start();
    }

    @Override
    protected void onRunStarted() {
        super.onRunStarted();
        Log.e("DReader : " + dPath.getRelativePath());

        // Any existing local file is removed first, so the split writes below start from no file.
        if(Lfs.get().exists(lPath)) {
            Lfs.get().delete(lPath);
        }

        // NameNode 에 DPath 가 가리키는 파일 위치가 어디인지 물어봄
        req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_FIND_DF, dPath);
    }

    @Override
    protected void handleMessage(Msg msg) {
        if (msg.getType() == MsgType.D_READER_ACK_FIND_DF) {
            // DFile 정보가 반환됨
            RpcReturn rr = (RpcReturn) msg.getDataObj();
            if(!rr.succeeded) {
                throw new RuntimeException(rr.getMsg());
            }

            DFile dFile = (DFile) rr.get(0);
            queryDSplits = dFile.getDSplits();
            Collections.sort(queryDSplits, new Comparator<DSplit>() {
                @Override
                public int compare(DSplit lhs, DSplit rhs) {
                    // Compares with < and == rather than subtracting, so ids far apart, such as
                    // nanoTime values, cannot overflow an int result; ids 300, 100, 200 are read
                    // as 100, 200, 300.
                    return lhs.id < rhs.id ? -1 : (lhs.id == rhs.id ? 0 : 1);
                }
            });
            DSplit nextDSplit;

            if(id == -1) {
                // DFile 전체 읽기
                nextDSplit = queryDSplits.remove(0);
            } else {
                // id 에 해당하는 DSplit 만 읽기
                nextDSplit = queryDSplits.get(id);
                if(nextDSplit == null) {
                    throw new RuntimeException("id(" + id + ")에 해당하는 DSplit 이 없음 : " + queryDSplits);
                }
                // Clearing the queue makes the read reply below exit after this single split.
                queryDSplits.clear();
            }

            lastId = nextDSplit.id;
            String nextHostId = nextDSplit.getBestHostId(); // DSplit 에 최선인 HostId
            req(nextHostId, MsgType.DATA_NODE_REQ_READ_DF, nextDSplit);

        } else if (msg.getType() == MsgType.D_READER_ACK_READ_DF) {
            RpcReturn rr = (RpcReturn) msg.getDataObj();
            if(!rr.succeeded) {
                throw new RuntimeException(rr.getMsg());
            }

            byte[] splitData = rr.data;
            Lfs.get().write(lPath, splitData, true);

            // lastId, the split just read, is logged with the data's MD5 checksum and its length.
            Log.w(lastId + " " + ByteUtil.getMD5Checksum(splitData) + " " + splitData.length);

            // Splits are requested one at a time; the handler exits once the queue is empty after
            // the last reply.
            if (!queryDSplits.isEmpty()) {
                DSplit nextDSplit = queryDSplits.remove(0);
                lastId = nextDSplit.id;
                String nextHostId = nextDSplit.getBestHostId(); // DSplit 에 최선인 HostId
                req(nextHostId, MsgType.DATA_NODE_REQ_READ_DF, nextDSplit);
            } else {
                exit();
            }

        } else {
            throw new UnknownEnumTypeException(msg.getType());
        }
    }
}
