/*
 * Gives a Mapper its input by delegating nextKeyValue, getCurrentKey and getCurrentValue to the
 * RecordReader, while the writer and the daemon and job contexts are handed to
 * TaskInputOutputContext. The context keeps no record state of its own, so the getters return
 * whatever record the reader last advanced to.
 */
package com.jalvirel.mapreduce;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.input.RecordReader;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.IOException;

/**
 * The <code>Context</code> passed on to the {@link Mapper} implementations; input comes from a
 * {@link RecordReader}.
 */
public class MapContext<KEYIN extends WritableComparable<? super KEYIN>,
		VALUEIN extends Writable,
		KEYOUT extends WritableComparable<? super KEYOUT>,
		VALUEOUT extends Writable>
	extends TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {

	private RecordReader<KEYIN, VALUEIN> reader;

	public MapContext(RecordReader<KEYIN, VALUEIN> reader, RecordWriter<KEYOUT, VALUEOUT> writer, DaemonContext daemonContext, JobContext jobContext) throws IOException {
		super(writer, daemonContext, jobContext);
		this.reader = reader;
	}

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		// The reader's result is returned unchanged; false means there are no more records.
		return reader.nextKeyValue();
	}

	@Override
	public KEYIN getCurrentKey() throws IOException, InterruptedException {
		return reader.getCurrentKey();
	}

	@Override
	public VALUEIN getCurrentValue() throws IOException, InterruptedException {
		return reader.getCurrentValue();
	}
}
