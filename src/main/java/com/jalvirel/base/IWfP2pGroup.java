package com.jalvirel.base;

import android.net.wifi.ScanResult;

import com.jalvirel.network.wf_p2p.group.scheme.Device;
import com.jalvirel.network.wf_p2p.group.scheme.Member;

import java.util.List;

/**
 * Wi-Fi P2P group actions; each on... method is the callback for the matching request.
 */
public interface IWfP2pGroup {

	// for group_discovery
	void onDiscoveryGroup(List<Device> deviceList);
	/**
	 * With connectMode, the discovery client runs and its answers come to onDiscoveryGroup; without
	 * it, a Wi-Fi scan runs and its access points come to onDiscoveryApList.
	 */
	void discoveryGroup(boolean connectMode);
	
	void onDiscoveryApList(List<ScanResult> apList);
	
	void enterGroup(String serverHostAddr);
	void enterP2PGroup(String ssid);
	void onEnterGroup();
	void exitGroup();
	void onExitGroup();
	void createGroup(boolean connectMode);
	void onCreateGroup();
	void grantMember();
	void onGrantMember();
	void onWifiHotSpotConnected(boolean connected);
	void onMemberGroupUpated(List<Member> memberList);
	void onDeviceGroupUpdated(List<Device> deviceList);
}
