package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Variable-length integer encoding compatible with Hadoop's zero-compressed VInt/VLong format.
 * Values in [-112, 127] take one byte; otherwise a first byte gives sign and length, followed by
 * the magnitude bytes, most significant first.
 */
public final class WritableUtils {

	private WritableUtils() {
	}

	public static void writeVInt(DataOutput out, int i) throws IOException {
		writeVLong(out, i);
	}

	private static void writeVLong(DataOutput out, long i) throws IOException {
		if (i >= -112 && i <= 127) {
			out.writeByte((byte) i);
			return;
		}
		int len = -112;
		if (i < 0) {
			i ^= -1L; // one's complement, so the magnitude is non-negative
			len = -120;
		}
		for (long tmp = i; tmp != 0; tmp >>= 8) {
			len--;
		}
		out.writeByte((byte) len);

		int numBytes = (len < -120) ? -(len + 120) : -(len + 112);
		for (int idx = numBytes; idx != 0; idx--) {
			int shift = (idx - 1) * 8;
			out.writeByte((byte) ((i >> shift) & 0xFF));
		}
	}

	public static int readVInt(DataInput in) throws IOException {
		long n = readVLong(in);
		if (n > Integer.MAX_VALUE || n < Integer.MIN_VALUE) {
			throw new IOException("Value too long to fit in integer: " + n);
		}
		return (int) n;
	}

	private static long readVLong(DataInput in) throws IOException {
		byte firstByte = in.readByte();
		int len = decodeVIntSize(firstByte);
		if (len == 1) {
			return firstByte;
		}
		long i = 0;
		for (int idx = 0; idx < len - 1; idx++) {
			i = (i << 8) | (in.readByte() & 0xFF);
		}
		return isNegativeVInt(firstByte) ? (i ^ -1L) : i;
	}

	/** Total number of bytes (first byte included) of the encoding that starts with value. */
	private static int decodeVIntSize(byte value) {
		if (value >= -112) {
			return 1;
		} else if (value < -120) {
			return -119 - value;
		}
		return -111 - value;
	}

	private static boolean isNegativeVInt(byte value) {
		return value < -120 || (value >= -112 && value < 0);
	}

	/** Number of bytes writeVLong uses for i. */
	public static int getVIntSize(long i) {
		if (i >= -112 && i <= 127) {
			return 1;
		}
		if (i < 0) {
			i ^= -1L;
		}
		int dataBits = Long.SIZE - Long.numberOfLeadingZeros(i);
		return (dataBits + 7) / 8 + 1;
	}
}
