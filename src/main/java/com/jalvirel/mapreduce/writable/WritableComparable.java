/*
 * Key contract joining Writable serialization with Comparable ordering.
 */
package com.jalvirel.mapreduce.writable;

public interface WritableComparable<T> extends Writable, Comparable<T> {
}
