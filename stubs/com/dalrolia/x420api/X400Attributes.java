// Replacement for the X.420 user-agent API (loopback message store, see X420ApiServer): optional
// settings of an outbound message.
package com.dalrolia.x420api;

import java.io.Serializable;

public class X400Attributes implements Serializable {
    private int p2NotificationRequest;
    private boolean deliveryNotificationRequest;
    private int p1Priority;
    private int p2BodyPartType;
    private String p2Subject;
    private boolean p2ReplyRequest;
    private DateTime p2ExpireDateTime;
    private DateTime p2ReplyDateTime;
    private int p2Importance = 1;
    private int p2Sensitivity;

    private static int check(String name, int value, int min, int max) throws X420ApiException {
        if (value < min || value > max) {
            throw new X420ApiException(name + " must be between " + min + " and " + max + ": " + value);
        }
        return value;
    }

    /** 0 none, 1 receipt, 2 receipt and non-receipt, 3 non-receipt only. */
    public void setP2NotificationRequest(int value) throws X420ApiException {
        p2NotificationRequest = check("Notification request", value, 0, 3);
    }

    public int getP2NotificationRequest() {
        return p2NotificationRequest;
    }

    public void setDeliveryNotificationRequest(boolean value) {
        deliveryNotificationRequest = value;
    }

    public boolean isDeliveryNotificationRequest() {
        return deliveryNotificationRequest;
    }

    /** 0 normal, 1 non-urgent, 2 urgent. */
    public void setP1Priority(int value) throws X420ApiException {
        p1Priority = check("Priority", value, 0, 2);
    }

    public int getP1Priority() {
        return p1Priority;
    }

    public void setP2BodyPartType(int value) throws X420ApiException {
        p2BodyPartType = check("Body part type", value, 0, 255);
    }

    public int getP2BodyPartType() {
        return p2BodyPartType;
    }

    public void setP2Subject(String value) throws X420ApiException {
        if (value != null && value.length() > 128) {
            throw new X420ApiException("Subject longer than 128 characters");
        }
        p2Subject = value;
    }

    public String getP2Subject() {
        return p2Subject;
    }

    public void setP2ReplyRequest(boolean value) {
        p2ReplyRequest = value;
    }

    public boolean isP2ReplyRequest() {
        return p2ReplyRequest;
    }

    public void setP2ExpireDateTime(DateTime value) {
        p2ExpireDateTime = value;
    }

    public DateTime getP2ExpireDateTime() {
        return p2ExpireDateTime;
    }

    public void setP2ReplyDateTime(DateTime value) {
        p2ReplyDateTime = value;
    }

    public DateTime getP2ReplyDateTime() {
        return p2ReplyDateTime;
    }

    /** 0 low, 1 normal, 2 high. */
    public void setP2Importance(int value) throws X420ApiException {
        p2Importance = check("Importance", value, 0, 2);
    }

    public int getP2Importance() {
        return p2Importance;
    }

    /** 1 personal, 2 private, 3 company-confidential (0: not set). */
    public void setP2Sensitivity(int value) throws X420ApiException {
        p2Sensitivity = check("Sensitivity", value, 0, 3);
    }

    public int getP2Sensitivity() {
        return p2Sensitivity;
    }
}
