package com.jalvirel.util;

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
		assertNull(thread.waitForCompletion());
	}
}
