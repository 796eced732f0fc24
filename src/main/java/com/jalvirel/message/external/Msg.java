package com.jalvirel.message.external;

import com.jalvirel.util.ByteUtil;

public class Msg {
    private MsgId id;
    private byte[] data;

    // for type2 msg only
    private byte[] payloadData;
    private boolean combined;


    public Msg(String hostId, IMsgType type,
                short transactionId, byte[] data) {
        id = new MsgId(hostId, type, transactionId);

        this.data = data;
        combined = false;
    }

    // combine two type2 msgs into one msg
    public Msg(Msg headerMsg, Msg payloadMsg) {
        if (!headerMsg.isType2PairWith(payloadMsg)) {
            throw new IllegalArgumentException();
        }

        this.id = headerMsg.id;
        this.data = headerMsg.data;
        this.payloadData = payloadMsg.data;
        if (this.payloadData == null) {
            throw new IllegalStateException();
        }

        combined = true;
    }

    public MsgId getId() {
        return id;
    }

    public void setId(MsgId id) {
        this.id = id;
    }

    public String getReplyHostId() {
        return id.getHostId();
    }

    public IMsgType getType() {
        return id.getMsgType();
    }

    public short getTransactionId() {
        return id.getTransactionId();
    }

    public MsgPredicateKey getKey() {
        return new MsgPredicateKey(getType().getMsgPredicate(), getTransactionId());
    }

    @SuppressWarnings("unchecked")
    public <T> T getDataObj() {
        if (data.length != 0) {
            return (T) ByteUtil.deserialize(data);
        }
        return null;
    }

    public byte[] getDataRaw() {
        return data;
    }

    public Object getPayloadObj() {
        return ByteUtil.deserialize(getPayloadRaw());
    }

    public byte[] getPayloadRaw() {
        if (combined) {
            return payloadData;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Checks if two msgs are a type2 pair, e.g. one header and one payload
     * 
     * @param that
     * @return
     */
    public boolean isType2PairWith(Msg that) {
        if (id.isType2PairWith(that.id) && !combined && !that.combined) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if this msg is a ACK msg and another msg is its corresponding REQ
     * or REPORT msg
     * 
     * @param thatMsgId
     * @return
     */
    public boolean isRequestPairWith(MsgId thatMsgId) {
        return this.id.isRequestPairWith(thatMsgId);
    }

    @Override
    public String toString() {
        return new StringBuilder(id.toString()).append(" , combined : ")
                .append(combined).toString();
    }

}
