package com.jalvirel.util;

/**
 * 두 값을 묶는 객체
 */
public class Pair<F, S> {
	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
