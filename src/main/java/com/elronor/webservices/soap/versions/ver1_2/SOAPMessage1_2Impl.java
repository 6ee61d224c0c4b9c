package com.elronor.webservices.soap.versions.ver1_2;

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
 * SOAP 1.2 implementation of the SOAPMessage. 
 *
 */
public class SOAPMessage1_2Impl extends AbstractXmlSecuritySOAPMessage
{
    /**
     * SOAP 1.2 message. The constructors that take no peer set soapConstants to the Axis SOAP 1.2
     * constants.
     */
    private static final Logger logger =
            Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAPMessage1_2Impl");

	/**
	 * Constructs an empty SOAP 1.2 message implementation.
	 */
	public SOAPMessage1_2Impl()
	{
		super();
		// Assigned after super(), so anything the superclass constructor does sees the value it
		// had before.
		soapConstants = SOAPConstants.SOAP12_CONSTANTS;
	}

	/**
	 * Constructs a SOAP 1.2 message implementation from a 
	 * MIME representation of a SOAP message.
	 * 
	 * @param in
	 * @throws SOAPException
	 */
	protected SOAPMessage1_2Impl(InputStream in) throws SOAPException
	{
		super();
		// Parsing runs before soapConstants is assigned, so the parse sees the value left by the
		// superclass constructor.
		parseMimeMessage(in);
		soapConstants = SOAPConstants.SOAP12_CONSTANTS;
	}

	/**
	 * Constructs a SOAP 1.2 message from a MIME representation of a SOAP message.
	 *
	 * @param headers The MIME headers.
	 * @param in The MIME message body.
	 * @throws SOAPException
	 */
	public SOAPMessage1_2Impl(MimeHeaders headers, InputStream in) throws SOAPException
	{
		super(headers, in);
		soapConstants = SOAPConstants.SOAP12_CONSTANTS;
	}
	
	/**
	 * Constructs a SOAP 1.2 message implementation from a 
	 * MIME representation of a SOAP message and decrypts any encrypted
	 * nodes subject to WS-Security.
	 * 
	 * @param in Input stream from which to read MIME
	 * @throws SOAPException
	 */
	public SOAPMessage1_2Impl(InputStream in, PSE decryptionPSE) throws SOAPException {
		// Decryption with the given PSE happens inside the superclass constructor, before
		// soapConstants is set.
		super(in, decryptionPSE);
		soapConstants = SOAPConstants.SOAP12_CONSTANTS;
	}
	
	/**
	 * Constructs a SOAP 1.2 message from a MIME representation of a SOAP message.  Any 
	 * encrypted nodes will also be decrypted subject to WS-Security.
	 *
	 * @param headers The MIME headers.
	 * @param in The MIME message body.
	 * @throws SOAPException
	 */
	public SOAPMessage1_2Impl(MimeHeaders headers, InputStream in, PSE decryptionPSE) throws SOAPException
	{
		super(headers, in, decryptionPSE);
		soapConstants = SOAPConstants.SOAP12_CONSTANTS;
	}

	public SOAPMessage1_2Impl(SOAPMessage peer)
	{
		super(peer);
	}

	/**
	 * Returns the SOAP 1.2 SOAPPart implementation.
	 */
	public SOAPPart getSOAPPart()
	{
		// Created on the first call and then reused. It starts as an empty SOAP 1.2 part.
		if (soapPart == null)
		{
			soapPart = new SOAPPart1_2Impl();
		}
		
		return soapPart;
	}
	
	protected String getExpectedContentType() {
		// Same SOAP 1.2 media type that SOAPPart1_2Impl.getContentType returns.
		return "application/soap+xml";
	}
	
    /**
     * Checks a <code>SOAPMessageType</code> to see if it is the
     * correct type for what this subclass represents, using
     * {@link SOAPMessageType#isSOAP1_2MessageType(SOAPMessageType)}.
     * 
     * @param messageType <code>SOAPMessageType</code> to check.
     * @return <code>true</code> iff the message type is for a SOAP 1.2 message.
     */
    protected boolean isCorrectSOAPVersion(SOAPMessageType messageType) {
    	// Decides whether a message type belongs to this SOAP 1.2 subclass.
    	return SOAPMessageType.isSOAP1_2MessageType(messageType);
    }

}
