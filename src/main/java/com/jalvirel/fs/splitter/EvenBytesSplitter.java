/*
 * Cuts data, or a local file's bytes, into numDevices × numSlotsPerDevice ranges of near-equal
 * size, with the last cut pinned to the data length.
 */
package com.jalvirel.fs.splitter;

import com.jalvirel.environment.LPath;
import com.jalvirel.fs.Lfs;

public class EvenBytesSplitter extends Splitter {
	private byte[] data;

	public EvenBytesSplitter(LPath lPath, int numDevices, int numSlotsPerDevice) {
		this(Lfs.get().read(lPath), numDevices, numSlotsPerDevice);
	}

	public EvenBytesSplitter(byte[] data, int numDevices, int numSlotsPerDevice) {
		super(numDevices * numSlotsPerDevice);
		this.data = data;

		int numTotalBytes = data.length;

		for (int i = 1; i < this.byteCuts.length - 1; i++) {
			// For example, 10 bytes in 4 slots gives cuts 0, 2, 5, 7, 10.
			this.byteCuts[i] = (int) (((float) numTotalBytes / this.numTotalSlots) * i);
		}
		this.byteCuts[this.byteCuts.length - 1] = numTotalBytes;
	}

	public byte[] getData() {
		return this.data;
	}
}
