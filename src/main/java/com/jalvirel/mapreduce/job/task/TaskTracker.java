/*
 * Routes each incoming message to the TaskTrackerSlot of its job, keyed by the job id in the first
 * RPC parameter. A slot is created on the first message seen for a job. The message's transaction
 * id becomes that slot's instance id for all later messages.
 */
package com.jalvirel.mapreduce.job.task;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.message.external.CommonMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.param.RpcParams;

import java.io.IOException;
import java.util.HashMap;

public class TaskTracker extends CommonMsgHandler {

	public TaskTracker(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}
	
	/**
	 * Slots remove themselves after a failed initialization and after finalization.
	 */
	HashMap<Long, TaskTrackerSlot> jobId2TrackerSlot = new HashMap<>();
	
	@Override
	protected void handleMessage(Msg msg) throws IOException {

		RpcParams rp = (RpcParams) msg.getDataObj();
		// Every message routed here must carry RpcParams whose first element is a Long job id;
		// otherwise the cast throws.
		long jobId = (Long) rp.get(0);
		
		if(!jobId2TrackerSlot.containsKey(jobId)) {
			jobId2TrackerSlot.put(jobId, new TaskTrackerSlot(this, daemonContext, msg.getTransactionId()));
		}
		
		TaskTrackerSlot taskTrackerSlot = jobId2TrackerSlot.get(jobId);		
		taskTrackerSlot.handleMessage(msg);
	}
}
