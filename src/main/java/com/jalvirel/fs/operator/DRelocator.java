/*
 * Moves the splits of a node that has gone away onto other hosts; RelocationManager starts it when
 * a node's timer runs out. The NameNode returns the affected splits with a matching list of
 * candidate hosts for each split. For each split that can be moved, the split's best remaining
 * host is asked to copy it to the first candidate. Acknowledged splits gather in dSplits, which is
 * reported to the NameNode once no request is left, or at once, empty, if nothing was requested.
 */
package com.jalvirel.fs.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

import java.util.ArrayList;

public class DRelocator extends InitMsgHandler {

    private String closedNodeAddr;
    private DSplits dSplits;

    public DRelocator(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName, daemonContext, instanceId);
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException(); // 상속받은 메소드 사용하지 않기로 하고 에러 내기
    }

    public void start(String closedNodeAddr) {
        this.closedNodeAddr = closedNodeAddr;
        // A fresh DSplits each run, so a report holds only this run's splits.
        this.dSplits = new DSplits();
        super.start();
    }

    @Override
    protected void onRunStarted() {
        super.onRunStarted();

        req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_FIND_RELOCATE_NODES, closedNodeAddr);
    }

    @Override
    protected void handleMessage(Msg msg) {
        if (msg.getType() == MsgType.D_RELOCATOR_ACK_FIND_RELOCATE_NODES) {
            RpcReturn rr = (RpcReturn) msg.getDataObj();
            if(!rr.succeeded) {
                throw new RuntimeException(rr.getMsg());
            }

            DSplits foundDSplits = (DSplits) rr.get(0);
            ArrayList<ArrayList<String>> candidateHostIdsList = (ArrayList<ArrayList<String>>) rr.get(1);
            boolean requested = false;
            // foundDSplits and candidateHostIdsList are read by the same index i, so the i-th list
            // must belong to the i-th split.
            for(int i=0; i<foundDSplits.size(); i++) {
                DSplit dSplit = foundDSplits.get(i);

                // A split with no remaining host, or with no host left to take it, gets no request.
                if(!dSplit.hostIds.isEmpty() && !candidateHostIdsList.get(i).isEmpty()) {
                    String dstHostId = candidateHostIdsList.get(i).get(0);
                    Log.e("dstHostId : " + dstHostId);
                    String srcHostId = dSplit.getBestHostId();
                    int cntDataNodes = 0;
                    req(srcHostId, MsgType.DATA_NODE_REQ_RELOCATE_DF, RpcParams.create(cntDataNodes, dSplit, dstHostId));
                    // requested tracks whether any acknowledgement is awaited; with no request
                    // sent, no reply arrives to trigger the report below.
                    requested = true;
                }
            }

            // 옮길 것이 없으면 바로 보고하고 끝낸다 (NameNode 가 바뀐 트리를 알린다)
            if(!requested) {
                req(ch.getMasterHostId(), MsgType.NAME_NODE_RPT_RELOCATE_DF, dSplits);
                exit();
            }

        } else if (msg.getType() == MsgType.D_RELOCATOR_ACK_RELOCATE_DF) {
            RpcReturn rr = (RpcReturn) msg.getDataObj();
            if (!rr.succeeded) {
                throw new RuntimeException(rr.getMsg());
            }

            DSplit dSplit = (DSplit) rr.get(0);
            dSplits.add(dSplit);

            // The report waits until hasNoMoreRequest(msg) holds, so it carries every split
            // acknowledged so far.
            if(hasNoMoreRequest(msg)) {
                req(ch.getMasterHostId(), MsgType.NAME_NODE_RPT_RELOCATE_DF, dSplits);
                exit();
            }

        } else {
            throw new UnknownEnumTypeException(msg.getType());
        }
    }
}
