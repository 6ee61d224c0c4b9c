// Replacement for the X.420 user-agent API (loopback message store, see X420ApiServer): sends a
// receipt for the message with the user-agent receipt id.
package com.dalrolia.x420api;

import java.io.Serializable;

public class OutboundReceiptNotificationRequest implements Serializable {
    private final int requestId;
    private final String uaRNId;
    private final String contentId;

    public OutboundReceiptNotificationRequest(int requestId, String uaRNId, String contentId) {
        this.requestId = requestId;
        this.uaRNId = uaRNId;
        this.contentId = contentId;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getUaRNId() {
        return uaRNId;
    }

    public String getContentId() {
        return contentId;
    }
}
