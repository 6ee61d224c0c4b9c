/*
 * Narrows the inherited MDN-eating action to OFTP 2.0 traffic: shouldEatMdn answers true only when
 * the message's current business protocol is exactly "Oftp_2_0" and the inherited isMdn test also
 * holds.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.rules.MessageContext;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * This action eats OFTP 2.0 MDN messages.
 *
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Oftp2MdnEater extends OftpMdnEater {

    private static final Logger logger = Logger.getLogger(Oftp2MdnEater.class);

    @Override
    protected boolean shouldEatMdn(MessageContext context) {
        return isOftp2(context) && isMdn(context);
    }

    private boolean isOftp2(MessageContext context) {
        // only remove OFTP 2.0 messages
        String bizProtocolType = context.getMessage().getCurrentBusinessProtocol();
        // The match is exact and case-sensitive, so a null or differently spelled protocol such as
        // "oftp_2_0" never matches.
        return ((bizProtocolType != null) && "Oftp_2_0".equals(bizProtocolType));
    }

    @Override
    public Object copy() {
        Object theCopy = new Oftp2MdnEater();
        copyInto(theCopy);
        return theCopy;
    }

}
