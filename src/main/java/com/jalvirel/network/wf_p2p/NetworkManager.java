/*
 * Drives one device's part in forming a Wi-Fi group. start() blocks until a discovery server is
 * ready, and request methods then run a discovery client, start a hotspot scan or create or join a
 * hotspot. Replies reach handleResposePacket: a MSG_DISCOVERY_SELF reply makes a device that asked
 * to create a group into its owner, and owner-flagged MSG_DISCOVERY_RESPONSE replies fill
 * foundDevices, which is reported to clients. Creating or joining a group ends in
 * prepareComputingGroup, which links this device to its own connection server, while
 * startComputingConnect adds one client per other member. start() must run before any method that
 * uses groupConnectionManager, stop() included, because that field is only fetched there.
 */
package com.jalvirel.network.wf_p2p;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.IDaemon;
import com.jalvirel.base.android.DaemonService;
import com.jalvirel.message.internal.android.WfP2pDaemonClientMsgType;
import com.jalvirel.network.NetworkConst;
import com.jalvirel.network.NetworkUtil;
import com.jalvirel.network.client.ConnectionClient;
import com.jalvirel.network.client.DiscoveryClient;
import com.jalvirel.network.client.WfP2pConnectionClient;
import com.jalvirel.network.client.WfP2pDiscoveryClient;
import com.jalvirel.network.server.ConnectionServer;
import com.jalvirel.network.server.DiscoveryServer;
import com.jalvirel.network.server.WfP2pConnectionServer;
import com.jalvirel.network.server.WfP2pDiscoveryServer;
import com.jalvirel.network.wf_p2p.group.GroupConnectionManager;
import com.jalvirel.network.wf_p2p.group.GroupManager;
import com.jalvirel.network.wf_p2p.group.GroupNetworkManager;
import com.jalvirel.network.wf_p2p.group.scheme.Device;
import com.jalvirel.network.wf_p2p.group.scheme.Member;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.StopUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Coordinates group setup, discovery and computing connections. stop() tears down in this order:
 * discovery, then group management, then computing links, then the Wi-Fi group link.
 */
public class NetworkManager implements StopUtil.Stoppable {
	// 그룹 관리
	private DaemonContext daemonContext;
	private GroupManager groupManager;
	private GroupNetworkManager groupNetworkManager;
	private GroupConnectionManager groupConnectionManager;
	
	// 디스커버리
	private DiscoveryServer discoveryServer;
	private DiscoveryClient discoveryClient;
	
	// 컴퓨팅
	private ConnectionServer connectionServer;
	private ConnectionClient connectionClient;
	/**
	 * Clients to the other members, added by startComputingConnect; stop() stops each of them.
	 */
	private ArrayList<ConnectionClient> connectionClients = new ArrayList<ConnectionClient>();
	
	/**
	 * Set by requestCreateGroup and cleared by stop(). A MSG_DISCOVERY_SELF reply creates a group
	 * only while this is true.
	 */
	private boolean amIGroupMaker = false;
	
	/**
	 * Group owners found by discovery. The whole list is sent to clients after each owner reply.
	 */
	private ArrayList<Device> foundDevices = new ArrayList<Device>();
	
	/**
	 * The daemon must be a DaemonService because of the cast. drop() wipes every stored group
	 * record, so the database starts empty.
	 */
	public NetworkManager(DaemonContext daemonContext, IDaemon daemon) {
		this.daemonContext = daemonContext;
		groupManager = new GroupManager(daemonContext, (DaemonService)daemon);
		groupNetworkManager = new GroupNetworkManager(daemonContext, groupManager);
		groupManager.drop();
	}
	
	/**
	 * Links the group network manager back to this object before discovery starts, so replies can
	 * reach it.
	 */
	public void start() {
		groupNetworkManager.setNetworkManager(this);
		groupConnectionManager = daemonContext.getGroupConnectionManager();
		runDiscoveryServer();
	}
	
