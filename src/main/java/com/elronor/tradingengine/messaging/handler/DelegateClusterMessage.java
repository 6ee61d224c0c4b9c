/*
 * Cluster message that carries a message's core ID to another node, where execute reloads that
 * Message by core ID and schedules a MessageHandlerJob for it. Scheduling errors are logged on the
 * receiving node and not passed back, so the sender gets no failure signal.
 */
package com.elronor.tradingengine.messaging.handler;

import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.util.StringUtil;

import org.apache.log4j.Logger;

public class DelegateClusterMessage extends Message {

    private static final Logger logger = Logger.getLogger(DelegateClusterMessage.class);

    private String coreId;

    /**
     * A blank core ID is refused up front because execute needs it to look the message up.
     */
    public DelegateClusterMessage(String coreId) {
        if (StringUtil.isNullEmptyOrBlank(coreId)) {
            throw new IllegalArgumentException("coreId cannot be null");
        }
        this.coreId = coreId;
    }

    @Override
    public void execute() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Delegated message being scheduled. CoreId: " + coreId);
            }
            new MessageHandlerJob( com.elronor.collaboration.Message.getInstanceCoreId(coreId)).schedule();
        }
        // Catch any and all exceptions during scheduling
        catch (Exception e) {
            logger.error("Unexpected exception scheduling delegated message: " + coreId, e);
        }
    }

}
