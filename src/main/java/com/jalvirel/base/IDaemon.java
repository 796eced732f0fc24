/*
 * The daemon side that pushes internal messages to its local clients, all at once or to one, and
 * also takes channel-house and DFS events through its parent interfaces.
 */
package com.jalvirel.base;

import com.jalvirel.fs.IDfsListener;
import com.jalvirel.message.internal.IInternalMsgType;
import com.jalvirel.network.channel.IChannelHouseListener;

public interface IDaemon extends IChannelHouseListener, IDfsListener {
	void sendMsgToAllClients(Enum<? extends IInternalMsgType> msgType,
			Object... params);

	/**
	 * The target client is typed as Object, so the implementation decides what a client handle is.
	 */
	void sendMsgToClient(Object client,
			Enum<? extends IInternalMsgType> msgType, Object... params);
}
