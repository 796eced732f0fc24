package com.jalvirel.mapreduce.shuffle.sort;

/**
 * An in-place, non-stable heap sort over an {@link IndexedSortable}.
 */
public class HeapSort implements IndexedSorter {

	public HeapSort() {
	}

	/**
	 * Sorts the entries at indices [l, r) into ascending order.
	 */
	@Override
	public void sort(IndexedSortable s, int l, int r) {
		final int n = r - l;
		// build a max-heap whose root is at index l
		for (int i = n / 2 - 1; i >= 0; --i) {
			siftDown(s, l, i, n);
		}
		// move the largest entry to the end, then restore the heap over the rest
		for (int last = n - 1; last > 0; --last) {
			s.swap(l, l + last);
			siftDown(s, l, 0, last);
		}
	}

	/** Sinks heap node root (relative to l) within a heap of size entries. */
	private static void siftDown(IndexedSortable s, int l, int root, int size) {
		int child;
		while ((child = 2 * root + 1) < size) {
			if (child + 1 < size && s.compare(l + child, l + child + 1) < 0) {
				++child;
			}
			if (s.compare(l + root, l + child) >= 0) {
				return;
			}
			s.swap(l + root, l + child);
			root = child;
		}
	}
}
