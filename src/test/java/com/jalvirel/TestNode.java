package com.jalvirel;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.java.ConsoleMain;
import com.jalvirel.mapreduce.job.JobRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * One console node in this JVM, started as ConsoleMain.main starts it: commands go to its standard
 * input, and what it prints is kept to wait on. One node a JVM (its ports and Environment are).
 */
public class TestNode {
	private static final ConsoleLines lines = new ConsoleLines();
	private static DaemonContext context;

	private final PrintStream stdin;

	/** Gives the test the daemon's context, as the daemon hands it to any JobRunner. */
	public static class ContextGrabber extends JobRunner {
		public ContextGrabber() {
			super("ContextGrabber");
		}

		@Override
		public void onRunEtc() {
			synchronized (lines.list) {
				context = daemonContext;
				lines.list.notifyAll();
			}
		}

		@Override
		public void onDistributeInput() {
		}

		@Override
		public void onStartJob() {
		}
	}

	/** Starts a node in the directory appName, joins its group of one and formats the DFS. */
	public static TestNode startFormatted(String appName) throws IOException {
		TestNode node = new TestNode(appName);
		node.send("start");
		node.await("NameNode 시작");
		node.repeatUntil("group", "Master");
		node.send("dfs -format");
		node.await("포맷 완료");
		return node;
	}

	public TestNode(String appName) throws IOException {
		PipedInputStream in = new PipedInputStream(1 << 16);
		stdin = new PrintStream(new PipedOutputStream(in), true, "UTF-8");
		System.setIn(in);
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			private final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();

			@Override
			public synchronized void write(int b) {
				out.write(b);
				if (b != '\n') {
					bytes.write(b);
					return;
				}
				lines.add(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				bytes.reset();
			}
		}, true, "UTF-8"));
		ConsoleMain.main(new String[] { appName });
	}

	/**
	 * Sends command until it prints a line matching regex, and returns that line: the console
	 * prints the last group or tree the daemon pushed, which comes a moment after the event.
	 */
	public String repeatUntil(String command, String regex) {
		for (int tries = 1;; tries++) {
			send(command);
			try {
				return await(regex, 1000);
			} catch (AssertionError e) {
				if (tries == 30)
					throw e;
			}
		}
	}

	public void send(String command) {
		stdin.println(command);
	}

	/** Waits for a line printed since the last await that matches regex (found anywhere in it). */
	public String await(String regex) {
		return await(regex, 30000);
	}

	public String await(String regex, long timeoutMs) {
		return lines.await(regex, timeoutMs);
	}

	/** The running daemon's context, through the console's etc command. */
	public DaemonContext context() {
		send("etc " + ContextGrabber.class.getName());
		long deadline = System.currentTimeMillis() + 30000;
		synchronized (lines.list) {
			while (context == null && System.currentTimeMillis() < deadline) {
				try {
					lines.list.wait(1000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return context;
	}

	/** Sends stop and waits until the console thread has ended. */
	public void stop() {
		send("stop");
		await("InitInterfaceThread 종료");
	}
}
