/*
 * Keeps socket channels sorted by connection start time, so index 0 holds the earliest and marks
 * the master; this node is master when that entry is its own loopback wrapper. Loopback setup
 * takes two addLoopback calls: a not-ready channel is only registered with the monitor and
 * releases loopback1, and a ready one waits for that, joins the list and releases loopback2, which
 * lets add and remove proceed.
 */
package com.jalvirel.network.channel;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.Environment;
import com.jalvirel.fs.NameNode;
import com.jalvirel.network.NetworkUtil;
import com.jalvirel.network.channel.wrapper.ChannelWrapper;
import com.jalvirel.network.channel.wrapper.LoopbackChannelWrapper;
import com.jalvirel.network.worker.AssemblerAgency;
import com.jalvirel.util.SortedList;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Comparator;

public class WifiChannelHouse extends ChannelHouse {

	/**
	 * Orders by millisStart, so wrappers started at 100 and 50 sit as 50 then 100.
	 */
	protected SortedList<ChannelWrapper> channels = new SortedList<ChannelWrapper>(new Comparator<ChannelWrapper>() {
		@Override
		public int compare(ChannelWrapper lhs, ChannelWrapper rhs) {
			return lhs.millisStart < rhs.millisStart ? -1 : (lhs.millisStart == rhs.millisStart ? 0 : 1);
		}
	});

	public WifiChannelHouse(AssemblerAgency aa, ChannelMonitor cm, DaemonContext daemonContext, IChannelHouseListener chListener, Class<? extends NameNode> clsNameNode) {
		super(aa, cm, daemonContext, chListener, clsNameNode);
	}

	@Override
	public void stop() {
		for (ChannelWrapper channel : channels) {
			channel.close();
		}
		super.stop();
	}

	@Override
	public boolean amIMaster() {
		return channels.get(0) instanceof LoopbackChannelWrapper;
	}

	@Override
	public String getMasterHostId() {
		return NetworkUtil.getExtHostAddr(channels.get(0).getSocketChannel());
	}

	@Override
	public int size() {
		return channels.size();
	}

	@Override
	public void addLoopback(long millisStart, String hostId, Object channelObj) {
		SocketChannel socketChannel = (SocketChannel) channelObj;

		LoopbackChannelWrapper channel = LoopbackChannelWrapper.newInstance(socketChannel, millisStart, hostId);

		// A ready wrapper waits for the not-ready call to finish first, so the monitor always
		// holds one more socket than the list.
		if (channel.isReady()) {
			synchronized (loopback1Lock) {
				while (!isLoopback1Ready) {
					try {
						loopback1Lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			// Worked count: the not-ready call leaves cm at 1 and the list at 0, and this call
			// raises them to 2 and 1, satisfying size() + 1 == cm.size().
			channels.add(channel);
			aa.add(hostId);
			cm.add(null, channelObj);
			doCommonActions(hostId, true);

			synchronized (loopback2Lock) {
				isLoopback2Ready = true;
				loopback2Lock.notifyAll();
			}
		} else {
			cm.add(null, channelObj);
			synchronized (loopback1Lock) {
				isLoopback1Ready = true;
				loopback1Lock.notifyAll();
			}
		}
	}

	@Override
	public void add(long millisStart, String hostId, Object channelObj) {
		SocketChannel socketChannel = (SocketChannel) channelObj;
		// Remote channels join only after the loopback wrapper is in place, keeping the count
		// offset at one.
		synchronized (loopback2Lock) {
			while (!isLoopback2Ready) {
				try {
					loopback2Lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		ChannelWrapper channel = ChannelWrapper.newInstance(socketChannel, millisStart);

		synchronized (this) {
			channels.add(channel);
			aa.add(hostId);
			cm.add(null, channelObj);
			doCommonActions(hostId, true);
		}

	}

	@Override
	public void internalRemove(String removedHostAddr) {
		// Removes the first wrapper matching the address and stops right away, so iteration never
		// continues over the changed list.
		for (ChannelWrapper channel : channels) {
			if (channel.contains(removedHostAddr)) {
				channels.remove(channel);
				break;
			}
		}
	}

	@Override
	protected boolean checkChannelSizeIntegrity() {
		if (size() + 1 == cm.size()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ArrayList<String> getAllHostIds() {
		ArrayList<String> allHostIds = new ArrayList<String>();
		for (ChannelWrapper channel : channels) {
			allHostIds.add(NetworkUtil.getExtHostAddr(channel.getSocketChannel()));
		}
		return allHostIds;
	}

	@Override
	public ArrayList<String> getOtherHostIds() {
		ArrayList<String> otherHostIds = new ArrayList<String>();
		for (ChannelWrapper channel : channels) {
			if (channel instanceof LoopbackChannelWrapper) {
				continue;
			} else {
				otherHostIds.add(NetworkUtil.getExtHostAddr(channel.getSocketChannel()));
			}
		}
		return otherHostIds;
	}

	/**
	 * A host with no matching wrapper yields the loopback socket only when it equals
	 * Environment.EXT_HOST_ADDR; any other address throws RuntimeException, which the Wi-Fi
	 * monitor's send catches to drop the message.
	 */
	public SocketChannel getSocketChannelBy(String hostId) {
		for (ChannelWrapper channel : channels) {
			if (channel.contains(hostId)) {
				return channel.getSocketChannel();
			}
		}

		if (hostId.equals(Environment.EXT_HOST_ADDR)) { // iterate loopback address
			for (ChannelWrapper loopbackChannel : channels) {
				if (loopbackChannel instanceof LoopbackChannelWrapper) {
					return loopbackChannel.getSocketChannel();
				}
			}
		} else {
			throw new RuntimeException("알 수 없는 IP : " + hostId);
		}

		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < channels.size(); i++) {
			sb.append(channels.get(i).toString());
			if (i == 0) {
				sb.append("     Master");
			}
			if (i < channels.size() - 1) {
				sb.append("\n");
			}
		}
		return sb.toString();
	}

}
