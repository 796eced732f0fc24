/*
 * Android side of the environment: it checks external storage, places its root and default
 * directories there, reads the large memory class as the heap size and starts media scans.
 * internalInitialize must run first, because it keeps the activity that the heap and scan methods
 * use; it also moves the CloudletDataset files into the LFS directory.
 */
package com.jalvirel.environment;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaScannerConnection;

import com.jalvirel.base.IInterface;
import com.jalvirel.base.android.ClientHelper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

final class AndroidEnvironment extends Environment {
	private final static String CLOUDLET_DATASET_DIR_NAME = "CloudletDataset";
	
	private Activity activity;

	@Override
	protected void internalInitialize(IInterface iinterface) {
		activity = ((ClientHelper)iinterface).getActivity();
		
		File storageDir = android.os.Environment.getExternalStorageDirectory();
		File datasetDir = new File(storageDir, CLOUDLET_DATASET_DIR_NAME);
		if (datasetDir.exists()) {
			try {
				// An IOException stops the whole loop, and the delete below then fails on the
				// non-empty folder, leaving the unmoved files in place.
				for (File srcFile : datasetDir.listFiles()) {
					String datasetFileName = srcFile.getName();
					File dstFile = LPath.createLPath(datasetFileName).toFile();
					
					// moveFile refuses an existing destination, so the older copy is removed
					// first.
					if (dstFile.exists())
						dstFile.delete();
					FileUtils.moveFile(srcFile, dstFile);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			datasetDir.delete();
		}
	}
	
	@Override
	protected boolean isStorageMounted() {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}
	
	@Override
	protected int getHeapSize() {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// The value is in megabytes and is compared with MB_HEAP_LIMIT by Environment.initialize.
		return am.getLargeMemoryClass();
	}
	
	@Override
	protected File getDefaultDir(String defaultDirName) {
		// Android /storage/emulated/0 경로
		File storageDir = android.os.Environment.getExternalStorageDirectory();
		return new File(storageDir, defaultDirName);
	}
	
	@Override
	protected File internalGetRootDir() {
		// Android /storage/emulated/0 경로
		return android.os.Environment.getExternalStorageDirectory();
	}

	@Override
	protected void internalScanFile(Path path) {
		MediaScannerConnection.scanFile(
				activity, new String[] { path.getAbsolutePath() }, null, null);
	}
}
