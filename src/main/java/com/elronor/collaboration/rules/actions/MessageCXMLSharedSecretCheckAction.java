package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Check action for the shared secret of cXML messages. The cXML unpackager asks it whether a received message
 * is to be checked; the action itself passes the message context through unchanged.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class MessageCXMLSharedSecretCheckAction extends MessageCheckAction {

    public MessageCXMLSharedSecretCheckAction(boolean defaultCheck) {
        enableCheck = defaultCheck;
    }

    public MessageCXMLSharedSecretCheckAction() {}

    protected MessageContext[] doAction(MessageContext context)
            throws ActionException {
        return new MessageContext[]{context};
    }

    /**
     * Without a sender party id only the enableCheck flag decides; otherwise the exceptions
     * of the check apply as well.
     */
    public boolean shouldPerformCheckCXMLSharedSecret(Message message) {
        if (message.getSenderPartyId() == null) {
            return isEnableCheck();
        }
        return shouldPerformCheck(message);
    }

    public Object copy() {
        MessageCXMLSharedSecretCheckAction ret = new MessageCXMLSharedSecretCheckAction(enableCheck);
        this.copyInto(ret);
        return ret;
    }
}
