package com.jalvirel.fs.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Appends a byte array to a DFS path. It asks the NameNode for target DataNodes and the last
 * split, sends the header and then the payload to the first node, reports the result to the
 * NameNode, and exits.
 */
public class DAppender extends InitMsgHandler {

    /**
     * RF_NONE keeps a single copy. RF_FULL is replaced with the device count when the run starts.
     */
    public static final int RF_NONE = 1;
    public static final int RF_FULL = Integer.MAX_VALUE;
    public static final int RF_DEFAULT = RF_NONE;

    private byte[] data;
    private DPath dDbPath;

    // 속도 향상을 위해 다수의 복사본을 만들어 원할 때 읽는 향상을 얻거나,
    // 장애 상황을 대비하기 위해 다수의 복사본을 만들 수 있음.
    // replicationFactor 설정은 이에 해당하는 설정임.
    private int replicationFactor;
    private long mergeLimitLength;
    private long newSplitLength;

    private long millisStart;

    public DAppender(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName, daemonContext, instanceId);
    }

    @Override
    public void start() {
        // Blocking the plain start makes every run go through an overload that sets all fields
        // first.
        throw new UnsupportedOperationException(); // 상속받은 메소드 사용하지 않기로 하고 에러 내기
    }

    public void start(byte[] data, DPath dDbPath, long mergeLimitLength, long newSplitLength) {
        this.data = data;
        this.dDbPath = dDbPath;
        this.replicationFactor = RF_DEFAULT;
        this.mergeLimitLength = mergeLimitLength;
        this.newSplitLength = newSplitLength;
        // The elapsed time in the completion log is measured from here, so it includes the
        // NameNode round trip.
        this.millisStart = System.currentTimeMillis();
        super.start();
    }

    public void start(byte[] data, DPath dDbPath, int replicationFactor, long mergeLimitLength, long newSplitLength) {
        this.data = data;
        this.dDbPath = dDbPath;
        this.replicationFactor = replicationFactor;
        this.mergeLimitLength = mergeLimitLength;
        this.newSplitLength = newSplitLength;
        this.millisStart = System.currentTimeMillis();
        super.start();
    }

    @Override
    protected void onRunStarted() {
        super.onRunStarted();

        // Only RF_FULL is resolved here. Any other value is sent to the NameNode unchanged.
        if(replicationFactor == RF_FULL) {
            replicationFactor = daemonContext.getNumDevices();
        }

        // NameNode 에 data 을 저장할 DataNode 들의 목록을 요청함
        req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_FIND_APPEND_NODES,
                RpcParams.create(dDbPath, replicationFactor, mergeLimitLength, newSplitLength));
    }

    @Override
    protected void handleMessage(Msg msg) throws IOException, InterruptedException {
        if (msg.getType() == MsgType.D_APPENDER_ACK_FIND_APPEND_NODES) {
            // 파일을 쓸 DataNode 후보 BestHostId 및 기존 Split 정보를 반환 받음
            RpcReturn rr = (RpcReturn) msg.getDataObj();
            // A NameNode failure ends the handler with its message.
            if(!rr.succeeded) {
                throw new RuntimeException(rr.getMsg());
            }
            ArrayList<String> candidateHostIds = (ArrayList<String>) rr.get(0);
            DSplit lastDSplit = (DSplit) rr.get(1);
            long id;
            DSplit newDSplit;

            // With no previous split, a new id is taken from nanoTime, as DWriter and DToucher do
            // (DReader orders splits by id), and the size is the data length. Otherwise the last
            // id is reused and the size grows, for example 1000 existing bytes plus 200 appended
            // gives 1200.
            if(lastDSplit == null) {
                id = System.nanoTime();
                newDSplit = new DSplit(id, dDbPath, replicationFactor, true, data.length);
            } else {
                id = lastDSplit.id;
                newDSplit = new DSplit(id, dDbPath, replicationFactor, true, lastDSplit.byteSize + data.length);
            }

            // DataNode 에 파일을 씀
            String nextHostId = candidateHostIds.remove(0);
            int cntDataNodes = 0;
            // The header and the payload go to the same host, in that order.
            req(nextHostId, MsgType.DATA_NODE_REQ_APPEND_DF, RpcParams.create(cntDataNodes, newDSplit, candidateHostIds, MsgType.DATA_NODE_REQ_APPEND_DF));
            req(nextHostId, MsgType.DATA_NODE_REQ_APPEND_DF_PAYLOAD, data, 0, data.length);

        } else if (msg.getType() == MsgType.D_APPENDER_ACK_APPEND_DF) {
            // DataNode 들은 System Platform 에 따라 비동기적으로 각각의 작업을 끝냄
            // 연결된 다음 DataNode 의 작업이 끝난 뒤 복제 작업이 수행됨
            // 그리고 최초 요청 노드에게는 마지막 DataNode 가 작업을 끝냈을 때 작업 결과가 반환됨
            RpcReturn rr = (RpcReturn) msg.getDataObj();
            if(!rr.succeeded) {
                throw new RuntimeException(rr.getMsg());
            }

            DSplit dSplit = (DSplit) rr.get(0);

            Log.e("DAppender : " + dDbPath.getRelativePath()
                    + " ( " + (System.currentTimeMillis() - millisStart) + "ms )");

            // NameNode 에 쓰기 작업 성공을 Report 함
            req(ch.getMasterHostId(), MsgType.NAME_NODE_RPT_APPEND_DF, dSplit);

            exit();

        } else {
            // Any other message type ends the handler.
            throw new UnknownEnumTypeException(msg.getType());
        }
    }
}
