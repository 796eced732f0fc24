/*
 * Converts between objects, numbers and byte arrays: Java serialization for objects, ByteBuffer
 * for big-endian ints, longs and floats, plus array concatenation and hex MD5 digests.
 * Serialization and digest-lookup failures are rethrown unchecked as RuntimeException.
 */
package com.jalvirel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * byte[] 변환 유틸. 숫자는 모두 big-endian 으로 읽고 쓴다.
 */
public class ByteUtil {
	public static byte[] serialize(Serializable obj) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(obj);
			// Closing flushes the object stream into baos; reading baos before this could miss
			// buffered bytes.
			oos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object deserialize(byte[] data) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			return ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] intToBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/**
	 * 앞의 4 bytes 만 읽는다.
	 */
	public static int bytesToInt(byte[] data) {
		return bytesToInt(data, 0);
	}

	public static int bytesToInt(byte[] data, int offset) {
		// ByteBuffer.wrap throws IndexOutOfBoundsException when fewer than 4 bytes follow offset.
		return ByteBuffer.wrap(data, offset, 4).getInt();
	}

	public static byte[] longToBytes(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	public static long bytesToLong(byte[] data, int offset) {
		return ByteBuffer.wrap(data, offset, 8).getLong();
	}

	public static byte[] bytesConcat(byte[] a, byte[] b) {
		// copyOf pads a to the combined length with zeros, and b is then copied over that tail.
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static float bytesToFloat(byte[] data) {
		return ByteBuffer.wrap(data, 0, 4).getFloat();
	}

	public static float[] bytesToFloats(byte[] data) {
		// Trailing bytes that do not fill a whole float are dropped: 10 bytes give 2 floats.
		float[] floats = new float[data.length / 4];
		ByteBuffer.wrap(data).asFloatBuffer().get(floats);
		return floats;
	}

	public static String getMD5Checksum(byte[] data) {
		return getMD5Checksum(data, 0, data.length);
	}

	public static String getMD5Checksum(byte[] data, int off, int len) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data, off, len);
			StringBuilder sb = new StringBuilder();
			// %02x prints a byte as two unsigned hex digits, e.g. -1 as ff, so the 16-byte digest
			// becomes 32 characters.
			for (byte b : md.digest())
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
