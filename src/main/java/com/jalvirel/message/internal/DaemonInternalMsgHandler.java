/*
 * Dispatches requests a client sends to the daemon: binding and unbinding clients, running job
 * stages through the JobRunner carried in the message, formatting the file system, and notifying
 * every host. Replies go to whatever target setReplyTo last stored, which is null until it is
 * called. handleMessage logs each message and then dispatches.
 */
package com.jalvirel.message.internal;

import com.cappuccino.log.Log;
import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.IDaemon;
import com.jalvirel.fs.operator.DFormatter;
import com.jalvirel.fs.operator.DLister;
import com.jalvirel.fs.type.DRoot;
import com.jalvirel.mapreduce.job.JobRunner;
import com.jalvirel.message.external.MsgType;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.network.channel.ChannelMonitor;
import com.jalvirel.util.Params;
import com.jalvirel.util.UnknownEnumTypeException;

public abstract class DaemonInternalMsgHandler implements IInternalMsgHandler {
	
	protected DaemonContext daemonContext;
	protected IDaemon daemon;
	protected Params params;
	private IDaemonPlatformHandler platformHandler;
	
	private ChannelHouse ch;
	private ChannelMonitor cm;
	
	public DaemonInternalMsgHandler(DaemonContext daemonContext, IDaemon daemon,Params params,IDaemonPlatformHandler platformHandler) {
		this.daemonContext = daemonContext;
		this.daemon = daemon;
		this.params = params;
		this.platformHandler = platformHandler;
		
		ch = daemonContext.getChannelHouse();
		cm = daemonContext.getChannelMonitor();
	}
	
	protected Object replyTo = null;
	public void setReplyTo(Object replyTo){
		this.replyTo = replyTo;
		platformHandler.setReplyTo(replyTo);
	}
	
	@Override
	public void handleMessage(InternalMsg msg) {
		Log.v(msg);
		abstractHandleMessage(msg);
	}
	
	@Override
	public void abstractHandleMessage(InternalMsg msg) {
		
		if (msg.type == DaemonMsgType.REQ_BIND_CLIENT) {
			
			platformHandler.onClientBound(msg);
			daemon.sendMsgToClient(replyTo, DaemonClientMsgType.ACK_BIND_CLIENT);
			daemon.sendMsgToClient(replyTo, DaemonClientMsgType.RPT_GROUP_LIST_UPDATED, ch.toString());
			
			if (daemonContext.dfsInitialized)
				daemon.sendMsgToClient(replyTo, DaemonClientMsgType.RPT_DFS_STATUS_INITIALIZED);
			
			// The listing blocks until completion, so it runs on its own thread and this dispatch
			// returns at once; with no devices no listing is started.
			if(daemonContext.getNumDevices() >= 1 ){
				
				// List the DFS in the background and report it to the client
				new Thread(new Runnable(){
					@Override
					public void run() {
						DLister dl
						= (DLister)daemonContext.createMsgHandler(DLister.class);
						dl.start();
						DRoot dRoot = (DRoot) dl.waitForCompletion();
						daemon.onDfsUpdated(dRoot);
					}
				}).start();
			}
			
		} else if (msg.type == DaemonMsgType.REQ_UNBIND_CLIENT) {
			daemon.sendMsgToClient(replyTo, DaemonClientMsgType.ACK_UNBIND_CLIENT);
			platformHandler.onClientUnbound(msg);
		} else if (msg.type == DaemonMsgType.REQ_RUN_ETC) {
			// Element 0 must be a JobRunner; the three job requests differ only in which stage
			// they call on it.
			JobRunner job = (JobRunner) msg.get(0);
			job.runEtc(daemonContext);
		} else if (msg.type == DaemonMsgType.REQ_DISTRIBUTE_INPUT) {
			JobRunner job = (JobRunner) msg.get(0);
			job.distributeInput(daemonContext);
		} else if (msg.type == DaemonMsgType.REQ_START_JOB) {
			JobRunner job = (JobRunner) msg.get(0);
			job.startJob(daemonContext);
		} else if (msg.type == DaemonMsgType.REQ_FORMAT_DFS) {
			DFormatter df = (DFormatter)daemonContext.createMsgHandler(DFormatter.class);
			df.start();
		} else if (msg.type == DaemonMsgType.REQ_NOTIFY_ALL_CLIENTS) {
			// Every host, this one included since the list is all hosts, gets the status with
			// transaction id 0; no relay counter is used here.
			for(String hostId : ch.getAllHostIds()){
				String status = (String) msg.get(0);
				cm.send(hostId,
						MsgType.DAEMON_REQ_NOTIFY_ALL_ACTIVITY,
						(short)0,
						status
						);
			}
		} else {
			// Unmatched types throw rather than being ignored.
			throw new UnknownEnumTypeException(msg.type);
		}
	}

}
