package com.jalvirel.mapreduce.shuffle;

import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.DataInputBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * RawKeyValueIterator is an iterator used to iterate over the raw keys and
 * values during sort/merge of intermediate data.
 */
public abstract class RawKeyValueIterator {
	protected static final int DEFAULT_BUFFER_SIZE = 1024 * 128;
	protected static final int MAX_VINT_SIZE = 9;
	/**
	 * A key length and value length both equal to -1 end a stream, as MergeQueue.merge checks.
	 */
	public static final int EOF_MARKER = -1;

	/** The current raw key */
	protected DataInputBuffer key;

	/** The current raw value */
	protected DataInputBuffer value;

	/**
	 * Creates the iterator for the job's spill strategy:
	 *
	 *     0: HadoopKVIterator
	 *     1: NoValueLengthKVIterator
	 *     2: IndexedRawKeyValueIterator
	 */
	public static RawKeyValueIterator newInstance(JobContext context, InputStream is) {
		if (context.getSpillStrategy() == JobContext.SPILL_DEFAULT) {
			return new HadoopKVIterator(is);
		} else if (context.getSpillStrategy() == JobContext.SPILL_NO_VALUE_LENGTH) {
			return new NoValueLengthKVIterator(is);
		} else if (context.getSpillStrategy() == JobContext.SPILL_INDEXED) {
			return new IndexedRawKeyValueIterator(is);
		} else {
			// Any other spill strategy fails here with no message.
			throw new RuntimeException();
		}
	}

	protected RawKeyValueIterator() {
		// The same two buffers are returned for every record; subclasses reset them in place, so
		// their contents change when the iterator moves on.
		this.key = new DataInputBuffer();
		this.value = new DataInputBuffer();
	}

	/** Sets up the current key and value (for getKey and getValue).
	 * @return <code>true</code> if there exists a key/value,
	 *         <code>false</code> otherwise.
	 * @throws IOException
	 */
	public abstract boolean next() throws IOException;

	/** Gets the current raw key.
	 * @return Gets the current raw key as a DataInputBuffer
	 * @throws IOException
	 */
	public DataInputBuffer getKey() throws IOException {
		return key;
	}

	/** Gets the current raw value.
	 * @return Gets the current raw value as a DataInputBuffer
	 * @throws IOException
	 */
	public DataInputBuffer getValue() throws IOException {
		return value;
	}

	/** closes the iterator so that the underlying streams can be closed
	 * @throws IOException
	 */
	public void close() throws IOException {
		key.close();
		value.close();
	}
}
