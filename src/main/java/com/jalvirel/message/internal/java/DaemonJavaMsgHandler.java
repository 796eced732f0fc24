/*
 * Plain-Java daemon message handler that adds no message types of its own and only supplies the
 * no-op platform handler to the base class.
 */
package com.jalvirel.message.internal.java;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.IDaemon;
import com.jalvirel.message.internal.DaemonInternalMsgHandler;
import com.jalvirel.util.Params;

public class DaemonJavaMsgHandler extends DaemonInternalMsgHandler
{
	public DaemonJavaMsgHandler(DaemonContext daemonContext, IDaemon daemon, 
			Params params)
	{
		super(daemonContext, daemon, params, new DaemonJavaHandler());
	}
}
