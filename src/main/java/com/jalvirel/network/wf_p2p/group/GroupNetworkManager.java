/*
 * Owns this device's group management server or client. It lazily builds the message handler,
 * manager, receiver and sender, each given this object as context. startServer marks the device as
 * owner and keeps a server that is still running, while startClient makes a new client each call.
 * NetworkManager.start links itself in through setNetworkManager. stopService stops whichever side
 * this device played, chosen by isGroupOwner, and clears the cached message objects so they are
 * rebuilt on next use.
 */
package com.jalvirel.network.wf_p2p.group;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.network.wf_p2p.NetworkManager;
import com.jalvirel.network.wf_p2p.group.network.GroupManageClient;
import com.jalvirel.network.wf_p2p.group.network.GroupManageServer;
import com.jalvirel.network.wf_p2p.group.network.MessageHandler;
import com.jalvirel.network.wf_p2p.group.network.MessageManager;
import com.jalvirel.network.wf_p2p.group.network.MessageReceiver;
import com.jalvirel.network.wf_p2p.group.network.MessageSender;
import com.jalvirel.util.StopUtil;

public class GroupNetworkManager {
	DaemonContext context;
	NetworkManager networkManager;
	GroupManager groupManager;
	GroupManageClient client;
	GroupManageServer server;
	
	MessageHandler handler;
	MessageManager manager;
	MessageReceiver receiver;
	MessageSender sender;
	
	/**
	 * Set by startServer and never cleared here. It picks the branch stopService takes.
	 */
	boolean isGroupOwner;
	
	public GroupNetworkManager(DaemonContext context, GroupManager manager) {
		isGroupOwner = false;
		this.context = context;
		this.groupManager = manager;
	}

	public NetworkManager getNetworkManager() {
		return networkManager;
	}

	public void setNetworkManager(NetworkManager networkManager) {
		this.networkManager = networkManager;
	}

	public void startServer() {
		isGroupOwner  = true;
		// 동작 중인 서버는 그대로 쓴다: 같은 포트로 새 서버를 열 수 없다
		if(server != null && server.isRunning())
			return;
		// The server receives this object, so it reaches the group manager and the message objects
		// through these getters.
		server = new GroupManageServer(this);
		server.start();
	}
	
	public void stopServer() {
		// Requires an earlier startServer; a null server throws here, as a null client does in
		// stopClient.
		server.stop();
	}
	
	public void startClient(String serverHostAddr) {
		// Replaces the client reference. NetworkManager.connectGroup then waits on this client
		// through getGroupManageClient.
		client = new GroupManageClient(this, serverHostAddr);
		client.start();
	}
	
	public void stopClient() {
		client.stop();
	}
	
	public GroupManageClient getGroupManageClient() {
		return client;
	}
	
	public GroupManageServer getGroupManageServer() {
		return server;
	}
	
	public MessageHandler getMessageHandler() {
		// Built on the first request and shared by every later caller until stopService clears it.
		if(handler == null)
			handler = new MessageHandler(this);
		return handler;
	}
	
	public MessageManager getMessageManager() {
		if(manager == null) {
			manager = new MessageManager(this);
		}
		return manager;
	}
	
	public MessageReceiver getMessageReceiver() {
		if(receiver == null) {
			receiver = new MessageReceiver(this);
		}
		return receiver;
	}
	public MessageSender getMessageSender() {
		if(sender == null) {
			sender = new MessageSender(this);
		}
		return sender;
	}
	
	public GroupManager getGroupManager() {
		return groupManager;
	}

	public void stopService() {
		
		// The owner's server and manager must already exist through their getters, since they are
		// dereferenced directly. Handler and manager are cleared, so the next getter call builds
		// fresh ones.
		if(isGroupOwner) {
			server.stop();
			manager.close();
		} else {
			// 그룹에 들어가지 못했으면 client, sender, receiver 가 없거나 시작되지 않았다
			StopUtil.safeStop(client);
			StopUtil.safeStop(sender);
			// Cleared after stopping so the next getMessageSender call builds a fresh sender; the
			// receiver is handled the same way.
			sender = null;
			StopUtil.safeStop(receiver);
			receiver = null;
		}
		handler = null;
		manager = null;
		
	}
}
