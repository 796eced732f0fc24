/*
 * Routes each written key-value pair into an in-memory buffer. Each pair is tagged with the
 * partition number that the job's partitioner picks, using the reduce task count that
 * RecordWriter's constructor stored.
 */
package com.jalvirel.mapreduce.output;

import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.shuffle.spill.MemoryBuffer;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.IOException;

public class MemoryRecordWriter<K extends WritableComparable<? super K>, V extends Writable>
		extends RecordWriter<K, V> {
	private MemoryBuffer<K, V> buffer;

	public MemoryRecordWriter(JobContext context, MemoryBuffer<K, V> buffer) {
		super(context);
		this.buffer = buffer;
	}

	@Override
	public void write(K key, V value) throws IOException {
		// The partition is computed for every record and passed to collect as its third argument.
		buffer.collect(key, value, partitioner.getPartition(key, value, numPartitions));
	}
}
