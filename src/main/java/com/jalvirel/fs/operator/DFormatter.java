/*
 * Asks the NameNode to format the whole DFS and ends when the reply comes back, logging its
 * message on success and throwing on failure.
 */
package com.jalvirel.fs.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

public class DFormatter extends InitMsgHandler {

    public DFormatter(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName, daemonContext, instanceId);
    }

    /**
     * Unlike the other operators here, the inherited no-argument start is kept, since this request
     * carries no parameters.
     */
    @Override
    protected void onRunStarted() {
        super.onRunStarted();

        // NameNode 에 DFS 포맷을 요청함
        req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_FORMAT_DFS);
    }

    @Override
    protected void handleMessage(Msg msg) {
        if (msg.getType() == MsgType.D_FORMATTER_ACK_FORMAT_DFS) {
            RpcReturn rr = (RpcReturn) msg.getDataObj();
            if(rr.succeeded) {
                Log.i(rr.getMsg());
                exit();
            } else {
                throw new RuntimeException(rr.getMsg());
            }
        } else {
            // Any message other than the format acknowledgement is rejected.
            throw new UnknownEnumTypeException(msg.getType());
        }
    }
}
