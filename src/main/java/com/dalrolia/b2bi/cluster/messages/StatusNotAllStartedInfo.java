package com.dalrolia.b2bi.cluster.messages;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.cluster.messaging.Message;

/**
 * Message sent to get additional information
 * on the Integrator status notAllStarted (what tasks failed to start).
 * 
 */
public class StatusNotAllStartedInfo extends Message {
  @Override
  public void execute() throws Throwable {
    // The sender casts the reply to String; a null reply looks like a failed request.
    String listTasks = IntegratorHostController.getInstance().getAllNotStartedInfo();
    respond(listTasks);
  }
}
