package com.jalvirel.base.java;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.DaemonExternalMsgHandler;
import com.jalvirel.base.IDaemonClient;
import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.message.external.MsgRouter;
import com.jalvirel.message.internal.DaemonClientInternalMsgHandler;
import com.jalvirel.message.internal.DaemonMsgType;
import com.jalvirel.message.internal.IInternalMsgType;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.message.internal.java.DaemonClientJavaMsgHandler;
import com.jalvirel.message.internal.java.DaemonJavaMsgHandler;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.channel.WifiChannelHouse;
import com.jalvirel.network.channel.WifiChannelMonitor;
import com.jalvirel.util.HandyThread;
import com.jalvirel.util.Pair;
import com.jalvirel.util.Params;
import com.jalvirel.util.ReflectionUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Client side of the daemon. It owns the DaemonThread it starts, forwards requests to it, and
 * handles the daemon's replies on this thread through msgHandler.
 */
final class DaemonClientThread extends HandyThread implements IDaemonClient {

	// ////////////////////////////////////////////////////////////////////////
	// Constructors
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * 생성자 함수
	 */
	public DaemonClientThread(InitInterfaceThread initInterfaceThread) {
		super(DaemonClientThread.class.getSimpleName());

		this.initInterfaceThread = initInterfaceThread;
		// DaemonThread reads these same keys back from params, so any key renamed here must also
		// be renamed there.
		this.networkMode = NetworkMode.WIFI;

		// 실행 함수 파라미터 설정
		this.params = new Params();
		params.put("networkMode", networkMode);
		params.put("clsDaemonContext", DaemonContext.class);
		params.put("clsMsgRouter", MsgRouter.class);
		params.put("clsChannelMonitor", WifiChannelMonitor.class);
		params.put("clsChannelHouse", WifiChannelHouse.class);
		params.put("clsNameNode", NameNode.class);
		params.put("clsDataNode", DataNode.class);
		params.put("clsDaemonInternalMsgHandler", DaemonJavaMsgHandler.class);
		params.put("clsDaemonExternalMsgHandler", DaemonExternalMsgHandler.class);
		params.put("clsDaemonClientInternalMsgHandler",
				DaemonClientJavaMsgHandler.class);

		// 초기화
		init();
	}

