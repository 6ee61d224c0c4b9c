/*
 * Holds the address that a disposition notification is requested for and exposes it as event
 * content. Equality and hashing rest on that address alone, and two null addresses count as equal.
 */
package com.elronor.smimemsg;

import com.elronor.events2.event.ExtendedEventContent;

/**
 * A request for a message disposition notification (RFC 3798): the address that the receipt is
 * to go to. Protocol subclasses add their own receipt options.
 */
public class SmimeReceiptRequest {

    private String dispositionNotificationTo;

    public SmimeReceiptRequest(String dispositionNotificationTo) {
        this.dispositionNotificationTo = dispositionNotificationTo;
    }

    /**
     * Leaves the address null for subclasses that set it later through the setter.
     */
    protected SmimeReceiptRequest() {
    }

    public String getDispositionNotificationTo() {
        return dispositionNotificationTo;
    }

    public void setDispositionNotificationTo(String dispositionNotificationTo) {
        this.dispositionNotificationTo = dispositionNotificationTo;
    }

    public ExtendedEventContent getExtendedEventContent() {
        ExtendedEventContent content = new ExtendedEventContent("ReceiptRequest");
        content.add("DispositionNotificationTo", dispositionNotificationTo);
        return content;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because of instanceof, a subclass instance equals a base instance that has the same
        // address, since only the address is compared.
        if (!(obj instanceof SmimeReceiptRequest)) {
            return false;
        }
        String that = ((SmimeReceiptRequest) obj).dispositionNotificationTo;
        return dispositionNotificationTo == null ? that == null : dispositionNotificationTo.equals(that);
    }

    public int hashCode() {
        // Zero for a null address keeps the hash consistent with equals, which treats two nulls as
        // equal.
        return dispositionNotificationTo == null ? 0 : dispositionNotificationTo.hashCode();
    }

    public String toString() {
        return "aSmimeReceiptRequest<dispositionNotificationTo=" + dispositionNotificationTo + ">";
    }
}
