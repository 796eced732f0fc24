/*
 * Android Service hosting the daemon that ClientHelper starts and binds to. onStartCommand
 * deserializes the Params sent in the start Intent, builds DaemonContext and the internal message
 * handler by reflection from its class entries, and starts NewThreadedMsgHandler. In WF_P2P mode
 * it also sets up a GroupConnectionManager and registers a Wi-Fi broadcast receiver. Bound clients
 * get the binder of receiver, whose Handler passes every incoming message and its replyTo to the
 * worker. Reports go out to one Messenger or to every entry of clientMap, and onDestroy undoes the
 * setup and clears the static isRunning flag that clients check before binding.
 */
package com.jalvirel.base.android;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.DaemonExternalMsgHandler;
import com.jalvirel.base.IDaemon;
import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.fs.type.DRoot;
import com.jalvirel.message.external.MsgRouter;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.message.internal.DaemonInternalMsgHandler;
import com.jalvirel.message.internal.IInternalMsgType;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.message.internal.android.WfP2pDaemonClientMsgType;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.network.channel.ChannelMonitor;
import com.jalvirel.network.wf_p2p.WfP2pBroadcastReceiver;
import com.jalvirel.network.wf_p2p.group.GroupConnectionManager;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.Params;
import com.jalvirel.util.ReflectionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public final class DaemonService extends Service implements IDaemon {
	
	/**
	 * A single Handler handles all clients' messages one at a time. Each message is queued with its
	 * replyTo, which the worker sets just before processing it, so replies go to that message's
	 * sender.
	 */
	private Messenger receiver = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			InternalMsg internalMsg = (InternalMsg) msg.obj;
			newThreadedMsgHandler.processData(internalMsg, msg.replyTo);
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same Messenger binder, so all clients share one incoming queue.
		return receiver.getBinder();
    }

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Client Messengers by name; sendMsgToAllClients iterates over it and removes entries whose
	 * send fails.
	 */
	public HashMap<String, Messenger> clientMap = new HashMap<String, Messenger>();
	
	/**
	 * Static, so ClientHelper can read it without binding; true from onStartCommand until
	 * onDestroy.
	 */
	public static boolean isRunning = false;
    private DaemonContext daemonContext;
    private NewThreadedMsgHandler newThreadedMsgHandler;
    private NetworkMode networkMode;
	private WfP2pBroadcastReceiver wfP2pBroadcastReceiver = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Params arrives as the byte array ClientHelper.startDaemon serialized under the params
		// extra; each class entry below picks an implementation.
		Params params = (Params) ByteUtil.deserialize(intent.getByteArrayExtra("params"));
		
		Class<? extends DaemonContext> clsDaemonContext = params.getClass("clsDaemonContext");
		Class<? extends MsgRouter> clsMsgRouter = params.getClass("clsMsgRouter");
		Class<? extends ChannelMonitor> clsChannelMonitor = params.getClass("clsChannelMonitor");
		Class<? extends ChannelHouse> clsChannelHouse = params.getClass("clsChannelHouse");
		Class<? extends NameNode> clsNameNode = params.getClass("clsNameNode");
		Class<? extends DataNode> clsDataNode = params.getClass("clsDataNode");
		Class<? extends DaemonInternalMsgHandler> clsDaemonInternalMsgHandler = params.getClass("clsDaemonInternalMsgHandler");
		Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler = params.getClass("clsDaemonExternalMsgHandler");
		NetworkMode networkMode = (NetworkMode) params.get("networkMode");
		
		// Set before the context is built, so it is already true while construction runs.
		isRunning = true;

		daemonContext = ReflectionUtil.newInstance(clsDaemonContext, this, clsMsgRouter, clsChannelMonitor, clsChannelHouse, clsNameNode, clsDataNode, clsDaemonExternalMsgHandler, networkMode);
		DaemonInternalMsgHandler msgHandler = ReflectionUtil.newInstance(clsDaemonInternalMsgHandler, daemonContext, this, params); 
		// receiver forwards every message into this field, so it has to exist before messages
		// arrive.
		newThreadedMsgHandler = new NewThreadedMsgHandler(daemonContext, msgHandler);

        newThreadedMsgHandler.start();
        this.networkMode = networkMode;


        // Only WF_P2P mode gets a GroupConnectionManager on the context and the registered
        // broadcast receiver.
        if(networkMode == NetworkMode.WF_P2P ){

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

			WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
			GroupConnectionManager groupConnectionManager = new GroupConnectionManager(wm);
			daemonContext.setGroupConnectionManager(groupConnectionManager);

			wfP2pBroadcastReceiver = new WfP2pBroadcastReceiver(this, wm, groupConnectionManager);
			registerReceiver(wfP2pBroadcastReceiver, intentFilter);
		}
		// Runs last, after any group manager has been attached to the context.
		daemonContext.onStartCommand();


	// With START_NOT_STICKY, a killed process does not get the service restarted unless start
	// requests are pending.
	return START_NOT_STICKY;
	}

    @Override
    public void onDestroy() {
		// Unregisters only in the mode that registered, since unregistering a receiver that was
		// never registered throws.
		if(networkMode == NetworkMode.WF_P2P){
			unregisterReceiver(wfP2pBroadcastReceiver);
		}

    	// The worker stops before the context is torn down.
    	newThreadedMsgHandler.stop();
    	daemonContext.onDestroy();
		isRunning = false;
        super.onDestroy();
    }

    
    
    
    /**
     * clientObj must be a Messenger or the cast throws; a failed send is only printed and the
     * client is kept.
     */
    public void sendMsgToClient(Object clientObj, Enum<? extends IInternalMsgType> msgType, Object... params) {

		Messenger client = (Messenger) clientObj;

    	InternalMsg internalMsg = new InternalMsg(msgType, params);
    	
    	Message msg = Message.obtain(null, 0, internalMsg);
    	
    	try {
			client.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    /**
     * A new Message is obtained for each client because a Message cannot be sent again once
     * queued; these messages carry no replyTo.
     */
    public void sendMsgToAllClients(Enum<? extends IInternalMsgType> msgType, Object... params) {
    	Iterator<Map.Entry<String, Messenger>> it = clientMap.entrySet().iterator();
    	while (it.hasNext()) {
    		Messenger client = it.next().getValue();
			InternalMsg internalMsg = new InternalMsg(msgType, params);
	    	
	    	Message msg = Message.obtain(null, 0, internalMsg);
	    	
	    	try {
				client.send(msg);
			} catch (RemoteException e) {
				// drop clients that can no longer be reached
				it.remove();
			}
    	}
    }

	public void setIsWifiP2pEnabled(boolean isWifiP2pEnabled) {
	}

	@Override
	public void onChannelListUpdated(ChannelHouse ch) {
		sendMsgToAllClients(DaemonClientMsgType.RPT_GROUP_LIST_UPDATED, ch.toString() );
	}

	@Override
	public void onDfsInitialized() {
		// The flag is set before the report goes out, so clients reacting to it find the context
		// already marked.
		daemonContext.dfsInitialized = true;
		sendMsgToAllClients(DaemonClientMsgType.RPT_DFS_STATUS_INITIALIZED);
	}
	@Override
	public void onDfsUpdated(DRoot dRoot) {
		sendMsgToAllClients(DaemonClientMsgType.RPT_DFS_STATUS_UPDATED, dRoot.toString());
	}
	public void resetData() {
	}
	public void resetView() {
		
	}

	/**
	 * Chooses by role: an AP creates the P2P group, and anything else runs client discovery with
	 * false.
	 */
	public void onWifiConnectionAvailable() {
		Log.d();
			if (daemonContext.getGroupConnectionManager().isAp()) {
				daemonContext.getNetworkManager().requestCreateGroupbyP2p();
			} else {
				daemonContext.getNetworkManager().runDiscoveryClient(false);
			}
	}

	public void onScanResults(List<ScanResult> scanResults){
		// The scan list travels to every client as an InternalMsg parameter.
		sendMsgToAllClients(WfP2pDaemonClientMsgType.RPT_WIFIP2P_LIST, scanResults);
	}
}
