package com.jalvirel.fs.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.type.DFile;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

/**
 * Asks the NameNode for a DFS listing and hands back the returned DFile as the completion result,
 * or null when nothing is found at the path.
 */
public class DLister extends InitMsgHandler {

    private DPath dQueryPath;

    public DLister(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName, daemonContext, instanceId);
    }

    @Override
    public void start() {
        // Clears any path left from an earlier start(DPath), so the request carries null as the
        // query path.
        dQueryPath = null;
        super.start();
    }

    public void start(DPath dQueryPath) {
        this.dQueryPath = dQueryPath;
        super.start();
    }

    @Override
    protected void onRunStarted() {
        super.onRunStarted();

        // NameNode 에 dQueryPath 조건을 걸어 DFS 파일 목록을 요구함
        req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_LIST_DFS, dQueryPath);
    }

    @Override
    protected void handleMessage(Msg msg) {
        if (msg.getType() == MsgType.D_LISTER_ACK_LIST_DFS) {
            RpcReturn rr = (RpcReturn) msg.getDataObj();
            if (rr.succeeded) {
                DFile dFile = (DFile) rr.get(0);
                // The result is set before exit.
                setCompletionResult(dFile);
                exit();
            } else {
                // 경로에 파일이 없으면 null 을 결과로 끝냄 (JobTrackerSlot 이 null 을 기다림)
                Log.w(rr.getMsg());
                exit();
            }
        } else {
            throw new UnknownEnumTypeException(msg.getType());
        }
    }
}
