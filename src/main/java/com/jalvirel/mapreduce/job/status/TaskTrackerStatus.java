/*
 * Describes one node's tasks in an iteration: one map task per input round followed by exactly one
 * reduce task. All of them sit in a single array, and the final fields record the index range of
 * each kind.
 */
package com.jalvirel.mapreduce.job.status;

import com.jalvirel.mapreduce.input.InputRounds;
import com.jalvirel.util.Indenter;

import java.io.Serializable;

// Status of TaskTracker (a client node)
public class TaskTrackerStatus implements Serializable {
  private static final long serialVersionUID = 8807058510576865832L;

  public int id;
  public String ip;

  public TaskStatus[] taskStatuses;
 
  public final int idxMapperStart;
  public final int lenMappers;
  public final int idxReducerStart;
  public final int lenReducers;

  public TaskTrackerStatus(int id, String ip, InputRounds inputRounds) {
    this.id = id;
    this.ip = ip;

    // One slot per input round plus one for the reducer; with 3 rounds the maps are at 0 to 2 and
    // the reducer at 3, and with 0 rounds the reducer alone sits at 0.
    this.taskStatuses = new TaskStatus[inputRounds.size() + 1];

    int i = 0;
    this.idxMapperStart = i;
    for (; i < this.taskStatuses.length - 1; i++) {
      this.taskStatuses[i] = new TaskStatus(TaskStatus.Type.MAP, id, i);
    }
    this.lenMappers = i;

    this.idxReducerStart = i;
    this.taskStatuses[i] = new TaskStatus(TaskStatus.Type.REDUCE, id, i);
    this.lenReducers = 1;
  }

  public String toString(int indentLevel) {
    String indent = Indenter.create(indentLevel);
    StringBuilder sb = new StringBuilder();
    
    sb.append(indent + "ip : " + this.ip + "\n");
    for (int i = 0; i < this.taskStatuses.length; i++) {
      sb.append(this.taskStatuses[i].toString(indentLevel + 1));
    }
    return sb.toString();
  }
}
