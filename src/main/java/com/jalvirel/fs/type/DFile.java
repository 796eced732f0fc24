/*
 * Holds a named file's replication factor and its list of splits, and passes split lookups, merges
 * and host removals on to that list.
 */
package com.jalvirel.fs.type;

import com.jalvirel.util.Indenter;

import java.io.File;
import java.io.Serializable;

public class DFile implements Serializable {
  
  private static final long serialVersionUID = -7849307183475177257L;
  
  protected String fileName;
  
  private int replicationFactor;
    
  private DSplits dSplits;
  
  
  public DFile(String fileName, int replicationFactor) {
    this.fileName = fileName;
    
    this.replicationFactor = replicationFactor;    
    this.dSplits = new DSplits();
  }
  
  /**
   * Keeps the given list object itself, so changes made through either reference are seen by both.
   */
  public DFile(String fileName,  int replicationFactor, DSplits dSplits) {
    this.fileName = fileName;
    
    this.replicationFactor = replicationFactor;
    this.dSplits = dSplits;
  }
  
  
  public int getReplicationFactor() {
    return this.replicationFactor;
  }
  

  public DSplits getDSplits() {
    return this.dSplits;
  }
  
  /**
   * Returns how many splits remain after dropping the host; DDir removes the file when this is 0.
   */
  public int deleteDSplitsOf(String ip) {
    this.dSplits.deleteDSplitsOf(ip);
    return this.dSplits.size();
  }
  
  public void findDSplitsOf(String ip, DSplits foundDSplits) {
    this.dSplits.findDSplitsOf(ip, foundDSplits);
  }
  
  /**
   * Always returns true, whether the split was added or replaced an older one.
   */
  public boolean merge(DSplit dSplit) {
    this.dSplits.merge(dSplit);
    
    return true;
  }
  
  public String toString(int indentLevel, String path) {
    
    String indent = Indenter.create(indentLevel);
    
    StringBuilder sb = new StringBuilder();
    
    // path is the parent's path, so the line reads parent path, separator, then this file's name.
    sb.append(indent + "FILE : " + path + File.separator + fileName + "\n");
    
    sb.append(this.dSplits.toString(indentLevel + 1));
    
    return sb.toString();
  }
}
