package com.jalvirel.network.channel;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.network.NetworkConst;
import com.jalvirel.network.NetworkUtil;
import com.jalvirel.network.worker.Assembler;
import com.jalvirel.network.worker.ChannelRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Only the selector thread registers channels and changes interest ops. Other threads queue a
 * ChannelRequest and wake the selector, because register() blocks while select() is in progress.
 */
public class WifiChannelMonitor extends ChannelMonitor {

	private Selector selector;
	/**
	 * Counts registered channels, including both loopback ends. It goes up on register and down on
	 * close.
	 */
	private int selectorSize = 0;

	public WifiChannelMonitor(DaemonContext daemonContext) {
		super(daemonContext);
		try {
			this.selector = SelectorProvider.provider().openSelector();
			Log.d(this.getClass().getSimpleName() + " 초기화 완료");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(this.getClass().getSimpleName() + " 초기화 실패");
		}
	}

	@Override
	public int size() {
		return selectorSize;
	}

	@Override
	protected void onRunStarted() {
		super.onRunStarted();
		// Reset on each start so a restarted run does not return at once.
		quit = false;
	}

	@Override
	protected void internalStop() {
		try {
			// Set before closing, so when select() returns the loop exits instead of touching the
			// closed selector.
			quit = true;
			selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.internalStop();
	}

	private boolean quit;

	@Override
	protected void onRunning() throws IOException, InterruptedException {
		while (true) {
			// Process any pending changes
			synchronized (pendingRequests) {
				for (ChannelRequest pendingRequest : pendingRequests) {
					switch (pendingRequest.type) {
					case ChannelRequest.CHANGE_OPS: // change interest ops
						if (pendingRequest.socketChannel.isOpen()) {
							SelectionKey key = pendingRequest.socketChannel.keyFor(selector);
							int operations = (Integer) pendingRequest.what;
							key.interestOps(operations);
						}
						break;
					// isAddDone is signalled even if registration fails, so add() never stays
					// blocked.
					case ChannelRequest.REGISTER_SOCKET_CHANNEL: // add
						SocketChannel socketChannel = pendingRequest.socketChannel;
						try {
							socketChannel.configureBlocking(false);
							socketChannel.register(selector, SelectionKey.OP_READ, ByteBuffer.allocate(1000));
							selectorSize++;
						} catch (ClosedChannelException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						synchronized (addLock) {
							isAddDone = true;
							addLock.notifyAll();
						}
						break;
					default:
						throw new RuntimeException("알 수 없는 요청 : " + pendingRequest.type);
					}
				}
				pendingRequests.clear();
			}

			selector.select();
			if (quit) {
				return;
			}

			Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
			while (selectedKeys.hasNext()) {
				SelectionKey key = selectedKeys.next();
				// The selector never clears its selected-key set, so each key is removed here by
				// hand.
				selectedKeys.remove();

				if (!key.isValid()) {
					continue;
				}

				// Check what event is available and deal with it
				if (key.isReadable()) {
					read(key);
				} else if (key.isWritable()) {
					write(key);
				}
			}
		}
	}

	/**
	 * A single shared buffer caps one read at 10 * 1024 * 1024 bytes. The data is copied out
	 * before the next read reuses it, and the host's Assembler rebuilds frames from these chunks.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocate(NetworkConst.READ_BUFFER_SIZE); // 10MB

	private void read(SelectionKey key) throws IOException {
		SocketChannel socketChannel = (SocketChannel) key.channel();
		String hostId = NetworkUtil.getExtHostAddr(socketChannel);
		// Clear out our read buffer so it's ready for new data
		this.readBuffer.clear();

		// Attempt to read off the channel
		int numRead = 0;
		try {
			numRead = socketChannel.read(readBuffer);
		} catch (IOException e) {
			// The remote forcibly closed the connection, cancel
			// the selection key and close the channel.
			key.cancel();
			socketChannel.close();
			// Decremented before the close handler runs, so its count check sees the channel as
			// gone.
			selectorSize--;
			onSocketChannelClosed(socketChannel, hostId);
			return;
		}

		// A return of -1 means the peer shut the socket down cleanly.
		if (numRead == -1) {
			// Remote entity shut the socket down cleanly. Do the
			// same from our end and cancel the channel.
			key.cancel();
			socketChannel.close();
			selectorSize--;
			onSocketChannelClosed(socketChannel, hostId);
			return;
		}

		// Handle the response
		byte[] data = new byte[numRead];
		System.arraycopy(readBuffer.array(), 0, data, 0, numRead);
		onReceive(hostId, data);
	}

	@Override
	protected void onReceive(String hostAddr, byte[] data) {
		Assembler assembler = daemonContext.getAssemblerAgency().get(hostAddr);
		assembler.processData(data);
	}

	private void write(SelectionKey key) throws IOException {
		SocketChannel socketChannel = (SocketChannel) key.channel();

		synchronized (pendingData) {
			// Write until there's not more data ...
			ArrayList<ByteBuffer> queue = pendingData.get(socketChannel);
			// Writes in queue order. A partial write leaves the buffer at the head with OP_WRITE
			// still set, so the rest goes out on the next writable event.
			while (!queue.isEmpty()) {
				ByteBuffer buf = queue.get(0);
				try {
					socketChannel.write(buf);
				} catch (IOException e) {
					// The peer has gone (broken pipe): its data is dropped, and the next select
					// finds the channel readable, so read() closes it as for any leaving node.
					queue.clear();
					break;
				}
				if (buf.remaining() > 0) {
					// ... or the socket's buffer fills up
					break;
				}
				queue.remove(0);
			}

			if (queue.isEmpty()) {
				// We wrote away all data, so we're no longer interested
				// in writing on this socket. Switch back to waiting for
				// data.
				key.interestOps(SelectionKey.OP_READ);
			}
		}
	}

	private void onSocketChannelOpened(SocketChannel socketChannel) {
		if (selectorSize >= 2 && daemonContext.getChannelHouse().amIMaster()) {
			String openedNodeAddr = NetworkUtil.getExtHostAddr(socketChannel);
			daemonContext.getRelocationManager().cancel(openedNodeAddr);
		}
	}

	private void onSocketChannelClosed(SocketChannel socketChannel, String closedNodeAddr) {
		// The house is updated first, so amIMaster() reflects the surviving channels before the
		// master triggers relocation for the closed node.
		daemonContext.getChannelHouse().remove(closedNodeAddr);
		if (selectorSize >= 2) {
			if (daemonContext.getChannelHouse().amIMaster()) { // 살아남은 노드가 master일 경우
				daemonContext.getRelocationManager().relocate(closedNodeAddr);
			}
		}
	}

	private ArrayList<ChannelRequest> pendingRequests = new ArrayList<ChannelRequest>();
	private boolean isAddDone;
	private Object addLock = new Object();

	@Override
	public synchronized void add(String hostId, Object channelObj) {
		SocketChannel socketChannel = (SocketChannel) channelObj;

		synchronized (pendingRequests) {
			isAddDone = false;
			pendingRequests.add(new ChannelRequest(socketChannel, ChannelRequest.REGISTER_SOCKET_CHANNEL, null));
		}
		selector.wakeup(); // 정상적인 selector는 select() 메소드에서 resume된다

		// 반드시 channel을 selector에 join시키고 나간다.
		synchronized (addLock) {
			while (!isAddDone) {
				try {
					addLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		onSocketChannelOpened(socketChannel);
	}

	private Map<SocketChannel, ArrayList<ByteBuffer>> pendingData = new HashMap<SocketChannel, ArrayList<ByteBuffer>>();

	@Override
	protected void send(String hostAddr, final byte[] data, final int offset, final int length) {
		// The interest change and the queued data are added under the same lock, so the selector
		// pass sees both together.
		synchronized (pendingRequests) {
			SocketChannel socketChannel;
			try {
				socketChannel = ((WifiChannelHouse) daemonContext.getChannelHouse()).getSocketChannelBy(hostAddr);
			} catch (RuntimeException e) {
				// The host left after the sender took the host list: there is no one to send to.
				Log.w(e.getMessage() + " : 떠난 노드로 보내지 않음");
				return;
			}
			// Indicate we want the interest ops set changed
			pendingRequests.add(new ChannelRequest(socketChannel, ChannelRequest.CHANGE_OPS, Integer.valueOf(SelectionKey.OP_WRITE)));

			synchronized (pendingData) {
				ArrayList<ByteBuffer> queue = pendingData.get(socketChannel);
				if (queue == null) {
					queue = new ArrayList<ByteBuffer>();
					pendingData.put(socketChannel, queue);
				}
				// ByteBuffer.wrap does not copy, so the caller's array must stay unchanged until
				// it has been written.
				queue.add(ByteBuffer.wrap(data, offset, length));
			}
		}

		// Finally, wake up our selecting thread so it can make the required changes
		selector.wakeup();
	}

}
