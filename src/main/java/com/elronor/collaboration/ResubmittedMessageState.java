/*
 * JPA entity for the Resubmitted state of a message, stored in the single table shared with other
 * MessageState subclasses and cached in the "messages" data cache. It keeps a one-to-one link to
 * the resubmitting message and asks for a backup. copy builds a new state pointing at the same
 * message, then lets copyInto fill in inherited fields.
 */
package com.elronor.collaboration;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.openjpa.persistence.DataCache;

/**
 * This class represents the Resubmitted state of a Message.  It has a pointer to
 * the resubmitting message and requests a backup of its message.
 *
 * @see com.elronor.collaboration.Message
 * @see com.elronor.collaboration.MessageState
 *
 */
@Entity
@DataCache(name="messages")
@Inheritance(strategy=javax.persistence.InheritanceType.SINGLE_TABLE)
public final class ResubmittedMessageState extends MessageState {
    public static final String TYPE = "Resubmitted";
    /**
     * Persisting this state also persists the linked message; loading it may be deferred until
     * first access.
     */
    @OneToOne(cascade=javax.persistence.CascadeType.PERSIST, fetch=javax.persistence.FetchType.LAZY)
    @JoinColumn(name="ResubmitMessageOID")
    private Message resubmittingMessage;

    /**
     * Needed by JPA; leaves the link null.
     */
    public ResubmittedMessageState() {}

    public ResubmittedMessageState(Message resubmittingMessage) {
        if (resubmittingMessage == null) {
            throw new IllegalArgumentException("resubmittedMessage cannot be null");
        }
        this.resubmittingMessage = resubmittingMessage;
    }
    public String getName() {
        return "Resubmitted";
    }
    public boolean getDoBackup() {
        return true;
    }
    public Message getResubmittingMessage() {
        return resubmittingMessage;
    }
    /**
     * The copy shares the same Message reference; a state with a null link makes this throw
     * IllegalArgumentException.
     */
    public Object copy() {
        ResubmittedMessageState resubmittedState
            = new ResubmittedMessageState(resubmittingMessage);
        this.copyInto(resubmittedState);
        return resubmittedState;
    }
    public void copyInto(Object destination) {
        super.copyInto(destination);
    }
}
