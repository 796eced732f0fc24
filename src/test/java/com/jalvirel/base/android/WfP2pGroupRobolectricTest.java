/*
 * Runs Wi-Fi P2P group requests from a ClientHelper in WF_P2P mode against the real DaemonService
 * in AppRig. Each answer is checked through the callback argument that Helper records under a key,
 * and rig.await takes that entry out so the same callback can be awaited again. The tests create,
 * grant, exit and re-create a group, enter a group that has no server, switch Wi-Fi on to join a
 * network and scan for access points. They also check that stop frees the group ports. A
 * WifiManager shadow models Wi-Fi that turns on late. The last two tests drive the computing
 * port's server, and MessageSender and MessageManager, directly over loopback sockets.
 */
package com.jalvirel.base.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.jalvirel.environment.Environment;
import com.jalvirel.message.internal.android.WfP2pDaemonMsgType;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.wf_p2p.group.network.MemberMsgType;
import com.jalvirel.network.wf_p2p.group.network.MessageManager;
import com.jalvirel.network.wf_p2p.group.network.MessageSender;
import com.jalvirel.network.wf_p2p.group.network.MsgPacket;
import com.jalvirel.network.wf_p2p.group.scheme.Member;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Wi-Fi P2P group requests of an Activity's ClientHelper, answered by the real DaemonService.
 */
@RunWith(RobolectricTestRunner.class)
public class WfP2pGroupRobolectricTest {
	@Test
	@SuppressWarnings("unchecked")
	public void createGroupFindsItselfAndExitGroupLeavesIt() {
		AppRig rig = new AppRig(NetworkMode.WF_P2P).start();
		// The answer comes through onCreateGroup, which Helper records under "createGroup".
		rig.helper.createGroup(true);
		rig.await("createGroup");
		// the computing group is this device, its master
		AppRig.await(() -> String.valueOf(rig.helper.seen.get("groupList")).contains("Master"));

		// The daemon answers with the group's members. In a group of one, the only member is this
		// device on loopback, acting as group owner.
		rig.helper.sendMsgToDaemon(WfP2pDaemonMsgType.REQ_UPDATE_GROUP);
		List<Member> members = (List<Member>) rig.await("members");
		assertEquals(1, members.size());
		assertEquals("127.0.0.1", members.get(0).getMemberIp());
		assertTrue(members.get(0).isGO());

		rig.helper.exitGroup();
		rig.await("exitGroup");
		rig.stop();
	}

	@Test
	public void grantIsAnsweredAndStopReleasesTheGroupsPorts() {
		AppRig rig = new AppRig(NetworkMode.WF_P2P).start();
		rig.helper.createGroup(true);
		rig.await("createGroup");
		// grantMember is answered through onGrantMember, recorded under "grantMember".
		rig.helper.grantMember();
		rig.await("grantMember");
		rig.stop();

		// group management and computing ports, for the next start
		AppRig.awaitFree(22346, 22347);
	}

