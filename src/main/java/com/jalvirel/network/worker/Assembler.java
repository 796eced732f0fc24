/*
 * Turns a stream of byte chunks from one host into framed messages and routes each one.
 * processData queues chunks under a lock, and the worker loop in onRunning takes them in order.
 * The loop gathers an 8-byte header (body length, then a mux value) and copies exactly that many
 * body bytes. It then hands the body, with the type and short demuxed from the header, to the
 * MsgRouter. Bytes past a frame's end go back to the queue head to start the next frame.
 */
package com.jalvirel.network.worker;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.DaemonExternalMsgHandler;
import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.message.external.IMsgType;
import com.jalvirel.message.external.MsgRouter;
import com.jalvirel.message.external.MsgTypeUtil;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.HandyThread;
import com.jalvirel.util.Pair;
import com.jalvirel.util.ReflectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Assembler extends HandyThread {
	private MsgRouter msgRouter;
	private String hostId;

	public Assembler(String threadName, DaemonContext daemonContext, String hostId,
			Class<? extends MsgRouter> clsMsgRouter,
			Class<? extends NameNode> clsNameNode,
			Class<? extends DataNode> clsDataNode,
			Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler) {
		super(threadName);
		// clsMsgRouter must declare a constructor accepting these five arguments in this order, or
		// ReflectionUtil throws.
		this.msgRouter = ReflectionUtil.newInstance(clsMsgRouter, daemonContext, hostId, clsNameNode, clsDataNode, clsDaemonExternalMsgHandler);
		this.hostId = hostId;
	}

	/**
	 * Shared with processData and internalStop; it is also the monitor the worker waits on.
	 */
	private ArrayList<byte[]> pendingDataEvents = new ArrayList<byte[]>();
	private boolean quit;

	public void processData(byte[] data) {
		synchronized (this.pendingDataEvents) {
			this.pendingDataEvents.add(data);
			this.pendingDataEvents.notify();
		}
	}

	// quit 은 스레드가 뜨기 전에 되돌린다: onRunStarted 에서 되돌리면 시작 직후의 stop 이 지워져 스레드가 끝나지 않음
	@Override
	public void start() {
		if (!isAlive()) {
			this.quit = false;
		}
		super.start();
	}

	@Override
	protected void onRunStarted() {
		super.onRunStarted();
		this.firstCall = true;
	}
	private boolean firstCall;

	@Override
	protected void onRunning() throws IOException, InterruptedException {
		// It stays at 8 or more bytes while a body is read, so later chunks skip the header
		// gathering step until the state is reset.
		byte[] inDataTemp1 = new byte[0];	//	소켓 채널을 통해 전달 받은 데이터가 저장된다.

		int outDataLength = -1;	//	이것이 음수면 헤더를 아직 제대로 처리하지 못한 상황.
		int curOutDataPos = 0;

		ByteArrayOutputStream outData = null;

		int headerMux = -1;

		while (!this.quit) {
			byte[] inData;

			//	새로운 데이터가 들어올 때까지 쉬면서 기다린다.
			synchronized (this.pendingDataEvents) {
				while (this.pendingDataEvents.isEmpty()) {
					try {
						// wait 전에 본다: 위의 while 검사 뒤에 온 stop 의 notify 는 이미 지나갔다
						if (this.quit) return;
						this.pendingDataEvents.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Pushed-back remainders go in at index 0, so they are read before newer chunks
				// and byte order is kept.
				inData = this.pendingDataEvents.remove(0);
				if (inData==null) {
					Log.e("크기 " + this.pendingDataEvents.size());
					for (byte[] data : this.pendingDataEvents) {
						Log.e("길이 " + data.length);
					}
					throw new RuntimeException();
				}
			}

			// Example: chunks of 5 and 10 bytes first wait with 5, then join to 15; the header
			// takes 8 and 7 remain as body.
			if (inDataTemp1.length < 8) {
				inDataTemp1 = ByteUtil.bytesConcat(inDataTemp1, inData);
				if (inDataTemp1.length < 8) {
					continue;
				}
				inData = inDataTemp1;
			}

			if (firstCall) {
				firstCall = false;
				outDataLength = ByteUtil.bytesToInt(inData, 0);
				headerMux = ByteUtil.bytesToInt(inData, 4);
				{
					byte[] inDataTemp2 = new byte[inData.length - 8];
					System.arraycopy(inData, 8, inDataTemp2, 0, inData.length - 8);
					inData = inDataTemp2;
				}
				if (outDataLength >= 0) {
					outData = new ByteArrayOutputStream();
				}
			}

			if (outDataLength >= 0) {
				int curLength; 
				int remainingLength = outDataLength - curOutDataPos;
				// Example: length 4 with 7 bytes in hand writes 4, and the last 3 return to the
				// queue head to start the next header. Length 0 writes nothing and routes an empty
				// body.
				if (curOutDataPos + inData.length > outDataLength) {
					int frontLength = remainingLength;
					int rearLength = inData.length - frontLength;
					byte[] inDataTemp3 = new byte[rearLength];
					System.arraycopy(inData, frontLength, inDataTemp3, 0, rearLength);
					synchronized (pendingDataEvents) {
						pendingDataEvents.add(0, inDataTemp3);
						curLength = frontLength;
					}
				} else {
					curLength = inData.length;
				}
				outData.write(inData, 0, curLength);
				curOutDataPos += curLength;
			} else {
				if (inData.length > 0) {
					synchronized (pendingDataEvents) {
						pendingDataEvents.add(0, inData);
					}
				} 
				// 길이가 음수인 헤더는 버리고, 남은 데이터를 다음 헤더부터 다시 읽는다
				firstCall = true;
				inDataTemp1 = new byte[0];
			}

			// Never true for a negative length (-1 against 0); after routing, every field is reset
			// so the next chunk begins a new header.
			if (curOutDataPos == outDataLength) {
				//	로그
				Pair<IMsgType, Short> pair = MsgTypeUtil.demux(headerMux);
				String msgLog = pair.first + " ( " + pair.second + " / " + outDataLength + " ) from " + hostId;
				Log.i(msgLog);
				//	라우팅
				this.msgRouter.handle(pair.first.getMsgDstType(), pair.first, pair.second, outData.toByteArray());

				firstCall = true;
				inDataTemp1 = new byte[0];
				outDataLength = -1;
				curOutDataPos = 0;
				outData = null;
				headerMux = -1;
			}
		}
	}

	@Override
	protected void internalStop() {
		synchronized (this.pendingDataEvents) {
			this.quit = true;
			this.pendingDataEvents.notify();
		}
		super.internalStop();
	}
}
