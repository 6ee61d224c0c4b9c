// Replacement for the X.420 user-agent API (loopback message store, see X420ApiServer): a delivered
// message; its body is in a file of the message store.
package com.dalrolia.x420api;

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
    private final DateTime p2SubmissionTime;
    private final IpmIdentifier p2IpmIdentifier;
    private final String p2BodyContentFileName;
    private final int p2BodyPartType;
    private final String p2Subject;
    private final ORDescriptor p2Originator;
    private final ORDescriptor p2PrimaryRecipient;
    private final int p2NotificationRequest;
    private final Boolean p2ReplyRequest;
    private final IpmIdentifier p2RepliedToIpmId;
    private final DateTime p2ExpireDateTime;
    private final DateTime p2ReplyDateTime;
    private final int p2Importance;
    private final int p2Sensitivity;
    private final Boolean p2AutoForwarded;

    public InboundMsg(String originatorAlias, String recipientAlias, String uaRNId, String p1Originator,
            String p1Recipient, String p1ContentId, String p1MtsId, int p1Priority, DateTime p2SubmissionTime,
            IpmIdentifier p2IpmIdentifier, String p2BodyContentFileName, int p2BodyPartType, String p2Subject,
            ORDescriptor p2Originator, ORDescriptor p2PrimaryRecipient, int p2NotificationRequest,
            Boolean p2ReplyRequest, IpmIdentifier p2RepliedToIpmId, DateTime p2ExpireDateTime,
            DateTime p2ReplyDateTime, int p2Importance, int p2Sensitivity, Boolean p2AutoForwarded) {
        this.originatorAlias = originatorAlias;
        this.recipientAlias = recipientAlias;
        this.uaRNId = uaRNId;
        this.p1Originator = p1Originator;
        this.p1Recipient = p1Recipient;
        this.p1ContentId = p1ContentId;
        this.p1MtsId = p1MtsId;
        this.p1Priority = p1Priority;
        this.p2SubmissionTime = p2SubmissionTime;
        this.p2IpmIdentifier = p2IpmIdentifier;
        this.p2BodyContentFileName = p2BodyContentFileName;
        this.p2BodyPartType = p2BodyPartType;
        this.p2Subject = p2Subject;
        this.p2Originator = p2Originator;
        this.p2PrimaryRecipient = p2PrimaryRecipient;
        this.p2NotificationRequest = p2NotificationRequest;
        this.p2ReplyRequest = p2ReplyRequest;
        this.p2RepliedToIpmId = p2RepliedToIpmId;
        this.p2ExpireDateTime = p2ExpireDateTime;
        this.p2ReplyDateTime = p2ReplyDateTime;
        this.p2Importance = p2Importance;
        this.p2Sensitivity = p2Sensitivity;
        this.p2AutoForwarded = p2AutoForwarded;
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

    public DateTime getP2SubmissionTime() {
        return p2SubmissionTime;
    }

    public IpmIdentifier getP2IpmIdentifier() {
        return p2IpmIdentifier;
    }

    public String getP2BodyContentFileName() {
        return p2BodyContentFileName;
    }

    public int getP2BodyPartType() {
        return p2BodyPartType;
    }

    public String getP2Subject() {
        return p2Subject;
    }

    public ORDescriptor getP2Originator() {
        return p2Originator;
    }

    public ORDescriptor getP2PrimaryRecipient() {
        return p2PrimaryRecipient;
    }

    public int getP2NotificationRequest() {
        return p2NotificationRequest;
    }

    public Boolean getP2ReplyRequest() {
        return p2ReplyRequest;
    }

    public IpmIdentifier getP2RepliedToIpmId() {
        return p2RepliedToIpmId;
    }

    public DateTime getP2ExpireDateTime() {
        return p2ExpireDateTime;
    }

    public DateTime getP2ReplyDateTime() {
        return p2ReplyDateTime;
    }

    public int getP2Importance() {
        return p2Importance;
    }

    public int getP2Sensitivity() {
        return p2Sensitivity;
    }

    public Boolean getP2AutoForwarded() {
        return p2AutoForwarded;
    }
}
