/*
 * Common contract for a file system over one kind of path P, so callers can treat local and
 * distributed storage alike. Dfs implements it for DPath and throws on the operations it does not
 * support.
 */
package com.jalvirel.fs;

import com.jalvirel.environment.Path;

import java.io.RandomAccessFile;

public abstract class FileSystem<P extends Path> {

	public abstract boolean exists(P path);
	
	public abstract void delete(P path);
	
	public abstract byte[] read(P path);
	
	public abstract boolean write(P path, byte[] data, boolean isAppend);
	
	public abstract void read(RandomAccessFile raf, byte[] buffer, int offset);
	
	public abstract byte[] read(RandomAccessFile raf, int offset, int length);
	
	public abstract boolean mkdir(P path);
	
	public abstract void rmdir(P path);
	
	public abstract void copy(P srcPath, P dstPath, boolean isAppend);
	
}
