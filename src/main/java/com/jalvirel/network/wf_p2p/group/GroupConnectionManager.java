package com.jalvirel.network.wf_p2p.group;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.cappuccino.log.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * All connection state and the WifiManager are static, so every instance shares them. Each
 * constructor call replaces the manager and clears both SSIDs.
 */
public class GroupConnectionManager {
	private static boolean isConn = false;   // 이 와이파이가 해당 와이파이로 연결이 되었는지 여부
	private static boolean isWifiOn = false;             // 이 와이파이 상태가 켜져있었는지 여부
	private static boolean isAp = false;
	private static boolean isScanning = false;
	
	private static WifiManager wifiManager;
	
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();
	
	
	private static String targetSSID;
	private static String prevSSID;
	
	public GroupConnectionManager(WifiManager wm) {
		wifiManager = wm;
		prevSSID = "";
		targetSSID = "";
	}
	
	public void startScan(String gN){		
		// Marks a scan as pending, so the next getScanResults call returns the filtered list.
		wifiManager.startScan();
		isScanning = true;
	}
	
	/**
	 * Records whether Wi-Fi was on and which SSID was connected, so that state can be restored
	 * when the target network drops.
	 */
	public void connect(String SSID){
		targetSSID = SSID;
		// 와이파이 켜잆는지 확인
		if(!wifiManager.isWifiEnabled()){
			isWifiOn = false;
			// 꺼져 있으면 켠다 (대상 연결이 끊기면 다시 끈다)
			wifiManager.setWifiEnabled(true);
			// 켜지는 중에는 네트워크를 추가하거나 찾을 수 없다: 켜질 때까지 (최대 10초) 기다린다
			for(int i = 0; i < 100 && !wifiManager.isWifiEnabled(); i++){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}else{
			isWifiOn = true;
			// 이전에 어딘가 접속하여있는 것이 있느지 확인 후 이전에 접속한 SSID 저장
			prevSSID = wifiManager.getConnectionInfo().getSSID();
		}

		// 타킷SSID로 연결 시작
	    WifiConfiguration conf = new WifiConfiguration();
	    // Configured networks keep SSIDs in double quotes, e.g. Cloudlet-ABCD is stored as
	    // "Cloudlet-ABCD". The lookup below compares in the same quoted form. KeyMgmt.NONE
	    // configures an open network.
	    conf.SSID = "\"" + SSID + "\"";	    

	    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	    wifiManager.addNetwork(conf);
	    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
	    if(list != null){
		    for( WifiConfiguration i : list ) {
		        if(i.SSID != null && i.SSID.equals("\"" + SSID + "\"")) {
		            wifiManager.disconnect();
		            wifiManager.enableNetwork(i.networkId, true);
		            wifiManager.reconnect();               
		            
		            break;
		        }           
		     }
	    }
	}
	
	public void createGroup(String groupName, String userName){
		Log.d("createGroup");
		// create hotspot
		try {
			isAp = true;
            WifiConfiguration wifiConf = new WifiConfiguration();
            // Hotspot name is "Cloudlet-" plus the last four characters of the serial, which
            // matches the "Cloudlet" filter in getScanResults. A serial shorter than four
            // characters throws, and the exception is caught below.
            wifiConf.SSID = "Cloudlet-" + Build.SERIAL.substring(Build.SERIAL.length() - 4);
            wifiConf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

            // setWifiApConfiguration and setWifiApEnabled are reached through reflection. Any
            // failure is printed and clears isAp.
            Method setWifiConfig = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            setWifiConfig.invoke(wifiManager, wifiConf);

            // Station Wi-Fi is switched off before the hotspot is enabled.
            wifiManager.setWifiEnabled(false);
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(wifiManager, null, true);
        } catch(Exception e) {
        	e.printStackTrace();
        	// 핫스팟을 켜지 못했다
        	isAp = false;
        }
	}
	
	public void disconnect(){	
		// The hotspot side turns the AP off and station Wi-Fi back on. A joining device only
		// disconnects.
		if(isAp){
			isAp = false;
			try {
				Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
				method.invoke(wifiManager, null, false);
				wifiManager.setWifiEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			wifiManager.disconnect();
		}
	}
	
	public boolean isConnected(){
		return isConn;
	}

	public boolean isAp() {
		return isAp;
	}
	
	
	public void networkStateChangedAction(NetworkInfo networkInfo){
		// 와이파이 매니저 객체가 존재하는 지 확인
		if(wifiManager != null){
			String currentSSID = networkInfo.getExtraInfo();
			boolean conn = false;
			if(networkInfo.getState() == NetworkInfo.State.CONNECTED){
				conn = true;
			}else{
				conn = false;
			}
			
			if(conn){ // 네트워크가 새로 연결되었을 경우
				// Extra info carries the SSID in quotes, which are stripped here, e.g.
				// "Cloudlet-ABCD" becomes Cloudlet-ABCD. It is assumed non-null when the state is
				// CONNECTED.
				String temp = currentSSID.substring(1, currentSSID.length() - 1);
				if(temp.equals(targetSSID)){ // 연결된 SSID가 현재 연결할려는 SSID일 경우
					isConn = true;
				}else if(currentSSID.equals(prevSSID)){ // 기존 SSID가 연결된 네트워크의 경우 (둘 다 따옴표 포함)
					// Back on the earlier network, so pending connection state is cleared.
					isWifiOn = false;
					prevSSID = "";
					targetSSID = "";
				}
			}else{ // 네트워크 연결 끊길 경우
				if(isConn){ // 기존 연결중이었을 경우
					isConn = false;
					// When the target network drops: Wi-Fi is turned off if it was off before
					// connect(). Otherwise the previously connected SSID is re-enabled.
					if(!isWifiOn){ // 기존 와이파이가 꺼져있을 경우
						wifiManager.setWifiEnabled(false);
					}else if(!prevSSID.equals("")){ // 기존 연결이 있었던 와이파이의 경우
						String temp = prevSSID.substring(1, prevSSID.length() - 1);
						List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
						if(list != null){
						    for( WifiConfiguration i : list ) {
						        if(i.SSID != null && i.SSID.equals("\"" + temp + "\"")) {
						            wifiManager.disconnect();
						            wifiManager.enableNetwork(i.networkId, true);
						            wifiManager.reconnect();               
						            
						            break;
						        }           
						     }
						}
					}
				}
			}
		}
	}
	
	public List<ScanResult> getScanResults(){
		// Yields a list once per startScan and null otherwise. The same list instance is cleared
		// and refilled on every call.
		if(isScanning == true){
			isScanning = false;
			if(wifiManager != null){
				List<ScanResult> apList = wifiManager.getScanResults();
				if(apList != null){
					scanResults.clear();
					for(int i = 0; i < apList.size(); i++){
						ScanResult temp = apList.get(i);
						if(temp.SSID.contains("Cloudlet")){
							scanResults.add(temp);
						}
					}
					return scanResults;
				}
			}
		}
		return null;
	}
	

	public void networkStateChangedAction(int state){
		// Only the last decimal digit is compared. WIFI_STATE_ENABLED is 3, so both 3 and 13 count
		// as connected.
		if(WifiManager.WIFI_STATE_ENABLED % 10 == state % 10){
			isConn = true;
		}else{
			isConn = false;
		}
	}
}
