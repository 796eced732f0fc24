package com.jalvirel.mapreduce.shuffle;

import com.jalvirel.mapreduce.shuffle.sort.HeapSort;
import com.jalvirel.mapreduce.shuffle.sort.IndexedSortable;
import com.jalvirel.mapreduce.shuffle.sort.IndexedSorter;
import com.jalvirel.mapreduce.writable.DataInputBuffer;
import com.jalvirel.mapreduce.writable.DataOutputBuffer;
import com.jalvirel.mapreduce.writable.RawComparator;
import com.jalvirel.mapreduce.writable.WritableComparable;
import com.jalvirel.mapreduce.writable.WritableComparator;
import com.jalvirel.mapreduce.writable.WritableUtils;

import java.io.IOException;

/**
 * Merges serialized key-value records into one buffer and keeps them sorted by key.
 */
public class MergeQueue<K extends WritableComparable<? super K>> implements IndexedSortable {
	public static final int
		KEYSTART = 0,	// offset to start of an indexable key / int
		VALSTART = 1,	// offset to start of an indexable value / int
		VALEND   = 2,	// offset to end of an indexable value / int
		ACCTSIZE = 3,	// total int entries in an accounting record
		RECSIZE  = (ACCTSIZE + 1) * Integer.BYTES; // bytes (4 bytes + 12 bytes = 16 bytes)

	private RawComparator<K> comparator;
	private IndexedSorter sorter;

	private int recordCapacity;
	private DataOutputBuffer mergedBuffer;
	public int[] mergedAcctOffsets;
	public int[] mergedAcctIndices;
	private int lastMergedAcctIdx; // number of records in mergedAcct*

	public MergeQueue(Class<K> keyClass) {
		this.comparator = WritableComparator.get(keyClass);
		this.sorter = new HeapSort();

		float recper = 0.05f;  // XXX: hardcoded accounting to 5% of buffer
		int sortmb = 100;      // XXX: hardcoded sortmb to 100

		final int maxMemUsage = sortmb << 20;
		// With sortmb 100: 104,857,600 bytes * 0.05 = 5,242,880 bytes, already a multiple of 16,
		// giving 327,680 records.
		this.recordCapacity = (int) (maxMemUsage * recper);
		this.recordCapacity -= recordCapacity % RECSIZE; // byte aligned size
		this.recordCapacity /= RECSIZE; // convert byte size to number of records

		this.mergedBuffer = new DataOutputBuffer();
		this.mergedAcctOffsets = new int[recordCapacity];
		this.mergedAcctIndices = new int[recordCapacity * ACCTSIZE];
		this.lastMergedAcctIdx = 0;
	}

	public byte[] getData() {
		return mergedBuffer.getData();
	}

	public int getLastAcctIdx() {
		return lastMergedAcctIdx;
	}

