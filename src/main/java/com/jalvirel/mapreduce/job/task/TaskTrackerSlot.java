/*
 * Holds one job's state on a tracker and acts on the job tracker's requests in protocol order.
 * INITIALIZE stores the context, splits and host list, recreates the temp directory, prepares the
 * splits and creates the first MergeQueue. RUN_MAPPER starts map tasks in batches on a background
 * thread. RPT_MAP_RESULT merges incoming partitions into the current queue. RUN_REDUCER runs or
 * skips the reducer on that queue and then makes a fresh one, and FINALIZE removes the temp
 * directory and drops the slot. Runners call the report methods, which send requests to the job
 * tracker host or to reducer hosts.
 */
package com.jalvirel.mapreduce.job.task;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.Environment;
import com.jalvirel.environment.TPath;
import com.jalvirel.fs.Lfs;
import com.jalvirel.mapreduce.input.InputSplit;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.job.status.TaskStatus;
import com.jalvirel.mapreduce.job.status.TaskTrackerStatus;
import com.jalvirel.mapreduce.shuffle.MergeQueue;
import com.jalvirel.mapreduce.shuffle.spill.IndexRecord;
import com.jalvirel.mapreduce.shuffle.spill.SpillRecord;
import com.jalvirel.mapreduce.writable.DataOutputBuffer;
import com.jalvirel.message.external.IMsgType;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgHandler;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.IOException;
import java.util.ArrayList;

class TaskTrackerSlot {

	private TaskTracker tt;
	private DaemonContext daemonContext;
	/**
	 * The transaction id of the job's first message; the callback returns it for every message
	 * type.
	 */
	private short jobInstanceId;
	private ChannelHouse ch;
	
	TaskTrackerSlot(TaskTracker tt, DaemonContext daemonContext, short jobInstanceId) {
		this.tt = tt;
		this.daemonContext = daemonContext;
		this.jobInstanceId = jobInstanceId;
		ch = daemonContext.getChannelHouse();
	}

	private MsgHandler.IMsgHandlerCallback ttSlotCallback = new MsgHandler.IMsgHandlerCallback() {

		@Override
		public short getTransactionId(IMsgType msgType) {
			return jobInstanceId;
		}
	};
	
	/**
	 * These fields are set by INITIALIZE, except taskTrackerStatus, which RUN_MAPPER sets. Each
	 * report method reads taskTrackerStatus, so reports need RUN_MAPPER first.
	 */
	private JobContext jobContext;
	private ArrayList<InputSplit> inputSplits;
	private ArrayList<String> slaveHostIds;
	private String jtHostId;
	private MergeQueue<?> mergeQueue;
	private TaskTrackerStatus taskTrackerStatus;
	
