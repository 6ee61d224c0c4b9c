package com.elronor.webservices.soap.versions.ver1_1;

import com.elronor.webservices.soap.SOAPEnvelopeImpl;
import com.elronor.webservices.soap.SOAPPartImpl;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * Implements <code>javax.xml.soap.SOAPPart</code> for SOAP 1.1.
 */
public class SOAPPart1_1Impl extends SOAPPartImpl {
    
	/**
	 * Named by a fixed string; log output for this class appears under this category.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.versions.ver1_1.SOAPPart1_1Impl");

    /**
     * Creates an empty SOAP 1.1 SOAPPart.
     */
    public SOAPPart1_1Impl() {
        super();
    }

    /**
     * Creates a SOAPPart using the InputStream as the initialization data.
     *
     * @param in inputStream containing initialization data.
     *
     * @exception IOException if there is an error reading the InputStream.
     * @exception SOAPException on other errors
     */
    public SOAPPart1_1Impl(final InputStream in)
                                        throws IOException, SOAPException {
        super(in);
    }

    /**
     * Creates an empty SOAPPart
     *
     * @return the newly created SOAPPartImpl
     */
    protected SOAPPartImpl createSOAPPart() {
        // Returns a SOAP 1.1 part, so copies or replacements made by the superclass stay at
        // version 1.1.
        return new SOAPPart1_1Impl();
    }

    /**
     * Gets the proper content type for a SOAP 1.1 SOAPPart
     *
     * @return <code>text/xml</code>
     */
    protected String getContentType() {
        // Must agree with SOAPMessage1_1Impl.getExpectedContentType(), which also returns
        // text/xml.
        return "text/xml";
    }

    /**
     * Creates a SOAP 1.1 SOAPEnvelope
     *
     * @param prefix the namespace prefix of the Envelope element
     *
     * @return the newly created SOAP 1.1 SOAPEnvelopeImpl
     */
    protected SOAPEnvelopeImpl createNewSOAPEnvelope(final String prefix)
        throws SOAPException {
        // The envelope is built on this part's own document, so it belongs to this part and to no
        // other.
        return new SOAPEnvelope1_1Impl(getDocument(), prefix, true, true);
    }
}
