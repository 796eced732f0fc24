/*
 * Configures a MapReduce job by forwarding each setter to a JobContext, then drives it through a
 * job tracker by messages. start(n) resets the run state and launches the handler. onRunStarted
 * notifies the listener, starts the status poller and sends the JobContext to the master host.
 * handleMessage then moves through the init ack, one START_ITERATION per iteration, a FINALIZE
 * request and its ack, after which the handler exits. Status reports from the poller are stored in
 * jobStatus, handed to the listener callbacks and broadcast to every client.
 */
package com.jalvirel.mapreduce.job;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.input.RecordReader;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.shuffle.Partitioner;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * 1 start(1)
 * 2 onRunStarted
 * 3 getMasterHostId
 * 4 MsgType.JOB_TRACKER_REQ_INITIALIZE_JOB
 * 5 recv:MsgType.JOB_ACK_INITIALIZE_JOB
 * 6 beforeIteration
 * 7 MsgType.JOB_TRACKER_REQ_START_ITERATION
 *
 */
public class Job extends InitMsgHandler {

	/**
	 * Sent as the first RPC parameter of every request: the job tracker keys its per-job slot by
	 * it, and JobContext uses it in the job name.
	 */
	private long id = System.currentTimeMillis();
	
	private JobContext jobContext;
	private IJobListener jobListener;

	public Job(String threadName, DaemonContext daemonContext,
			short instanceId, String jobSimpleName, IJobListener jobListener) {
		super(threadName, daemonContext, instanceId);
		this.jobContext = new JobContext(jobSimpleName,id);
		this.jobListener = jobListener;
	}
	
	public void set(String key, Serializable value) {
		jobContext.set(key, value);
	}

	public Serializable get(String key, Serializable defaultValue) {
		return jobContext.get(key, defaultValue);
	}
	
	public void setNumMapTasks(int numMapTasks) {
		jobContext.setNumMapTasks(numMapTasks);
	}
	
	public void setInputFilePath(String... pathTokens) {
		jobContext.setInputFilePath(DPath.createDPath(pathTokens));
	}
	
	public void setOutputFilePath(String... pathTokens) {
		jobContext.setOutputFilePath(DPath.createDPath(pathTokens));
	}
	
	public void setReplicatesOutputFully(boolean replicatesOutputFully) {
		jobContext.setReplicatesOutputFully(replicatesOutputFully);
	}
	
	public void addCacheFilePath(String... pathTokens) {
		jobContext.addCacheFilePath(DPath.createDPath(pathTokens));
	}
	
	public void addCacheObject(Serializable cacheObj) {
		jobContext.addCacheObject(cacheObj);
	}
	
	public void setRecordReaderClass(Class<? extends RecordReader<?, ?>> cls) {
		jobContext.setRecordReaderClass(cls);
	}
	
	public void setRecordWriterClass(Class<? extends RecordWriter<?, ?>> cls) {
		jobContext.setRecordWriterClass(cls);
	}
	
	public void setPartitionerClass(
			Class<? extends Partitioner<?, ?>> cls) {
		jobContext.setPartitionerClass(cls);
	}

	public void setMapperClass(
			Class<? extends Mapper<?, ?, ?, ?>> cls) {
		jobContext.setMapperClass(cls);
	}
	
	public void setCombinerClass(
			Class<? extends Reducer<?, ?, ?, ?>> cls) {
		jobContext.setCombinerClass(cls);
	}

	public void setReducerClass(
			Class<? extends Reducer<?, ?, ?, ?>> cls) {
		jobContext.setReducerClass(cls);
	}
	
	public <K extends WritableComparable<? super K>> void setMapOutputKeyClass(
			Class<K> cls) {
		jobContext.setMapOutputKeyClass(cls);
	}
	
	public void setMapOutputValueClass(Class<? extends Writable> cls) {
		jobContext.setMapOutputValueClass(cls);
	}
	
	public <K extends WritableComparable<? super K>> void setOutputKeyClass(
			Class<K> cls) {
		jobContext.setOutputKeyClass(cls);
	}
	
	public void setOutputValueClass(Class<? extends Writable> cls) {
		jobContext.setOutputValueClass(cls);
	}
	
	/**
	 * start{@link Job}<br/>
	 * - 딱 한번만 iterate
	 */
	@Override
	public void start() {
		start(1);		
	}

	/**
	 * start{@link Job}<br/>
	 * - numIterations번 만큼 iterate
	 * @param numIterations
	 */
	public void start(int numIterations) {
		// Reset on each start so the iteration count, tracker host and poller of an earlier run do
		// not carry over. While jtHostId is null the new poller sends no status requests.
		cntIteration = 0;
		this.numIterations = numIterations;
		// Stamps millisSubmit before the context travels with the init request.
		jobContext.markSubmit();
		jtHostId = null;
		statusPoller = null;
		super.start();
	}
	
	private int cntIteration;
	private int numIterations;
	/**
	 * Host of the job tracker that answered the init request. It is null until then and is also
	 * read from the poller thread.
	 */
	private String jtHostId;

