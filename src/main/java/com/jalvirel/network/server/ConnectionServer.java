package com.jalvirel.network.server;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.util.HandyThread;

public abstract class ConnectionServer extends HandyThread {

    protected DaemonContext daemonContext;
    protected ChannelHouse ch;

    public ConnectionServer(int indentLevel, String threadName,
                            DaemonContext daemonContext) {
        super(indentLevel, threadName);
        this.daemonContext = daemonContext;
        this.ch = daemonContext.getChannelHouse();
    }
}
