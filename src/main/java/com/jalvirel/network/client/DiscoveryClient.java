/*
 * Base thread for discovery clients that only stores the daemon context for subclasses.
 */
package com.jalvirel.network.client;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.util.HandyThread;

public abstract class DiscoveryClient extends HandyThread {

	protected DaemonContext daemonContext;

	public DiscoveryClient(int indentLevel, String threadName, DaemonContext daemonContext) {
		super(indentLevel, threadName);
		this.daemonContext = daemonContext;
	}

}
