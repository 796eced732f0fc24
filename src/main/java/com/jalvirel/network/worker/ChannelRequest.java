/*
 * Value holder pairing a SocketChannel with one of the two type codes below and a payload whose
 * meaning depends on the type; all fields are public and mutable.
 */
package com.jalvirel.network.worker;

import java.nio.channels.SocketChannel;

/* ChannelRequest - Request to change the state of a channel */
public class ChannelRequest {
	public static final int REGISTER_SOCKET_CHANNEL = 0;
	public static final int CHANGE_OPS = 1;

	public SocketChannel socketChannel;
	public int type;
	public Object what;

	public ChannelRequest(SocketChannel socketChannel, int type, Object what) {
		this.socketChannel = socketChannel;
		this.type = type;
		this.what = what;
	}
}
