/*
 * Defines every message kind exchanged between the daemon, name node, data node, the D_ client
 * roles, the transmission-rate measurer, jobs and the job and task trackers. Each constant fixes
 * four attributes at construction: destination role, sequence kind, predicate and struct type,
 * read back through the IMsgType getters. Class initialization registers all constants with
 * MsgTypeUtil, and a constant's position in that registry is the index MsgTypeUtil.mux packs into
 * a header int, so constant order is part of the encoding. Multi-part messages appear as adjacent
 * TYPE2_HEADER and TYPE2_PAYLOAD constants that MsgTypeUtil.isPairWith recognises as belonging
 * together.
 */
package com.jalvirel.message.external;

/**
 * Behaviour comes only from the constructor arguments, not from the constant names, so nothing
 * checks that a name matches its arguments. Adding, removing or reordering a constant shifts the
 * registry index of every later constant and so changes the ints mux produces for them.
 */
public enum MsgType implements IMsgType {
    //////////////////// DAEMON
    DAEMON_REQ_NOTIFY_ALL_ACTIVITY (MsgDstType.DAEMON, MsgSeqType.REQ, MsgPredicate.NOTIFY_ALL_ACTIVITY, MsgStructType.TYPE1),
    DAEMON_REQ_ASK_IDLE                (MsgDstType.DAEMON, MsgSeqType.REQ, MsgPredicate.ASK_IDLE                , MsgStructType.TYPE1),
    /**
     * MEASURE_TRANSMISSION_RATE is shared with the TRANSMISSION_RATE_MEASURER acknowledgement
     * further down; the two differ only in destination and sequence kind.
     */
    DAEMON_REQ_REQ_MEASURE_TRANSMISSION_RATE (MsgDstType.DAEMON, MsgSeqType.REQ, MsgPredicate.MEASURE_TRANSMISSION_RATE, MsgStructType.TYPE1),
    //////////////////// NAME_NODE
    NAME_NODE_ACK_LIST_PART_DFS               (MsgDstType.NAME_NODE, MsgSeqType.ACK, MsgPredicate.LIST_PART_DFS            , MsgStructType.TYPE1),
    NAME_NODE_REQ_FIND_APPEND_NODES           (MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.FIND_APPEND_NODES        , MsgStructType.TYPE1),
    /**
     * The RPT constants to the name node for APPEND_DF, RELOCATE_DF and WRITE_DF share their
     * predicates with DATA_NODE requests, so the predicate alone does not identify the receiver.
     */
    NAME_NODE_RPT_APPEND_DF                   (MsgDstType.NAME_NODE, MsgSeqType.RPT, MsgPredicate.APPEND_DF                , MsgStructType.TYPE1),
    NAME_NODE_REQ_DELETE_DF                   (MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.DELETE_DF                , MsgStructType.TYPE1),
    /**
     * NAME_NODE holds both a REQ and an ACK for DELETE_DF and for FORMAT_DFS; telling them apart
     * needs the sequence kind as well as the predicate.
     */
    NAME_NODE_ACK_DELETE_DF                   (MsgDstType.NAME_NODE, MsgSeqType.ACK, MsgPredicate.DELETE_DF                , MsgStructType.TYPE1),
    NAME_NODE_REQ_MAKE_DIR                    (MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.MAKE_DIR                 , MsgStructType.TYPE1),
    NAME_NODE_REQ_FORMAT_DFS                  (MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.FORMAT_DFS               , MsgStructType.TYPE1),
    NAME_NODE_ACK_FORMAT_DFS                  (MsgDstType.NAME_NODE, MsgSeqType.ACK, MsgPredicate.FORMAT_DFS               , MsgStructType.TYPE1),
    NAME_NODE_REQ_LIST_DFS                    (MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.LIST_DFS                 , MsgStructType.TYPE1),
    NAME_NODE_REQ_FIND_DF                     (MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.FIND_DF                  , MsgStructType.TYPE1),
    NAME_NODE_REQ_FIND_RELOCATE_NODES         (MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.FIND_RELOCATE_NODES      , MsgStructType.TYPE1),
    NAME_NODE_RPT_RELOCATE_DF                 (MsgDstType.NAME_NODE, MsgSeqType.RPT, MsgPredicate.RELOCATE_DF              , MsgStructType.TYPE1),
    NAME_NODE_REQ_FIND_TOUCH_NODES            (MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.FIND_TOUCH_NODES         , MsgStructType.TYPE1),
    NAME_NODE_REQ_FIND_WRITE_NODES            (MsgDstType.NAME_NODE, MsgSeqType.REQ, MsgPredicate.FIND_WRITE_NODES         , MsgStructType.TYPE1),
    NAME_NODE_RPT_WRITE_DF                    (MsgDstType.NAME_NODE, MsgSeqType.RPT, MsgPredicate.WRITE_DF                 , MsgStructType.TYPE1),
    //////////////////// DATA_NODE
    DATA_NODE_REQ_LIST_PART_DFS               (MsgDstType.DATA_NODE, MsgSeqType.REQ, MsgPredicate.LIST_PART_DFS      , MsgStructType.TYPE1),
    /**
     * Each TYPE2_HEADER constant is immediately followed by a TYPE2_PAYLOAD constant with
     * identical destination, sequence kind and predicate, which is exactly what
     * MsgTypeUtil.isPairWith tests. The six pairs are APPEND_DF, TOUCH_DF, WRITE_DF, the REL pairs
     * for REPLICATE_DF and RELOCATE_DF, and MAP_RESULT.
     */
    DATA_NODE_REQ_APPEND_DF                   (MsgDstType.DATA_NODE, MsgSeqType.REQ, MsgPredicate.APPEND_DF          , MsgStructType.TYPE2_HEADER),
    DATA_NODE_REQ_APPEND_DF_PAYLOAD           (MsgDstType.DATA_NODE, MsgSeqType.REQ, MsgPredicate.APPEND_DF          , MsgStructType.TYPE2_PAYLOAD),
    /**
     * Every REL constant in this table is addressed to DATA_NODE.
     */
    DATA_NODE_REL_DELETE_DF                   (MsgDstType.DATA_NODE, MsgSeqType.REL, MsgPredicate.DELETE_DF          , MsgStructType.TYPE1),
    DATA_NODE_REQ_READ_DF                     (MsgDstType.DATA_NODE, MsgSeqType.REQ, MsgPredicate.READ_DF            , MsgStructType.TYPE1),
    DATA_NODE_REQ_TOUCH_DF                    (MsgDstType.DATA_NODE, MsgSeqType.REQ, MsgPredicate.TOUCH_DF           , MsgStructType.TYPE2_HEADER),
    DATA_NODE_REQ_TOUCH_DF_PAYLOAD            (MsgDstType.DATA_NODE, MsgSeqType.REQ, MsgPredicate.TOUCH_DF           , MsgStructType.TYPE2_PAYLOAD),
    DATA_NODE_REQ_WRITE_DF                    (MsgDstType.DATA_NODE, MsgSeqType.REQ, MsgPredicate.WRITE_DF           , MsgStructType.TYPE2_HEADER),
    DATA_NODE_REQ_WRITE_DF_PAYLOAD            (MsgDstType.DATA_NODE, MsgSeqType.REQ, MsgPredicate.WRITE_DF           , MsgStructType.TYPE2_PAYLOAD),
    DATA_NODE_REL_REPLICATE_DF                (MsgDstType.DATA_NODE, MsgSeqType.REL, MsgPredicate.REPLICATE_DF       , MsgStructType.TYPE2_HEADER),
    DATA_NODE_REL_REPLICATE_DF_PAYLOAD        (MsgDstType.DATA_NODE, MsgSeqType.REL, MsgPredicate.REPLICATE_DF       , MsgStructType.TYPE2_PAYLOAD),
    DATA_NODE_ACK_REPLICATE_DF                (MsgDstType.DATA_NODE, MsgSeqType.ACK, MsgPredicate.REPLICATE_DF       , MsgStructType.TYPE1),
    /**
     * RELOCATE_DF reaches DATA_NODE in three forms: a TYPE1 REQ, a REL header/payload pair and a
     * TYPE1 ACK; only the REL pair satisfies isPairWith, because the REQ and ACK differ in
     * sequence kind and are TYPE1.
     */
    DATA_NODE_REQ_RELOCATE_DF                 (MsgDstType.DATA_NODE, MsgSeqType.REQ, MsgPredicate.RELOCATE_DF        , MsgStructType.TYPE1),
    DATA_NODE_REL_RELOCATE_DF                 (MsgDstType.DATA_NODE, MsgSeqType.REL, MsgPredicate.RELOCATE_DF        , MsgStructType.TYPE2_HEADER),
    DATA_NODE_REL_RELOCATE_DF_PAYLOAD         (MsgDstType.DATA_NODE, MsgSeqType.REL, MsgPredicate.RELOCATE_DF        , MsgStructType.TYPE2_PAYLOAD),
    DATA_NODE_ACK_RELOCATE_DF                 (MsgDstType.DATA_NODE, MsgSeqType.ACK, MsgPredicate.RELOCATE_DF        , MsgStructType.TYPE1),
    DATA_NODE_RPT_DFS_UPDATED                 (MsgDstType.DATA_NODE, MsgSeqType.RPT, MsgPredicate.DFS_UPDATED        , MsgStructType.TYPE1),
    DATA_NODE_REL_FORMAT_DFS                  (MsgDstType.DATA_NODE, MsgSeqType.REL, MsgPredicate.FORMAT_DFS         , MsgStructType.TYPE1),
    //////////////////// D_*
    D_APPENDER_ACK_FIND_APPEND_NODES          (MsgDstType.D_APPENDER, MsgSeqType.ACK, MsgPredicate.FIND_APPEND_NODES, MsgStructType.TYPE1),
    /**
     * Each D_ acknowledgement shares its predicate with a REQ addressed to NAME_NODE or DATA_NODE,
     * e.g. FIND_APPEND_NODES with NAME_NODE_REQ_FIND_APPEND_NODES and APPEND_DF with
     * DATA_NODE_REQ_APPEND_DF.
     */
    D_APPENDER_ACK_APPEND_DF                  (MsgDstType.D_APPENDER, MsgSeqType.ACK, MsgPredicate.APPEND_DF        , MsgStructType.TYPE1),
    D_DELETER_ACK_DELETE_DF                   (MsgDstType.D_DELETER, MsgSeqType.ACK, MsgPredicate.DELETE_DF         , MsgStructType.TYPE1),
    D_DIR_MAKER_ACK_MAKE_DIR                  (MsgDstType.D_DIR_MAKER, MsgSeqType.ACK, MsgPredicate.MAKE_DIR        , MsgStructType.TYPE1),
    D_FORMATTER_ACK_FORMAT_DFS                (MsgDstType.D_FORMATTER, MsgSeqType.ACK, MsgPredicate.FORMAT_DFS      , MsgStructType.TYPE1),
    D_LISTER_ACK_LIST_DFS                     (MsgDstType.D_LISTER, MsgSeqType.ACK, MsgPredicate.LIST_DFS           , MsgStructType.TYPE1),
    D_READER_ACK_FIND_DF                      (MsgDstType.D_READER, MsgSeqType.ACK, MsgPredicate.FIND_DF            , MsgStructType.TYPE1),
    D_READER_ACK_READ_DF                      (MsgDstType.D_READER, MsgSeqType.ACK, MsgPredicate.READ_DF            , MsgStructType.TYPE1),
    D_RELOCATOR_ACK_FIND_RELOCATE_NODES       (MsgDstType.D_RELOCATOR, MsgSeqType.ACK, MsgPredicate.FIND_RELOCATE_NODES, MsgStructType.TYPE1),
    D_RELOCATOR_ACK_RELOCATE_DF               (MsgDstType.D_RELOCATOR, MsgSeqType.ACK, MsgPredicate.RELOCATE_DF    , MsgStructType.TYPE1),
    D_TOUCHER_ACK_FIND_TOUCH_NODES            (MsgDstType.D_TOUCHER, MsgSeqType.ACK, MsgPredicate.FIND_TOUCH_NODES  , MsgStructType.TYPE1),
    D_TOUCHER_ACK_TOUCH_DF                    (MsgDstType.D_TOUCHER, MsgSeqType.ACK, MsgPredicate.TOUCH_DF          , MsgStructType.TYPE1),
    D_WRITER_ACK_FIND_WRITE_NODES             (MsgDstType.D_WRITER, MsgSeqType.ACK, MsgPredicate.FIND_WRITE_NODES   , MsgStructType.TYPE1),
    D_WRITER_ACK_WRITE_DF                     (MsgDstType.D_WRITER, MsgSeqType.ACK, MsgPredicate.WRITE_DF           , MsgStructType.TYPE1),
    TRANSMISSION_RATE_MEASURER_ACK_MEASURE_TRANSMISSION_RATE (MsgDstType.TRANSMISSION_RATE_MEASURER, MsgSeqType.ACK, MsgPredicate.MEASURE_TRANSMISSION_RATE, MsgStructType.TYPE1),
    //////////////////// JOB and TrackerS
    JOB_ACK_INITIALIZE_JOB                 (MsgDstType.JOB, MsgSeqType.ACK, MsgPredicate.INITIALIZE_JOB  , MsgStructType.TYPE1),
    JOB_RPT_JOB_STATUS                     (MsgDstType.JOB, MsgSeqType.RPT, MsgPredicate.JOB_STATUS      , MsgStructType.TYPE1),
    JOB_RPT_ITERATION_DONE                 (MsgDstType.JOB, MsgSeqType.RPT, MsgPredicate.ITERATION_DONE  , MsgStructType.TYPE1),
    JOB_ACK_FINALIZE_JOB                   (MsgDstType.JOB, MsgSeqType.ACK, MsgPredicate.FINALIZE_JOB    , MsgStructType.TYPE1),

