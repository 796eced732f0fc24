package com.cappuccino.log;

/**
 * Stand-in for the outside logging library com.cappuccino.log, which can't be had.
 * Prints one line a call on standard output: its level, then the message, indented two
 * spaces a level when a level is given. A call with no argument prints an empty line.
 */
public class Log {
	private static synchronized void print(String level, int indentLevel, Object msg) {
		StringBuilder line = new StringBuilder(level).append(' ');
		for (int i = 0; i < indentLevel; i++)
			line.append("  ");
		System.out.println(line.append(msg).toString());
	}

	private static synchronized void blank() {
		System.out.println();
	}

	public static void v() { blank(); }
	public static void v(Object msg) { print("V", 0, msg); }
	public static void v(int indentLevel, String msg) { print("V", indentLevel, msg); }

	public static void d() { blank(); }
	public static void d(Object msg) { print("D", 0, msg); }
	public static void d(int indentLevel, String msg) { print("D", indentLevel, msg); }

	public static void i() { blank(); }
	public static void i(Object msg) { print("I", 0, msg); }
	public static void i(int indentLevel, String msg) { print("I", indentLevel, msg); }

	public static void w() { blank(); }
	public static void w(Object msg) { print("W", 0, msg); }
	public static void w(int indentLevel, String msg) { print("W", indentLevel, msg); }

	public static void e() { blank(); }
	public static void e(Object msg) { print("E", 0, msg); }
	public static void e(int indentLevel, String msg) { print("E", indentLevel, msg); }
}
