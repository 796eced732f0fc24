/*
 * Tests that waitForCompletion returns when onRunning throws, and that after stop() it still waits
 * for the result; each timeout fails a hanging wait.
 */
package com.jalvirel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HandyThreadTest {
	@Test(timeout = 10000)
	public void aRuntimeExceptionStillEndsTheWaitForCompletion() {
		HandyThread thread = new HandyThread("failing") {
			@Override
			protected void onRunning() {
				throw new IllegalStateException("boom");
			}
		};
		thread.start();
		// The exception ends onRunning before any result is set, so the wait must return null.
		assertNull(thread.waitForCompletion());
	}

	@Test(timeout = 10000)
	public void waitForCompletionAfterStopWaitsForTheResult() {
		HandyThread thread = new HandyThread("stopped") {
			@Override
			protected void onRunning() throws InterruptedException {
				while (isAlive())
					Thread.sleep(10);
				// The delay sets the result well after stop(), so getting "done" proves the wait
				// outlasts stopping.
				Thread.sleep(100);
				setCompletionResult("done");
			}
		};
		thread.start();
		thread.waitForStart();
		thread.stop();
		assertEquals("done", thread.waitForCompletion());
	}
}
