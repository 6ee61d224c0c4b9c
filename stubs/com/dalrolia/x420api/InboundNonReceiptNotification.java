// Replacement for the X.420 user-agent API (loopback message store, see X420ApiServer): the
// recipient did not receive a message.
package com.dalrolia.x420api;

import java.io.Serializable;

public class InboundNonReceiptNotification implements Serializable {
    private final DateTime p2SubmissionTime;
    private final String p2UserRelativeIpmId;

    public InboundNonReceiptNotification(DateTime p2SubmissionTime, String p2UserRelativeIpmId) {
        this.p2SubmissionTime = p2SubmissionTime;
        this.p2UserRelativeIpmId = p2UserRelativeIpmId;
    }

    public DateTime getP2SubmissionTime() {
        return p2SubmissionTime;
    }

    public String getP2UserRelativeIpmId() {
        return p2UserRelativeIpmId;
    }
}
