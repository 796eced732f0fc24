/*
 * Master-side handler that routes each job message to a per-job JobTrackerSlot. The job id is read
 * as the first RPC parameter. The first message for an id creates its slot with that message's
 * transaction id, and later messages reuse the same slot.
 */
package com.jalvirel.mapreduce.job;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.message.external.MasterMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.param.RpcParams;

import java.util.HashMap;

public class JobTracker extends MasterMsgHandler {

	public JobTracker(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}
	
	HashMap<Long, JobTrackerSlot> jobId2TrackerSlot = new HashMap<Long,JobTrackerSlot>();

	/**
	 * 슬롯 생성 후 메시지를 슬롯에 전달
	 */
	@Override
	protected void handleMessage(Msg msg) {
		RpcParams rp = (RpcParams) msg.getDataObj();
		long jobId = (Long) rp.get(0);
		if ( !jobId2TrackerSlot.containsKey(jobId) ) {
			jobId2TrackerSlot.put(jobId, new JobTrackerSlot(this, this.daemonContext, 
					msg.getTransactionId()));
		}
		JobTrackerSlot jobTrackerSlot = jobId2TrackerSlot.get(jobId);
		jobTrackerSlot.handleMessage(msg);
	}

	
}
