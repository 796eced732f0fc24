package com.jalvirel.mapreduce;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;
import com.jalvirel.message.internal.IInternalMsgType;

import java.io.IOException;
import java.io.Serializable;

/**
 * A context object that allows input and output from the task. It is
 * supplied to the {@link Mapper} or {@link Reducer}.
 * 
 * @param <KEYIN>
 *            the input key type for the task
 * @param <VALUEIN>
 *            the input value type for the task
 * @param <KEYOUT>
 *            the output key type for the task
 * @param <VALUEOUT>
 *            the output value type for the task
 */
public abstract class TaskInputOutputContext<KEYIN extends WritableComparable<? super KEYIN>, VALUEIN extends Writable, KEYOUT extends WritableComparable<? super KEYOUT>, VALUEOUT extends Writable> {

	private RecordWriter<KEYOUT, VALUEOUT> writer;
	
	private DaemonContext daemonContext;
	
	private JobContext jobContext;
	
	public TaskInputOutputContext(RecordWriter<KEYOUT, VALUEOUT> writer, DaemonContext daemonContext, JobContext jobContext) {
		this.writer = writer;
		this.daemonContext = daemonContext;
		this.jobContext = jobContext;
	}
	
	public DaemonContext getDaemonContext() {
		return this.daemonContext;
	}
	
	/**
	 * Looks up a job setting, returning defaultValue when the job context supplies that.
	 */
	public Serializable get(String key, Serializable defaultValue) {
		return this.jobContext.get(key, defaultValue);
	}
	
	public DPath getCacheFilePath(int index) {
		return this.jobContext.getCacheFilePath(index);
	}
	
	public Serializable getCacheObject(int index) {
		return this.jobContext.getCacheObject(index);
	}
	
	/**
	 * Prepends the job name to the message parameters. For example, (a, b) becomes (jobName, a,
	 * b), and no params becomes (jobName). A null params array fails on params.length.
	 */
	public void sendMsgToClient(Enum<? extends IInternalMsgType> msgType, Object... params) {
		Object[] newParams = new Object[params.length + 1];
		newParams[0] = this.jobContext.getJobName();
		System.arraycopy(params, 0, newParams, 1, params.length);
		this.daemonContext.sendMsgToAllClients(msgType, newParams);
	}	

	/**
	 * Advance to the next key, value pair.
	 * 
	 * @return true if a pair was read, false if there are no more
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public abstract boolean nextKeyValue() throws IOException, InterruptedException;
	
	/**
	 * Get the current key.
	 * 
	 * @return the current key object or null if there isn't one
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public abstract KEYIN getCurrentKey() throws IOException, InterruptedException;	

	/**
	 * Returns the value paired with the current key.
	 */
	public abstract VALUEIN getCurrentValue() throws IOException, InterruptedException;		
	
	/**
	 * Generate an output key/value pair.
	 */
	public void write(KEYOUT key, VALUEOUT value) throws IOException, InterruptedException {
		// Passes straight to the writer, with no buffering or copying here.
		this.writer.write(key, value);
	}	
		
}
