package com.jalvirel.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cappuccino.log.Log;
import com.jalvirel.ConsoleLines;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.example.WordCount;
import com.jalvirel.fs.operator.DAppender;
import com.jalvirel.fs.operator.DDeleter;
import com.jalvirel.fs.operator.DReader;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.fs.splitter.EvenBytesSplitter;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.util.benchmark.Benchmark;
import com.jalvirel.util.benchmark.TransmissionRateMeasurer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two console nodes, each a JVM in a network namespace of its own joined by a veth pair, as two
 * devices on one network: the group, a word count, a copy that cannot be stored, a replicated file,
 * relocation and the master's take-over.
 */
public class TwoNodeTest {
	static final String TEXT = "two nodes share one file; each split lives on both of them.";
	static final String RUNNER = TwoNodeTest.class.getName() + "$";
	// "I 10.213.0.1:12346     Master" and "10.213.0.2:51182" in group; the host lines of dfs -ls
	static final Pattern GROUP = Pattern.compile("^(?:I )?10\\.213\\.0\\.(\\d):\\d+(?:\\s+(Master))?$");
	static final Pattern HOSTS = Pattern.compile("^[\\s,]+10\\.213\\.0\\.(\\d)()$");

	final String id = Long.toString(ProcessHandle.current().pid());
	final String[] ns = { "two-a-" + id, "two-b-" + id };
	final Node[] nodes = new Node[2];

	/** DFS operations for the console's etc command; each prints its result. */
	public static abstract class Op extends JobRunner {
		public Op() {
			super("Op");
		}

		@Override
		public void onDistributeInput() {
		}

		@Override
		public void onStartJob() {
		}
	}

	public static class Write extends Op {
		@Override
		public void onRunEtc() {
			DWriter dw = (DWriter) daemonContext.createMsgHandler(DWriter.class);
			dw.start(TEXT.getBytes(StandardCharsets.UTF_8), DPath.createDPath("two.txt"), 2, EvenBytesSplitter.class, 1);
			dw.waitForCompletion();
			Log.i("쓰기 완료");
		}
	}

	public static class Read extends Op {
		@Override
		public void onRunEtc() {
			DReader dr = (DReader) daemonContext.createMsgHandler(DReader.class);
			dr.start(DPath.createDPath("two.txt"), LPath.createLPath("two.txt"));
			dr.waitForCompletion();
			Log.i("읽기 : " + new String(Lfs.get().read(LPath.createLPath("two.txt")), StandardCharsets.UTF_8));
		}
	}

	public static class Delete extends Op {
		@Override
		public void onRunEtc() {
			DDeleter dd = (DDeleter) daemonContext.createMsgHandler(DDeleter.class);
			dd.start(DPath.createDPath("two.txt"));
			dd.waitForCompletion();
		}
	}

	/** Appends with factor 2 (this node's copy first), then deletes the file. */
	public static class AppendAndDelete extends Op {
		@Override
		public void onRunEtc() {
			DAppender da = (DAppender) daemonContext.createMsgHandler(DAppender.class);
			da.start(TEXT.getBytes(StandardCharsets.UTF_8), DPath.createDPath("append.txt"), 2, 1000, TEXT.length());
			da.waitForCompletion();
			DDeleter dd = (DDeleter) daemonContext.createMsgHandler(DDeleter.class);
			dd.start(DPath.createDPath("append.txt"));
			dd.waitForCompletion();
		}
	}

	public static class Measure extends Op {
		@Override
		public void onRunEtc() {
			TransmissionRateMeasurer trm = (TransmissionRateMeasurer) daemonContext.createMsgHandler(TransmissionRateMeasurer.class);
			trm.start(new byte[1 << 20]);
			Log.i("전송 1MB : " + trm.waitForCompletion() + "ms");
		}
	}

	public static class SocketRate extends Op {
		@Override
		public void onRunEtc() {
			Log.i("소켓 속도 : " + Benchmark.measureSocketTransmissionRate(daemonContext));
		}
	}

