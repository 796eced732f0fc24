/*
 * Ordered list of splits, matched by id through each split's file name. It supports lookup,
 * merging, deletion, and selection or removal by host. A split whose last host is removed leaves
 * the list.
 */
package com.jalvirel.fs.type;

import com.jalvirel.util.Indenter;

import java.util.ArrayList;

public class DSplits extends ArrayList<DSplit> {

  private static final long serialVersionUID = 1578107995585390649L;
  
  
  /**
   * Linear search returning the first split with this id, or null if there is none.
   */
  public DSplit get(long id) {
    for (DSplit dSplit : this) {
      if (dSplit.id == id) {
        return dSplit;
      }      
    }
    
    return null;
  }
  
  /**
   * A split with the same id replaces the old one and moves to the end of the list; the old one's
   * hosts are kept, since each data node reports only its own copy. Returning right after changing
   * the list keeps the for-each loop from throwing ConcurrentModificationException.
   */
  public void merge(DSplit thatDSplit) {
    for (DSplit thisDSplit : this) {
      String thisSplitFileName = thisDSplit.getSplitFileName();
      String thatSplitFileName = thatDSplit.getSplitFileName();      
      if (thisSplitFileName.equals(thatSplitFileName)) {
        for (String hostId : thisDSplit.hostIds) {
          if (!thatDSplit.hostIds.contains(hostId)) {
            thatDSplit.hostIds.add(hostId);
          }
        }
        this.remove(thisDSplit);
        this.add(thatDSplit);
        return;
      }
    }
    
    this.add(thatDSplit);
  }
  
  /**
   * Removes only the first split whose file name, and so id, matches; returning right after remove
   * keeps the loop from throwing ConcurrentModificationException.
   */
  public void delete(DSplit queryDSplit) {
    for (DSplit thisDSplit : this) {
      String thisSplitFileName = thisDSplit.getSplitFileName();
      String thatSplitFileName = queryDSplit.getSplitFileName();      
      if (thisSplitFileName.equals(thatSplitFileName)) {
        this.remove(thisDSplit);
        return;
      }
    }
  }
  
  /**
   * True if any stored split matches the query on every field but hosts, as decided by
   * DSplit.contains.
   */
  public boolean containsReplicationOf(DSplit queryDSplit) {
    for (DSplit dSplit : this) {
      if (queryDSplit.contains(dSplit)) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Strips the host from each split that lists it; splits left with no host are gathered and
   * removed after the loop, so the list is not changed during iteration.
   */
  public void deleteDSplitsOf(String queryIp) {
    
    ArrayList<DSplit> removedDSplits = new ArrayList<DSplit>();
    
    for (DSplit dSplit : this) {
      if (dSplit.hostIds.contains(queryIp)) {
        dSplit.hostIds.remove(queryIp);
        if (dSplit.hostIds.isEmpty()) {
          removedDSplits.add(dSplit);
        }
      }
    }
    
    removeAll(removedDSplits);
  }

  /**
   * Returns a new list holding the same split objects, not copies.
   */
  public DSplits findDSplitsOf(String queryIp) {
    DSplits foundDSplits = new DSplits();
    findDSplitsOf(queryIp, foundDSplits);
    return foundDSplits;
  }
  
  /**
   * Appends matches to the given list, which may already hold results gathered from other files.
   */
  public void findDSplitsOf(String queryIp, DSplits foundDSplits) {
    for (DSplit dSplit : this) {
      if (dSplit.hostIds.contains(queryIp)) {
        foundDSplits.add(dSplit);
      }
    }
  }
  
  /**
   * Refreshes exists on each split in list order.
   */
  public void updateIntegrity() {
    for (int i = 0; i < this.size(); i++) {
      DSplit dSplit = this.get(i); 
      dSplit.updateIntegrity();
    }    
  }
  
  /**
   * Splits are bracketed and comma-separated at this indent, each printed one level deeper.
   */
  public String toString(int indentLevel) {
    
    String indent = Indenter.create(indentLevel);
    
    StringBuilder sb = new StringBuilder();
    
    sb.append(indent + "[" + "\n");
    
    for (int i = 0; i < this.size(); i++) {
      DSplit dSplit = this.get(i);
      sb.append(dSplit.toString(indentLevel + 1));
      if (i < this.size() - 1) {
        sb.append(indent + "," + "\n");
      }
    }
    
    sb.append(indent + "]" + "\n");
    
    return sb.toString();
  }
}
