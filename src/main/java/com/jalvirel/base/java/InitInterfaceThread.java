/*
 * Sets up the environment, then starts a DaemonClientThread and runs a console command loop on
 * this thread. Each line typed is either a built-in command (stop, start, group, dfs -format, dfs
 * -ls) or is passed to the subclass through parseCommand. Before binding to a daemon only start
 * and stop are accepted. The group and DFS texts shown by the loop are the latest strings stored
 * by the onGroupListUpdated and onDfsMapUpdated callbacks.
 */
package com.jalvirel.base.java;

import com.cappuccino.log.Log;
import com.jalvirel.base.IDemoInitializer;
import com.jalvirel.base.IInitializer;
import com.jalvirel.base.IInterface;
import com.jalvirel.environment.Environment;
import com.jalvirel.message.internal.DaemonMsgType;
import com.jalvirel.message.internal.IInternalMsgType;
import com.jalvirel.util.HandyThread;

import java.io.IOException;
import java.util.Scanner;

public abstract class InitInterfaceThread extends HandyThread implements
		IInitializer, IInterface {

	// /////////////////////////////////////////////////////////////////////////
	// Instantiation Methods
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * 생성자 함수
	 */
	public InitInterfaceThread(String applicationName,
			IDemoInitializer demoInitializer) {
		super(InitInterfaceThread.class.getSimpleName());

		// Environment 초기화
		initializeEnvironment(applicationName, demoInitializer);

		// DaemonClient 초기화 및 실행
		startDaemonClient();
	}

	// /////////////////////////////////////////////////////////////////////////
	// Initialization Methods
	// /////////////////////////////////////////////////////////////////////////

	protected DaemonClientThread daemonClientThread;

	/**
	 * 전반적 환경 초기화
	 */
	@Override
	public void initializeEnvironment(String applicationName,
			IDemoInitializer demoInitializer) {
		// A failed initialization ends the process here, so startDaemonClient in the constructor
		// is never reached.
		if (!Environment.initialize(this, applicationName, demoInitializer)) {
			performExit();
		}
	}

	/**
	 * Application 강제 종료
	 */
	@Override
	public void performExit() {
		System.exit(0);
	}

	/**
	 * DaemonClient 실행 및 초기화
	 */
	@Override
	public void startDaemonClient() {
		// DaemonClient 실행
		daemonClientThread = new DaemonClientThread(this);
		// DaemonClient Thread 실행
		daemonClientThread.start();
	}

	/**
	 * DaemonClient 중지
	 */
	@Override
	public void stopDaemonClient() {
		daemonClientThread.stop();
	}

	/**
	 * View 업데이트
	 */
	@Override
	public void updateViews() {

	}

	/**
	 * Daemon에 직접 메세지 전송하기
	 * 
	 * @param msgType
	 *            - 전송할 메세지 종류
	 * @param params
	 *            - 메세지와 함께 전송하고 싶은 파라미터
	 */
	protected void sendMsgToDaemon(Enum<? extends IInternalMsgType> msgType, Object... params) {
		daemonClientThread.sendMsgToDaemon(msgType, params);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Main Methods
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Thread 실행 함수
	 */
	@Override
	protected void onRunning() throws IOException, InterruptedException {
		// Closing this Scanner in the finally block also closes System.in, so it cannot be read
		// again after the loop ends.
		Scanner keyboard = new Scanner(System.in);

		try {
			while (true) {
				Log.i();
				Log.i("명령어를 입력하세요");
				Log.i();
				// 입력이 끝나면 stop 으로 처리한다
				String command = keyboard.hasNextLine() ? keyboard.nextLine() : "stop";

				// Stopping condition
				if (command.equals("stop")) {
					// stopDaemon first waits until the client reports it is unbound, then stops
					// the DaemonThread. Only after that is the client thread itself stopped.
					daemonClientThread.stopDaemon();
					stopDaemonClient();
					return;
				}

				// Only start and stop are allowed before joining a group
				if (!daemonClientThread.amIInGroup()) {
					if (command.equals("start")) {
						// startDaemon returns only after the DaemonThread has started and binding
						// has finished. So on the next pass amIInGroup, which returns isBound, is
						// true.
						daemonClientThread.startDaemon();
						continue;

					} else {
						Log.i("start 명령어를 먼저 입력하세요");
						continue;
					}
				}

				// Both group and dfs -ls print whatever string the callbacks last stored. Each
				// field stays null until its first update arrives.
				if (command.equals("group")) {
					Log.i(groupList);

				} else if (command.equals("dfs -format")) {
					// The request is queued on the DaemonThread through the client, with no result
					// listener. Any reply arrives later through the callbacks.
					sendMsgToDaemon(DaemonMsgType.REQ_FORMAT_DFS);

				} else if (command.equals("dfs -ls")) {
					Log.i(dfsMap);

				} else {
					parseCommand(command);
				}
			}
		} finally {
			keyboard.close();
		}
	}

	/**
	 * Gets every line other than the built-in commands, and only once the client is bound.
	 */
	protected abstract void parseCommand(String command);

	// Interface parameters
	private String groupList;
	private String dfsMap;

	// /////////////////////////////////////////////////////////////////////////
	// Callback Methods from DaemonClient
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public void onGroupListUpdated(String groupList) {
		// Each update replaces the previous list, so only the latest one is kept.
		this.groupList = groupList;
	}

	@Override
	public void onJobStatusUpdated(String jobStatus) {

	}

	@Override
	public void onDfsMapUpdated(String dfsMap) {
		this.dfsMap = dfsMap;
	}

	@Override
	public void onInterfaceNotified(boolean amIMaster, byte[] data) {

	}

	@Override
	public void onTaskTrackerStarted(String jobName, boolean amIMaster) {

	}

	@Override
	public void onMapperStarted(String jobName, boolean amIMaster) {

	}

	@Override
	public void onMapMethodProcessed(String jobName, Object[] params) {

	}

	@Override
	public void onReducerStarted(String jobName, boolean amIMaster) {

	}

	@Override
	public void onReduceMethodProcessed(String jobName, Object[] params) {

	}

	@Override
	public void onTaskTrackerCompleted(String jobName, boolean amIMaster) {

	}
}
