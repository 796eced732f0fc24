/*
 * Maps a key-value pair to a partition number, given the partition count, and subclasses define
 * the rule.
 */
package com.jalvirel.mapreduce.shuffle;

import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

public abstract class Partitioner<K extends WritableComparable<? super K>, V extends Writable> {
	public abstract int getPartition(K key, V value, int numPartitions);
}
