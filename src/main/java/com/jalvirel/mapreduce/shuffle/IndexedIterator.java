/*
 * Steps through records in the order given by an offsets array and exposes each record's key and
 * value as views over one shared byte array.
 */
package com.jalvirel.mapreduce.shuffle;

import com.jalvirel.mapreduce.writable.DataInputBuffer;

import java.io.IOException;

/** An iterator wrapping a sorted array of record indices. */
public class IndexedIterator extends RawKeyValueIterator {
	private byte[] data;
	private int[] acctOffsets;
	private int[] acctIndices;

	private final int end; // exclusive
	private int current;   // index of the current record

	public IndexedIterator(byte[] data, int[] acctOffsets, int[] acctIndices, int start, int end) {
		this.data = data;
		this.acctOffsets = acctOffsets;
		this.acctIndices = acctIndices;
		this.end = end;
		// The iterator covers records start through end-1, and getKey and getValue are valid only
		// after next() has returned true.
		this.current = start - 1; // the first next() moves to start
	}

	@Override
	public boolean next() throws IOException {
		if (++current < end) return true;
		else return false;
	}

	@Override
	public DataInputBuffer getKey() throws IOException {
		int kvoff = acctOffsets[current];
		// Each acctOffsets entry is a position in acctIndices, where three ints hold key start,
		// value start and value end. The key length is value start minus key start, so starts of
		// 10 and 14 give a 4-byte key.
		key.reset(data, acctIndices[kvoff + Partition.KEYSTART], acctIndices[kvoff + Partition.VALSTART] - acctIndices[kvoff + Partition.KEYSTART]);
		return key;
	}

	@Override
	public DataInputBuffer getValue() throws IOException {
		int kvoff = acctOffsets[current];
		value.reset(data, acctIndices[kvoff + Partition.VALSTART], acctIndices[kvoff + Partition.VALEND] - acctIndices[kvoff + Partition.VALSTART]);
		return value;
	}
}
