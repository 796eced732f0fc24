package com.jalvirel.network.server;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.util.HandyThread;

public abstract class DiscoveryServer extends HandyThread {

    protected DaemonContext daemonContext;
    protected boolean isReady;
    protected Object readyLock;

    public DiscoveryServer(int indentLevel, String threadName,
                           DaemonContext daemonContext) {
        super(indentLevel, threadName);
        this.daemonContext = daemonContext;
        this.readyLock = new Object();
    }

    public void waitForReady() {
        while (isAlive() && !isReady) {
            synchronized (readyLock) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
