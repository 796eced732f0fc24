/*
 * Runs one MapReduce job on the job tracker side, driven one message at a time through
 * handleMessage. Initialization lists the input, assigns its splits to hosts through SplitMapper,
 * builds the JobStatus and asks each assigned host to set up its tasks. Each iteration starts
 * mappers per host, starts reducers once every mapper is done, and reports the collected output
 * paths when every reducer is done. Finalization tears down the tasks and drops the slot from
 * jt.jobId2TrackerSlot. jobContext, jobStatus and jobHostId are set during initialization, so that
 * message must come before any other.
 */
package com.jalvirel.mapreduce.job;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.operator.DDirMaker;
import com.jalvirel.fs.operator.DLister;
import com.jalvirel.fs.type.DFile;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.mapreduce.input.InputRounds;
import com.jalvirel.mapreduce.job.status.IterationStatus;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.job.status.TaskStatus;
import com.jalvirel.mapreduce.job.status.TaskTrackerStatus;
import com.jalvirel.message.external.IMsgType;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgHandler;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.util.UnknownEnumTypeException;

import java.util.ArrayList;
import java.util.HashMap;

class JobTrackerSlot {
	private JobTracker jt;
	private DaemonContext daemonContext;
	private short jobInstanceId;
	private ChannelHouse ch;
	/**
	 * Filled once in rInitialize from the host ids that SplitMapper assigned; reducer starts and
	 * finalization both go to every host in it.
	 */
	private ArrayList<String> slaveHostIds = new ArrayList<>();

	JobTrackerSlot(JobTracker jt, DaemonContext daemonContext, short jobInstanceId) {
		this.jt = jt;
		this.daemonContext = daemonContext;
		this.jobInstanceId = jobInstanceId;
		this.ch = daemonContext.getChannelHouse();
	}

	/**
	 * Returns jobInstanceId whatever the message type, so each message sent while this callback is
	 * installed carries the same transaction id.
	 */
	private MsgHandler.IMsgHandlerCallback jtSlotCallback = new MsgHandler.IMsgHandlerCallback() {
		@Override
		public short getTransactionId(IMsgType msgType) {
			// jobInstanceId를 무조건 transactionId로 사용
			return jobInstanceId;
		}
	};
	private JobContext jobContext;
	private String jobHostId;
	/**
	 * Index of the current iteration inside jobStatus. It is set to 0 at initialization and raised
	 * only by afterIteration.
	 */
	private int cntIteration;
	private JobStatus jobStatus;
	/**
	 * Replaced with a new list at each iteration start; it gathers the non-null reducer output
	 * paths sent to the job host.
	 */
	private ArrayList<DPath> dOutputFilePaths;

