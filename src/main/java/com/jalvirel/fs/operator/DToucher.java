package com.jalvirel.fs.operator;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.message.external.InitMsgHandler;
import com.jalvirel.message.external.Msg;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.message.external.param.RpcParams;
import com.jalvirel.message.external.param.RpcReturn;
import com.jalvirel.util.UnknownEnumTypeException;

import java.util.ArrayList;

/**
 * Creates an empty DFS file. It deletes the path first, asks the NameNode for nodes, writes a
 * zero-length split along the node chain, and reports it.
 */
public class DToucher extends InitMsgHandler {

    /**
     * RF_UNSET takes the configured factor, capped at the device count. For example, a configured
     * 3 with 2 devices gives 2. RF_FULL uses the device count.
     */
    public static final int RF_UNSET = -1;
    public static final int RF_FULL = Integer.MAX_VALUE;

    private DPath dPath;

    // 속도 향상을 위해 다수의 복사본을 만들어 원할 때 읽는 향상을 얻거나,
    // 장애 상황을 대비하기 위해 다수의 복사본을 만들 수 있음.
    // replicationFactor 설정은 이에 해당하는 설정임.
    private int replicationFactor;
    private DSplits dSplits;

    private long millisStart;

    public DToucher(String threadName, DaemonContext daemonContext, short instanceId) {
        super(threadName, daemonContext, instanceId);
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException(); // 상속받은 메소드 사용하지 않기로 하고 에러 내기
    }

    public void start(DPath dPath, int replicationFactor) {
        this.dPath = dPath;
        this.replicationFactor = replicationFactor;
        this.dSplits = new DSplits();
        this.millisStart = System.currentTimeMillis();
        super.start();
    }

    @Override
    protected void onRunStarted() {
        super.onRunStarted();

        if(replicationFactor == RF_UNSET) {
            replicationFactor = (Integer) daemonContext.get("CONF_REPLICATION_FACTOR");
            if(daemonContext.getNumDevices() < replicationFactor) {
                replicationFactor = daemonContext.getNumDevices();
            }
        } else if(replicationFactor == RF_FULL) {
            replicationFactor = daemonContext.getNumDevices();
        }

        // Waits for the delete to finish, so the touch always starts with no existing file at
        // dPath.
        DDeleter dd = (DDeleter) daemonContext.createMsgHandler(DDeleter.class);
        dd.start(dPath);
        dd.waitForCompletion();

        // NameNode 에 data 을 저장할 DataNode 들의 목록을 요청함
        req(ch.getMasterHostId(), MsgType.NAME_NODE_REQ_FIND_TOUCH_NODES, RpcParams.create(1, replicationFactor));
    }

    @Override
    protected void handleMessage(Msg msg) {
        if (msg.getType() == MsgType.D_TOUCHER_ACK_FIND_TOUCH_NODES) {
            // 파일을 쓸 DataNode 후보 BestHostId 를 반환 받음
            ArrayList<ArrayList<String>> candidateHostIdsList = (ArrayList<ArrayList<String>>) msg.getDataObj();

            // The id comes from nanoTime, as in DWriter and DAppender: DReader orders by id.
            long id = System.nanoTime();
            DSplit dSplit = new DSplit(id, dPath, replicationFactor, true, 0);

            // DataNode 에 파일을 씀
            ArrayList<String> candidateHostIds = candidateHostIdsList.get(0);
            String nextHostId = candidateHostIds.remove(0);
            int cntDataNodes = 0;
            req(nextHostId, MsgType.DATA_NODE_REQ_TOUCH_DF, RpcParams.create(cntDataNodes, dSplit, candidateHostIds, MsgType.DATA_NODE_REQ_TOUCH_DF));
            // The payload is empty, which matches the zero byte size given to the split.
            req(nextHostId, MsgType.DATA_NODE_REQ_TOUCH_DF_PAYLOAD, new byte[0], 0, 0);

        } else if (msg.getType() == MsgType.D_TOUCHER_ACK_TOUCH_DF) {
            // DataNode 들은 System Platform 에 따라 비동기적으로 각각의 작업을 끝냄
            // 연결된 다음 DataNode 의 작업이 끝난 뒤 복제 작업이 수행됨
            // 그리고 최초 요청 노드에게는 마지막 DataNode 가 작업을 끝냈을 때 작업 결과가 반환됨
            RpcReturn rr = (RpcReturn) msg.getDataObj();
            if(!rr.succeeded) {
                throw new RuntimeException(rr.getMsg());
            }

            DSplit dSplit = (DSplit) rr.get(0);
            dSplits.add(dSplit);

            // The report and exit happen only once hasNoMoreRequest(msg) holds. Until then each
            // acknowledgement just adds its split.
            if(hasNoMoreRequest(msg)) {
                Log.e("DToucher : " + dPath.getRelativePath()
                        + " ( " + (System.currentTimeMillis() - millisStart) + "ms )");

                // NameNode 에 쓰기 작업 성공을 Report 함
                req(ch.getMasterHostId(), MsgType.NAME_NODE_RPT_WRITE_DF, dSplits);

                exit();
            }
        } else {
            throw new UnknownEnumTypeException(msg.getType());
        }
    }
}
