/*
 * Turns Android Wi-Fi and Wi-Fi P2P broadcasts into calls on the daemon service and the group
 * connection manager. A P2P state change sets the service's enabled flag, and when P2P is not
 * enabled it also resets the service's data. Scan results are filtered by the connection manager
 * before the service sees them. Network and hotspot changes first update the connection manager's
 * connected flag, which then chooses between onWifiConnectionAvailable and resetView.
 */
package com.jalvirel.network.wf_p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.cappuccino.log.Log;
import com.jalvirel.base.android.DaemonService;
import com.jalvirel.network.wf_p2p.group.GroupConnectionManager;

import java.util.List;

public class WfP2pBroadcastReceiver extends BroadcastReceiver {
	private DaemonService daemonService;
	private WifiManager wm;
	private GroupConnectionManager groupConnectionManager;
	ScanResult scanResult;
	/**
	 * wm is used only as a non-null gate before scan results are passed on.
	 */
	public WfP2pBroadcastReceiver(DaemonService daemonService, WifiManager wm, GroupConnectionManager GCM) {
		super();
		this.daemonService = daemonService;
		this.wm = wm;
		this.groupConnectionManager = GCM;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(action);
		

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				daemonService.setIsWifiP2pEnabled(true);
			} else {
				daemonService.setIsWifiP2pEnabled(false);
				daemonService.resetData();
			}
			
			Log.d("P2P state changed - " + state);
			
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			// Returns null unless a scan was started through startScan, so results from scans
			// started elsewhere never reach the service.
			List<ScanResult> scanResults = groupConnectionManager.getScanResults();
			if(wm != null && scanResults != null){
				daemonService.onScanResults(scanResults);
			}
			
		} else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)){
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			groupConnectionManager.networkStateChangedAction(networkInfo);
			if(groupConnectionManager.isConnected()){
				daemonService.onWifiConnectionAvailable();
			}else{
				daemonService.resetView();
			}
		} else if("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)){
			// A missing extra reads as 0 and goes to the int overload of
			// networkStateChangedAction.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			groupConnectionManager.networkStateChangedAction(state);
			if(groupConnectionManager.isConnected()){
				daemonService.onWifiConnectionAvailable();
			}else{
				daemonService.resetView();
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			Log.d(wifiP2pDevice.toString());
		}
	}
}
