/*
 * Persistable SOAP-fault check action whose execution hands back the incoming message context
 * unchanged in a one-element array, and whose copies keep the enable flag.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.rules.MessageContext;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Check action for SOAP faults. The action itself passes the message context
 * through unchanged.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class MessageSOAPFaultCheckAction extends MessageCheckAction {

    public MessageSOAPFaultCheckAction(boolean defaultCheck) {
        enableCheck = defaultCheck;
    }

    /**
     * JPA entities need a no-argument constructor.
     */
    public MessageSOAPFaultCheckAction() {}

    protected MessageContext[] doAction(MessageContext context)
            throws ActionException {
        // The result type is an array, so the single unchanged context is wrapped in one of length
        // one.
        MessageContext[] ret = new MessageContext[1];
        ret[0] = context;
        return ret;
    }

    public Object copy() {
        // The enable flag is set through the constructor, and copyInto then copies the remaining
        // inherited state.
        MessageSOAPFaultCheckAction ret = new MessageSOAPFaultCheckAction(enableCheck);
        this.copyInto(ret);
        return ret;
    }

}
