/*
 * Writes a byte array or local file into the distributed store as splits, one per slot. A start
 * overload fills the slot count, splitter, target path and replication factor before starting the
 * handler, because the later callbacks read them. onRunStarted resolves the replication factor,
 * deletes the target path and waits for that, then asks the master for write nodes. The reply
 * sends each slot's byte range to a data node, and each successful write acknowledgement adds its
 * split to dSplits until the handler reports them to the master and exits.
 */
package com.jalvirel.fs.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.fs.splitter.NoSplitter;
import com.jalvirel.fs.splitter.Splitter;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.ByteUtil;
import com.jalvirel.util.ReflectionUtil;
import com.jalvirel.util.UnknownEnumTypeException;

import java.util.ArrayList;

public class DWriter extends InitMsgHandler {
	/**
	 * Sentinel that onRunStarted replaces with the configured factor, capped at the device count.
	 */
	public static final int RF_UNSET = -1;
	/**
	 * Sentinel that onRunStarted replaces with the device count, so every device holds a copy.
	 */
	public static final int RF_FULL = Integer.MAX_VALUE;

	/**
	 * Number of splits written; handleMessage reads one candidate host list per slot from the
	 * master's reply.
	 */
	private int numTotalSlots;
	private Splitter splitter;
	private DPath dPath;
	private int replicationFactor;
	private DSplits dSplits;
	private long millisStart;

	public DWriter(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}

	@Override
	public void start() {
		// Refused because no data, splitter or path would be set; callers must use an overload
		// below.
		throw new UnsupportedOperationException();
	}

	public void start(byte[] data, DPath dPath, Class<? extends Splitter> clsSplitter, int numSlotsPerDevice) {
		this.start(data, dPath, RF_UNSET, clsSplitter, numSlotsPerDevice);
	}

	public void start(byte[] data, DPath dPath, int replicationFactor, Class<? extends Splitter> clsSplitter,
			int numSlotsPerDevice) {
		// For example, 4 devices × 2 slots gives 8 splits, the same count the splitter computes
		// from the same two arguments.
		this.numTotalSlots = this.daemonContext.getNumDevices() * numSlotsPerDevice;
		// These arguments match the (byte[], numDevices, numSlotsPerDevice) constructors of
		// EvenBytesSplitter and PrefixedBytesSplitter.
		this.splitter = ReflectionUtil.newInstance(clsSplitter, data, this.daemonContext.getNumDevices(),
				numSlotsPerDevice);
		this.dPath = dPath;
		this.replicationFactor = replicationFactor;
		this.dSplits = new DSplits();
		this.millisStart = System.currentTimeMillis();
		super.start();
	}

	public void start(LPath lPath, DPath dPath, Class<? extends Splitter> clsSplitter, int numSlotsPerDevice) {
		this.start(lPath, dPath, RF_UNSET, clsSplitter, numSlotsPerDevice);
	}

	public void start(LPath lPath, DPath dPath, int replicationFactor, Class<? extends Splitter> clsSplitter,
			int numSlotsPerDevice) {
		this.numTotalSlots = this.daemonContext.getNumDevices() * numSlotsPerDevice;
		// These arguments match the (LPath, numDevices, numSlotsPerDevice) constructors of
		// EvenBytesSplitter and LineSplitter.
		this.splitter = ReflectionUtil.newInstance(clsSplitter, lPath, this.daemonContext.getNumDevices(),
				numSlotsPerDevice);
		this.dPath = dPath;
		this.replicationFactor = replicationFactor;
		this.dSplits = new DSplits();
		this.millisStart = System.currentTimeMillis();
		super.start();
	}

	public void startFullReplication(LPath lPath, DPath dPath) {
		// The whole file goes into one split, and RF_FULL later becomes the device count.
		this.numTotalSlots = 1;
		this.splitter = new NoSplitter(lPath);
		this.dPath = dPath;
		this.replicationFactor = RF_FULL;
		this.dSplits = new DSplits();
		this.millisStart = System.currentTimeMillis();
		super.start();
	}

	@Override
	protected void onRunStarted() {
		super.onRunStarted();

		// 복제팩터를 수용할 수 없으면 reduce
		if (this.replicationFactor == RF_UNSET) {
			// For example, a configured factor of 3 with 2 devices becomes 2.
			this.replicationFactor = (Integer) this.daemonContext.get("CONF_REPLICATION_FACTOR");
			if (this.daemonContext.getNumDevices() < this.replicationFactor) {
				this.replicationFactor = this.daemonContext.getNumDevices();
			}
		} else if (this.replicationFactor == RF_FULL) {
			this.replicationFactor = this.daemonContext.getNumDevices();
		}

		// Blocks until the old contents of dPath are deleted, so write nodes are requested only
		// afterwards.
		DDeleter dd = (DDeleter) this.daemonContext.createMsgHandler(DDeleter.class);
		dd.start(dPath);
		dd.waitForCompletion();

		// The master's answer arrives as D_WRITER_ACK_FIND_WRITE_NODES.
		req(this.ch.getMasterHostId(), MsgType.NAME_NODE_REQ_FIND_WRITE_NODES,
				RpcParams.create(this.numTotalSlots, this.replicationFactor));
	}

	@Override
	protected void handleMessage(Msg msg) {
		if (msg.getType() == MsgType.D_WRITER_ACK_FIND_WRITE_NODES) {
			@SuppressWarnings("unchecked")
			ArrayList<ArrayList<String>> candidateHostIdsList = (ArrayList<ArrayList<String>>) msg.getDataObj();

			for (int i = 0; i < this.numTotalSlots; i++) {
				byte[] data = this.splitter.getData();
				int offset = this.splitter.getOffset(i);
				int size = this.splitter.getSize(i);
				// The current nanosecond time serves as the split id.
				long id = System.nanoTime();

				DSplit dSplit = new DSplit(id, dPath, this.replicationFactor, true, size);

				Log.w(id + " " + ByteUtil.getMD5Checksum(data, offset, size) + " " + offset + " " + size);

				ArrayList<String> candidateHostIds = candidateHostIdsList.get(i);
				// The first candidate receives the write, and the remaining candidates travel with
				// the request along with a count of zero.
				String nextHostId = candidateHostIds.remove(0);
				int cntDataNodes = 0;

				req(nextHostId, MsgType.DATA_NODE_REQ_WRITE_DF,
						RpcParams.create(cntDataNodes, dSplit, candidateHostIds, MsgType.DATA_NODE_REQ_WRITE_DF));

				// The slot's bytes follow to the same host as a separate payload request.
				req(nextHostId, MsgType.DATA_NODE_REQ_WRITE_DF_PAYLOAD, data, offset, size);
			}
		} else if (msg.getType() == MsgType.D_WRITER_ACK_WRITE_DF) {
			RpcReturn rr = (RpcReturn) msg.getDataObj();
			// Any failed write aborts the handler with the returned message.
			if (rr.succeeded == false) {
				throw new RuntimeException(rr.getMsg());
			}

			DSplit dSplit = (DSplit) rr.get(0);

			this.dSplits.add(dSplit);

			// Once no requests remain, the elapsed time is logged and all collected splits are
			// reported to the master.
			if (hasNoMoreRequest(msg)) {
				Log.e("DWriter : " + this.dPath.getRelativePath() + " ( "
						+ (System.currentTimeMillis() - this.millisStart) + "ms )");
				req(ch.getMasterHostId(), MsgType.NAME_NODE_RPT_WRITE_DF, this.dSplits);
				exit();
			}

		} else {
			// Any other message type is rejected.
			throw new UnknownEnumTypeException(msg.getType());
		}
	}
}
