package com.jalvirel.mapreduce;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.shuffle.RawKeyValueIterator;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;

import java.io.IOException;

/**
 * Base class for a reduce task.
 * 
 * The Reducer implementations can access the {@link Context} for the task via the
 * {@link #run(Context)} method.
 *
 * <code>reduce(WritableComparable, Iterable<Writable>, Context)</code>
 * method is called for each <code>&lt;key, (list of values)&gt;</code> pair in
 * the grouped inputs. Applications can then override the
 * <code>cleanup(Context)</code> method to perform any required cleanup.
 */
public class Reducer<KEYIN extends WritableComparable<? super KEYIN>, VALUEIN extends Writable, KEYOUT extends WritableComparable<? super KEYOUT>, VALUEOUT extends Writable> {

	protected int taskIdx;
	
	/**
	 * Binds the reducer's type parameters to ReduceContext so reduce and run can take a typed
	 * context.
	 */
	public class Context extends
     ReduceContext<KEYIN,VALUEIN,KEYOUT,VALUEOUT> {
		public Context(RawKeyValueIterator kvIterator, RecordWriter<KEYOUT, VALUEOUT> writer, DaemonContext daemonContext, JobContext jobContext, Class<KEYIN> keyClass, Class<VALUEIN> valueClass) throws IOException {
			super(kvIterator, writer, daemonContext, jobContext, keyClass, valueClass);
		}		
	}	
	
	public void setTaskIdx(int taskIdx) {
		this.taskIdx = taskIdx;
	}
	
	/**
     * Called once at the start of the task.
     */
	protected void setup(Context context) throws IOException, InterruptedException {
		// NOTHING
	}
	
    /**
     * This method is called once for each key. Most applications will define
     * their reduce class by overriding this method. The default implementation
     * is an identity function.
     */
	@SuppressWarnings("unchecked")
	protected void reduce(KEYIN key, Iterable<VALUEIN> values, Context context) throws IOException, InterruptedException {
		// Identity reduce. The casts are unchecked, so mismatched input and output types are not
		// caught here.
		for (VALUEIN value : values) {
			context.write((KEYOUT)key, (VALUEOUT)value);
		}
	}

	/**
     * Called once at the end of the task.
     */	
	protected void cleanup(Context context) throws IOException, InterruptedException {
		// NOTHING
	}
	
	/**
     * Advanced application writers can override the 
     * {@link #run(Context)} method to
     * control how the reduce task works.
     */	
	public void run(Context context) throws IOException, InterruptedException {
		// Calls setup once, then reduce once per distinct key. Cleanup runs even if reduce throws,
		// but not if setup throws.
		setup(context);
		try {
			while (context.nextKey()) {
				// Values not consumed by reduce are skipped by the next nextKey() call.
				reduce(context.getCurrentKey(), context.getValues(), context);
			}
		} finally {
			cleanup(context);
		}
	}
	
}
