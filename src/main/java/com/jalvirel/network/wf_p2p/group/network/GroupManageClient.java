/*
 * Connects a group member to the group owner's address on the connection port. It then starts the
 * network's shared MessageSender and MessageReceiver on that socket if they are not already
 * running, queueing an ADD packet first. A caller runs the connection on a new thread with start()
 * and can block in waitForStart() until the connection either succeeded or failed. stop() queues a
 * LEAVE packet through the shared sender and closes the socket if one was opened.
 */
package com.jalvirel.network.wf_p2p.group.network;

import com.cappuccino.log.Log;
import com.jalvirel.network.NetworkConst;
import com.jalvirel.network.wf_p2p.group.GroupNetworkManager;
import com.jalvirel.util.StopUtil;

import java.io.IOException;
import java.net.Socket;

/**
 * {@link GroupManageClient} 클래스는 그룹 오너에 연결하여
 * SocketClient를 생성, 연결합니다.
 * 
 */
public class GroupManageClient implements Runnable, StopUtil.Stoppable {
	GroupNetworkManager network;
	
	private boolean isStarted;
	String groupOwnerAddress;
	Socket socket;

	public GroupManageClient(GroupNetworkManager network,
			String groupOwnerAddress) {
		this.network = network;
		this.groupOwnerAddress = groupOwnerAddress;
		this.isStarted = false;
	}

	public void start() {
		Log.i("GroupManageClient Start");
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			// The Socket constructor blocks until the connection is made; any IOException here
			// jumps to the catch, which sets isFailed instead of isStarted.
			socket = new Socket(groupOwnerAddress, NetworkConst.PORT_CONNECTION);
			Log.i("Connectting with Server : "
					+ socket.getInetAddress().getHostAddress());
			
			MessageSender sender = network.getMessageSender();
			// ADD is queued only when this call starts the sender, so a sender that is already
			// running does not send a second join.
			if(!sender.isRunning()) {
				sender.start(socket);
				
				MsgPacket msg = new MsgPacket.Builder()
						.type(MemberMsgType.ADD).datas("join the group at first")
						.build();
				sender.send(msg);
			}
			
			MessageReceiver receiver = network.getMessageReceiver();
			if(!receiver.isRunning()) {
				receiver.start(socket);
			}
			
			// Both flags are written under startLock and followed by notifyAll, so a thread
			// waiting in waitForStart cannot miss the change.
			synchronized (startLock) {
				isStarted = true;
				startLock.notifyAll();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// 접속 실패: waitForStart 가 false 를 돌려준다
			synchronized (startLock) {
				isFailed = true;
				startLock.notifyAll();
			}
		}
	}

	@Override
	public void stop() {
		try {
			MsgPacket msg = new MsgPacket.Builder()
					.type(MemberMsgType.LEAVE).datas("MEMBER_LEAVE").build();
			network.getMessageSender().send(msg);
			// 접속에 실패했으면 socket 이 없다
			if(socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private Object startLock = new Object();
	private boolean isFailed = false;
	/**
	 * The loop re-checks both flags after every wakeup, so a spurious wakeup does not return
	 * early. The result is true only once sender and receiver were started, and false on
	 * connection failure or interruption.
	 */
	public boolean waitForStart() {
		synchronized (startLock) {
			while(!isStarted && !isFailed) {
				try {
					startLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		
		return isStarted;
	}

	public Socket getSocket() {
		return this.socket;
	}
}
