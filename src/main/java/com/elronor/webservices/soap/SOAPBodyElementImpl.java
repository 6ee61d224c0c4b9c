package com.elronor.webservices.soap;

import com.elronor.webservices.soap.document.SOAPDocumentImpl;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

/**
 * SOAP body element whose parent may only be a SOAPBody.
 */
public class SOAPBodyElementImpl extends SOAPElementImpl implements SOAPBodyElement {

	public SOAPBodyElementImpl(SOAPDocumentImpl ownerDoc, Name name) {
		super(ownerDoc, name);
	}

	/**
	 * Sets the parent of this <CODE>SOAPElement</CODE> object to the
	 * given <CODE>javax.xml.soap.SOAPElement</CODE> object.
	 *
	 * @param element the new parent of this <CODE>SOAPElement</CODE>
	 *      object; must be a <CODE>SOAPBody</CODE>
	 *
	 */
	public void setParentElement(SOAPElement element) throws SOAPException {
		// Checked before super is called, so a rejected parent leaves the element unchanged. This
		// is unchecked, not SOAPException.
		if (!(element instanceof SOAPBody)) {
			throw new IllegalArgumentException("element must be an instance of SOAPBody");
		}
		super.setParentElement(element);
	}
	
}
