/*
 * Keeps the daemon's map of bound Android clients: setReplyTo holds the current sender, and
 * onClientBound then stores it as a Messenger under the class name in argument 0, while
 * onClientUnbound drops that name.
 */
package com.jalvirel.message.internal.android;

import android.os.Messenger;

import com.jalvirel.base.IDaemon;
import com.jalvirel.base.android.DaemonService;
import com.jalvirel.message.internal.IDaemonPlatformHandler;
import com.jalvirel.message.internal.InternalMsg;

public class DaemonAndroidHandler implements IDaemonPlatformHandler
{
	private IDaemon daemon;
	public DaemonAndroidHandler(IDaemon daemon)
	{
		this.daemon = daemon;
	}
	protected Object replyTo = null;
	@Override
	public void setReplyTo(Object replyTo)
	{
		this.replyTo = replyTo;
	}
	@Override
	public void onClientBound(InternalMsg msg)
	{
		// The casts fail unless daemon is a DaemonService and replyTo is a Messenger or null.
		String className = (String) msg.get(0);
		((DaemonService) daemon).clientMap.put(className, (Messenger) replyTo);
	}
	@Override
	public void onClientUnbound(InternalMsg msg)
	{
		String className = (String) msg.get(0);
		((DaemonService) daemon).clientMap.remove(className);
	}
}
