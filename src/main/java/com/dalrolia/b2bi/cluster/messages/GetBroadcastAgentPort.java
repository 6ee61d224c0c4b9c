/*
 * Answers a cluster request with the local broadcast agent port; IntegratorUtil casts the reply to
 * Integer.
 */
package com.dalrolia.b2bi.cluster.messages;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.cluster.messaging.Message;

public class GetBroadcastAgentPort extends Message {
  @Override
  public void execute() throws Throwable {
    respond(IntegratorHostController.getInstance().getBroadcastAgentPort());
  }
}
