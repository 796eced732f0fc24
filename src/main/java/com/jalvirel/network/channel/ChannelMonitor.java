/*
 * Base thread for the message transport. Every message is framed as a 4-byte length, a 4-byte
 * header mixing type and transaction id, then the payload, and the pieces go to the subclass's raw
 * send. Serializable payloads are serialized first, and incoming bytes go to onReceive.
 */
package com.jalvirel.network.channel;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.message.external.IMsgType;
import com.jalvirel.message.external.MsgTypeUtil;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.HandyThread;

import java.io.Serializable;

public abstract class ChannelMonitor extends HandyThread {

	protected DaemonContext daemonContext;

	public ChannelMonitor(DaemonContext daemonContext) {
		super(ChannelMonitor.class.getSimpleName());
		this.daemonContext = daemonContext;
	}

	public abstract int size();

	protected abstract void onReceive(String hostAddr, byte[] data);

	public abstract void add(String hostAddr, Object what);

	public void send(String hostAddr, IMsgType msgType, short transactionId) {
		send(hostAddr, msgType, transactionId, null, 0, 0);
	}

	public void send(String hostAddr, IMsgType msgType, short transactionId, Serializable obj) {
		if (obj != null) {
			byte[] data = ByteUtil.serialize(obj);
			send(hostAddr, msgType, transactionId, data, 0, data.length);
		} else {
			send(hostAddr, msgType, transactionId, null, 0, 0);
		}
	}

	private Object atomicSendLock = new Object();

	/**
	 * A null array forces length 0, so the header announces an empty body. The lock keeps one
	 * message's header and body adjacent when threads send at once; a 10-byte payload goes out as
	 * an 8-byte header and then the 10 bytes.
	 */
	public void send(String hostAddr, IMsgType msgType, short transactionId, byte[] data, int offset, int length) {
		if (data == null) {
			length = 0;
		}
		int headerMux = MsgTypeUtil.mux(msgType, transactionId);
		synchronized (atomicSendLock) {
			// 4byte + 4byte + length byte
			byte[] headerBytes = ByteUtil.bytesConcat(ByteUtil.intToBytes(length), ByteUtil.intToBytes(headerMux));
			send(hostAddr, headerBytes, 0, headerBytes.length);
			if (data != null) {
				send(hostAddr, data, offset, length);
			}
		}
	}

	protected abstract void send(String hostAddr, final byte[] data, final int offset, final int length);

}
