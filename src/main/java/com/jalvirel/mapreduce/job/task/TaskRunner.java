/*
 * Common Thread base for the map and reduce runners. It holds the per-task state given to the
 * constructor: the daemon and job contexts, the tracker index, the task index, the task's status,
 * and the slot through which subclasses report. Each subclass overrides run.
 */
package com.jalvirel.mapreduce.job.task;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.mapreduce.job.JobContext;
import com.jalvirel.mapreduce.job.status.TaskStatus;

public abstract class TaskRunner extends Thread {
	
	protected JobContext jobContext;
	protected int taskTrackerIdx;
	/**
	 * Index into the tracker status's taskStatuses array; map tasks also use it to index
	 * inputSplits.
	 */
	protected int taskIdx;
	protected TaskStatus taskStatus;
	protected TaskTrackerSlot taskTrackerSlot;
	protected DaemonContext daemonContext;
	
	public TaskRunner(DaemonContext daemonContext, JobContext jobContext, int taskTrackerIdx, int taskIdx,
			TaskStatus taskStatus,
			TaskTrackerSlot taskTrackerSlot) {
		this.daemonContext = daemonContext;
		this.jobContext = jobContext;
		this.taskTrackerIdx = taskTrackerIdx;
		this.taskIdx = taskIdx;
		this.taskStatus = taskStatus;
		this.taskTrackerSlot = taskTrackerSlot;
	}
}
