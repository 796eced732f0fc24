/*
 * Base class for job launchers that subclasses complete through hook methods. runEtc,
 * distributeInput and startJob each store the daemon context before calling their hook, so the
 * hook can use it. startJob runs onStartJob on a new thread and returns at once.
 */
package com.jalvirel.mapreduce.job;

import com.jalvirel.base.DaemonContext;

public abstract class JobRunner {

	public static final String DFS_INPUT_DIR_NAME = "input";

	protected String simpleName;

	protected DaemonContext daemonContext;

	public JobRunner(String simpleName) {
		this.simpleName = simpleName;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public void runEtc(DaemonContext daemonContext) {
		this.daemonContext = daemonContext;
		onRunEtc();
	}

	/**
	 * 부가적으로 실행할 것들
	 */
	public void onRunEtc() {
		
	}

	public void distributeInput(DaemonContext daemonContext) {
		this.daemonContext = daemonContext;
		onDistributeInput();

	}
	
	/**
	 * Job 하나가 실행되기 전 실행시킬 준비 수행
	 */
	public abstract void onDistributeInput();

	public void startJob(DaemonContext daemonContext) {
		this.daemonContext = daemonContext;
		new Thread(new Runnable() {			
			@Override
			public void run() {
				onStartJob();
			}
		}).start();
	}
	
	public abstract void onStartJob();

}
