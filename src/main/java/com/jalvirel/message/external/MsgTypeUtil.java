/*
 * Keeps a process-wide, append-only registry of IMsgType constants and packs a type's registry
 * index with a 16-bit transaction id into one int, which demux unpacks again by array lookup.
 * Encoder and decoder agree only if both registered the same types in the same order.
 */
package com.jalvirel.message.external;

import com.jalvirel.message.external.IMsgType.MsgStructType;
import com.jalvirel.util.Pair;

public class MsgTypeUtil {

    /**
     * Starts empty; each register call replaces it with a longer copy.
     */
    private static IMsgType[] values = new IMsgType[0];

    public static void register(IMsgType[] values) {
        IMsgType[] newValues = new IMsgType[MsgTypeUtil.values.length + values.length];
        System.arraycopy(MsgTypeUtil.values, 0, newValues, 0, MsgTypeUtil.values.length);
        System.arraycopy(values, 0, newValues, MsgTypeUtil.values.length, values.length);
        MsgTypeUtil.values = newValues;
    }

    /**
     * Linear identity scan; throws if e was never registered.
     */
    public static int ordinal(IMsgType e) {
        for (int i = 0; i < values.length; i++)
            if (e == values[i])
                return i;
        throw new IllegalStateException();
    }

    public static IMsgType[] values() {
        return values;
    }

    public static int mux(IMsgType msgType, short transactionId) {

        // 상위 16비트에는 메시지 타입 인덱스를, 하위 16비트에는 트랜잭션 ID를 담는다.
        int msgTypeIdx = ordinal(msgType);
        // Capping the index at 0x7fff keeps bit 31 clear, so demux's short cast reads it back
        // non-negative.
        if (msgTypeIdx > 0x07fff)
            throw new RuntimeException("너무 큰 인덱스 : " + msgType + ", " + msgTypeIdx);

        int headerMux = (msgTypeIdx << 16) & 0xffff0000;
        headerMux &= ~0xffff;
        // The mask drops sign extension, since transactionId -1 would otherwise set the upper
        // bits. Index 3 with id -1 gives 0x0003ffff.
        headerMux |= (transactionId & 0xffff);
        return headerMux;
    }

    public static Pair<IMsgType, Short> demux(int headerMux) {
        short msgTypeIdx = (short)(headerMux >> 16);
        short transactionId = (short)headerMux;

        // An index outside the registry throws ArrayIndexOutOfBoundsException.
        IMsgType msgType = MsgTypeUtil.values()[msgTypeIdx];
        return new Pair<>(msgType, transactionId);
    }

    /**
     * True only for a TYPE2 header and payload with equal destination, sequence kind and
     * predicate, in either order, e.g. DATA_NODE_REQ_WRITE_DF with DATA_NODE_REQ_WRITE_DF_PAYLOAD.
     */
    public static boolean isPairWith(IMsgType lhs, IMsgType rhs) {

        if      (lhs.getMsgDstType() != rhs.getMsgDstType()     ) { return false; }
        else if (lhs.getMsgSeqType() != rhs.getMsgSeqType()     ) { return false; }
        else if (lhs.getMsgPredicate() != rhs.getMsgPredicate() ) { return false; }

        if (lhs.getMsgStructType() == MsgStructType.TYPE2_HEADER && rhs.getMsgStructType() == MsgStructType.TYPE2_PAYLOAD)
            return true;
        else if (lhs.getMsgStructType() == MsgStructType.TYPE2_PAYLOAD && rhs.getMsgStructType() == MsgStructType.TYPE2_HEADER)
            return true;
        else
            return false;
    }
}
