/*
 * Base for discovery listeners that share a ready flag guarded by readyLock. Subclasses set the
 * flag and notify before blocking on receive, and waitForReady waits for that signal; onRunStopped
 * also sets the flag so any waiter is released when the run ends.
 */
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
        synchronized (readyLock) {
            // Returns at once if isAlive() is false, even when the flag was never set.
            while (isAlive() && !isReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 준비 전에 끝나도 (socket 을 만들지 못해도) waitForReady 가 돌아간다
    @Override
    protected void onRunStopped() {
        super.onRunStopped();
        synchronized (readyLock) {
            isReady = true;
            readyLock.notifyAll();
        }
    }
}