	void handleMessage(Msg msg) {
		// 이 Slot에서 보내는 Message가 jobInstanceId를 transactionId로 쓰도록 callback 교체
		jt.msgHandlerCallback = jtSlotCallback;

		if (msg.getType() == MsgType.JOB_TRACKER_REQ_INITIALIZE_JOB) {
			RpcParams rp = (RpcParams) msg.getDataObj();
			// Index 1 of the parameters holds the JobContext; index 0 is not read here.
			jobContext = (JobContext) rp.get(1);
			jobHostId = msg.getReplyHostId();
			cntIteration = 0;

			RpcReturn rr = rInitialize();
			if (!rr.succeeded) {
				jt.ack(jobHostId, MsgType.JOB_ACK_INITIALIZE_JOB, rr);
				Log.e("Job 초기화 실패 : " + rr.getMsg());

				// On failure the slot removes itself from the tracker's map right after sending
				// the failure ack.
				jt.jobId2TrackerSlot.remove(jobContext.jobId);
				return;
			}
		} else if(msg.getType() == MsgType.JOB_TRACKER_REQ_JOB_STATUS) {
			reportStatus();
		} else if (msg.getType() == MsgType.JOB_TRACKER_ACK_INITIALIZE_JOB_TASKS) {
			RpcReturn rr = (RpcReturn) msg.getDataObj();
			if (!rr.succeeded) {
				jt.ack(jobHostId, MsgType.JOB_ACK_INITIALIZE_JOB, rr);
				Log.e("Job 관련 Task 초기화 실패 : " + rr.getMsg());

				jt.jobId2TrackerSlot.remove(jobContext.jobId);
				return;
			}
			// Each acknowledgement passes the failure check above, but the success ack and
			// markLaunch happen only once hasNoMoreRequest reports the last outstanding reply.
			if (jt.hasNoMoreRequest(msg)) {
				jt.ack(jobHostId, MsgType.JOB_ACK_INITIALIZE_JOB, RpcReturn.success());
				jobStatus.markLaunch();
			}
		} else if (msg.getType() == MsgType.JOB_TRACKER_REQ_START_ITERATION) {
			beforeIteration();

			// beforeIteration has just created and started this iteration, so index cntIteration
			// is expected to exist.
			IterationStatus iterationStatus = jobStatus.get(cntIteration);
			for (int i=0; i<iterationStatus.size(); i++) {
				TaskTrackerStatus taskTrackerStatus = iterationStatus.get(i);
				String hostId = taskTrackerStatus.ip;
				// Each host receives its own TaskTrackerStatus, addressed by that status's ip
				// field.
				jt.req(hostId, MsgType.TASK_TRACKER_REQ_RUN_MAPPER, RpcParams.create(jobContext.jobId, taskTrackerStatus));
			}
		} else if (msg.getType() == MsgType.JOB_TRACKER_RPT_MAP_DONE) {
			RpcParams rp = (RpcParams) msg.getDataObj();
			// Report layout: index 1 is the task tracker index, 2 the task index, 3 the new
			// TaskStatus; reduce reports add the output path at index 4.
			int taskTrackerIdx = (int) rp.get(1);
			int taskIdx = (int) rp.get(2);
			TaskStatus taskStatus = (TaskStatus) rp.get(3);

			updateTaskStatus(taskTrackerIdx, taskIdx, taskStatus);

			boolean allMapperDone = jobStatus.get(cntIteration).allMapperDone();
			if (allMapperDone) {
				Log.i("모든 Mapper 완료");

				// Reducers start on every slave host from initialization, not only on hosts listed
				// in this iteration's status.
				for(String slaveHostId : slaveHostIds) {
					jt.req(slaveHostId, MsgType.TASK_TRACKER_REQ_RUN_REDUCER, RpcParams.create(jobContext.jobId));
				}
			}
		} else if (msg.getType() == MsgType.JOB_TRACKER_RPT_REDUCE_DONE) {
			RpcParams rp = (RpcParams) msg.getDataObj();
			int taskTrackerIdx = (int) rp.get(1);
			int taskIdx = (int) rp.get(2);
			TaskStatus taskStatus = (TaskStatus) rp.get(3);
			DPath dOutputFilePath = (DPath) rp.get(4);

			updateTaskStatus(taskTrackerIdx, taskIdx, taskStatus);

			// Reducers that report no output path add nothing to the list.
			if(dOutputFilePath != null) {
				dOutputFilePaths.add(dOutputFilePath);
			}

			boolean allReducerDone = jobStatus.get(cntIteration).allReducerDone();
			if(allReducerDone) {
				Log.i("모든 Reducer 완료");

				// This advances cntIteration before the status goes out (updateTaskStatus has marked
				// the iteration finished). The job host then sees it finished, and the next
				// START_ITERATION gets a fresh index.
				afterIteration();
				reportStatus();

				jt.req(jobHostId, MsgType.JOB_RPT_ITERATION_DONE, dOutputFilePaths);

			}
		} else if (msg.getType() == MsgType.JOB_TRACKER_RPT_TASK_STATUS) {
			RpcParams rp = (RpcParams) msg.getDataObj();
			int taskTrackerIdx = (int) rp.get(1);
			int taskIdx = (int) rp.get(2);
			TaskStatus taskStatus = (TaskStatus) rp.get(3);

			updateTaskStatus(taskTrackerIdx, taskIdx, taskStatus);
		} else if (msg.getType() == MsgType.JOB_TRACKER_REQ_FINALIZE_JOB) {
			// Each slave host is asked to finalize; its acknowledgement is handled by the next
			// branch.
			for (String slaveHostId : slaveHostIds) {
				jt.req(slaveHostId, MsgType.TASK_TRACKER_REQ_FINALIZE_JOB_TASKS, RpcParams.create(jobContext.jobId));
			}
		} else if (msg.getType() == MsgType.JOB_TRACKER_ACK_FINALIZE_JOB_TASKS) {
			// Only the last acknowledgement marks the job finished, sends the final status and
			// paths, and removes the slot.
			if (jt.hasNoMoreRequest(msg)) {
				jobStatus.markFinish();
				reportStatus();

				jt.ack(jobHostId, MsgType.JOB_ACK_FINALIZE_JOB, dOutputFilePaths);
				jt.jobId2TrackerSlot.remove(jobContext.jobId);
				return;
			}
		} else {
			// Any message type not handled above throws.
			throw new UnknownEnumTypeException(msg.getType());
		}
	}

