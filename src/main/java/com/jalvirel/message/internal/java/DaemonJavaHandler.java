/*
 * Plain-Java daemon platform handler whose hooks all do nothing, so client bind, unbind and
 * reply-to calls leave no platform state.
 */
package com.jalvirel.message.internal.java;

import com.jalvirel.message.internal.IDaemonPlatformHandler;
import com.jalvirel.message.internal.InternalMsg;

public class DaemonJavaHandler implements IDaemonPlatformHandler
{
	@Override
	public void setReplyTo(Object replyTo)
	{
	}
	@Override
	public void onClientBound(InternalMsg msg)
	{
	}
	@Override
	public void onClientUnbound(InternalMsg msg)
	{
	}
}
