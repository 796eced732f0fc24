/*
 * Runs a message loop on its own thread: processData queues incoming messages from other threads,
 * and onRunning takes them one at a time. onRunning joins each type-2 header with its payload into
 * one combined Msg and passes every complete message to the subclass's handleMessage. Outgoing
 * sends go through the ChannelMonitor with a transaction id chosen by msgHandlerCallback. Each REQ
 * or REL sent as TYPE1 or TYPE2_HEADER is remembered in sentMsgIds until a matching ACK is
 * handled, which hasNoMoreRequest reports; pendingMsgs and quit are shared across threads under
 * the pendingMsgs lock.
 */
package com.jalvirel.message.external;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.network.channel.ChannelMonitor;
import com.jalvirel.util.HandyThread;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MsgHandler extends HandyThread {
    protected DaemonContext daemonContext;
    protected ChannelHouse ch;
    private ChannelMonitor cm;
    protected short instanceId;

    public MsgHandler(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName);

        this.daemonContext = daemonContext;
        this.instanceId = instanceId;
        this.ch = daemonContext.getChannelHouse();
        this.cm = daemonContext.getChannelMonitor();
    }


    // thread control
    private ArrayList<Msg> pendingMsgs = new ArrayList<Msg>();
    /**
     * Stop flag, set by internalStop under the pendingMsgs lock and cleared by start before the
     * thread runs; onRunning checks it before waiting and after each wake-up.
     */
    private boolean quit;


    /**
     * Messages arriving before start or after the thread has ended are dropped silently; notify
     * wakes the handler thread waiting in onRunning, which handles messages in arrival order.
     */
    public void processData(String hostId, IMsgType msgType, short transactionId, byte[] data) {
        if (!isAlive()) return;
        synchronized (pendingMsgs) {
            pendingMsgs.add(new Msg(
                            hostId,
                            msgType,
                            transactionId,
                            data
                    )
            );
            pendingMsgs.notify();
        }
    }

    // quit 은 스레드가 뜨기 전에 되돌린다: onRunStarted 에서 되돌리면 시작 직후의 stop 이 지워져 스레드가 끝나지 않음
    @Override
	public void start() {
		if (!isAlive()) {
			quit = false;
		}
		super.start();
    }


    /**
     * REQ and RPT carry this handler's instanceId as transaction id, while REL and ACK reuse the
     * transaction id of curMsg, so a reply carries the id of the message being handled. Sending a
     * REL or ACK before any message has been taken leaves curMsg null and fails with
     * NullPointerException.
     */
    public IMsgHandlerCallback msgHandlerCallback = new IMsgHandlerCallback() {
        @Override
        public short getTransactionId(IMsgType msgType) {
            if (msgType.getMsgSeqType() == IMsgType.MsgSeqType.REQ
                    || msgType.getMsgSeqType() == IMsgType.MsgSeqType.RPT) {
                return instanceId;
            } else {
                return curMsg.getTransactionId();
            }
        }
    };

    // msg calls
    public void reqAll(IMsgType msgType, boolean includeMe) {
        sendAll(msgType, includeMe);
    }

    /**
     * req and ack have identical bodies: the sequence type inside msgType, not which method is
     * called, decides the transaction id and whether the send is tracked.
     */
    public void req(String hostId, IMsgType msgType) {
        send(hostId, msgType,
                msgHandlerCallback.getTransactionId(msgType)
        );
    }

    public void ack(String hostId, IMsgType msgType) {
        send(hostId, msgType,
                msgHandlerCallback.getTransactionId(msgType)
        );
    }

    public void reqAll(IMsgType msgType, Serializable obj, boolean includeMe) {
        sendAll(msgType, obj, includeMe);
    }

    public void req(String hostId, IMsgType msgType, Serializable obj) {
        send(hostId, msgType,
                msgHandlerCallback.getTransactionId(msgType),
                obj);
    }

    public void ack(String hostId, IMsgType msgType, Serializable obj) {
        send(hostId, msgType,
                msgHandlerCallback.getTransactionId(msgType),
                obj);
    }

    public void reqAll(IMsgType msgType, byte[] data, int offset, int length, boolean includeMe) {
        sendAll(msgType, data, offset, length, includeMe);
    }

    public void req(String hostId, IMsgType msgType, byte[] data, int offset, int length) {
        send(hostId, msgType,
                msgHandlerCallback.getTransactionId(msgType),
                data, offset, length);
    }

    public void ack(String hostId, IMsgType msgType, byte[] data, int offset, int length) {
        send(hostId, msgType,
                msgHandlerCallback.getTransactionId(msgType),
                data, offset, length);
    }

    /**
     * The transaction id is computed once, so every host receives the same id; includeMe chooses
     * between all hosts and only the other hosts.
     */
    void sendAll(IMsgType msgType, boolean includeMe) {
        short transactionId = msgHandlerCallback.getTransactionId(msgType);
        ArrayList<String> hostIds;
        if (includeMe) {
            hostIds = ch.getAllHostIds();
        } else {
            hostIds = ch.getOtherHostIds();
        }
        for (String hostId : hostIds) {
            send(hostId, msgType, transactionId);
        }
    }

    /**
     * addRequest runs after the ChannelMonitor call, so a tracked REQ or REL is recorded once per
     * destination host and only when that call returns without throwing.
     */
    void send(String hostId, IMsgType msgType, short transactionId) {
        cm.send(hostId, msgType, transactionId);
        addRequest(hostId, msgType, transactionId);
    }

    void sendAll(IMsgType msgType, Serializable obj, boolean includeMe) {
        short transactionId = msgHandlerCallback.getTransactionId(msgType);
        ArrayList<String> hostIds;
        if (includeMe) {
            hostIds = ch.getAllHostIds();
        } else {
            hostIds = ch.getOtherHostIds();
        }
        for (String hostId : hostIds) {
            send(hostId, msgType, transactionId, obj);
        }
    }

    void send(String hostId, IMsgType msgType, short transactionId, Serializable obj) {
        cm.send(hostId, msgType, transactionId, obj);
        addRequest(hostId, msgType, transactionId);
    }

    void sendAll(IMsgType msgType, byte[] data, int offset, int length, boolean includeMe) {
        short transactionId = msgHandlerCallback.getTransactionId(msgType);
        ArrayList<String> hostIds;
        if (includeMe) {
            hostIds = ch.getAllHostIds();
        } else {
            hostIds = ch.getOtherHostIds();
        }
        for (String hostId : hostIds) {
            send(hostId, msgType, transactionId, data, offset, length);
        }
    }

    void send(String hostId, IMsgType msgType, short transactionId, byte[] data, int offset, int length) {
        cm.send(hostId, msgType, transactionId, data, offset, length);
        addRequest(hostId, msgType, transactionId);
    }

    // psudo 2-phase lock (Job 의 StatusPoller 처럼 다른 스레드도 req 하므로 CopyOnWrite)
    private CopyOnWriteArrayList<MsgId> sentMsgIds = new CopyOnWriteArrayList<MsgId>();

    /**
     * Tracks only TYPE1 and TYPE2_HEADER messages, so a type-2 pair is recorded once, and only the
     * REQ and REL sequences; ACK and RPT sends leave sentMsgIds unchanged.
     */
    private void addRequest(String hostId, IMsgType msgType, short transactionId) {
        if (msgType.getMsgStructType() != IMsgType.MsgStructType.TYPE1
                && msgType.getMsgStructType()!= IMsgType.MsgStructType.TYPE2_HEADER) {
            return;
        }

        if (msgType.getMsgSeqType() != IMsgType.MsgSeqType.REQ
                && msgType.getMsgSeqType() != IMsgType.MsgSeqType.REL) {
            return;
        }

        sentMsgIds.add(new MsgId(
                hostId,
                msgType,
                transactionId)
        );
    }

    /**
     * Returns false while any remembered REQ/REL id pairs with repliedMsg; the copy-on-write list
     * is iterated as a snapshot, so concurrent sends or removals do not disturb the scan.
     */
    public boolean hasNoMoreRequest(Msg repliedMsg) {
        for (MsgId sentMsgId : sentMsgIds) {
            if (repliedMsg.isRequestPairWith(sentMsgId)) {
                return false;
            }
        }
        return true;
    }

    // msg type 2 supports
    private ArrayList<Msg> type2Msgs = new ArrayList<Msg>();
    /**
     * Message currently being handled, read by msgHandlerCallback when a reply's transaction id is
     * chosen; after a type-2 pair completes it holds the combined message.
     */
    protected Msg curMsg;


    /**
     * Finds and removes the first parked type-2 message that pairs with givenMsg, or returns null;
     * the return right after remove keeps the for-each from iterating over the changed list.
     */
    private Msg getType2PairFor(Msg givenMsg) {
        for (Msg targetMsg : type2Msgs) {
            if (targetMsg.isType2PairWith(givenMsg)) {
                type2Msgs.remove(targetMsg);
                return targetMsg;
            }
        }
        return null;
    }

    @Override
	protected void onRunning() throws IOException, InterruptedException {
		while (!quit) {
            synchronized (pendingMsgs) {
                // Emptiness is re-checked after every wake-up, so a wake-up with nothing queued
                // and quit unset goes back to waiting; an interrupt is only printed and also leads
                // back to waiting, so only quit ends the loop.
                while (pendingMsgs.isEmpty()) {
                    // quit 은 이 잠금 아래에서 켜지므로 기다리기 전에 본다 (늦은 stop 이나 interrupt 뒤에도 끝남)
                    if (quit) return;
                    try {
                        pendingMsgs.wait();
						if (!quit) {
							continue;
						} else {
							return;
						}
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // remove(0) takes the oldest message, keeping arrival order; the lock is released
                // before handling, so processData is not blocked while handleMessage runs.
                curMsg = pendingMsgs.remove(0);
            }

            // combine type2 msgs into type1 msgs
            boolean isCurrentMsgComplete;
            if (curMsg.getType().getMsgStructType() == IMsgType.MsgStructType.TYPE1) {
                isCurrentMsgComplete = true;
            } else if (curMsg.getType().getMsgStructType() == IMsgType.MsgStructType.TYPE2_HEADER) {
                // Whichever half of a type-2 pair arrives first is parked in type2Msgs until the
                // other half merges with it. For header then payload, the header is parked and the
                // payload finds it; new Msg(header, payload) then takes the header's id and data,
                // plus the payload's data as payloadData.
                Msg headerMsg = curMsg;
                Msg payloadMsg = getType2PairFor(headerMsg);
                if (payloadMsg != null) {
                    curMsg = new Msg(headerMsg, payloadMsg);
                    isCurrentMsgComplete = true;
                } else {
                    type2Msgs.add(headerMsg);
                    isCurrentMsgComplete = false;
                }
            } else if (curMsg.getType().getMsgStructType() == IMsgType.MsgStructType.TYPE2_PAYLOAD) {
                Msg payloadMsg = curMsg;
                Msg headerMsg = getType2PairFor(payloadMsg);
                if (headerMsg != null) {
                    curMsg = new Msg(headerMsg, payloadMsg);
                    isCurrentMsgComplete = true;
                } else {
                    type2Msgs.add(payloadMsg);
                    isCurrentMsgComplete = false;
                }
            } else {
                // Any other struct type ends onRunning with this exception instead of being
                // skipped.
                throw new UnknownEnumTypeException(curMsg.getType().getMsgStructType());
            }

            // Each handled ACK removes at most one remembered id, so a request sent through
            // sendAll to three hosts keeps ids outstanding until at least three ACKs have each
            // removed one.
            if (isCurrentMsgComplete) {
                // check if need to delete sent msg id
                // in order to keep track with the psue 2 phase lock
                if (curMsg.getType().getMsgSeqType() == IMsgType.MsgSeqType.ACK) {
                    for (MsgId sentMsgId : sentMsgIds) {
                        if (curMsg.isRequestPairWith(sentMsgId)) {
                            sentMsgIds.remove(sentMsgId);
                            break;
                        }
                    }
                }
                // handle completed msgs
                handleMessage(curMsg);
            }
        }
    }

    /**
     * The implementation of this method should 1. process the unprocessed msg,
     * 2. if it is necessary, reply the sender with information 3. dispatch the
     * unprocessed msg to another thread by processData().
     *
     * @param msg
     * @throws IOException
     * @throws InterruptedException
     */
    protected abstract void handleMessage(Msg msg) throws IOException, InterruptedException;


    /**
     * Lets a subclass stop its own loop, for example from inside handleMessage.
     */
    protected void exit() {
        internalStop();
    }

    @Override
	protected void internalStop() {
        // quit is set and the waiter notified under the same lock processData and onRunning use,
        // so the handler thread sees the flag either before it waits or when it wakes.
        synchronized (pendingMsgs) {
            quit = true;
            pendingMsgs.notify();
        }
		super.internalStop();
	}


    /**
     * Chooses the transaction id for every outgoing send; msgHandlerCallback is a public non-final
     * field, so replacing it changes the ids used by all req, ack and reqAll calls.
     */
    public interface IMsgHandlerCallback{
        short getTransactionId(IMsgType msgType);
    }
}
