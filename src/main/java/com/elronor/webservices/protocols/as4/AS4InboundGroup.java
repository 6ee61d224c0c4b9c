package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.rm.InboundSequence;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Inbound sequence.
 * */
@SuppressWarnings("serial")
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AS4InboundGroup extends InboundSequence {

    /**
     * Constructor.
     * 
     * @param groupId group ID
     */
    public AS4InboundGroup(String groupId) {
        // The group ID is stored as the sequence ID.
        super(groupId);
    }

    /**
     * JPA needs this no-argument constructor.
     */
    public AS4InboundGroup() {
    }

    /**
     * Get group ID of this sequence.
     * 
     * @return The group Id.
     */
    public String getGroupId() {
        return sequenceId;
    }

    /**
     * Whether both the "to" and the "reply to" details are set for this inbound sequence.
     * 
     * @return The boolean value.
     */
    public boolean hasSenderReceiverInfo() {
        // Returns false if either value is null, empty or blank.
        return !(StringUtil.isNullEmptyOrBlank(getTo()) || StringUtil.isNullEmptyOrBlank(getReplyTo()));
    }

}
