// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): the
// recipient accepted a message.
package com.dalrolia.x435api;

import java.io.Serializable;

public class InboundPositiveNotification implements Serializable {
    private final DateTime p35SubmissionTime;
    private final String p35UserRelativeEdimId;

    public InboundPositiveNotification(DateTime p35SubmissionTime, String p35UserRelativeEdimId) {
        this.p35SubmissionTime = p35SubmissionTime;
        this.p35UserRelativeEdimId = p35UserRelativeEdimId;
    }

    public DateTime getP35SubmissionTime() {
        return p35SubmissionTime;
    }

    public String getP35UserRelativeEdimId() {
        return p35UserRelativeEdimId;
    }
}
