/*
 * Dispatches each incoming message to the handler for its destination type, fetched through the
 * DaemonContext, and hands that handler the reply host, message type, transaction id and raw bytes
 * via processData. Handlers come in three lookup kinds. Single master handlers are the name node
 * and job tracker. Single common handlers are the external-command handler, the data node and the
 * task tracker. Per-transaction init handlers are chosen by transaction id. The name node, data
 * node and external-command classes come from the constructor, while the rest are fixed classes.
 */
package com.jalvirel.message.external;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.base.DaemonExternalMsgHandler;
import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.fs.operator.DAppender;
import com.jalvirel.fs.operator.DDeleter;
import com.jalvirel.fs.operator.DDirMaker;
import com.jalvirel.fs.operator.DFormatter;
import com.jalvirel.fs.operator.DLister;
import com.jalvirel.fs.operator.DReader;
import com.jalvirel.fs.operator.DRelocator;
import com.jalvirel.fs.operator.DToucher;
import com.jalvirel.fs.operator.DWriter;
import com.jalvirel.mapreduce.job.Job;
import com.jalvirel.mapreduce.job.JobTracker;
import com.jalvirel.mapreduce.job.task.TaskTracker;
import com.jalvirel.util.UnknownEnumTypeException;
import com.jalvirel.util.benchmark.TransmissionRateMeasurer;

public class MsgRouter {
	
	protected DaemonContext daemonContext;
	/**
	 * Passed unchanged to every handler as the host to reply to, so each router instance answers
	 * only to this one host.
	 */
	protected String replyHostId;
	
	/**
	 * Lookup classes set once at construction, so a subclass can be routed to in place of the base
	 * type.
	 */
	private Class<? extends NameNode> clsNameNode;
	private Class<? extends DataNode> clsDataNode;
	private Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler;

	public MsgRouter(DaemonContext daemonContext, String replyHostId, 
			Class<? extends NameNode> clsNameNode, Class<? extends DataNode> clsDataNode, 
			Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler) {
		this.daemonContext = daemonContext;
		this.replyHostId = replyHostId;
		
		this.clsNameNode = clsNameNode;
		this.clsDataNode = clsDataNode;
		this.clsDaemonExternalMsgHandler = clsDaemonExternalMsgHandler;
	}
	
