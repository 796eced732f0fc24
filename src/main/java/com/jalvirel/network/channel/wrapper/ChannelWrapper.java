/*
 * Pairs a SocketChannel with the peer's start time in millisStart and answers host queries from
 * the channel's remote address; subclasses use the protected no-argument constructor and fill
 * socketChannel themselves.
 */
package com.jalvirel.network.channel.wrapper;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class ChannelWrapper{

	protected SocketChannel socketChannel;
	public long millisStart;

	protected ChannelWrapper(){}
	
	private ChannelWrapper(SocketChannel socketChannel, long millisStart){
		this.socketChannel = socketChannel;
		this.millisStart = millisStart;
	}

	public static ChannelWrapper newInstance(SocketChannel socketChannel, long millisStart) {
		return new ChannelWrapper(socketChannel, millisStart);
	}

	public SocketChannel getSocketChannel() {
		
		return socketChannel;
		
	}

	public void close() {
		try {
			socketChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a connected socket, because only then does it have a remote InetAddress to read.
	 */
	public String getHostAddress() {
		
		return socketChannel.socket().getInetAddress().getHostAddress();
		
	}
	
	/**
	 * Exact string match against getHostAddress(), so an override of that method changes what
	 * matches.
	 */
	public boolean contains(String hostId) {
		
		return getHostAddress().equals(hostId);
	}
	
	public String toString(){
		Socket socket = socketChannel.socket();
		if(socket.getInetAddress() == null)
			return socket.toString();
		else
			return new StringBuilder().append(socket.getInetAddress().getHostAddress()).append(":").append(socket.getPort()).toString();
	}
}
