package com.jalvirel.mapreduce.writable;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A DataOutput that writes into a growing byte array, readable through getData and getLength.
 * Closing it releases nothing, so the data stays available afterwards.
 */
public class DataOutputBuffer extends DataOutputStream {

	/** A ByteArrayOutputStream whose backing array is exposed and which can read from a DataInput. */
	private static class Buffer extends ByteArrayOutputStream {
		byte[] getData() {
			return buf;
		}

		int getLength() {
			return count;
		}

		void write(DataInput in, int length) throws IOException {
			int newCount = count + length;
			if (newCount > buf.length) {
				buf = Arrays.copyOf(buf, Math.max(buf.length << 1, newCount));
			}
			in.readFully(buf, count, length);
			count = newCount;
		}
	}

	private final Buffer buffer;

	public DataOutputBuffer() {
		this(new Buffer());
	}

	private DataOutputBuffer(Buffer buffer) {
		super(buffer);
		this.buffer = buffer;
	}

	/** Returns the backing array; only the first getLength() bytes are valid. */
	public byte[] getData() {
		return buffer.getData();
	}

	/** Returns the number of bytes written so far. */
	public int getLength() {
		return buffer.getLength();
	}

	/** Copies length bytes read from in to the end of this buffer. */
	public void write(DataInput in, int length) throws IOException {
		buffer.write(in, length);
	}
}
