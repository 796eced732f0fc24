/*
 * Runs MapReduce jobs on one node by sending the console's job command and reading the lines the
 * node prints. The tests run in name order because they share the static node and the input left
 * in its LFS: t1 and t5 write the word count's input, and the other jobs read whatever is there.
 * Each job is a nested JobRunner named by class. Most extend PrintingJob, whose listener logs
 * every output line with a prefix; printed collects those lines until the job's end line. Because
 * node.await reads the console in order, each test must await lines in the order they are printed.
 */
package com.jalvirel.mapreduce;

import static org.junit.Assert.assertEquals;

import com.cappuccino.log.Log;
import com.jalvirel.TestNode;
import com.jalvirel.environment.DPath;
import com.jalvirel.example.WordCount;
import com.jalvirel.fs.Dfs;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.EvenBytesSplitter;
import com.jalvirel.fs.splitter.PrefixedBytesSplitter;
import com.jalvirel.fs.splitter.Splitter;
import com.jalvirel.mapreduce.input.PrefixedImageRecordReader;
import com.jalvirel.mapreduce.job.IJobListener;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.writable.BytesWritable;
import com.jalvirel.mapreduce.writable.IntPairWritable;
import com.jalvirel.mapreduce.writable.LongWritable;
import com.jalvirel.mapreduce.writable.Text;
import com.jalvirel.util.ByteUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * MapReduce jobs on one node, each started by the console's job command. The later jobs read the
 * word count's input, which the first one puts into the DFS.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobTest {
	/**
	 * Started once for the whole class and stopped after the last test, so every test sees the
	 * state that the earlier tests left behind.
	 */
	private static TestNode node;

	@BeforeClass
	public static void startNode() throws Exception {
		// The node works in the directory "mapreduce"; t1 and t5 write their input under
		// mapreduce/LFS.
		node = TestNode.startFormatted("mapreduce");
	}

	@AfterClass
	public static void stopNode() {
		node.stop();
	}

	@Test
	public void t1_wordCountFromTheConsole() throws Exception {
		// two lines a split: "the", "fox" and "dog" are in both
		FileUtils.writeStringToFile(new File("mapreduce/LFS", WordCount.INPUT_FILE_NAME),
				"the quick brown fox\njumps over the lazy dog\nthe dog barks\nfox and dog\n", StandardCharsets.UTF_8);
		node.send("job " + WordCount.class.getName());
		// These awaits must keep this order: each await resumes after the line the previous one
		// matched.
		node.await("TaskTracker 시작 : WordCount_job_");
		node.await("Mapper 시작 : WordCount_job_");
		node.await("^I Job ID : ");
		node.await("Reducer 시작 : WordCount_job_");
		// the output goes where the job set it
		node.await("DWriter : /WordCount/output_0 ");
		// The sorted counts trace from the four lines: "the" occurs once, twice and once again,
		// for 3; "dog" once and twice, for 3; "fox" twice.
		assertEquals(Arrays.asList("and\t1", "barks\t1", "brown\t1", "dog\t3", "fox\t2", "jumps\t1", "lazy\t1",
				"over\t1", "quick\t1", "the\t3"), printed("단어 개수 : ", "WordCount 완료"));
	}

	@Test
	public void t2_eachIterationMapsAndReducesTheInputAgain() {
		// Worked: the (2,1) images hold bytes 1,2 and 3,4, so the sum is (3+7)×30 = 300; the (1,1)
		// image holds 5, so 5×30 = 150. Iteration 0 and iteration 1 print the same lines.
		node.send("job " + ImageJob.class.getName());
		// reducer task 1 (after the one mapper); (1,1) gives 32, (2,1) 63; sums x3 (cache file 1) x10
		assertEquals(Arrays.asList("0 1:32\t150", "0 1:63\t300", "1 1:32\t150", "1 1:63\t300"),
				printed("ImageJob # ", "ImageJob 끝 : 출력 1"));
	}

	@Test
	public void t3_theReducerGetsWhatTheCombinerEmits() {
		// one value a key from each map task that saw it
		node.send("job " + CombinedValueCount.class.getName());
		// The first split holds "the" twice and "dog" once; the second holds "the" once and "dog"
		// twice. After combining, each word has one value per split, so the count is 2.
		assertEquals(Arrays.asList("and\t1", "barks\t1", "brown\t1", "dog\t2", "fox\t2", "jumps\t1", "lazy\t1",
				"over\t1", "quick\t1", "the\t2"), printed("CombinedValueCount # 0 ", "CombinedValueCount 끝 : 출력 1"));
		// nothing left after combining: no reducer runs and the job ends without output
		node.send("job " + EmptyCombine.class.getName());
		// An empty list means no "#" line appeared before the end line.
		assertEquals(Arrays.asList(), printed("EmptyCombine # 0 ", "EmptyCombine 끝 : 출력 0"));
		node.await("^D Job 종료");
	}

	@Test
	public void t4_aMissingInputEndsTheJobWithItsError() {
		node.send("job " + MissingInput.class.getName());
		// the job tracker prints the error and the job's thread ends, in either order
		String error = "Job 초기화 실패 : .*입력 파일이 없습니다", end = "^D Job 종료";
		// The first await matches whichever line comes first. The second then waits for the other
		// one, which has not yet been read.
		node.await(node.await(error + "|" + end).startsWith("D Job") ? error : end);
	}

	@Test
	public void t5_oneLineIsNotCutThoughTheSlotsAreMore() throws Exception {
		// one line, two slots: the first slot gets nothing, and "alpha" stays whole
		FileUtils.writeStringToFile(new File("mapreduce/LFS", WordCount.INPUT_FILE_NAME),
				"alpha beta gamma delta alpha\n", StandardCharsets.UTF_8);
		node.send("job " + WordCount.class.getName());
		// "alpha" is counted as 2 and no fragment of a word appears, so the single line was read
		// by one map task whole.
		assertEquals(Arrays.asList("alpha\t2", "beta\t1", "delta\t1", "gamma\t1"), printed("단어 개수 : ", "WordCount 완료"));
	}

	@Test
	public void t6_aJobIsAskedForItsStatusEveryFiveSeconds() {
		// the reducer takes six seconds
		node.send("job " + SlowJob.class.getName());
		// The reducer's six-second sleep keeps the job running past five seconds, so at least one
		// status request is logged.
		node.await("JOB_TRACKER :: REQ_JOB_STATUS");
		node.await("SlowJob 끝 : 출력 1");
		node.await("^D Job 종료");
	}

	@Test
	public void t7_aFailedTaskEndsTheJob() {
		// the failed task's status is printed and the job's thread ends, in either order
		String end = "^D Job 종료";
		node.send("job " + FailingMap.class.getName());
		String failed = "MAP_0_\\d+ : FAILED";
		// Same either-order wait as in t4; MAP_0_ matches the failed map task's status line.
		node.await(node.await(failed + "|" + end).startsWith("D Job") ? failed : end);
		node.send("job " + FailingReduce.class.getName());
		failed = "REDUCE_0_\\d+ : FAILED";
		node.await(node.await(failed + "|" + end).startsWith("D Job") ? failed : end);
	}

	/** The lines printed after prefix, until a line with end. */
	private static List<String> printed(String prefix, String end) {
		List<String> lines = new ArrayList<>();
		while (true) {
			// The prefix and end are quoted, so characters such as "#" or " : " match literally
			// and not as regex syntax.
			String line = node.await(Pattern.quote(prefix) + "|" + Pattern.quote(end));
			if (line.contains(end))
				return lines;
			// Keeps only the text after the prefix. For example, "I 단어 개수 : dog\t3" gives
			// "dog\t3".
			lines.add(line.substring(line.indexOf(prefix) + prefix.length()));
		}
	}

	/** A job on the word count's input; prints each iteration's output, then how many files there were. */
	public abstract static class PrintingJob extends JobRunner {
		PrintingJob(String simpleName) {
			super(simpleName);
		}

		@Override
		public void onDistributeInput() {
		}

		Job createJob() {
			// The listener closes over simpleName and daemonContext. Each job built here gets its
			// own iteration counter.
			Job job = (Job) daemonContext.createInitMsgHandler(Job.class, simpleName, new IJobListener() {
				private int cntIteration;

				@Override
				public void beforeJob() {
				}

				@Override
				public void afterIteration(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
					// Each output file is read whole from the DFS and logged line by line, as
					// "ImageJob # 0 1:32\t150".
					for (DPath dOutputFilePath : dOutputFilePaths)
						for (String line : new String(Dfs.get(daemonContext).read(dOutputFilePath), StandardCharsets.UTF_8).split("\n"))
							Log.i(simpleName + " # " + cntIteration + " " + line);
					// Counts afterIteration calls, so the first iteration's lines carry 0 and the
					// second's carry 1.
					cntIteration++;
				}

				@Override
				public void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
					Log.i(simpleName + " 끝 : 출력 " + dOutputFilePaths.size());
				}
			});
			// The defaults are the word count's input and mapper, with Text/LongWritable output.
			// Subclasses override only the parts they change.
			job.setInputFilePath(DFS_INPUT_DIR_NAME, WordCount.INPUT_FILE_NAME);
			job.setMapperClass(WordCount.TokenMapper.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(LongWritable.class);
			return job;
		}

		void write(byte[] data, DPath dPath, Class<? extends Splitter> clsSplitter) {
			DWriter dw = (DWriter) daemonContext.createMsgHandler(DWriter.class);
			// waitForCompletion blocks, so each write ends before the next one starts.
			dw.start(data, dPath, clsSplitter, 1);
			dw.waitForCompletion();
		}
	}

	/** Two iterations over a prefixed image file, with cache files and a cache object. */
	public static class ImageJob extends PrintingJob {
		public ImageJob() {
			super("ImageJob");
		}

		@Override
		public void onDistributeInput() {
			// Three records of 14, 13 and 14 bytes are concatenated into one file.
			// PrefixedBytesSplitter is given the whole file.
			write(ByteUtil.bytesConcat(image(2, 1, 1, 2), ByteUtil.bytesConcat(image(1, 1, 5), image(2, 1, 3, 4))),
					DPath.createDPath(DFS_INPUT_DIR_NAME, "images"), PrefixedBytesSplitter.class);
			write("0".getBytes(), DPath.createDPath("cache", "0"), EvenBytesSplitter.class);
			write("3".getBytes(), DPath.createDPath("cache", "1"), EvenBytesSplitter.class);
		}

		/** size (of width, height and data), width, height, data */
		private static byte[] image(int width, int height, int... data) {
			byte[] bytes = new byte[data.length];
			for (int i = 0; i < data.length; i++)
				bytes[i] = (byte) data[i];
			// The size counts the two 4-byte ints plus the data. For image(2, 1, 1, 2) that is 8 +
			// 2 = 10, and the record is 4 + 10 = 14 bytes.
			byte[] meta = ByteUtil.bytesConcat(ByteUtil.intToBytes(8 + data.length),
					ByteUtil.bytesConcat(ByteUtil.intToBytes(width), ByteUtil.intToBytes(height)));
			return ByteUtil.bytesConcat(meta, bytes);
		}

		@Override
		public void onStartJob() {
			Job job = createJob();
			job.setInputFilePath(DFS_INPUT_DIR_NAME, "images");
			job.setRecordReaderClass(PrefixedImageRecordReader.class);
			job.addCacheFilePath("cache", "0");
			job.addCacheFilePath("cache", "1");
			job.addCacheObject(10L);
			job.setMapperClass(ImageMapper.class);
			job.setReducerClass(PairSumReducer.class);
			job.setMapOutputKeyClass(IntPairWritable.class);
			job.start(2);
		}
	}

	/** (size, sum of the bytes x the number in cache file 1 x cache object 0) */
	public static class ImageMapper extends Mapper<IntPairWritable, BytesWritable, IntPairWritable, LongWritable> {
		/**
		 * Set once per task in setup and applied to every record: 3 from cache file 1 times the
		 * cache object 10 gives 30.
		 */
		private long factor;
		private final LongWritable sum = new LongWritable();

		@Override
		protected void setup(Context context) {
			// Index 1 is the second path added, "cache/1", which holds the text "3".
			String number = new String(Dfs.get(context.getDaemonContext()).read(context.getCacheFilePath(1)), StandardCharsets.UTF_8);
			factor = Long.parseLong(number) * (Long) context.getCacheObject(0);
		}

		@Override
		protected void map(IntPairWritable key, BytesWritable value, Context context) throws java.io.IOException, InterruptedException {
			long bytes = 0;
			// Only the first getLength bytes are summed, as signed Java bytes.
			for (int i = 0; i < value.getLength(); i++)
				bytes += value.getBytes()[i];
			sum.set(bytes * factor);
			context.write(key, sum);
		}
	}

	/** (task index:31 x width + height, sum) */
	public static class PairSumReducer extends Reducer<IntPairWritable, LongWritable, Text, LongWritable> {
		@Override
		protected void reduce(IntPairWritable key, Iterable<LongWritable> values, Context context) throws java.io.IOException, InterruptedException {
			long sum = 0;
			for (LongWritable value : values)
				sum += value.get();
			// The key's hashCode is printed: (1,1) gives 32 and (2,1) gives 63, after the task
			// index, 1 here.
			context.write(new Text(taskIdx + ":" + key.hashCode()), new LongWritable(sum));
		}
	}

	public static class CombinedValueCount extends PrintingJob {
		public CombinedValueCount() {
			super("CombinedValueCount");
		}

		@Override
		public void onStartJob() {
			Job job = createJob();
			job.setCombinerClass(WordCount.SumReducer.class);
			job.setReducerClass(ValueCounter.class);
			job.start();
		}
	}

	/** (word, how many values came for it) */
	public static class ValueCounter extends Reducer<Text, LongWritable, Text, LongWritable> {
		@Override
		protected void reduce(Text key, Iterable<LongWritable> values, Context context) throws java.io.IOException, InterruptedException {
			long count = 0;
			// The values are only counted, never read, so after the combiner this is the number of
			// map tasks that emitted the word.
			for (LongWritable value : values)
				count++;
			context.write(key, new LongWritable(count));
		}
	}

	public static class EmptyCombine extends PrintingJob {
		public EmptyCombine() {
			super("EmptyCombine");
		}

		@Override
		public void onStartJob() {
			Job job = createJob();
			job.setCombinerClass(Dropper.class);
			job.setReducerClass(WordCount.SumReducer.class);
			job.start();
		}
	}

	/**
	 * Writes nothing, so every key is dropped at the combine step and the reducer has no input.
	 */
	public static class Dropper extends Reducer<Text, LongWritable, Text, LongWritable> {
		@Override
		protected void reduce(Text key, Iterable<LongWritable> values, Context context) {
		}
	}

	public static class SlowJob extends PrintingJob {
		public SlowJob() {
			super("SlowJob");
		}

		@Override
		public void onStartJob() {
			Job job = createJob();
			job.setReducerClass(SlowSumReducer.class);
			job.start();
		}
	}

	public static class SlowSumReducer extends WordCount.SumReducer {
		@Override
		protected void setup(Context context) throws InterruptedException {
			// The sleep is in setup, so it runs once per reduce task, before any key is reduced.
			Thread.sleep(6000);
		}
	}

	public static class FailingMap extends PrintingJob {
		public FailingMap() {
			super("FailingMap");
		}

		@Override
		public void onStartJob() {
			Job job = createJob();
			job.setMapperClass(ThrowingMapper.class);
			job.setReducerClass(WordCount.SumReducer.class);
			job.start();
		}
	}

	public static class ThrowingMapper extends Mapper<LongWritable, Text, Text, LongWritable> {
		@Override
		protected void map(LongWritable key, Text value, Context context) throws java.io.IOException {
			// Throws on the first record, so the map task fails and its FAILED status ends the
			// job.
			throw new java.io.IOException("map : " + value);
		}
	}

	public static class FailingReduce extends PrintingJob {
		public FailingReduce() {
			super("FailingReduce");
		}

		@Override
		public void onStartJob() {
			Job job = createJob();
			job.setReducerClass(ThrowingReducer.class);
			job.start();
		}
	}

	public static class ThrowingReducer extends Reducer<Text, LongWritable, Text, LongWritable> {
		@Override
		protected void reduce(Text key, Iterable<LongWritable> values, Context context) throws java.io.IOException {
			throw new java.io.IOException("reduce : " + key);
		}
	}

	public static class MissingInput extends PrintingJob {
		public MissingInput() {
			super("MissingInput");
		}

		@Override
		public void onStartJob() {
			Job job = createJob();
			// No file named "missing" is written anywhere, so job initialisation reports that the
			// input file does not exist.
			job.setInputFilePath(DFS_INPUT_DIR_NAME, "missing");
			job.setReducerClass(WordCount.SumReducer.class);
			job.start();
		}
	}
}
