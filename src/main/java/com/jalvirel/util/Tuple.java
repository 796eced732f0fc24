/*
 * Fixed-length list of numbers of one boxed type, created full of zeros, with element-wise
 * in-place addition from another tuple or from values. Every operation picks its arithmetic by
 * testing cls against Byte, Short, Integer, Long, Float and Double in that order. A supertype such
 * as Number passes the Byte test first and is handled as Byte.
 */
package com.jalvirel.util;

import java.util.ArrayList;

public class Tuple<T extends Number> extends ArrayList<T> {
	private static final long serialVersionUID = 1609383236696494282L;

	private Class<T> cls;

	public Tuple(Class<T> cls, int size) {
		this.cls = cls;
		for (int i = 0; i < size; i++) {
			// Example: Tuple(Integer.class, 3) fails the Byte and Short tests and holds three
			// Integer zeros; a class passing no test, such as BigInteger, throws with the class
			// name.
			if (cls.isAssignableFrom(Byte.class)) {
				this.add((T) (Object) (byte) 0);
			} else if (cls.isAssignableFrom(Short.class)) {
				this.add((T) (Object) (short) 0);
			} else if (cls.isAssignableFrom(Integer.class)) {
				this.add((T) (Object) 0);
			} else if (cls.isAssignableFrom(Long.class)) {
				this.add((T) (Object) 0l);
			} else if (cls.isAssignableFrom(Float.class)) {
				this.add((T) (Object) 0.0f);
			} else if (cls.isAssignableFrom(Double.class)) {
				this.add((T) (Object) 0.0);
			} else {
				throw new RuntimeException(cls.toString());
			}
		}
	}

	public void add(Tuple<T> that) {
		// Lengths must match; a mismatch throws with both sizes before any element changes.
		if (this.size() != that.size()) {
			throw new RuntimeException(this.size() + " " + that.size());
		}
		for (int i = 0; i < this.size(); i++) {
			if (cls.isAssignableFrom(Byte.class)) {
				// Byte and Short sums are cast back down and wrap: 100 plus 100 as bytes stores
				// -56. Integer and Long sums also wrap on overflow.
				this.set(i, (T) (Object) (byte) (((Byte) this.get(i)).byteValue() + ((Byte) that.get(i)).byteValue()));
			} else if (cls.isAssignableFrom(Short.class)) {
				this.set(i, (T) (Object) (short) (((Short) this.get(i)).shortValue() + ((Short) that.get(i)).shortValue()));
			} else if (cls.isAssignableFrom(Integer.class)) {
				this.set(i, (T) (Object) (((Integer) this.get(i)).intValue() + ((Integer) that.get(i)).intValue()));
			} else if (cls.isAssignableFrom(Long.class)) {
				this.set(i, (T) (Object) (((Long) this.get(i)).longValue() + ((Long) that.get(i)).longValue()));
			} else if (cls.isAssignableFrom(Float.class)) {
				this.set(i, (T) (Object) (((Float) this.get(i)).floatValue() + ((Float) that.get(i)).floatValue()));
			} else if (cls.isAssignableFrom(Double.class)) {
				this.set(i, (T) (Object) (((Double) this.get(i)).doubleValue() + ((Double) that.get(i)).doubleValue()));
			} else {
				throw new RuntimeException(cls.toString());
			}
		}
	}
	/**
	 * A call with one plain value binds to the inherited add(E), which appends instead;
	 * element-wise addition of one value needs an explicit array, as in add(new Integer[] {5}).
	 */
	public void add(T... values) {
		if (this.size() != values.length) {
			throw new RuntimeException(this.size() + " " + values.length);
		}
		for (int i = 0; i < this.size(); i++) {
			if (cls.isAssignableFrom(Byte.class)) {
				this.set(i, (T) (Object) (byte) (((Byte) this.get(i)).byteValue() + ((Byte) values[i]).byteValue()));
			} else if (cls.isAssignableFrom(Short.class)) {
				this.set(i, (T) (Object) (short) (((Short) this.get(i)).shortValue() + ((Short) values[i]).shortValue()));
			} else if (cls.isAssignableFrom(Integer.class)) {
				this.set(i, (T) (Object) (((Integer) this.get(i)).intValue() + ((Integer) values[i]).intValue()));
			} else if (cls.isAssignableFrom(Long.class)) {
				this.set(i, (T) (Object) (((Long) this.get(i)).longValue() + ((Long) values[i]).longValue()));
			} else if (cls.isAssignableFrom(Float.class)) {
				this.set(i, (T) (Object) (((Float) this.get(i)).floatValue() + ((Float) values[i]).floatValue()));
			} else if (cls.isAssignableFrom(Double.class)) {
				this.set(i, (T) (Object) (((Double) this.get(i)).doubleValue() + ((Double) values[i]).doubleValue()));
			} else {
				throw new RuntimeException(cls.toString());
			}
		}
	}
}
