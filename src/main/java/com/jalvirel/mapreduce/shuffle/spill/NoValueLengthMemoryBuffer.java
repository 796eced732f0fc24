/*
 * Memory buffer returned by MemoryBuffer.newInstance for the SPILL_NO_VALUE_LENGTH strategy. It
 * keeps the base constructor's per-reducer partitions but overrides collect, so records are not
 * routed into them, and its spill returns null rather than a spill record.
 */
package com.jalvirel.mapreduce.shuffle.spill;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.IOException;
import java.io.OutputStream;

public class NoValueLengthMemoryBuffer<K extends WritableComparable<? super K>, V extends Writable> extends MemoryBuffer<K, V> {

    protected NoValueLengthMemoryBuffer(int taskIdx, DaemonContext daemonContext, JobContext jobContext,
                                        Class<K> keyClass, Class<V> valueClass, boolean combineAllowed) {
        super(taskIdx, daemonContext, jobContext, keyClass, valueClass, combineAllowed);
    }

    @Override
    public void collect(K key, V value, int partition) throws IOException {

    }

    @Override
    public SpillRecord spill(OutputStream os)
            throws IOException, InterruptedException {
        return null;
    }
}
