/*
 * A SOAP-side subclass of the WS-Security EncryptedKey element that builds the element as a
 * SOAPElement. Its constructors hand off to the superclass, either from an algorithm or by parsing
 * a DOM or SAAJ element. createSOAPElement first defaults the algorithm. It then assembles
 * EncryptedKey from the inherited KeyInfo, CipherData and optional ReferenceList.
 */
package com.elronor.webservices.protocols.ws.soap.axis.security;

import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSEncryptionAlgorithmType;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WSSEncryptedKey generates an SOAP WS-Security-style <EncryptedKey> element.
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "This class has had this name for too long to change it now.")
public class WSSEncryptedKey
extends com.elronor.webservices.protocols.ws.security.xmlenc.WSSEncryptedKey
{

	/**
	 * Constructor for WSSEncryptedKey.
	 * 
	 * @param algorithm
	 */
	public WSSEncryptedKey(WSSEncryptionAlgorithmType algorithm)
	{
		super(algorithm);
	}

	/**
	 * Constructor for WSSEncryptedKey.
	 * @param element 
	 * @throws WSSElementException 
	 */
	public WSSEncryptedKey(Element element) throws WSSElementException
	{
		// Parsing errors in the superclass reach the caller as WSSElementException.
		super(element);
	}
	
	/**
	 * Constructor for WSSEncryptedKey.
	 * @param element 
	 * @throws WSSElementException 
	 */
	public WSSEncryptedKey(SOAPElement element) throws WSSElementException
	{
		super(element);
	}

	/**
	 * @see com.elronor.webservices.protocols.ws.security.xmlenc.WSSEncryptedKey#createSOAPElement(com.elronor.webservices.protocols.ws.security.WSSMessage)
	 */
	public SOAPElement createSOAPElement(WSSMessage parent) throws WSSElementException
	{
		// RSA_1_5 is stored on the object itself, so later calls and getAlgorithm() also see it.
		if (getAlgorithm() == null)
		{
			this.setAlgorithm(WSSEncryptionAlgorithmType.RSA_1_5);
		}

		// build EncryptedKey start tag
		SOAPElement ek = WSSMessageBuilder.createEncryptedKey(getAlgorithm(), false);
		// Runs before KeyInfo is serialized below, so whatever it adds from parent ends up in the
		// output.
		addSecurityRefsToKeyInfo(parent);
		try
		{
			// Children are created in ek's owner document so they can be appended to it. They go
			// in the order KeyInfo, CipherData, then ReferenceList.
			Document doc = ek.getOwnerDocument();
			
			// add elements to the EncryptedKey
			ek.addChildElement((SOAPElement) getKeyInfo().createElement(doc, true));
			ek.addChildElement((SOAPElement) getCipherData().createElement(doc, true));
			// An empty reference list adds no ReferenceList element.
			if ( !getReferenceList().getReferences().isEmpty() )
			{
				ek.addChildElement((SOAPElement) getReferenceList().createElement(doc, true));
			}
			return ek;
		}
		catch (Exception e)
		{
			// Any failure while building children, including a failed cast to SOAPElement, is
			// rethrown with its cause kept.
			throw new WSSElementException("createSOAPElement caught Exception", e);
		}
	}
}
