/*
 * Keeps a string as a UTF-8 byte array plus a valid length; set always installs a fresh array,
 * while readFields reuses the current array when it is large enough. compareTo, equals and
 * hashCode read only the first length bytes, so bytes left over from a longer earlier value never
 * affect them.
 */
package com.jalvirel.mapreduce.writable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A string stored as UTF-8 bytes; serialized as a vint byte length followed by the bytes, and
 * ordered by unsigned byte comparison.
 */
public class Text implements WritableComparable<Text> {

	private static final byte[] EMPTY = new byte[0];

	private byte[] bytes = EMPTY;
	private int length;

	public Text() {
	}

	public Text(String string) {
		set(string);
	}

	public void set(String string) {
		this.bytes = string.getBytes(StandardCharsets.UTF_8);
		this.length = bytes.length;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		WritableUtils.writeVInt(out, length);
		out.write(bytes, 0, length);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		int newLength = WritableUtils.readVInt(in);
		if (newLength < 0) {
			throw new IOException("Negative Text length: " + newLength);
		}
		// Reading "ab" after "hello" keeps the 5-byte array and sets length to 2.
		if (newLength > bytes.length) {
			bytes = new byte[newLength];
		}
		in.readFully(bytes, 0, newLength);
		this.length = newLength;
	}

	@Override
	public int compareTo(Text o) {
		// Unsigned order puts a UTF-8 lead byte such as 0xC3 after ASCII 'z' (0x7A).
		return Arrays.compareUnsigned(this.bytes, 0, this.length, o.bytes, 0, o.length);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Text)) {
			return false;
		}
		Text other = (Text) o;
		return Arrays.equals(this.bytes, 0, this.length, other.bytes, 0, other.length);
	}

	@Override
	public int hashCode() {
		int hash = 1;
		for (int i = 0; i < length; i++) {
			hash = 31 * hash + bytes[i];
		}
		return hash;
	}

	@Override
	public String toString() {
		return new String(bytes, 0, length, StandardCharsets.UTF_8);
	}
}