	void handleMessage(Msg msg) throws IOException {
		
		// The tracker is shared by all jobs, so this slot's callback is installed before handling.
		// Messages sent while handling then carry this job's transaction id.
		tt.msgHandlerCallback = ttSlotCallback;
		if(msg.getType() == MsgType.TASK_TRACKER_REQ_INITIALIZE_JOB_TASKS){
			RpcParams rp = (RpcParams) msg.getDataObj();
			// Parameter 0 is the job id, already read by TaskTracker.
			jobContext = (JobContext) rp.get(1);
			inputSplits = (ArrayList<InputSplit>) rp.get(2);
			slaveHostIds = (ArrayList<String>) rp.get(3);
			// The requesting host is kept as the job tracker host for every later report.
			jtHostId = msg.getReplyHostId();

			RpcReturn rr = rInitialize();
			if(!rr.succeeded) {
				Log.e(new StringBuilder().append("TaskTracker 초기화 실패 : ").append(rr.getMsg()).toString());
				// After a failed initialization the failure is acked and the slot is dropped.
				tt.ack(jtHostId, MsgType.JOB_TRACKER_ACK_INITIALIZE_JOB_TASKS, rr);
				// The slot is removed, so the job's next message creates a new one.
				tt.jobId2TrackerSlot.remove(jobContext.jobId);
				return;
			}
			tt.ack(jtHostId, MsgType.JOB_TRACKER_ACK_INITIALIZE_JOB_TASKS, rr);
			
			boolean amIMaster = ch.amIMaster();
			daemonContext.sendMsgToAllClients(DaemonClientMsgType.RPT_TASK_TRACKER_STARTED, jobContext.getJobName(), amIMaster);
		}
		
		else if(msg.getType() == MsgType.TASK_TRACKER_REQ_RUN_MAPPER){
			
			RpcParams rp = (RpcParams) msg.getDataObj();			
			taskTrackerStatus = (TaskTrackerStatus) rp.get(1);
			boolean amIMaster = ch.amIMaster();
			daemonContext.sendMsgToAllClients(DaemonClientMsgType.RPT_MAPPER_STARTED, jobContext.getJobName(), amIMaster);
			
			// Map tasks run off the message thread, so handleMessage returns and can take map
			// results while the maps run.
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					int numTotalMapTasks = taskTrackerStatus.lenMappers;				
					int taskIdx = 0;
					
					// Tasks start in batches of getNumMapTasks, and each batch is joined before
					// the next starts. For example, with 5 map tasks and a batch size of 2, the
					// batches are tasks 0 and 1, tasks 2 and 3, then task 4.
					while(taskIdx < numTotalMapTasks) {
						
						ArrayList<MapRunner> mapRunners = new ArrayList<MapRunner>();
						for(int i = 0; i < jobContext.getNumMapTasks(); ++i, ++taskIdx) {
							
							if(taskIdx >= numTotalMapTasks) {
								break;
							}
							
							// Map statuses sit at indices 0 up to lenMappers minus 1; the
							// reducer's status sits at idxReducerStart.
							TaskStatus taskStatus = taskTrackerStatus.taskStatuses[taskIdx];
							taskStatus.initClientStatus();
							taskStatus.markStart();
						
							// Split i always goes to map task i.
							InputSplit inputSplit = inputSplits.get(taskIdx);
							MapRunner mapRunner = new MapRunner(daemonContext, jobContext, taskTrackerStatus.id, taskIdx, taskStatus, TaskTrackerSlot.this, inputSplit);
							mapRunner.start();
							mapRunners.add(mapRunner);
						}
						
						for(MapRunner mapRunner : mapRunners) {
							try {
								// An interrupt while joining is only printed, and the loop moves
								// on to the next runner.
								mapRunner.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
		}

		else if(msg.getType() == MsgType.TASK_TRACKER_RPT_MAP_RESULT) {
			// The raw payload is merged into the queue of the current iteration.
			byte[] data = msg.getPayloadRaw();
			mergeQueue.merge(data);
		}
		
		else if(msg.getType() == MsgType.TASK_TRACKER_REQ_FINALIZE_JOB_TASKS) {
			boolean amIMaster = ch.amIMaster();
			daemonContext.sendMsgToAllClients(DaemonClientMsgType.RPT_TASK_TRACKER_COMPLETED, jobContext.getJobName(), amIMaster);
			
			//reduce가 끝나고 임시 작업 디렉토리를 날린다.
			Lfs.get().rmdir(TPath.createTempDir());
			
			// The ack carries the job id; the slot is removed afterwards, so later messages for
			// this job create a new slot.
			tt.ack(msg.getReplyHostId(), MsgType.JOB_TRACKER_ACK_FINALIZE_JOB_TASKS, RpcParams.create(jobContext.jobId));
			tt.jobId2TrackerSlot.remove(jobContext.jobId);
		}

		else if(msg.getType() == MsgType.TASK_TRACKER_REQ_RUN_REDUCER) {

			boolean amIMaster = ch.amIMaster();
			daemonContext.sendMsgToAllClients(DaemonClientMsgType.RPT_REDUCER_STARTED, jobContext.getJobName(), amIMaster);
			
			int taskIdx = taskTrackerStatus.idxReducerStart;
			TaskStatus taskStatus = taskTrackerStatus.taskStatuses[taskIdx];
			taskStatus.initClientStatus();
		
			// A last account index of 0 is treated as having no input: the task is reported
			// SKIPPED with a null output path, and no ReduceRunner starts.
			if(mergeQueue.getLastAcctIdx() == 0) {
				taskStatus.setPhase(TaskStatus.Phase.SKIPPED);
				reportReduceDone(taskIdx, taskStatus, null);
			}
			else {
				ReduceRunner reduceRunner = new ReduceRunner(daemonContext, jobContext, taskTrackerStatus.id, taskIdx, taskStatus, TaskTrackerSlot.this, mergeQueue);
				reduceRunner.start();
			}
			// The next iteration's map results go to a fresh queue; they can arrive before its
			// RUN_MAPPER.
			beforeIteration();
		}
		else {
			// Any other message type throws, and nothing in this slot is changed.
			throw new UnknownEnumTypeException(msg.getType());
		}
	}
	
	/**
	 * Clears and recreates the temp directory, and returns a failure if mkdir fails. Each split is
	 * then prepared for this host's external address.
	 */
	private RpcReturn rInitialize() {
		
		Lfs.get().rmdir(TPath.createTempDir());
		if(!Lfs.get().mkdir(TPath.createTempDir())) {
			return RpcReturn.failure("임시 작업 디렉토리 재생성 실패");
		}
		
		for(InputSplit inputSplit : inputSplits) {
			inputSplit.prepare(daemonContext, Environment.EXT_HOST_ADDR);
		}
		// The first iteration's queue exists before any map result can arrive.
		beforeIteration();
		
		return RpcReturn.success(jobContext.jobId);
	}
	
	/**
	 * The queue is keyed by the job's map output key class.
	 */
	private void beforeIteration() {
		mergeQueue = new MergeQueue(jobContext.getMapOutputKeyClass());
	}
	
	/**
	 * Report methods are called from runner threads as well as from the message thread.
	 */
	void reportTaskStatus(int taskIdx, TaskStatus taskStatus) {
		tt.req(jtHostId, MsgType.JOB_TRACKER_RPT_TASK_STATUS, RpcParams.create(jobContext.jobId, taskTrackerStatus.id, taskIdx, taskStatus));
	}

	void reportMapResult(SpillRecord spillRecord, DataOutputBuffer dataOut) {
		// Spill partition i is sent to slaveHostIds.get(i), so the partition order must match the
		// host order.
		for (int i = 0; i < spillRecord.size(); i++) {
			IndexRecord indexRecord = spillRecord.get(i);
			
			// Offsets and lengths are longs, but they are sent as int slices of one byte array; a
			// larger value throws.
			if(indexRecord.offset > Integer.MAX_VALUE || indexRecord.length > Integer.MAX_VALUE) {
				throw new RuntimeException();
			}
			
			String reducerHostId = slaveHostIds.get(i);
			// Each partition is sent as two requests: a header with the job id, then the raw byte
			// slice.
			tt.req(reducerHostId, MsgType.TASK_TRACKER_RPT_MAP_RESULT, RpcParams.create(jobContext.jobId));
			tt.req(reducerHostId, MsgType.TASK_TRACKER_RPT_MAP_RESULT_PAYLOAD, dataOut.getData(), (int) indexRecord.offset, (int) indexRecord.length);
		}
	}

	void reportMapDone(int taskIdx, TaskStatus taskStatus) {
		tt.req(jtHostId, MsgType.JOB_TRACKER_RPT_MAP_DONE, RpcParams.create(jobContext.jobId, taskTrackerStatus.id, taskIdx, taskStatus));
	}

	/**
	 * dOutputFilePath is null when the reduce task was skipped.
	 */
	void reportReduceDone(int taskIdx, TaskStatus taskStatus,  DPath dOutputFilePath) {
		tt.req(jtHostId, MsgType.JOB_TRACKER_RPT_REDUCE_DONE, RpcParams.create(jobContext.jobId, taskTrackerStatus.id, taskIdx, taskStatus, dOutputFilePath));
	}
}
