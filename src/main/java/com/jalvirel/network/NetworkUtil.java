package com.jalvirel.network;

import com.jalvirel.environment.Environment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Collections;

/**
 * 주소 관련 유틸
 */
public class NetworkUtil {
	/**
	 * @return 상대 노드의 IP. loopback 상대는 이 노드의 주소(Environment.EXT_HOST_ADDR)로 바꾼다.
	 */
	public static String getExtHostAddr(SocketChannel socketChannel) {
		try {
			InetAddress peer = ((InetSocketAddress) socketChannel.getRemoteAddress()).getAddress();
			return peer.isLoopbackAddress() ? Environment.EXT_HOST_ADDR : peer.getHostAddress();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return 이 기기의 interface 중 하나의 주소인지 여부 (loopback 포함)
	 */
	public static boolean isMyExtAddr(InetAddress addr) {
		try {
			return addr.isLoopbackAddress() || NetworkInterface.getByInetAddress(addr) != null;
		} catch (SocketException e) {
			return false;
		}
	}

	public static boolean isLoopbackAddr(String hostAddr) {
		try {
			return InetAddress.getByName(hostAddr).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * @return Wi-Fi P2P interface(p2p*) 의 IPv4 주소. 없으면 (핫스팟에 접속한 기기처럼) Wi-Fi interface(wlan*)
	 * 의 IPv4 주소, 그것도 없으면 loopback 주소
	 */
	public static InetAddress getWfP2pInetAddress() {
		InetAddress local = InetAddress.getLoopbackAddress();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr.getAddress().length != 4)
						continue;
					if (ni.getName().startsWith("p2p"))
						return addr;
					if (ni.getName().startsWith("wlan") && local.isLoopbackAddress())
						local = addr;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return local;
	}

	public static String getWfP2pHostAddress() {
		return getWfP2pInetAddress().getHostAddress();
	}
}
