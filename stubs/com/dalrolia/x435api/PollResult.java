// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): the
// polled event and its kind: 0 nothing, 1 sent event, 2 message, 3 delivery, 4 non-delivery, 5
// positive, 6 negative, 7 forward notification, 8 notification time expired.
package com.dalrolia.x435api;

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

    public InboundPositiveNotification getInboundPositiveNotification() {
        return (InboundPositiveNotification) (result == 5 ? event : null);
    }

    public InboundNegativeNotification getInboundNegativeNotification() {
        return (InboundNegativeNotification) (result == 6 ? event : null);
    }

    public InboundForwardNotification getInboundForwardNotification() {
        return (InboundForwardNotification) (result == 7 ? event : null);
    }

    public NotificationTimeExpiredEvent getNotificationTimeExpiredEvent() {
        return (NotificationTimeExpiredEvent) (result == 8 ? event : null);
    }
}
