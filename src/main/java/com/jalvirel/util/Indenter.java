/*
 * Builds an indent of indentLevel copies of DEFAULT_INDENT; level 2 gives four spaces, and zero or
 * less gives an empty string.
 */
package com.jalvirel.util;

public class Indenter {
	public static String DEFAULT_INDENT = "  ";
	public static String create(int indentLevel) {
		String indent = "";
		for (int i = 0; i < indentLevel; i++) {
			indent += DEFAULT_INDENT;
		}
		return indent;		
	}
}
