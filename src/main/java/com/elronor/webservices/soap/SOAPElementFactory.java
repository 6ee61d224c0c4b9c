/*
 * Maps an element name to the class that represents it in a SOAP DOM tree. createElement first
 * asks createNamedElement for an Envelope, Header, Body or Fault of the SOAP 1.1 or SOAP 1.2
 * namespace. When that returns null, it falls back to a plain SOAPElementImpl built from the same
 * three name parts. The structure classes receive only the owner document and the prefix.
 */
package com.elronor.webservices.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.versions.ver1_1.SOAPBody1_1Impl;
import com.elronor.webservices.soap.versions.ver1_1.SOAPEnvelope1_1Impl;
import com.elronor.webservices.soap.versions.ver1_1.SOAPFault1_1Impl;
import com.elronor.webservices.soap.versions.ver1_1.SOAPHeader1_1Impl;
import com.elronor.webservices.soap.versions.ver1_2.SOAPBody1_2Impl;
import com.elronor.webservices.soap.versions.ver1_2.SOAPEnvelope1_2Impl;
import com.elronor.webservices.soap.versions.ver1_2.SOAPFault1_2Impl;
import com.elronor.webservices.soap.versions.ver1_2.SOAPHeader1_2Impl;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

/**
 * Creates the elements of a SOAPDocumentImpl: the envelope structure elements of SOAP 1.1 and
 * 1.2 get their own classes, every other name a plain SOAPElementImpl.
 */
public class SOAPElementFactory {

	/**
	 * Only static methods exist, so no instance is ever created.
	 */
	private SOAPElementFactory() {
	}

	public static SOAPElement createElement(SOAPDocumentImpl ownerDoc, Name name) throws SOAPException {
		// Splits the Name into its local name, prefix and URI so both entry points share one path.
		return createElement(ownerDoc, name.getLocalName(), name.getPrefix(), name.getURI());
	}

	public static SOAPElement createElement(SOAPDocumentImpl ownerDoc, String localName, String prefix, String uri) throws SOAPException {
		SOAPElement element = createNamedElement(ownerDoc, localName, prefix, uri);
		// Null covers every name outside the eight structure names, four per SOAP version. For
		// example, ("Body", "env", SOAP 1.2 URI) gives a SOAPBody1_2Impl, while ("Body", "env",
		// "urn:x") becomes a plain SOAPElementImpl.
		if(element == null)
			element = new SOAPElementImpl(ownerDoc, SOAPName.create(localName, prefix, uri));
		return element;
	}

	/**
	 * The Envelope, Header, Body or Fault of the SOAP version named by the namespace, or null for
	 * any other name.
	 */
	public static SOAPElement createNamedElement(SOAPDocumentImpl ownerDoc, String localName, String prefix, String uri) throws SOAPException {
		// A blank namespace can never match a SOAP namespace, and a null local name would throw at
		// the equals calls below, so both cases return null straight away.
		if(StringUtil.isNullEmptyOrBlank(uri) || localName == null)
			return null;
		// The class is chosen from the namespace and local name only; the prefix is just passed
		// on, so "soap", "env" or no prefix all give the same class.
		if(uri.equals(SOAPConstants.SOAP_1_1_NAMESPACE_URI)) {
			if(localName.equals(SOAPConstants.SOAP_ENVELOPE_ELEM))
				return new SOAPEnvelope1_1Impl(ownerDoc, prefix);
			if(localName.equals(SOAPConstants.SOAP_HEADER_ELEM))
				return new SOAPHeader1_1Impl(ownerDoc, prefix);
			if(localName.equals(SOAPConstants.SOAP_BODY_ELEM))
				return new SOAPBody1_1Impl(ownerDoc, prefix);
			if(localName.equals(SOAPConstants.SOAP_FAULT_ELEM))
				return new SOAPFault1_1Impl(ownerDoc, prefix);
		}
		else if(uri.equals(SOAPConstants.SOAP_1_2_NAMESPACE_URI)) {
			if(localName.equals(SOAPConstants.SOAP_ENVELOPE_ELEM))
				return new SOAPEnvelope1_2Impl(ownerDoc, prefix);
			if(localName.equals(SOAPConstants.SOAP_HEADER_ELEM))
				return new SOAPHeader1_2Impl(ownerDoc, prefix);
			if(localName.equals(SOAPConstants.SOAP_BODY_ELEM))
				return new SOAPBody1_2Impl(ownerDoc, prefix);
			if(localName.equals(SOAPConstants.SOAP_FAULT_ELEM))
				return new SOAPFault1_2Impl(ownerDoc, prefix);
		}
		// This point is also reached by any other local name in either SOAP namespace, and by any
		// namespace that is neither of the two.
		return null;
	}
}
