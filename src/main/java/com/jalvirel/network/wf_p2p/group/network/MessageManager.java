/*
 * Holds the per-peer MessageSender and MessageReceiver objects in two maps keyed by the peer's
 * host address string, and locks each map on itself. send() and sendAll() deliver packets only
 * through senders that are still running and drop senders that have stopped. close() stops every
 * sender and then every receiver and empties both maps.
 */
package com.jalvirel.network.wf_p2p.group.network;

import com.cappuccino.log.Log;
import com.jalvirel.network.wf_p2p.group.GroupNetworkManager;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 *{@link MessageManager} 클래스는 연결된 SocketClient/Server의 Stream을 통해
 *송수신을 담당하는 {@link MessageSender}와 {@link MessageReceiver}를 
 *관리합니다. 
 *
 */
public class MessageManager {
	GroupNetworkManager network;
	HashMap<String,MessageReceiver> receiverLists;
	HashMap<String,MessageSender> senderLists;
	
	OutputStream ostream;

	public MessageManager(GroupNetworkManager network) {
		this.network = network;
		this.receiverLists = new HashMap<String,MessageReceiver>();
		this.senderLists = new HashMap<String,MessageSender>();
	}

	public void addReceiver(String ip, MessageReceiver receiver) {
		synchronized (receiverLists) {
			this.receiverLists.put(ip, receiver);
		}
	}

	public void addSender(String ip, MessageSender sender) {
		synchronized (senderLists) {
			this.senderLists.put(ip, sender);
		}
	}

	/**
	 * Scans the keys with equals, which gives the same result as get(ip) for a non-null ip; it
	 * returns null when that address was never registered or was removed.
	 */
	public MessageReceiver getReceiver(String ip) {
		synchronized (receiverLists) {
			for(String key: receiverLists.keySet()) {
				if(ip.equals(key)) {
					return receiverLists.get(key);
				}
			}
		}
		return null;
	}

	public MessageSender getSender(String ip) {
		synchronized (senderLists) {
			for(String key: senderLists.keySet()) {
				if(ip.equals(key)) {
					return senderLists.get(key);
				}
			}
		}
		return null;
	}

	/**
	 * An unknown address also reaches the else branch; removing a key that is absent changes
	 * nothing, and the packet is only logged, not queued.
	 */
	public void send(String ip, MsgPacket msg) {
		MessageSender ms = this.getSender(ip);
		if(ms != null && ms.isRunning()) {
			ms.send(msg);
		} else {
			// 연결이 끊겨 멈춘 sender 는 버린다: 더 쌓지 않는다
			synchronized (senderLists) {
				senderLists.remove(ip);
			}
			Log.e("NULL");
		}
	}

	public void sendAll(MsgPacket msg) {
		synchronized (senderLists) {
			// The explicit iterator lets a stopped sender be removed during the loop without a
			// ConcurrentModificationException.
			Iterator<MessageSender> it = senderLists.values().iterator();
			while(it.hasNext()) {
				MessageSender ms = it.next();
				if(ms.isRunning())
					ms.send(msg);
				else
					it.remove();   // 연결이 끊겨 멈춘 sender 는 버린다
			}
		}
	}
	
	/**
	 * Each map is stopped and cleared while holding its own lock, so addSender, send's removal and
	 * sendAll cannot interleave with that map's loop.
	 */
	public void close() {
		synchronized (senderLists) {
			for(String key: senderLists.keySet()) {
				MessageSender ms = senderLists.get(key);
				ms.stop();
			}
			senderLists.clear();
		}
		synchronized (receiverLists) {
			for(String key: receiverLists.keySet()) {
				MessageReceiver mr = receiverLists.get(key);
				mr.stop();
			}
			receiverLists.clear();
		}
	}
}
