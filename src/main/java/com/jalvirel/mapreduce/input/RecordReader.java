/*
 * Base for readers that turn a split into key/value records: callers advance with nextKeyValue and
 * read the current pair through the getters until it returns false, then close. The daemon and job
 * contexts are kept for subclasses.
 */
package com.jalvirel.mapreduce.input;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.IOException;

public abstract class RecordReader<K extends WritableComparable<? super K>, V extends Writable> {
	
	protected DaemonContext daemonContext;
	
	protected JobContext jobContext;
	
	public RecordReader(DaemonContext daemonContext, JobContext jobContext) {
		this.daemonContext = daemonContext;
		this.jobContext = jobContext;
	}
	
	public abstract K getCurrentKey();
	
	public abstract V getCurrentValue();
	
	public abstract boolean nextKeyValue() throws IOException;

	public abstract void close() throws IOException;
	
}
