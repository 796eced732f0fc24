/*
 * Describes one stored split and the host IP that holds it. Before reading, prepare resolves a
 * local path for the split: it copies the split through a DReader into a new temporary path when
 * the split lives on another host, and otherwise points at the local split file by name.
 */
package com.jalvirel.mapreduce.input;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.LPath;
import com.jalvirel.environment.TPath;
import com.jalvirel.fs.operator.DReader;
import com.jalvirel.fs.type.DSplit;

import java.io.Serializable;

public class InputSplit 
	implements Serializable {

	private static final long serialVersionUID = 2076468498509795298L;
	
	public DSplit dSplit;
	public String locationIp;
	/**
	 * Transient, so it is null after deserialization until prepare runs on the receiving side.
	 */
	public transient LPath finalAccessPath;
	
	public InputSplit(DSplit dSplit, String locationIp) {
		this.dSplit = dSplit;
		this.locationIp = locationIp;
	}
	
	public int getByteSize() {
		return this.dSplit.byteSize;
	}
	
	public void prepare(DaemonContext daemonContext, String myIp) {
		if(!this.locationIp.equals(myIp)) {
			TPath tPath = TPath.create();
			DReader dr = (DReader)daemonContext.createMsgHandler(DReader.class);
			dr.start(this.dSplit.dPath, this.dSplit.id, tPath);
			dr.waitForCompletion();
			this.finalAccessPath = tPath;
		} else {
			this.finalAccessPath = DLPath.createDLPath(this.dSplit.getSplitFileName());
		}
		
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("dSplit : " + this.dSplit.toString() + "\n");
		sb.append("locationIp : " + this.locationIp + "\n");
		
		return sb.toString();
	}

}
