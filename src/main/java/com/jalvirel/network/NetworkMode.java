/*
 * The two network modes; the Android handlers accept Wi-Fi P2P message types only under WF_P2P.
 */
package com.jalvirel.network;

public enum NetworkMode
{
	WIFI,
	WF_P2P
}
