/*
 * Base for writers that take key-value pairs. The constructor reads the job's partitioner and
 * reduce task count once, so subclasses can route each pair inside write().
 */
package com.jalvirel.mapreduce.output;

import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.shuffle.Partitioner;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.IOException;

public abstract class RecordWriter<K extends WritableComparable<? super K>, V extends Writable> {
	protected Partitioner<K, V> partitioner;
	protected int numPartitions;

	public RecordWriter(JobContext context) {
		// Unchecked cast, so the context's partitioner must accept K and V.
		this.partitioner = (Partitioner<K, V>) context.createPartitioner();
		this.numPartitions = context.getNumReduceTasks();
	}

	public abstract void write(K key, V value) throws IOException;
}
