/*
 * Message handler that, when stopped, removes itself from the daemon context by class and instance
 * id before the base stop runs.
 */
package com.jalvirel.message.external;

import com.jalvirel.base.DaemonContext;

public abstract class InitMsgHandler extends MsgHandler {

    public InitMsgHandler(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName, daemonContext, instanceId);
    }

    @Override
    protected void internalStop() {
        daemonContext.removeMsgHandler(getClass(), instanceId);
        super.internalStop();
    }

}