    /**
     * INITIALIZE_JOB and FINALIZE_JOB are requested at JOB_TRACKER and acknowledged at JOB, while
     * INITIALIZE_JOB_TASKS and FINALIZE_JOB_TASKS are requested at TASK_TRACKER and acknowledged
     * at JOB_TRACKER; JOB_STATUS is a REQ to JOB_TRACKER and an RPT to JOB.
     */
    JOB_TRACKER_REQ_INITIALIZE_JOB         (MsgDstType.JOB_TRACKER, MsgSeqType.REQ, MsgPredicate.INITIALIZE_JOB   , MsgStructType.TYPE1),
    JOB_TRACKER_REQ_JOB_STATUS             (MsgDstType.JOB_TRACKER, MsgSeqType.REQ, MsgPredicate.JOB_STATUS       , MsgStructType.TYPE1),
    JOB_TRACKER_ACK_INITIALIZE_JOB_TASKS   (MsgDstType.JOB_TRACKER, MsgSeqType.ACK, MsgPredicate.INITIALIZE_JOB_TASKS     , MsgStructType.TYPE1),
    JOB_TRACKER_REQ_START_ITERATION        (MsgDstType.JOB_TRACKER, MsgSeqType.REQ, MsgPredicate.START_ITERATION          , MsgStructType.TYPE1),
    JOB_TRACKER_RPT_MAP_DONE               (MsgDstType.JOB_TRACKER, MsgSeqType.RPT, MsgPredicate.MAP_DONE                 , MsgStructType.TYPE1),
    JOB_TRACKER_RPT_REDUCE_DONE            (MsgDstType.JOB_TRACKER, MsgSeqType.RPT, MsgPredicate.REDUCE_DONE              , MsgStructType.TYPE1),
    JOB_TRACKER_RPT_TASK_STATUS            (MsgDstType.JOB_TRACKER, MsgSeqType.RPT, MsgPredicate.TASK_STATUS              , MsgStructType.TYPE1),
    JOB_TRACKER_REQ_FINALIZE_JOB           (MsgDstType.JOB_TRACKER, MsgSeqType.REQ, MsgPredicate.FINALIZE_JOB             , MsgStructType.TYPE1),
    JOB_TRACKER_ACK_FINALIZE_JOB_TASKS     (MsgDstType.JOB_TRACKER, MsgSeqType.ACK, MsgPredicate.FINALIZE_JOB_TASKS       , MsgStructType.TYPE1),
    TASK_TRACKER_REQ_INITIALIZE_JOB_TASKS  (MsgDstType.TASK_TRACKER, MsgSeqType.REQ, MsgPredicate.INITIALIZE_JOB_TASKS , MsgStructType.TYPE1),
    TASK_TRACKER_REQ_RUN_MAPPER            (MsgDstType.TASK_TRACKER, MsgSeqType.REQ, MsgPredicate.RUN_MAPPER         , MsgStructType.TYPE1),
    /**
     * MAP_RESULT is a two-part RPT plus a TYPE1 ACK, all three addressed to TASK_TRACKER.
     */
    TASK_TRACKER_RPT_MAP_RESULT            (MsgDstType.TASK_TRACKER, MsgSeqType.RPT, MsgPredicate.MAP_RESULT         , MsgStructType.TYPE2_HEADER),
    TASK_TRACKER_RPT_MAP_RESULT_PAYLOAD    (MsgDstType.TASK_TRACKER, MsgSeqType.RPT, MsgPredicate.MAP_RESULT         , MsgStructType.TYPE2_PAYLOAD),
    TASK_TRACKER_ACK_MAP_RESULT            (MsgDstType.TASK_TRACKER, MsgSeqType.ACK, MsgPredicate.MAP_RESULT         , MsgStructType.TYPE1),
    TASK_TRACKER_REQ_RUN_REDUCER           (MsgDstType.TASK_TRACKER, MsgSeqType.REQ, MsgPredicate.RUN_REDUCER        , MsgStructType.TYPE1),
    TASK_TRACKER_REQ_FINALIZE_JOB_TASKS    (MsgDstType.TASK_TRACKER, MsgSeqType.REQ, MsgPredicate.FINALIZE_JOB_TASKS      , MsgStructType.TYPE1),
    ;

