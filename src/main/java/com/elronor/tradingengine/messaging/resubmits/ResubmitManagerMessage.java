/*
 * Carries a core id and requested handler state for ResubmitManager. execute wraps them in a
 * ResubmitScheduler.ResubmitMessage, schedules it and responds with the Boolean result.
 */
package com.elronor.tradingengine.messaging.resubmits;

import com.dalrolia.cluster.messaging.Message;

class ResubmitManagerMessage extends Message {

	private String messageCoreId;
    private int requestedMessageHandlerState;

    ResubmitManagerMessage(final String messageCoreId, final int requestedMessageHandlerState) {
        super();

        this.messageCoreId = messageCoreId;
        this.requestedMessageHandlerState = requestedMessageHandlerState;
    }

    @Override
    public void execute() {
        Boolean response = ResubmitScheduler.getInstance().schedule(this.getResubmitMessageObject());
        this.respond(response);
    }

    private ResubmitScheduler.ResubmitMessage getResubmitMessageObject() {
        // ResubmitMessage is an inner class, so it is created with the scheduler singleton as its
        // enclosing instance.
        return ResubmitScheduler.getInstance().new ResubmitMessage(messageCoreId, requestedMessageHandlerState);
    }
}
