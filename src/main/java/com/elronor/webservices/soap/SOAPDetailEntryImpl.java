/*
 * Represents one entry inside a SOAP fault detail as a SOAP element, taking all its behaviour from
 * SOAPElementImpl given an owner document and name.
 */
package com.elronor.webservices.soap;

import com.elronor.webservices.soap.document.SOAPDocumentImpl;

import javax.xml.soap.DetailEntry;
import javax.xml.soap.Name;

import org.apache.log4j.Logger;

public class SOAPDetailEntryImpl extends SOAPElementImpl implements DetailEntry {

	private static final Logger logger = Logger.getLogger(SOAPDetailEntryImpl.class.getName());

	public SOAPDetailEntryImpl(SOAPDocumentImpl ownerDoc, Name name) {
		super(ownerDoc,name);
	}

}
