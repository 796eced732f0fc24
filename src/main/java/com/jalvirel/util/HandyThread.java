package com.jalvirel.util;

import com.cappuccino.log.Log;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public abstract class HandyThread implements Runnable, StopUtil.Stoppable {
	/**	멈추지 않은 스레드들에 대한 정보를 공유하기 위해 사용. */
	private static final CopyOnWriteArrayList<Thread> RUNNING_THREADS = new CopyOnWriteArrayList<Thread>();
	
	public static void logRemainingInfo() {
		Log.w("실행중인 HandyThread 정보");
		for (Thread thread : RUNNING_THREADS) {
			Log.w(thread.getName());
		}
	}

	private final AtomicReference<Thread> curThreadRef = new AtomicReference<Thread>();

	protected int indentLevel;
	protected String threadName;

	public HandyThread(String threadName) {
		this(0, threadName);
	}

	public HandyThread(int indentLevel, String threadName) {
		this.indentLevel = indentLevel;
		this.threadName = threadName;
		this.isAlive = false;
		this.isStarted = false;
		this.isCompleted = false;
	}

	/* Stoppable */
	private boolean isAlive;

	public boolean isAlive() {
		return this.isAlive;
	}

	/**
	 * Starts this thread.
	 * 여기서 실제 스레드의 run 함수가 호출되기 때문에, 이 부분을 override하여 재정의하는 경우 순서에 유의하라.
	 */
	public void start() {
		if (!isAlive()) {
			this.isAlive = true;
			new Thread(this).start();
		}
	}

	@Override
	public void stop() {
		if (isAlive()) {
			internalStop();
		}
	}

	protected void internalStop() {
		this.isAlive = false;
	}
	/* Stoppable */


	/* Runnable */
	@Override
	public void run() {
		this.curThreadRef.set(Thread.currentThread());
		Thread.currentThread().setName(this.threadName);
		Log.d(indentLevel, Thread.currentThread().getName() + " 시작");
		RUNNING_THREADS.add(Thread.currentThread());

		synchronized (this.startLock) {
			this.isStarted = true;
			this.startLock.notifyAll();
		}

		onRunStarted();
		try {
			onRunning();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		onRunStopped();

		RUNNING_THREADS.remove(Thread.currentThread());
		Log.d(indentLevel, Thread.currentThread().getName() + " 종료");

		synchronized (this.completionLock) {
			this.isCompleted = true;
			this.completionLock.notifyAll();
		}
	}

	/**
	 * 쓰레드가 start된 시점에 수행할 동작이 있는 경우 override해야 한다.
	 * 이 함수 다음에 onRunning이 호출된다.
	 */
	protected void onRunStarted() {}
	/**
	 * 실제로 스레드가 계속 무언가를 수행하는 놈이라면 이 부분을 override해야 한다.
	 */
	protected abstract void onRunning() throws IOException, InterruptedException;
	/**
	 * 쓰레드가 종료되며 수행할 동작이 있는 경우 override해야 한다.
	 */
	protected void onRunStopped() {}
	/* Runnable */
	
	
	/* 외부에서 동기화시켜 기다리기 위해 사용하는 부분 - 여기에서 startLock과 completionLock이 있는 것은 그 용도를 한정짓기 위한 것이다. */

	/* Wait for start : 아래 작업을 해 쓰레드가 처음 시작되는 것을 대기할 수 있다. */
	private boolean isStarted;
	private Object startLock = new Object();
	public void waitForStart() {
		synchronized (this.startLock) {
			while (this.isAlive && !this.isStarted) {
				try {
					this.startLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/* Wait for completion : 아래 작업을 해 쓰레드가 종료될 때까지 대기할 수 있다. */
	private boolean isCompleted;
	private Object completionLock = new Object();
	private Object completionResult;
	protected void setCompletionResult(Object completionResult) {
		this.completionResult = completionResult;
	}
	public Object waitForCompletion() {
		synchronized (this.completionLock) {
			// stop 으로 isAlive 가 꺼져도, 시작된 스레드는 run 이 끝날 때까지 기다린다
			while ((this.isAlive || this.isStarted) && !this.isCompleted) {
				try {
					this.completionLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return this.completionResult;
	}
	/* 외부에서 동기화시켜 기다리기 위해 사용하는 부분 */

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.threadName + " : isAlive (" + this.isAlive + ") / isStarted (" + this.isStarted + ") / isCompleted (" + this.isCompleted + ")");
		return sb.toString();
	}
}
