package com.elronor.collaboration;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

/**
 * JPA persistence class for a message's state where the message has just been
 * received by the protocol.
 * 
 * <p>
 * This class is a JPA persistence class and should never be used by calling
 * code.
 * 
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ProtocolReceivedMessageState extends MessageState {
    /**
     * This message's state.
     */
    public static final String TYPE = "ProtocolReceived";

    /**
     * {@inheritDoc}
     * 
     * @see MessageState#getName()
     */
    @Override
    public String getName() {
        return TYPE;
    }

    /**
     * Return whether or not this state will be backed up, as decided by
     * <code>getDoBackupInMessageHandler</code>.
     * 
     * {@inheritDoc}
     * 
     * @see MessageState#getDoBackup()
     */
    @Override
    public boolean getDoBackup() {
        // The backup decision is not fixed for this state and follows the message handler setting
        // instead.
        return getDoBackupInMessageHandler();
    }

    /**
     * {@inheritDoc}
     * 
     * @see MessageState#enter()
     */
    @Override
    public void enter() {
        super.enter();

        // The message is stored on entry, after the base class enter. Unlike Producing, no event
        // is published here.
        storeMessage();
    }
}
