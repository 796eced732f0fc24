package com.jalvirel.message.internal.android;

import com.jalvirel.message.internal.IInternalMsgType;

/**
 * ACK_ values answer the matching REQ_ values in WfP2pDaemonMsgType; RPT_ values are reports.
 */
public enum WfP2pDaemonClientMsgType implements IInternalMsgType
{
	// client
	ACK_CREATE_GROUP,		// g
	ACK_ENTER_GROUP,		// g
	ACK_DISCOVERY_GROUP,	// p2p
	ACK_EXIT_GROUP,			// g
	ACK_GROUP_MEMBER_GRANT,	// g
	// server
	RPT_NETWORK_STATUS,		// g	p2p
	RPT_MEMBER_LIST_UPDATE,	// g
	
	// wifi manager
	RPT_WIFIP2P_LIST,			// p2p
	RPT_WIFIP2P_HOTSPOT_CONNECTED,	// p2p	
	ACK_ENTER_P2PGROUP,
	RPT_TOAST_MSG,
}