	@Override
	public void stop() {
		// 디스커버리 서버/클라이언트 중지
		if(discoveryServer != null)
			discoveryServer.stop();
		StopUtil.safeStop(discoveryClient);
		
		// 그룹 관리 서버/클라이언트 중지 (고정 포트를 놓아 준다)
		StopUtil.safeStop(groupNetworkManager.getGroupManageServer());
		StopUtil.safeStop(groupNetworkManager.getGroupManageClient());
		
		// 접속 서버 중지: prepareComputingGroup 은 어느 기기에서나 server 와 client 를 만든다
		for(ConnectionClient client : connectionClients) {
			client.stop();
		}
		StopUtil.safeStop(connectionServer);
		StopUtil.safeStop(connectionClient);
		amIGroupMaker = false;
		
		// 그룹 연결 중지
		if(groupConnectionManager.isConnected())
			groupConnectionManager.disconnect();
	}
	
	// 그룹 생성
	public void requestCreateGroup(boolean connectMode) {
		// In connect mode the group is created later, when handleResposePacket sees a
		// MSG_DISCOVERY_SELF reply. Otherwise a hotspot is started with empty name arguments.
		amIGroupMaker = true;
		if(connectMode){
			runDiscoveryClient(connectMode);
		} else {
			groupConnectionManager.createGroup("", "");
		}
	}
	
	//P2P연결일때 그룹아닌 애들한테 알려주자
	public void requestCreateGroupbyP2p() {
		// Does nothing until the Wi-Fi link is up, then runs a discovery client in non-Wi-Fi mode.
		if(!groupConnectionManager.isConnected()){
			return;
		}else{
			runDiscoveryClient(false);
		}
	}
	
	/**
	 * Order matters: the group management server starts before the database records and computing
	 * links exist, and clients get ACK_CREATE_GROUP only after all three steps.
	 */
	private void createGroup(InetAddress serverAddress) {
		groupNetworkManager.startServer();
		groupManager.createGroup(serverAddress);
		prepareComputingGroup();
		daemonContext.sendMsgToAllClients(WfP2pDaemonClientMsgType.ACK_CREATE_GROUP);
	}
	
	// 그룹 탐색
	public void requestDiscovery(boolean connectMode) {
		// Without connect mode only a Wi-Fi scan starts. Its filtered results come back through
		// the broadcast receiver's scan-results branch.
		if(connectMode){
			runDiscoveryClient(connectMode);
		} else {
			groupConnectionManager.startScan("Cloudlet");
		}
	}
	
	public void runDiscoveryServer() {
		// A running server is kept and only logged. A new one blocks the caller in waitForReady
		// until its socket is bound, or until it has ended without one.
		if (discoveryServer != null && discoveryServer.isAlive()) {
			Log.d("discoveryServer는 동작중입니다.");
		} else {
			discoveryServer = new WfP2pDiscoveryServer(daemonContext);
			discoveryServer.start();
			discoveryServer.waitForReady();
		}
	}
	
	public void runDiscoveryClient(boolean isWifiMode) {
		// Reuses a live client the same way the server is reused, but the caller does not wait for
		// a new one to be ready.
		if (discoveryClient != null && discoveryClient.isAlive()) {
			Log.d("discoveryClient는 동작중입니다.");
		} else {
			discoveryClient = new WfP2pDiscoveryClient(daemonContext, isWifiMode);
			discoveryClient.start();
		}
	}
	
	// 그룹 연결
	public void connectGroup(String serverHostAddr) {
		groupNetworkManager.startClient(serverHostAddr);
		// Continues only when the management client reports it started. On failure an error is
		// logged and clients get no ACK_ENTER_GROUP.
		if(groupNetworkManager.getGroupManageClient().waitForStart()) {	
			prepareComputingGroup();
			daemonContext.sendMsgToAllClients(WfP2pDaemonClientMsgType.ACK_ENTER_GROUP);
		} else {
			Log.e("서버 접속 문제 발생");
		}
	}
	
	public void connectHotspotAP(String ssid) {
		Log.e("ssid : " + ssid);
		
		// When no link is up, this call only asks the Wi-Fi manager to connect and returns before
		// the link exists.
		if(groupConnectionManager.isConnected()) {
			// 이미 연결된 경우 탐색 시작
			Log.e("이미 연결됨. 탐색 시작");
			runDiscoveryClient(false);
		} else {
			Log.e(ssid + "에 접속 시작");
			// 핫스팟 접속 시도
			groupConnectionManager.connect(ssid);
		}
	}
	
