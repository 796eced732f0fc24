/*
 * Offers the DFS through the same FileSystem calls as local storage, from the client side. Each
 * supported call creates a fresh operator message handler from the daemon context, starts it and
 * blocks on waitForCompletion. The call therefore returns only after the distributed operation
 * ends. Reads land in a temporary local file first. exists, write, rmdir, copy and the
 * RandomAccessFile reads throw UnsupportedOperationException.
 */
package com.jalvirel.fs;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.environment.DPath;
import com.jalvirel.environment.TPath;
import com.jalvirel.fs.operator.DDeleter;
import com.jalvirel.fs.operator.DDirMaker;
import com.jalvirel.fs.operator.DReader;
import com.jalvirel.fs.operator.DToucher;
import com.jalvirel.message.external.param.RpcReturn;

import java.io.RandomAccessFile;

public class Dfs extends FileSystem<DPath> {

	protected DaemonContext daemonContext;
	
	private Dfs(DaemonContext daemonContext) {
		this.daemonContext = daemonContext;
	}
	
	/**
	 * Builds a new instance on each call; instances share only the daemon context passed in.
	 */
	public static Dfs get(DaemonContext daemonContext) {
		return new Dfs(daemonContext);
	}

	@Override
	public boolean exists(DPath dPath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete(DPath dPath) {
		DDeleter dd = (DDeleter) daemonContext.createMsgHandler(DDeleter.class);
		dd.start(dPath);
		dd.waitForCompletion();
	}

	@Override
	public byte[] read(DPath dPath) {
		// DReader fills this temporary local file, which is read into memory and deleted once
		// read.
		TPath tPath = TPath.create();
		
		DReader dr = (DReader) daemonContext.createMsgHandler(DReader.class);
		dr.start(dPath, tPath);
		dr.waitForCompletion();
		
		byte[] data = Lfs.get().read(tPath);
		Lfs.get().delete(tPath);
		return data;
	}

	@Override
	public boolean write(DPath dPath, byte[] data, boolean isAppend) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void read(RandomAccessFile raf, byte[] buffer, int offset) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] read(RandomAccessFile raf, int offset, int length) {
		throw new UnsupportedOperationException();
	}
	
	public void touch(DPath dPath, int replicationCount) {
		DToucher dt = (DToucher) daemonContext.createMsgHandler(DToucher.class);
		dt.start(dPath, replicationCount);
		dt.waitForCompletion();	
	}

	@Override
	public boolean mkdir(DPath dPath) {
		DDirMaker ddm = (DDirMaker) daemonContext.createMsgHandler(DDirMaker.class);
		ddm.start(dPath);
		RpcReturn rr = (RpcReturn) ddm.waitForCompletion();
		
		// Reports the NameNode's answer, which DDirMaker keeps as its completion result.
		return rr.succeeded;
	}

	@Override
	public void rmdir(DPath path) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void copy(DPath srcPath, DPath dstPath, boolean isAppend) {
		throw new UnsupportedOperationException();
	}
	
	
}
