// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer):
// optional settings of an outbound EDI message.
package com.dalrolia.x435api;

import java.io.Serializable;

public class X400Attributes implements Serializable {
    private int p35NotificationRequest;
    private boolean deliveryNotificationRequest;
    private int p35NotificationSecurity;
    private int p35ReceptionSecurity;
    private int p1Priority;
    private int p35BodyPartType;
    private DateTime p35ExpireDateTime;

    private static int check(String name, int value, int min, int max) throws X435ApiException {
        if (value < min || value > max) {
            throw new X435ApiException(name + " must be between " + min + " and " + max + ": " + value);
        }
        return value;
    }

    /** 0 none; otherwise the kinds of notification (positive, negative, forward) asked for. */
    public void setP35NotificationRequest(int value) throws X435ApiException {
        p35NotificationRequest = check("Notification request", value, 0, 7);
    }

    public int getP35NotificationRequest() {
        return p35NotificationRequest;
    }

    public void setDeliveryNotificationRequest(boolean value) {
        deliveryNotificationRequest = value;
    }

    public boolean isDeliveryNotificationRequest() {
        return deliveryNotificationRequest;
    }

    public void setP35NotificationSecurity(int value) throws X435ApiException {
        p35NotificationSecurity = check("Notification security", value, 0, 1);
    }

    public int getP35NotificationSecurity() {
        return p35NotificationSecurity;
    }

    public void setP35ReceptionSecurity(int value) throws X435ApiException {
        p35ReceptionSecurity = check("Reception security", value, 0, 1);
    }

    public int getP35ReceptionSecurity() {
        return p35ReceptionSecurity;
    }

    /** 0 normal, 1 non-urgent, 2 urgent. */
    public void setP1Priority(int value) throws X435ApiException {
        p1Priority = check("Priority", value, 0, 2);
    }

    public int getP1Priority() {
        return p1Priority;
    }

    public void setP35BodyPartType(int value) throws X435ApiException {
        p35BodyPartType = check("Body part type", value, 0, 255);
    }

    public int getP35BodyPartType() {
        return p35BodyPartType;
    }

    public void setP35ExpireDateTime(DateTime value) {
        p35ExpireDateTime = value;
    }

    public DateTime getP35ExpireDateTime() {
        return p35ExpireDateTime;
    }
}
