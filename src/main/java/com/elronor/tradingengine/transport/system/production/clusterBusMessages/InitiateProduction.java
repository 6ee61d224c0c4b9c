/*
 * Cluster message that carries a connection id, a message object id and a production exchange
 * point object id, and that, when executed on the receiving node, schedules an
 * InitiateQueuedProductionTask built from those three values.
 */
package com.elronor.tradingengine.transport.system.production.clusterBusMessages;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.transport.system.production.InitiateQueuedProductionTask;

public class InitiateProduction extends Message {

  private String connectionId;
  private long messageOID;
  private long productionExchangePointOID;

  public InitiateProduction(String connectionId, long messageOID, long productionExchangePointOID) {
    this.connectionId = connectionId;
    this.messageOID = messageOID;
    this.productionExchangePointOID = productionExchangePointOID;
  }

  @Override
  public void execute() {
    // No response is sent back; execution only schedules the task.
    new InitiateQueuedProductionTask(connectionId, messageOID, productionExchangePointOID).schedule();
  }

}
