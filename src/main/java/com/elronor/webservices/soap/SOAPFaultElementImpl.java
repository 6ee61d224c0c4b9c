/*
 * Models a child element of a SOAP fault as an ordinary SOAPElementImpl. Its constructor requires
 * a SOAPName rather than a general Name, together with the owner document.
 */
package com.elronor.webservices.soap;

import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import javax.xml.soap.SOAPFaultElement;

import org.apache.log4j.Logger;

public class SOAPFaultElementImpl extends SOAPElementImpl implements SOAPFaultElement {

	private static final Logger logger = Logger.getLogger(SOAPFaultElementImpl.class.getName());

	public SOAPFaultElementImpl(SOAPDocumentImpl ownerDoc, SOAPName name) {
		super(ownerDoc,name);
	}

}
