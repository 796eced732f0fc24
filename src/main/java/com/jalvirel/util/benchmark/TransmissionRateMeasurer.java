/*
 * Times one round trip over the daemon's message channel. start(data) records the start time and
 * launches the handler. When the run begins, the handler sends the data to the master as a measure
 * request. The matching acknowledgement completes the handler with the elapsed milliseconds, and
 * the handler then exits.
 */
package com.jalvirel.util.benchmark;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.util.UnknownEnumTypeException;

public class TransmissionRateMeasurer extends InitMsgHandler {

	private byte[] data;
	private long millisStart;
	
	public TransmissionRateMeasurer(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}
	
	@Override
	public void start() {
		// Blocked so the handler cannot run without data and a start time.
		throw new UnsupportedOperationException();
	}
	
	public void start(byte[] data) {
		this.data = data;
		// Set before super.start, so handler startup is counted in the measured time.
		this.millisStart = System.currentTimeMillis();
		super.start();
	}

	@Override
	protected void onRunStarted() {
		super.onRunStarted();
		req(ch.getMasterHostId(), MsgType.DAEMON_REQ_REQ_MEASURE_TRANSMISSION_RATE, data);
	}

	@Override
	protected void handleMessage(Msg msg) {
		// Any other message type ends handling with an exception instead of a result.
		if (msg.getType() != MsgType.TRANSMISSION_RATE_MEASURER_ACK_MEASURE_TRANSMISSION_RATE) {
			throw new UnknownEnumTypeException(msg.getType());
		}
		setCompletionResult(System.currentTimeMillis() - millisStart);
		exit();
	}
}
