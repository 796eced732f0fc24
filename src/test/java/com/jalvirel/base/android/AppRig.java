package com.jalvirel.base.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Looper;

import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.wf_p2p.group.scheme.Member;
import com.jalvirel.util.ByteUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * One app under Robolectric: its Activity driving a ClientHelper, and the real DaemonService, which
 * gets the Intent startDaemon sends and answers the bind with its own binder.
 */
class AppRig {
	/** The shortest app Activity (README), its network mode from the "networkMode" extra. */
	public static class AppActivity extends Activity {
		Helper helper;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			helper = new Helper(this, NetworkMode.valueOf(getIntent().getStringExtra("networkMode")));
			helper.onCreate(savedInstanceState, "app", iface -> { });
		}

		@Override
		protected void onStart() {
			super.onStart();
			helper.onStart();
		}

		@Override
		protected void onResume() {
			super.onResume();
			helper.onResume();
		}

		@Override
		protected void onPause() {
			helper.onPause();
			super.onPause();
		}
	}

	/** Keeps the last argument of each callback under its name. */
	static class Helper extends ClientHelper {
		final Map<String, Object> seen = new HashMap<>();

		Helper(Activity activity, NetworkMode networkMode) {
			super(activity, true, networkMode);
		}

		@Override
		public void onGroupListUpdated(String groupList) {
			seen.put("groupList", groupList);
		}

		@Override
		public void onDfsMapUpdated(String dfsMap) {
			seen.put("dfsMap", dfsMap);
		}

		@Override
		public void onInterfaceNotified(boolean amIMaster, byte[] data) {
			seen.put("notified", ByteUtil.deserialize(data));
		}

		@Override
		public void onCreateGroup() {
			seen.put("createGroup", true);
		}

		@Override
		public void onMemberGroupUpated(List<Member> members) {
			seen.put("members", members);
		}

		@Override
		public void onDiscoveryApList(List<ScanResult> apList) {
			seen.put("apList", apList);
		}

		@Override
		public void onWifiHotSpotConnected(boolean connectStatus) {
			seen.put("hotSpotConnected", connectStatus);
		}

		@Override
		public void onGrantMember() {
			seen.put("grantMember", true);
		}

		@Override
		public void onExitGroup() {
			seen.put("exitGroup", true);
		}
	}

	final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
	final ServiceController<DaemonService> service = Robolectric.buildService(DaemonService.class).create();
	final ActivityController<AppActivity> activity;
	final Helper helper;

	AppRig(NetworkMode networkMode) {
		// a device's storage and heap (Robolectric's: removed, 16 MB)
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ShadowSystemProperties.override("dalvik.vm.heapsize", "512m");
		// as on a device, unbinding does not call onServiceDisconnected
		app.setUnbindServiceCallsOnServiceDisconnected(false);
		app.setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), DaemonService.class), service.get().onBind(null));
		activity = Robolectric.buildActivity(AppActivity.class,
				new Intent().putExtra("networkMode", networkMode.name())).setup();
		helper = activity.get().helper;
	}

	/** startDaemon, then what the system does: onStartCommand with the Intent it sent. Waits for the bind. */
	AppRig start() {
		app.clearStartedServices();
		helper.startDaemon();
		// the main looper stays still until then: the system starts a service before it connects it
		while (app.peekNextStartedService() == null)
			sleep();
		service.withIntent(app.getNextStartedService()).startCommand(0, 1);
		await(helper::isBound);
		return this;
	}

	void stop() {
		helper.stopDaemon();
		await(() -> app.getNextStoppedService() != null);
		service.destroy();
		awaitFree(12345);
	}

	/** Waits until the ports are free (a closed socket keeps its port until its reader has left). */
	static void awaitFree(int... ports) {
		await(() -> {
			for (int port : ports) {
				try (DatagramSocket udp = new DatagramSocket(port); ServerSocket tcp = new ServerSocket(port)) {
				} catch (IOException e) {
					return false;
				}
			}
			return true;
		});
	}

	/** Waits for the callback named key and takes its argument. */
	Object await(String key) {
		await(() -> helper.seen.containsKey(key));
		return helper.seen.remove(key);
	}

	/** Runs the main looper, where the helper and the service get their messages, until done. */
	static void await(BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			sleep();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
