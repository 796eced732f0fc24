/*
 * Keeps one Assembler per host id, created from the context and classes given at construction. add
 * builds, stores and starts a host's Assembler; stop asks every stored Assembler to stop.
 */
package com.jalvirel.network.worker;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.DaemonExternalMsgHandler;
import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.message.external.MsgRouter;
import com.jalvirel.util.StopUtil;

import java.util.HashMap;
import java.util.Map;

public class AssemblerAgency extends HashMap<String, Assembler> implements StopUtil.Stoppable {
	private static final long serialVersionUID = -6332284699445344096L;

	private DaemonContext daemonContext;
	private Class<? extends MsgRouter> clsMsgRouter;
	private Class<? extends NameNode> clsNameNode;
	private Class<? extends DataNode> clsDataNode;
	private Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler;

	public AssemblerAgency(DaemonContext daemonContext,
			Class<? extends MsgRouter> clsMsgRouter,
			Class<? extends NameNode> clsNameNode,
			Class<? extends DataNode> clsDataNode,
			Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler) {
		this.daemonContext = daemonContext;
		this.clsMsgRouter = clsMsgRouter;
		this.clsNameNode = clsNameNode;
		this.clsDataNode = clsDataNode;
		this.clsDaemonExternalMsgHandler = clsDaemonExternalMsgHandler;
	}

	public void add(String hostId) {
		// Example: host id "n1" gives the thread name "Assembler n1".
		String threadName = Assembler.class.getSimpleName() + " " + hostId;
		Assembler assembler = new Assembler(threadName, daemonContext, hostId, clsMsgRouter, clsNameNode, clsDataNode, clsDaemonExternalMsgHandler);
		// A repeated host id replaces the stored entry, so stop then reaches only the newest
		// Assembler for that id.
		this.put(hostId, assembler);
		assembler.start();
	}

	@Override
	public void stop() {
		// Each stop only signals the worker; entries stay in the map and no thread is waited for.
		for (Map.Entry<String, Assembler> entry : this.entrySet()) {
			entry.getValue().stop();
		}
	}
}
