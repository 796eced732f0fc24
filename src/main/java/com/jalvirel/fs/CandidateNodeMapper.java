/*
 * Chooses, for each of numTotalSlots splits, the hosts that should hold its replicas. The pool is
 * the channel house's host list minus the excluded hosts. pickFirstIdxs gives each slot one
 * starting host index in that pool. Each slot then adds random distinct hosts until it has
 * min(replicationFactor, pool size) of them.
 */
package com.jalvirel.fs;

import com.jalvirel.base.DaemonContext;
import com.jalvirel.network.channel.ChannelHouse;

import java.util.ArrayList;
import java.util.HashSet;

public class CandidateNodeMapper {

	public static ArrayList<ArrayList<String>> getMappingForDSplits(DaemonContext daemonContext, int numTotalSlots, int replicationFactor, ArrayList<String> ipsToBeExcluded) {
		ChannelHouse ch = daemonContext.getChannelHouse();
		ArrayList<String> hostIds = ch.getAllHostIds();
		if (ipsToBeExcluded != null) {
			// Excluding a host that the channel house does not list is treated as a caller error.
			if (!hostIds.containsAll(ipsToBeExcluded)) {
				throw new RuntimeException(hostIds + " " + ipsToBeExcluded);
			}
			hostIds.removeAll(ipsToBeExcluded);
		}
		
		// A factor above the host count gets one replica a host
		int numReplicas = Math.min(replicationFactor, hostIds.size());

		// Mapping for DSplit
		ArrayList<Integer> firstIdxs = pickFirstIdxs(numTotalSlots, hostIds);
		ArrayList<ArrayList<String>> candidateIpsList = new ArrayList<>();
		for (int i = 0; i < numTotalSlots; i++) {
			ArrayList<String> candidateIps = new ArrayList<>();
			HashSet<Integer> randSet = new HashSet<>(); // for duplication check
			randSet.add(firstIdxs.get(i));
			while (randSet.size() < numReplicas) {
				randSet.add((int) (Math.random() * hostIds.size()));
			}
			// The list follows the set's iteration order, so the slot's first index need not be
			// its first candidate.
			ArrayList<Integer> randIdxs = new ArrayList<>(randSet);
			for (int j = 0; j < numReplicas; j++) {
				int randIdx = randIdxs.get(j);
				String ip = hostIds.get(randIdx);
				candidateIps.add(ip);
			}
			candidateIpsList.add(candidateIps);
		}
		return candidateIpsList;
	}
	
	private static ArrayList<Integer> pickFirstIdxs(int numTotalSlots, ArrayList<String> ips) {
		ArrayList<Integer> firstIdxs = new ArrayList<>();
		// With 5 slots over 3 hosts the first indexes are 0, 1, 2, 0, 1; with fewer slots than
		// hosts each slot gets a different random host.
		if (numTotalSlots >= ips.size()) {
			for (int i = 0; i < numTotalSlots; i++) {
				firstIdxs.add(i % ips.size());
			}
			return firstIdxs;
		} else {
			HashSet<Integer> randSet = new HashSet<>(); // for duplication check
			while (randSet.size() < numTotalSlots)	
				randSet.add((int) (Math.random() *ips.size()));
			firstIdxs.addAll(randSet);
			return firstIdxs;
		}
	}
}
