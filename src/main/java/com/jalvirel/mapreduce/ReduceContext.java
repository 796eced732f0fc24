/*
 * Groups a sorted stream of raw key/value records into runs of equal keys for a reduce task. The
 * iterator is kept one record ahead: nextKeyValue deserializes the current record into reused key
 * and value objects, then advances and compares the following raw key with the current one to set
 * nextKeyIsSame. nextKey skips any unread values of the current group and loads the first record
 * of the next one. A single shared value iterator walks each group using firstValue and
 * nextKeyIsSame.
 */
package com.jalvirel.mapreduce;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.shuffle.RawKeyValueIterator;
import com.jalvirel.mapreduce.writable.BytesWritable;
import com.jalvirel.mapreduce.writable.DataInputBuffer;
import com.jalvirel.mapreduce.writable.RawComparator;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;
import com.jalvirel.mapreduce.writable.WritableComparator;
import com.jalvirel.util.ReflectionUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The <code>Context</code> passed on to the {@link Reducer} implementations.
 */
public class ReduceContext<KEYIN extends WritableComparable<? super KEYIN>,
		VALUEIN extends Writable,
		KEYOUT extends WritableComparable<? super KEYOUT>,
		VALUEOUT extends Writable>
	extends TaskInputOutputContext<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {
	
	/**
	 * Reads the outer fields directly, so each value it returns is the same reused value object
	 * that nextKeyValue refills.
	 */
	protected class ValueIterator 
		implements Iterator<VALUEIN> {

		@Override
		public boolean hasNext() {
	        // The first value of a group is already loaded by nextKey, so it is available even
	        // when no following record shares the key.
	        if (firstValue || nextKeyIsSame) {
	          return true;
	        }
	        return false;
		}

		@Override
		public VALUEIN next() {
			// if this is the first record, we don't need to advance
		      if (firstValue) {
		        // Clearing the flag makes later calls advance the stream rather than return the
		        // preloaded value again.
		        firstValue = false;
		        return value;
		      }
		      // if this isn't the first record and the next key is different, they 
		      // can't advance it here.
		      if (!nextKeyIsSame) {
		        throw new NoSuchElementException("iterate past last value");
		      }
		      // otherwise, go to the next key/value pair
		      try {
		        nextKeyValue();
		        return value;
		      } catch (IOException ie) {
		        throw new RuntimeException("next value iterator failed", ie);
		      } catch (InterruptedException ie) {
		        // this is bad, but we can't modify the exception list of java.util
		        throw new RuntimeException("next value iterator interrupted", ie);        
		      }
		      
		    }

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		
	}

	protected class ValueIterable implements Iterable<VALUEIN> {
	    /**
	     * There is one iterator for the whole context: once a group is exhausted, iterating
	     * getValues again yields nothing until nextKey starts the next group.
	     */
	    private ValueIterator iterator = new ValueIterator();
	    public Iterator<VALUEIN> iterator() {
	      return iterator;
	    }    
	  }	
	
	private RawKeyValueIterator kvIterator;
	private RawComparator<KEYIN> comparator;
	private KEYIN key; // current key
	private VALUEIN value; // current value
	private boolean firstValue = false; // first value in key
	private boolean nextKeyIsSame = false; // more w/ this key
	private boolean hasMore; // more in file
	private ValueIterable iterable = new ValueIterable();
	/**
	 * Copy of the current raw key, so it can still be compared after kvIterator moves to the
	 * following record.
	 */
	private BytesWritable currentRawKey = new BytesWritable();
	private DataInputBuffer buffer = new DataInputBuffer();
	
	public ReduceContext(RawKeyValueIterator kvIterator, RecordWriter<KEYOUT, VALUEOUT> writer, DaemonContext daemonContext, JobContext jobContext, Class<KEYIN> keyClass, Class<VALUEIN> valueClass) throws IOException {
		super(writer, daemonContext, jobContext);
		this.kvIterator = kvIterator;
		this.comparator = WritableComparator.get(keyClass);
		this.key = ReflectionUtil.newInstance(keyClass);
		this.value = ReflectionUtil.newInstance(valueClass);
		// Primes the stream so hasMore tells whether any input exists; on empty input the first
		// nextKey returns false.
		this.hasMore = kvIterator.next();
	}
	
	public boolean nextKey() throws IOException,InterruptedException {
	    // Drains the values that reduce left unread, so the next call starts on a new key.
	    while (hasMore && nextKeyIsSame) {
	      nextKeyValue();
	    }
	    if (hasMore) {
	      return nextKeyValue();
	    } else {
	      return false;
	    }
	}
	
	/**
	 * Advance to the next key/value pair.
	 */
	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		if (!hasMore) {
			key = null;
			value = null;
			return false;
		}
	      // For keys A, A, B the flags give firstValue true, false, true, because a record starts
	      // a group exactly when the previous call found the following key different.
	      firstValue = !nextKeyIsSame;
	      DataInputBuffer nextKey = kvIterator.getKey();
	      currentRawKey.set(nextKey.getData(), nextKey.getPosition(), 
	                        nextKey.getLength() - nextKey.getPosition());
	      buffer.reset(currentRawKey.getBytes(), 0, currentRawKey.getLength());
	      key.readFields(buffer);
	      
	      DataInputBuffer nextVal = kvIterator.getValue();
	      buffer.reset(nextVal.getData(), nextVal.getPosition(), nextVal.getLength() - nextVal.getPosition());
	      value.readFields(buffer);
	      
	      hasMore = kvIterator.next();
	      if (hasMore) {
	        nextKey = kvIterator.getKey();
	        nextKeyIsSame = comparator.compare(currentRawKey.getBytes(), 0, currentRawKey.getLength(),
	                                         nextKey.getData(),
	                                         nextKey.getPosition(),
	                                         nextKey.getLength() - nextKey.getPosition()
	               ) == 0;
	      } else {
	        nextKeyIsSame = false;
	      }
		return true;
	}

	@Override
	public KEYIN getCurrentKey() throws IOException, InterruptedException {
		return this.key;
	}

	@Override
	public VALUEIN getCurrentValue() throws IOException, InterruptedException {
		return this.value;
	}
	
	public Iterable<VALUEIN> getValues() throws IOException, InterruptedException {
	      return iterable;
	}

}
