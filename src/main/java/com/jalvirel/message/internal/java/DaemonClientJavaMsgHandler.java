/*
 * Plain-Java client message handler that plugs in the no-op platform handler and processes each
 * message synchronously.
 */
package com.jalvirel.message.internal.java;

import com.cappuccino.log.Log;
import com.jalvirel.base.IDaemonClient;
import com.jalvirel.base.IInterface;
import com.jalvirel.message.internal.DaemonClientInternalMsgHandler;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.network.NetworkMode;

public class DaemonClientJavaMsgHandler extends DaemonClientInternalMsgHandler
{
	public DaemonClientJavaMsgHandler(IDaemonClient daemonClient,
			IInterface daemonInterface, NetworkMode networkMode)
	{
		super(daemonClient, daemonInterface, networkMode, 
				new DaemonClientJavaHandler());
	}
	@Override
	public void handleMessage(final InternalMsg msg)
	{
		// Unlike the Android client, there is no thread hop: the message is logged and handled on
		// the caller's thread before returning.
		Log.v(msg);
		abstractHandleMessage(msg);
	}
}
