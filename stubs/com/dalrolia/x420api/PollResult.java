// Replacement for the X.420 user-agent API (loopback message store, see X420ApiServer): the polled
// event and its kind: 0 nothing, 1 sent event, 2 message, 3 delivery, 4 non-delivery, 5 receipt, 6
// non-receipt notification.
package com.dalrolia.x420api;

import java.io.Serializable;

public class PollResult implements Serializable {
    private final int requestId;
    private final int result;
    private final Serializable event;

    public PollResult(int requestId, int result, Serializable event) {
        this.requestId = requestId;
        this.result = result;
        this.event = event;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getResult() {
        return result;
    }

    public SentEvent getSentEvent() {
        return (SentEvent) (result == 1 ? event : null);
    }

    public InboundMsg getInboundMsg() {
        return (InboundMsg) (result == 2 ? event : null);
    }

    public InboundDeliveryNotification getInboundDeliveryNotification() {
        return (InboundDeliveryNotification) (result == 3 ? event : null);
    }

    public InboundNonDeliveryNotification getInboundNonDeliveryNotification() {
        return (InboundNonDeliveryNotification) (result == 4 ? event : null);
    }

    public InboundReceiptNotification getInboundReceiptNotification() {
        return (InboundReceiptNotification) (result == 5 ? event : null);
    }

    public InboundNonReceiptNotification getInboundNonReceiptNotification() {
        return (InboundNonReceiptNotification) (result == 6 ? event : null);
    }
}
