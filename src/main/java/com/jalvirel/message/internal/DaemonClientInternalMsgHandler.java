/*
 * Applies daemon-to-client messages on the client side: each message type updates the daemon
 * client's state flags, forwards its payload to the interface callbacks, or hands the event to the
 * platform handler. Bind and unbind acknowledgements set the flags inside the matching lock and
 * call notifyAll, so any thread waiting on that lock wakes after the flag has changed. Views are
 * refreshed and the client's bound or unbound hook runs afterwards, outside the lock.
 */
package com.jalvirel.message.internal;

import com.jalvirel.base.IDaemonClient;
import com.jalvirel.base.IInterface;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.util.UnknownEnumTypeException;

public abstract class DaemonClientInternalMsgHandler implements
		IInternalMsgHandler {

	protected IDaemonClient daemonClient;
	private IInterface iInterface;
	protected NetworkMode networkMode;
	private IDaemonClientPlatformHandler platformHandler;

	public DaemonClientInternalMsgHandler(IDaemonClient daemonClient,
			IInterface iInterface, NetworkMode networkMode,
			IDaemonClientPlatformHandler platformHandler) {
		this.daemonClient = daemonClient;
		this.iInterface = iInterface;
		this.networkMode = networkMode;
		this.platformHandler = platformHandler;
	}

	@Override
	public void abstractHandleMessage(InternalMsg msg) {

		// Payloads are read by position with casts; a missing index or a wrong type throws before
		// the callback runs, and the boolean casts unbox, so a null there throws too.
		if (msg.type == DaemonClientMsgType.REQ_KILL_PROCESS) {
			platformHandler.onKillProcess();
		} else if (msg.type == DaemonClientMsgType.ACK_BIND_CLIENT) {
			synchronized (daemonClient.getBindLock()) {
				daemonClient.setIsBound(true);
				daemonClient.getBindLock().notifyAll();
			}
			iInterface.updateViews();
			daemonClient.onDaemonBound();
		} else if (msg.type == DaemonClientMsgType.ACK_UNBIND_CLIENT) {
			// The platform hook runs before the flags are cleared and before waiters are woken.
			platformHandler.onClientUnbound();
			synchronized (daemonClient.getUnbindLock()) {
				daemonClient.setIsBound(false);
				daemonClient.setIsDaemonBusy(false);
				daemonClient.setIsDfsInitialized(false);
				daemonClient.getUnbindLock().notifyAll();
			}
			iInterface.updateViews();
			daemonClient.onDaemonUnbound();
		} else if (msg.type == DaemonClientMsgType.RPT_GROUP_LIST_UPDATED) {
			String groupList = (String) msg.get(0);
			iInterface.onGroupListUpdated(groupList);
		} else if (msg.type == DaemonClientMsgType.RPT_JOB_STATUS_UPDATED) {
			String jobStatus = (String) msg.get(0);
			iInterface.onJobStatusUpdated(jobStatus);
		} else if (msg.type == DaemonClientMsgType.RPT_IS_DAEMON_BUSY_UPDATED) {
			daemonClient.setIsDaemonBusy((boolean) msg.get(0));
			iInterface.updateViews();
		} else if (msg.type == DaemonClientMsgType.RPT_DFS_STATUS_INITIALIZED) {
			daemonClient.setIsDfsInitialized(true);
			iInterface.updateViews();
		} else if (msg.type == DaemonClientMsgType.RPT_DFS_STATUS_UPDATED) {
			String dfsMap = (String) msg.get(0);
			iInterface.onDfsMapUpdated(dfsMap);
		} else if (msg.type == DaemonClientMsgType.RPT_INTERFACE_NOTIFIED) {
			boolean amIMaster = (boolean) msg.get(0);
			byte[] data = (byte[]) msg.get(1);
			iInterface.onInterfaceNotified(amIMaster, data);
		} else if (msg.type == DaemonClientMsgType.RPT_TASK_TRACKER_STARTED) {
			String jobName = (String) msg.get(0);
			boolean amIMaster = (boolean) msg.get(1);
			iInterface.onTaskTrackerStarted(jobName, amIMaster);
		} else if (msg.type == DaemonClientMsgType.RPT_MAPPER_STARTED) {
			String jobName = (String) msg.get(0);
			boolean amIMaster = (boolean) msg.get(1);
			iInterface.onMapperStarted(jobName, amIMaster);
		} else if (msg.type == DaemonClientMsgType.RPT_MAP_METHOD_PROCESSED) {
			String jobName = (String) msg.get(0);
			int size = msg.size();
			// Everything after the job name is passed on: for a message of 3 elements, params has
			// length 2 holding elements 1 and 2; a message holding only the name gives an empty
			// array.
			Object[] params = new Object[size - 1];
			for (int i = 1; i < size; i++) {
				params[i - 1] = msg.get(i);
			}
			iInterface.onMapMethodProcessed(jobName, params);
		} else if (msg.type == DaemonClientMsgType.RPT_REDUCER_STARTED) {
			String jobName = (String) msg.get(0);
			boolean amIMaster = (boolean) msg.get(1);
			iInterface.onReducerStarted(jobName, amIMaster);
		} else if (msg.type == DaemonClientMsgType.RPT_REDUCE_METHOD_PROCESSED) {
			String jobName = (String) msg.get(0);
			int size = msg.size();
			Object[] params = new Object[size - 1];
			for (int i = 1; i < size; i++) {
				params[i - 1] = msg.get(i);
			}
			iInterface.onReduceMethodProcessed(jobName, params);
		} else if (msg.type == DaemonClientMsgType.RPT_TASK_TRACKER_COMPLETED) {
			String jobName = (String) msg.get(0);
			boolean amIMaster = (boolean) msg.get(1);
			iInterface.onTaskTrackerCompleted(jobName, amIMaster);
		} else {
			// Any type without a branch ends here, including every value from other message enums.
			throw new UnknownEnumTypeException(msg.type);
		}
	}

}
