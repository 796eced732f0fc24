/*
 * Checks Environment.initialize under Robolectric, run through AppRig's Activity. A dataset folder
 * on external storage is moved into the local file system. Removed storage, or a heap that is too
 * small, finishes the Activity instead. AppRig's constructor mounts storage and sets a 512m heap;
 * newActivity builds the Activity without AppRig, so each case there sets the storage state and
 * heap itself.
 */
package com.jalvirel.base.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalvirel.environment.LPath;
import com.jalvirel.network.NetworkMode;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Environment.initialize on Android, as ClientHelper.onCreate runs it from the Activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidEnvironmentRobolectricTest {
	@Test
	public void initializeMovesTheDatasetIntoTheLfs() throws IOException {
		// The dataset has to be written before AppRig is built, because the Activity's setup in
		// AppRig's constructor runs onCreate, and that is where the move happens.
		File dataset = new File(android.os.Environment.getExternalStorageDirectory(), "CloudletDataset");
		FileUtils.writeStringToFile(new File(dataset, "input.txt"), "a b", UTF_8);

		AppRig rig = new AppRig(NetworkMode.WIFI);
		assertFalse(rig.activity.get().isFinishing());
		// The file's contents must be found under the LFS with the same relative name.
		assertEquals("a b", FileUtils.readFileToString(LPath.createLPath("input.txt").toFile(), UTF_8));
		// The source folder is gone afterwards, so the data was moved and not copied.
		assertFalse(dataset.exists());
	}

	@Test
	public void noStorageOrASmallHeapFinishesTheActivity() {
		// Only storage is wrong here; the heap is whatever the shadow held before.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		assertTrue(newActivity().isFinishing());

		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Storage is mounted again, so in this case only the 64m heap can finish the Activity.
		ShadowSystemProperties.override("dalvik.vm.heapsize", "64m");
		assertTrue(newActivity().isFinishing());
	}

	private static Activity newActivity() {
		return Robolectric.buildActivity(AppRig.AppActivity.class,
				new Intent().putExtra("networkMode", NetworkMode.WIFI.name())).setup().get();
	}
}
