package com.jalvirel.base.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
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
		try (DatagramSocket taken = new DatagramSocket(12345)) {
			startAndStop("console-exit-taken");
		}
	}

	private static void startAndStop(String appName) throws Exception {
		File out = File.createTempFile("console", ".txt");
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djalvirel.discovery.addr=127.0.0.1", "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
				ConsoleMain.class.getName(), appName)
				.redirectErrorStream(true).redirectOutput(out).start();
		process.getOutputStream().write("start\nstop\n".getBytes());
		process.getOutputStream().flush();
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		String output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		process.destroyForcibly();
		assertTrue("still running:\n" + output, ended);
		assertEquals(0, process.exitValue());
		assertTrue(output.contains("DaemonContext 종료"));
	}
}
