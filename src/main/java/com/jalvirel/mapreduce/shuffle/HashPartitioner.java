package com.jalvirel.mapreduce.shuffle;

import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

/**
 * Default partitioner: picks the partition from the key's hashCode.
 * <p>
 * It is not generic so that {@code HashPartitioner.class} fits
 * {@code Class<? extends Partitioner<?, ?>>}; its type arguments erase to Partitioner's bounds, so
 * it accepts any key and value at runtime.
 */
public class HashPartitioner extends Partitioner<WritableComparable<Object>, Writable> {

	public HashPartitioner() {
	}

	@Override
	public int getPartition(WritableComparable<Object> key, Writable value, int numPartitions) {
		return (key.hashCode() & Integer.MAX_VALUE) % numPartitions;
	}
}
