/*
 * Listens for UDP discovery broadcasts on a fixed port and answers each one on its own
 * responseThread; a single datagramSocket is shared for receiving and sending. A reply is two
 * 4-byte ints. The first is 1 or 0, depending on whether the network manager says this device is
 * the group maker. The second is a type that tells a peer on this same device apart from one on
 * another device. A packet whose first int is not a discovery request gets no reply. The ready
 * flag is raised before every receive, and closing the socket from internalStop ends the loop.
 */
package com.jalvirel.network.server;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.Environment;
import com.jalvirel.network.NetworkConst;
import com.jalvirel.network.NetworkUtil;
import com.jalvirel.util.ByteUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Locale;

@Deprecated
public class WfP2pDiscoveryServer extends DiscoveryServer {

	private DatagramSocket datagramSocket;
	private ArrayList<ConnectionServer> connectionServers;

	public WfP2pDiscoveryServer(DaemonContext daemonContext) {
		super(1, WfP2pDiscoveryServer.class.getSimpleName(), daemonContext);
		connectionServers = new ArrayList<ConnectionServer>();
	}

	@Override
	protected void onRunning() throws IOException, InterruptedException {
		datagramSocket = new DatagramSocket(NetworkConst.PORT_DISCOVERY,
				NetworkConst.WILDCARD_ADDR);
		datagramSocket.setBroadcast(true);

		while (true) {
			// Each packet gets a fresh buffer because it is handed to a thread that reads it after
			// the loop has moved on.
			byte[] requestMsgBuffer = new byte[NetworkConst.DISCOVERY_BUFFER_SIZE];
			DatagramPacket requestMsgPacket = new DatagramPacket(
					requestMsgBuffer, requestMsgBuffer.length);
			try {
				Log.i(indentLevel, "발견 요청 메시지 수신 대기 중...");
				synchronized (readyLock) {
					isReady = true;
					readyLock.notifyAll();
				}
				datagramSocket.receive(requestMsgPacket);
				Log.i(indentLevel, "발견 요청 메시지 수신 함...");
			} catch (SocketException e) {
				Log.e(e.getMessage());
				// A closed socket is the normal stop signal; any other socket error propagates out
				// of onRunning.
				if (e.getMessage().toLowerCase(Locale.ENGLISH).contains("socket closed")) {
					// Socket closed
					return;
				}
				throw e;
			}
			new responseThread(requestMsgPacket).start();
		}
	}

	class responseThread extends Thread {

		private DatagramPacket requestMsgPacket;

		public responseThread(DatagramPacket packet) {
			requestMsgPacket = packet;
		}

		@Override
		public void run() {
			int requestMsg = ByteUtil.bytesToInt(requestMsgPacket.getData());
			InetAddress clientAddr = requestMsgPacket.getAddress();
			int clientPort = requestMsgPacket.getPort();
			// 0 = discovery request
			if (requestMsg == NetworkConst.MSG_DISCOVERY_REQUEST) {
				Log.i(1, "1. DISCOVERY_REQUEST OK");
				Log.i(1, "1. 발견 요청 from : " + clientAddr.getHostAddress());

				byte[] responseMsgData;

				if (NetworkUtil.isMyExtAddr(clientAddr)) {
					Log.i(1, "1. 같은 기기 내에서의 발견 요청");
					// Records the address this device uses for itself, taken from its own request.
					Environment.EXT_HOST_ADDR = clientAddr.getHostAddress();
					
					responseMsgData = ByteUtil.intToBytes(NetworkConst.MSG_DISCOVERY_SELF);
				} else {
					Log.i(1, "1. 새로운 기기의 발견 요청");
					responseMsgData = ByteUtil.intToBytes(NetworkConst.MSG_DISCOVERY_RESPONSE);
				}

				byte[] isGO = ByteUtil
						.intToBytes(daemonContext.getNetworkManager()
								.amIGroupMaker() ? 1 : 0);
				// isGO goes first; for a group maker the reply is the bytes of int 1 followed by
				// the type int, 8 bytes in all.
				responseMsgData = ByteUtil.bytesConcat(isGO, responseMsgData);
				DatagramPacket responseMsgPacket = new DatagramPacket(
						responseMsgData, responseMsgData.length, clientAddr,
						clientPort);

				try {
					datagramSocket.send(responseMsgPacket);
					Log.i(indentLevel, "발견 요청 메시지 송신 함... : " + clientAddr.getHostAddress());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void internalStop() {
		if (datagramSocket != null && !datagramSocket.isClosed()) {
			datagramSocket.close();
		}
		for (int i = 0; i < connectionServers.size(); i++) {
			connectionServers.get(i).stop();
		}
		super.internalStop();
	}

	@Override
	protected void onRunStopped() {
		super.onRunStopped();
		if (datagramSocket != null && !datagramSocket.isClosed()) {
			datagramSocket.close();
		}
	}
}
