/*
 * Finds a perfect-square split count near a multiple of the total slot count.
 */
package com.jalvirel.fs.splitter;

public class SplitUtil {

	public static int getNumSquareSplits(int numDevices, int numSlotsPerDevice, double lossRatio) {
		int numTotalSlots = numDevices * numSlotsPerDevice;

		// For multipliers 1 to 99, scans down from numTotalSlots × i to that value minus
		// numTotalSlots × lossRatio, rounded up and not below numSlotsPerDevice. For example, 2
		// devices × 5 slots with lossRatio 0.5 scans 10 down to 5 and returns 9.
		for (int i = 1; i < 100; i++) {
			int numRangeStart = numTotalSlots * i;
			int numRangeEnd = (int) Math.ceil((numTotalSlots * i) - (numTotalSlots * lossRatio));
			numRangeEnd = Math.max(numRangeEnd, numSlotsPerDevice);

			for (int numCandidate = numRangeStart; numCandidate >= numRangeEnd; numCandidate--) {
				if (isPerfectSquare(numCandidate)) {
					return numCandidate;
				}
			}
		}
		// Reached only when none of the 99 ranges contains a square.
		throw new RuntimeException();
	}

	private static boolean isPerfectSquare(long n) {
		if (n < 0) {
			return false;
		}

		// squares mod 64 can only take these residues
		switch ((int) (n & 0x3F)) {
		case 0:
		case 1:
		case 4:
		case 9:
		case 16:
		case 17:
		case 25:
		case 33:
		case 36:
		case 41:
		case 49:
		case 57:
			long sqrt;
			if (n < 410881L) {
				// fast inverse square root with one Newton iteration
				float x2 = n * 0.5F;
				float y = n;
				int i = Float.floatToRawIntBits(y);
				i = 0x5f3759df - (i >> 1);
				y = Float.intBitsToFloat(i);
				y *= (1.5F - (x2 * y * y));
				sqrt = (long) (1 / y);
			} else {
				// the approximation above is only used below 410881L
				sqrt = (long) Math.sqrt(n);
			}
			// Squaring the truncated root confirms an exact square.
			return sqrt * sqrt == n;
		default:
			return false;
		}
	}
}