    /**
     * Destination roles. Declared without an access modifier, so they are package-private and code
     * outside this package sees them only as IMsgDstType through getMsgDstType.
     */
    enum MsgDstType implements IMsgDstType {
        DAEMON,
        NAME_NODE,
        DATA_NODE,
        D_APPENDER,
        D_DELETER,
        D_DIR_MAKER,
        D_FORMATTER,
        D_LISTER,
        D_READER,
        D_RELOCATOR,
        D_TOUCHER,
        D_WRITER,
        TRANSMISSION_RATE_MEASURER,
        JOB,
        JOB_TRACKER,
        TASK_TRACKER,
        ;
    }

    /**
     * Predicates, package-private like MsgDstType and exposed as IMsgPredicate. One predicate can
     * serve several destinations, e.g. DELETE_DF appears as a NAME_NODE REQ and ACK, a DATA_NODE
     * REL and a D_DELETER ACK. The declaration order here does not affect mux, which indexes
     * MsgType constants, not predicates.
     */
    enum MsgPredicate implements IMsgPredicate {
        NOTIFY_ALL_ACTIVITY,
        ASK_IDLE,
        MEASURE_TRANSMISSION_RATE,

        LIST_PART_DFS,

        FIND_APPEND_NODES,
        APPEND_DF,
        DELETE_DF,
        LIST_DFS,
        FIND_DF,
        FIND_TOUCH_NODES,
        FIND_WRITE_NODES,
        TOUCH_DF,
        WRITE_DF,
        REPLICATE_DF,
        FORMAT_DFS,
        MAKE_DIR,
        DFS_UPDATED,
        READ_DF,
        FIND_RELOCATE_NODES,
        RELOCATE_DF,

