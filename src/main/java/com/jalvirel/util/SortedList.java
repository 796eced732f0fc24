package com.jalvirel.util;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Comparator 순서로 정렬된 상태를 유지하는 List. 같은 순위의 원소는 기존 원소들 뒤에 들어간다.
 */
public class SortedList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	private final Comparator<T> comparator;

	public SortedList(Comparator<T> comparator) {
		this.comparator = comparator;
	}

	@Override
	public synchronized boolean add(T element) {
		int index = size();
		while (index > 0 && comparator.compare(get(index - 1), element) > 0)
			index--;
		super.add(index, element);
		return true;
	}
}
