package com.elronor.collaboration;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.apache.openjpa.persistence.DataCache;

/**
 * This class represents the Resending state of a Message.  It has nothing
 * interesting special other than the fact that it publishes a resend-initiated
 * event in its <code>enter()</code> method.
 *
 * @see com.elronor.collaboration.Message
 * @see com.elronor.collaboration.MessageState
 *
 */
@Entity
@DataCache(name="messages")
@Inheritance(strategy=javax.persistence.InheritanceType.SINGLE_TABLE)
public final class ResendingMessageState extends MessageState {
    public static final String TYPE = "Resending";

    public String getName() {
        return "Resending";
    }

    /**
     * Unlike the Resubmitted state, a resending message asks for no backup of its content.
     */
    public boolean getDoBackup() {
        return false;
    }

    /**
     * The base-class entry work runs first, so collaborators only see the resend-initiated event
     * after it.
     */
    public void enter() {
        super.enter();

        // Some other collaborators are interested to know when a message is ready to resend
        Event.publish(EventType.Messaging_Message_ResendInitiated, getMessage());
    }

}
