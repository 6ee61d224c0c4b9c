package com.elronor.webservices.soap.versions.ver1_1;

import com.elronor.webservices.soap.SOAPMessageFactoryImpl;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;

/**
 * Message factory for SOAP 1.1 messages.
 */
public class SOAPMessageFactory1_1Impl extends SOAPMessageFactoryImpl {
    
	/**
	 * Named by a fixed string; log output for this class appears under this category.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.versions.ver1_1.SOAPMessageFactory1_1Impl");

    /**
     * Creates an empty SOAP 1.1 SOAPMessage.
     *
     * @return the SOAPMessage created
     *
     * @exception SOAPException if the message cannot be created
     */
    public SOAPMessage createMessage() throws SOAPException {
        // Every message built here is a SOAP 1.1 message; callers choose the version by choosing
        // the factory.
        return new SOAPMessage1_1Impl();
    }

    /**
     * Creates a SOAPMessage of the appropriate version
     * using the MimeHeaders and InputStream as the
     * initialization data.
     *
     * @param headers MimeHeaders
     * @param in InputStream containing initialization data.
     *
     * @return the SOAPMessage created
     *
     * @exception IOException if there is an error reading the
     *    InputStream.
     * @exception SOAPException if the message cannot be created
     */
    public SOAPMessage createMessage(final MimeHeaders headers,
                                     final InputStream in)
        throws IOException, SOAPException {
        // None of these factory methods pass a PSE, so messages created here are never given a
        // decryption PSE by the factory.
        return new SOAPMessage1_1Impl(headers, in);
    }

    /**
     * Creates a SOAPMessage of the appropriate version
     * using the InputStream as the initialization data.
     *
     * @param in InputStream containing initialization data.
     *
     * @return the SOAPMessage created
     *
     * @exception SOAPException if the message cannot be created
     */
    public SOAPMessage createMessage(final InputStream in)
                                        throws SOAPException {
        return new SOAPMessage1_1Impl(in);
    }
}
