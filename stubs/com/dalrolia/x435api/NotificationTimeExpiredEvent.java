// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): no
// notification came back in time for a message.
package com.dalrolia.x435api;

import java.io.Serializable;

public class NotificationTimeExpiredEvent implements Serializable {
    private final String p35UserRelativeEdimId;

    public NotificationTimeExpiredEvent(String p35UserRelativeEdimId) {
        this.p35UserRelativeEdimId = p35UserRelativeEdimId;
    }

    public String getP35UserRelativeEdimId() {
        return p35UserRelativeEdimId;
    }
}
