/*
 * The client side of a daemon: start/stop and bind/unbind requests, each paired with a callback
 * for when binding ends. It sends internal messages to the daemon, optionally with a listener for
 * the result. It keeps bound, busy and DFS-initialized flags plus lock objects for binding and
 * unbinding.
 */
package com.jalvirel.base;

import com.jalvirel.message.internal.IInternalMsgType;

public interface IDaemonClient {
	void startDaemon();

	void bindDaemon();

	void onDaemonBound();

	void stopDaemon();

	void unbindDaemon();

	void onDaemonUnbound();

	boolean amIInGroup();
	
	void format();

	void sendMsgToDaemon(Enum<? extends IInternalMsgType> msgType,
			Object... params);

	/**
	 * Receives the result as a plain Object; callers cast it to the type they expect.
	 */
	public static interface ResultListener {
		void onResult(Object result);
	}

	void sendMsgToDaemon(Enum<? extends IInternalMsgType> msgType,
			ResultListener listener, Object... params);

	void returnResultFor(Enum<? extends IInternalMsgType> msgType, Object result);
	
	boolean isBound();
	void setIsBound(boolean isBound);
	boolean isDaemonBusy();
	void setIsDaemonBusy(boolean isDaemonBusy);
	boolean isDfsInitialized();
	void setIsDfsInitialized(boolean isDfsInitialized);
	Object getBindLock();
	Object getUnbindLock();
}
