/*
 * Channel monitor whose overridden members do nothing: size reports 0, and received data, added
 * channels, raw sends and the run loop body are ignored.
 */
package com.jalvirel.network.channel;

import com.jalvirel.base.DaemonContext;

import java.io.IOException;

public class WfP2pChannelMonitor extends ChannelMonitor {

	public WfP2pChannelMonitor(DaemonContext daemonContext) {
		super(daemonContext);
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	protected void onReceive(String hostAddr, byte[] data) {
	}

	@Override
	public void add(String hostAddr, Object what) {
	}

	@Override
	protected void send(String hostAddr, byte[] data, int offset, int length) {
	}

	@Override
	protected void onRunning() throws IOException, InterruptedException {

	}

}
