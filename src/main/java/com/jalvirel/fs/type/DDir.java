/*
 * Keeps an in-memory directory tree whose nodes map child names to subdirectories or files. Each
 * path-taking method expects a path that starts with a separator, such as "/a/b/c". It peels off
 * the first segment, finds or creates that child directory, and recurses on the rest. When one
 * segment is left, it adds, merges, replaces, looks up or removes that entry in the current map.
 * Host-based operations walk every child recursively to gather or drop that host's splits.
 */
package com.jalvirel.fs.type;

import com.jalvirel.util.Indenter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DDir extends DFile {
  
  private static final long serialVersionUID = 3485024511846673335L;

  /**
   * Children keyed by their own name, so one name holds either a file or a directory, never both.
   */
  protected HashMap<String, DFile> dFileMap;
  
  public DDir(String dirName) {    
    // Directories carry -1 as replication factor, since they hold no splits.
    super(dirName, -1);
    this.dFileMap = new HashMap<String, DFile>();
  }
    
  /**
   * A directory has no split list of its own, so asking for one always throws.
   */
  @Override
  public DSplits getDSplits() {
    throw new UnsupportedOperationException();
  }

  /**
   * Creates each missing directory along the path and leaves existing ones as they are; every
   * segment before the last must be absent or a directory, because an existing entry is cast to
   * DDir.
   */
  public void addDir(String remainingPath) {
    // Searching from index 1 skips the leading separator: for "/a/b" the cut is at 2, giving
    // dirName "a" and remainingPath "/b", which the child then treats as the last segment "b".
    int cutIdx = remainingPath.indexOf(File.separator, 1);
    if (cutIdx > -1) {
      String dirName = remainingPath.substring(1, cutIdx);
      remainingPath = remainingPath.substring(cutIdx, remainingPath.length());

      DDir dDir;
      if (this.dFileMap.containsKey(dirName)) {
        dDir = ((DDir)this.dFileMap.get(dirName));
      } else {
        dDir = new DDir(dirName);
        this.dFileMap.put(dirName, dDir);    
      }

      dDir.addDir(remainingPath);
    } else {
      String dirName = remainingPath.substring(1);
      
      if (!this.dFileMap.containsKey(dirName)) {
        DDir dDir = new DDir(dirName);
        this.dFileMap.put(dirName, dDir);    
      }
    }
  }
  
  /**
   * Same walk as addDir, but the last segment becomes an empty file with the given replication
   * factor; an existing entry of that name is kept.
   */
  public void touch(String remainingPath, int replicationFactor) {
    
    int cutIdx = remainingPath.indexOf(File.separator, 1);
    if (cutIdx > -1) {
      String dirName = remainingPath.substring(1, cutIdx);
      remainingPath = remainingPath.substring(cutIdx, remainingPath.length());
      
      DDir dDir;
      if (this.dFileMap.containsKey(dirName)) {
        dDir = ((DDir)this.dFileMap.get(dirName));
      } else {
        dDir = new DDir(dirName);
        this.dFileMap.put(dirName, dDir);    
      }
      
      dDir.touch(remainingPath, replicationFactor);
    } else {
      String fileName = remainingPath.substring(1);
      
      if (!this.dFileMap.containsKey(fileName)) {
        DFile dFile = new DFile(fileName, replicationFactor);
        this.dFileMap.put(fileName, dFile);    
      }
    }
  }
  
  /**
   * Creates directories and the file as needed, then merges the split into the file's list, so
   * reports of one split from several hosts end up in a single entry.
   */
  public void mergeDSplit(String remainingPath, int replicationFactor, DSplit dSplit) {
    
    int cutIdx = remainingPath.indexOf(File.separator, 1);
    if (cutIdx > -1) {
      String dirName = remainingPath.substring(1, cutIdx);
      remainingPath = remainingPath.substring(cutIdx, remainingPath.length());
      
      DDir dDir;
      if (this.dFileMap.containsKey(dirName)) {
        dDir = ((DDir)this.dFileMap.get(dirName));
      } else {
        dDir = new DDir(dirName);
        this.dFileMap.put(dirName, dDir);    
      }
      
      dDir.mergeDSplit(remainingPath, replicationFactor, dSplit);
    } else {
      String fileName = remainingPath.substring(1);
      
      DFile dFile;
      if (this.dFileMap.containsKey(fileName)) {
        dFile = this.dFileMap.get(fileName);
      } else {
        dFile = new DFile(fileName, replicationFactor);
        this.dFileMap.put(fileName, dFile);    
      }
      
      dFile.merge(dSplit);
    }
  }
  
  /**
   * Unlike mergeDSplit, the last segment is rebuilt: whatever was stored under that name is
   * dropped and a new file holding the given split list takes its place.
   */
  public void mergeDFile(String remainingPath, int replicationFactor, DSplits dSplits) {
    
    int cutIdx = remainingPath.indexOf(File.separator, 1);
    if (cutIdx > -1) {
      String dirName = remainingPath.substring(1, cutIdx);
      remainingPath = remainingPath.substring(cutIdx, remainingPath.length());
      
      DDir dDir;
      if (this.dFileMap.containsKey(dirName)) {
        dDir = ((DDir)this.dFileMap.get(dirName));
      } else {
        dDir = new DDir(dirName);
        this.dFileMap.put(dirName, dDir);    
      }
      
      dDir.mergeDFile(remainingPath, replicationFactor, dSplits);
    } else {
      String fileName = remainingPath.substring(1);
            
      if (this.dFileMap.containsKey(fileName)) {
        this.dFileMap.remove(fileName);
      }
      
      this.dFileMap.put(fileName, new DFile(fileName, replicationFactor, dSplits));        
    }
  }
  
  /**
   * Returns the entry at the path, or null as soon as a segment is missing; nothing is created on
   * the way.
   */
  public DFile find(String remainingPath) {
    
    int cutIdx = remainingPath.indexOf(File.separator, 1);
    if (cutIdx > -1) {
      String dirName = remainingPath.substring(1, cutIdx);
      remainingPath = remainingPath.substring(cutIdx, remainingPath.length());
      
      if (this.dFileMap.containsKey(dirName)) {
        DDir dDir = ((DDir)this.dFileMap.get(dirName));
        return dDir.find(remainingPath);
      } else {
        return null;
      }
    } else {
      String fileName = remainingPath.substring(1);
      
      if (this.dFileMap.containsKey(fileName)) {
        return this.dFileMap.get(fileName);
      }
      
      return null;
    }    
  }
  
  @Override
  public void findDSplitsOf(String ip, DSplits foundDSplits) {
    for (DFile dFile : this.dFileMap.values()) {
      if (dFile instanceof DDir) {
        ((DDir) dFile).findDSplitsOf(ip, foundDSplits);
      } else {
        dFile.findDSplitsOf(ip, foundDSplits);        
      }
    }
  }
  
  /**
   * Removes the host from splits across the subtree. A plain file left with zero splits is dropped
   * from this map, including a file that had none before. Subdirectories stay even when empty, and
   * the result is always 1.
   */
  @Override
  public int deleteDSplitsOf(String ip) {
    
    ArrayList<String> removedDFileNames = new ArrayList<String>();
    
    for (DFile dFile : this.dFileMap.values()) {
      if (dFile instanceof DDir) {
        ((DDir) dFile).deleteDSplitsOf(ip);
      } else {
        int numDSplits = dFile.deleteDSplitsOf(ip);
        if (numDSplits == 0) {
          removedDFileNames.add(dFile.fileName);          
        }        
      }
    }
    
    // Removal waits until the loop over values() ends, since changing the map inside that loop
    // would break the iteration.
    for (String removedDFileName : removedDFileNames) {
      this.dFileMap.remove(removedDFileName);
    }
    
    return 1;
  }
  
  /**
   * Removes the entry named by the last segment, file or directory alike; a missing directory on
   * the way ends the call without change.
   */
  public void deleteDFile(String remainingPath) {

    int cutIdx = remainingPath.indexOf(File.separator, 1);
    if (cutIdx > -1) {
      String dirName = remainingPath.substring(1, cutIdx);
      remainingPath = remainingPath.substring(cutIdx, remainingPath.length());
      
      if (!this.dFileMap.containsKey(dirName)) {
        return;
      }
      
      DDir dDir = ((DDir)this.dFileMap.get(dirName));
      dDir.deleteDFile(remainingPath);
    } else {
      String fileName = remainingPath.substring(1);
      
      if (this.dFileMap.containsKey(fileName)) {
        this.dFileMap.remove(fileName);
      }
    }    
  }
  
  @Override
  public String toString(int indentLevel, String path) {
    
    String indent = Indenter.create(indentLevel);
    
    StringBuilder sb = new StringBuilder();
    
    // The root's empty name prints as a lone separator and leaves path empty, so its children
    // print as "/name". Child order follows the HashMap and is not fixed.
    if (this.fileName.equals("")) {
      sb.append(indent + "DIR  : " + File.separator + "\n");
    } else {
      path += File.separator + fileName;
      sb.append(indent + "DIR  : " + path + "\n");      
    }

    ArrayList<String> fileNames = new ArrayList<String>(this.dFileMap.keySet());
    for (String fileName : fileNames) {
      DFile dFile = this.dFileMap.get(fileName);
      sb.append(dFile.toString(indentLevel + 1, path));
    }

    return sb.toString();
  }
}
