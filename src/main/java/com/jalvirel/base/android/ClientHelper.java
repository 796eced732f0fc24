/*
 * Connects an Activity to DaemonService through a pair of Messengers. Constructing it builds
 * Params naming the daemon's implementation classes and creates the client message handler.
 * startDaemon ships those Params to the service and binds, while onResume and onPause bind and
 * unbind when the service is already running. Requests go out through sendMsgToDaemon with the
 * receiver Messenger as replyTo, and replies arrive on that Handler and pass to msgHandler.
 * Binding and unbinding run on worker threads that block on bindLock or unbindLock until isBound
 * changes, and per-request listeners are queued and matched to results by message type.
 */
package com.jalvirel.base.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.DaemonExternalMsgHandler;
import com.jalvirel.base.IDaemonClient;
import com.jalvirel.base.IDemoInitializer;
import com.jalvirel.base.IInitializer;
import com.jalvirel.base.IInterface;
import com.jalvirel.base.IWfP2pGroup;
import com.jalvirel.environment.Environment;
import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.message.external.MsgRouter;
import com.jalvirel.message.internal.DaemonClientInternalMsgHandler;
import com.jalvirel.message.internal.DaemonMsgType;
import com.jalvirel.message.internal.IInternalMsgType;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.message.internal.android.DaemonAndroidMsgHandler;
import com.jalvirel.message.internal.android.DaemonClientAndroidMsgHandler;
import com.jalvirel.message.internal.android.WfP2pDaemonMsgType;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.channel.WifiChannelHouse;
import com.jalvirel.network.channel.WifiChannelMonitor;
import com.jalvirel.network.wf_p2p.group.scheme.Device;
import com.jalvirel.network.wf_p2p.group.scheme.Member;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.HandyThread;
import com.jalvirel.util.Pair;
import com.jalvirel.util.Params;
import com.jalvirel.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class ClientHelper implements IDaemonClient, IInterface, IHelper, IInitializer, IWfP2pGroup {

	private Activity activity;
	/**
	 * When false, the three-argument onCreate, initializeEnvironment and performExit throw
	 * UnsupportedOperationException.
	 */
	private boolean initializer;
	private NetworkMode networkMode;
	private Params params;
	/**
	 * Built by init through reflection; every Message arriving on receiver is handed to it.
	 */
	private DaemonClientInternalMsgHandler msgHandler;

	/**
	 * Fills Params with the default implementation classes under fixed keys;
	 * DaemonService.onStartCommand reads the same keys after startDaemon serializes this object
	 * into the start Intent.
	 */
	public ClientHelper(Activity activity, boolean initializer, NetworkMode networkMode) {
		this.activity = activity;
		this.initializer = initializer;
		this.networkMode = networkMode;

		params = new Params();
		params.put("networkMode", networkMode);
		params.put("clsDaemonContext", DaemonContext.class);
		params.put("clsMsgRouter", MsgRouter.class);
		params.put("clsChannelMonitor", WifiChannelMonitor.class);
		params.put("clsChannelHouse", WifiChannelHouse.class);
		params.put("clsNameNode", NameNode.class);
		params.put("clsDataNode", DataNode.class);
		params.put("clsDaemonInternalMsgHandler", DaemonAndroidMsgHandler.class);
		params.put("clsDaemonExternalMsgHandler", DaemonExternalMsgHandler.class);
		params.put("clsDaemonClientInternalMsgHandler", DaemonClientAndroidMsgHandler.class);

		init();
	}

	/**
	 * Uses the caller's Params as given; init needs networkMode and
	 * clsDaemonClientInternalMsgHandler, and startDaemon passes the whole object on to the
	 * service.
	 */
	public ClientHelper(Activity activity, boolean initializer, Params params) {
		this.activity = activity;
		this.initializer = initializer;
		this.networkMode = (NetworkMode) params.get("networkMode");
		this.params = params;

		init();
	}

	/**
	 * The handler class comes from params, so a different handler needs only a different Params
	 * entry; the helper is passed in three argument positions alongside the mode and the activity.
	 */
	private void init() {
		Class<? extends DaemonClientInternalMsgHandler> clsDaemonClientInternalMsgHandler = params.getClass("clsDaemonClientInternalMsgHandler");
		msgHandler = ReflectionUtil.newInstance(clsDaemonClientInternalMsgHandler, this, this, networkMode, activity, this);
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; both sendMsgToDaemon
	 * overloads throw IllegalStateException while it is null.
	 */
	private Messenger sender = null;
	/**
	 * Set as replyTo on every request so the daemon can answer. The no-argument Handler attaches
	 * to the Looper of the thread that constructs the helper, and msgHandler is read when a
	 * message is delivered, after init has set it.
	 */
	private Messenger receiver = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			InternalMsg internalMsg = (InternalMsg) msg.obj;
			msgHandler.handleMessage(internalMsg);
		}
	});


	/**
	 * The waiting loops in bindService and unbindService return only after another caller changes
	 * this through setIsBound and notifies the matching lock.
	 */
	private boolean isBound = false;

	@Override
	public boolean isBound() {
		return isBound;
	}

	@Override
	public void setIsBound(boolean isBound) {
		this.isBound = isBound;
	}

	private boolean isDaemonBusy = false;

	@Override
	public boolean isDaemonBusy() {
		return isDaemonBusy;
	}

	@Override
	public void setIsDaemonBusy(boolean isDaemonBusy) {
		this.isDaemonBusy = isDaemonBusy;
	}

	private boolean isDfsInitialized = false;

	public boolean isDfsInitialized() {
		return isDfsInitialized;
	}

	public void setIsDfsInitialized(boolean isDfsInitialized) {
		this.isDfsInitialized = isDfsInitialized;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		;
	}

	@Override
	public void onStart() {
		// The only work here is updateViews, which does nothing in this class.
		updateViews();
	}

	@Override
	public void onResume() {
		// DaemonService.isRunning is a static flag set in onStartCommand, so this reconnects only
		// to a daemon that has already been started; a cold start goes through startDaemon.
		if (DaemonService.isRunning) {
			bindDaemon();
		}
	}

	@Override
	public void onPause() {
		// Drops the binding while paused; onResume restores it.
		if (DaemonService.isRunning) {
			unbindDaemon();
		}
	}

	@Override
	public void onBackPressed() {
		HandyThread.logRemainingInfo();
	}

	@Override
	public void startDaemonClient() {
		// Not supported here; the daemon is driven through startDaemon and stopDaemon.
		throw new UnsupportedOperationException();
	}

	@Override
	public void stopDaemonClient() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void startDaemon() {

		// Starts the service with the serialized Params in the params extra and then binds, both
		// on a new thread because binding blocks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(activity, DaemonService.class);
				i.putExtra("params", ByteUtil.serialize(params));
				activity.startService(i);
				Log.d("startDaemon() 완료");

				bindService();
			}
		}).start();
	}

	@Override
	public void bindDaemon() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				bindService();

			}
		}).start();
	}

	private Object bindLock = new Object();

	@Override
	public Object getBindLock() {
		return bindLock;
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed. The method then blocks until isBound turns
	 * true, so it must not run on the main thread, where ServiceConnection callbacks are
	 * delivered, or the wait could never end.
	 */
	private void bindService() {
		activity.bindService(new Intent(activity, DaemonService.class), serviceConnection, Context.BIND_AUTO_CREATE);

		// isBound is set under bindLock, so checking it under the lock loses no notify
		synchronized (bindLock) {
			while (!isBound) {
				try {
					// An interrupt is only printed and the loop waits again, so interrupting the
					// thread does not cancel the wait.
					bindLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		Log.d("bindService() 완료");
	}

	@Override
	public void onDaemonBound() {
		;
	}

	@Override
	public void stopDaemon() {

		// Unbinds first and waits until isBound is false, then stops the service and clears
		// isDfsInitialized so the flag does not outlive the daemon.
		new Thread(new Runnable() {
			@Override
			public void run() {
				unbindService();

				activity.stopService(new Intent(activity, DaemonService.class));

				isDfsInitialized = false;

				Log.d("stopDaemon() 완료");
			}
		}).start();
	}

	@Override
	public void unbindDaemon() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				unbindService();
			}
		}).start();
	}

	private Object unbindLock = new Object();

	@Override
	public Object getUnbindLock() {
		return unbindLock;
	}

	private void unbindService() {
		// Asks the daemon to drop this client, then waits on unbindLock until isBound is false. If
		// the service never connected, this throws IllegalStateException on the worker thread.
		sendMsgToDaemon(DaemonMsgType.REQ_UNBIND_CLIENT, getClass().getSimpleName());

		synchronized (unbindLock) {
			while (isBound) {
				try {
					unbindLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		Log.d("unbindService() 완료");
	}

	@Override
	public void onDaemonUnbound() {
		;
	}

	public ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// From here on requests can be sent; isBound itself is not set in this callback.
			sender = new Messenger(iservice);
			// unbindService 가 지우는 이름과 같은 이름(helper 의 클래스 이름)으로 등록한다
			sendMsgToDaemon(DaemonMsgType.REQ_BIND_CLIENT, ClientHelper.this.getClass().getSimpleName());
		}

		// sender is cleared first, then a RuntimeException is thrown on the main thread, which
		// ends the app process.
		public void onServiceDisconnected(ComponentName className) {
			sender = null;

			throw new RuntimeException("DaemonService 연결 CRASH!");
		}
	};

	@Override
	public boolean amIInGroup() {
		return isBound;
	}

	@Override
	public void format() {
		sendMsgToDaemon(DaemonMsgType.REQ_FORMAT_DFS);
	}

	@Override
	public void sendMsgToDaemon(Enum<? extends IInternalMsgType> msgType, Object... params) {
		// One-way send: no listener is recorded, and a RemoteException is only printed.
		if (sender == null) {
			throw new IllegalStateException();
		}

		try {
			InternalMsg internalMsg = new InternalMsg(msgType, params);

			Message msg = Message.obtain(null, 0, internalMsg);
			msg.replyTo = receiver;
			sender.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pending listeners in send order, each paired with the message type it waits for.
	 */
	private ArrayList<Pair<Enum<? extends IInternalMsgType>, ResultListener>> sentMsgTypeAndResultListeners = new ArrayList<Pair<Enum<? extends IInternalMsgType>, ResultListener>>();

	@Override
	public void sendMsgToDaemon(Enum<? extends IInternalMsgType> msgType, ResultListener rl, Object... params) {
		if (sender == null) {
			throw new IllegalStateException();
		}

		try {
			InternalMsg internalMsg = new InternalMsg(msgType, params);

			Message msg = Message.obtain(null, 0, internalMsg);
			msg.replyTo = receiver;
			sender.send(msg);

			sentMsgTypeAndResultListeners.add(new Pair<Enum<? extends IInternalMsgType>, ResultListener>(msgType, rl));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void returnResultFor(Enum<? extends IInternalMsgType> msgType, Object result) {
		// Serves the oldest pending entry of the same type: after two sends of type T with
		// listeners a and b, the first result goes to a and the second to b. The entry is removed
		// even when its listener is null, and a result with no pending entry is dropped.
		for (int i = 0; i < sentMsgTypeAndResultListeners.size(); i++) {
			if (msgType.equals(sentMsgTypeAndResultListeners.get(i).first)) {
				ResultListener rl = sentMsgTypeAndResultListeners.remove(i).second;

				if (rl != null) {
					if (result == null) {
						Log.d("반환값 : " + null);
					} else {
						Log.d("반환값 : " + result.toString());
					}

					rl.onResult(result);
				}

				return;
			}
		}
	}


	@Override
	public void updateViews() {
		;
	}

	@Override
	public void onGroupListUpdated(String groupList) {
		;
	}

	@Override
	public void onJobStatusUpdated(String jobStatus) {
		;
	}

	@Override
	public void onDfsMapUpdated(String dfsMap) {
		;
	}

	@Override
	public void onInterfaceNotified(boolean amIMaster, byte[] data) {
		;
	}

	@Override
	public void onTaskTrackerStarted(String jobName, boolean amIMaster) {
		;
	}

	@Override
	public void onMapperStarted(String jobName, boolean amIMaster) {
		;
	}

	@Override
	public void onMapMethodProcessed(String jobName, Object[] params) {
		;
	}

	@Override
	public void onReducerStarted(String jobName, boolean amIMaster) {
		;
	}

	@Override
	public void onReduceMethodProcessed(String jobName, Object[] params) {
		;
	}

	@Override
	public void onTaskTrackerCompleted(String jobName, boolean amIMaster) {
		;
	}


	/**
	 * Entry point for an initializer activity; the plain onCreate(Bundle) does nothing.
	 */
	public void onCreate(Bundle savedInstanceState, String applicationName, IDemoInitializer demoInitializer) {
		if (!initializer) {
			throw new UnsupportedOperationException();
		}

		initializeEnvironment(applicationName, demoInitializer);
	}

	@Override
	public void initializeEnvironment(String applicationName, IDemoInitializer demoInitializer) {
		if (!initializer) {
			throw new UnsupportedOperationException();
		}

		// A false return from Environment.initialize finishes the activity through performExit.
		if (!Environment.initialize(this, applicationName, demoInitializer)) {
			performExit();
		}
	}

	@Override
	public void performExit() {
		if (!initializer) {
			throw new UnsupportedOperationException();
		}

		activity.finish();
	}


	@Override
	public void createGroup(boolean connectMode) {
		// Group requests are one-way messages and throw IllegalStateException before the service
		// is connected.
		sendMsgToDaemon(WfP2pDaemonMsgType.REQ_CREATE_GROUP, connectMode);
	}

	@Override
	public void discoveryGroup(boolean connectMode) {
		sendMsgToDaemon(WfP2pDaemonMsgType.REQ_DISCOVERY_GROUP, connectMode);
	}

	@Override
	public void enterGroup(String serverHostAddr) {
		sendMsgToDaemon(WfP2pDaemonMsgType.REQ_ENTER_GROUP, serverHostAddr);
	}

	@Override
	public void enterP2PGroup(String ssid) {
		sendMsgToDaemon(WfP2pDaemonMsgType.REQ_ENTER_P2PGROUP, ssid);
	}

	@Override
	public void exitGroup() {
		sendMsgToDaemon(WfP2pDaemonMsgType.REQ_EXIT_GROUP);
	}

	@Override
	public void grantMember() {
		sendMsgToDaemon(WfP2pDaemonMsgType.REQ_GROUP_MEMBER_GRANT);
	}

	@Override
	public void onCreateGroup() {
		// These WF_P2P callbacks throw outside WF_P2P mode and otherwise do nothing here.
		if (networkMode != NetworkMode.WF_P2P) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void onDiscoveryGroup(List<Device> devices) {
		if (networkMode != NetworkMode.WF_P2P) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void onDiscoveryApList(List<ScanResult> inAirAp) {
		if (networkMode != NetworkMode.WF_P2P) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void onEnterGroup() {
		if (networkMode != NetworkMode.WF_P2P) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void onExitGroup() {
		if (networkMode != NetworkMode.WF_P2P) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void onGrantMember() {
		if (networkMode != NetworkMode.WF_P2P) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void onMemberGroupUpated(List<Member> members) {
		if (networkMode != NetworkMode.WF_P2P) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void onDeviceGroupUpdated(List<Device> devices) {
		if (networkMode != NetworkMode.WF_P2P) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void onWifiHotSpotConnected(boolean connectStatus) {
		if (networkMode != NetworkMode.WF_P2P) {
			throw new UnsupportedOperationException();
		}
	}
}
