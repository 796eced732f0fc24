/*
 * Serializable job configuration that a Job fills in and sends with its init request. It holds a
 * key-value Configuration, task counts, a spill strategy, input, output and cache paths, cache
 * objects, and the class of each pipeline component. The create methods build fresh component
 * instances from those classes through ReflectionUtil. Defaults are 2 map tasks, 1 reduce task,
 * LineRecordReader, LineRecordWriter and HashPartitioner. Map output key and value classes fall
 * back to the final output classes when unset.
 */
package com.jalvirel.mapreduce.job;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.input.InputSplit;
import com.jalvirel.mapreduce.input.LineRecordReader;
import com.jalvirel.mapreduce.input.RecordReader;
import com.jalvirel.mapreduce.output.LineRecordWriter;
import com.jalvirel.mapreduce.output.RecordWriter;
import com.jalvirel.mapreduce.shuffle.HashPartitioner;
import com.jalvirel.mapreduce.shuffle.Partitioner;
import com.jalvirel.mapreduce.writable.Writable;
import com.jalvirel.mapreduce.writable.WritableComparable;
import com.jalvirel.util.Configuration;
import com.jalvirel.util.ReflectionUtil;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class JobContext implements Serializable {
	
	private static final long serialVersionUID = -6905352359981890178L;
	
	/**
	 * Job passes its own submission id here, and it becomes the suffix of the job name.
	 */
	public long jobId;
	
	private String jobSimpleName;
	
	public String getJobName() {
		// For simple name "wc" and id 1700 this gives "wc_job_1700", which is also the default
		// output path.
		return jobSimpleName+"_job_"+jobId;
	}
	
	/**
	 * Set by markSubmit on every Job.start and zero until then.
	 */
	public long millisSubmit;
	
	public void markSubmit() {
		millisSubmit = System.currentTimeMillis();
	}
	
	public JobContext(String jobSimpleName, long jobId) {
		this.jobSimpleName = jobSimpleName;
		this.jobId = jobId;
	}

	/**
	 * Free-form settings carried with the job; set, setDefaultValue and get pass straight through
	 * to it.
	 */
	private Configuration conf = new Configuration();

	public void set(String key, Serializable value) {
		conf.set(key, value);
	}

	public void setDefaultValue(String key, Serializable defaultValue) {
		conf.setDefaultValue(key, defaultValue);
	}

	public Serializable get(String key, Serializable defaultValue) {
		return conf.get(key, defaultValue);
	}

	private int numMapTasks = 2;

	public void setNumMapTasks(int numMapTasks) {
		this.numMapTasks = numMapTasks;
	}

	public int getNumMapTasks() {
		return numMapTasks;
	}

	private int numReduceTasks = 1;
	
	/**
	 * Named values for spillStrategy. setSpillStrategy stores any int without checking it against
	 * these.
	 */
	public static final int SPILL_DEFAULT = 0;
	public static final int SPILL_NO_VALUE_LENGTH = 1;
	public static final int SPILL_INDEXED = 2;

	public void setNumReduceTasks(int numReduceTasks) {
		this.numReduceTasks = numReduceTasks;
	}

	public int getNumReduceTasks() {
		return numReduceTasks;
	}

	private int spillStrategy = SPILL_DEFAULT;

	public void setSpillStrategy(int spillStrategy) {
		this.spillStrategy = spillStrategy;
	}

	public int getSpillStrategy() {
		return spillStrategy;
	}
	
	private DPath dInputFilePath;
	
	public void setInputFilePath(DPath dInputFilePath) {
		this.dInputFilePath = dInputFilePath;
	}
	
	public DPath getInputFilePath() {
		// There is no default input, so reading the input path before setInputFilePath fails at
		// once with IllegalStateException.
		if ( dInputFilePath == null ) {
			throw new IllegalStateException("입력 파일 경로 설정 안됨");
		}
		return dInputFilePath;
	}
	
	private DPath dOutputFilePath;
	
	public void setOutputFilePath(DPath dOutputFilePath) {
		this.dOutputFilePath = dOutputFilePath;
	}
	
	public DPath getOutputFilePath() {
		// Without an explicit output path, output goes under a path built from the job name, such
		// as "wc_job_1700".
		if ( dOutputFilePath == null )
			return DPath.createDPath(getJobName());
		else
			return dOutputFilePath;
	}
	
	private boolean replicatesOutputFully = false;
	
	public boolean getReplicatesOutputFully() {
		return replicatesOutputFully;
	}

	public void setReplicatesOutputFully(boolean replicatesOutputFully) {
		this.replicatesOutputFully = replicatesOutputFully;
	}
	
	/**
	 * Cache paths and cache objects are read back by insertion index. An index past what was added
	 * throws IndexOutOfBoundsException.
	 */
	private ArrayList<DPath> dCacheFilePaths = new ArrayList<DPath>();

	public void addCacheFilePath(DPath dPath) {
		dCacheFilePaths.add(dPath);
	}

	public DPath getCacheFilePath(int index) {
		return dCacheFilePaths.get(index);
	}
	
	private ArrayList<Serializable> cacheObjs = new ArrayList<Serializable>();
	
	public void addCacheObject(Serializable cacheObj) {
		cacheObjs.add(cacheObj);
	}
	
	public Serializable getCacheObject(int index) {
		return cacheObjs.get(index);
	}
	
	public Class<? extends RecordReader<?, ?>> clsRecordReader = LineRecordReader.class;

	public void setRecordReaderClass(Class<? extends RecordReader<?, ?>> cls) {
		clsRecordReader = cls;
	}

	public RecordReader<?, ?> createRecordReader(DaemonContext daemonContext, JobContext jobContext,
			InputSplit inputSplit) {
		// The daemon context, job context and split are handed to ReflectionUtil.newInstance along
		// with the reader class.
		return ReflectionUtil.newInstance(clsRecordReader,daemonContext,jobContext,inputSplit);
	}
	
	private Class<? extends RecordWriter<?, ?>> clsRecordWriter = LineRecordWriter.class;

	public void setRecordWriterClass(Class<? extends RecordWriter<?, ?>> cls) {
		clsRecordWriter = cls;
	}

	public RecordWriter<?, ?> createRecordWriter(JobContext context, OutputStream os) {
		// The writer is built the same way, with the context and output stream passed along.
		return ReflectionUtil.newInstance(clsRecordWriter,context,os);
	}

	private Class<? extends Partitioner<?, ?>> clsPartitioner = HashPartitioner.class;
	/**
	 * Mapper, combiner and reducer have no default class and stay null until set.
	 */
	private Class<? extends Mapper<?, ?, ?, ?>> clsMapper;
	private Class<? extends Reducer<?, ?, ?, ?>> clsCombiner;
	private Class<? extends Reducer<?, ?, ?, ?>> clsReducer;
	private Class<?> clsMapOutputKey;
	private Class<? extends Writable> clsMapOutputValue;
	private Class<?> clsOutputKey;
	private Class<? extends Writable> clsOutputValue;

	public void setPartitionerClass(
			Class<? extends Partitioner<?, ?>> cls) {
		clsPartitioner = cls;
	}

	public Partitioner<?, ?> createPartitioner() {
		return ReflectionUtil.newInstance(clsPartitioner);
	}
	
	public void setMapperClass(
			Class<? extends Mapper<?, ?, ?, ?>> cls) {
		clsMapper = cls;
	}

	public Mapper<?, ?, ?, ?> createMapper() {
		return ReflectionUtil.newInstance(clsMapper);
	}
	
	public void setCombinerClass(
			Class<? extends Reducer<?, ?, ?, ?>> cls) {
		this.clsCombiner = cls;
	}
	
	/**
	 * Returns null when no combiner was set.
	 */
	public Class<? extends Reducer<?, ?, ?, ?>> getCombinerClass() {
		return clsCombiner;
	}

	public Reducer<?, ?, ?, ?> createCombiner() {
		return ReflectionUtil.newInstance(clsCombiner);
	}
	
	public void setReducerClass(
			Class<? extends Reducer<?, ?, ?, ?>> cls) {
		this.clsReducer = cls;
	}

	public Reducer<?, ?, ?, ?> createReducer() {
		return ReflectionUtil.newInstance(clsReducer);
	}
	
	public <K extends WritableComparable<? super K>> void setMapOutputKeyClass(
			Class<K> cls) {
		this.clsMapOutputKey = cls;
	}

	@SuppressWarnings("unchecked")
	public <K extends WritableComparable<? super K>> Class<K> getMapOutputKeyClass() {
		// If only the output key class was set, map output uses that same class. With neither set,
		// this returns null.
		if ( clsMapOutputKey == null ) {
			return (Class<K>) clsOutputKey;
		} else {			
			return (Class<K>) clsMapOutputKey;
		}
	}
	
	public void setMapOutputValueClass(Class<? extends Writable> cls) {
		this.clsMapOutputValue = cls;
	}
	
	public Class<? extends Writable> getMapOutputValueClass() {
		// Same fallback as for keys: the final output value class is used when no map output value
		// class was set.
		if (clsMapOutputValue == null) {
			return clsOutputValue;
		} else {
			return clsMapOutputValue;
		}
	}
	
	public <K extends WritableComparable<? super K>> void setOutputKeyClass(
			Class<K> cls) {
		this.clsOutputKey = cls;
	}
	
	@SuppressWarnings("unchecked")
	public <K extends WritableComparable<? super K>>  Class<K> getOutputKeyClass() {		
		return (Class<K>) clsOutputKey;
	}
	
	public void setOutputValueClass(Class<? extends Writable> cls) {
		this.clsOutputValue = cls;
	}
	
	public Class<? extends Writable> getOutputValueClass() {
		return clsOutputValue;
	}
	
}
