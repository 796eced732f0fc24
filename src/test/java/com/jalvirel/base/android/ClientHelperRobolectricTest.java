/*
 * Drives one app's ClientHelper against the real DaemonService through AppRig, with this machine
 * as a group of one. Binding follows the Activity: the helper unbinds on pause and binds again on
 * resume. Format and notify results come back as Helper callbacks. Two extra clients that bind
 * while the daemon's worker is blocked are both answered once the worker is freed. Each test ends
 * with rig.stop, which waits for the discovery port to be free so the next AppRig can start.
 */
package com.jalvirel.base.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.message.internal.DaemonMsgType;
import com.jalvirel.network.NetworkMode;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An Activity's ClientHelper and the real DaemonService, one group of one on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientHelperRobolectricTest {
	@Test
	public void daemonStartsBindsUnbindsOnPauseBindsOnResumeAndStops() {
		// The full cycle runs once for every network mode in one test, and rig.stop frees the
		// ports before the next mode starts.
		for (NetworkMode networkMode : NetworkMode.values()) {
			AppRig rig = new AppRig(networkMode).start();
			DaemonService daemon = rig.service.get();
			// clientMap holds one entry per bound client, so pause must empty it and resume must
			// fill it again.
			assertEquals(1, daemon.clientMap.size());

			rig.activity.pause();
			AppRig.await(() -> !rig.helper.isBound());
			assertTrue(daemon.clientMap.isEmpty());

			rig.activity.resume();
			AppRig.await(rig.helper::isBound);
			assertEquals(1, daemon.clientMap.size());
			rig.stop();
		}
	}

	@Test
	public void formatAndNotifyReachTheHelper() {
		AppRig rig = new AppRig(NetworkMode.WIFI).start();
		// The group list arrives a moment after start; formatting waits until it shows this node
		// as Master.
		AppRig.await(() -> String.valueOf(rig.helper.seen.get("groupList")).contains("Master"));

		rig.helper.format();
		AppRig.await(rig.helper::isDfsInitialized);
		assertTrue(((String) rig.await("dfsMap")).contains("DIR  : /"));

		rig.helper.sendMsgToDaemon(DaemonMsgType.REQ_NOTIFY_ALL_CLIENTS, "hello");
		assertEquals("hello", rig.await("notified"));
		rig.stop();
	}

	/**
	 * Static, so Busy reaches it from whichever thread the daemon runs it on. Once counted down,
	 * await returns at once, so it blocks only one time in this JVM.
	 */
	static final CountDownLatch busy = new CountDownLatch(1);

	/** Keeps the daemon's worker busy until the test lets it go. */
	public static class Busy extends JobRunner {
		public Busy() {
			super("Busy");
		}

		@Override
		public void onRunEtc() {
			try {
				busy.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onDistributeInput() {
		}

		@Override
		public void onStartJob() {
		}
	}

	@Test
	public void twoClientsBindingWhileTheDaemonIsBusyAreBothAnswered() {
		AppRig rig = new AppRig(NetworkMode.WIFI).start();
		// Busy holds the daemon's worker in onRunEtc until busy is counted down, so the two binds
		// below arrive while it is blocked.
		rig.helper.sendMsgToDaemon(DaemonMsgType.REQ_RUN_ETC, new Busy());
		ClientHelper first = new ClientHelper(rig.activity.get(), false, NetworkMode.WIFI);
		ClientHelper second = new ClientHelper(rig.activity.get(), false, NetworkMode.WIFI);
		// These helpers are not bound through the Activity, so each connection is given the
		// service's binder directly in place of bindService.
		first.serviceConnection.onServiceConnected(null, rig.service.get().onBind(null));
		second.serviceConnection.onServiceConnected(null, rig.service.get().onBind(null));
		// One pass of the main looper delivers the bind messages while the worker is still
		// blocked.
		AppRig.await(() -> true);
		busy.countDown();
		AppRig.await(() -> first.isBound() && second.isBound());
		rig.stop();
	}
}
