/*
 * Wraps the production of one queued message as a schedulable task: the constructor captures the
 * connection id, message and production exchange point, and execute passes all three to the
 * ProductionManager singleton's produceQueuedMessage.
 */
package com.elronor.tradingengine.transport.system.production;

import com.elronor.util.task.Task;

import org.apache.log4j.Logger;

// ************************
// SCHEDULABLE DUMMY TASK
//
// This class is only needed to wrap around the ProductionManager as a Task.
// ************************
public class InitiateQueuedProductionTask extends Task {
    private static final Logger logger = Logger.getLogger(InitiateQueuedProductionTask.class);

    private String connectionId;
    private long messageOID;
    private long productionExchangePointOID;

    public InitiateQueuedProductionTask(String connectionId, long messageOID, long productionExchangePointOID) {
        this.connectionId = connectionId;
        this.messageOID = messageOID;
        this.productionExchangePointOID = productionExchangePointOID;
    }

    public void execute() {
        ProductionManager.getInstance().produceQueuedMessage(messageOID, connectionId, productionExchangePointOID);
    }
}
