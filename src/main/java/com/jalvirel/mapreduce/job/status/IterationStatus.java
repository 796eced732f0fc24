/*
 * Tracks one iteration of a job as a list of per-node statuses: one TaskTrackerStatus per input
 * node, each holding that node's map tasks and its single reduce task. The completion checks scan
 * every task on every node. toString nests the per-node text under an iteration header, and the
 * header gains a running time once all reducers are finished.
 */
package com.jalvirel.mapreduce.job.status;

import com.jalvirel.mapreduce.input.InputRounds;
import com.jalvirel.util.Indenter;

import java.util.ArrayList;
import java.util.HashMap;

public class IterationStatus extends ArrayList<TaskTrackerStatus> {
  private static final long serialVersionUID = 7297940062198522112L;

  /**
   * Zero-based iteration number; JobStatus passes in its current list size, so this equals the
   * iteration's index within the job.
   */
  public int cntIteration;
  private long millisStart;
  private long millisFinish;

  public IterationStatus(int cntIteration, HashMap<String, InputRounds> inputRoundsMap) {
    this.cntIteration = cntIteration;

    // Nodes are numbered by their position in the key set's iteration order at construction time;
    // that position becomes the TaskTrackerStatus id and the node index that JobStatus.get
    // expects.
    ArrayList<String> ips = new ArrayList<String>(inputRoundsMap.keySet());
    for (int i = 0; i < ips.size(); i++) {
      String ip = ips.get(i);
      InputRounds inputRounds = inputRoundsMap.get(ip);

      this.add(new TaskTrackerStatus(i, ip, inputRounds));
    }
  }

  public boolean allMapperDone() {
    for (TaskTrackerStatus taskTrackerStatus : this) {
      for (TaskStatus taskStatus : taskTrackerStatus.taskStatuses) {
        if (taskStatus.type.equals(TaskStatus.Type.MAP) && taskStatus.phase.compareTo(TaskStatus.Phase.DONE) < 0) {
          return false;
        }
      }
    }
    return true;
  }


  public boolean allReducerDone() {
    for (TaskTrackerStatus taskTrackerStatus : this) {
      for (TaskStatus taskStatus : taskTrackerStatus.taskStatuses) {
        if (taskStatus.type.equals(TaskStatus.Type.REDUCE) && taskStatus.phase.compareTo(TaskStatus.Phase.DONE) < 0) {
          return false;
        }
      }
    }
    return true;
  }

  public void markStart() {
    this.millisStart = System.currentTimeMillis();
  }

  public void markFinish() {
    this.millisFinish = System.currentTimeMillis();
  }

  public long getRunningTime() {
    return this.millisFinish - this.millisStart;
  }

  public String toString(int indentLevel) {
    String indent = Indenter.create(indentLevel);
    StringBuilder sb = new StringBuilder();

    if (!allReducerDone()) {

      sb.append(indent + "Iteration : #" + this.cntIteration + "\n");
    } else {

      sb.append(indent + "Iteration : #" + this.cntIteration + " (" + getRunningTime() + "ms)" + "\n");
    }

    for (int i = 0; i < this.size(); i++) {
      sb.append(this.get(i).toString(indentLevel + 1));
    }

    return sb.toString();
  }
}