	/**
	 * This lists the input, maps its splits to hosts, creates the output directory and asks each
	 * mapped host to initialize its tasks. It fails on missing input or a failed directory create;
	 * task tracker replies arrive later as messages.
	 */
	private RpcReturn rInitialize() {
		DPath dQueryPath = jobContext.getInputFilePath();
		Log.w(jobContext.getInputFilePath());
		DLister dl = (DLister) daemonContext.createMsgHandler(DLister.class);
		dl.start(dQueryPath);
		DFile dFile = (DFile) dl.waitForCompletion();
		if (dFile == null) {
			return RpcReturn.failure("입력 파일이 없습니다.");
		}
		DSplits dSplits = dFile.getDSplits();

		SplitMapper splitMapper = new SplitMapper(jobContext, dSplits, ch);
		HashMap<String, InputRounds> inputRoundsMap = splitMapper.getMapping();

		// jobStatus is created before the output directory is made, so it exists even when that
		// step fails.
		jobStatus = new JobStatus(jobContext.jobId, inputRoundsMap, jobContext.millisSubmit);

		DDirMaker ddm = (DDirMaker) daemonContext.createMsgHandler(DDirMaker.class);
		ddm.start(jobContext.getOutputFilePath());
		RpcReturn rr = (RpcReturn) ddm.waitForCompletion();
		if (!rr.succeeded) {
			return rr;
		}

		// Every host receives its own InputRounds together with the full host list.
		slaveHostIds.addAll(inputRoundsMap.keySet());
		for (String slaveHostId : slaveHostIds) {
			InputRounds inputRounds = inputRoundsMap.get(slaveHostId);
			jt.req(slaveHostId, MsgType.TASK_TRACKER_REQ_INITIALIZE_JOB_TASKS, RpcParams.create(jobContext.jobId, jobContext, inputRounds, slaveHostIds));
		}
		return RpcReturn.success();
	}

	private void beforeIteration() {
		dOutputFilePaths = new ArrayList<>();

		// The iteration created by initNextIteration is expected to sit at index cntIteration,
		// which afterIteration has already advanced.
		jobStatus.initNextIteration();
		jobStatus.get(cntIteration).markStart();
	}

	private void afterIteration() {
		cntIteration++;
	}

	private void updateTaskStatus(int taskTrackerIdx, int taskIdx, TaskStatus taskStatus) {
		// Looks up the status by cntIteration, so reports must arrive before afterIteration
		// advances the index.
		TaskTrackerStatus taskTrackerStatus = jobStatus.get(cntIteration, taskTrackerIdx);
		taskTrackerStatus.taskStatuses[taskIdx] = taskStatus;
		// 마지막 Reducer 의 보고부터 반복 시간이 찍히므로, 보내기 전에 끝난 시각을 남긴다
		if (jobStatus.get(cntIteration).allReducerDone()) {
			jobStatus.get(cntIteration).markFinish();
		}

		// Every single task update sends the whole JobStatus to the job host.
		reportStatus();
	}

	private void reportStatus() {
		jt.req(jobHostId, MsgType.JOB_RPT_JOB_STATUS, jobStatus);
	}
}