	public DaemonClientThread(InitInterfaceThread initInterfaceThread,
			NetworkMode networkMode, Params params) {
		super(DaemonClientThread.class.getSimpleName());

		this.initInterfaceThread = initInterfaceThread;
		this.networkMode = networkMode;
		this.params = params;

		// 초기화
		init();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Initialization Methods
	// ////////////////////////////////////////////////////////////////////////

	private InitInterfaceThread initInterfaceThread;
	private NetworkMode networkMode;

	// DaemonThread 실행 및 Daemon과 Binding 함수의 파라미터
	private Params params;

	@SuppressWarnings("rawtypes")
	private DaemonClientInternalMsgHandler msgHandler;

	/**
	 * 초기화 함수
	 */
	private void init() {
		// The handler class comes from params so another platform can supply its own. It is built
		// with this thread, the interface thread and the network mode as arguments.
		Class<? extends DaemonClientInternalMsgHandler> clsDaemonClientInternalMsgHandler = params
				.getClass("clsDaemonClientInternalMsgHandler");
		msgHandler = ReflectionUtil
				.newInstance(clsDaemonClientInternalMsgHandler, this,
						initInterfaceThread, networkMode);

		// Daemon 관련 설정
		if (DaemonThread.isRunning && daemonThread != null) {
			// Binding goes through this client's own DaemonThread, so it is attempted only if there
			// is one; a DaemonThread started by another client answers only that client.
			bindDaemon();
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Lifecycle Methods
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * 주요 변수 선언
	 */
	// 처리중인지 체크용
	private boolean quit = false;

	// Daemon 관련 변수
	private boolean isBound = false;
	private boolean isDaemonBusy = false;
	// DFS 관련 변수
	private boolean isDfsInitialized = false;

	@Override
	public boolean isBound() {
		return isBound;
	}

	@Override
	public void setIsBound(boolean isBound) {
		this.isBound = isBound;
	}

	@Override
	public boolean isDaemonBusy() {
		return isDaemonBusy;
	}

	@Override
	public void setIsDaemonBusy(boolean isDaemonBusy) {
		this.isDaemonBusy = isDaemonBusy;
	}

	@Override
	public boolean isDfsInitialized() {
		return isDfsInitialized;
	}

	@Override
	public void setIsDfsInitialized(boolean isDfsInitialized) {
		this.isDfsInitialized = isDfsInitialized;
	}

	@Override
	protected void internalStop() {
		// Daemon 중지하기
		stopDaemon();

		// quit is set only after stopDaemon returns, so unbinding and daemon shutdown finish
		// before this loop is told to exit.
		synchronized (pendingMsgs) {
			this.quit = true;
			pendingMsgs.notify();
		}

		super.internalStop();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Daemon-related Methods
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Daemon 실행을 위한 Thread - Daemon Context 포함
	 */
	protected DaemonThread daemonThread;

	/**
	 * Daemon 실행 함수 - 동기적
	 */
	@Override
	public void startDaemon() {
		// Daemon 실행
		daemonThread = new DaemonThread(this, params);
		// The thread must be started before anything is sent, because DaemonThread.processData
		// drops messages while its thread is not alive.
		daemonThread.start();

		// Daemon 실행 기다리기
		daemonThread.waitForStart();
		Log.d("startDaemon() 완료");

		// Daemon 연결
		bindThread();
	}

	/**
	 * Daemon 연결 함수 - 동기적
	 */
	@Override
	public void bindDaemon() {
		bindThread();
	}

	/**
	 * Handed out through getBindLock so that whoever calls setIsBound(true) can notify the waiter
	 * in bindThread.
	 */
	private Object bindLock = new Object();

	/**
	 * Daemon과의 연결 지시어 리턴 함수
	 */
	@Override
	public Object getBindLock() {
		return bindLock;
	}

	/**
	 * Sends the bind request, then blocks the caller until isBound turns true. An interrupt is
	 * only logged and the wait resumes.
	 */
	private void bindThread() {
		// DaemonThread에 바인딩 요청
		sendMsgToDaemon(DaemonMsgType.REQ_BIND_CLIENT);

		// Wait until binding is finished
		synchronized (bindLock) {
			// isBound is checked again after every wake-up, so an unrelated notify does not end
			// the wait. It is set under bindLock, so checking it under the lock loses no notify.
			while (!isBound) {
				try {
					bindLock.wait();

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		Log.d("bindThread() 완료");
	}

	@Override
	public void onDaemonBound() {

	}

	/**
	 * Daemon 종료 함수 - 동기적
	 */
	@Override
	public void stopDaemon() {
		// Daemon 연결 해제
		unbindThread();

		// Daemon 중지
		if (daemonThread != null) daemonThread.stop();
		// Daemon 관련 변수 초기화
		isDfsInitialized = false;
		Log.d("stopDaemon() 완료");
	}

	@Override
	public void unbindDaemon() {
		unbindThread();
	}

	private Object unbindLock = new Object();

	/**
	 * Daemon과의 연결 해제 지시어 리턴 함수
	 */
	@Override
	public Object getUnbindLock() {
		return unbindLock;
	}

	/**
	 * Mirror of bindThread, waiting on unbindLock until isBound turns false. If no DaemonThread
	 * was ever created, no request is sent and the loop ends only if isBound is already false.
	 */
	private void unbindThread() {
		// DaemonThread에 바인딩 해제 요청 (Daemon이 실행된 적이 없으면 생략)
		if (daemonThread != null) {
			sendMsgToDaemon(DaemonMsgType.REQ_UNBIND_CLIENT);
		}

		// DaemonThread가 Binding 해제 될 때까지 기다리기
		synchronized (unbindLock) {
			while (isBound) {
				try {
					unbindLock.wait();

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		Log.d("unbindThread() 완료");
	}

	@Override
	public void onDaemonUnbound() {

	}

	@Override
	public boolean amIInGroup() {
		// Membership in a group is treated as the same thing as being bound to the daemon.
		return isBound;
	}

	@Override
	public void format() {
		sendMsgToDaemon(DaemonMsgType.REQ_FORMAT_DFS);
	}

	// ////////////////////////////////////////////////////////////////////////
	// DaemonThread Message Passing Methods
	// ////////////////////////////////////////////////////////////////////////

	// 처리대기 메세지 리스트
	@SuppressWarnings("rawtypes")
	private ArrayList<InternalMsg> pendingMsgs = new ArrayList<>();

	/**
	 * 새로운 메세지 처리 함수 - 비동기적 (따라서 다른 Thread에서 호출)
	 */
	public void processData(Enum<? extends IInternalMsgType> msgType, Object... params) {
		// A message arriving before start() or after this thread ends is dropped.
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
	 * daemonThread is null until startDaemon has run.
	 */
	@Override
	public void sendMsgToDaemon(Enum<? extends IInternalMsgType> msgType, Object... params) {
		// daemonThread의 해당 함수 호출
		daemonThread.processData(msgType, params);
	}

	// 반환값을 받고자 하는 Message Type
	private ArrayList<Pair<Enum<? extends IInternalMsgType>, IDaemonClient.ResultListener>> sentMsgTypeAndResultListeners = new ArrayList<>();

	/**
	 * Daemon에 직접 메세지 전송하기
	 * 
	 * @param msgType
	 *            - 전송할 메세지 종류
	 * @param rl
	 *            - 받고 싶은 반환값
	 * @param params
	 *            - 메세지와 함께 전송하고 싶은 파라미터
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public synchronized void sendMsgToDaemon(Enum<? extends IInternalMsgType> msgType, IDaemonClient.ResultListener rl,
			Object... params) {
		// 메세지 타입 및 리스너 저장 (반환값이 전송 직후 올 수 있으므로 전송 전에)
		sentMsgTypeAndResultListeners.add(new Pair(msgType, rl));

		// daemonThread의 해당 함수 호출
		daemonThread.processData(msgType, params);
	}

	/**
	 * Daemon으로부터 반환값 받기
	 * 
	 * @param msgType
	 *            - 반환값을 회신한 메세지 종류
	 * @param result
	 *            - 메세지에 대한 반환값
	 */
	@Override
	public synchronized void returnResultFor(Enum<? extends IInternalMsgType> msgType, Object result) {
		// 해당 Message Type 검색
		for (int i = 0; i < sentMsgTypeAndResultListeners.size(); i++) {
			// Only the oldest entry registered for this message type is consumed, so repeated
			// requests of one type get their results in send order. A result whose type has no
			// entry is ignored. An entry with a null listener is removed without being called.
			if (msgType
					.equals(sentMsgTypeAndResultListeners.get(i).first)) {
				// 리스너 가져오기
				IDaemonClient.ResultListener rl = sentMsgTypeAndResultListeners.remove(i).second;

				// 결과값 전달하기 (null이 아닌 경우만)
				if (rl != null) {
					Log.d("반환값 : " + result.toString());
					rl.onResult(result);
				}
				break;
			}
		}
	}
}
