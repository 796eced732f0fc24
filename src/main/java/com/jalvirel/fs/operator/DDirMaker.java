package com.jalvirel.fs.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

/**
 * Asks the NameNode to create a DFS directory and exits with the NameNode's RpcReturn.
 */
public class DDirMaker extends InitMsgHandler {

    private DPath dPath;

    public DDirMaker(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName, daemonContext, instanceId);
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException(); // 상속받은 메소드 사용하지 않기로 하고 에러 내기
    }

    public void start(DPath dPath) {
        this.dPath = dPath;
        super.start();
    }

    @Override
    protected void onRunStarted() {
        super.onRunStarted();

        // NameNode 에 dPath 디렉토리 생성을 요청함
        req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_MAKE_DIR, dPath);
    }

    @Override
    protected void handleMessage(Msg msg) {
        if (msg.getType() == MsgType.D_DIR_MAKER_ACK_MAKE_DIR) {
            RpcReturn rr = (RpcReturn) msg.getDataObj();
            Log.i(rr.getMsg());
            // The RpcReturn, success or failure, is the completion result (JobTrackerSlot reads
            // rr.succeeded).
            setCompletionResult(rr);
            exit();
        } else {
            throw new UnknownEnumTypeException(msg.getType());
        }
    }
}
