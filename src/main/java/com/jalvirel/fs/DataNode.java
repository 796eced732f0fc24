/*
 * Runs the data-node side of the DFS as a message handler. Through DataNodeHelper it answers the
 * master's list, delete and format requests and clients' reads from local storage, and it carries
 * writes down a chain of data nodes. A write, touch, append or relocation is stored locally, then
 * forwarded as a replicate request to the next host in the candidate list. The last host acks
 * back, and acks travel up the chain until the chain's first node answers the client.
 * handleMessage relies on dnHelper, which only exists once onRunStarted has run.
 */
package com.jalvirel.fs;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.Environment;
import com.jalvirel.fs.type.DRoot;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.CommonMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

import java.util.ArrayList;

public class DataNode extends CommonMsgHandler {

	/**
	 * Told once when the helper is ready and again each time the master reports an updated DFS
	 * root.
	 */
	private IDfsListener dfsListener;
	protected DataNodeHelper dnHelper;
	
	public DataNode(String threadName, DaemonContext daemonContext, short instanceId, IDfsListener dfsListener) {
		super(threadName, daemonContext, instanceId);
		this.dfsListener = dfsListener;
	}
	
	@Override
	protected void onRunStarted() {
		super.onRunStarted();
		
		// The helper is built before the listener hears that the DFS is initialized, so work the
		// listener starts can already reach local storage.
		dnHelper = new DataNodeHelper();
		dfsListener.onDfsInitialized();
	}

