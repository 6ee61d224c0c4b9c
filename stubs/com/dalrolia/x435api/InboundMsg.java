// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): a
// delivered EDI message; its body is in a file of the message store.
package com.dalrolia.x435api;

import java.io.Serializable;

public class InboundMsg implements Serializable {
    private final String originatorAlias;
    private final String recipientAlias;
    private final String uaRNId;
    private final String p1Originator;
    private final String p1Recipient;
    private final String p1ContentId;
    private final String p1MtsId;
    private final int p1Priority;
    private final DateTime p35SubmissionTime;
    private final EdimIdentifier p35EdimIdentifier;
    private final String p35BodyContentFileName;
    private final int p35BodyPartType;
    private final String p35Originator;
    private final String p35Recipient;
    private final int p35NotificationRequest;
    private final DateTime p35ExpireDateTime;
    private final int p35NotificationSecurity;
    private final int p35ReceptionSecurity;

    public InboundMsg(String originatorAlias, String recipientAlias, String uaRNId, String p1Originator,
            String p1Recipient, String p1ContentId, String p1MtsId, int p1Priority,
            DateTime p35SubmissionTime, EdimIdentifier p35EdimIdentifier, String p35BodyContentFileName,
            int p35BodyPartType, String p35Originator, String p35Recipient, int p35NotificationRequest,
            DateTime p35ExpireDateTime, int p35NotificationSecurity, int p35ReceptionSecurity) {
        this.originatorAlias = originatorAlias;
        this.recipientAlias = recipientAlias;
        this.uaRNId = uaRNId;
        this.p1Originator = p1Originator;
        this.p1Recipient = p1Recipient;
        this.p1ContentId = p1ContentId;
        this.p1MtsId = p1MtsId;
        this.p1Priority = p1Priority;
        this.p35SubmissionTime = p35SubmissionTime;
        this.p35EdimIdentifier = p35EdimIdentifier;
        this.p35BodyContentFileName = p35BodyContentFileName;
        this.p35BodyPartType = p35BodyPartType;
        this.p35Originator = p35Originator;
        this.p35Recipient = p35Recipient;
        this.p35NotificationRequest = p35NotificationRequest;
        this.p35ExpireDateTime = p35ExpireDateTime;
        this.p35NotificationSecurity = p35NotificationSecurity;
        this.p35ReceptionSecurity = p35ReceptionSecurity;
    }

    public String getOriginatorAlias() {
        return originatorAlias;
    }

    public String getRecipientAlias() {
        return recipientAlias;
    }

    public String getUaRNId() {
        return uaRNId;
    }

    public String getP1Originator() {
        return p1Originator;
    }

    public String getP1Recipient() {
        return p1Recipient;
    }

    public String getP1ContentId() {
        return p1ContentId;
    }

    public String getP1MtsId() {
        return p1MtsId;
    }

    public int getP1Priority() {
        return p1Priority;
    }

    public DateTime getP35SubmissionTime() {
        return p35SubmissionTime;
    }

    public EdimIdentifier getP35EdimIdentifier() {
        return p35EdimIdentifier;
    }

    public String getP35BodyContentFileName() {
        return p35BodyContentFileName;
    }

    public int getP35BodyPartType() {
        return p35BodyPartType;
    }

    public String getP35Originator() {
        return p35Originator;
    }

    public String getP35Recipient() {
        return p35Recipient;
    }

    public int getP35NotificationRequest() {
        return p35NotificationRequest;
    }

    public DateTime getP35ExpireDateTime() {
        return p35ExpireDateTime;
    }

    public int getP35NotificationSecurity() {
        return p35NotificationSecurity;
    }

    public int getP35ReceptionSecurity() {
        return p35ReceptionSecurity;
    }
}
