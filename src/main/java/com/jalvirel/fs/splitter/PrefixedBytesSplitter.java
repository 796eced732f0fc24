/*
 * Splits length-prefixed records into numDevices × numSlotsPerDevice ranges whose boundaries fall
 * only on record ends. It computes evenly spaced target cuts, collects every record end, and gives
 * each target the nearest record end at or after the previous pick, so slots can share a cut and
 * be empty. Data that does not end exactly on a record end, or that has fewer record ends than
 * targets, is rejected.
 */
package com.jalvirel.fs.splitter;

import com.cappuccino.log.Log;
import com.jalvirel.util.ByteUtil;

import java.util.ArrayList;

/**
 * 각 record 앞에 4바이트 길이정보가 있으며 record 경계에서만 나눔<br>
 * numTotalSlots 만큼 나누는 것이 아니라 recordCuts를 최대한 존중하는 numTotalSlots로 나눔. 덕분에 numTotalDevices 보다 적은 chunk로 나눌 수 도 있음
 * */
public class PrefixedBytesSplitter extends Splitter {
	private byte[] data;

	// algorithm
	// byteOffset이 data.length가 되지 않는한 반복
	// byteOffset에서 record의 길이를 얻음
	// byteOffset += 4 + record길이

	public PrefixedBytesSplitter(byte[] data, int numDevices, int numSlotsPerDevice) {
		super(numDevices * numSlotsPerDevice);
		this.data = data;

		int numTotalBytes = data.length;

		if (numTotalBytes < 4) {
			throw new IllegalStateException("데이터  길이 : " + numTotalBytes);
		}

		int[] expectedSplitByteCuts = new int[this.numTotalSlots + 1];
		for (int i = 0; i < this.numTotalSlots + 1; i++) {
			// For example, 100 bytes in 4 slots gives targets 0, 25, 50, 75, 100.
			expectedSplitByteCuts[i] = (int) (((float) i / this.numTotalSlots) * numTotalBytes);
		}

		int byteOffset = 0;
		ArrayList<Integer> recordByteCuts = new ArrayList<Integer>();
		recordByteCuts.add(0);
		do {
			// Runs at least once, so the check above ensures a 4-byte length exists at offset 0.
			int dataSize = ByteUtil.bytesToInt(data, byteOffset);
			byteOffset += 4 + dataSize;
			recordByteCuts.add(byteOffset);
		} while (byteOffset < numTotalBytes);

		if (byteOffset == numTotalBytes) {
			// recordByteCuts includes 0, so this requires at least numTotalSlots record ends.
			if (expectedSplitByteCuts.length <= recordByteCuts.size()) {
				int lastIdxJ = 0;
				for (int i = 1; i < this.numTotalSlots + 1; i++) {
					int expectedSplitByteCut = expectedSplitByteCuts[i];
					int minDist = Integer.MAX_VALUE;
					int minIdxJ = lastIdxJ;
					// Starting from the previous pick keeps cuts non-decreasing, and the final
					// target equals numTotalBytes, which is a record end at distance 0, so the
					// last cut is the data length.
					for (int j = lastIdxJ; j < recordByteCuts.size(); j++) {
						int recordByteCut = recordByteCuts.get(j);
						int dist = Math.abs(expectedSplitByteCut - recordByteCut);
						if (dist < minDist) {
							minDist = dist;
							minIdxJ = j;
						}
					}
					this.byteCuts[i] = recordByteCuts.get(minIdxJ);
					lastIdxJ = minIdxJ;
				}
				Log.e("전체 바이트 수 : " + numTotalBytes);
				for (int i = 0; i < this.byteCuts.length - 1; i++) {
					Log.e(this.byteCuts[i + 1] + " " + (this.byteCuts[i + 1] - this.byteCuts[i]));
				}
				return;
			} else {
				throw new IllegalStateException(expectedSplitByteCuts.length + " " + recordByteCuts.size());
			}
		} else {
			throw new IllegalStateException(byteOffset + " " + numTotalBytes);
		}
	}

	public byte[] getData() {
		return this.data;
	}
}
