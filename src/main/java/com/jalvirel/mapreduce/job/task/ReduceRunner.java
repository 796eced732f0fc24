/*
 * Runs this tracker's reduce task over the map output merged in a MergeQueue. The job's Reducer
 * reads the merged records through an IndexedIterator and writes through the job's RecordWriter
 * into a local temporary file. That file is then uploaded with a DWriter to the job's output
 * directory as output_ followed by the tracker index. The DONE report, carrying the output path,
 * is sent only after the upload completes; an exception is reported as FAILED instead.
 */
package com.jalvirel.mapreduce.job.task;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.TPath;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.EvenBytesSplitter;
import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.job.status.TaskStatus;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.shuffle.IndexedIterator;
import com.jalvirel.mapreduce.shuffle.MergeQueue;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReduceRunner extends TaskRunner {

	/**
	 * The queue this runner reduces. The slot replaces its own queue reference right after
	 * starting the runner, so this runner keeps the one given to it.
	 */
	private MergeQueue<?> mergeQueue;
	
	public ReduceRunner(DaemonContext daemonContext, JobContext jobContext, int taskTrackerIdx, int taskIdx,
			TaskStatus taskStatus, TaskTrackerSlot taskTrackerSlot, MergeQueue<?> mergeQueue) {
		super(daemonContext, jobContext, taskTrackerIdx, taskIdx, taskStatus, taskTrackerSlot);
		this.mergeQueue = mergeQueue;
	}

	/**
	 * Only IOException, InterruptedException and RuntimeException are caught and reported as
	 * FAILED.
	 */
	@Override
	public void run() {
		try {
			runReducer(daemonContext, jobContext, taskTrackerIdx, taskIdx, taskStatus, taskTrackerSlot, mergeQueue);
		} catch (IOException | InterruptedException | RuntimeException e) {
			e.printStackTrace();
			// The failure is reported, so the job does not wait for this task for ever.
			taskStatus.setPhase(TaskStatus.Phase.FAILED);
			taskTrackerSlot.reportTaskStatus(taskIdx, taskStatus);
		}
	}

	private static <KEYIN extends WritableComparable<? super KEYIN>,
	VALUEIN extends Writable,
	KEYOUT extends WritableComparable<? super KEYOUT>,
	VALUEOUT extends Writable> void runReducer(DaemonContext daemonContext, JobContext jobContext, int taskTrackerIdx, int taskIdx,
			TaskStatus taskStatus,
			TaskTrackerSlot taskTrackerSlot,
			MergeQueue<?> mergeQueue) throws IOException, InterruptedException {
		
		// Unlike map tasks, whose start the slot marks, a reduce task marks its own start.
		taskStatus.markStart();
		taskStatus.setPhase(TaskStatus.Phase.PROCESSING);
		taskTrackerSlot.reportTaskStatus(taskIdx, taskStatus);
		
		// Reducer output goes first to a local temporary path and is uploaded after the reducer
		// ends.
		TPath tPath = TPath.create();
		File file = tPath.toFile();
		FileOutputStream fos = new FileOutputStream(file);
		
		Class<KEYIN> keyInClass = jobContext.getMapOutputKeyClass();
		Class<VALUEIN> valueInClass = (Class<VALUEIN>) jobContext.getMapOutputValueClass();
		
		// The merged records are walked by account index, from 0 to the queue's last account
		// index.
		IndexedIterator kvIterator = new IndexedIterator(mergeQueue.getData(), mergeQueue.mergedAcctOffsets, mergeQueue.mergedAcctIndices, 0, mergeQueue.getLastAcctIdx());
		
		RecordWriter<KEYOUT, VALUEOUT> writer = (RecordWriter<KEYOUT, VALUEOUT>) jobContext.createRecordWriter(jobContext, fos);
		
		Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT> reducer = (Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT>) jobContext.createReducer();
		reducer.setTaskIdx(taskIdx);
		Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT>.Context context = reducer.new Context(kvIterator, writer, daemonContext, jobContext, keyInClass, valueInClass);
		try {
			reducer.run(context);
		} finally {
			// The file must be flushed and closed before the upload so the writer reads complete
			// content. It is closed also if the reducer throws.
			fos.flush();
			fos.close();
		}
		
		// The name comes from the tracker index. For example, tracker 3 writes "output_3", so each
		// tracker's single reducer gets a distinct name within the job's output directory.
		String outputFileName = new StringBuilder().append("output_").append(taskTrackerIdx).toString();
		
		// The DWriter is obtained from the daemon context as a message handler.
		DWriter dw = (DWriter) daemonContext.createMsgHandler(DWriter.class);

		// add is applied to a clone rather than to the path returned by jobContext.
		DPath dOutputFilePath = (DPath) jobContext.getOutputFilePath().clone().add(outputFileName);
		
		
		// Without full replication, the file is written with start and the EvenBytesSplitter;
		// otherwise startFullReplication is used.
		if(jobContext.getReplicatesOutputFully() == false) {
			dw.start(tPath, dOutputFilePath, 1, EvenBytesSplitter.class, 1);
		}
		else {
			dw.startFullReplication(tPath, dOutputFilePath);
		}
		
		// Blocks until the upload finishes, so the path reported below refers to a written file.
		dw.waitForCompletion();
		
		taskStatus.markFinish();
		taskStatus.setPhase(TaskStatus.Phase.DONE);
		taskTrackerSlot.reportReduceDone(taskIdx, taskStatus, dOutputFilePath);
	}
}
