/*
 * Holds the daemon-wide components and wires them together: the constructor builds the network
 * pieces for the chosen mode, then the assembler agency, channel monitor, channel house, message
 * handlers and relocation manager. onStartCommand must run after construction and starts the
 * network, then the channel monitor, then the common handlers, while onDestroy stops them all. It
 * also keeps a key/value configuration and a busy flag. The flag is recomputed whenever an init
 * handler is created or removed, is reported to every client and drives isIdle.
 */
package com.jalvirel.base;

import com.cappuccino.log.Log;
import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.fs.RelocationManager;
import com.jalvirel.mapreduce.job.JobTracker;
import com.jalvirel.mapreduce.job.task.TaskTracker;
import com.jalvirel.message.external.CommonMsgHandler;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.MasterMsgHandler;
import com.jalvirel.message.external.MsgHandler;
import com.jalvirel.message.external.MsgHandlerManager;
import com.jalvirel.message.external.MsgRouter;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.message.internal.IInternalMsgType;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.network.channel.ChannelMonitor;
import com.jalvirel.network.client.DiscoveryClient;
import com.jalvirel.network.client.WifiDiscoveryClient;
import com.jalvirel.network.server.DiscoveryServer;
import com.jalvirel.network.server.WifiDiscoveryServer;
import com.jalvirel.network.wf_p2p.NetworkManager;
import com.jalvirel.network.wf_p2p.group.GroupConnectionManager;
import com.jalvirel.network.worker.AssemblerAgency;
import com.jalvirel.util.Configuration;
import com.jalvirel.util.ReflectionUtil;
import com.jalvirel.util.StopUtil;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.Serializable;

public class DaemonContext {

	private static final boolean BUSY = true;
	private static final boolean NOT_BUSY = false;

	/**
	 * Written only by updateBusyStatus; isBusy is true while the manager reports any working init
	 * handler, and isLastBusy keeps the value from before the latest update.
	 */
	public boolean isLastBusy = NOT_BUSY;
	public boolean isBusy = NOT_BUSY;
	public boolean dfsInitialized = false;

	private IDaemon daemon;
	public long millisStart;
	/**
	 * Set to the start time at construction and reset on each busy-to-not-busy change, so isIdle
	 * measures quiet time from whichever came last.
	 */
	public long millisNotBusyStart;
	/**
	 * Field initializers run before the constructor body, so the manager receives this context
	 * while aa, cm, ch and rm are still null.
	 */
	protected MsgHandlerManager mhManager = new MsgHandlerManager(this);
	public NetworkMode networkMode;
	private DiscoveryServer discoveryServer;
	private DiscoveryClient discoveryClient;
	private NetworkManager networkManager;
	/**
	 * The constructor never sets this field; it stays null until setGroupConnectionManager is
	 * called.
	 */
	private GroupConnectionManager groupConnectionManager;

	private ChannelHouse ch;
	private AssemblerAgency aa;
	private ChannelMonitor cm;
	private RelocationManager rm;

	public DaemonContext(IDaemon daemon,
			Class<? extends MsgRouter> clsMsgRouter,
			Class<? extends ChannelMonitor> clsChannelMonitor,
			Class<? extends ChannelHouse> clsChannelHouse,
			Class<? extends NameNode> clsNameNode,
			Class<? extends DataNode> clsDataNode,
			Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler,
			NetworkMode networkMode) {

		this.daemon = daemon;
		this.millisStart = System.currentTimeMillis();
		this.millisNotBusyStart = millisStart;
		this.networkMode = networkMode;

		// Only one set of network objects exists: in WIFI mode networkManager stays null, and in
		// WF_P2P mode both discovery fields stay null.
		if (networkMode == NetworkMode.WIFI) {
			discoveryServer = new WifiDiscoveryServer(this);
			discoveryClient = new WifiDiscoveryClient(this);
		} else if (networkMode == NetworkMode.WF_P2P) {
			networkManager = new NetworkManager(this, daemon);
		} else {
			// Any other mode, null included, reaches this branch and stops construction.
			throw new UnknownEnumTypeException(networkMode);
		}

		aa = new AssemblerAgency(this, clsMsgRouter, clsNameNode,
				clsDataNode, clsDaemonExternalMsgHandler);

		// The channel monitor is created before the channel house because the house's constructor
		// receives both aa and cm.
		cm = ReflectionUtil.newInstance(clsChannelMonitor, this);

		ch = ReflectionUtil.newInstance(clsChannelHouse, aa, cm, this, daemon, clsNameNode);

		mhManager.createMsgHandler(clsDaemonExternalMsgHandler);
		mhManager.createMsgHandler(clsNameNode);
		// The data-node handler alone is given the daemon as an extra constructor argument.
		mhManager.createMsgHandler(clsDataNode, daemon);

		rm = new RelocationManager(this);

		mhManager.createMsgHandler(JobTracker.class);
		mhManager.createMsgHandler(TaskTracker.class);

		Log.d(getClass().getSimpleName() + " 초기화 완료");
	}

