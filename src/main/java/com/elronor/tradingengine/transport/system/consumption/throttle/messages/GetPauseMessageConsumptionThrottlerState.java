/*
 * Request run on the receiving node that replies with that node's local pause checker state, which
 * the singleton reads while starting.
 */
package com.elronor.tradingengine.transport.system.consumption.throttle.messages;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.transport.system.consumption.throttle.PauseMessageConsumptionThrottleChecker;

public class GetPauseMessageConsumptionThrottlerState extends Message {

    @Override
    public void execute() throws Throwable {
        respond(PauseMessageConsumptionThrottleChecker.getInstance().getState());
    }
}
