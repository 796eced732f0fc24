package com.jalvirel;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The lines a console node printed, kept to wait on; mark is where the next await starts.
 */
public class ConsoleLines {
	public final List<String> list = new ArrayList<>();
	public int mark;

	public void add(String line) {
		synchronized (list) {
			list.add(line);
			list.notifyAll();
		}
	}

	/** Waits for a line printed since the last await that matches regex (found anywhere in it). */
	public String await(String regex, long timeoutMs) {
		Pattern pattern = Pattern.compile(regex);
		long deadline = System.currentTimeMillis() + timeoutMs;
		synchronized (list) {
			while (true) {
				for (; mark < list.size(); mark++) {
					if (pattern.matcher(list.get(mark)).find())
						return list.get(mark++);
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					fail("no line matching " + regex);
				try {
					list.wait(left);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
}
