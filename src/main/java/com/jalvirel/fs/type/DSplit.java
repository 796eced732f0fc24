/*
 * Describes one stored split: its id, which doubles as its file name, its path, replication
 * factor, byte size, whether it is present locally, and the hosts holding a copy. DSplits matches
 * splits by this id and merges host lists across reports.
 */
package com.jalvirel.fs.type;

import com.jalvirel.environment.DLPath;
import com.jalvirel.environment.DPath;
import com.jalvirel.fs.Lfs;
import com.jalvirel.util.Indenter;

import java.io.Serializable;
import java.util.ArrayList;

public class DSplit implements Serializable {

  private static final long serialVersionUID = -4299373366709775124L;
  
  public long id;
  
  public DPath dPath; 
  
  public int replicationFactor;
  
  public boolean exists;
  
  public int byteSize;
  
  /**
   * Hosts holding a copy, in order; the first one is taken as the best.
   */
  public ArrayList<String> hostIds;

  
  public DSplit(long id, DPath dPath, int replicationFactor, boolean exists, int byteSize) {
    this.id = id;
    
    this.dPath = dPath;
    this.replicationFactor = replicationFactor;
    this.exists = exists;
        
    this.byteSize = byteSize;
    
    this.hostIds = new ArrayList<String>();
  }
  
  
  public String getSplitFileName() {
    return Long.toString(this.id);
  }
  
  /**
   * Throws IndexOutOfBoundsException when no host is listed.
   */
  public String getBestHostId() {
    return this.hostIds.get(0);
  }
  
  /**
   * Sets exists by asking Lfs whether the path built from this split's file name is present.
   */
  public void updateIntegrity() {
    this.exists = Lfs.get().exists(DLPath.createDLPath(getSplitFileName())); 
  }
  
  /**
   * Compares every field except hostIds, so one split reported by different hosts still matches.
   */
  public boolean contains(DSplit that) {
    if (this.id != that.id) {
      return false;
    }
    
    if (!this.dPath.equals(that.dPath)) {
      return false;
    }
    
    if (this.replicationFactor != that.replicationFactor) {
      return false;
    }
    
    if (this.exists != that.exists) {
      return false;
    }    
    
    if (this.byteSize != that.byteSize) {
      return false;
    }
    
    return true;    
  }
  

  /**
   * Stricter than contains: hostIds must also be equal and in the same order, as ArrayList.equals
   * compares element by element.
   */
  @Override
  public boolean equals(Object o) {
    DSplit that = (DSplit) o;
    
    if (this.id != that.id) {
      return false;
    }
    
    if (!this.dPath.equals(that.dPath)) {
      return false;
    }
    
    if (this.replicationFactor != that.replicationFactor) {
      return false;
    }
    
    if (this.exists != that.exists) {
      return false;
    }    
    
    if (this.byteSize != that.byteSize) {
      return false;
    }
    
    if (!this.hostIds.equals(that.hostIds)) {
      return false;
    }
        
    return true;    
  }
  
  @Override
  public String toString() {
    return toString(1);
  }
  
  /**
   * Each field goes on its own line at the given indent, with host ids one more indent deeper.
   */
  public String toString(int indentLevel) {
    
    String indent = Indenter.create(indentLevel);
    
    StringBuilder sb = new StringBuilder();
    
    sb.append(indent + "id : " + this.id + "\n");
    sb.append(indent + "replicationFactor : " + this.replicationFactor + "\n");
    sb.append(indent + "exists : " + this.exists + "\n");
    sb.append(indent + "byteSize : " + this.byteSize + "\n");

    sb.append(indent + "ip :");
    sb.append(indent + "[\n");
    
    for (int i = 0; i < this.hostIds.size(); i++) {
      sb.append(indent + indent + this.hostIds.get(i) + "\n");
      if (i < this.hostIds.size() - 1) {
        sb.append(indent + indent + ",");
      }
    }
    
    sb.append(indent + "]\n");

    return sb.toString();
  }
}
