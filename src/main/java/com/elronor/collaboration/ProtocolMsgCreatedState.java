package com.elronor.collaboration;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.persistence.DataCache;

/**
 * JPA persistence class for the "ProtocolMsgCreated" state of a message.
 * 
 * <p>
 * This class is a JPA persistence class and should never be used by calling
 * code.
 * 
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ProtocolMsgCreatedState extends MessageState {
    /**
     * This message's state.
     */
    public static final String TYPE = "ProtocolMsgCreated";

    /**
     * {@inheritDoc}
     * 
     * @see MessageState#getName()
     */
    @Override
    public String getName() {
        // This constant is what the state reports as its name.
        return TYPE;
    }

    /**
     * {@inheritDoc}
     * 
     * @see MessageState#getDoBackup()
     */
    @Override
    public boolean getDoBackup() {
        // This state is always backed up, while Producing never is.
        return true;
    }
}
