/*
 * Abstract relay handler adding no behavior; it only passes its constructor arguments to
 * RelayMsgHandler.
 */
package com.jalvirel.message.external;

import com.jalvirel.base.DaemonContext;

public abstract class MasterMsgHandler extends RelayMsgHandler {

    public MasterMsgHandler(String threadName, DaemonContext daemonContext,
            short instanceId) {
        super(threadName, daemonContext, instanceId);
    }

}