	@Test
	public void createGroupAgainKeepsTheGroupServerAndStopReleasesItsPort() {
		AppRig rig = new AppRig(NetworkMode.WF_P2P).start();
		rig.helper.createGroup(true);
		rig.await("createGroup");
		// the first discovery ends after three seconds; a second request discovers the device again
		AppRig.await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("WfP2pDiscoveryClient")));
		// This runs only after no thread named WfP2pDiscoveryClient is left, so the earlier
		// discovery has ended before the group is created again.
		rig.helper.createGroup(true);
		rig.await("createGroup");
		rig.stop();

		// Only the group management port is checked, since this test never grants a member.
		AppRig.awaitFree(22346);
	}

	@Test
	public void createGroupWithTheGroupPortTakenStillStops() throws IOException {
		// This test holds the group management port, so the daemon cannot take it. The test only
		// requires that createGroup is still answered and that stop still finishes.
		try (ServerSocket taken = new ServerSocket(22346)) {
			AppRig rig = new AppRig(NetworkMode.WF_P2P).start();
			rig.helper.createGroup(true);
			rig.await("createGroup");
			rig.stop();
		}
	}

	@Test
	public void enterGroupWithoutAGroupServerLeavesTheDaemonAnswering() {
		AppRig rig = new AppRig(NetworkMode.WF_P2P).start();
		rig.helper.enterGroup("127.0.0.1");
		// leaving the group it could not enter is answered too
		rig.helper.exitGroup();
		rig.await("exitGroup");
		// the daemon still handles the unbind that stopDaemon sends
		rig.stop();
	}

	/** Wi-Fi as on a device: on half a second after it is switched on, and till then no network is added or listed. */
	@Implements(WifiManager.class)
	public static class SlowWifiShadow extends ShadowWifiManager {
		/**
		 * Volatile, so a time set by the thread that switches Wi-Fi is seen by any thread that
		 * calls isWifiEnabled.
		 */
		private volatile long onAt;

		@Override
		@Implementation
		protected boolean setWifiEnabled(boolean wifiEnabled) {
			// Every call, on or off, moves the ready time half a second ahead. Switched on at time
			// t, isWifiEnabled stays false until t + 500 ms.
			onAt = System.currentTimeMillis() + 500;
			return super.setWifiEnabled(wifiEnabled);
		}

		@Override
		@Implementation
		protected boolean isWifiEnabled() {
			// This is true only when the base shadow says Wi-Fi is on and the half second has
			// passed.
			return super.isWifiEnabled() && System.currentTimeMillis() >= onAt;
		}

		@Override
		@Implementation
		protected int addNetwork(WifiConfiguration config) {
			// -1 is addNetwork's failure result, so an add made before Wi-Fi is ready is refused.
			return isWifiEnabled() ? super.addNetwork(config) : -1;
		}

		@Override
		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			// Before Wi-Fi is ready there is no list at all, only null.
			return isWifiEnabled() ? super.getConfiguredNetworks() : null;
		}
	}

	@Test
	@Config(shadows = SlowWifiShadow.class)
	public void enterP2PGroupSwitchesWifiOnToJoinTheNetwork() {
		AppRig rig = new AppRig(NetworkMode.WF_P2P).start();
		WifiManager wm = rig.service.get().getSystemService(WifiManager.class);
		// Wi-Fi starts off, so enterP2PGroup has to switch it on and get past the half second
		// before addNetwork can succeed.
		wm.setWifiEnabled(false);
		rig.helper.enterP2PGroup("Cloudlet-1234");
		// Waits until the daemon has enabled a network; by then Wi-Fi must read as on.
		AppRig.await(() -> shadowOf(wm).getLastEnabledNetwork() != null);
		assertTrue(wm.isWifiEnabled());
		rig.stop();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void scanListsTheGroupsAccessPointsAndEnteringOneGoesOnToDiscovery() {
		AppRig rig = new AppRig(NetworkMode.WF_P2P).start();
		ShadowWifiManager wifi = shadowOf(rig.service.get().getSystemService(WifiManager.class));
		// Two access points are scanned, but only Cloudlet-1234 must come back in the daemon's
		// list, as the asserts below check.
		wifi.setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Cloudlet-1234", "02:00:00:00:12:34", "", -50, 2412),
				ShadowScanResult.newInstance("Home", "02:00:00:00:00:01", "", -50, 2412)));
		rig.helper.discoveryGroup(false);
		// the system reports scan results until the daemon has asked for them
		AppRig.await(() -> {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			return rig.helper.seen.containsKey("apList");
		});
		// The entry is taken out of seen, so a later scan could be awaited again.
		List<ScanResult> apList = (List<ScanResult>) rig.await("apList");
		assertEquals(1, apList.size());
		assertEquals("Cloudlet-1234", apList.get(0).SSID);

		rig.helper.enterP2PGroup("Cloudlet-1234");
		AppRig.await(() -> wifi.getLastEnabledNetwork() != null);
		// WifiConfiguration keeps an SSID in double quotes, so the enabled network's configuration
		// reads "\"Cloudlet-1234\"".
		assertEquals("\"Cloudlet-1234\"", wifi.getWifiConfiguration(wifi.getLastEnabledNetwork().first).SSID);

		// connected, the daemon sends a discovery request, which its own discovery server receives
		Environment.EXT_HOST_ADDR = "";
		// A connected Wi-Fi NetworkInfo whose extra info is the quoted group SSID, sent to the
		// daemon as a network state change.
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connected).setExtraInfo("\"Cloudlet-1234\"");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
		// EXT_HOST_ADDR was emptied before the broadcast, so any value in it now was set after the
		// connection.
		AppRig.await(() -> !Environment.EXT_HOST_ADDR.isEmpty());
		rig.stop();
	}

	@Test
	public void aClientLeavingBeforeItsRequestIsClosedAndTheNextOneServed() throws Exception {
		AppRig rig = new AppRig(NetworkMode.WF_P2P).start();
		rig.helper.createGroup(true);
		rig.await("createGroup");
		AppRig.await(() -> String.valueOf(rig.helper.seen.get("groupList")).contains("Master"));
		// two clients of the computing port in turn, each gone before its request
		for (int i = 0; i < 2; i++) {
			try (Socket client = new Socket("127.0.0.1", 22347)) {
				// shutdownOutput ends the stream before any request is sent. A read of -1 then
				// shows that the server closed the connection rather than waiting on it.
				client.shutdownOutput();
				client.setSoTimeout(10000);
				// The second pass shows that the server still accepts after closing the first
				// client.
				assertEquals(-1, client.getInputStream().read());
			}
		}
		rig.stop();
	}

	@Test
	public void aPacketThatCouldNotBeWrittenIsKeptForTheNextConnectionAndNotQueuedToAgain() throws Exception {
		// Both connections to this loopback server are made by the test itself, so a backlog of 2
		// is enough.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
				Socket broken = new Socket(server.getInetAddress(), server.getLocalPort());
				Socket brokenPeer = server.accept()) {
			MessageSender sender = new MessageSender(null);
			sender.start(broken);
			// Shutting the output of the sender's own socket makes its next write fail. That stops
			// the sender with the ADD packet still unsent.
			broken.shutdownOutput();
			sender.send(new MsgPacket.Builder().type(MemberMsgType.ADD).build());
			AppRig.await(() -> !sender.isRunning());
			// the group owner's manager drops the stopped sender of a member
			MessageManager manager = new MessageManager(null);
			manager.addSender("127.0.0.2", sender);
			// The test reads only one packet on the next connection and expects ADD, so LEAVE was
			// not queued ahead of it.
			manager.send("127.0.0.2", new MsgPacket.Builder().type(MemberMsgType.LEAVE).build());
			assertNull(manager.getSender("127.0.0.2"));

			// a member connects again with the same sender, which then sends the kept packet
			try (Socket again = new Socket(server.getInetAddress(), server.getLocalPort());
					Socket peer = server.accept()) {
				// The same sender object is started on a new socket and sends the packet it kept.
				sender.start(again);
				peer.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(peer.getInputStream());
				// Each packet is framed as a four-byte length from readInt, followed by that many
				// bytes.
				byte[] packet = new byte[in.readInt()];
				in.readFully(packet);
				assertEquals(MemberMsgType.ADD, MsgPacket.parsePacket(packet).getType());
				// The sender is stopped before the try blocks close the sockets under it.
				sender.stop();
			}
		}
	}
}
