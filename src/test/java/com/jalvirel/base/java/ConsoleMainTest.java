/*
 * One TestNode in this JVM takes console commands from t1 to t8. NAME_ASCENDING fixes that order,
 * because each step uses the state the one before left. The node is built before all tests and
 * stopped after them.
 */
package com.jalvirel.base.java;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvirel.TestNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The console's commands on one node, in the order a user types them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleMainTest {
	private static TestNode node;

	@BeforeClass
	public static void startConsole() throws Exception {
		node = new TestNode("console");
	}

	@AfterClass
	public static void stopConsole() {
		node.stop();
	}

	@Test
	public void t1_onlyStartIsAcceptedOutsideAGroup() {
		// Before start, a command other than start gets the start-first reply.
		node.send("group");
		node.await("start 명령어를 먼저 입력하세요");
	}

	@Test
	public void t2_startMakesThisNodeMasterOfItself() {
		node.send("start");
		// the NameNode runs only on the master
		node.await("NameNode 시작");
	}

	@Test
	public void t3_groupPrintsTheGroup() {
		// The whole line must be I, the loopback address and a port, spaces, then Master.
		assertTrue(node.repeatUntil("group", "Master").matches("I 127\\.0\\.0\\.1:\\d+\\s+Master"));
	}

	@Test
	public void t4_formatInitializesTheDfs() {
		node.send("dfs -format");
		node.await("포맷 완료");
	}

	@Test
	public void t5_listPrintsTheTree() {
		// ^ anchors the match at the start of a printed line. repeatUntil resends, because the
		// tree comes a moment after the format.
		node.repeatUntil("dfs -ls", "^I DIR  : /");
	}

	@Test
	public void t6_notifyReachesTheInterface() {
		node.send("notify hello");
		node.await("알림 \\(master : true\\) : hello");
	}

	@Test
	public void t7_unknownCommandIsReported() {
		node.send("frobnicate");
		assertTrue(node.await("알 수 없는 명령어").contains("frobnicate"));
	}

	@Test
	public void t8_anotherClientMadeWhileTheDaemonRunsIsNotBound() {
		// While the daemon flag is set, a second client built in the same JVM reports itself as
		// not bound.
		assertTrue(DaemonThread.isRunning);
		assertFalse(new DaemonClientThread(null).isBound());
	}
}
