/*
 * Holds one map or reduce task's state: its phase, timestamps, placement, and record and byte
 * counters. It renders them either as an indented text line or as a quoted key-value block. A task
 * starts WAITING; callers move it through phases with setPhase and stamp times with the mark
 * methods, and markFinish fills in any shuffle or sort time left unset. initClientStatus fills the
 * attempt identity and placement fields that appear in the key-value output.
 */
package com.jalvirel.mapreduce.job.status;

import com.jalvirel.environment.Environment;
import com.jalvirel.util.Indenter;

import java.io.Serializable;

public class TaskStatus implements Serializable {
  private static final long serialVersionUID = 5731703986236084030L;

  public enum Type {
    MAP, REDUCE
  }

  /**
   * Order matters because callers treat compareTo(DONE) < 0 as unfinished. WAITING, PROCESSING and
   * FAILED must stay before DONE, and SKIPPED after it, so that skipped tasks count as finished and
   * failed ones never do.
   */
  public enum Phase {
    WAITING, PROCESSING, FAILED, DONE, SKIPPED
  }

  /**
   * Index of the owning node within its iteration, used only in toString's label.
   */
  private int taskTrackerIdx;
  /**
   * Position in the node's task array; map tasks occupy 0 to n-1 and the single reducer sits at n.
   */
  public int taskIdx;
  public Type type;
  public Phase phase;
  
  private int taskId;
  private int attemptId;
  
  private String id;
  private String rack;
  private String host;
  
  /**
   * Epoch milliseconds; 0 means the mark has not happened yet, which markFinish relies on.
   */
  public long millisStart;
  public long millisShuffled;
  public long millisSorted;
  public long millisFinish;
  
  private long inputRecords;
  private long outputRecords;
  private long inputBytes;
  private long outputBytes;

  private long combineInputRecords;
  private long combineOutputRecords;
  private long combineInputBytes;
  private long combineOutputBytes;

  public TaskStatus(Type type, int taskTrackerIdx, int taskIdx) {
    this.type = type;
    this.taskTrackerIdx = taskTrackerIdx;
    this.taskIdx = taskIdx;

    this.phase = Phase.WAITING;
  }
  
  public void initClientStatus() {
    // Attempts always start at 0 here, so a map at index 2 gets the id MAP_2_0.
    this.taskId = this.taskIdx;
    this.attemptId = 0;
    this.id = this.type.name() + "_" + this.taskId + "_" + this.attemptId;
    
    this.rack = "CLOUDLET_ADHOC";
    this.host = Environment.EXT_HOST_ADDR;
  }

  public void setPhase(Phase phase) {
    this.phase = phase;
  }

  public Phase getPhase() {
    return this.phase;
  }

  public void markStart() {
    this.millisStart = System.currentTimeMillis();
  }

  public void markShuffled() {
    this.millisShuffled = System.currentTimeMillis();
  }

  public void markSorted() {
    this.millisSorted = System.currentTimeMillis();
  }

  public void markFinish() {
    this.millisFinish = System.currentTimeMillis();
    
    if (this.type == Type.MAP) {
      // Zero means unset. For a map, missing marks collapse onto the finish time: started at 1000
      // and finished at 1500 gives shuffled = sorted = 1500.
      this.millisShuffled = (this.millisShuffled == 0) ? this.millisFinish : this.millisShuffled;
      this.millisSorted = (this.millisSorted == 0) ? this.millisFinish : this.millisSorted;
    } else {
      // For a reducer, missing marks collapse onto the start time instead: started at 1000 and
      // finished at 1500 gives shuffled = sorted = 1000, so the whole 500 ms falls after the sort
      // mark.
      this.millisShuffled = (this.millisShuffled == 0) ? this.millisStart : this.millisShuffled;
      this.millisSorted = (this.millisSorted == 0) ? this.millisStart : this.millisSorted;
    }
  }
  
  /**
   * Meaningful only after both markStart and markFinish; before that, one side is still 0.
   */
  public long getRunningTime() {
    return this.millisFinish - this.millisStart;
  }
  
  public String toJsonString(int indentLevel) {
    String indent = Indenter.create(indentLevel);
    StringBuilder sb = new StringBuilder();

    sb.append(indent + "{" + "\n");
    sb.append(toJsonStringInner(indentLevel + 1) + "\n");
    sb.append(indent + "}");

    return sb.toString();
  }
  
  private String toJsonStringInner(int indentLevel) {
    String indent = Indenter.create(indentLevel);
    StringBuilder sb = new StringBuilder();
    
    sb.append(indent + "taskType:" + "\"" + this.type.name() + "\"" + "," + "\n");
    sb.append(indent + "taskId:" + "\"" + this.taskId + "\"" + "," + "\n");
    sb.append(indent + "attemptId:" + "\"" + this.attemptId + "\"" + "," + "\n");
    sb.append(indent + "id:" + "\"" + this.id + "\"" + "," + "\n");
    sb.append(indent + "rack:" + "\"" + this.rack + "\"" + "," + "\n");
    sb.append(indent + "host:" + "\"" + this.host + "\"" + "," + "\n");
    sb.append(indent + "millisStart:" + "\"" + this.millisStart + "\"" + "," + "\n");
    sb.append(indent + "millisShuffled:" + "\"" + this.millisShuffled + "\"" + "," + "\n");
    sb.append(indent + "millisSorted:" + "\"" + this.millisSorted + "\"" + "," + "\n");
    sb.append(indent + "millisFinish:" + "\"" + this.millisFinish + "\"" + "," + "\n");
    sb.append(indent + "inputRecords:" + "\"" + this.inputRecords + "\"" + "," + "\n");
    sb.append(indent + "outputRecords:" + "\"" + this.outputRecords + "\"" + "," + "\n");
    sb.append(indent + "inputBytes:" + "\"" + this.inputBytes + "\"" + "," + "\n");
    sb.append(indent + "outputBytes:" + "\"" + this.outputBytes + "\"" + "," + "\n");
    sb.append(indent + "combineInputRecords:" + "\"" + this.combineInputRecords + "\"" + "," + "\n");
    sb.append(indent + "combineOutputRecords:" + "\"" + this.combineOutputRecords + "\"" + "," + "\n");
    sb.append(indent + "combineInputBytes:" + "\"" + this.combineInputBytes + "\"" + "," + "\n");
    sb.append(indent + "combineOutputBytes:" + "\"" + this.combineOutputBytes + "\"" + "," + "\n");
    // The last entry has no trailing comma. status is "true" only for DONE, so SKIPPED and FAILED
    // both report false.
    sb.append(indent + "status:" + "\"" + (this.phase == Phase.DONE) + "\"");

    return sb.toString(); 
  }

  public String toString(int indentLevel) {
    String indent = Indenter.create(indentLevel);
    StringBuilder sb = new StringBuilder();

    // Phases before DONE print without a time; DONE and SKIPPED include getRunningTime.
    if (this.phase.compareTo(Phase.DONE) < 0) {
      sb.append(indent + this.type + "_" + this.taskTrackerIdx + "_" + this.taskIdx + " : " + this.phase + "\n");
    } else {
      sb.append(indent + this.type + "_" + this.taskTrackerIdx + "_" + this.taskIdx + " : " + this.phase
          + " (" + getRunningTime() + "ms)" + "\n");
    }
    return sb.toString();
  }
}
