/*
 * Document fragment returned by SOAPDocumentImpl.createDocumentFragment; it adds nothing to the
 * Xerces fragment, and its second constructor binds the owner document.
 */
package com.elronor.webservices.soap.document;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentFragmentImpl;

public class SOAPDocumentFragmentImpl extends DocumentFragmentImpl {

	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.document.SOAPDocumentFragmentImpl");

	public SOAPDocumentFragmentImpl() {}

	public SOAPDocumentFragmentImpl(CoreDocumentImpl ownerDoc) {
		super(ownerDoc);
	}
}
