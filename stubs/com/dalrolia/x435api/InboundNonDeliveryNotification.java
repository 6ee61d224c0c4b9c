// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): a
// message could not be delivered.
package com.dalrolia.x435api;

import java.io.Serializable;

public class InboundNonDeliveryNotification implements Serializable {
    private final String p1ContentId;
    private final String p1SubjectMtsId;

    public InboundNonDeliveryNotification(String p1ContentId, String p1SubjectMtsId) {
        this.p1ContentId = p1ContentId;
        this.p1SubjectMtsId = p1SubjectMtsId;
    }

    public String getP1ContentId() {
        return p1ContentId;
    }

    public String getP1SubjectMtsId() {
        return p1SubjectMtsId;
    }
}
