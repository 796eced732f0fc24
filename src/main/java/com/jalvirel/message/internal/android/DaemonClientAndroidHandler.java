/*
 * Android client platform events: unbinding releases the ClientHelper's service connection through
 * the activity, and a kill request ends the current process.
 */
package com.jalvirel.message.internal.android;

import android.app.Activity;

import com.jalvirel.base.IDaemonClient;
import com.jalvirel.base.android.ClientHelper;
import com.jalvirel.message.internal.IDaemonClientPlatformHandler;

public class DaemonClientAndroidHandler implements IDaemonClientPlatformHandler
{
	private IDaemonClient daemonClient;
	private Activity activity;
	
	public DaemonClientAndroidHandler(IDaemonClient daemonClient, 
			Activity activity)
	{
		this.daemonClient = daemonClient;
		this.activity = activity;
	}
	@Override
	public void onClientUnbound()
	{
		// Requires daemonClient to be a ClientHelper, or the cast throws ClassCastException.
		activity.unbindService(((ClientHelper) daemonClient).serviceConnection);
	}
	@Override
	public void onKillProcess()
	{
		// The pid is this process's own, so the call does not come back to the caller.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
