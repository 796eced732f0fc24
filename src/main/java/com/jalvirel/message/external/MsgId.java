/*
 * Identifies a message by host, message type and transaction id, and decides whether two such ids
 * belong together: a type-2 header with its payload, or a request or release with its
 * acknowledgement.
 */
package com.jalvirel.message.external;

public class MsgId{

	private String hostId;
	private IMsgType msgType;
	private short transactionId;
	
	public MsgId(String hostId, IMsgType msgType, short transactionId) {
		this.hostId = hostId;
		this.msgType = msgType;
		this.transactionId = transactionId;
	}

	public String getHostId() {
		return this.hostId;
	}
	
	public IMsgType getMsgType() {
		return this.msgType;
	}
	
	public short getTransactionId() {
		return this.transactionId;
	}

	// 配對的type2 header與payload訊息：dstType、seqType、predicate、hostId、transactionId相等
	public boolean isType2PairWith(MsgId that) {
		// Order does not matter, header then payload or payload then header; two headers or two
		// payloads never pair, even with every other field equal.
		if ((this.msgType.getMsgStructType() == IMsgType.MsgStructType.TYPE2_HEADER && 
				that.msgType.getMsgStructType() == IMsgType.MsgStructType.TYPE2_PAYLOAD) || 
				(this.msgType.getMsgStructType() == IMsgType.MsgStructType.TYPE2_PAYLOAD && 
				that.msgType.getMsgStructType() == IMsgType.MsgStructType.TYPE2_HEADER)) 
			if (this.msgType.getMsgDstType() == that.msgType.getMsgDstType() && 
					this.msgType.getMsgSeqType() == that.msgType.getMsgSeqType() && 
					this.msgType.getMsgPredicate() == that.msgType.getMsgPredicate() && 
					this.hostId.equals(that.hostId) && this.transactionId == that.transactionId)
				return true;
		return false;
	}

	// 配對的請求型訊息：predicate、transactionId相等
	public boolean isRequestPairWith(MsgId that) {
		// Host and destination type are not compared here, so ids from different hosts can pair;
		// REQ with REL, or two ACKs, never pair.
		if ((this.msgType.getMsgSeqType() == IMsgType.MsgSeqType.REQ && 
				that.msgType.getMsgSeqType() == IMsgType.MsgSeqType.ACK) || 
				(this.msgType.getMsgSeqType() == IMsgType.MsgSeqType.ACK && 
				that.msgType.getMsgSeqType() == IMsgType.MsgSeqType.REQ) || 
				(this.msgType.getMsgSeqType() == IMsgType.MsgSeqType.REL && 
				that.msgType.getMsgSeqType() == IMsgType.MsgSeqType.ACK) || 
				(this.msgType.getMsgSeqType() == IMsgType.MsgSeqType.ACK && 
				that.msgType.getMsgSeqType() == IMsgType.MsgSeqType.REL)) 
			if (this.msgType.getMsgPredicate() == that.msgType.getMsgPredicate() && 
					this.transactionId == that.transactionId)
				return true;
		return false;
	}
	
	@Override
	public String toString() {
		// Fields are joined with " , ", e.g. host h1, type T and transaction 5 print as h1 , T ,
		// 5.
		return this.hostId + " , " + this.msgType + " , " + this.transactionId;
	}
}
