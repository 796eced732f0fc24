/*
 * Broadcasts one UDP discovery request and, until a timer thread stops it after
 * DISCOVERY_TIMEOUT_MS, starts a WifiConnectionClient for each response. Those clients are kept in
 * a list. Stopping closes the socket first, which ends the receive loop, then waits for each
 * client to finish adding its channel. A "socket closed" SocketException from receive is the
 * normal way out of the loop; any other SocketException propagates.
 */
package com.jalvirel.network.client;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.network.NetworkConst;
import com.jalvirel.util.ByteUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

public class WifiDiscoveryClient extends DiscoveryClient {

	private DatagramSocket datagramSocket;
	/**
	 * Filled by the receive loop and walked by internalStop to wait for each connection client.
	 */
	private ArrayList<ConnectionClient> connectionClients = new ArrayList<ConnectionClient>();
	
	public WifiDiscoveryClient(DaemonContext daemonContext) {
		super(1, WifiDiscoveryClient.class.getSimpleName(), daemonContext);
	}
	
	@Override
	protected void onRunning() throws IOException, InterruptedException{
		
		datagramSocket = new DatagramSocket();
		datagramSocket.setBroadcast(true);
		
		byte[] requestMsgData = ByteUtil.intToBytes(NetworkConst.MSG_DISCOVERY_REQUEST);
		
		DatagramPacket requestMsgPacket = new DatagramPacket(requestMsgData, requestMsgData.length, 
				NetworkConst.BROADCAST_ADDR, NetworkConst.PORT_DISCOVERY);
		
		datagramSocket.send(requestMsgPacket);
		
		Log.i(indentLevel, "발견 요청 메시지 송신 완료");
		
		new Terminator().start();
		
		while(true){
			Log.i(indentLevel, "발견 응답 메시지 수신 대기 중...");

			// A new buffer per packet is needed because each packet belongs to the connection
			// client started for it.
			byte[] responseMsgBuffer = new byte[NetworkConst.DISCOVERY_BUFFER_SIZE];
			DatagramPacket responseMsgPacket = new DatagramPacket(responseMsgBuffer , responseMsgBuffer.length);
			
			try{
				datagramSocket.receive(responseMsgPacket);
			}catch(SocketException se){
				if(se.getMessage().equals("Socket closed") || se.getMessage().equals("socket closed"))
					break;
				else
					throw se;
			}

			// Indented one level deeper than this client in log output.
			ConnectionClient connectionClient = new WifiConnectionClient(
					(indentLevel+1),
					responseMsgPacket,
					daemonContext
					);
			connectionClient.start();
			connectionClients.add(connectionClient);
		}
		
	}
		
	@Override
	protected void internalStop() {
		// 시작 직후의 stop 에서는 socket 이 아직 없다
		if(datagramSocket != null && !datagramSocket.isClosed())
			datagramSocket.close();
		
		// 연결 중인 스레드는 채널 모니터가 멈추기 전에 채널 추가를 마치게 기다린다
		for(int i = 0; i < connectionClients.size(); i++)
			connectionClients.get(i).waitForCompletion();
		
		super.internalStop();
	}

	@Override
	protected void onRunStopped(){
		super.onRunStopped();
		
		if(!datagramSocket.isClosed())
			datagramSocket.close();
	}
	
	/**
	 * Stops discovery from a separate thread after the timeout; an interrupt only shortens the
	 * wait, and the stop still happens.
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
