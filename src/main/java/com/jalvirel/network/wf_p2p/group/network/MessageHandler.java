/*
 * Dispatches each received MsgPacket by its type. On ADD it broadcasts this side's member list to
 * every running sender, refreshes its own list, and tells the joining peer to start the computing
 * connection. NOTIFY_LIST_CHANGED replaces the local member list with the received one, and
 * COMUPING_CONNECT starts the computing connection. LEAVE is accepted and ignored; any other type
 * throws UnknownEnumTypeException.
 */
package com.jalvirel.network.wf_p2p.group.network;

import com.cappuccino.log.Log;
import com.jalvirel.network.wf_p2p.group.GroupManager;
import com.jalvirel.network.wf_p2p.group.GroupNetworkManager;
import com.jalvirel.network.wf_p2p.group.scheme.Member;
import com.jalvirel.util.UnknownEnumTypeException;

import java.util.ArrayList;

public class MessageHandler {
	GroupNetworkManager network;
	GroupManager groupManager;

	MessageManager mManager;
	
	ArrayList<Member> lists;
	MsgPacket sendPacket;

	public MessageHandler(GroupNetworkManager network) {
		this.network = network;
		this.groupManager = this.network.getGroupManager();
		this.mManager = this.network.getMessageManager();
	}

	/**
	 * Synchronized because lists and sendPacket are instance fields that every call overwrites.
	 */
	public synchronized void handleMessage(MsgPacket msg) {
		Log.i("" + msg.type + " from " + msg.getFrom());
		
		if(msg.type == MemberMsgType.ADD) {
			lists = groupManager.getMemberList();
			sendPacket = new MsgPacket.Builder()
				.type(MemberMsgType.NOTIFY_LIST_CHANGED)
				.datas(lists)
				.build();
			mManager.sendAll(sendPacket);
			
			network.getGroupManager().updateGroupMemberList();
			
			sendPacket = new MsgPacket.Builder()
					.type(MemberMsgType.COMUPING_CONNECT)
					.datas(null)
					.build();
			// The reply goes to the address carried in the packet, which MessageManager looks up
			// in its sender map keyed by host address.
			mManager.send(msg.getFrom(), sendPacket);
		} else if(msg.type == MemberMsgType.NOTIFY_LIST_CHANGED) {
			// The payload is expected to be the ArrayList of members that the ADD branch sends
			// with NOTIFY_LIST_CHANGED.
			lists = (ArrayList<Member>) msg.getDatas();
			network.getGroupManager().updateGroupMemberList(lists);
		} else if(msg.type == MemberMsgType.COMUPING_CONNECT) {
			network.getNetworkManager().startComputingConnect();
		} else if(msg.type != MemberMsgType.LEAVE) {
			throw new UnknownEnumTypeException(msg.type);
		}
	}
}
