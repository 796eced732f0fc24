/*
 * Keeps a job's status as a list of iterations indexed by iteration number, plus submit, launch
 * and finish timestamps. Each initNextIteration call appends an iteration built from the stored
 * node-to-input map. get then reaches one node's status by iteration index and node index. The
 * summary and toString both walk the iterations newest first.
 */
package com.jalvirel.mapreduce.job.status;

import com.jalvirel.mapreduce.input.InputRounds;
import com.jalvirel.util.Indenter;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Job's running status cache
 */
public class JobStatus extends ArrayList<IterationStatus> {
  private static final long serialVersionUID = 2212938619705307319L;

  private long jobId;
  private HashMap<String, InputRounds> inputRoundsMap;
  
  public long millisSubmit;
  public long millisLaunch;
  public long millisFinish;
  
  public JobStatus(long jobId, HashMap<String, InputRounds> inputRoundsMap, long millisSubmit) {
    this.jobId = jobId;
    this.inputRoundsMap = inputRoundsMap;
    this.millisSubmit = millisSubmit;
  }
  
  /**
   * size() before the add is the new entry's index, so iteration numbers start at 0 and match list
   * positions.
   */
  public void initNextIteration() {
    this.add(new IterationStatus(size(), inputRoundsMap));
  }

  /**
   * Throws IndexOutOfBoundsException if either the iteration index or the node index is out of
   * range.
   */
  public TaskTrackerStatus get(int cntIteration, int taskTrackerIdx) {
    IterationStatus iterationStatus = this.get(cntIteration);

    return iterationStatus.get(taskTrackerIdx);
  }
  
  public void markLaunch() {
    this.millisLaunch = System.currentTimeMillis();
  }
  public void markFinish() {
    this.millisFinish = System.currentTimeMillis();
  }
  
  /**
   * True if a task of any iteration has FAILED.
   */
  public boolean hasFailedTask() {
    for (IterationStatus iterationStatus : this) {
      for (TaskTrackerStatus taskTrackerStatus : iterationStatus) {
        for (TaskStatus taskStatus : taskTrackerStatus.taskStatuses) {
          if (taskStatus.phase == TaskStatus.Phase.FAILED) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public String getJobSummary() {
    return toJsonString(1);
  }

  /**
   * Output is a brace block labelled with the job id, using unquoted keys and wrapping every value
   * in double quotes.
   */
  private String toJsonString(int indentLevel) {
    String indent = Indenter.create(indentLevel);
    StringBuilder sb = new StringBuilder();

    sb.append(indent + this.jobId + ":" + "\n");
    sb.append(indent + "{" + "\n");
    sb.append(toJsonStringInner(indentLevel + 1) + "\n");
    sb.append(indent + "}");

    return sb.toString();
  }

  private String toJsonStringInner(int indentLevel) {
    String indent = Indenter.create(indentLevel);
    StringBuilder sb = new StringBuilder();
    
    sb.append(indent + "millisSubmit:" + "\"" + millisSubmit + "\"" + "," + "\n");
    sb.append(indent + "millisLaunch:" + "\"" + millisLaunch + "\"" + "," + "\n");
    sb.append(indent + "millisFinish:" + "\"" + millisFinish + "\"" + "," + "\n");
    
    sb.append(indent + "taskAttemptsInfo:" + "\n");
    sb.append(indent + "[" + "\n");
    
    // Iterations are listed newest first, and tasks in phase SKIPPED are left out of the attempt
    // list.
    for (int i = this.size() - 1; i >= 0; i--) {
      IterationStatus iterationStatus = this.get(i);

      for (TaskTrackerStatus taskTrackerStatus : iterationStatus) {
        for (TaskStatus taskStatus : taskTrackerStatus.taskStatuses) {
          if (taskStatus.phase != TaskStatus.Phase.SKIPPED) {
            sb.append(taskStatus.toJsonString(indentLevel + 1));
            sb.append(",\n");
          }
        }
      }
    }
    // Drop the comma after the last entry, if there is one
    if (sb.charAt(sb.length() - 2) == ',')
      sb.deleteCharAt(sb.length() - 2);
    // When no task was appended, the character two from the end is the opening bracket rather than
    // a comma, so the trim above leaves an empty list unchanged.
    sb.append(indent + "]");

    return sb.toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    
    sb.append("Job ID : " + this.jobId + "\n");

    // Newest iteration first, each followed by a blank line.
    for (int i = this.size() - 1; i >= 0; i--) {
      sb.append(this.get(i).toString(0));
      sb.append("\n");
    }
    return sb.toString();
  }
}
