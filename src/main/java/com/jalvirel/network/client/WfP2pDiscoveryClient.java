/*
 * Broadcasts one UDP discovery request, then collects responses until a timer thread closes the
 * socket after DISCOVERY_TIMEOUT_MS. Each received packet goes to the network manager on its own
 * thread, so handling never holds up the receive loop. Closing the socket is what ends the loop:
 * receive then throws a "socket closed" SocketException, which counts as normal termination.
 */
package com.jalvirel.network.client;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.network.NetworkConst;
import com.jalvirel.network.NetworkUtil;
import com.jalvirel.util.ByteUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

@Deprecated
public class WfP2pDiscoveryClient extends DiscoveryClient{

	private boolean isWifiMode;
	private DatagramSocket datagramSocket;
	
	public WfP2pDiscoveryClient(DaemonContext daemonContext, boolean isWifiMode) {
		super(1, WfP2pDiscoveryClient.class.getSimpleName(), daemonContext);
		
		this.isWifiMode = isWifiMode;
	}
	
	@Override
	protected void onRunning() throws IOException, InterruptedException{
		
		// In Wi-Fi mode the socket takes any local address and port. Otherwise it binds to an
		// ephemeral port (0) on the address NetworkUtil reports for Wi-Fi P2P.
		if(isWifiMode){
			datagramSocket = new DatagramSocket();
		}
		else{
			Log.e("DatagramSocket's IP before Binding : " + NetworkUtil.getWfP2pInetAddress());
			datagramSocket = new DatagramSocket(0, NetworkUtil.getWfP2pInetAddress());
		}
		
		datagramSocket.setBroadcast(true);
		Log.e("DatagramSocket's IP after Binding : " + datagramSocket.getLocalAddress().toString());

		
		byte[] requestMsgData = ByteUtil.intToBytes(NetworkConst.MSG_DISCOVERY_REQUEST);
		
		DatagramPacket requestMsgPacket = new DatagramPacket(requestMsgData, requestMsgData.length, 
				NetworkConst.BROADCAST_ADDR, NetworkConst.PORT_DISCOVERY);
		
		datagramSocket.send(requestMsgPacket);
		
		Log.i(indentLevel, "발견 요청 메시지 송신 완료");

		new Terminator().start();
		
		while(true){
			
			Log.i(indentLevel, "발견 응답 메시지 수신 대기 중...");

			// A fresh buffer per packet is needed because the previous packet may still be read by
			// its handler thread.
			byte[] responseMsgBuffer = new byte[NetworkConst.DISCOVERY_BUFFER_SIZE];
			DatagramPacket responseMsgPacket = new DatagramPacket(responseMsgBuffer , responseMsgBuffer.length);
			
			try{
				datagramSocket.receive(responseMsgPacket);
			}catch(SocketException se){
				// Only the closed-socket message ends the loop; other socket errors propagate.
				if(se.getMessage().equals("Socket closed") || se.getMessage().equals("socket closed"))
					break;
				else
					throw se;
			}

			new Thread(new Runnable(){
				@Override
				public void run(){
					daemonContext.getNetworkManager().handleResposePacket(responseMsgPacket);
				}
			}).start();
		}
	}
	
	/**
	 * Closing the socket here unblocks the pending receive and so ends the loop in onRunning.
	 */
	@Override
	protected void internalStop() {
		if(!datagramSocket.isClosed())
			datagramSocket.close();
		
		super.internalStop();
	}

	@Override
	protected void onRunStopped(){
		super.onRunStopped();
		
		if(!datagramSocket.isClosed())
			datagramSocket.close();
	}
	
	/**
	 * Stops discovery from a separate thread once the timeout passes; an interrupt only shortens
	 * the wait, and the stop still happens.
	 */
	private class Terminator extends Thread{

		@Override
		public void run() {
			
			try {
				sleep(NetworkConst.DISCOVERY_TIMEOUT_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			internalStop();
		}
		
	}
}
