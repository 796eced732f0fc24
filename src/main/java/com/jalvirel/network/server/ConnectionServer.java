/*
 * Base for servers that accept peer connections, holding the daemon context and the channel house
 * taken from it when constructed. Subclasses call setReady once their listen port is bound, and
 * waitForReady blocks callers on readyLock until that flag is set or isAlive() reports false.
 */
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

    protected boolean isReady;
    protected final Object readyLock = new Object();

    /**
     * 접속 포트를 bind 할 때까지 (bind 에 실패해 끝나면 그때까지) 기다린다.
     */
    public void waitForReady() {
        synchronized (readyLock) {
            // Both conditions are rechecked after every wake, so a spurious wakeup or a caught
            // interrupt just goes back to waiting.
            while (isAlive() && !isReady) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void setReady() {
        synchronized (readyLock) {
            isReady = true;
            readyLock.notifyAll();
        }
    }
}
