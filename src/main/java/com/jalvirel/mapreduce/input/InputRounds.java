/*
 * Collects input splits in rounds of numTaskRunners each; isFull tells whether round roundCount is
 * filled, so with 4 runners round 1 needs at least 8 splits.
 */
package com.jalvirel.mapreduce.input;

import java.util.ArrayList;

public class InputRounds extends ArrayList<InputSplit> {

	private static final long serialVersionUID = -8532728853506412341L;
	
	private int numTaskRunners;

	public InputRounds(int numTaskRunners) {
		this.numTaskRunners = numTaskRunners;
	}	
	
	public boolean isFull(int roundCount) {
		int roundFullCount = (roundCount + 1)*this.numTaskRunners;
		if(this.size() < roundFullCount)
			return false;
		return true;
	}
	
}
