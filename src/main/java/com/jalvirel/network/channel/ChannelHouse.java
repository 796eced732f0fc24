/*
 * Base registry of peer channels, whose subclasses keep the channel list and decide which node is
 * master. After a subclass or remove updates the list and the AssemblerAgency, doCommonActions
 * checks the count against the ChannelMonitor, notifies the listener and starts or stops master
 * message handlers. Removal and later additions wait for loopback setup to raise two ready flags,
 * each guarded by its own lock object.
 */
package com.jalvirel.network.channel;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.fs.NameNode;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.network.worker.Assembler;
import com.jalvirel.network.worker.AssemblerAgency;
import com.jalvirel.util.StopUtil;

import java.util.ArrayList;

public abstract class ChannelHouse implements StopUtil.Stoppable {

	protected AssemblerAgency aa;
	protected ChannelMonitor cm;
	private DaemonContext daemonContext;
	private IChannelHouseListener chListener;
	private Class<? extends NameNode> clsNameNode;

	public ChannelHouse(AssemblerAgency aa, ChannelMonitor cm, DaemonContext daemonContext, IChannelHouseListener chListener, Class<? extends NameNode> clsNameNode) {
		this.aa = aa;
		this.cm = cm;
		this.daemonContext = daemonContext;
		this.chListener = chListener;
		this.clsNameNode = clsNameNode;

		// Both flags start false, so remove, and any subclass add that waits on them, block until
		// loopback setup signals.
		this.isLoopback1Ready = false;
		this.isLoopback2Ready = false;
	}

	@Override
	public void stop() {
		isLoopback1Ready = false;
		isLoopback2Ready = false;
	}

	public abstract void addLoopback(long millisStart, String hostId, Object channelObj);

	public abstract void add(long millisStart, String hostId, Object channelObj);

	// 이 2개의 변수가 모두 ready가 되면 cm에 채널이 추가된다.
	protected boolean isLoopback1Ready;
	protected boolean isLoopback2Ready;
	protected Object loopback1Lock = new Object();
	protected Object loopback2Lock = new Object();

	/**
	 * An interrupt during the wait is only printed and the loop keeps waiting, so only the flag
	 * ends it.
	 */
	void remove(String removedHostAddr) {
		synchronized (loopback2Lock) {
			while (!isLoopback2Ready) {
				try {
					loopback2Lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Holding this object's monitor, which a subclass add can also hold, keeps a channel and
		// its Assembler leaving together.
		synchronized (this) {
			internalRemove(removedHostAddr);
			Assembler assembler = aa.remove(removedHostAddr);
			assembler.stop();
		}
		doCommonActions(removedHostAddr, false);
	}

	public abstract boolean amIMaster();

	public abstract String getMasterHostId();

	public abstract int size();

	public abstract void internalRemove(String removedHostAddr);

	/**
	 * Throws RuntimeException with both counts before the listener hears anything if the size
	 * check fails. After an add, a master starts its handlers with true and asks the new host for
	 * DATA_NODE_REQ_LIST_PART_DFS under transaction 0, while any other node stops them; after a
	 * removal only a master acts.
	 */
	public void doCommonActions(String hostId, boolean added) {
		if (checkChannelSizeIntegrity() == false) {
			throw new RuntimeException("channels : " + size() + " / cm : " + cm.size());
		}

		// ChannelHouse의 Listener에게 알려준다.
		chListener.onChannelListUpdated(this);

		if (added) {
			if (amIMaster()) {
				daemonContext.startMasterMsgHandlers(true);
				cm.send(hostId, MsgType.DATA_NODE_REQ_LIST_PART_DFS, (short) 0);
			} else {
				daemonContext.stopMasterMsgHandlers();
			}
		} else { // remove
			if (amIMaster()) { // i am master
				NameNode nn = (NameNode) daemonContext.getMasterMsgHandler(clsNameNode);
				// A NameNode that isn't alive is started and awaited, and then every host this
				// house lists is asked for its list.
				if (nn.isAlive() == false) {
					nn.start();
					nn.waitForStart();
					for (String curHostId : getAllHostIds()) {
						cm.send(curHostId, MsgType.DATA_NODE_REQ_LIST_PART_DFS, (short) 0);
					}
				}
				daemonContext.startMasterMsgHandlers(false);
			}
		}
	}

	protected abstract boolean checkChannelSizeIntegrity();

	public abstract ArrayList<String> getAllHostIds();

	public abstract ArrayList<String> getOtherHostIds();

}
