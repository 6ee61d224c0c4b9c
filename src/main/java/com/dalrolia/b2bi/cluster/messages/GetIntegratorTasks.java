/*
 * Answers a cluster request with the local Integrator's tasks, which IntegratorUtil casts to
 * IntegratorTask[].
 */
package com.dalrolia.b2bi.cluster.messages;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.cluster.messaging.Message;

public class GetIntegratorTasks extends Message {

  @Override
  public void execute() throws Throwable {
    respond(IntegratorHostController.getInstance().getIntegratorTasks());
  }

}
