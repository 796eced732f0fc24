/*
 * Stoppable is the stop contract; safeStop calls stop only when the target is not null.
 */
package com.jalvirel.util;

public class StopUtil {
	public static interface Stoppable {
		public void stop();
	}
	public static void safeStop(Stoppable s) {
		if (s != null) s.stop();
	}
}
