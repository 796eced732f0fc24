package com.jalvirel.base;

/**
 * UI-side callbacks for group, job, DFS and map/reduce progress; the boolean flags say whether this
 * device is the master.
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
	void onTaskTrackerStarted(String jobName, boolean amIMaster);

	void onMapperStarted(String jobName, boolean amIMaster);

	void onMapMethodProcessed(String taskId, Object[] result);

	// reduce
	void onReducerStarted(String jobName, boolean amIMaster);

	void onReduceMethodProcessed(String taskId, Object[] result);

	void onTaskTrackerCompleted(String jobName, boolean amIMaster);
}