	/**
	 * Only msgDstType picks the target; msgType, transactionId and data go on untouched to the
	 * chosen handler. Destinations are compared by reference with the MsgType.MsgDstType
	 * constants, and one matching none, null included, reaches the final throw.
	 */
	public void handle(IMsgDstType msgDstType, IMsgType msgType, short transactionId, byte[] data) {
		
		if (msgDstType == MsgType.MsgDstType.DAEMON) { // 接收外部指令
			// External daemon commands go to the single common handler of the injected class.
			DaemonExternalMsgHandler dmHandler = (DaemonExternalMsgHandler) daemonContext.getCommonMsgHandler(clsDaemonExternalMsgHandler);
			dmHandler.processData(this.replyHostId, msgType, transactionId, data);
		}

		// 對NameNode的指令
		else if (msgDstType == MsgType.MsgDstType.NAME_NODE) {
			// The name node is looked up as a master handler, so exactly one instance of its class
			// is expected.
			NameNode nn = (NameNode) daemonContext.getMasterMsgHandler(clsNameNode);
			nn.processData(this.replyHostId, msgType, transactionId, data);
		}
		
		// 對DataNode的指令
		else if (msgDstType == MsgType.MsgDstType.DATA_NODE) {
			// The data node is looked up as a single common handler.
			DataNode dn = (DataNode) daemonContext.getCommonMsgHandler(clsDataNode);
			dn.processData(this.replyHostId, msgType, transactionId, data);
		}

		// 對DAppender的指令
		else if (msgDstType == MsgType.MsgDstType.D_APPENDER) {
			// File operators are per-transaction handlers: the transaction id doubles as the
			// instance id, so a D_APPENDER message with transaction 7 reaches the DAppender
			// registered under id 7. The same rule holds for every init-handler branch below.
			DAppender da = (DAppender) daemonContext.getInitMsgHandler(DAppender.class, transactionId);
			da.processData(this.replyHostId, msgType, transactionId, data);
		}

		// 對DDeleter的指令
		else if (msgDstType == MsgType.MsgDstType.D_DELETER) {
			DDeleter dd = (DDeleter) daemonContext.getInitMsgHandler(DDeleter.class, transactionId);
			dd.processData(this.replyHostId, msgType, transactionId, data);
		}

		// 對DDirMaker的指令
		else if (msgDstType == MsgType.MsgDstType.D_DIR_MAKER) {
			DDirMaker dDirMaker = (DDirMaker) daemonContext.getInitMsgHandler(DDirMaker.class, transactionId);
			dDirMaker.processData(this.replyHostId, msgType, transactionId, data);
		}

		// 對DFormatter的指令
		else if (msgDstType == MsgType.MsgDstType.D_FORMATTER) {
			DFormatter df = (DFormatter) daemonContext.getInitMsgHandler(DFormatter.class, transactionId);
			df.processData(this.replyHostId, msgType, transactionId, data);
		}

		// 對DLister的指令
		else if (msgDstType == MsgType.MsgDstType.D_LISTER) {
			DLister dl = (DLister) daemonContext.getInitMsgHandler(DLister.class, transactionId);
			dl.processData(this.replyHostId, msgType, transactionId, data);
		}

		// 對DReader的指令
		else if (msgDstType == MsgType.MsgDstType.D_READER) {
			DReader dr = (DReader) daemonContext.getInitMsgHandler(DReader.class, transactionId);
			dr.processData(this.replyHostId, msgType, transactionId, data);
		}

		// 對DRelocator的指令
		else if (msgDstType == MsgType.MsgDstType.D_RELOCATOR) {
			DRelocator dr = (DRelocator) daemonContext.getInitMsgHandler(DRelocator.class, transactionId);
			dr.processData(this.replyHostId, msgType, transactionId, data);
		}

		// 對DToucher的指令
		else if (msgDstType == MsgType.MsgDstType.D_TOUCHER) {
			DToucher dt = (DToucher) daemonContext.getInitMsgHandler(DToucher.class, transactionId);
			dt.processData(this.replyHostId, msgType, transactionId, data);
		}
		
		// 對DWriter的指令
		else if (msgDstType == MsgType.MsgDstType.D_WRITER) {
			DWriter dw = (DWriter) daemonContext.getInitMsgHandler(DWriter.class, transactionId);
			dw.processData(this.replyHostId, msgType, transactionId, data);
		}
		
		// 對TransmissionRateMeasurer的指令
		else if(msgDstType == MsgType.MsgDstType.TRANSMISSION_RATE_MEASURER) {
			// The rate measurer is looked up per transaction, the same way the file operators are.
			TransmissionRateMeasurer trm = (TransmissionRateMeasurer) daemonContext.getInitMsgHandler(TransmissionRateMeasurer.class, transactionId);
			trm.processData(this.replyHostId, msgType, transactionId, data);
		}
		
		// 對Job的指令
		else if(msgDstType == MsgType.MsgDstType.JOB) {
			// Each job is its own init handler, selected by transaction id.
			Job job = (Job) daemonContext.getInitMsgHandler(Job.class, transactionId);
			job.processData(this.replyHostId, msgType, transactionId, data);
		}
		
		// 對JobTracker的指令
		else if(msgDstType == MsgType.MsgDstType.JOB_TRACKER) {
			// Unlike the node classes, the job tracker and task tracker classes are fixed here
			// rather than taken from the constructor.
			JobTracker jobTracker = (JobTracker) daemonContext.getMasterMsgHandler(JobTracker.class);
			jobTracker.processData(this.replyHostId, msgType, transactionId, data);
		}
		
		// 對TaskTracker的指令
		else if(msgDstType == MsgType.MsgDstType.TASK_TRACKER) {
			// The task tracker is looked up as a common handler, unlike the master job tracker
			// above.
			TaskTracker taskTracker = (TaskTracker) daemonContext.getCommonMsgHandler(TaskTracker.class);
			taskTracker.processData(this.replyHostId, msgType, transactionId, data);
		}
		else throw new UnknownEnumTypeException(msgDstType);
	}
}
