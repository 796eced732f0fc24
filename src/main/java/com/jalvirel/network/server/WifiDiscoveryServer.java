/*
 * Listens for UDP discovery broadcasts on a fixed port and starts a new WifiConnectionServer for
 * every packet it receives. All of these children share this socket for their replies and one
 * PortManager, so each gets its own port. Started servers are kept in a list so a stop can shut
 * them down. Readiness is signalled before each blocking receive, and closing the socket ends the
 * loop.
 */
package com.jalvirel.network.server;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.network.NetworkConst;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Locale;

public class WifiDiscoveryServer extends DiscoveryServer {

    /**
     * Counts up from the first connection port, one port per discovery packet, for the life of
     * this server.
     */
    private PortManager pm = new PortManager(NetworkConst.PORT_CONNECTION_BEGIN);
    private DatagramSocket datagramSocket;
    private ArrayList<ConnectionServer> connectionServers;

    public WifiDiscoveryServer(DaemonContext daemonContext) {
        super(1, WifiDiscoveryServer.class.getSimpleName(), daemonContext);
        connectionServers = new ArrayList<ConnectionServer>();
    }

    @Override
    protected void onRunning() throws IOException, InterruptedException {
        datagramSocket = new DatagramSocket(NetworkConst.PORT_DISCOVERY,
                NetworkConst.WILDCARD_ADDR);
        datagramSocket.setBroadcast(true);

        while (true) {
            // Each packet gets its own buffer because the child server keeps it and reads it after
            // this loop continues.
            byte[] requestMsgBuffer = new byte[NetworkConst.DISCOVERY_BUFFER_SIZE];
            DatagramPacket requestMsgPacket = new DatagramPacket(
                    requestMsgBuffer, requestMsgBuffer.length);
            try {
                Log.i(indentLevel, "발견 요청 메시지 수신 대기 중...");
                synchronized (readyLock) {
                    isReady = true;
                    readyLock.notifyAll();
                }
                datagramSocket.receive(requestMsgPacket);
            } catch (SocketException e) {
                Log.e(e.getMessage());
                // Only a closed socket ends the loop quietly; any other error ends the run with
                // the exception.
                if (e.getMessage().toLowerCase(Locale.ENGLISH).contains("socket closed")) {
                    // Socket closed
                    return;
                }
                throw e;
            }

            ConnectionServer connectionServer = new WifiConnectionServer(
                    indentLevel + 1, datagramSocket, requestMsgPacket,
                    daemonContext, pm);
            connectionServer.start();
            connectionServers.add(connectionServer);
        }
    }

    @Override
    protected void internalStop() {
        if (datagramSocket != null && !datagramSocket.isClosed()) {
            // Closing the socket first makes the blocking receive fail, so the loop stops adding
            // children.
            datagramSocket.close();
        }

        // clear child thread : 이미 연결 중인 스레드는 채널 모니터가 멈추기 전에 채널 추가를 마치게 기다린다
        for (int i = 0; i < connectionServers.size(); i++) {
            connectionServers.get(i).stop();
            connectionServers.get(i).waitForCompletion();
        }
        super.internalStop();
    }

    @Override
    protected void onRunStopped() {
        super.onRunStopped();
        if (datagramSocket != null && !datagramSocket.isClosed()) {
            datagramSocket.close();
        }
    }
}
