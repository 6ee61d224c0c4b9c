/*
 * Narrows the inherited MDN-eating action to OFTP 1.3 traffic: shouldEatMdn answers true only when
 * the message's current business protocol is exactly "Oftp_1_3" and the inherited isMdn test also
 * holds.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.rules.MessageContext;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * This action eats OFTP 1.3 MDN messages.
 *
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Oftp1_3MdnEater extends OftpMdnEater {

    @Override
    protected boolean shouldEatMdn(MessageContext context) {
        // The protocol test short-circuits, so isMdn is consulted only for OFTP 1.3 messages.
        return isOftp_1_3(context) && isMdn(context);
    }

    private boolean isOftp_1_3(MessageContext context) {
        // Remove only OFTP 1.3 messages
        String bizProtocolType = context.getMessage().getCurrentBusinessProtocol();
        return ((bizProtocolType != null) && "Oftp_1_3".equals(bizProtocolType));
    }


    @Override
    public Object copy() {
        Object theCopy = new Oftp1_3MdnEater();
        copyInto(theCopy);
        return theCopy;
    }

}