        INITIALIZE_JOB,
        JOB_STATUS,
        REDUCE_DONE,
        ITERATION_DONE,
        FINALIZE_JOB,
        INITIALIZE_JOB_TASKS,
        START_ITERATION,
        MAP_DONE,
        TASK_STATUS,
        FINALIZE_JOB_TASKS,
        RUN_MAPPER,
        MAP_RESULT,
        RUN_REDUCER,
        ;
    }

    /**
     * All four attributes are final and set once by the constructor, so a constant's attributes
     * cannot change after class initialization.
     */
    final private MsgDstType msgDstType;
    final private MsgSeqType msgSeqType;
    final private MsgPredicate msgPredicate;
    final private MsgStructType msgStructType;

    /**
     * Arguments are stored without null checks; a null struct type would differ from TYPE1 and
     * make toString append "_null".
     */
    MsgType(MsgDstType msgDstType, MsgSeqType msgSeqType, MsgPredicate msgPredicate, MsgStructType msgStructType) {
        this.msgDstType = msgDstType;
        this.msgSeqType = msgSeqType;
        this.msgPredicate = msgPredicate;
        this.msgStructType = msgStructType;
    }

    static {
        // Java initializes enum constants before later static initializers, so values() already
        // holds every constant in declaration order here. register appends, so these constants get
        // indices starting after whatever was registered earlier; with nothing registered before,
        // the index equals ordinal(). Until this runs, MsgTypeUtil.ordinal throws for these
        // constants.
        MsgTypeUtil.register(MsgType.values());
    }

    /**
     * Widens to IMsgDstType, while the sequence and struct getters below return the concrete
     * MsgSeqType and MsgStructType.
     */
    @Override
    public IMsgDstType getMsgDstType() {
        return msgDstType;
    }

    @Override
    public MsgSeqType getMsgSeqType() {
        return msgSeqType;
    }

    @Override
    public IMsgPredicate getMsgPredicate() {
        return msgPredicate;
    }

    @Override
    public MsgStructType getMsgStructType() {
        return msgStructType;
    }

    /**
     * Produces "DESTINATION :: SEQ_PREDICATE", adding "_" and the struct type unless it is TYPE1,
     * so the text differs from name(). NAME_NODE_REQ_DELETE_DF prints "NAME_NODE :: " followed by
     * the REQ sequence kind and "_DELETE_DF"; DATA_NODE_REQ_WRITE_DF_PAYLOAD additionally ends
     * with "_" and the TYPE2_PAYLOAD struct type.
     */
    @Override
    public String toString() {
        String ret = "";
        ret = msgDstType + " :: " + msgSeqType + "_" + msgPredicate;
        if (msgStructType != MsgStructType.TYPE1)
            ret += ("_" + msgStructType);
        return ret;
    }
}
