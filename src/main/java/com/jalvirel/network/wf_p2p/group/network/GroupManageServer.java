/*
 * Runs on the group owner and opens a ServerSocket on the connection port. On its own thread it
 * accepts members, keeps each socket in clientList, and registers a per-client MessageSender and
 * MessageReceiver in the network's MessageManager under the client's host address. stop() clears
 * isRunning and closes every client socket and then the server socket. Closing the server socket
 * makes the blocked accept() throw SocketException, which lets the loop see the cleared flag and
 * end.
 */
package com.jalvirel.network.wf_p2p.group.network;

import com.cappuccino.log.Log;
import com.jalvirel.network.NetworkConst;
import com.jalvirel.network.wf_p2p.group.GroupNetworkManager;
import com.jalvirel.util.StopUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * {@link GroupManageServer} 클래스는 그룹 참가자를 관리하기 위해 
 * SocketServer를 생성, 연결된 SocketClient를 저장 관리합니다.
 *
 */
public class GroupManageServer implements Runnable, StopUtil.Stoppable {
	GroupNetworkManager network;
	ServerSocket servSocket;
	
	volatile boolean isRunning;
	ArrayList<Socket> clientList;
	MessageManager manager;
	
	public GroupManageServer(GroupNetworkManager network) {
		try {
			this.network = network;
			this.manager = this.network.getMessageManager();
			this.clientList = new ArrayList<Socket>();
			// If the port cannot be opened the exception is only printed and servSocket stays
			// null, so start() leaves isRunning false and the thread's loop never runs.
			this.servSocket = new ServerSocket(NetworkConst.PORT_CONNECTION);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void start() {
		Log.w("GroupServer Start");
		// 포트를 열지 못했으면 (이미 쓰는 중) accept 하지 않는다
		isRunning = servSocket != null;
		new Thread(this).start();
	}

	@Override
	public void run() {
		Log.w("GroupServer Running");
		while(isRunning) {
			try {
				Socket client = servSocket.accept();
				// A new connection from an address already in clientList is closed at once, so
				// clientList keeps one socket per address.
				if(checkIpAddr(client)) {
					client.close();
					continue;
				}
				
				Log.d("connect Client : " + client.getInetAddress());
				synchronized (clientList) {
					clientList.add(client);
				}
				
				// 시작한 뒤에 넣는다: MessageManager 는 멈춘 sender 를 버린다
				MessageSender sender = new MessageSender(network);
				sender.start(client);
				manager.addSender(client.getInetAddress().getHostAddress(), sender);
				
				MessageReceiver receiver = new MessageReceiver(network);
				manager.addReceiver(client.getInetAddress().getHostAddress(), receiver);
				receiver.start(client);
			} catch (SocketException e) {
				Log.d("GroupManagerServer Quit.");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void stop() {
		try {
			this.isRunning = false;
			synchronized (clientList) {
				for(Socket cli : clientList) {
					cli.close();
				}
			}
			if(this.servSocket != null)
				this.servSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isRunning() {
		return this.isRunning;
	}
	
	/**
	 * Returns the live list rather than a copy; this class locks on it when adding and when
	 * closing sockets.
	 */
	public ArrayList<Socket> getClientList() {
		return this.clientList;
	}
	
	/**
	 * Compares only the remote InetAddress, not the port, and returns true as soon as one stored
	 * socket matches.
	 */
	private boolean checkIpAddr(Socket soc) {
		for(Socket cli : clientList) {
			if(soc.getInetAddress().equals(cli.getInetAddress()))
				return true;
		}
		return false;
	}
}
