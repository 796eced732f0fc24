package com.jalvirel.mapreduce.shuffle.sort;

/**
 * Interface for sort algorithms accepting {@link IndexedSortable} items.
 *
 */
public interface IndexedSorter {

    /**
     * Sort the items accessed through the given IndexedSortable over the given
     * range of logical indices. From the perspective of the sort algorithm,
     * each index between l (inclusive) and r (exclusive) is an addressable
     * entry.
     */
    void sort(IndexedSortable s, int l, int r);

}
