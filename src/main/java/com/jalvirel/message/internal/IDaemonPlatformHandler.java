/*
 * Platform hooks the daemon handler calls for reply target updates, client bind and unbind.
 */
package com.jalvirel.message.internal;

public interface IDaemonPlatformHandler {
	
	void setReplyTo(Object replyTo);

	void onClientBound(InternalMsg msg) ;
	
	void onClientUnbound(InternalMsg msg);

}
