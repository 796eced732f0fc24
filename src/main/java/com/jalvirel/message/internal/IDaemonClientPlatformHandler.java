/*
 * Platform callbacks the client handler invokes on unbind acknowledgement and kill requests.
 */
package com.jalvirel.message.internal;

public interface IDaemonClientPlatformHandler {

	void onClientUnbound();
	
	void onKillProcess();

}
