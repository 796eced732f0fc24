/*
 * Holds map output in memory, split into one Partition per reduce task, until a subclass writes it
 * out as a spill. newInstance picks the subclass from the job's spill strategy, and the
 * constructor sizes every partition. collect routes each record to the partition with the given
 * reducer index, spill (per subclass) sorts and writes the data, and close releases every
 * partition.
 */
package com.jalvirel.mapreduce.shuffle.spill;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.shuffle.Partition;
import com.jalvirel.mapreduce.shuffle.sort.HeapSort;
import com.jalvirel.mapreduce.shuffle.sort.IndexedSorter;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class MemoryBuffer<K extends WritableComparable<? super K>, V extends Writable> {

    /**
     * Written twice after each partition segment by HadoopMemoryBuffer.spill to terminate it.
     */
    protected final static int EOF_MARKER = -1; // End of File Marker

    // general job information
    protected int taskIdx;
    protected DaemonContext daemonContext;
    protected JobContext jobContext;
    protected Class<K> keyClass;
    protected Class<V> valueClass;
    protected boolean combineAllowed;
    /**
     * Equals the job's reduce-task count; partitions holds exactly this many entries, indexed 0 to
     * numPartitions - 1.
     */
    protected int numPartitions;

    // temporary data for sort
    protected IndexedSorter sorter;
    protected ArrayList<Partition<K, V>> partitions;

    public static <K extends WritableComparable<? super K>, V extends Writable> MemoryBuffer<K, V> newInstance(
            int taskIdx,
            DaemonContext daemonContext,
            JobContext jobContext,
            Class<K> keyClass,
            Class<V> valueClass,
            boolean combineAllowed) {
        if (jobContext.getSpillStrategy() == JobContext.SPILL_DEFAULT) {
                return new HadoopMemoryBuffer<>(
                    taskIdx,
                    daemonContext,
                    jobContext,
                    keyClass,
                    valueClass,
                    combineAllowed
            );
        } else if (jobContext.getSpillStrategy() == JobContext.SPILL_NO_VALUE_LENGTH) {
            return new NoValueLengthMemoryBuffer<>(
                    taskIdx,
                    daemonContext,
                    jobContext,
                    keyClass,
                    valueClass,
                    combineAllowed
            );
        } else if (jobContext.getSpillStrategy() == JobContext.SPILL_INDEXED) {
            return new IndexedMemoryBuffer<>(
                    taskIdx,
                    daemonContext,
                    jobContext,
                    keyClass,
                    valueClass,
                    combineAllowed
            );
        } else {
            // A spill strategy matching none of the three constants fails here with an unchecked
            // exception that carries no message.
            throw new RuntimeException();
        }
    }

    protected MemoryBuffer(int taskIdx,
                           DaemonContext daemonContext,
                           JobContext jobContext,
                           Class<K> keyClass,
                           Class<V> valueClass,
                           boolean combineAllowed) {
        this.taskIdx = taskIdx;
        this.daemonContext = daemonContext;
        this.jobContext = jobContext;
        this.keyClass = keyClass;
        this.valueClass = valueClass;
        this.combineAllowed = combineAllowed;
        numPartitions = jobContext.getNumReduceTasks();

        sorter = new HeapSort();
        // Per-partition record capacity comes from a fixed budget: 100 << 20 is 104857600 bytes,
        // and half of that is 52428800. That figure is rounded down to a multiple of
        // Partition.RECSIZE and divided by it to give a record count, and each partition gets this
        // full capacity.
        float recper = 0.5f;
        int sortmb = 100;
        int maxMemUsage = sortmb << 20;
        int recordCapacity = (int) (maxMemUsage * recper);
        recordCapacity -= recordCapacity % Partition.RECSIZE;
        recordCapacity /= Partition.RECSIZE;
        partitions = new ArrayList<>();
        for (int i = 0; i < numPartitions; ++i) {
            partitions.add(new Partition<>(keyClass, recordCapacity));
        }
    }

    /**
     * partition must lie in 0..numPartitions - 1, otherwise ArrayList.get throws
     * IndexOutOfBoundsException; subclasses that override collect bypass this routing.
     */
    public void collect(K key, V value, int partition) throws IOException {
        Partition<K, V> p = partitions.get(partition);
        p.collect(key, value);
    }

    /**
     * Attention : the word 'spill' is a verb itself.
     * @param os
     * @return spill record
     * @throws IOException
     * @throws InterruptedException
     */
    public abstract SpillRecord spill(OutputStream os)
            throws IOException, InterruptedException;

    /**
     * Closes partitions in index order; an IOException from one ends the loop at that partition.
     */
    public void close() throws IOException {
        for (int i = 0; i < numPartitions; ++i) {
            partitions.get(i).close();
        }
    }
}
