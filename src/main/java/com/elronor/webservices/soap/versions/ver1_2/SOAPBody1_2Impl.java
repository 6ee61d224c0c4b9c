package com.elronor.webservices.soap.versions.ver1_2;

import com.elronor.webservices.soap.SOAPBodyElementImpl;
import com.elronor.webservices.soap.SOAPBodyImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;

import org.apache.log4j.Logger;

/**
 * Implements <code>javax.xml.soap.SOAPBody</code> for SOAP 1.2.
 */
public class SOAPBody1_2Impl extends SOAPBodyImpl {
    
	/**
	 * Named by a fixed string; log output for this class appears under this category.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAPBody1_2Impl");

    /**
     * Creates a SOAPBody
     *
     * @param ownerDocument the document that owns the body
     * @param prefix the prefix associated with namespace from the Envelope
     */
    public SOAPBody1_2Impl (final SOAPDocumentImpl ownerDocument, final String prefix) {
        super (ownerDocument, SOAP1_2Name.createBodyName (prefix));
    }

    /**
     * The <code>encodingStyle</code> attribute cannot
     * appear within the SOAP 1.2 Body, so this always fails.
     * @param encodingStyle URI denoting the encoding style
     *
     * @throws SOAPException Encoding style
     *   cannot appear within the Body element
     */
    public void setEncodingStyle (final String encodingStyle) throws SOAPException {
        throw new SOAPException ("EncodingStyle attribute cannot appear in Body");
    }


    /**
     * Determines whether the specified child is a Fault or not
     *
     * @param child the SOAPElement to be tested
     *
     * @return true if the element is a SOAPFault or false
     */
    protected boolean isFault (final SOAPElement child) {
        // A Fault is recognised by namespace and local name together, so a Fault in the SOAP 1.1
        // namespace does not count.
        return child.getElementName ().getURI ().equals ("http://www.w3.org/2003/05/soap-envelope") &&
                child.getElementName ().getLocalName ().equals ("Fault");
    }

    /**
     * Creates a SOAPFault implementation
     *
     * @return the newly created fault element
     */
    protected SOAPFault createFaultElement () {
        // Built on the underlying DOM document of this body's owner, so the fault belongs to the
        // same document as the body.
        return new SOAPFault1_2Impl (
                   ((SOAPDocumentImpl)getOwnerDocument()).getDocument (), null);
    }

    /**
     * Gets the QName for the fault element
     *
     * @param name not used; the default Fault name is returned
     *
     * @return the SOAPName representing the name for the fault name
     */
    protected SOAPName getFaultName (final String name) {
        // The argument is ignored: the result is always the "Fault" name with the "soap" prefix in
        // the SOAP 1.2 namespace.
        return SOAP1_2Name.createFaultName (null);
    }

    /**
     * Adds a body element into the message.  SOAP 1.2 does not permit other elements
     * than Fault into the Body
     *
     * @param name the name of the element to create
     *
     * @exception SOAPException if there is a fault already present
     */
    public SOAPBodyElement addBodyElement (final Name name) throws SOAPException {
        // Once a Fault is in the Body, no further elements can be added. Elements added before the
        // Fault are left in place.
        if (hasFault ()) {
            throw new SOAPException ("No other element except Fault allowed in SOAPBody");
        }
        return super.addBodyElement (name);
    }

    /**
     * Creates a body element and returns it
     *
     * @param name the name of the element to create
     */
    protected SOAPBodyElement createBodyElement (final Name name) {
        return new SOAPBodyElementImpl (((SOAPDocumentImpl)getOwnerDocument()).getDocument(), name);
    }

    /**
     * Adds a child element to the body.
     * SOAP 1.2 does not allow for anything other than a fault in the Body.
     *
     * @param name the <code>Name</code> of the new element to be added.
     *
     * @exception SOAPException if there is a fault already present
     */
    public SOAPElement addChildElement (final Name name) throws SOAPException {
        // Same rule as addBodyElement. Both public add methods and addElement check it, so adding
        // by Name cannot get past it.
        if (hasFault ()) {
            throw new SOAPException ("No other element except Fault allowed in SOAPBody");
        }
        return super.addChildElement (name);
    }

    /**
     * Adds an element to the child list for this SOAPElement.
     * SOAP 1.2 does not allow for anything other than a fault in the Body.
     *
     * @param name The name used to create the new SOAPElement
     *
     * @return the newly created SOAPElement
     */
    protected SOAPElement addElement (final Name name) throws SOAPException {
        if (hasFault ()) {
            throw new SOAPException ("No other element except Fault allowed in SOAPBody");
        }
        return super.addElement (name);
    }

    /**
     * Add an attribute into this element with the appropriate
     * name and value.  SOAP 1.2 does not allow for an EncodingStyle
     * attribute in the Body.
     *
     * @param name the name of the attribute to be added
     * @param value the value of the attribute
     * @return the SOAPElement with the attribute added
     */
    public javax.xml.soap.SOAPElement addAttribute (final Name name, final String value) throws SOAPException {
        // Only encodingStyle in the SOAP 1.2 envelope namespace is refused. An unqualified
        // encodingStyle, or one in another namespace, is added.
        if (name.getLocalName ().equals ("encodingStyle") &&
            name.getURI ().equals ("http://www.w3.org/2003/05/soap-envelope")) {
            throw new SOAPException ("EncodingStyle attribute cannot appear in Body");
        }

        return super.addAttribute (name, value);
    }

}
