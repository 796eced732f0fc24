/*
 * Defines a word-count job in two stages: onDistributeInput copies the local input file into the
 * DFS input directory, and onStartJob configures and starts a Job whose listener, once the job
 * ends, copies each output file back to local storage and logs its lines. TokenMapper emits (word,
 * 1) for each token, and SumReducer adds the counts for each word, serving as both combiner and
 * reducer.
 */
package com.jalvirel.example;

import com.cappuccino.log.Log;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Lfs;
import com.jalvirel.fs.operator.DReader;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.LineSplitter;
import com.jalvirel.mapreduce.Mapper;
import com.jalvirel.mapreduce.Reducer;
import com.jalvirel.mapreduce.job.IJobListener;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.mapreduce.job.status.JobStatus;
import com.jalvirel.mapreduce.writable.LongWritable;
import com.jalvirel.mapreduce.writable.Text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * 단어 세기 예제 : LFS 의 wordcount.txt 를 DFS 의 /input/wordcount.txt 로 올리고, 단어마다 개수를 센다.
 * <p>
 * 콘솔에서 : job com.jalvirel.example.WordCount
 */
public class WordCount extends JobRunner {

	public static final String INPUT_FILE_NAME = "wordcount.txt";

	public WordCount() {
		super("WordCount");
	}

	/**
	 * LFS 의 입력 파일을 줄 단위로 잘라 DFS 에 쓴다
	 */
	@Override
	public void onDistributeInput() {
		DWriter dw = (DWriter) daemonContext.createMsgHandler(DWriter.class);
		dw.start(LPath.createLPath(INPUT_FILE_NAME), DPath.createDPath(DFS_INPUT_DIR_NAME, INPUT_FILE_NAME),
				LineSplitter.class, 2);
		// The method returns only after waitForCompletion does, so the input is written before
		// onDistributeInput finishes.
		dw.waitForCompletion();
	}

	@Override
	public void onStartJob() {
		Job job = (Job) daemonContext.createInitMsgHandler(Job.class, simpleName, new IJobListener() {
			@Override
			public void beforeJob() {
			}

			@Override
			public void afterIteration(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
			}

			@Override
			public void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths) {
				// 결과 파일을 LFS 로 읽어와 한 줄씩 출력
				for (DPath dOutputFilePath : dOutputFilePaths) {
					// The local copy is named from the job name and the output file name, for
					// example WordCount_ followed by that file name.
					LPath lPath = LPath.createLPath(simpleName + "_" + dOutputFilePath.getFileName());
					DReader dr = (DReader) daemonContext.createMsgHandler(DReader.class);
					dr.start(dOutputFilePath, lPath);
					dr.waitForCompletion();
					for (String line : new String(Lfs.get().read(lPath), StandardCharsets.UTF_8).split("\n")) {
						Log.i("단어 개수 : " + line);
					}
				}
				Log.i(simpleName + " 완료");
			}
		});
		job.setInputFilePath(DFS_INPUT_DIR_NAME, INPUT_FILE_NAME);
		job.setOutputFilePath(simpleName);
		job.setMapperClass(TokenMapper.class);
		// Summing is associative, so SumReducer can run as a combiner on partial groups: counts of
		// 3 and 2 for one word from two combines still reduce to 5.
		job.setCombinerClass(SumReducer.class);
		job.setReducerClass(SumReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(LongWritable.class);
		job.start();
	}

	/**
	 * 줄의 단어마다 (단어, 1)
	 */
	public static class TokenMapper extends Mapper<LongWritable, Text, Text, LongWritable> {
		private final Text word = new Text();
		private final LongWritable one = new LongWritable(1);

		@Override
		protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			// A line that starts with whitespace splits into an empty first token, e.g. "  a b a"
			// gives ["", "a", "b", "a"], so the empty one is skipped and (a,1), (b,1), (a,1) are
			// written.
			for (String token : value.toString().split("\\s+")) {
				if (token.isEmpty())
					continue;
				// The same word and one objects are passed on every write; only the word's content
				// changes from token to token.
				word.set(token);
				context.write(word, one);
			}
		}
	}

	/**
	 * 단어마다 개수를 더한다 (combiner 로도 쓴다)
	 */
	public static class SumReducer extends Reducer<Text, LongWritable, Text, LongWritable> {
		private final LongWritable sum = new LongWritable();

		@Override
		protected void reduce(Text key, Iterable<LongWritable> values, Context context) throws IOException, InterruptedException {
			long count = 0;
			for (LongWritable value : values) {
				count += value.get();
			}
			sum.set(count);
			context.write(key, sum);
		}
	}
}
