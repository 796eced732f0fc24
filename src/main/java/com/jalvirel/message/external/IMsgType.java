package com.jalvirel.message.external;

/**
 * A msg type is the union of dst/sequence/predicate/structure.
 */
public interface IMsgType {

    public enum MsgSeqType {
        REQ, REL, ACK, RPT
    }

    public enum MsgStructType {

        /**
         * indicates that it is a common type msg
         */
        TYPE1,

        /**
         * each type 2 msg is represented as a pair of these msgs, e.g. one
         * header msg and one payload msg
         */

        TYPE2_HEADER, TYPE2_PAYLOAD
    }

    IMsgDstType getMsgDstType();

    MsgSeqType getMsgSeqType();

    IMsgPredicate getMsgPredicate();

    MsgStructType getMsgStructType();

}
