/*
 * Defines how to build a DOM signature element from an X.509 certificate and a security-aware SOAP
 * message.
 */
package com.elronor.webservices.soap.security.xmldsig;

import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;

import org.w3c.dom.Element;

public interface XmlSecurityElementBuilder
{
	/**
	 * Callers must handle SecureSOAPMessageException, which is the only checked exception this
	 * method declares.
	 */
	public abstract Element buildSignatureElement(X509Certificate x509certificate, AbstractXmlSecuritySOAPMessage abstractxmlsecuritysoapmessage)
			throws SecureSOAPMessageException;
}
