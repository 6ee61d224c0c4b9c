/*
 * Carries a pause flag and reason to one node, where execute applies them to that node's local
 * checker and replies with the result.
 */
package com.elronor.tradingengine.transport.system.consumption.throttle.messages;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.transport.system.consumption.throttle.PauseMessageConsumptionThrottleChecker;

public class PauseMessageConsumptionClusterMessage extends Message {

    private boolean status;
    private String reason;

    public PauseMessageConsumptionClusterMessage(boolean status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    @Override
    public void execute() throws Throwable {
        // setStatus on the checker always returns true, so the reply is true once the state is
        // applied.
        respond(PauseMessageConsumptionThrottleChecker.getInstance().setStatus(status, reason));
    }

    @Override
    public String toString() {
        return "PauseMessageConsumptionClusterMessage{" +
             "status=" + status +
             ", reason='" + reason + '\'' +
             '}';
    }
}
