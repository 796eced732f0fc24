/*
 * Runs the job's combiner over one in-memory partition and writes the combined records to a
 * caller-supplied stream. runCombiner reads the partition through an IndexedIterator and feeds it
 * to a combiner Context. The combiner's output is collected in a MemoryBuffer through a
 * MemoryRecordWriter, and the buffer is then spilled to os. The static method needs no runner
 * instance; the constructor only passes the shared task state to TaskRunner.
 */
package com.jalvirel.mapreduce.job.task;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.input.InputSplit;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.job.status.TaskStatus;
import com.jalvirel.mapreduce.output.MemoryRecordWriter;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.shuffle.IndexedIterator;
import com.jalvirel.mapreduce.shuffle.Partition;
import com.jalvirel.mapreduce.shuffle.spill.MemoryBuffer;
import com.jalvirel.mapreduce.shuffle.spill.SpillRecord;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.IOException;
import java.io.OutputStream;

public class CombinerRunner extends TaskRunner {

	public CombinerRunner(DaemonContext daemonContext, JobContext jobContext, int taskTrackerIdx, int taskIdx,
			TaskStatus taskStatus, TaskTrackerSlot taskTrackerSlot, InputSplit inputSplit) {
		super(daemonContext, jobContext, taskTrackerIdx, taskIdx, taskStatus, taskTrackerSlot);
	}
	
	public static <K extends WritableComparable<? super K>, V extends Writable> SpillRecord runCombiner(DaemonContext daemonContext, JobContext jobContext, int taskIdx, 
			Class<K> keyClass, Class<V> valueClass,
			Partition<K, V> partition,
			OutputStream os) throws IOException, InterruptedException {
		
		// Records are walked by account index, from 0 up to the partition's last account index.
		IndexedIterator kvIterator = new IndexedIterator(partition.getData(), partition.acctOffsets, partition.acctIndices, 0, partition.getLastAcctIdx());
		
		MemoryBuffer<K, V> buffer = MemoryBuffer.newInstance(taskIdx, daemonContext, jobContext, keyClass, valueClass, false);
		RecordWriter<K, V> writer = new MemoryRecordWriter<K, V>(jobContext, buffer);		
		
		// The combiner is a Reducer whose input and output types are both K and V. This lets its
		// output go back into a buffer of the same key and value classes.
		Reducer<K, V, K, V> combiner = (Reducer<K, V, K, V>) jobContext.createCombiner(); 	
		combiner.setTaskIdx(taskIdx);
		Reducer<K, V, K, V>.Context combineContext = combiner.new Context(kvIterator, writer, daemonContext, jobContext, keyClass, valueClass);		

		combiner.run(combineContext);
		
		// The spill runs only after combiner.run has returned, so the buffer holds every combined
		// record. The buffer is closed after its data is written to os.
		SpillRecord combineSpillRecord = buffer.spill(os);
		buffer.close();
		
		return combineSpillRecord;
	}
}
