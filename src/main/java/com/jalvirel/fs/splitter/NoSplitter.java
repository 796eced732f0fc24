/*
 * Serves a whole local file as one slot, so byteCuts becomes [0, length].
 */
package com.jalvirel.fs.splitter;

import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Lfs;

public class NoSplitter extends Splitter {
	private byte[] data;

	public NoSplitter(LPath lPath) {
		super(1);
		this.data = Lfs.get().read(lPath);
		this.byteCuts[1] = this.data.length;
	}

	public byte[] getData() {
		return this.data;
	}
}
