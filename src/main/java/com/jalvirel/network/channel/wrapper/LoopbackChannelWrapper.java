/*
 * Keeps one shared wrapper that gathers the two SocketChannels of a same-device connection, keyed
 * by an external host address rather than the loopback one. newInstance fills the first slot and
 * then the second. The wrapper is ready, and hands out its first channel, only once both are set.
 * close closes and empties both slots so a later pair can refill them.
 */
package com.jalvirel.network.channel.wrapper;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class LoopbackChannelWrapper extends ChannelWrapper{
				
	private static final LoopbackChannelWrapper LOOPBACK_CHANNEL = new LoopbackChannelWrapper();
	
	private String externalServerHostAddr;
	public SocketChannel secondChannel;
	
	private LoopbackChannelWrapper(){}
	
	/**
	 * Start time and external address are written before the slot check, so every call overwrites
	 * them, even one that throws. A third call before close finds both slots full and throws with
	 * the null flags "false false".
	 */
	public static LoopbackChannelWrapper newInstance(
			SocketChannel socketChannel, 
			long millisStart,
			String extenalServerHostAddr)
	{
		synchronized(LOOPBACK_CHANNEL)
		{
			LOOPBACK_CHANNEL.millisStart = millisStart;
			LOOPBACK_CHANNEL.setActualServerHostAddr(extenalServerHostAddr);
			if(LOOPBACK_CHANNEL.getFirstChannel() == null 
					&& LOOPBACK_CHANNEL.getSecondChannel() == null){
				LOOPBACK_CHANNEL.setFirstChannel(socketChannel);
				return LOOPBACK_CHANNEL;
			} else if (LOOPBACK_CHANNEL.getFirstChannel() != null 
					&& LOOPBACK_CHANNEL.getSecondChannel() == null){
				LOOPBACK_CHANNEL.setSecondChannel(socketChannel);
				return LOOPBACK_CHANNEL;
			} else {
				throw new IllegalStateException((LOOPBACK_CHANNEL.getFirstChannel() == null) + " " + (LOOPBACK_CHANNEL.getSecondChannel() == null));
			}	
		}
	}
	
	/**
	 * Throws until both slots are filled, so no caller gets a half-built pair.
	 */
	@Override
	public SocketChannel getSocketChannel(){
		if(!isReady())
			throw new RuntimeException();
		return getFirstChannel();
	}
	
	private SocketChannel getFirstChannel(){
		return socketChannel;
	}
	private void setFirstChannel(SocketChannel channel){
		socketChannel = channel;
	}
	private SocketChannel getSecondChannel(){
		return secondChannel;
	}
	private void setSecondChannel(SocketChannel channel){
		secondChannel = channel;
	}

	public boolean isReady(){
		if(getFirstChannel() != null && getSecondChannel() != null)
			return true;
		else
			return false;
	}
	
	private void setActualServerHostAddr(String externalServerHostAddr){
		this.externalServerHostAddr = externalServerHostAddr;
	}
	
	public void close(){
		super.close();
		try {
			secondChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setFirstChannel(null);
		setSecondChannel(null);
	}
	
	/**
	 * Reports the external address instead of the sockets' loopback address, so contains matches
	 * on that external address too.
	 */
	public String getHostAddress() {
		
		return externalServerHostAddr;
		
	}

	public boolean contains(String hostId) {
		
		return externalServerHostAddr.equals(hostId);
	}
	
	/**
	 * The port shown is the second channel's remote port; before that channel arrives, only the
	 * address is shown.
	 */
	public String toString(){
		if(secondChannel == null)
			return externalServerHostAddr;
		else
			return new StringBuilder().append(externalServerHostAddr).append(":").append(secondChannel.socket().getPort()).toString();
	}
	
}
