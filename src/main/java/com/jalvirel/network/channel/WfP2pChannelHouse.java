/*
 * Channel house whose queries return fixed values: false for amIMaster and the size check, null
 * for the host id lists and the master id, 0 for size. add and internalRemove do nothing, and
 * addLoopback throws UnsupportedOperationException.
 */
package com.jalvirel.network.channel;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.fs.NameNode;
import com.jalvirel.network.worker.AssemblerAgency;

import java.util.ArrayList;

public class WfP2pChannelHouse extends ChannelHouse {

	public WfP2pChannelHouse(AssemblerAgency aa, ChannelMonitor cm, DaemonContext daemonContext, IChannelHouseListener chListener, Class<? extends NameNode> clsNameNode) {
		super(aa, cm, daemonContext, chListener, clsNameNode);
	}

	@Override
	public void addLoopback(long millisStart, String hostId, Object channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(long millisStart, String hostId, Object channelObj) {

	}

	@Override
	public void internalRemove(String removedHostAddr) {

	}

	@Override
	protected boolean checkChannelSizeIntegrity() {
		return false;
	}

	@Override
	public ArrayList<String> getAllHostIds() {
		return null;
	}

	@Override
	public ArrayList<String> getOtherHostIds() {
		return null;
	}

	@Override
	public boolean amIMaster() {
		return false;
	}

	@Override
	public String getMasterHostId() {
		return null;
	}

	@Override
	public int size() {
		return 0;
	}

}
