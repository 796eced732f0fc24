package com.jalvirel.base.java;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.DaemonExternalMsgHandler;
import com.jalvirel.base.IDaemon;
import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.fs.type.DRoot;
import com.jalvirel.message.external.MsgRouter;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.message.internal.DaemonInternalMsgHandler;
import com.jalvirel.message.internal.IInternalMsgType;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.network.channel.ChannelMonitor;
import com.jalvirel.util.HandyThread;
import com.jalvirel.util.Params;
import com.jalvirel.util.ReflectionUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Daemon을 실행시키는 Thread
 */
final class DaemonThread extends HandyThread implements IDaemon {

	// ////////////////////////////////////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * 생성자 함수
	 */
	public DaemonThread(DaemonClientThread daemonClientThread, Params params) {
		// The constructor does real work on the caller's thread, before start(). It marks the
		// daemon running, builds the context and the handler by reflection, and calls
		// onStartCommand.
		super(DaemonThread.class.getSimpleName());

		// 전달받은 객체 변수에 대입
		this.daemonClientThread = daemonClientThread;
		// DaemonThread가 실행됬음을 알리기 (정적필드)
		isRunning = true;

		// 전달받은 파라미터 중 클래스 가져오기
		Class<? extends DaemonContext> clsDaemonContext = params
				.getClass("clsDaemonContext");
		// These keys match the ones DaemonClientThread's default constructor puts into params.
		Class<? extends MsgRouter> clsMsgRouter = params
				.getClass("clsMsgRouter");
		Class<? extends ChannelMonitor> clsChannelMonitor = params
				.getClass("clsChannelMonitor");
		Class<? extends ChannelHouse> clsChannelHouse = params
				.getClass("clsChannelHouse");
		Class<? extends NameNode> clsNameNode = params.getClass("clsNameNode");
		Class<? extends DataNode> clsDataNode = params.getClass("clsDataNode");
		Class<? extends DaemonInternalMsgHandler> clsDaemonInternalMsgHandler = params
				.getClass("clsDaemonInternalMsgHandler");
		Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler = params
				.getClass("clsDaemonExternalMsgHandler");
		// 전달받은 파라미터 중 NetworkMode 가져오기
		NetworkMode networkMode = (NetworkMode) params.get("networkMode");

		// Context 내부 객체 생성
		daemonContext = ReflectionUtil.newInstance(clsDaemonContext, this,
				clsMsgRouter, clsChannelMonitor, clsChannelHouse, clsNameNode,
				clsDataNode, clsDaemonExternalMsgHandler, networkMode);
		// msgHandler 객체 생성
		msgHandler = ReflectionUtil.newInstance(clsDaemonInternalMsgHandler,
				daemonContext, this, params);

		// onStartCommand 명령어 실행
		daemonContext.onStartCommand();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Initialization Methods
	// ////////////////////////////////////////////////////////////////////////

	// DaemonClient Thread
	private DaemonClientThread daemonClientThread;

	// DaemonThread의 Context
	private DaemonContext daemonContext;

	// DaemonThread의 Message Handler
	private DaemonInternalMsgHandler msgHandler;

	// ////////////////////////////////////////////////////////////////////////
	// Lifecycle Methods
	// ////////////////////////////////////////////////////////////////////////

	public static boolean isRunning = false;

	// 처리중인지 체크용
	private boolean quit = false;

	/**
	 * The context is destroyed and isRunning is cleared before quit is set and the loop is woken.
	 */
	@Override
	protected void internalStop() {
		// onDestroy 명령어 실행
		daemonContext.onDestroy();
		// DaemonThread가 종료됬음을 알리기 (정적필드)
		isRunning = false;

		synchronized (pendingMsgs) {
			this.quit = true;
			pendingMsgs.notify();
		}

		super.internalStop();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Message Passing Methods
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * 주요 자료구조
	 */
	// 처리대기 메세지 리스트
	private ArrayList<InternalMsg> pendingMsgs = new ArrayList<>();

	/**
	 * 메세지 처리 함수 - 비동기적 (다른 Thread에서 호출)
	 */
	public void processData(Enum<? extends IInternalMsgType> msgType, Object... params) {
		// A message sent before start() is dropped. This is why startDaemon starts the thread
		// before binding.
		if (isAlive()) {
			synchronized (pendingMsgs) {
				// 처리대기 메세지 리스트에 넣기
				pendingMsgs.add(new InternalMsg(msgType, params));

				// 일시중지 취소
				pendingMsgs.notify();
			}
		}
	}

	/**
	 * Thread 실행 함수
	 */
	@Override
	protected void onRunning() throws IOException, InterruptedException {
		while (!quit) {
			// 무한정 대기
			InternalMsg msg;
			synchronized (pendingMsgs) {
				while (pendingMsgs.isEmpty()) {
					// quit 은 이 잠금 아래에서 켜지므로 기다리기 전에 본다
					if (quit) return;
					try {
						pendingMsgs.wait();
						// Returns on quit even if messages are still queued.
						if (quit) return;

					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
				}

				// 새로운 처리 메세지 가져오기
				msg = pendingMsgs.remove(0);
			}

			// 메세지 처리하기
			msgHandler.handleMessage(msg);
		}
	}

	/**
	 * DaemonClientThread에게 메세지 전송하기
	 * 
	 * @param msgType
	 *            - 전송할 메세지 종류
	 * @param params
	 *            - 메세지와 함께 전송하고 싶은 파라미터
	 */
	@Override
	public void sendMsgToAllClients(Enum<? extends IInternalMsgType> msgType, Object... params) {
		// daemonClient의 해당 함수 호출
		daemonClientThread.processData(msgType, params);
	}

	/**
	 * clientObj is ignored. There is a single client thread, so sending to one client and sending
	 * to all clients do the same thing.
	 */
	@Override
	public void sendMsgToClient(Object clientObj, Enum<? extends IInternalMsgType> msgType,
			Object... params) {
		// daemonClientThread의 해당 함수 호출
		daemonClientThread.processData(msgType, params);
	}

	// ////////////////////////////////////////////////////////////////////////
	// External Messages with DaemonClient
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void onChannelListUpdated(ChannelHouse ch) {
		// Callbacks only queue a message onto the client thread; they run on whichever thread
		// invokes them.
		sendMsgToClient(null, DaemonClientMsgType.RPT_GROUP_LIST_UPDATED,
				ch.toString());
	}

	/**
	 * The context flag is set before the report is queued.
	 */
	@Override
	public void onDfsInitialized() {
		// Context 변수 설정
		daemonContext.dfsInitialized = true;

		// DaemonClient에 메세지 전송
		sendMsgToClient(null, DaemonClientMsgType.RPT_DFS_STATUS_INITIALIZED);
	}

	@Override
	public void onDfsUpdated(DRoot dRoot) {
		// DaemonClient에 메세지 전송
		sendMsgToClient(null, DaemonClientMsgType.RPT_DFS_STATUS_UPDATED,
				dRoot.toString());
	}
}
