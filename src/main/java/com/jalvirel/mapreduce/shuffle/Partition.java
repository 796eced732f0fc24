package com.jalvirel.mapreduce.shuffle;

import com.jalvirel.mapreduce.shuffle.sort.IndexedSortable;
import com.jalvirel.mapreduce.writable.DataOutputBuffer;
import com.jalvirel.mapreduce.writable.RawComparator;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;
import com.jalvirel.mapreduce.writable.WritableComparator;

import java.io.IOException;

/**
 * Records are appended to one buffer and sorted by key through acctOffsets, which points at each
 * record's triple in acctIndices.
 */
public class Partition<K extends WritableComparable<? super K>, V extends Writable>
		implements IndexedSortable {
	public static final int
		KEYSTART = 0,	// offset to start of an indexable key / int
		VALSTART = 1,	// offset to start of an indexable value / int
		VALEND   = 2,	// offset to end of an indexable value / int
		ACCTSIZE = 3,	// total int entries in an accounting record
		RECSIZE  = (ACCTSIZE + 1) * Integer.BYTES; // bytes (4 bytes + 12 bytes = 16 bytes)
	private RawComparator<K> comparator;
	public DataOutputBuffer buffer;
	public int[] acctOffsets;
	public int[] acctIndices;
	private int lastAcctIdx; // number of records in acct*

	/**
	 * @param	keyClass		key class used to compare key-value pairs
	 * @param	recordCapacity	maximum number of records can be stored
	 */
	public Partition(Class<K> keyClass, int recordCapacity) {
		this.comparator = WritableComparator.get(keyClass);
		this.buffer = new DataOutputBuffer();
		this.acctOffsets = new int[recordCapacity];
		this.acctIndices = new int[recordCapacity * ACCTSIZE];
		this.lastAcctIdx = 0;
	}

	/**
	 * Collect key and value to this buffer.
	 */
	public void collect(K key, V value)
			throws IOException {
		// offset of the starting position of the key in buffer
		final int keyStart = buffer.getLength();
		// No length prefix is written; key and value lengths come from buffer positions before and
		// after each write.
		key.write(buffer);
		// offset of the starting position of the value in buffer
		final int valStart = buffer.getLength();
		value.write(buffer);
		// offset of the ending position of the value in buffer
		final int valEnd   = buffer.getLength();

		// The triple goes at lastAcctIdx * ACCTSIZE, so the third record uses 6 to 8. Collecting
		// more than recordCapacity records overruns the arrays, which never grow.
		final int acctOffset = lastAcctIdx * ACCTSIZE;
		acctOffsets[lastAcctIdx] = acctOffset;
		acctIndices[acctOffset + KEYSTART] = keyStart;
		acctIndices[acctOffset + VALSTART] = valStart;
		acctIndices[acctOffset + VALEND]   = valEnd;
		++lastAcctIdx;
	}

	public byte[] getData() {
		return buffer.getData();
	}

	public int getLength() {
		return buffer.getLength();
	}

	public int getLastAcctIdx() {
		return lastAcctIdx;
	}

	/**
	 * Compare two keys of the specified indices.
	 *
	 * @param	i	the index of the first entry
	 * @param	j	the index of the second entry
	 *
	 * @return	zero if two keys are the same
	 *			negative if the first key is less than the second
	 *			positive otherwise
	 */
	@Override
	public int compare(int i, int j) {
		final int ii = acctOffsets[i];
		final int ij = acctOffsets[j];

		return comparator.compare(buffer.getData(),
			acctIndices[ii + KEYSTART],
			acctIndices[ii + VALSTART] - acctIndices[ii + KEYSTART],
			buffer.getData(),
			acctIndices[ij + KEYSTART],
			acctIndices[ij + VALSTART] - acctIndices[ij + KEYSTART]);
	}

	/**
	 * Swap two entries of the specified indices.
	 *
	 * @param	i	the index of the first entry
	 * @param	j	the index of the second entry
	 */
	@Override
	public void swap(int i, int j) {
		// Sorting permutes offsets only; the triples and buffer bytes keep their write order.
		int tmp = acctOffsets[i];
		acctOffsets[i] = acctOffsets[j];
		acctOffsets[j] = tmp;
	}

	public void close() throws IOException {
		buffer.close();
	}
}
