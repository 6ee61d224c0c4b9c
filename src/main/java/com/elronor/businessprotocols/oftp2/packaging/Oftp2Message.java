package com.elronor.businessprotocols.oftp2.packaging;

import com.dalrolia.cmsmsg.CmsMessage;
import com.dalrolia.cmsmsg.CmsMessagePackager;
import com.dalrolia.cmsmsg.CmsMessageUnpackager;
import com.dalrolia.cmsmsg.CmsOperationOrder;
import com.dalrolia.cmsmsg.exception.CmsMessageGeneralException;
import com.elronor.events2.metadata.MetadataEventContent;

import java.io.InputStream;

/**
 * This class is used to model a CMS Message for the OFTP 2.0 Protocol.
 */
public class Oftp2Message extends CmsMessage {

    /*
     * @return a new Oftp2MessagePackager
     */
    @Override
    protected CmsMessagePackager createPackager() {
        // Each call makes a new packager bound to this message instance.
        return new Oftp2MessagePackager(this);
    }

    /*
     * @param messageSource the message source
     * @param metadataEventContent the metadata event content
     * @return a new Oftp2MessageUnpackager
     * @throws CmsMessageGeneralException
     */
    @Override
    protected CmsMessageUnpackager createUnpackager(InputStream messageSource, MetadataEventContent metadataEventContent)
        throws CmsMessageGeneralException {
        return new Oftp2MessageUnpackager(messageSource, metadataEventContent);
    }

    /**
     * @return the sign, compress, encrypt operation order
     */
    @Override
    public CmsOperationOrder getOrder() {
        // Sign first, then compress, then encrypt; the receiving side must undo the steps in
        // reverse, so changing this order changes what partners receive.
        return CmsOperationOrder.ORDER_SIGN_COMPRESS_ENCRYPT;
    }

    /**
     * @return the protocol
     */
    @Override
    public String getProtocol() {
        // Must stay equal to the value Oftp2MessageUnpackager.getProtocol() returns.
        return "OFTP_2_0";
    }
}