	/**
	 * this.ch MsgType.JOB_TRACKER_REQ_INITIALIZE_JOB을 요청한다.
	 * - this.ch MsgType.JOB_ACK_INITIALIZE_JOB을 handleMessage에서 받음 
	 */
	@Override
	protected void onRunStarted() {
		super.onRunStarted();
		jobListener.beforeJob();
		// The poller only sleeps until the init ack names the job tracker's host.
		statusPoller = new StatusPoller();
		statusPoller.start();
		// The id goes first because the JobTracker reads parameter 0 to find or create this job's
		// slot.
		req(this.ch.getMasterHostId(), MsgType.JOB_TRACKER_REQ_INITIALIZE_JOB, RpcParams.create(id,jobContext));
	}
	
	private StatusPoller statusPoller;
	/**
	 * Latest status from JOB_RPT_JOB_STATUS. It is null until the first report, and the listener
	 * callbacks receive whatever value is current.
	 */
	private JobStatus jobStatus;
	
	/**
	 * Background thread that asks the job tracker for this job's status every 5 seconds once
	 * jtHostId is set, and stops looping after onRunStopped calls quit.
	 */
	private class StatusPoller extends Thread {
		
		private boolean quit = false;
		
		public void run() {
			while ( !quit ) {
				if ( jtHostId != null ) {
					req(jtHostId, MsgType.JOB_TRACKER_REQ_JOB_STATUS, RpcParams.create(id));
				}
				try {
					sleep(5000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}								
			}
		}
		
		public void quit() {
			quit = true;
		}
		
	}
	
	@Override
	protected void onRunStopped() {
		super.onRunStopped();
		if ( statusPoller != null ) {
			statusPoller.quit();
		}
	}
	
	/**
	 * 
	 * @return true if there are more iterations
	 */
	private boolean moreIterations() {
		// With numIterations 3, the third done report raises cntIteration to 3, which is not below
		// 3, so the job finalizes.
		if ( cntIteration < numIterations)
			return true;
		else
			return false;
	}
	
	private void beforeIteration() throws IOException {
	}
	
	private void afterIteration(ArrayList<DPath> dOutputFilePaths) {
		// Counting before handleMessage calls moreIterations means cntIteration equals the number
		// of finished iterations at that check.
		cntIteration++;
		jobListener.afterIteration(jobStatus,dOutputFilePaths);
	}
	
	private void afterJob(ArrayList<DPath> dOutputFilePaths) {
		jobListener.afterJob(jobStatus,dOutputFilePaths);
	}
	
	@Override
	protected void handleMessage(Msg msg) throws IOException {
		// The first iteration starts from the init ack without calling moreIterations, so at least
		// one iteration runs even when numIterations is 0 or negative.
		if ( msg.getType() == MsgType.JOB_ACK_INITIALIZE_JOB ) {
			jtHostId = msg.getReplyHostId();
			RpcReturn rr = (RpcReturn) msg.getDataObj();
			// A failed init throws out of handleMessage before any iteration is requested.
			if ( !rr.succeeded ) {
				throw new RuntimeException(rr.getMsg());
			}
			Log.d("Job ( ID : "+jobContext.getJobName()+" ) 시작 ");
			beforeIteration();
			req(jtHostId, MsgType.JOB_TRACKER_REQ_START_ITERATION, RpcParams.create(id));
		} else if ( msg.getType() == MsgType.JOB_RPT_ITERATION_DONE ) {
			@SuppressWarnings("unchecked")
			ArrayList<DPath> dOutputFilePaths = (ArrayList<DPath>) msg.getDataObj();
			afterIteration(dOutputFilePaths);
			if ( moreIterations() ) {
				beforeIteration();
				req(jtHostId, MsgType.JOB_TRACKER_REQ_START_ITERATION, RpcParams.create(id));
			} else {
				// Finalization is requested only after the last iteration, and its ack carries the
				// final output paths.
				req(jtHostId, MsgType.JOB_TRACKER_REQ_FINALIZE_JOB, RpcParams.create(id));
			}
		} else if ( msg.getType() == MsgType.JOB_ACK_FINALIZE_JOB ) {
			@SuppressWarnings("unchecked")
			ArrayList<DPath> dOutputFilePaths = (ArrayList<DPath>) msg.getDataObj();
			afterJob(dOutputFilePaths);
			//이 메시지를 받은 후, quit 시킴
			exit();
		} else if ( msg.getType() == MsgType.JOB_RPT_JOB_STATUS ) {
			// Each report replaces the previous one, and clients receive its string form.
			jobStatus = (JobStatus) msg.getDataObj();
			// 모든 클라이언트에 갱신된 상태를 통지
			daemonContext.sendMsgToAllClients(DaemonClientMsgType.RPT_JOB_STATUS_UPDATED,jobStatus.toString());
			// A failed task never finishes its iteration: the job throws out of handleMessage, as
			// on a failed init.
			if ( jobStatus.hasFailedTask() ) {
				throw new RuntimeException("Task 실패");
			}
		} else {
			throw new UnknownEnumTypeException(msg.getType());
		}
	}

}
