/*
 * Assigns input splits to hosts in rounds, returning each host id with its InputRounds. Largest
 * splits go first: each split tries the hosts that hold it, then the other hosts ordered by
 * estimated processing plus transmission cost. A host is skipped when its InputRounds reports full
 * for the current round. When a split fits nowhere, the round counter rises and placement starts
 * again.
 */
package com.jalvirel.mapreduce.job;

import com.jalvirel.fs.type.DSplit;
import com.jalvirel.fs.type.DSplits;
import com.jalvirel.mapreduce.input.InputRounds;
import com.jalvirel.mapreduce.input.InputSplit;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class SplitMapper {
	private JobContext jobContext;
	private ArrayList<String> allHostIds;
	private DSplits dSplits;
	
	private static final float PROCESSING_SPEED = 1024f * 1024f * 1024f;//1 GB
	private static final float TRANSMISSION_SPEED = 1024f * 1024f * 4f; //4 MB
	
	public SplitMapper(JobContext jobContext, DSplits dSplits, ChannelHouse ch) {
		this.jobContext = jobContext;
		
		allHostIds = ch.getAllHostIds();
		
		this.dSplits = dSplits;
	}
	
	public HashMap<String, InputRounds> getMapping() {
		// byteSize 내림차순 정렬
		Collections.sort(dSplits, new Comparator<DSplit>() {
			@Override
			public int compare(DSplit lhs, DSplit rhs) {
				return ((rhs.byteSize < lhs.byteSize) ? -1 : ((rhs.byteSize == lhs.byteSize) ? 0 : 1));
			}
		});
		
		HashMap<String, InputRounds> retMap = new HashMap<>();
		
		int roundCount = 0;
		ArrayList<DSplit> remainingDSplits = new ArrayList<>(dSplits);
		while(remainingDSplits.size() > 0) {
			DSplits addedDSplits = new DSplits();

			//1. Locality에 가장 근접한 매핑
			for(DSplit dSplit : remainingDSplits) {
				// The first holding host with room for this round takes the split, and break stops
				// any second placement.
				for(String locationIp : dSplit.hostIds) {
					if(retMap.containsKey(locationIp) == false) {
						// Entries are created lazily, each sized by getNumMapTasks.
						InputRounds inputRounds = new InputRounds(jobContext.getNumMapTasks());
						retMap.put(locationIp, inputRounds);
					}
					
					InputRounds inputRounds = retMap.get(locationIp);
					if(inputRounds.isFull(roundCount))	continue;
					
					inputRounds.add(new InputSplit(dSplit, locationIp));
					addedDSplits.add(dSplit);
					break;
				}
			}
			// Placed splits are removed only after the loop, since removing them while iterating
			// the list would break its iteration.
			remainingDSplits.removeAll(addedDSplits);
			addedDSplits.clear();
			
			
			//2. 빠른 매핑. 남은 녀석들에 대해서!
			for(DSplit dSplit : remainingDSplits) {
				boolean added = false;
				
				for(String locationIp : dSplit.hostIds) {
					ArrayList<Pair<Float, String>> runtimeAndIPs = new ArrayList<>();
					
					for(String deviceIP : allHostIds) {
						// The split's own holder is excluded here; any holder with room already
						// took the split in phase 1.
						if(locationIp.equals(deviceIP))		continue;
						
						// A 64 MB split costs 67108864/1073741824 = 0.0625 plus 67108864/4194304 =
						// 16, or 16.0625. Every candidate gets the same cost for one split, so the
						// stable sort keeps allHostIds order.
						float curRuntime = computeProcessingTime(dSplit.byteSize) + computeTransmissionTime(dSplit.byteSize, locationIp, deviceIP);
						runtimeAndIPs.add(new Pair<>(curRuntime, deviceIP));
					}
					
					Collections.sort(runtimeAndIPs, new Comparator<Pair<Float, String>>() {
						@Override
						public int compare(Pair<Float, String> lhs, Pair<Float, String> rhs) {
							return Float.compare(lhs.first, rhs.first);
						}
					});

					for(Pair<Float, String> runtimeAndIP : runtimeAndIPs) {
						String deviceIP = runtimeAndIP.second;
						
						if(retMap.containsKey(deviceIP) == false) {
							InputRounds inputRounds = new InputRounds(jobContext.getNumMapTasks());
							retMap.put(deviceIP, inputRounds);
						}
						
						InputRounds inputRounds = retMap.get(deviceIP);
						
						if(inputRounds.isFull(roundCount))	continue;
						
						// The InputSplit keeps locationIp, the host that holds the data, while
						// retMap files it under deviceIP, the host that will run it.
						inputRounds.add(new InputSplit(dSplit, locationIp));
						addedDSplits.add(dSplit);
						added = true;
						
						break;
					}
					
					if(added)	break;
				}
				
				// The first split that fits nowhere raises roundCount and ends this pass; the
				// outer loop then retries the remaining splits against the next round.
				if(added == false) {
					++roundCount;
					break;
				}
			}
			remainingDSplits.removeAll(addedDSplits);
		}
		
		return retMap;
	}
	
	private float computeProcessingTime(int byteSize) {
		return byteSize / PROCESSING_SPEED;
	}
	
	private float computeTransmissionTime(int byteSize, String locationIp, String deviceIP) {
		return (locationIp.equals(deviceIP) ? byteSize / Float.MAX_VALUE : byteSize / TRANSMISSION_SPEED);
	}
}
