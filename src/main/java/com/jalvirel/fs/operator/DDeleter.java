/*
 * Deletes a DFS path by asking the NameNode and ending when its reply arrives; a failed reply is
 * raised as an exception. DToucher runs it and waits for its completion before creating a file at
 * the same path.
 */
package com.jalvirel.fs.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

public class DDeleter extends InitMsgHandler {

    private DPath dPath;

    public DDeleter(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName, daemonContext, instanceId);
    }

    @Override
    public void start() {
        // The no-argument start is blocked so dPath is always set through start(DPath) before the
        // request goes out.
        throw new UnsupportedOperationException(); // 상속받은 메소드 사용하지 않기로 하고 에러 내기
    }

    public void start(DPath dPath) {
        this.dPath = dPath;
        // dPath is assigned before super.start() because onRunStarted sends it to the NameNode.
        super.start();
    }

    @Override
    protected void onRunStarted() {
        super.onRunStarted();

        // NameNode 에 dPath 삭제를 요청함
        req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_DELETE_DF, dPath);
    }

    @Override
    protected void handleMessage(Msg msg) {
        if (msg.getType() == MsgType.D_DELETER_ACK_DELETE_DF) {
            // NameNode 에서 작업을 마치면서 반환값이 오면 사용함
            RpcReturn rr = (RpcReturn) msg.getDataObj();
            if (rr.succeeded) {
                Log.i(rr.getMsg());
                exit();
            } else {
                throw new RuntimeException(rr.getMsg());
            }
        } else {
            // Only the delete acknowledgement is expected; any other type ends the handler with an
            // exception.
            throw new UnknownEnumTypeException(msg.getType());
        }
    }
}
