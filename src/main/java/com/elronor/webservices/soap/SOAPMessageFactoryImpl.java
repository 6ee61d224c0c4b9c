package com.elronor.webservices.soap;

import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.tradingengine.util.TeeInputStream;
import com.elronor.webservices.soap.versions.ver1_1.SOAPMessage1_1Impl;
import com.elronor.webservices.soap.versions.ver1_2.SOAPMessage1_2Impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;

/**
 * SOAPMessageFactory implementation.
 */
public class SOAPMessageFactoryImpl extends MessageFactory {
  
    private static final Logger logger = Logger.getLogger(SOAPMessageFactoryImpl.class.getName());
    
    /**
     * This is shared by every factory instance and is not synchronized. While it is non-null, each
     * message created here is read through a tee to this stream.
     */
    protected static volatile OutputStream listener;
    
    public SOAPMessageFactoryImpl() {
        super();
    }

    /**
     * This method must be implemented in order to comply with the Java API;
     * it is not supported here.
     */
    public SOAPMessage createMessage() throws SOAPException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Provide a temporary tee output stream, for debug purposes.
     */
    public static OutputStream listen(OutputStream newListener) {
        // This returns the previous listener so a caller can restore it. Passing null stops the
        // copying for messages created afterwards.
        OutputStream oldListener = listener;
        listener = newListener;
        return oldListener;
    }

    /**
     * Create a SOAP message object from an incoming SOAP message
     */
    public SOAPMessage createMessage(MimeHeaders headers, InputStream stream)
        throws SOAPException, IOException {
        
        // if we have set up a tee input stream, use it
        OutputStream currentListener = listener;
        if (currentListener != null) {
            // The stream is wrapped before the message constructor reads anything, so the listener
            // sees the same bytes the parser consumes.
            stream = new TeeInputStream(stream, currentListener);
        }

        try {
            // The SOAP 1.1 test runs first. A type matching neither test is rejected. A malformed
            // header surfaces only its parse message, without the original exception as cause.
            ContentType contentType = new ContentType(MessageUtil.getContentType(headers));
            if (MessageUtil.isSOAP1_1ContentType(contentType)) {
                return new SOAPMessage1_1Impl(headers, stream);
            } else if (MessageUtil.isSOAP1_2ContentType(contentType)) {
                return new SOAPMessage1_2Impl(headers, stream);
            } else {
                throw new SOAPException("Unknown SOAP ContentType: " + contentType.toString());
            }
        } catch (ParseException e) {
            throw new SOAPException("Unable to parse content type: " + e.getMessage());
        }
    }
}
