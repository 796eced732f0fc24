/*
 * Reads length-prefixed packets from one socket on its own thread and hands each parsed MsgPacket
 * to the network's MessageHandler. start() takes the socket's input stream, sets the running flag
 * and starts the thread. The loop ends on the first IOException, including the one caused when
 * stop() closes the stream.
 */
package com.jalvirel.network.wf_p2p.group.network;

import com.cappuccino.log.Log;
import com.jalvirel.network.wf_p2p.group.GroupNetworkManager;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.StopUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;

/**
 * {@link MessageReceiver} 클래스는 MsgPacket을 수신하며,
 * {@link MessageHandler}를 통해 후처리를 담당합니다.
 * 
 */
public class MessageReceiver implements Runnable, StopUtil.Stoppable {
	GroupNetworkManager network;
	MessageHandler mHandler;
	
	Socket mSocket;
	InputStream is;
	boolean isRunning;
	
	public MessageReceiver(GroupNetworkManager network) {
		this.network = network;
		this.mHandler = this.network.getMessageHandler();
	}
	
	public Socket getSocket() {
		return mSocket;
	}
	
	public void start(Socket socket) {
		Log.i("MessageReceiver Start");
		try {
			this.mSocket = socket;
			this.is = mSocket.getInputStream();
			this.isRunning = true;
			new Thread(this).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		Log.i("MessageReceiver is Running! with " + mSocket.getInetAddress().getHostAddress());
		// The peer's address is registered with the group manager before the first packet is read.
		this.network.getGroupManager().addDevice(mSocket.getInetAddress());
		
		byte[] bufferLen = new byte[4];
		
		while(isRunning) {
			try {
				// 4-byte length prefix, then the serialized packet
				IOUtils.readFully(is, bufferLen);
				// If the four prefix bytes decode to 120, the next readFully blocks until exactly
				// 120 payload bytes arrive. If the stream ends early, readFully throws
				// EOFException, which also ends the loop.
				int lenData = ByteUtil.bytesToInt(bufferLen);
				
				byte[] bufferData = new byte[lenData];
				IOUtils.readFully(is, bufferData);
				MsgPacket msg = MsgPacket.parsePacket(bufferData);
				
				mHandler.handleMessage(msg);
			} catch (IOException e) {
				// Clearing the flag lets isRunning() report the closed connection to callers after
				// the peer disconnects.
				this.isRunning = false;
				break;
			}
		}
	}
	
	@Override
	public void stop() {
		// The flag is cleared before the stream is closed, so the IOException raised in the
		// blocked read ends the loop instead of looping again.
		this.isRunning = false;
		try {
			is.close();
			if(!mSocket.isClosed())
				mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isRunning() {
		return this.isRunning;
	}
}
