/*
 * In the daemon handler, handleMessage logs the message, then calls abstractHandleMessage to
 * dispatch.
 */
package com.jalvirel.message.internal;

public interface IInternalMsgHandler {

	void handleMessage(InternalMsg msg);
	void abstractHandleMessage(InternalMsg msg);
	
}
