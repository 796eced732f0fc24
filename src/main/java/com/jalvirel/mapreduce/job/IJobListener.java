/*
 * Callbacks Job calls before a run, after each finished iteration with its output paths, and after
 * finalization.
 */
package com.jalvirel.mapreduce.job;

import com.jalvirel.environment.DPath;
import com.jalvirel.mapreduce.job.status.JobStatus;

import java.util.ArrayList;

public interface IJobListener {
	public void beforeJob();
	public void afterIteration(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths);
	public void afterJob(JobStatus jobStatus, ArrayList<DPath> dOutputFilePaths);
}
