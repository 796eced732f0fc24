package com.jalvirel.base;

/**
 * UI-side callbacks for group, job, DFS and map/reduce progress; success flags report whether each
 * step worked.
 */
public interface IInterface {
	void startDaemonClient();

	void stopDaemonClient();

	void updateViews();

	void onGroupListUpdated(String groupList);

	void onJobStatusUpdated(String status);

	void onDfsMapUpdated(String dfsMap);

	void onInterfaceNotified(boolean isMaster, byte[] data);
	
	// map
	void onTaskTrackerStarted(String jobId, boolean success);

	void onMapperStarted(String taskId, boolean success);

	void onMapMethodProcessed(String taskId, Object[] result);

	// reduce
	void onReducerStarted(String taskId, boolean success);

	void onReduceMethodProcessed(String taskId, Object[] result);

	void onTaskTrackerCompleted(String jobId, boolean success);
}
