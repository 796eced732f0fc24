/*
 * Writes the buffered records of each reduce partition to one stream as a spill and returns the
 * (offset, length) of each written segment. Each partition holding data is sorted through the
 * shared sorter. It is then either copied record by record in sorted order as length-prefixed raw
 * bytes, or handed to the combiner, which writes into the same stream. Each non-empty segment is
 * closed by two EOF_MARKER varints.
 */
package com.jalvirel.mapreduce.shuffle.spill;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.job.task.CombinerRunner;
import com.jalvirel.mapreduce.shuffle.Partition;
import com.jalvirel.mapreduce.writable.DataInputBuffer;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;
import com.jalvirel.mapreduce.writable.WritableUtils;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HadoopMemoryBuffer<K extends WritableComparable<? super K>, V extends Writable> extends MemoryBuffer<K, V> {

    protected HadoopMemoryBuffer(int taskIdx, DaemonContext daemonContext, JobContext jobContext,
                                 Class<K> keyClass, Class<V> valueClass, boolean combineAllowed) {
        super(taskIdx, daemonContext, jobContext, keyClass, valueClass, combineAllowed);
    }

    @Override
    public SpillRecord spill(OutputStream os)
            throws IOException, InterruptedException {
        SpillRecord spillRecord = new SpillRecord();
        DataOutputStream dos = new DataOutputStream(os);
        long offset = 0;
        for (int i = 0; i < numPartitions; ++i) {
            Partition<K, V> p = partitions.get(i);
            if (p.getLength() == 0) continue;
            // Partition serves as the IndexedSortable here; slots 0 up to getLastAcctIdx()
            // exclusive are reordered, and the copy loop below walks that same range in sorted
            // order.
            sorter.sort(p, 0, p.getLastAcctIdx());
            long length = 0;
            if (!combineAllowed || jobContext.getCombinerClass() == null) {
                DataInputBuffer key = new DataInputBuffer();
                DataInputBuffer value = new DataInputBuffer();
                for (int j = 0; j < p.getLastAcctIdx(); ++j) {
                    // acctOffsets gives the base offset in acctIndices of the j-th record in
                    // sorted order, and its KEYSTART, VALSTART and VALEND entries locate that
                    // record in getData(); the key ends where the value starts, so key length is
                    // VALSTART minus KEYSTART.
                    int kvoff = p.acctOffsets[j];
                    key.reset(p.getData(),
                            p.acctIndices[kvoff + Partition.KEYSTART],
                            (p.acctIndices[kvoff + Partition.VALSTART] - p.acctIndices[kvoff + Partition.KEYSTART]));
                    value.reset(p.getData(),
                            p.acctIndices[kvoff + Partition.VALSTART],
                            p.acctIndices[kvoff + Partition.VALEND] - p.acctIndices[kvoff + Partition.VALSTART]);
                    length += append(key, value, dos);
                }
                key.close();
                value.close();
            } else {
                SpillRecord combineSpillRecord = CombinerRunner.runCombiner(
                        daemonContext,
                        jobContext, taskIdx, keyClass, valueClass, p, dos);
                // a combiner that emits nothing leaves an empty spill record
                if (!combineSpillRecord.isEmpty())
                    length += combineSpillRecord.get(0).length;
            }
            // record offset and length
            if (length > 0) {
                // The encoded size of both markers is added to length so the recorded segment
                // covers them and the next partition's offset begins right after them.
                WritableUtils.writeVInt(dos, EOF_MARKER);
                WritableUtils.writeVInt(dos, EOF_MARKER);
                length += WritableUtils.getVIntSize(EOF_MARKER)*2;
                spillRecord.add(offset, length);
            }
            offset += length;
        }
        dos.flush();
        // Closing the DataOutputStream also closes os, so the caller cannot write to that stream
        // after spill returns.
        dos.close();

        return spillRecord;
    }

    /**
     * Writes key-length varint, value-length varint, key bytes, then value bytes, and returns the
     * byte count so spill can total a segment; e.g. a 3-byte key and a 5-byte value add 8 payload
     * bytes plus the encoded sizes of 3 and 5. Each length is the bytes between a buffer's
     * position and its length, and a negative one throws before anything is written.
     */
    private static int append(DataInputBuffer key, DataInputBuffer value, DataOutput dataOut)
            throws IOException {
        // Append the 'key'
        int keyLength = key.getLength() - key.getPosition();
        if (keyLength < 0) {
            throw new IOException("Negative key-length not allowed: " + keyLength
                    + " for " + key);
        }

        // Append the 'value'
        int valueLength = value.getLength() - value.getPosition();
        if (valueLength < 0) {
            throw new IOException("Negative value-length not allowed: "
                    + valueLength + " for " + value);
        }

        WritableUtils.writeVInt(dataOut, keyLength);
        WritableUtils.writeVInt(dataOut, valueLength);
        dataOut.write(key.getData(), key.getPosition(), keyLength);
        dataOut.write(value.getData(), value.getPosition(), valueLength);

        return WritableUtils.getVIntSize(keyLength) +
                WritableUtils.getVIntSize(valueLength) + keyLength + valueLength;
    }
}
