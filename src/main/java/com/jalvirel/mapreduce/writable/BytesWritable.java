package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A byte sequence; serialized as a 4-byte length followed by the bytes.
 */
public class BytesWritable implements Writable {

	private byte[] bytes;
	private int length;

	public BytesWritable() {
		this.bytes = new byte[0];
		this.length = 0;
	}

	/**
	 * Copies data[offset, offset + length) into this object.
	 */
	public void set(byte[] data, int offset, int length) {
		ensureCapacity(length);
		System.arraycopy(data, offset, this.bytes, 0, length);
		this.length = length;
	}

	/** Returns the backing array; only the first getLength() bytes are valid. */
	public byte[] getBytes() {
		return bytes;
	}

	public int getLength() {
		return length;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(length);
		out.write(bytes, 0, length);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		int newLength = in.readInt();
		ensureCapacity(newLength);
		in.readFully(bytes, 0, newLength);
		this.length = newLength;
	}

	/** Grows the backing array without keeping its content. */
	private void ensureCapacity(int capacity) {
		if (capacity > bytes.length) {
			bytes = new byte[capacity];
		}
	}
}
