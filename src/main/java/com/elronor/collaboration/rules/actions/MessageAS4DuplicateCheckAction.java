package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Check action for duplicate AS4 messages. The AS4 receiver asks it whether a received message
 * is to be checked; the action itself passes the message context through unchanged.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class MessageAS4DuplicateCheckAction extends MessageCheckAction {

    public MessageAS4DuplicateCheckAction(boolean defaultCheck) {
        enableCheck = defaultCheck;
    }

    public MessageAS4DuplicateCheckAction() {}

    protected MessageContext[] doAction(MessageContext context)
            throws ActionException {
        return new MessageContext[]{context};
    }

    /**
     * Without a sender party id only the enableCheck flag decides; otherwise the exceptions
     * of the check apply as well.
     */
    public boolean shouldPerformCheckDuplicate(Message message) {
        if (message.getSenderPartyId() == null) {
            return isEnableCheck();
        }
        return shouldPerformCheck(message);
    }

    public Object copy() {
        MessageAS4DuplicateCheckAction ret = new MessageAS4DuplicateCheckAction(enableCheck);
        this.copyInto(ret);
        return ret;
    }
}