	public void onStartCommand() {
		Log.d(getClass().getSimpleName() + " 시작");
		
		if (networkMode == NetworkMode.WIFI) {
			discoveryServer.start();
			// The client starts only after the server's socket is bound, or the server has ended
			// without one (waitForReady).
			discoveryServer.waitForReady();
			discoveryClient.start();
		} else if (networkMode == NetworkMode.WF_P2P) {
			networkManager.start();
		} else {
			throw new UnknownEnumTypeException(networkMode);
		}

		// The channel monitor and common handlers start only after the mode's network startup
		// returns.
		cm.start();
		mhManager.startCommonMsgHandlers();
	}

	public void onDestroy() {
		if (networkMode == NetworkMode.WIFI) {
			// Each component goes through safeStop: network pieces first, then agency, monitor,
			// house and relocation manager, and all message handlers last.
			StopUtil.safeStop(discoveryServer);
			StopUtil.safeStop(discoveryClient);
		} else if (networkMode == NetworkMode.WF_P2P) {
			StopUtil.safeStop(networkManager);
		} else {
			throw new UnknownEnumTypeException(networkMode);
		}

		StopUtil.safeStop(aa);
		StopUtil.safeStop(cm);
		StopUtil.safeStop(ch);
		StopUtil.safeStop(rm);
		mhManager.stopAllMsgHandlers();

		Log.d(getClass().getSimpleName() + " 종료");
	}

	/**
	 * Declared here, but it is still initialized before the constructor body runs, like every
	 * field initializer.
	 */
	private Configuration conf = new Configuration();

	public void set(String key, Serializable value) {
		conf.set(key, value);
	}

	public void setDefaultValue(String key, Serializable defaultValue) {
		conf.setDefaultValue(key, defaultValue);
	}

	public Serializable get(String key) {
		return conf.get(key);
	}

	public Serializable get(String key, Serializable defaultValue) {
		return conf.get(key, defaultValue);
	}

	public void sendMsgToAllClients(Enum<? extends IInternalMsgType> msgType,
			Object... params) {
		daemon.sendMsgToAllClients(msgType, params);
	}

	/**
	 * The device count is just the channel house's size.
	 */
	public int getNumDevices() {
		return ch.size();
	}

	public ChannelHouse getChannelHouse() {
		return ch;
	}

	public ChannelMonitor getChannelMonitor() {
		return cm;
	}

	public AssemblerAgency getAssemblerAgency() {
		return aa;
	}

	public RelocationManager getRelocationManager() {
		return rm;
	}

	public MsgHandler createMsgHandler(Class<? extends MsgHandler> cls,
			Object... additionalParams) {
		return mhManager.createMsgHandler(cls, additionalParams);
	}

	public InitMsgHandler createInitMsgHandler(
			Class<? extends InitMsgHandler> cls, Object... additionalParams) {
		InitMsgHandler msgHandler = (InitMsgHandler) mhManager.createMsgHandler(
				cls, additionalParams);

		// Busy status is recomputed after the new handler is registered, so clients hear about the
		// work it adds.
		updateBusyStatus();

		return msgHandler;
	}

	public MasterMsgHandler getMasterMsgHandler(
			Class<? extends MasterMsgHandler> cls) {
		return mhManager.getMasterMsgHandler(cls);
	}

	public CommonMsgHandler getCommonMsgHandler(
			Class<? extends CommonMsgHandler> cls) {
		return mhManager.getCommonMsgHandler(cls);
	}

	public InitMsgHandler getInitMsgHandler(
			Class<? extends InitMsgHandler> cls, short instanceId) {
		return mhManager.getInitMsgHandler(cls, instanceId);
	}

	public void removeMsgHandler(Class<? extends MsgHandler> cls,
			short instanceId) {
		mhManager.removeMsgHandler(cls, instanceId);

		// Recomputed after removal; if this was the last working init handler, the not-busy timer
		// restarts.
		updateBusyStatus();
	}

	public void startMasterMsgHandlers(boolean wait) {
		mhManager.startMasterMsgHandlers(wait);
	}

	public void stopMasterMsgHandlers() {
		mhManager.stopMasterMsgHandlers();
	}

	/**
	 * Example: isBusy is true and the last init handler was just removed, so isLastBusy becomes
	 * true, isBusy false, and millisNotBusyStart is reset. A report goes to all clients on every
	 * call, even when the value did not change.
	 */
	private void updateBusyStatus() {
		isLastBusy = isBusy;
		isBusy = mhManager.hasAnyWorkingInitMsgHandler();

		if (isLastBusy == BUSY && isBusy == NOT_BUSY) {
			millisNotBusyStart = System.currentTimeMillis();
		}

		sendMsgToAllClients(
				DaemonClientMsgType.RPT_IS_DAEMON_BUSY_UPDATED,
				isBusy);
	}

	public boolean isIdle() {
		// idle once not busy for more than 10 seconds
		if (isBusy == NOT_BUSY
				&& System.currentTimeMillis() - millisNotBusyStart > 10000L) {
			return true;
		} else {
			return false;
		}
	}

	public NetworkManager getNetworkManager() {
		// Null in WIFI mode, since only the WF_P2P branch of the constructor creates it.
		return networkManager;
	}

	public void setGroupConnectionManager(
			GroupConnectionManager groupConnectionManager) {
		this.groupConnectionManager = groupConnectionManager;
	}

	public GroupConnectionManager getGroupConnectionManager() {
		return groupConnectionManager;
	}
}
