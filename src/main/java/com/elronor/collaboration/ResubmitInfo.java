package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;

/**
 * ResubmitInfo holds a message handler state and a message state, and can be
 * converted to and from a memento string.
 */
public class ResubmitInfo {

    private int messageHandlerState;
    private String messageState;
    private static final String SEPARATOR = "%";

    /**
     * Creates the resubmit info from the memento. The memento was generated via the
     * ResubmitInfo.getMemento() method.  This conversion does not require a database hit.
     *
     * @param memento The memento representing a ResubmitInfo object.
     * @return The created ResubmitInfo object
     */
    public static ResubmitInfo fromMemento(String memento) {
        // A null, empty or blank memento gives null instead of throwing.
        if (StringUtil.isNullEmptyOrBlank(memento)) {
            return null;
        }
        // Find the separator which represents the end of the current MessageHandlerState integer
        final int separatorIndex = memento.indexOf(SEPARATOR);
        // If we can't find it, then something is wrong
        if (separatorIndex == -1) {
            return null;
        }

        // Splits at the first separator only, so a message state that itself contains "%" survives
        // the round trip: "3%a%b" gives 3 and "a%b". A non-numeric prefix makes parseInt throw
        // NumberFormatException, and "3%" fails in the constructor.
        return new ResubmitInfo(
                // Get the current state
                Integer.parseInt(memento.substring(0, separatorIndex)),
                // Get the rest of the string which represents the message state
                memento.substring(separatorIndex + 1));
    }

    public ResubmitInfo(int messageHandlerState, String messageState) {
        // Keeps messageState non-null, which equals and hashCode rely on.
        if (StringUtil.isNullEmptyOrBlank(messageState)) {
            throw new IllegalArgumentException("messageState cannot be null");
        }
        this.messageHandlerState = messageHandlerState;
        this.messageState = messageState;
    }


    public int getMessageHandlerState() {
        return messageHandlerState;
    }


    public void setMessageHandlerState(int messageHandlerState) {
        this.messageHandlerState = messageHandlerState;
    }


    public String getMessageState() {
        return messageState;
    }

    /**
     * Gets a formatted string which represents the memento of a ResubmitInfo object.
     *
     * @return The formatted memento string
     */
    public String getMemento() {
        // The format fromMemento reads back: 3 and "Sent" give "3%Sent".
        return messageHandlerState + SEPARATOR + messageState;
    }


    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResubmitInfo)) {
            return false;
        }

        final ResubmitInfo resubmitInfo = (ResubmitInfo) o;

        if (messageHandlerState != resubmitInfo.messageHandlerState) {
            return false;
        }
        if (!messageState.equals(resubmitInfo.messageState)) {
            return false;
        }

        return true;
    }


    public int hashCode() {
        int result;
        result = messageHandlerState;
        result = 29 * result + messageState.hashCode();
        return result;
    }

}
