package com.elronor.webservices.soap.versions.ver1_2;

import com.elronor.webservices.soap.SOAPDetailImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * Implements <code>javax.xml.soap.Detail</code> for SOAP 1.2.
 */
public class SOAPDetail1_2Impl extends SOAPDetailImpl {
    
	/**
	 * Named by a fixed string; log output for this class appears under this category.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAPDetail1_2Impl");

    /**
     * Creates an empty SOAP 1.2 SOAPDetail
     *
     * @param ownerDocument the document that will own this Detail
     */
    public SOAPDetail1_2Impl (final SOAPDocumentImpl ownerDocument) {
        // The prefix is "soap" and the URI is the SOAP 1.2 envelope namespace, as from
        // SOAP1_2Name.createSOAPName.
        super (ownerDocument, SOAP1_2Name.createSOAPName ("Detail"));
    }

    /**
     * Creates an empty SOAP 1.2 SOAPDetail with associated namespace prefix
     *
     * @param ownerDocument the document that will own this Detail
     * @param prefix the namespace prefix
     */
    public SOAPDetail1_2Impl (final SOAPDocumentImpl ownerDocument, final String prefix) {
        super (ownerDocument, SOAP1_2Name.createSOAPName ("Detail", prefix));
    }

    /**
     * Add an attribute into this element with the appropriate
     * name and value.  SOAP 1.2 Faults/Details do not support the
     * <code>encodingStyle</code> attribute.
     *
     * @param name the name of the attribute to be added
     * @param value the value of the attribute
     *
     * @return the SOAPElement with the attribute added
     *
     * @exception javax.xml.soap.SOAPException
     */
    public SOAPElement addAttribute (final Name name, final String value) throws SOAPException {
        // Only encodingStyle in the SOAP 1.2 envelope namespace is refused; any other name is
        // passed to the superclass.
        if (name.getLocalName ().equals ("encodingStyle") &&
            name.getURI ().equals ("http://www.w3.org/2003/05/soap-envelope")) {
            throw new SOAPException ("SOAP 1.2 Fault/Detail does not support the EncodingStyle attribute");
        }

        return super.addAttribute (name, value);
    }

    /**
     * Sets the encoding style attribute for the Detail.  This operation
     * is not supported by SOAP 1.2 Fault/Details.
     *
     * @param encodingStyle the encoding style to use
     *
     * @exception SOAPException
     */
    public void setEncodingStyle (final String encodingStyle) throws SOAPException {
        throw new SOAPException ("SOAP 1.2 Fault/Detail does not support the EncodingStyle attribute");
    }
}
