/*
 * Replies whether the local Integrator node is a system node;
 * IntegratorUtil.isSystemIntegratorNode casts the reply to Boolean.
 */
package com.dalrolia.b2bi.cluster.messages;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.cluster.messaging.Message;

public class GetIsSystemNode extends Message {

  @Override
  public void execute() throws Throwable {
    respond(IntegratorHostController.getInstance().isSystemIntegratorNode());
  }

}
