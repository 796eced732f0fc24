/*
 * Turns one discovery response packet into a registered TCP channel. It reads the response type
 * and the server's connection port from the packet, connects, exchanges 12-byte start-time
 * messages and adds the channel to the ChannelHouse. A self response connects to the loopback host
 * on the announced port, while the channel stays keyed by the packet's sender address. A refused
 * connection sends every client a kill-process request and ends the run; unknown discovery or
 * connection responses throw.
 */
package com.jalvirel.network.client;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.network.NetworkConst;
import com.jalvirel.network.NetworkUtil;
import com.jalvirel.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class WifiConnectionClient extends ConnectionClient {

	private DatagramPacket responseMsgPacket;
	
	public WifiConnectionClient(int indentLevel, DatagramPacket responseMsgPacket, DaemonContext daemonContext) {
		super(indentLevel, WifiConnectionClient.class.getSimpleName(), daemonContext);
		
		this.responseMsgPacket = responseMsgPacket;
	}

	@Override
	protected void onRunning() throws IOException, InterruptedException {
		
		// The packet is read as a 4-byte type at offset 0 followed by the connection port as an
		// int at offset 4.
		int responseType = ByteUtil.bytesToInt(responseMsgPacket.getData(), 0);
		String targetHostAddr = responseMsgPacket.getAddress().getHostAddress();
		
		// The sender address is kept apart because targetHostAddr may be replaced by the loopback
		// host and later by the connected address.
		String externalServerHostAddr = responseMsgPacket.getAddress().getHostAddress();
		
		if(responseType == NetworkConst.MSG_DISCOVERY_SELF){
			int connectionPort = ByteUtil.bytesToInt(responseMsgPacket.getData(), 4);
			Log.i(indentLevel, "2. DISCOVERY_RESPONSE SELF");
			Log.i(indentLevel, "2. 발견 응답 from : " + targetHostAddr);
			Log.i(indentLevel, "2. 수신한 연결용 포트 : " + connectionPort);
			
			Log.i(indentLevel, "2. 같은 기기 내에서의 발견 응답");
			targetHostAddr = NetworkConst.LOOPBACK_HOST_ADDR;
		}
		else if(responseType == NetworkConst.MSG_DISCOVERY_RESPONSE) {
			int connectionPort = ByteUtil.bytesToInt(responseMsgPacket.getData(), 4);
			Log.i(indentLevel, "2. DISCOVERY_RESPONSE OK");
			Log.i(indentLevel, "2. 발견 응답 from : " + targetHostAddr);
			Log.i(indentLevel, "2. 수신한 연결용 포트 : " + connectionPort);
		}
		else{
			throw new RuntimeException("알수없는 응답 메시지 : " + responseType);
		}
		
		SocketChannel connectionChannel = SocketChannel.open();
		connectionChannel.configureBlocking(true); 
		Socket connectionSocket = connectionChannel.socket();
		
		try {
			// The port is read from the packet again; it is the same value logged in either branch
			// above.
			connectionSocket.connect(new InetSocketAddress(targetHostAddr, 
					ByteUtil.bytesToInt(responseMsgPacket.getData(), 4)));
		} catch (ConnectException e) {
			connectionChannel.close();
			Log.e(e.getMessage());
			String reason = e.getMessage().toLowerCase(Locale.ENGLISH);
			// Both spellings of a refused connection are matched; any other connect failure is
			// rethrown.
			if(reason.contains("econnrefused") || reason.contains("connection refused")){
				daemonContext.sendMsgToAllClients(DaemonClientMsgType.REQ_KILL_PROCESS);
				return;
			}
			else{
				throw e;
			}
		}
		
		byte[] requestMsgData = ByteUtil.bytesConcat(
				ByteUtil.intToBytes(NetworkConst.MSG_CONNECTION_REQUEST), 
				ByteUtil.longToBytes(daemonContext.millisStart));
		
		OutputStream os = connectionSocket.getOutputStream();
		
		os.write(requestMsgData);
		os.flush();
		
		byte[] responseMsgBuffer = new byte[12];
		InputStream is = connectionSocket.getInputStream();
		
		// Blocks until 12 bytes arrive or the stream ends; a short count fails the length check
		// below.
		int numRead = IOUtils.read(is, responseMsgBuffer);
		
		responseType = ByteUtil.bytesToInt(responseMsgBuffer);

		// 4 = connection accepted (12 bytes)
		if(numRead == responseMsgBuffer.length && responseType == NetworkConst.MSG_CONNECTION_RESPONSE) {
			
			Log.i(indentLevel, "4. CONNECTION_RESPONSE OK");
			// The peer's start time is a long right after the 4-byte type.
			long millisStart = ByteUtil.bytesToLong(responseMsgBuffer, 4);

			targetHostAddr = connectionChannel.socket().getInetAddress().getHostAddress();
			// The choice rests on the address actually connected to, so a self response ends up in
			// addLoopback.
			if(NetworkUtil.isLoopbackAddr(targetHostAddr)) {
				ch.addLoopback(millisStart, externalServerHostAddr, connectionChannel);
			}
			else {
				ch.add(millisStart, externalServerHostAddr, connectionChannel);
			}

		} 
		else {
			connectionChannel.close();
			throw new RuntimeException("알수없는 응답 메시지 : " + responseType);
		}
	}
	

}
