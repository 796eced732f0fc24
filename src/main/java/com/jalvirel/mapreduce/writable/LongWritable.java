/*
 * Wraps a mutable long so it can be written, read back, compared and hashed as a key; equals and
 * hashCode both depend only on the value, so equal values hash alike.
 */
package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A long, serialized as 8 bytes big-endian.
 */
public class LongWritable implements WritableComparable<LongWritable> {

	private long value;

	public LongWritable() {
	}

	public LongWritable(long value) {
		this.value = value;
	}

	public long get() {
		return value;
	}

	public void set(long value) {
		this.value = value;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeLong(value);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		this.value = in.readLong();
	}

	@Override
	public int compareTo(LongWritable o) {
		// Long.compare avoids the overflow that subtracting could cause, for example
		// Long.MIN_VALUE compared against 1.
		return Long.compare(this.value, o.value);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LongWritable)) {
			return false;
		}
		return this.value == ((LongWritable) o).value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}
}
