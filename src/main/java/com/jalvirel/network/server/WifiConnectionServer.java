/*
 * Serves one discovery request from start to finish on its own thread. It takes the next port from
 * the shared PortManager, binds a TCP listener there, answers the UDP request with a type and that
 * port, then accepts exactly one connection. That connection goes through the same 12-byte request
 * and 12-byte response handshake as the peer server and is stored in the channel house under the
 * UDP sender's address. A request type other than discovery, or a bad connection request, ends the
 * run with a RuntimeException. internalStop and onRunStopped close the listener, which also breaks
 * a blocking accept.
 */
package com.jalvirel.network.server;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.Environment;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.network.NetworkConst;
import com.jalvirel.network.NetworkUtil;
import com.jalvirel.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class WifiConnectionServer extends ConnectionServer {

    private DatagramSocket datagramSocket;
    private DatagramPacket requestMsgPacket;
    private ServerSocketChannel listenChannel;
    private PortManager pm;

    public WifiConnectionServer(int indentLevel,
                                DatagramSocket datagramSocket, DatagramPacket requestMsgPacket,
                                DaemonContext daemonContext, PortManager pm) {
        super(indentLevel, WifiConnectionServer.class.getSimpleName(),
                daemonContext);
        this.datagramSocket = datagramSocket;
        this.requestMsgPacket = requestMsgPacket;
        this.pm = pm;
    }

    @Override
    protected void onRunning() throws IOException, InterruptedException {

        int requestMsg = ByteUtil.bytesToInt(requestMsgPacket.getData());
        InetAddress clientAddr = requestMsgPacket.getAddress();
        int clientPort = requestMsgPacket.getPort();
        // Kept from the UDP packet because the registration below uses this address, not the TCP
        // peer address, for both loopback and remote peers.
        String externalClientHostAddr = requestMsgPacket.getAddress().getHostAddress();

        // 0 = discovery request
        if (requestMsg == NetworkConst.MSG_DISCOVERY_REQUEST) {
            Log.i(indentLevel, "1. DISCOVERY_REQUEST OK");
            Log.i(indentLevel, "1. 발견 요청 from : " + clientAddr.getHostAddress());

            // Taken before the bind, so a port is used up even if the bind fails; for example, if
            // the counter starts at P, the first request gets P and the second gets P+1.
            int connectionPort = pm.getNextPort();
            byte[] responseMsgData;

            if (NetworkUtil.isMyExtAddr(clientAddr)) {
                Log.i(indentLevel, "1. 같은 기기 내에서의 발견 요청");
                Environment.EXT_HOST_ADDR = clientAddr.getHostAddress();
                responseMsgData = ByteUtil.intToBytes(NetworkConst.MSG_DISCOVERY_SELF);
            } else {
                Log.i(indentLevel, "1. 새로운 기기의 발견 요청");
                responseMsgData = ByteUtil.intToBytes(NetworkConst.MSG_DISCOVERY_RESPONSE);
            }

            // The reply is the 4-byte type followed by the 4-byte port, 8 bytes in all.
            responseMsgData = ByteUtil.bytesConcat(responseMsgData,
                    ByteUtil.intToBytes(connectionPort));

            // ---- 여기부터 Socket으로.. ---
            listenChannel = ServerSocketChannel.open();

            try {
                listenChannel.socket().bind(new InetSocketAddress(connectionPort));
            } catch (BindException e) {
                Log.e(e.getMessage());
                String reason = e.getMessage().toLowerCase(Locale.ENGLISH);
                // Both spellings of the in-use message are matched; the kill request to all
                // clients replaces any reply, so the requester gets no UDP answer.
                if (reason.contains("eaddrinuse") || reason.contains("address already in use")) {
                    // bind failed: EADDRINUSE (Address already in use)
                    daemonContext.sendMsgToAllClients(DaemonClientMsgType.REQ_KILL_PROCESS);
                    return;
                }
                throw e;
            }
            listenChannel.configureBlocking(true);

            // 포트를 bind 한 뒤에 알려준다
            DatagramPacket responseMsgPacket = new DatagramPacket(
                    responseMsgData, responseMsgData.length, clientAddr,
                    clientPort);
            datagramSocket.send(responseMsgPacket);

            SocketChannel connectionChannel = null;
            try {
                connectionChannel = listenChannel.accept();
            } catch (AsynchronousCloseException e) {
                // If a stop call closes the listener while this server waits for the peer, the
                // server ends quietly here.
                return;
            }
            connectionChannel.configureBlocking(true);
            Socket connectionSocket = connectionChannel.socket();

            // Four bytes of message type plus the peer's eight-byte start time.
            byte[] requestMsgBuffer = new byte[4 + 8];
            InputStream is = connectionSocket.getInputStream();
            // IOUtils.read keeps reading until the buffer is full or the stream ends, so a numRead
            // below 12 means the peer closed early.
            int numRead = IOUtils.read(is, requestMsgBuffer);

            requestMsg = ByteUtil.bytesToInt(requestMsgBuffer);

            // 3 = connection request (12 bytes)
            if (numRead != requestMsgBuffer.length || requestMsg != NetworkConst.MSG_CONNECTION_REQUEST) {
                connectionChannel.close();
                throw new RuntimeException("알수없는 요청 메시지 : " + requestMsg);
            }
            Log.i(indentLevel, "3. CONNECTION_REQUEST OK");
            // The peer's start time, read from bytes 4 to 11, becomes the key in the channel
            // house.
            long millisStart = ByteUtil.bytesToLong(requestMsgBuffer, 4);

            // send it back (4 = connection accepted)
            responseMsgData = ByteUtil.bytesConcat(ByteUtil.intToBytes(NetworkConst.MSG_CONNECTION_RESPONSE),
                    ByteUtil.longToBytes(daemonContext.millisStart));
            OutputStream os = connectionSocket.getOutputStream();
            os.write(responseMsgData);
            os.flush();

            String clientHostAddr = connectionChannel.socket().getInetAddress().getHostAddress();

            // Loopback is decided from the TCP peer address, but both branches register the UDP
            // sender's address.
            if (NetworkUtil.isLoopbackAddr(clientHostAddr)) {
                ch.addLoopback(millisStart, externalClientHostAddr, connectionChannel);
            } else {
                ch.add(millisStart, externalClientHostAddr, connectionChannel);
            }
            // ---- 여기까지 Socket으로.. ---
        } else {
            // Non-discovery packets fail before any port is taken or socket opened.
            throw new RuntimeException("알수없는 요청 메시지 : " + requestMsg);
        }
    }

    @Override
    protected void internalStop() {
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
        if (listenChannel != null && listenChannel.isOpen()) {
            try {
                listenChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
