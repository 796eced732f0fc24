/*
 * Runs one TCP listener on a fixed port and accepts peer connections one after another on this
 * thread. Each connection must first send 12 bytes: a 4-byte message type and an 8-byte start
 * time. The server answers with its own type and daemonContext.millisStart, then hands the channel
 * to the channel house, keyed by the peer's start time. If the bind fails with an address-in-use
 * message, all clients are asked to stop their process and the run ends. Stopping sets isRunning
 * to false and closes the listen channel, which breaks a blocking accept.
 */
package com.jalvirel.network.server;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.network.NetworkConst;
import com.jalvirel.network.NetworkUtil;
import com.jalvirel.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

@Deprecated
public class WfP2pConnectionServer extends ConnectionServer {

	private boolean isRunning;
	private ServerSocketChannel listenChannel;

	public WfP2pConnectionServer(int indentLevel, DaemonContext daemonContext) {
		super(indentLevel, WfP2pConnectionServer.class.getSimpleName(), daemonContext);
	}

	@Override
	public void start() {
		// Set before the thread starts, so the loop condition is already true when onRunning
		// begins.
		isRunning = true;
		super.start();
	}

	@Override
	protected void onRunning() throws IOException, InterruptedException {
		listenChannel = ServerSocketChannel.open();
		try {
			listenChannel.socket().bind(new InetSocketAddress(NetworkConst.PORT_COMPUTING));
		} catch (BindException e) {
			Log.e(e.getMessage());
			if (e.getMessage().toLowerCase(Locale.ENGLISH).contains("eaddrinuse")) {
				// bind failed: EADDRINUSE (Address already in use)
				daemonContext.sendMsgToAllClients(DaemonClientMsgType.REQ_KILL_PROCESS);
				return;
			}
			throw e;
		}
		listenChannel.configureBlocking(true);
		// Releases waitForReady callers only after the port is bound and blocking mode is set.
		setReady();

		while (isRunning) {

			SocketChannel connectionChannel = null;
			try {
				connectionChannel = listenChannel.accept();
			} catch (AsynchronousCloseException e) {
				// Closing listenChannel from internalStop while accept is blocked lands here and
				// ends the run.
				return;
			}
			connectionChannel.configureBlocking(true);
			Socket connectionSocket = connectionChannel.socket();

			byte[] requestMsgBuffer = new byte[4 + 8];
			InputStream is = connectionSocket.getInputStream();
			int numRead = IOUtils.read(is, requestMsgBuffer);

			int requestMsg = ByteUtil.bytesToInt(requestMsgBuffer);

			// 3 = connection request (12 bytes). Anything else closes only this connection.
			if (numRead != requestMsgBuffer.length || requestMsg != NetworkConst.MSG_CONNECTION_REQUEST) {
				Log.e(indentLevel, "알수없는 요청 메시지 : " + requestMsg);
				connectionChannel.close();
				continue;
			}
			Log.i(indentLevel, "3. CONNECTION_REQUEST OK");
			long millisStart = ByteUtil.bytesToLong(requestMsgBuffer, 4);

			// send it back (4 = connection accepted)
			byte[] responseMsgData = ByteUtil.bytesConcat(ByteUtil.intToBytes(NetworkConst.MSG_CONNECTION_RESPONSE),
					ByteUtil.longToBytes(daemonContext.millisStart));
			OutputStream os = connectionSocket.getOutputStream();
			os.write(responseMsgData);
			os.flush();

			String clientHostAddr = connectionChannel.socket().getInetAddress().getHostAddress();

			if (NetworkUtil.isLoopbackAddr(clientHostAddr)) {
				// 같은 기기의 접속: client 와 같은 주소(이 기기의 P2P 주소)로 등록한다
				ch.addLoopback(millisStart, NetworkUtil.getWfP2pHostAddress(), connectionChannel);
			} else {
				// Other peers are registered under the address the socket reports.
				ch.add(millisStart, clientHostAddr, connectionChannel);
			}
		}
	}

	@Override
	protected void internalStop() {
		isRunning = false;
		if (listenChannel != null && listenChannel.isOpen()) {
			try {
				listenChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.internalStop();
	}

	@Override
	protected void onRunStopped() {
		super.onRunStopped();
		// Sets the ready flag even after a failed bind, so callers of waitForReady are released
		// however the run ended.
		setReady();
		isRunning = false;
		if (listenChannel != null && listenChannel.isOpen()) {
			try {
				listenChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
