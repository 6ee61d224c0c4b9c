/*
 * Submits the message held by a MessageProxy to the ProductionManager singleton while holding the
 * TokenManager token for one core id, so the submission runs under that id's token.
 */
package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.MessageProxy;
import com.elronor.util.task.Task;

/**
 * This extension of Task submits a message to the ProductionManager after acquiring a token for the associated coreId
 */
public class ProductionManagerSubmitTask extends Task {

    private MessageProxy messageProxy;
    private String coreId;

    public ProductionManagerSubmitTask(final String coreId, final MessageProxy messageProxy) {
        this.coreId = coreId;
        this.messageProxy = messageProxy;
    }

    @Override
    public void execute() {
        // Taken before the try, so the finally block only returns a token this call actually got,
        // and returns it even when submit throws.
        TokenManager.getInstance().getToken(coreId);
        try {
            ProductionManager.getInstance().submit(messageProxy.getMessage());
        } finally {
            TokenManager.getInstance().returnToken(coreId);
        }
    }

    @Override
    public String getName() {
        return "ProductionManagerSubmitTask";
    }
}
