package com.jalvirel.message.external;

import com.jalvirel.base.DaemonContext;

/**
 * Most msg handlers can be derived from this class.
 */
public abstract class CommonMsgHandler extends RelayMsgHandler {

    public CommonMsgHandler(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName, daemonContext, instanceId);
    }
}
