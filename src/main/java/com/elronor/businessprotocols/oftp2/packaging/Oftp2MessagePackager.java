package com.elronor.businessprotocols.oftp2.packaging;

import com.dalrolia.cmsmsg.CmsMessagePackager;

/**
 * This class is the OFTP 2.0 Message Packager
 */
public class Oftp2MessagePackager extends CmsMessagePackager {
    /**
     * The Oftp2MessagePackager constructor.
     * 
     * @param cmsMessage the message to package
     */
    public Oftp2MessagePackager(Oftp2Message cmsMessage) {
        // Takes only an Oftp2Message, so this packager is never built for another message type.
        super(cmsMessage);
    }
}
