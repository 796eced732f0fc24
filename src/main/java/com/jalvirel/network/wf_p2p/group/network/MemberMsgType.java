/*
 * Kinds of group-membership packet that MessageHandler dispatches on.
 */
package com.jalvirel.network.wf_p2p.group.network;

public enum MemberMsgType {
	ADD, 
	LEAVE,
	NOTIFY_LIST_CHANGED,
	COMUPING_CONNECT
}