	@Override
	protected void handleMessage(Msg msg) {
		if (msg.getType() == MsgType.DATA_NODE_REQ_LIST_PART_DFS) {
	    	// 파일 목록 요청이 있으면
			RpcReturn rr = dnHelper.rList();
			// The saved hostIds are the write chain only up to this node, so each split is
			// reported as held here alone; the NameNode merges the hosts of all the answers.
			for (DSplit dSplit : rr.succeeded ? (DSplits) rr.get(0) : new DSplits()) {
				dSplit.hostIds.clear();
				dSplit.hostIds.add(Environment.EXT_HOST_ADDR);
			}
			// 현재 노드가 저장하고 있는 부분 DFS 정보를 master에게 응답
			ack(ch.getMasterHostId(), MsgType.NAME_NODE_ACK_LIST_PART_DFS, rr);
	    }
		else if (msg.getType() == MsgType.DATA_NODE_REL_DELETE_DF) {
	    	DSplit dSplit = (DSplit) msg.getDataObj();
	    	RpcReturn rr = dnHelper.rDelete(dSplit);
	    	ack(ch.getMasterHostId(), MsgType.NAME_NODE_ACK_DELETE_DF, rr);
	    } 
	    else if (msg.getType() == MsgType.DATA_NODE_REQ_READ_DF) {
	    	DSplit dSplit = (DSplit) msg.getDataObj();
	    	RpcReturn rr = dnHelper.rRead(dSplit);
	    	ack(msg.getReplyHostId(), MsgType.D_READER_ACK_READ_DF, rr);
	    } 
	    else if (msg.getType() == MsgType.DATA_NODE_REL_FORMAT_DFS) {
	    	RpcReturn rr = dnHelper.rFormat();
	    	ack(ch.getMasterHostId(), MsgType.NAME_NODE_ACK_FORMAT_DFS, rr);
	    }
	    else if (msg.getType() == MsgType.DATA_NODE_REQ_RELOCATE_DF) {
	    	// The request carries the hop count, the split and the destination. The local copy is
	    	// read and sent on as a relocate request with an empty candidate list, so the
	    	// destination writes it and acks straight back here.
	    	RpcParams rp = (RpcParams) msg.getDataObj();
	    	int cntDataNodes = (int) rp.get(0) + 1;
	    	DSplit dSplit = (DSplit) rp.get(1);
	    	String dstHostId = (String) rp.get(2);
	    	ArrayList<String> candidateHostIds = new ArrayList<>();
	    	
	    	RpcReturn rr = dnHelper.rRead(dSplit);
	    	if (!rr.succeeded) {
				ack(msg.getReplyHostId(), MsgType.D_RELOCATOR_ACK_RELOCATE_DF, rr);
				return;
	    	}
	    	byte[] splitData = rr.data;
	    	
			// The parameters and the raw bytes go out as two messages under one temporary
			// transaction id, the same pattern the write chain uses for each replica hop.
			short tempTransactionId = generateTempTransactionId(MsgType.DATA_NODE_REL_RELOCATE_DF);
			rel(dstHostId, MsgType.DATA_NODE_REL_RELOCATE_DF, tempTransactionId, RpcParams.create(cntDataNodes, dSplit, candidateHostIds, MsgType.DATA_NODE_REL_RELOCATE_DF));
			rel(dstHostId, MsgType.DATA_NODE_REL_RELOCATE_DF_PAYLOAD, tempTransactionId, splitData, 0, splitData.length);
	    }
	    else if (msg.getType() == MsgType.DATA_NODE_REQ_APPEND_DF
	    		|| msg.getType() == MsgType.DATA_NODE_REQ_TOUCH_DF
	    		|| msg.getType() == MsgType.DATA_NODE_REQ_WRITE_DF
	    		|| msg.getType() == MsgType.DATA_NODE_REL_RELOCATE_DF
	    		|| msg.getType() == MsgType.DATA_NODE_REL_REPLICATE_DF
	    		) {
	    	RpcParams rp = (RpcParams) msg.getDataObj();
	    	// Each node adds one to the hop count it receives. On a chain of three nodes whose
	    	// first node got 0, the counts are 1, 2 and 3, and the ack path uses these counts to
	    	// find the chain's first node.
	    	int cntDataNodes = (int) rp.get(0) + 1;
	    	DSplit dSplit =  (DSplit) rp.get(1);
	    	@SuppressWarnings("unchecked")
			ArrayList<String> candidateHostIds = (ArrayList<String>) rp.get(2);
	    	// orgMsgType is the request that started the chain and travels unchanged with every
	    	// replicate hop. isAppend below therefore follows it rather than this message's own
	    	// type.
	    	MsgType orgMsgType = (MsgType) rp.get(3);
	    	byte[] splitData = msg.getPayloadRaw();
	    	
	    	dSplit.hostIds.add(Environment.EXT_HOST_ADDR);
	    	
    		boolean isAppend = false;
	    	if (orgMsgType == MsgType.DATA_NODE_REQ_APPEND_DF) {
	    		isAppend = true;
	    	} else if (orgMsgType == MsgType.DATA_NODE_REQ_TOUCH_DF) {
	    		isAppend = false;
	    	} else if (orgMsgType == MsgType.DATA_NODE_REQ_WRITE_DF) {
	    		isAppend = false;
	    	} else if (orgMsgType == MsgType.DATA_NODE_REL_RELOCATE_DF) {
	    		isAppend = false;
	    	} else {
	    		// A chain started by any other request type is rejected.
	    		throw new IllegalStateException();
	    	}
	    	
			RpcReturn rr = dnHelper.rWrite(dSplit, splitData, isAppend);
			// A failed local write is answered to whoever sent this message, with the ack type
			// matching that message, and nothing is forwarded.
			if (!rr.succeeded) {
				if (msg.getType() == MsgType.DATA_NODE_REQ_APPEND_DF) {
					ack(msg.getReplyHostId(), MsgType.D_APPENDER_ACK_APPEND_DF, rr);
				} else if (msg.getType() == MsgType.DATA_NODE_REQ_TOUCH_DF) {
					ack(msg.getReplyHostId(), MsgType.D_TOUCHER_ACK_TOUCH_DF, rr);
				} else if (msg.getType() == MsgType.DATA_NODE_REQ_WRITE_DF) {
					ack(msg.getReplyHostId(), MsgType.D_WRITER_ACK_WRITE_DF, rr);
				} else if (msg.getType() == MsgType.DATA_NODE_REL_RELOCATE_DF) {
					ack(msg.getReplyHostId(), MsgType.DATA_NODE_ACK_RELOCATE_DF, rr);
				} else if (msg.getType() == MsgType.DATA_NODE_REL_REPLICATE_DF) {
					ack(msg.getReplyHostId(), MsgType.DATA_NODE_ACK_REPLICATE_DF, rr);
				}
				return;
			}
			
			
			if (!candidateHostIds.isEmpty()) {
		    	// relocating인 경우 빈 candidateHostIds 정보가 넘어오며, 항상 하나의 datanode에 대해 replicate 작업 수행
				// 요청 받은 데이터노드는 다음 데이터노드에 replicate 작업 요청...
				// 다음 데이터노드 ID 추출
				short tempTransactionId = generateTempTransactionId(MsgType.DATA_NODE_REL_REPLICATE_DF);
				// The next host is popped from the list and the rest travels on with the replicate
				// request, so the list shrinks by one per hop and is empty at the last node.
				String nextHostId = candidateHostIds.remove(0);
				RpcParams nextRp = RpcParams.create(cntDataNodes, dSplit, candidateHostIds, orgMsgType);
				rel(nextHostId, MsgType.DATA_NODE_REL_REPLICATE_DF, tempTransactionId, nextRp);
				rel(nextHostId, MsgType.DATA_NODE_REL_REPLICATE_DF_PAYLOAD, tempTransactionId, splitData, 0, splitData.length);
			} else {
				if (msg.getType() == MsgType.DATA_NODE_REQ_APPEND_DF) {
					ack(msg.getReplyHostId(), MsgType.D_APPENDER_ACK_APPEND_DF, RpcReturn.success(dSplit));
				} else if (msg.getType() == MsgType.DATA_NODE_REQ_TOUCH_DF) {
					ack(msg.getReplyHostId(), MsgType.D_TOUCHER_ACK_TOUCH_DF, RpcReturn.success(dSplit));
				} else if (msg.getType() == MsgType.DATA_NODE_REQ_WRITE_DF) {
					ack(msg.getReplyHostId(), MsgType.D_WRITER_ACK_WRITE_DF, RpcReturn.success(dSplit));
				} else if (msg.getType() == MsgType.DATA_NODE_REL_RELOCATE_DF) {
					ack(msg.getReplyHostId(), MsgType.DATA_NODE_ACK_RELOCATE_DF, RpcReturn.success(cntDataNodes, dSplit, orgMsgType));
				} else if (msg.getType() == MsgType.DATA_NODE_REL_REPLICATE_DF) {
					// 마지막 데이터노드는 즉시 success ack 을 돌려준다
					// - 이 ack 을 받은 datanode 는 다시 이전 datanode 에게 전달
					ack(msg.getReplyHostId(), MsgType.DATA_NODE_ACK_REPLICATE_DF, RpcReturn.success(cntDataNodes, dSplit, orgMsgType));
				}
			}
	    } 
	    else if (msg.getType() == MsgType.DATA_NODE_ACK_RELOCATE_DF || msg.getType() == MsgType.DATA_NODE_ACK_REPLICATE_DF) {
	    	RpcReturn rr = (RpcReturn) msg.getDataObj();
			// A failed ack is relayed back up the chain as it is, with the ack type of the request
			// this node got (restoreOrgMsgInfo gives msg that request's id), up to the client.
			if (!rr.succeeded) {
				String orgHostId = restoreOrgMsgInfo(msg);
				if (msg.getType() == MsgType.DATA_NODE_REQ_APPEND_DF) {
					ack(orgHostId, MsgType.D_APPENDER_ACK_APPEND_DF, rr);
				} else if (msg.getType() == MsgType.DATA_NODE_REQ_TOUCH_DF) {
					ack(orgHostId, MsgType.D_TOUCHER_ACK_TOUCH_DF, rr);
				} else if (msg.getType() == MsgType.DATA_NODE_REQ_WRITE_DF) {
					ack(orgHostId, MsgType.D_WRITER_ACK_WRITE_DF, rr);
				} else if (msg.getType() == MsgType.DATA_NODE_REQ_RELOCATE_DF) {
					ack(orgHostId, MsgType.D_RELOCATOR_ACK_RELOCATE_DF, rr);
				} else if (msg.getType() == MsgType.DATA_NODE_REL_REPLICATE_DF) {
					ack(orgHostId, MsgType.DATA_NODE_ACK_REPLICATE_DF, rr);
				}
				return;
			}
			
	    	int cntDataNodes = (int) rr.get(0);
	    	DSplit dSplit = (DSplit) rr.get(1);
	    	MsgType orgMsgType = (MsgType) rr.get(2);
	    	
	    	// The ack carries the sender's count, which is one above this node's own, so after the
	    	// decrement it is this node's count. In the 1, 2, 3 example the third node acks with
	    	// 3; the second gets 2 and forwards; the first gets 1 and answers the client.
	    	cntDataNodes--;
	    	if (cntDataNodes > 1) {
	    		// A relocation makes a single hop from source to destination, so its ack must
	    		// already reach a count of 1 here.
	    		if (msg.getType() == MsgType.DATA_NODE_ACK_RELOCATE_DF) {
	    			throw new IllegalStateException(); // 아래 코드 신뢰 하기 위해
	    		}
	    		// replicate 에 대한 ack
	    		// 파일 전송 회수가 2회 이상이면
		    	// 이전 데이터노드에 계속해서 ack 를 전달함
				String orgHostId = restoreOrgMsgInfo(msg);
				ack(orgHostId, MsgType.DATA_NODE_ACK_REPLICATE_DF, RpcReturn.success(cntDataNodes, dSplit, orgMsgType));
				
	    	} else {
	    		// At the chain's first node the requester is answered with the ack type of the
	    		// request that started the chain; for a relocation that is whoever sent the
	    		// relocate request.
	    		String orgHostId = restoreOrgMsgInfo(msg);
	    		if (orgMsgType == MsgType.DATA_NODE_REQ_APPEND_DF) {
	    			ack(orgHostId, MsgType.D_APPENDER_ACK_APPEND_DF, RpcReturn.success(dSplit));
		    	} else if (orgMsgType == MsgType.DATA_NODE_REQ_TOUCH_DF) {
		    		ack(orgHostId, MsgType.D_TOUCHER_ACK_TOUCH_DF, RpcReturn.success(dSplit));
		    	} else if (orgMsgType == MsgType.DATA_NODE_REQ_WRITE_DF) {
		    		ack(orgHostId, MsgType.D_WRITER_ACK_WRITE_DF, RpcReturn.success(dSplit));
		    	} else if (orgMsgType == MsgType.DATA_NODE_REL_RELOCATE_DF) {
		    		ack(orgHostId, MsgType.D_RELOCATOR_ACK_RELOCATE_DF, RpcReturn.success(dSplit));
		    	} else {
		    		throw new IllegalStateException();
		    	}
	    	}
	    }
	    else if (msg.getType() == MsgType.DATA_NODE_RPT_DFS_UPDATED) {
	    	// The master's updated DFS root is only passed on to the listener.
	    	DRoot dRoot = (DRoot) msg.getDataObj();
	    	dfsListener.onDfsUpdated(dRoot);
	    }
	    else {
	    	// Any other message type is an error for this handler.
	    	throw new UnknownEnumTypeException(msg.getType());
	    }
	    
	}


}
