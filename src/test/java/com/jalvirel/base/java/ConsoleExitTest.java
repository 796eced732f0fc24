/*
 * Runs ConsoleMain in a child JVM on this test's classpath and checks that stop ends it within 60
 * seconds, with exit code 0 and "DaemonContext 종료" in its output. There are three cases: a plain
 * start and stop, port 12345 held by this test, and stop sent while a join is under way. The
 * child's output goes to a temp file. In the join case the test also polls that file to order its
 * own steps after the child's.
 */
package com.jalvirel.base.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvirel.util.ByteUtil;

import java.io.DataInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The program as the README starts it: a JVM of its own, ended by stop.
 */
public class ConsoleExitTest {
	@Test
	public void stopEndsTheProgram() throws Exception {
		startAndStop("console-exit");
	}

	@Test
	public void stopEndsTheProgramWhenAnotherProgramHoldsTheDiscoveryPort() throws Exception {
		// The UDP socket stays open for the whole run, so the child cannot bind port 12345.
		try (DatagramSocket taken = new DatagramSocket(12345)) {
			startAndStop("console-exit-taken");
		}
	}

	/**
	 * The test answers the node's discovery in place of its own server, and holds the connection
	 * response until stop has begun: the join ends only after the daemon has started to stop.
	 */
	@Test
	public void stopEndsTheProgramWhileAJoinIsUnderWay() throws Exception {
		try (DatagramSocket discovery = new DatagramSocket(12345); ServerSocket server = new ServerSocket(0)) {
			// With these timeouts, a request that never comes fails the test after 30 s instead of
			// hanging it.
			discovery.setSoTimeout(30000);
			server.setSoTimeout(30000);
			File out = File.createTempFile("console", ".txt");
			Process process = start("console-exit-join", out, "start\n");
			// The request is read into four bytes, and its contents are not checked.
			DatagramPacket request = new DatagramPacket(new byte[4], 4);
			discovery.receive(request);
			// 1 = discovery response from this device, with the connection port
			byte[] response = ByteUtil.bytesConcat(ByteUtil.intToBytes(1), ByteUtil.intToBytes(server.getLocalPort()));
			discovery.send(new DatagramPacket(response, response.length, request.getSocketAddress()));
			try (Socket connection = server.accept()) {
				// The node's 12-byte connection request is read in full before stop is sent.
				new DataInputStream(connection.getInputStream()).readFully(new byte[12]);
				process.getOutputStream().write("stop\n".getBytes());
				process.getOutputStream().flush();
				// Polls the output until the daemon's unbind is done. The extra second lets stop
				// go further before the reply arrives.
				while (!new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("unbindThread() 완료"))
					Thread.sleep(100);
				Thread.sleep(1000);
				// 4 = connection accepted
				connection.getOutputStream().write(ByteUtil.bytesConcat(ByteUtil.intToBytes(4), ByteUtil.longToBytes(0)));
				awaitEnd(process, out);
			}
		}
	}

	private static Process start(String appName, File out, String commands) throws Exception {
		// jalvirel.discovery.addr sends discovery to loopback, where the join test's socket on
		// 12345 receives it. file.encoding makes the output UTF-8, matching how the file is read
		// back.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djalvirel.discovery.addr=127.0.0.1", "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
				ConsoleMain.class.getName(), appName)
				.redirectErrorStream(true).redirectOutput(out).start();
		// The commands reach the child's standard input in one write.
		process.getOutputStream().write(commands.getBytes());
		process.getOutputStream().flush();
		return process;
	}

	private static void startAndStop(String appName) throws Exception {
		File out = File.createTempFile("console", ".txt");
		awaitEnd(start(appName, out, "start\nstop\n"), out);
	}

	private static void awaitEnd(Process process, File out) throws Exception {
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		String output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		// The child is destroyed even when it has ended, and before the asserts, so a failing test
		// leaves no process behind.
		process.destroyForcibly();
		assertTrue("still running:\n" + output, ended);
		assertEquals(0, process.exitValue());
		assertTrue(output.contains("DaemonContext 종료"));
	}
}