    /**
     * Merge the records of the byte array into the merged buffer and sort them.
     */
    public void merge(byte[] data) throws IOException {
		DataInputBuffer dataIn = new DataInputBuffer();
		// One call holds at most recordCapacity records; these scratch arrays never grow.
		int[] acctOffsets = new int[recordCapacity];
		int[] acctIndices = new int[recordCapacity * ACCTSIZE];

		int lastAcctIdx = 0;
		int inByteOffset = 0;

		while (true) { // iterate over the records of the byte array
			// Each record is a key-length vint, a value-length vint, key bytes and value bytes;
			// the input must end with two EOF_MARKER lengths.
			dataIn.reset(data, inByteOffset, data.length - inByteOffset);
			int keyLength = WritableUtils.readVInt(dataIn);
			int valLength = WritableUtils.readVInt(dataIn);
			if (keyLength == HadoopKVIterator.EOF_MARKER &&
				valLength == HadoopKVIterator.EOF_MARKER)
				break;

			// Key bytes start right after the two length vints.
			int	inKeyStart = dataIn.getPosition(),	// XXX: reuse dataIn for position check
				inValStart = inKeyStart + keyLength,
				inValEnd   = inValStart + valLength;

			// Bytes are always appended, so offsets recorded by earlier merges stay valid.
			int	outKeyStart = mergedBuffer.getLength();
			dataIn.reset(data, inKeyStart, inValStart - inKeyStart);
			mergedBuffer.write(dataIn, inValStart - inKeyStart);

			int outValStart = mergedBuffer.getLength();
			dataIn.reset(data, inValStart, inValEnd - inValStart);
			mergedBuffer.write(dataIn, inValEnd - inValStart);
			int	outValEnd   = mergedBuffer.getLength();
			inByteOffset = inValEnd;

			final int acctOffset = lastAcctIdx * ACCTSIZE;
			// The offset already points past the lastMergedAcctIdx triples held in
			// mergedAcctIndices, where this triple is copied below; with 2 records merged, the new
			// first record gets 6.
			acctOffsets[lastAcctIdx] = lastMergedAcctIdx * ACCTSIZE + acctOffset; // XXX: offset in indices
			acctIndices[acctOffset + KEYSTART] = outKeyStart;
			acctIndices[acctOffset + VALSTART] = outValStart;
			acctIndices[acctOffset + VALEND]   = outValEnd;
			++lastAcctIdx;
		}

		dataIn.close();
		// Growing by recordCapacity is always enough, since one call adds at most recordCapacity
		// records and the old arrays held lastMergedAcctIdx.
		if (lastMergedAcctIdx + lastAcctIdx > mergedAcctOffsets.length) {
			// need to expand the size of `mergedAcct*`
			int[] newAcctOffsets = new int[mergedAcctOffsets.length + recordCapacity];
			System.arraycopy(mergedAcctOffsets, 0, newAcctOffsets, 0, lastMergedAcctIdx);
			System.arraycopy(acctOffsets, 0, newAcctOffsets, lastMergedAcctIdx, lastAcctIdx);
			mergedAcctOffsets = newAcctOffsets;

			int[] newAcctIndices = new int[mergedAcctIndices.length + recordCapacity * ACCTSIZE];
			System.arraycopy(mergedAcctIndices, 0, newAcctIndices, 0, lastMergedAcctIdx * ACCTSIZE);
			System.arraycopy(acctIndices, 0, newAcctIndices, lastMergedAcctIdx * ACCTSIZE, lastAcctIdx * ACCTSIZE);
			mergedAcctIndices = newAcctIndices;
		} else { // copy the accounting arrays to `mergedAcct*`
			System.arraycopy(acctOffsets, 0, mergedAcctOffsets, lastMergedAcctIdx, lastAcctIdx);
			System.arraycopy(acctIndices, 0, mergedAcctIndices, lastMergedAcctIdx * ACCTSIZE, lastAcctIdx * ACCTSIZE);
		}
		// Every merge re-sorts all records, old and new; only mergedAcctOffsets is permuted, the
		// bytes and triples stay where they were written.
		lastMergedAcctIdx += lastAcctIdx;

		// sort the merged key-value pairs
		sorter.sort(this, 0, lastMergedAcctIdx);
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
		// i and j are sorted positions; the key is compared in serialized form, its length being
		// value start minus key start.
		final int ii = mergedAcctOffsets[i];
		final int ij = mergedAcctOffsets[j];

		return comparator.compare(mergedBuffer.getData(),
			mergedAcctIndices[ii + KEYSTART],
			mergedAcctIndices[ii + VALSTART] - mergedAcctIndices[ii + KEYSTART],
			mergedBuffer.getData(),
			mergedAcctIndices[ij + KEYSTART],
			mergedAcctIndices[ij + VALSTART] - mergedAcctIndices[ij + KEYSTART]);
	}

	/**
	 * Swap two entries of the specified indices.
	 *
	 * @param	i	the index of the first entry
	 * @param	j	the index of the second entry
	 */
	@Override
	public void swap(int i, int j) {
		// Only the offsets move, so each triple still matches its bytes in mergedBuffer.
		int tmp = mergedAcctOffsets[i];
		mergedAcctOffsets[i] = mergedAcctOffsets[j];
		mergedAcctOffsets[j] = tmp;
	}

	public void close() throws IOException {
		mergedBuffer.close();
	}
}
