package com.jalvirel.mapreduce.writable;

import com.jalvirel.util.ReflectionUtil;

import java.io.IOException;

/**
 * A RawComparator for WritableComparable keys that deserializes both byte ranges into reused
 * instances and compares them with compareTo. An instance is not thread-safe.
 */
public class WritableComparator<K extends WritableComparable<? super K>> implements RawComparator<K> {

	private final K key1;
	private final K key2;
	private final DataInputBuffer buffer;

	/**
	 * Returns a new comparator for keyClass, which needs a public no-arg constructor.
	 */
	public static <K extends WritableComparable<? super K>> RawComparator<K> get(Class<K> keyClass) {
		return new WritableComparator<K>(keyClass);
	}

	protected WritableComparator(Class<K> keyClass) {
		this.key1 = ReflectionUtil.newInstance(keyClass);
		this.key2 = ReflectionUtil.newInstance(keyClass);
		this.buffer = new DataInputBuffer();
	}

	@Override
	public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
		try {
			buffer.reset(b1, s1, l1);
			key1.readFields(buffer);
			buffer.reset(b2, s2, l2);
			key2.readFields(buffer);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return compare(key1, key2);
	}

	@Override
	public int compare(K a, K b) {
		return a.compareTo(b);
	}
}
