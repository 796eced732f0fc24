/*
 * Handles daemon-side Wi-Fi P2P requests on Android before deferring to the shared daemon handler.
 * abstractHandleMessage first rejects any WfP2pDaemonMsgType unless the context is in WF_P2P mode.
 * It then maps each request type to a network manager call or a client broadcast, and every other
 * type goes to the superclass.
 */
package com.jalvirel.message.internal.android;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.IDaemon;
import com.jalvirel.message.internal.DaemonInternalMsgHandler;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.util.Params;

public class DaemonAndroidMsgHandler extends DaemonInternalMsgHandler
{
	public DaemonAndroidMsgHandler(DaemonContext daemonContext, IDaemon daemon, 
			Params params)
	{
		super(daemonContext, daemon, params, new DaemonAndroidHandler(daemon));
	}
	@Override
	public void abstractHandleMessage(InternalMsg msg)
	{
		// wifi 모드일때는 wifi p2p 프로토콜의 메시지 타입을 처리 못하게 한다.
		if( daemonContext.networkMode != NetworkMode.WF_P2P &&
				msg.type instanceof WfP2pDaemonMsgType)
			throw new IllegalStateException(msg.toString());
		// Only WF_P2P mode reaches this chain with a WfP2p type, because in WIFI mode the check
		// above throws IllegalStateException carrying the message text.
		if( msg.type == WfP2pDaemonMsgType.REQ_CREATE_GROUP )
		{
			// Argument 0 must be a Boolean; a null value throws NullPointerException on unboxing.
			boolean connectMode = (boolean) msg.get(0);
			daemonContext.getNetworkManager().requestCreateGroup(connectMode);
		}
		else if( msg.type == WfP2pDaemonMsgType.REQ_ENTER_GROUP )
		{
			String serverHostAddr = (String) msg.get(0);
			daemonContext.getNetworkManager().connectGroup(serverHostAddr);
		}
		else if( msg.type == WfP2pDaemonMsgType.REQ_ENTER_P2PGROUP)
		{
			String SSID = (String) msg.get(0);
			daemonContext.getNetworkManager().connectHotspotAP(SSID);
		}
		else if( msg.type == WfP2pDaemonMsgType.REQ_DISCOVERY_GROUP )
		{
			boolean connectMode = (boolean) msg.get(0);
			daemonContext.getNetworkManager().requestDiscovery(connectMode);
		}
		else if( msg.type == WfP2pDaemonMsgType.REQ_EXIT_GROUP )
		{
			daemonContext.getNetworkManager().exitGroup();
		}
		else if( msg.type == WfP2pDaemonMsgType.REQ_GROUP_MEMBER_GRANT )
		{
			// A grant needs no network call, and the acknowledgement goes to all clients, not just
			// the requester.
			daemonContext.sendMsgToAllClients(WfP2pDaemonClientMsgType.ACK_GROUP_MEMBER_GRANT);
		}
		else if( msg.type == WfP2pDaemonMsgType.REQ_UPDATE_GROUP)
		{
			daemonContext.getNetworkManager().requestUpdateGroupDB();
		}
		else
			super.abstractHandleMessage(msg);
	}
}
