package com.elronor.businessprotocols.oftp2.packaging;

import com.dalrolia.cmsmsg.CmsMessageUnpackager;
import com.elronor.events2.metadata.MetadataEventContent;

import java.io.InputStream;

/**
 * This class outlines the OFTP 2.0 Unpackager.
 */

public class Oftp2MessageUnpackager extends CmsMessageUnpackager {

    /**
     * The Oftp2MessageUnpackager constructor.
     * 
     * @param messageSource the message source
     * @param mdec the metadata event content
     */
    public Oftp2MessageUnpackager(InputStream messageSource, MetadataEventContent mdec) {
        // The stream and metadata are handed to the base class unchanged.
        super(messageSource, mdec);
    }

    /**
     * @return the protocol
     */
    @Override
    protected String getProtocol() {
        // Must stay equal to Oftp2Message.getProtocol(); both return "OFTP_2_0".
        return "OFTP_2_0";
    }
}
