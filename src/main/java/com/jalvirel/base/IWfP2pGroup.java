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
	 * With isAutoRefresh, discovery repeats, and each round ends with onDiscoveryGroup.
	 */
	void discoveryGroup(boolean isAutoRefresh);
	
	void onDiscoveryApList(List<ScanResult> apList);
	
	void enterGroup(String hostName);
	void enterP2PGroup(String macAddress);
	void onEnterGroup();
	void exitGroup();
	void onExitGroup();
	void createGroup(boolean deletePersistentGroup);
	void onCreateGroup();
	void grantMember();
	void onGrantMember();
	void onWifiHotSpotConnected(boolean connected);
	void onMemberGroupUpated(List<Member> memberList);
	void onDeviceGroupUpdated(List<Device> deviceList);
}
