package com.elronor.webservices.soap.versions.ver1_1;

import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.webservices.soap.SOAPMessageType;
import com.elronor.webservices.soap.security.xmldsig.AbstractXmlSecuritySOAPMessage;

import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.axis.soap.SOAPConstants;
import org.apache.log4j.Logger;

/**
 * Implements <code>javax.xml.soap.SOAPMessage</code> for SOAP 1.1.
 */
public class SOAPMessage1_1Impl extends AbstractXmlSecuritySOAPMessage {
    
	/**
	 * Named by a fixed string; log output for this class appears under this category.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.versions.ver1_1.SOAPMessage1_1Impl");

    /**
     * Creates an empty SOAP 1.1 SOAPMessage with an empty SOAPAction header.
     */
    public SOAPMessage1_1Impl() {
        super();
        // A null header set is tolerated here, and then no SOAPAction header is written.
        MimeHeaders headers = getMimeHeaders();
        if (headers != null) {
            // The value is two double-quote characters. SOAP 1.1 over HTTP treats this as a
            // present but empty action, which is not the same as omitting the header.
            headers.setHeader("SOAPAction", "\"\"");
        }
        // Assigned only after super() returns, so anything run inside the superclass constructor
        // happens before this field holds the SOAP 1.1 constants.
        soapConstants = SOAPConstants.SOAP11_CONSTANTS;
    }

    /**
     * Creates a SOAPMessage of the appropriate version
     * using the input stream as the initialization data.
     *
     * @param in inputStream containing initialization data.
     *
     * @exception SOAPException if the message cannot be created
     */
    public SOAPMessage1_1Impl(final InputStream in) throws SOAPException {
        super(in);
        // Set after the stream is parsed by super(in), for the same reason as in the no-argument
        // constructor.
        soapConstants = SOAPConstants.SOAP11_CONSTANTS;
    }

    /**
     * Creates a SOAPMessage of the appropriate version
     * using the MimeHeaders and input stream as the
     * initialization data.
     *
     * @param headers MimeHeaders
     * @param in inputStream containing initialization data.
     *
     * @exception SOAPException if the message cannot be created
     */
    public SOAPMessage1_1Impl(final MimeHeaders headers, final InputStream in)
        throws SOAPException {
        super(headers, in);
        soapConstants = SOAPConstants.SOAP11_CONSTANTS;
    }

    /**
     * Creates a SOAPMessage of the appropriate version
     * using the input stream as the initialization data,
     * potentially requiring decryption.
     *
     * @param in inputStream containing initialization data.
     * @param decryptionPSE the decryption PSE
     *
     * @exception SOAPException if the message cannot be created
     */
    public SOAPMessage1_1Impl(final InputStream in,
                              final PSE decryptionPSE) throws SOAPException {
        // Whether decryption with the given PSE happens is left to the superclass; this class only
        // fixes the version constants afterwards.
        super(in, decryptionPSE);
        soapConstants = SOAPConstants.SOAP11_CONSTANTS;
    }

    /**
     * Creates a SOAPMessage of the appropriate version
     * using the MimeHeaders and input stream as the
     * initialization data, potentially requiring decryption.
     *
     * @param headers MimeHeaders
     * @param in inputStream containing initialization data.
     * @param decryptionPSE the decryption PSE
     *
     * @exception SOAPException if the message cannot be created
     */
    public SOAPMessage1_1Impl(final MimeHeaders headers, final InputStream in, final PSE decryptionPSE)
                                                                    throws SOAPException {
        super(headers, in, decryptionPSE);
        soapConstants = SOAPConstants.SOAP11_CONSTANTS;     
    }

    /**
     * Creates a SOAPMessage from the given SOAPMessage.
     *
     * @param message a constructed message to be placed
     *    in this SOAPMessage implementation
     */
    public SOAPMessage1_1Impl(final SOAPMessage message) {
        // Unlike the other constructors, this one does not assign soapConstants.
        super(message);
    }

    /**
     * Ensure that the SOAP message is of the appropriate version
     *
     * @param type the type of message to test
     *
     * @return true if the message is of the appropriate version,
     *    false otherwise
     */
    protected boolean isCorrectSOAPVersion(SOAPMessageType type) {            
        // Used to reject a message whose detected type is not SOAP 1.1.
        return SOAPMessageType.isSOAP1_1MessageType(type);
    }


    /**
     * Not used for SOAP 1.1.
     *
     * @exception UnsupportedOperationException
     */
    public String getAction() {
        // Action and charset are carried as SOAP 1.2 content-type parameters, so these accessors
        // throw here rather than return a default.
        throw new UnsupportedOperationException("getAction operation not supported by SOAP 1.1");
    }

    /**
     * Not used for SOAP 1.1.
     *
     * @exception UnsupportedOperationException
     */
    public void setAction(final String type) {
        throw new UnsupportedOperationException("setAction operation not supported by SOAP 1.1");
    }

    /**
     * Not used for SOAP 1.1.
     *
     * @exception UnsupportedOperationException
     */
    public String getCharset() {
        throw new UnsupportedOperationException("getCharset operation not supported by SOAP 1.1");
    }

    /**
     * Not used for SOAP 1.1.
     *
     * @exception UnsupportedOperationException
     */
    public void setCharset(final String charset) {
        throw new UnsupportedOperationException("setCharset operation not supported by SOAP 1.1");
    }

    /**
     * Get the content type expected for SOAP 1.1 messages
     *
     * @return <code>text/xml</code>
     */
    protected String getExpectedContentType() {
        // SOAP 1.1 messages are sent as text/xml, unlike the SOAP 1.2 media type.
        return "text/xml";
    }

    /**
     * Get the SOAPPart of the message, creating it if needed
     *
     * @return the SOAPPart
     */
    public SOAPPart getSOAPPart() {
        // Created on first call, and the same part is returned on every later call.
        if (soapPart == null) {
            soapPart = new SOAPPart1_1Impl();
        }
        return soapPart;
    }
}
