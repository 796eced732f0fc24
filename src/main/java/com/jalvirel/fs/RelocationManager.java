package com.jalvirel.fs;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.fs.operator.DRelocator;
import com.jalvirel.util.StopUtil;

import java.util.HashMap;

/**
 * Keeps one timer thread per closed node address, keyed by that address, so a later cancel for the
 * same address can stop it.
 */
public class RelocationManager implements StopUtil.Stoppable {

    private DaemonContext daemonContext;
    private HashMap<String, RelocationTimer> timerMap;

    public RelocationManager(DaemonContext daemonContext) {
        this.daemonContext = daemonContext;
        this.timerMap = new HashMap<>();
    }

    /*
         Lifecycle Part
     */

    @Override
    public void stop() {
        // Stopping quits every timer but leaves the entries in the map.
        for(RelocationTimer timer : timerMap.values()) {
            timer.quit();
        }
    }

    /*
         Msg Handle Method Part
     */

    public void relocate(String closedNodeAddr) {
        // The timer is started before it is stored. A second relocate for the same address quits
        // the earlier timer first, so that cancel and stop still reach every running timer.
        cancel(closedNodeAddr);
        RelocationTimer timer = new RelocationTimer(closedNodeAddr);
        timer.start();
        timerMap.put(closedNodeAddr, timer);
        Log.e();
    }

    public void cancel(String openedNodeAddr) {
        // Cancelling an address with no timer does nothing.
        if(timerMap.containsKey(openedNodeAddr)) {
            RelocationTimer timer = timerMap.remove(openedNodeAddr);
            timer.quit();
            Log.e();
        }
    }

    /*
         Functional Class Part
     */

    class RelocationTimer extends Thread {
        private static final int MILLIS_TIMEOUT_INTERVAL = 10000;

        private boolean quit = false;
        private String closedNodeAddr;

        public RelocationTimer(String closedNodeAddr) {
            this.closedNodeAddr = closedNodeAddr;
        }

        @Override
        public void run() {
            while(true) {
                // The flag is checked both before and after the sleep, so a quit that lands during
                // the sleep ends the loop as soon as it wakes.
                if(quit) return;
                try { Thread.sleep(MILLIS_TIMEOUT_INTERVAL); } catch (InterruptedException e) {}
                if(quit) return;
                // 제한 시간 안에 돌아오지 않았으므로 그 노드의 split 들을 재배치하고 끝낸다
                DRelocator dr = (DRelocator) daemonContext.createMsgHandler(DRelocator.class);
                dr.start(closedNodeAddr);
                return;
            }
        }

        public void quit() {
            // The flag is set before the interrupt, so the woken thread sees it on its next check.
            quit = true;
            interrupt();
        }
    }
}
