/*
 * Shared network constants: resolved wildcard, loopback and discovery target addresses, plus
 * discovery limits, message codes, ports and the read buffer size.
 */
package com.jalvirel.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkConst
{
	public static InetAddress WILDCARD_ADDR;
	public static String LOOPBACK_HOST_ADDR;
	public static InetAddress BROADCAST_ADDR;
	/**
	 * Addresses resolve once at class load. If a lookup throws, the trace is printed and any field
	 * not yet assigned stays null.
	 */
	static
	{
		try
		{
			WILDCARD_ADDR = InetAddress.getByName("0.0.0.0");
			LOOPBACK_HOST_ADDR = "127.0.0.1";
			// 발견 요청을 보낼 주소: 시스템 속성 jalvirel.discovery.addr 로 바꿀 수 있다 (예: 127.0.0.1)
			BROADCAST_ADDR = InetAddress.getByName(System.getProperty("jalvirel.discovery.addr", "255.255.255.255"));
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
	}
	public static final int DISCOVERY_BUFFER_SIZE           = 1000;
	public static final int DISCOVERY_TIMEOUT_MS            = 3000;

	// message from client
	public static final int MSG_DISCOVERY_REQUEST     		= 0;
	public static final int MSG_DISCOVERY_SELF				= 1;
	public static final int MSG_DISCOVERY_RESPONSE     		= 2;
	public static final int MSG_CONNECTION_REQUEST			= 3;
	public static final int MSG_CONNECTION_RESPONSE			= 4;
	

	public static final int PORT_DISCOVERY                  = 12345;
	/**
	 * Sits one above the discovery port, at 12346.
	 */
	public static final int PORT_CONNECTION_BEGIN           = 12346;

	public static final int PORT_CONNECTION                 = 22346;
	public static final int PORT_COMPUTING                  = 22347;

	/**
	 * Evaluates to 10 * 1024 * 1024 = 10,485,760.
	 */
	public static final int READ_BUFFER_SIZE                = 10*1024*1024;
}