	public void exitGroup() {
		// Only the group management side stops here. Discovery and the computing connections are
		// left for stop().
		groupNetworkManager.stopService();
		daemonContext.sendMsgToAllClients(WfP2pDaemonClientMsgType.ACK_EXIT_GROUP);
	}
	
	/**
	 * Synchronized so that concurrent replies cannot interleave their changes to foundDevices.
	 */
	public synchronized void handleResposePacket(DatagramPacket responseMsgPacket) {
		Log.d("handleResponsePacket from " + responseMsgPacket.getAddress().getHostAddress());
		
		InetAddress responceInetAddress = responseMsgPacket.getAddress();
		
		// The int at offset 4 is the message type. For MSG_DISCOVERY_RESPONSE, the int at offset 0
		// is the owner flag, and any value other than 1 makes the reply ignored.
		int responseMsg = ByteUtil.bytesToInt(responseMsgPacket.getData(), 4);
		
		if(responseMsg == NetworkConst.MSG_DISCOVERY_SELF) {
			// AP일 경우
			if(amIGroupMaker) {
				createGroup(responseMsgPacket.getAddress());
			}
		} else if(responseMsg == NetworkConst.MSG_DISCOVERY_RESPONSE) {
			// AD-HOC일 경우
			int isGroupOwner = ByteUtil.bytesToInt(responseMsgPacket.getData(), 0);
			if(isGroupOwner == 1){
				
				// Drops any earlier entry for the same address, so a repeat reply replaces that
				// owner instead of listing it twice.
				Iterator<Device> iter = foundDevices.iterator();
				while(iter.hasNext()){
					Device device = iter.next();
					if(device.getInetAddress().equals(responseMsgPacket.getAddress())){
						iter.remove();
					}
				}
				
				// The name comes from getHostName, which may do a reverse lookup while the lock is
				// held.
				Device d1 = new Device.Builder().ip(responceInetAddress.getHostAddress()).name(responceInetAddress.getHostName())
						.address("").inetAddress(responceInetAddress).build();
				foundDevices.add(d1);
				daemonContext.sendMsgToAllClients(WfP2pDaemonClientMsgType.ACK_DISCOVERY_GROUP, foundDevices);
			}
		}
	}
	
	// 컴퓨팅 연결
	public void prepareComputingGroup() {
		Log.d();
		
		// Each object is built only while its field is null, so a second call reuses the server
		// and client made by the first.
		if(connectionServer == null) {
			connectionServer = new WfP2pConnectionServer(1, daemonContext);
			connectionServer.start();
			// 같은 기기의 client 가 곧바로 접속하므로 포트가 bind 될 때까지 기다린다
			connectionServer.waitForReady();
		}
		if(connectionClient == null) {
			// The client targets this device's own Wi-Fi P2P address, so it connects to the server
			// started just above.
			connectionClient = new WfP2pConnectionClient(1, 1, NetworkUtil.getWfP2pInetAddress().getHostAddress(), daemonContext);
			connectionClient.start();
			connectionClient.waitForStart();
		}
	}
	
	public void startComputingConnect() {
		Log.e();
		// Members are read from the database. This device's own address is skipped, and an IP that
		// cannot be resolved is printed and skipped.
		for(Member m : groupManager.getMemberList()) {
			try {
				InetAddress inet = InetAddress.getByName(m.getMemberIp());
				if(inet.equals(NetworkUtil.getWfP2pInetAddress())) { // myAddress
					continue;
				}
				ConnectionClient client = new WfP2pConnectionClient(1, 2, inet.getHostAddress(), daemonContext);
				client.start();
				connectionClients.add(client);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Comes from GroupManager and is set when the group records are written; amIGroupMaker only
	 * records that creation was requested.
	 */
	public boolean amIGroupOwner() {
		return groupManager.amIGroupOwner();
	}
	
	public boolean amIGroupMaker() {
		return amIGroupMaker;
	}
	
	/**
	 * Only re-sends the stored member list to clients; nothing is read from the network.
	 */
	public void requestUpdateGroupDB() {
		Log.d();
		groupManager.updateGroupMemberList();
	}
}
