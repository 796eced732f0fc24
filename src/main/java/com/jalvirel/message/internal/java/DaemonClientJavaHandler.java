/*
 * Plain-Java client platform handler: unbinding needs no action, and killing the process is
 * refused with UnsupportedOperationException.
 */
package com.jalvirel.message.internal.java;

import com.jalvirel.message.internal.IDaemonClientPlatformHandler;

public class DaemonClientJavaHandler implements IDaemonClientPlatformHandler
{
	@Override
	public void onClientUnbound()
	{
	}
	@Override
	public void onKillProcess()
	{
		throw new UnsupportedOperationException();
	}
}
