/*
 * Connects over TCP to a discovered server on the fixed computing port, exchanges 12-byte
 * start-time messages and registers the channel in the ChannelHouse. A self-discovery response
 * redirects the connection to the loopback host, but the channel is still registered under the
 * address given at construction. A refused connection sends every client a kill-process request
 * and ends the run. Unknown discovery or connection responses throw.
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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

@Deprecated
public class WfP2pConnectionClient extends ConnectionClient {

	String targetHostAddr;
	/**
	 * Holds the discovery response type at first and is reused for the connection response type.
	 */
	int responseType;
	
	public WfP2pConnectionClient(int indentLevel, int responeType, String targetHostAddr, DaemonContext daemonContext) {
		super(indentLevel, WfP2pConnectionClient.class.getSimpleName(), daemonContext);
		
		this.responseType = responeType;
		this.targetHostAddr = targetHostAddr;
	}

	@Override
	protected void onRunning() throws IOException, InterruptedException {
		
		// Saves the given address before targetHostAddr is rewritten, so registration uses it even
		// for a loopback connection.
		String externalServerHostAddr = targetHostAddr;
		
		if(responseType == NetworkConst.MSG_DISCOVERY_SELF){
			
			Log.i(indentLevel, "2. DISCOVERY_RESPONSE SELF");
			Log.i(indentLevel, "2. \uAC19\uC740 \uAE30\uAE30\uB85C\uC758 \uC811\uC18D \uC2DC\uB3C4");
			
			targetHostAddr = NetworkConst.LOOPBACK_HOST_ADDR;
		}
		else if(responseType == NetworkConst.MSG_DISCOVERY_RESPONSE){
			Log.i(indentLevel, "2. DISCOVERY_RESPONSE OK");
			Log.i(indentLevel, "2. \uC811\uC18D \uC2DC\uB3C4 to : " + targetHostAddr);
		}
		else{
			throw new RuntimeException("\uC54C\uC218\uC5C6\uB294 \uC751\uB2F5 \uBA54\uC2DC\uC9C0 : " + responseType);
		}
		
		SocketChannel connectionChannel = SocketChannel.open();
		connectionChannel.configureBlocking(true);
		Socket connectionSocket = connectionChannel.socket();
		
		try {
			connectionSocket.connect(new InetSocketAddress(targetHostAddr, NetworkConst.PORT_COMPUTING));
		} catch (ConnectException e) {
			connectionChannel.close();
			Log.e(e.getMessage());
			// Only a refused connection ends the run quietly; any other connect failure
			// propagates.
			if(e.getMessage().toLowerCase(Locale.ENGLISH).contains("econnrefused")){
				daemonContext.sendMsgToAllClients(DaemonClientMsgType.REQ_KILL_PROCESS);
				return;
			}
			else{
				throw e;
			}
		}
		
		// The request is the connection-request type followed by this daemon's start time.
		byte[] requestMsgData = ByteUtil.bytesConcat(
				ByteUtil.intToBytes(NetworkConst.MSG_CONNECTION_REQUEST), 
				ByteUtil.longToBytes(daemonContext.millisStart));
		
		OutputStream os = connectionSocket.getOutputStream();
		
		os.write(requestMsgData);
		os.flush();
		
		byte[] responseMsgBuffer = new byte[12];
		InputStream is = connectionSocket.getInputStream();
		
		// IOUtils.read keeps reading until the buffer is full or the stream ends, so a count below
		// 12 means the peer closed early and the check below fails.
		int numRead = IOUtils.read(is, responseMsgBuffer);
		
		responseType = ByteUtil.bytesToInt(responseMsgBuffer);

		// 4 = connection accepted (12 bytes)
		if(numRead == responseMsgBuffer.length && responseType == NetworkConst.MSG_CONNECTION_RESPONSE) {
			
			Log.i(indentLevel, "4. CONNECTION_RESPONSE OK");
			// The peer's start time follows the 4-byte type, at offset 4.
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
			throw new RuntimeException("\uC54C\uC218\uC5C6\uB294 \uC751\uB2F5 \uBA54\uC2DC\uC9C0 : " + responseType);
		}

	}
	
}
