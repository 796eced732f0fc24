/*
 * Runs a console node: main picks the application name and starts the inherited thread,
 * parseCommand turns one command line into daemon requests, and the on... callbacks log what the
 * running job reports back. For the job and etc commands, the class name is loaded and
 * instantiated by reflection, cast to JobRunner and handed to sendMsgToDaemon; job sends that same
 * instance twice, first for input distribution and then for the job start.
 */
package com.jalvirel.base.java;

import com.cappuccino.log.Log;
import com.jalvirel.base.IDemoInitializer;
import com.jalvirel.base.IInterface;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.message.internal.DaemonMsgType;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.ReflectionUtil;

import java.util.Arrays;

/**
 * 콘솔 노드의 시작점. 명령어는 표준입력에서 읽는다.
 * <p>
 * 사용법 : ConsoleMain [application directory name]
 */
public class ConsoleMain extends InitInterfaceThread {

	public static final String DEFAULT_APPLICATION_NAME = "jalvirel";

	public ConsoleMain(String applicationName) {
		// The initializer is empty, so nothing is prepared on the interface before the inherited
		// thread runs.
		super(applicationName, new IDemoInitializer() {
			@Override
			public void initialize(IInterface iface) {
				// 준비할 것 없음
			}
		});
	}

	public static void main(String[] args) {
		new ConsoleMain(args.length > 0 ? args[0] : DEFAULT_APPLICATION_NAME).start();
	}

	/**
	 * notify &lt;text&gt; / job &lt;JobRunner class&gt; / etc &lt;JobRunner class&gt;
	 */
	@Override
	protected void parseCommand(String command) {
		// Splitting with a limit of 2 keeps the rest of the line as one argument: "notify hello
		// world" gives ["notify", "hello world"], while a bare "notify" or an empty line gives a
		// single token and ends in the unknown-command log.
		String[] tokens = command.trim().split("\\s+", 2);
		try {
			if (tokens[0].equals("notify") && tokens.length == 2) {
				sendMsgToDaemon(DaemonMsgType.REQ_NOTIFY_ALL_CLIENTS, tokens[1]);
			} else if (tokens[0].equals("job") && tokens.length == 2) {
				JobRunner jobRunner = createJobRunner(tokens[1]);
				// The input request goes out before the start request, and both carry the same
				// JobRunner instance.
				sendMsgToDaemon(DaemonMsgType.REQ_DISTRIBUTE_INPUT, jobRunner);
				sendMsgToDaemon(DaemonMsgType.REQ_START_JOB, jobRunner);
			} else if (tokens[0].equals("etc") && tokens.length == 2) {
				sendMsgToDaemon(DaemonMsgType.REQ_RUN_ETC, createJobRunner(tokens[1]));
			} else {
				Log.i("알 수 없는 명령어 : " + command);
			}
		} catch (ClassNotFoundException | ClassCastException e) {
			// The cast in createJobRunner throws ClassCastException when the named class exists
			// but is not a JobRunner.
			Log.e("JobRunner 클래스가 아님 : " + tokens[1]);
		}
	}

	private JobRunner createJobRunner(String className) throws ClassNotFoundException {
		return (JobRunner) ReflectionUtil.newInstance(Class.forName(className));
	}

	@Override
	public void onJobStatusUpdated(String jobStatus) {
		Log.i(jobStatus);
	}

	@Override
	public void onInterfaceNotified(boolean amIMaster, byte[] data) {
		// The payload is Java-deserialized before logging, so bytes that are not a serialized
		// object end in a RuntimeException from ByteUtil.deserialize.
		Log.i("알림 (master : " + amIMaster + ") : " + ByteUtil.deserialize(data));
	}

	@Override
	public void onTaskTrackerStarted(String jobName, boolean amIMaster) {
		Log.i("TaskTracker 시작 : " + jobName + " (master : " + amIMaster + ")");
	}

	@Override
	public void onMapperStarted(String jobName, boolean amIMaster) {
		Log.i("Mapper 시작 : " + jobName + " (master : " + amIMaster + ")");
	}

	@Override
	public void onMapMethodProcessed(String jobName, Object[] params) {
		Log.i("map 처리 : " + jobName + " " + Arrays.toString(params));
	}

	@Override
	public void onReducerStarted(String jobName, boolean amIMaster) {
		Log.i("Reducer 시작 : " + jobName + " (master : " + amIMaster + ")");
	}

	@Override
	public void onReduceMethodProcessed(String jobName, Object[] params) {
		Log.i("reduce 처리 : " + jobName + " " + Arrays.toString(params));
	}

	@Override
	public void onTaskTrackerCompleted(String jobName, boolean amIMaster) {
		Log.i("TaskTracker 종료 : " + jobName + " (master : " + amIMaster + ")");
	}
}
