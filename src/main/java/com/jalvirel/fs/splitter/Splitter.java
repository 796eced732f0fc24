/*
 * Base for splitters: byteCuts holds numTotalSlots + 1 non-decreasing boundaries, and slot i spans
 * byteCuts[i] up to byteCuts[i+1]. Subclasses fill cuts 1 to n, and getOffset and getSize read
 * them.
 */
package com.jalvirel.fs.splitter;

/** 특정 슬롯에 전달될 데이터 부분을 결정 */
public abstract class Splitter {
	protected int[] byteCuts;
	protected int numTotalSlots;

	public Splitter(int numTotalSlots) {
		this.byteCuts = new int[numTotalSlots + 1];
		this.byteCuts[0] = 0;
		this.numTotalSlots = numTotalSlots;
	}

	public int getOffset(int splitIdx) {
		return this.byteCuts[splitIdx];
	}

	public int getSize(int splitIdx) {
		return this.byteCuts[splitIdx + 1] - this.byteCuts[splitIdx];
	}

	public abstract byte[] getData();
}
