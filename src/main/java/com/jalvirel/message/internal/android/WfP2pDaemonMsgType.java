package com.jalvirel.message.internal.android;

import com.jalvirel.message.internal.IInternalMsgType;

/**
 * Client-to-daemon requests; the daemon throws on these unless in WF_P2P mode.
 */
public enum WfP2pDaemonMsgType implements IInternalMsgType
{
	REQ_CREATE_GROUP,		// g 
	REQ_ENTER_GROUP,		// g
	REQ_DISCOVERY_GROUP,	// p2p
	REQ_EXIT_GROUP,			// g
	REQ_GROUP_MEMBER_GRANT,	// g
	REQ_ENTER_P2PGROUP,		// p2p
	REQ_UPDATE_GROUP,		// g
}
