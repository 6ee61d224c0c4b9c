// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): accepts
// the message with the user-agent receipt id.
package com.dalrolia.x435api;

import java.io.Serializable;

public class OutboundPositiveNotificationRequest implements Serializable {
    private final int requestId;
    private final String uaRNId;
    private final String contentId;

    public OutboundPositiveNotificationRequest(int requestId, String uaRNId, String contentId) {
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
