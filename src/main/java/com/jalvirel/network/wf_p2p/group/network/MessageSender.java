package com.jalvirel.network.wf_p2p.group.network;

import com.cappuccino.log.Log;
import com.jalvirel.network.wf_p2p.group.GroupNetworkManager;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.StopUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * {@link MessageSender} 클래스는 Server/Client Socket에서의 Stream을 통해
 * MsgPacket을 송신합니다.
 * 
 */
public class MessageSender implements Runnable, StopUtil.Stoppable {
	GroupNetworkManager network;

	Socket mSocket;
	OutputStream os;

	boolean isRunning;
	ArrayList<MsgPacket> pendingMsgPackets;

	public MessageSender(GroupNetworkManager network) {
		this.network = network;
		pendingMsgPackets = new ArrayList<MsgPacket>();
	}

	public void start(Socket socket) {
		try {
			mSocket = socket;
			os = mSocket.getOutputStream();

			isRunning = true;
			new Thread(this).start();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		Log.i("MessageSender is Running!");
		while (isRunning) {
			synchronized (pendingMsgPackets) {
				while (isRunning && pendingMsgPackets.isEmpty()) {
					try {
						Log.i("MessageSender is waiting");
						pendingMsgPackets.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (!isRunning)
					break;

				try {
					// prefix the serialized packet with its 4-byte length
					MsgPacket msgPacket = pendingMsgPackets.get(0);
					byte[] msgBytes = msgPacket.makePacket();
					msgBytes = ByteUtil.bytesConcat(
							ByteUtil.intToBytes(msgBytes.length), msgBytes);
					os.write(msgBytes);
					os.flush();
					// 다 보낸 packet 만 큐에서 뺀다
					pendingMsgPackets.remove(0);
				} catch (IOException e) {
					e.printStackTrace();
					// 연결이 끊겼다: 더 보내지 않는다. 못 보낸 packet 은 큐에 남아, 다시 start 되면 보낸다
					isRunning = false;
				}
			}
		}
	}

	@Override
	public void stop() {
		this.isRunning = false;
		// 시작되지 않은 sender 에는 닫을 stream 도, 깨울 thread 도 없다
		if(mSocket == null)
			return;
		try {
			os.close();
			if(!mSocket.isClosed())
				mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 빈 큐를 기다리는 송신 thread 를 깨운다
		synchronized (pendingMsgPackets) {
			pendingMsgPackets.notify();
		}
	}

	public void send(MsgPacket datas) {
		synchronized (pendingMsgPackets) {
			pendingMsgPackets.add(datas);
			pendingMsgPackets.notify();
			Log.d("MessageSender is notifying");
		}
	}
	
	public boolean isRunning() {
		return this.isRunning;
	}
}
