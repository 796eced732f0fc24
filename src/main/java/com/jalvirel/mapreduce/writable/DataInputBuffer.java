package com.jalvirel.mapreduce.writable;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A reusable DataInput that reads from a region of a byte array; getPosition and getLength are
 * absolute indices into that array.
 */
public class DataInputBuffer extends DataInputStream {

	/** A ByteArrayInputStream whose array, read position and end can be read and replaced. */
	private static class Buffer extends ByteArrayInputStream {
		Buffer() {
			super(new byte[0]);
		}

		void reset(byte[] data, int start, int length) {
			this.buf = data;
			this.pos = start;
			this.mark = start;
			this.count = start + length;
		}

		byte[] getData() {
			return buf;
		}

		int getPosition() {
			return pos;
		}

		int getLength() {
			return count;
		}
	}

	private final Buffer buffer;

	public DataInputBuffer() {
		this(new Buffer());
	}

	private DataInputBuffer(Buffer buffer) {
		super(buffer);
		this.buffer = buffer;
	}

	/**
	 * Reads data[start, start + length) from now on; the array is shared, not copied.
	 */
	public void reset(byte[] data, int start, int length) {
		buffer.reset(data, start, length);
	}

	public byte[] getData() {
		return buffer.getData();
	}

	/** Index in getData() of the next byte to be read. */
	public int getPosition() {
		return buffer.getPosition();
	}

	/** Index in getData() just past the last readable byte (start + length given to reset). */
	public int getLength() {
		return buffer.getLength();
	}
}
