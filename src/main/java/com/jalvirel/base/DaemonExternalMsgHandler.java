/*
 * Handles the daemon's own requests from the network, choosing by message type: an activity notice
 * is forwarded to all local clients together with this device's master flag and the raw payload.
 * An idle question is accepted silently, and a transmission-rate request is acknowledged to the
 * sender.
 */
package com.jalvirel.base;

import com.jalvirel.message.external.CommonMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.internal.DaemonClientMsgType;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.IOException;

public class DaemonExternalMsgHandler extends CommonMsgHandler {

	public DaemonExternalMsgHandler(String threadName, DaemonContext daemonContext, short instanceId) {
		super(threadName, daemonContext, instanceId);
	}

	@Override
	public void handleMessage(Msg msg) throws IOException, InterruptedException {
		if (msg.getType() == MsgType.DAEMON_REQ_NOTIFY_ALL_ACTIVITY) {
			// The master flag is read when the message is handled, so clients see the role current
			// at that moment.
			boolean isMaster = daemonContext.getChannelHouse().amIMaster();
			daemonContext.sendMsgToAllClients(
					DaemonClientMsgType.RPT_INTERFACE_NOTIFIED, isMaster,
					msg.getDataRaw());
		} else if (msg.getType() == MsgType.DAEMON_REQ_ASK_IDLE) {
			// accepted without a reply
		} else if (msg.getType() == MsgType.DAEMON_REQ_REQ_MEASURE_TRANSMISSION_RATE) {
			// The acknowledgement goes to the message's reply host, not to a fixed peer.
			ack(msg.getReplyHostId(),MsgType.TRANSMISSION_RATE_MEASURER_ACK_MEASURE_TRANSMISSION_RATE);
		} else {
			// Any other type raises an exception out of handleMessage.
			throw new UnknownEnumTypeException(msg.getType());
		}
	}
	
}
