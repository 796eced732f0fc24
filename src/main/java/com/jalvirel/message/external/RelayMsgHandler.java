/*
 * Relays messages to other hosts and remembers which incoming message each relay serves, so a
 * reply can be tied back to it. Each rel overload stores the current message's id under a key made
 * of the type's predicate and a temporary transaction id, then sends. restoreOrgMsgInfo looks that
 * key up from a reply, puts the original id back on the current message, drops the entry and
 * returns the host id held in the original id. The relAll overloads pick either all hosts or only
 * the other hosts and call rel for each.
 */
package com.jalvirel.message.external;

import com.jalvirel.base.DaemonContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class RelayMsgHandler extends MsgHandler {
	
	public RelayMsgHandler(String threadName,
			DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}
	
	private HashMap<MsgPredicateKey,MsgId> transKey2OrgMsg = new HashMap<MsgPredicateKey,MsgId>();
	private HashMap<IMsgType,Short> msgType2TempTransactionId = new HashMap<IMsgType,Short>();
	
	/**
	 * Returns the type's current counter, then increments it: the first call for a type gives 0,
	 * the next gives 1, and past 32767 the short cast wraps to -32768.
	 */
	public short generateTempTransactionId(IMsgType msgType)
	{
		if(!msgType2TempTransactionId.containsKey(msgType))
			msgType2TempTransactionId.put(msgType,(short)0);
		short tempTransactionId = msgType2TempTransactionId.get(msgType);
		msgType2TempTransactionId.put(msgType,(short)(tempTransactionId+1));
		return tempTransactionId;
	}

	
	public String restoreOrgMsgInfo(Msg repliedMsg)
	{
		MsgPredicateKey transPredicateKey = repliedMsg.getKey();
		// Needs an earlier rel with the same key; with none, orgMsgId is null and getHostId
		// throws.
		MsgId orgMsgId = transKey2OrgMsg.get(transPredicateKey);
		curMsg.setId(orgMsgId);
		transKey2OrgMsg.remove(transPredicateKey);
		
		return orgMsgId.getHostId();
	}
	
	public void relAll(IMsgType msgType,short tempTransactionId,boolean includeMe) {
		ArrayList<String> hostIds;
		if(includeMe)
			hostIds = ch.getAllHostIds();
		else
			hostIds = ch.getOtherHostIds();
		// Every host shares one key, so the single entry is rewritten with the same id each time.
		for(String hostId : hostIds)
			rel(hostId,msgType,tempTransactionId);
	}
	public void rel(String hostId,IMsgType msgType,short tempTransactionId) {
		transKey2OrgMsg.put(new MsgPredicateKey(msgType.getMsgPredicate(),tempTransactionId), curMsg.getId());
		send(hostId,msgType,tempTransactionId);
	}
	public void relAll(IMsgType msgType,short tempTransactionId,Serializable obj,boolean includeMe) {
		ArrayList<String> hostIds;
		if(includeMe)
			hostIds = ch.getAllHostIds();
		else
			hostIds = ch.getOtherHostIds();
		for(String hostId : hostIds)
			rel(hostId,msgType,tempTransactionId,obj);
	}
	public void rel(String hostId,IMsgType msgType,short tempTransactionId,Serializable obj) {
		transKey2OrgMsg.put(new MsgPredicateKey(msgType.getMsgPredicate(),tempTransactionId), curMsg.getId());
		send(hostId,msgType,tempTransactionId,obj);
	}
	public void relAll(IMsgType msgType,short tempTransactionId,
			byte[] data,int offset,int length,boolean includeMe) {
		ArrayList<String> hostIds;
		if(includeMe)
			hostIds = ch.getAllHostIds();
		else
			hostIds = ch.getOtherHostIds();
		for(String hostId : hostIds)
			rel(hostId,msgType,tempTransactionId,data,offset,length);
	}
	public void rel(String hostId,IMsgType msgType, short tempTransactionId,
			byte[] data,int offset,int length) {
		transKey2OrgMsg.put(new MsgPredicateKey(msgType.getMsgPredicate(),tempTransactionId), curMsg.getId());
		send(hostId,msgType,tempTransactionId,data,offset,length);
	}
}
