package com.dalrolia.b2bi.cluster.messages;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.cluster.messaging.Message;

/**
 * Message sent to a node to ask for the current Integrator status.
 *
 */
public class GetIntegratorStatus extends Message {

  @Override
  public void execute() throws Throwable {
    // The sender casts this reply to IntegratorStatus, so the type must stay the same.
    respond(IntegratorHostController.getInstance().getIntegratorStatus());
  }

}
