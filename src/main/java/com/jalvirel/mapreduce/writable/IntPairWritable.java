/*
 * Holds two ints as a sortable, serializable key: write emits width and then height as two 4-byte
 * ints, readFields reads them back in the same order, and compareTo orders by width first, then
 * height.
 */
package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A pair of ints (width, height), ordered by width then height.
 */
public class IntPairWritable implements WritableComparable<IntPairWritable> {

	private int width;
	private int height;

	public IntPairWritable() {
	}

	public void set(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(width);
		out.writeInt(height);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		this.width = in.readInt();
		this.height = in.readInt();
	}

	@Override
	public int compareTo(IntPairWritable o) {
		// (1, 9) sorts before (2, 0) because width decides first.
		int cmp = Integer.compare(this.width, o.width);
		if (cmp != 0) {
			return cmp;
		}
		return Integer.compare(this.height, o.height);
	}

	@Override
	public int hashCode() {
		return 31 * width + height;
	}
}
