/*
 * Master-side message handler that owns the distributed namespace through a NameNodeHelper and
 * answers clients and data nodes by message type. Every branch that changes the tree ends with
 * onDfsUpdated, which broadcasts the whole DRoot to the data nodes. Delete and format run in two
 * phases: a release fans out to data nodes under a temporary transaction id, and only when the
 * matching ack branch sees no outstanding request does it change the tree and answer the original
 * requester. Append placement prefers merging into an existing split on the client's host, then
 * into a split on other hosts, and otherwise picks hosts for a new split. Host choice for new
 * files, touches and writes is delegated to CandidateNodeMapper.
 */
package com.jalvirel.fs;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.type.DRoot;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.MasterMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

import java.util.ArrayList;
import java.util.Collections;

public class NameNode extends MasterMsgHandler {
    /**
     * Configuration key whose default is registered as 1 in the constructor.
     */
    public static final String CONF_REPLICATION_FACTOR = "CONF_REPLICATION_FACTOR";

    /**
     * Created in onRunStarted, not in the constructor, so each run begins with an empty tree.
     */
    protected NameNodeHelper nnHelper;

    public NameNode(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName, daemonContext, instanceId);
        daemonContext.setDefaultValue(CONF_REPLICATION_FACTOR, 1);
    }

    @Override
    protected void onRunStarted() {
        super.onRunStarted();
        nnHelper = new NameNodeHelper();
    }

    @Override
    protected void handleMessage(Msg msg) {
        // A failed listing reply aborts the handler with RuntimeException; a successful one merges
        // the reported splits and broadcasts the tree.
        if (msg.getType() == MsgType.NAME_NODE_ACK_LIST_PART_DFS) {
            RpcReturn rr = msg.getDataObj();
            if (! rr.succeeded) {
                throw new RuntimeException(rr.getMsg());
            }

            DSplits dSplits = (DSplits) rr.get(0);
            nnHelper.mergeDSplits(dSplits);
            onDfsUpdated(nnHelper.getDRoot());

        } else if (msg.getType() == MsgType.NAME_NODE_REQ_FIND_APPEND_NODES) {
            RpcParams rp = msg.getDataObj();
            DPath dDbPath = (DPath) rp.get(0);
            // Parameter order is fixed: path, replication factor, merge size limit, length of the
            // split to append.
            int replicationFactor = (int) rp.get(1);
            long mergeLimitLength = (long) rp.get(2);
            long newSplitLength = (long) rp.get(3);

            // touch comes before find so the file entry exists; a null result afterwards means
            // the path is a directory, which is answered as a failure.
            nnHelper.touch(dDbPath, replicationFactor);
            DSplits targetDSplits = nnHelper.find(dDbPath);

            if (targetDSplits == null) {
                ack(msg.getReplyHostId(), MsgType.D_APPENDER_ACK_FIND_APPEND_NODES,
                        RpcReturn.failure("분산 파일이 아님 ( " + dDbPath.getRelativePath() + " )"));

            } else {
                String clientHostId = msg.getReplyHostId();
                // The subset of the file's splits that already have a replica on the requesting
                // host.
                DSplits clientDSplits = targetDSplits.findDSplitsOf(clientHostId);

                // No split on the client's host: a new split is placed with the client as its
                // first host.
                if (clientDSplits.isEmpty()) {
                    assignNewHostIdsWithClient(msg, clientHostId, replicationFactor);

                } else {
                    boolean mergeable = findMergeableDSplit(msg, clientDSplits, replicationFactor, newSplitLength, mergeLimitLength);

                    if (mergeable) {
                        return; // 최종 목적지가 결정 됨

                    } else {
                        Log.w("clientHostId 를 포함하는 결합 가능한 DSplit 찾기 실패");

                        // findMergeableDSplit only returns false when the factor is neither 1 nor
                        // the device count, so reaching here with either value breaks that rule.
                        if (replicationFactor == 1 || replicationFactor == daemonContext.getNumDevices()) {
                            throw new IllegalStateException("replicationFactor : " + replicationFactor);
                        }

                        targetDSplits.removeAll(clientDSplits);
                        DSplits nonClientDSplits = targetDSplits;

                        // When this second search fails too, or there is nothing to search, hosts
                        // for a new split are chosen at random.
                        if (! nonClientDSplits.isEmpty()) {
                            mergeable = findMergeableDSplit(msg, nonClientDSplits, replicationFactor, newSplitLength, mergeLimitLength);

                            if (mergeable) {
                                return; // 최종 목적지가 결정 됨
                            } else {
                                Log.w("clientHostId 를 포함하지 않는 결합 가능한 DSplit 찾기도 실패");
                            }

                        } else {
                            Log.w("clientHostId 를 포함하지 않는 결합 가능한 DSplit 목록 자체가 없음");
                        }

                        assignNewHostIdsRandomly(msg, replicationFactor);
                    }
                }
            }

        } else if (msg.getType() == MsgType.NAME_NODE_RPT_APPEND_DF) {
            // Report messages get no reply; the single split is merged and the tree rebroadcast.
            DSplit dSplit = msg.getDataObj();
            nnHelper.mergeDSplit(dSplit);
            onDfsUpdated(nnHelper.getDRoot());

        } else if (msg.getType() == MsgType.NAME_NODE_REQ_DELETE_DF) {
            DPath dPath = msg.getDataObj();
            DSplits foundDSplits = nnHelper.find(dPath);

            // A missing path and a directory both come back null from find, and both are answered
            // as a successful delete.
            if (foundDSplits == null) { // dPath 에 해당하는 파일이 없다!
                ack(msg.getReplyHostId(), MsgType.D_DELETER_ACK_DELETE_DF, RpcReturn.success().setMsg("삭제할 파일이 없음"));

            } else if (foundDSplits.isEmpty()) { // split 이 없는 파일은 data node 에 물을 것 없이 지운다
                ack(msg.getReplyHostId(), MsgType.D_DELETER_ACK_DELETE_DF, nnHelper.deleteDFile(dPath));
                onDfsUpdated(nnHelper.getDRoot());

            } else {
                // One release goes to every replica host of every split, all under one temporary
                // id; 2 splits with 2 hosts each send 4 messages. The deleter is answered only
                // from the NAME_NODE_ACK_DELETE_DF branch.
                short tempTransactionId = generateTempTransactionId(MsgType.DATA_NODE_REL_DELETE_DF);

                for (DSplit foundDSplit : foundDSplits) {
                    for (String hostId : foundDSplit.hostIds) {
                        rel(hostId, MsgType.DATA_NODE_REL_DELETE_DF, tempTransactionId, foundDSplit);
                    }
                }
            }

        } else if (msg.getType() == MsgType.NAME_NODE_ACK_DELETE_DF) {
            RpcReturn rr = msg.getDataObj();
            if (! rr.succeeded) {
                throw new RuntimeException(rr.getMsg());
            }

            // The path to remove from the tree is carried back as the first value of the data
            // node's reply.
            DPath dPath = (DPath) rr.get(0);

            if (hasNoMoreRequest(msg)) {
                rr = nnHelper.deleteDFile(dPath);
                // The reply goes to the host that sent the original delete request, not to the
                // data node that sent this ack.
                String orgHostId = restoreOrgMsgInfo(msg);

                ack(orgHostId, MsgType.D_DELETER_ACK_DELETE_DF, rr);
                onDfsUpdated(nnHelper.getDRoot());
            }

        } else if (msg.getType() == MsgType.NAME_NODE_REQ_MAKE_DIR) {
            DPath dPath = msg.getDataObj();
            RpcReturn rr = nnHelper.rMkdir(dPath);
            ack(msg.getReplyHostId(), MsgType.D_DIR_MAKER_ACK_MAKE_DIR, rr);
            onDfsUpdated(nnHelper.getDRoot());

        } else if (msg.getType() == MsgType.NAME_NODE_REQ_FORMAT_DFS) {
            short tempTransactionId = generateTempTransactionId(MsgType.DATA_NODE_REL_FORMAT_DFS);
            // Every data node is told to format; the tree is reset only once their acks are all
            // in.
            relAll(MsgType.DATA_NODE_REL_FORMAT_DFS, tempTransactionId, true);

        } else if (msg.getType() == MsgType.NAME_NODE_ACK_FORMAT_DFS) {
            RpcReturn rr = msg.getDataObj();
            if (! rr.succeeded) {
                throw new RuntimeException(rr.getMsg());
            }

            if (hasNoMoreRequest(msg)) {
                // The tree is replaced only after every data node has confirmed its own format.
                rr = nnHelper.rFormat();
                String orgHostId = restoreOrgMsgInfo(msg);
                ack(orgHostId, MsgType.D_FORMATTER_ACK_FORMAT_DFS, rr);
                onDfsUpdated(nnHelper.getDRoot());
            }

        } else if (msg.getType() == MsgType.NAME_NODE_REQ_LIST_DFS || msg.getType() == MsgType.NAME_NODE_REQ_FIND_DF) {
            DPath dQueryPath = msg.getDataObj();
            // Listing and finding share one lookup (a null path yields the whole root); only the
            // reply type differs.
            RpcReturn rr = nnHelper.rFind(dQueryPath);

            if (msg.getType() == MsgType.NAME_NODE_REQ_LIST_DFS) {
                ack(msg.getReplyHostId(), MsgType.D_LISTER_ACK_LIST_DFS, rr);

            } else if (msg.getType() == MsgType.NAME_NODE_REQ_FIND_DF) {
                ack(msg.getReplyHostId(), MsgType.D_READER_ACK_FIND_DF, rr);
            }

        } else if (msg.getType() == MsgType.NAME_NODE_REQ_FIND_RELOCATE_NODES) {
            String closedNodeAddr = msg.getDataObj();
            // Splits are collected before being removed from the tree; reversing these two calls
            // would find nothing. Each split's candidates are the hosts that do not hold it yet, in
            // random order (none when every remaining host holds it).
            DSplits foundDSplits = nnHelper.findDSplitsOf(closedNodeAddr);
            nnHelper.deleteDSplitsOf(closedNodeAddr);

            ArrayList<ArrayList<String>> candidateHostIdsList = new ArrayList<>();
            for (DSplit foundDSplit : foundDSplits) {
                ArrayList<String> candidateHostIds = ch.getAllHostIds();
                candidateHostIds.removeAll(foundDSplit.hostIds);
                Collections.shuffle(candidateHostIds);
                candidateHostIdsList.add(candidateHostIds);
            }

            ack(msg.getReplyHostId(), MsgType.D_RELOCATOR_ACK_FIND_RELOCATE_NODES,
                    RpcReturn.success(foundDSplits, candidateHostIdsList));

        } else if (msg.getType() == MsgType.NAME_NODE_RPT_RELOCATE_DF) {
            DSplits dSplits = msg.getDataObj();
            nnHelper.mergeDSplits(dSplits);
            onDfsUpdated(nnHelper.getDRoot());

        } else if (msg.getType() == MsgType.NAME_NODE_REQ_FIND_TOUCH_NODES ||
                msg.getType() == MsgType.NAME_NODE_REQ_FIND_WRITE_NODES) {

            RpcParams rp = msg.getDataObj();
            // Parameters are the total number of slots and the replication factor; no host is
            // excluded, and touch and write differ only in the reply type.
            int numTotalSlots = (int) rp.get(0);
            int replicationFactor = (int) rp.get(1);
            ArrayList<ArrayList<String>> candidateHostIdsList = CandidateNodeMapper.getMappingForDSplits(
                    daemonContext, numTotalSlots, replicationFactor, null);

            if (msg.getType() == MsgType.NAME_NODE_REQ_FIND_TOUCH_NODES) {
                ack(msg.getReplyHostId(), MsgType.D_TOUCHER_ACK_FIND_TOUCH_NODES, candidateHostIdsList);

            } else if (msg.getType() == MsgType.NAME_NODE_REQ_FIND_WRITE_NODES) {
                ack(msg.getReplyHostId(), MsgType.D_WRITER_ACK_FIND_WRITE_NODES, candidateHostIdsList);
            }

        } else if (msg.getType() == MsgType.NAME_NODE_RPT_WRITE_DF) {
            DSplits dSplits = msg.getDataObj();
            // Unlike the split reports, a write report must describe a single file, which
            // mergeDFile checks.
            nnHelper.mergeDFile(dSplits);
            onDfsUpdated(nnHelper.getDRoot());

        } else {
            // Any message type not handled above is rejected.
            throw new UnknownEnumTypeException(msg.getType());
        }
    }

    /**
     * Pops splits from the end of targetDSplits and, for the first whose byteSize plus
     * newSplitLength is within mergeLimitLength, replies with its hosts and the split: 60 + 30 <=
     * 100 merges. When a popped split does not fit and the factor is 1 or equals the device count,
     * it stops at once and replies with that split's hosts and a null split. Otherwise it keeps
     * popping and returns false without replying once the list is empty. A true result means the
     * reply has been sent. The list is consumed, and callers must pass a non-empty one, since
     * removing index -1 throws.
     */
    private boolean findMergeableDSplit(Msg msg, DSplits targetDSplits, int replicationFactor, long newSplitLength, long mergeLimitLength) {
        DSplit lastDSplit;

        while (true) {
            // Popped splits are not put back, so each is examined once and the list shrinks each
            // pass.
            lastDSplit = targetDSplits.remove(targetDSplits.size() - 1);

            if (lastDSplit.byteSize + newSplitLength <= mergeLimitLength) {
                ArrayList<String> candidateHostIds = lastDSplit.hostIds;

                ack(msg.getReplyHostId(), MsgType.D_APPENDER_ACK_FIND_APPEND_NODES,
                        RpcReturn.success(candidateHostIds, lastDSplit));

                Log.w("결합 가능한 DSplit 찾기 응답 성공 : " + lastDSplit.id);
                return true; // 찾음

            } else if (replicationFactor == 1 || replicationFactor == daemonContext.getNumDevices()) {
                break; // 결합 불가능한 상황

            } else if (targetDSplits.isEmpty()) {
                return false; // 찾지 못함
            }
            // 꺼낸 DSplit 은 다시 넣지 않음
        }

        // 결합할 DSplit 이 없으므로 새 Split 처리를 위해 (candidateHostIds, null) 반환
        ArrayList<String> candidateHostIds = lastDSplit.hostIds;
        // The reply has the same shape as the assign methods' reply: hosts plus a null split, here
        // reusing the hosts of the split that did not fit.
        lastDSplit = null;

        ack(msg.getReplyHostId(), MsgType.D_APPENDER_ACK_FIND_APPEND_NODES,
                RpcReturn.success(candidateHostIds, lastDSplit));

        Log.w("결합 불가능한 상황 응답 성공");
        return true;
    }

    /**
     * The client is always first in the host list. With replication factor 3, the mapper supplies
     * 2 further hosts for one slot, with the client excluded, giving [client, a, b]. With factor 1
     * or a single device, the list is just [client].
     */
    private void assignNewHostIdsWithClient(Msg msg, String clientHostId, int replicationFactor) {
        ArrayList<String> candidateHostIds = new ArrayList<>();

        // With the client the only host, there is no other host to pick.
        if (replicationFactor > 1 && daemonContext.getNumDevices() > 1) {
            ArrayList<String> ipsToBeExcluded = new ArrayList<>();
            ipsToBeExcluded.add(clientHostId);
            candidateHostIds = CandidateNodeMapper.getMappingForDSplits(daemonContext, 1, replicationFactor - 1, ipsToBeExcluded).get(0);
        }
        candidateHostIds.add(0, clientHostId);

        DSplit lastDSplit = null;
        ack(msg.getReplyHostId(), MsgType.D_APPENDER_ACK_FIND_APPEND_NODES,
                RpcReturn.success(candidateHostIds, lastDSplit));

        Log.w("새로운 DSplit 에 대해 clientHostId 를 포함하는 candidate ip 목록 할당 성공");
    }

    private void assignNewHostIdsRandomly(Msg msg, int replicationFactor) {
        // One slot with replicationFactor hosts and no exclusions; the first and only host list is
        // used.
        ArrayList<String> candidateHostIds = CandidateNodeMapper.getMappingForDSplits(daemonContext, 1, replicationFactor, null).get(0);
        DSplit lastDSplit = null;
        ack(msg.getReplyHostId(), MsgType.D_APPENDER_ACK_FIND_APPEND_NODES,
                RpcReturn.success(candidateHostIds, lastDSplit));

        Log.w("새로운 DSplit 에 대해 무작위로 candidate ip 목록 할당 성공");
    }

    /**
     * The whole tree is sent after every change, not just the part that changed.
     */
    private void onDfsUpdated(DRoot dRoot) {
        reqAll(MsgType.DATA_NODE_RPT_DFS_UPDATED, dRoot, true);
    }
}
