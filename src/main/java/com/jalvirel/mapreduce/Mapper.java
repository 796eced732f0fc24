/*
 * Defines the base map task: run calls setup once, then hands each key/value pair read through the
 * Context to map, and calls cleanup in a finally block so cleanup still happens when map or
 * reading throws. The default map forwards each pair unchanged to the context's writer.
 */
package com.jalvirel.mapreduce;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.input.RecordReader;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.IOException;

public class Mapper<KEYIN extends WritableComparable<? super KEYIN>, VALUEIN extends Writable, KEYOUT extends WritableComparable<? super KEYOUT>, VALUEOUT extends Writable> {
	
	/**
	 * Index given through setTaskIdx and left for subclasses; nothing in this class reads it.
	 */
	protected int taskIdx;
	
	public class Context extends
            MapContext<KEYIN,VALUEIN,KEYOUT,VALUEOUT> {
		
		public Context(RecordReader<KEYIN, VALUEIN> reader, RecordWriter<KEYOUT, VALUEOUT> writer, DaemonContext daemonContext, JobContext jobContext) throws IOException {
			super(reader, writer, daemonContext, jobContext);
		}		
		
	}		
	
	public void setTaskIdx(int taskIdx) {
		this.taskIdx = taskIdx;
	}
	
	protected void setup(Context context) throws IOException, InterruptedException {
		// NOTHING
	}
	
	@SuppressWarnings("unchecked")
	protected void map(KEYIN key, VALUEIN value, Context context) throws IOException, InterruptedException {
		// This is an identity mapping: the unchecked casts are not verified here, so the input key
		// and value objects are passed on as they are.
		context.write((KEYOUT)key, (VALUEOUT)value);
	}
	
	protected void cleanup(Context context) throws IOException, InterruptedException {
		// NOTHING
	}
	
	public void run(Context context) throws IOException, InterruptedException {
		setup(context);
		try {
			while (context.nextKeyValue()) {
				map(context.getCurrentKey(), context.getCurrentValue(), context);
			}
		} finally {
			cleanup(context);
		}
	}
	
}
