package com.jalvirel.base.android;

import android.os.Messenger;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.message.internal.DaemonInternalMsgHandler;
import com.jalvirel.message.internal.InternalMsg;
import com.jalvirel.util.HandyThread;
import com.jalvirel.util.Pair;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs a DaemonInternalMsgHandler on its own thread. Other threads queue messages with
 * processData, and this thread handles them one at a time, oldest first.
 */
class NewThreadedMsgHandler extends HandyThread {

	// /////////////////////////////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * 생성자 함수 - 동기적
	 */
	public NewThreadedMsgHandler(DaemonContext daemonContext, DaemonInternalMsgHandler msgHandler) {
		super(NewThreadedMsgHandler.class.getSimpleName());

		// The daemonContext argument is not stored; only the handler is kept.
		this.msgHandler = msgHandler;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Initialization Methods
	// /////////////////////////////////////////////////////////////////////////

	private DaemonInternalMsgHandler msgHandler;
	public void setReplyTo(Messenger replyTo) {
		msgHandler.setReplyTo(replyTo);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Lifecycle Methods
	// /////////////////////////////////////////////////////////////////////////

	// 처리중인지 체크용
	private boolean quit = false;
	@Override
	protected void internalStop() {
		synchronized (pendingMsgs) {
			// quit is set under the lock the run loop waits on, so the waiting thread sees it as
			// soon as notify wakes it.
			this.quit = true;
			pendingMsgs.notify();
		}

		super.internalStop();
	}

	// /////////////////////////////////////////////////////////////////////////
	// Message Passing Methods
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * 주요 자료구조
	 */
	// 처리대기 메세지 리스트 (메세지와 그 회신 대상)
	private ArrayList<Pair<InternalMsg, Messenger>> pendingMsgs = new ArrayList<>();

	/**
	 * 메세지 처리 함수 - 비동기적 (다른 Thread에서 호출)
	 */
	public void processData(InternalMsg msg, Messenger replyTo) {
		// A message offered before start() or after the thread has ended is dropped, not queued.
		if (isAlive()) {
			synchronized (pendingMsgs) {
				// 처리대기 메세지 리스트에 넣기
				pendingMsgs.add(new Pair<InternalMsg, Messenger>(msg, replyTo));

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
			Pair<InternalMsg, Messenger> msg;
			synchronized (pendingMsgs) {
				while (pendingMsgs.isEmpty()) {
					// quit 은 이 잠금 아래에서 켜지므로 기다리기 전에 본다
					if (quit) return;
					try {
						pendingMsgs.wait();
						// Returns as soon as a wake-up finds quit set, even if messages are still
						// queued.
						if (quit) return;

					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
				}

				// 새로운 처리 메세지 가져오기
				msg = pendingMsgs.remove(0);
			}
			
			// 메세지 처리하기 (회신 대상은 이 메세지를 보낸 클라이언트)
			setReplyTo(msg.second);
			msgHandler.handleMessage(msg.first);
		}
	}
}