	/** A console node in namespace ns[i], working in twonode-i; its output kept line by line. */
	class Node {
		final Process process;
		final PrintStream stdin;
		final ConsoleLines console = new ConsoleLines();
		final List<String> lines = console.list;
		final File dfs;

		Node(int i) throws Exception {
			File target = new File(TwoNodeTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
			File dir = new File("twonode-" + i);
			dir.mkdirs();
			dfs = new File(dir, "app/DFS");
			String cp = target + "/classes:" + target + "/dependency/*:" + target + "/test-classes";
			process = new ProcessBuilder("ip", "netns", "exec", ns[i], System.getProperty("java.home") + "/bin/java",
					"-Dfile.encoding=UTF-8", "-Djalvirel.discovery.addr=10.213.0.255", "-cp", cp,
					"com.jalvirel.base.java.ConsoleMain", "app").directory(dir).redirectErrorStream(true).start();
			stdin = new PrintStream(process.getOutputStream(), true, "UTF-8");
			Thread reader = new Thread(() -> {
				// also kept in twonode-i/console.txt, to read after a failure
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
						PrintStream log = new PrintStream(new FileOutputStream(new File(dir, "console.txt"), true), true, "UTF-8")) {
					for (String line; (line = in.readLine()) != null;) {
						log.println(line);
						console.add(line);
					}
				} catch (Exception e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			stdin.println("start");
		}

		String await(String regex, long timeoutMs) {
			return console.await(regex, timeoutMs);
		}

		/** Sends command until the groups of pattern in the lines it prints, sorted, read expected. */
		void poll(String command, Pattern pattern, String expected, long timeoutMs) throws InterruptedException {
			List<String> found = null;
			int from = 0;
			for (long deadline = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < deadline;) {
				from = lines.size();
				stdin.println(command);
				Thread.sleep(500);
				found = new ArrayList<>();
				synchronized (lines) {
					for (String line : lines.subList(from, lines.size())) {
						Matcher m = pattern.matcher(line);
						if (m.find())
							found.add(m.group(1) + (m.group(2) == null ? "" : m.group(2)));
					}
				}
				Collections.sort(found);
				if (found.toString().equals(expected)) {
					console.mark = lines.size();
					return;
				}
			}
			assertEquals(command + " " + lines.subList(from, lines.size()), expected, String.valueOf(found));
		}

		void stop() throws InterruptedException {
			stdin.println("stop");
			assertTrue("still running", process.waitFor(20, TimeUnit.SECONDS));
		}

		List<String> splits() {
			List<String> names = new ArrayList<>(Arrays.asList(dfs.list()));
			names.remove("PARTIAL_DFS_METADATA");
			Collections.sort(names);
			return names;
		}
	}

	static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(String.join(" ", command) + ": " + out, 0, p.waitFor());
	}

	@Test
	public void groupDfsRelocationAndTakeOver() throws Exception {
		// two namespaces joined by a veth pair; made by the test, so it must run as root
		run("ip", "netns", "add", ns[0]);
		run("ip", "netns", "add", ns[1]);
		run("ip", "link", "add", "twa" + id, "netns", ns[0], "type", "veth", "peer", "name", "twb" + id, "netns", ns[1]);
		for (int i = 0; i < 2; i++) {
			String dev = (i == 0 ? "twa" : "twb") + id;
			run("ip", "-n", ns[i], "addr", "add", "10.213.0." + (i + 1) + "/24", "brd", "+", "dev", dev);
			run("ip", "-n", ns[i], "link", "set", dev, "up");
			run("ip", "-n", ns[i], "link", "set", "lo", "up");
			FileUtils.deleteDirectory(new File("twonode-" + i));
		}
		Node a = nodes[0] = new Node(0);
		a.await("NameNode 시작", 30000);
		Node b = nodes[1] = new Node(1);

		// the earlier node is master on both
		a.poll("group", GROUP, "[1Master, 2]", 20000);
		b.poll("group", GROUP, "[1Master, 2]", 20000);
		b.stdin.println("etc " + RUNNER + "Measure");
		b.await("전송 1MB : \\d+ms", 30000);
		// no server listens on the master: no rate
		b.stdin.println("etc " + RUNNER + "SocketRate");
		assertEquals("I 소켓 속도 : -1.0", b.await("소켓 속도 : ", 30000));

		// the word count of JobTest t1, its splits and map tasks on both nodes: the same counts
		a.stdin.println("dfs -format");
		a.await("포맷 완료", 30000);
		FileUtils.writeStringToFile(new File("twonode-0/app/LFS", WordCount.INPUT_FILE_NAME),
				"the quick brown fox\njumps over the lazy dog\nthe dog barks\nfox and dog\n", StandardCharsets.UTF_8);
		a.stdin.println("job " + WordCount.class.getName());
		a.await("Mapper 시작 : WordCount_job_", 30000);
		b.await("Mapper 시작 : WordCount_job_", 30000);
		List<String> counts = new ArrayList<>();
		for (String line; !(line = a.await("단어 개수 : |WordCount 완료", 60000)).contains("완료");)
			counts.add(line.substring(line.indexOf(" : ") + 3));
		assertEquals(Arrays.asList("and\t1", "barks\t1", "brown\t1", "dog\t3", "fox\t2", "jumps\t1", "lazy\t1",
				"over\t1", "quick\t1", "the\t3"), counts);

		// b cannot store its copy of an append (its metadata is a directory): a hands the failure
		// back to the appender and serves on; the file, left with no split, is still deleted
		File metadata = new File(b.dfs, "PARTIAL_DFS_METADATA");
		FileUtils.deleteQuietly(metadata);
		assertTrue(metadata.mkdir());
		a.stdin.println("etc " + RUNNER + "AppendAndDelete");
		a.await("RPC 실패 \\( 10\\.213\\.0\\.2 \\) : updateIntegrity 실패", 30000);
		a.await("append.txt 삭제 완료", 30000);

		// factor 2: each split on both nodes, read back on the other one, deleted from both
		a.stdin.println("dfs -format");
		a.await("포맷 완료", 30000);
		a.stdin.println("etc " + RUNNER + "Write");
		a.await("쓰기 완료", 30000);
		assertEquals(2, a.splits().size());
		assertEquals(a.splits(), b.splits());
		b.stdin.println("etc " + RUNNER + "Read");
		assertEquals("I 읽기 : " + TEXT, b.await("읽기 : ", 30000));
		b.stdin.println("etc " + RUNNER + "Delete");
		b.await("two.txt 삭제 완료", 30000);
		assertEquals("[][]", a.splits() + "" + b.splits());
		a.stdin.println("etc " + RUNNER + "Write");
		a.await("쓰기 완료", 30000);

		// b leaves and comes back in time: no relocation; it leaves again: relocation drops it
		b.stop();
		b = nodes[1] = new Node(1);
		a.poll("group", GROUP, "[1Master, 2]", 20000);
		long left = System.currentTimeMillis();
		b.stop();
		a.await("DRelocator 시작", 30000);
		assertTrue("relocation not cancelled", System.currentTimeMillis() - left >= 9000);
		a.poll("dfs -ls", HOSTS, "[1, 1]", 20000);

		// b comes back with its copies; then the master leaves and b takes over
		b = nodes[1] = new Node(1);
		a.poll("dfs -ls", HOSTS, "[1, 1, 2, 2]", 20000);
		b.poll("group", GROUP, "[1Master, 2]", 20000);
		a.stop();
		b.await("NameNode 시작", 30000);
		// the tree is rebuilt from b's answer alone, before b's relocation of a (10 s on)
		b.poll("dfs -ls", HOSTS, "[2, 2]", 8000);
		b.poll("group", GROUP, "[2Master]", 20000);
		b.stdin.println("etc " + RUNNER + "Read");
		assertEquals("I 읽기 : " + TEXT, b.await("읽기 : ", 30000));
	}

	@After
	public void cleanUp() throws Exception {
		for (Node node : nodes) {
			if (node != null)
				node.process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		for (String name : ns)
			new ProcessBuilder("ip", "netns", "del", name).start().waitFor(10, TimeUnit.SECONDS);
	}
}
