/*
 * Measures throughput in bytes per second for four paths: plain sockets, the daemon's message
 * channel, local disk writes and local disk reads, each moving zero-filled 50 MiB buffers. The
 * socket test splits roles by node. On the master, ServerThreads read and drop incoming data. On
 * other nodes, ClientThreads write the buffer and are joined before the clock stops. The channel,
 * write and read tests repeat 30 times, add up the elapsed seconds, and divide all bytes moved by
 * that sum.
 */
package com.jalvirel.util.benchmark;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.TPath;
import com.jalvirel.fs.Lfs;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class Benchmark {

	/**
	 * 52,428,800 bytes per transfer or file (50 * 1024 * 1024).
	 */
	private static final int LEN_DATA_BYTES = 50 * 1024 * 1024;
	private static final int LEN_BUFFER_BYTES = 1024 * 1024;
	/**
	 * Number of runs summed by the channel and disk tests.
	 */
	private static final int NUM_MAX_TESTS = 30;
	
	/**
	 * Accepts one connection on its port and reads until the client closes, discarding the data.
	 */
	static class ServerThread extends Thread {

		private int port;
		
		public ServerThread(int port) {
			this.port = port;
		}
		
		@Override
		public void run() {
			ServerSocket serverSocket = null;
			try {
				serverSocket = new ServerSocket(port);
				Socket socket = serverSocket.accept();
				InputStream is = socket.getInputStream();
				byte[] dataBuffer = new byte[LEN_BUFFER_BYTES];	
				while (is.read(dataBuffer) != -1);
				socket.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (serverSocket != null) {
					try {
						// Closing in finally releases the port even when accept or read throws.
						serverSocket.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}	
	}
	
	/**
	 * Writes the shared buffer once to the server and records success in sent, which the caller
	 * checks after join.
	 */
	static class ClientThread extends Thread {
		
		private String serverHostId;
		private int port;
		private byte[] dummyData;
		// 모두 보낸 뒤에만 true : 연결이나 쓰기에 실패하면 속도를 낼 수 없다
		private boolean sent = false;
		
		public ClientThread(String serverHostId, int port, byte[] dummyData) {
			this.serverHostId = serverHostId;
			this.port = port;
			this.dummyData = dummyData;
		}
		
		@Override
		public void run() {
			Socket socket = null;
			try {
				socket = new Socket(serverHostId, port);
				BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
				bos.write(dummyData);
				// Pushes bytes still held in the BufferedOutputStream onto the socket before sent
				// is set, since only the socket, not the stream wrapper, is closed later.
				bos.flush();
				sent = true;
			}
			catch (UnknownHostException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (socket != null) {
					try {
						socket.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * The master only starts the receiving servers and returns -1. Every other node sends one
	 * buffer to the master, and returns -1 as well if a connection or its write fails. Example:
	 * 50 MiB in 2000 ms gives 26,214,400 bytes/s.
	 */
	public static float measureSocketTransmissionRate(DaemonContext daemonContext) {		
		// Ports run from 46464 to 46464 + numConnections - 1, derived the same way on master and
		// clients.
		int numConnections = 1;
		int port = 46464;
		if (daemonContext.getChannelHouse().amIMaster() == true) {
			for (int i = 0; i < numConnections; i++) {
				ServerThread serverThread = new ServerThread(port + i);
				serverThread.start();
			}
			return -1;
		}
		String masterHostId = daemonContext.getChannelHouse().getMasterHostId();
		ArrayList<ClientThread> clientThreads = new ArrayList<>();
		byte[] dummyData = new byte[LEN_DATA_BYTES];
		// The elapsed time starts before the first client thread can send.
		long millisStart = System.currentTimeMillis();
		for (int i = 0; i < numConnections; i++) {
			ClientThread clientThread = new ClientThread(masterHostId, port + i, dummyData);
			clientThreads.add(clientThread);
			clientThread.start();
		}		
		for (int i = 0; i < numConnections; i++) {
			ClientThread clientThread = clientThreads.get(i);
			try {
				// join also makes the thread's write to sent visible to this thread.
				clientThread.join();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			// A single failed client aborts the whole measurement.
			if (!clientThread.sent) {
				return -1;
			}
		}
		long millisTimeTaken = System.currentTimeMillis() - millisStart;
		float secTimeTaken = (float)millisTimeTaken / 1000f;
		return (float)LEN_DATA_BYTES / secTimeTaken;
	}

	/**
	 * Each run creates a new TransmissionRateMeasurer, starts it with the buffer and blocks until
	 * it reports elapsed milliseconds. Example: 30 runs totalling 60 s give 1,572,864,000 / 60 =
	 * 26,214,400 bytes/s.
	 */
	public static float measureSocketChannelTransmissionRate(DaemonContext daemonContext) {
		byte[] dummyData = new byte[LEN_DATA_BYTES];
		float secTimeTaken = 0;
		for (int i = 0; i < NUM_MAX_TESTS; i++) {
			TransmissionRateMeasurer trm = (TransmissionRateMeasurer)daemonContext.createMsgHandler(TransmissionRateMeasurer.class);
			trm.start(dummyData);
			long millisTimeTaken = (Long)trm.waitForCompletion();
			secTimeTaken += (float)millisTimeTaken / 1000f;
		}
		// time is summed over all runs, so count the bytes of all runs
		return (float)LEN_DATA_BYTES * NUM_MAX_TESTS / secTimeTaken;		
	}

	/**
	 * Writes the same buffer to one path 30 times, timing each write call on its own, and deletes
	 * the file once after the loop.
	 */
	public static float measureDiskWriteRate() {
		byte[] dummyData = new byte[LEN_DATA_BYTES];
		TPath tPath = TPath.create();
		float secTimeTaken = 0;
		for (int i = 0; i < NUM_MAX_TESTS; i++) {
			long millisStart = System.currentTimeMillis();
			Lfs.get().write(tPath, dummyData, false);
			long millisTimeTaken = System.currentTimeMillis() - millisStart;
			secTimeTaken += (float)millisTimeTaken / 1000f;
		}
		Lfs.get().delete(tPath);
		return (float)LEN_DATA_BYTES * NUM_MAX_TESTS / secTimeTaken;
	}

	public static float measureDiskReadRate() {
		// buffer is the same array as dummyData, so each read overwrites it in place; only the
		// timing matters.
		byte[] dummyData = new byte[LEN_DATA_BYTES];
		byte[] buffer = dummyData;
		TPath tPath = TPath.create();
		// The file is written once before timing, so the loop measures reads only.
		Lfs.get().write(tPath, dummyData, false);
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(tPath.toFile(), "r");
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		float secTimeTaken = 0;
		for (int i = 0; i < NUM_MAX_TESTS; i++) {
			long millisStart = System.currentTimeMillis();
			Lfs.get().read(raf, buffer, 0);
			long millisTimeTaken = System.currentTimeMillis() - millisStart;
			secTimeTaken += (float)millisTimeTaken / 1000f;
		}
		try {
			raf.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// Deleted after the handle is closed.
		Lfs.get().delete(tPath);
		return (float)LEN_DATA_BYTES * NUM_MAX_TESTS / secTimeTaken;
	}
}
