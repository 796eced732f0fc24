/*
 * Base thread for connection clients. It holds the daemon context and the ChannelHouse read from
 * it once at construction, where subclasses register their channels.
 */
package com.jalvirel.network.client;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.util.HandyThread;

public abstract class ConnectionClient extends HandyThread {

	protected DaemonContext daemonContext;
	protected ChannelHouse ch;
	
	public ConnectionClient(int indentLevel, String threadName, DaemonContext daemonContext) {
		super(indentLevel, threadName);
		
		this.daemonContext = daemonContext;
		ch = daemonContext.getChannelHouse();
	}
}
