/*
 * Carries task names and a start/stop flag; execute hands the names to the matching host
 * controller method.
 */
package com.dalrolia.b2bi.cluster.messages;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.cluster.messaging.Message;

public class StartStopIntegratorTasks extends Message {
  boolean shouldStart;
  String[] taskNames;

  public StartStopIntegratorTasks(boolean shouldStart, String[] taskNames) {
    this.shouldStart = shouldStart;
    // Copying keeps later edits to the caller's array out of the message; null is passed through
    // as null.
    this.taskNames = taskNames == null ? null : taskNames.clone();
  }

  @Override
  public void execute() throws Throwable {
    if (shouldStart) {
      IntegratorHostController.getInstance().startIntegratorProcesses(taskNames);
    } else {
      IntegratorHostController.getInstance().stopIntegratorProcesses(taskNames);
    }
  }
}
