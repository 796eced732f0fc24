/*
 * List of IndexRecord entries, one (offset, length) pair per written partition segment.
 */
package com.jalvirel.mapreduce.shuffle.spill;

import java.util.ArrayList;

public class SpillRecord extends ArrayList<IndexRecord> {

    private static final long serialVersionUID = 1106589941637472825L;

    public void add(long offset, long length) {
        add(new IndexRecord(offset, length));
    }
}
