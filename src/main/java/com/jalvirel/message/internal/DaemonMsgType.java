/*
 * Request kinds the daemon's internal handler dispatches on; each has its own branch.
 */
package com.jalvirel.message.internal;

public enum DaemonMsgType implements IInternalMsgType {
	REQ_BIND_CLIENT,REQ_UNBIND_CLIENT,REQ_RUN_ETC,REQ_DISTRIBUTE_INPUT,REQ_START_JOB,REQ_FORMAT_DFS,REQ_NOTIFY_ALL_CLIENTS
}
