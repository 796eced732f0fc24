/*
 * Runs one map task on its own thread and hands its output to the TaskTrackerSlot. Records of the
 * InputSplit are read through the job's RecordReader, passed to the job's Mapper, collected in a
 * MemoryBuffer and spilled into a DataOutputBuffer. The slot then forwards each spilled partition
 * to its reducer host. The slot marks the task's start before the thread starts; this class
 * reports PROCESSING, then DONE, or FAILED on an exception.
 */
package com.jalvirel.mapreduce.job.task;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.input.InputSplit;
import com.jalvirel.mapreduce.input.RecordReader;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.job.status.TaskStatus;
import com.jalvirel.mapreduce.output.MemoryRecordWriter;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.shuffle.spill.MemoryBuffer;
import com.jalvirel.mapreduce.shuffle.spill.SpillRecord;
import com.jalvirel.mapreduce.writable.DataOutputBuffer;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.IOException;

public class MapRunner extends TaskRunner {

	/**
	 * The split read by this task; the slot passes inputSplits.get(taskIdx).
	 */
	private InputSplit inputSplit;
	
	public MapRunner(DaemonContext daemonContext, JobContext jobContext, int taskTrackerIdx, int taskIdx,
			TaskStatus taskStatus, TaskTrackerSlot taskTrackerSlot, InputSplit inputSplit) {
		super(daemonContext, jobContext, taskTrackerIdx, taskIdx, taskStatus, taskTrackerSlot);
		this.inputSplit = inputSplit;
	}

	/**
	 * Only IOException, InterruptedException and RuntimeException are caught and reported; an
	 * Error ends the thread without a FAILED report.
	 */
	@Override
	public void run() {
		try {
			runMapper(daemonContext, jobContext, taskTrackerIdx, taskIdx, taskStatus, taskTrackerSlot, inputSplit);
		} catch (IOException | InterruptedException | RuntimeException e) {
			e.printStackTrace();
			// The failure is reported, so the job does not wait for this task for ever.
			taskStatus.setPhase(TaskStatus.Phase.FAILED);
			taskTrackerSlot.reportTaskStatus(taskIdx, taskStatus);
		}
	}
	
	/**
	 * KEYIN and VALUEIN come from the job's reader. KEYOUT and VALUEOUT are the job's map output
	 * classes. All of them are bound through unchecked casts.
	 */
	private static <KEYIN extends WritableComparable<? super KEYIN>,
	VALUEIN extends Writable,
	KEYOUT extends WritableComparable<? super KEYOUT>,
	VALUEOUT extends Writable> void runMapper(DaemonContext daemonContext, JobContext jobContext, int taskTrackerIdx, int taskIdx,
			TaskStatus taskStatus,
			TaskTrackerSlot taskTrackerSlot, 
			InputSplit inputSplit) throws IOException, InterruptedException {

		// PROCESSING is reported before any record is read.
		taskStatus.setPhase(TaskStatus.Phase.PROCESSING);
		taskTrackerSlot.reportTaskStatus(taskIdx, taskStatus);
		
		Class<KEYOUT> keyClass = jobContext.getMapOutputKeyClass();
		Class<VALUEOUT> valueClass = (Class<VALUEOUT>) jobContext.getMapOutputValueClass();
		
		RecordReader<KEYIN, VALUEIN> reader = (RecordReader<KEYIN, VALUEIN>) jobContext.createRecordReader(daemonContext, jobContext, inputSplit);		
		
		MemoryBuffer<KEYOUT, VALUEOUT> buffer = MemoryBuffer.newInstance(taskIdx, daemonContext, jobContext, keyClass, valueClass, true);
		RecordWriter<KEYOUT, VALUEOUT> writer = new MemoryRecordWriter<KEYOUT, VALUEOUT>(jobContext, buffer);
		
		Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> mapper = (Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT>) jobContext.createMapper();
		mapper.setTaskIdx(taskIdx);
		Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT>.Context mapContext = mapper.new Context(reader, writer, daemonContext, jobContext);
		try {
			mapper.run(mapContext);
		} finally {
			// The reader is closed after run, also if the mapper throws.
			reader.close();
		}
		
		// The whole spill goes into one in-memory byte buffer; reportMapResult then sends slices
		// of it by each IndexRecord's offset and length.
		DataOutputBuffer dataOut = new DataOutputBuffer();
		SpillRecord spillRecord = buffer.spill(dataOut);
		buffer.close();
		// The map result is sent before DONE is reported, so the job tracker hears of completion
		// only after every partition has been sent.
		taskTrackerSlot.reportMapResult(spillRecord, dataOut);
		
		taskStatus.markFinish();
		taskStatus.setPhase(TaskStatus.Phase.DONE);
		taskTrackerSlot.reportMapDone(taskIdx, taskStatus);
	}
}
