package com.elronor.webservices.soap.versions.ver1_2;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.SOAPFaultElementImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * Implements a <Code/> or <Subcode/> element within a SOAP 1.2 fault
 */
public class SOAPCodeSubcode1_2Impl extends SOAPFaultElementImpl {
    
	/**
	 * Named by a fixed string; log output for this class appears under this category.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAPFaultSubcode1_2Impl");

    /**
     * Create a Code or Subcode element for SOAP 1.2
     *
     * @param ownerDoc the document to scope this element
     * @param localName the local name of the element
     */
    public SOAPCodeSubcode1_2Impl (final SOAPDocumentImpl ownerDoc, final String localName) {
        super (ownerDoc, SOAP1_2Name.create (localName));
    }

    /**
     * Get the value of the code
     *
     * @return the SOAPName representing the value of the Code
     */
    public Name getCodeValue () {
        // A missing Value child, or a Value whose text is blank, gives null.
        final SOAPElement valueElement = findChild (getValueName ());
        if (valueElement == null) {
            return null;
        }

        final String value = valueElement.getValue ();

        if (StringUtil.isNullEmptyOrBlank (value)) {
            return null;
        }

        // For example, "env:Sender" gives a prefixIndex of 3 and a prefix of "env". The URI is
        // looked up from the namespace declarations in scope at the Value element. The full
        // prefixed text is passed on as the name.
        final int prefixIndex = value.indexOf (':');

        if (prefixIndex == -1) {
            // A value with no prefix gets no namespace URI.
            return SOAPName.create (value);
        }
        else {
            return SOAPName.create (value,
                                    valueElement.getNamespaceURI (value.substring (0, prefixIndex)));
        }
    }

    /**
     * Sets the value of this element, replacing any existing Value child
     *
     * @param value the value to set on the name
     *
     * @exception SOAPException
     */
    protected void setSOAPCodeValue (final Name value) throws SOAPException {
        SOAPElement element = findChild (getValueName ());
        if (element != null) {
            element.detachNode ();
        }
        element = addElement (getValueName ());

        // Writes the qualified name, including its prefix. That prefix must be declared in scope
        // for getCodeValue() to resolve it again.
        element.addTextNode (value.getQualifiedName ());
    }

    /**
     * Gets the QName of the subcode
     *
     * @return the SOAPName of the subcode element
     */
    protected SOAPName getSubcodeName () {
        return SOAP1_2Name.create ("Subcode");
    }

    /**
     * Gets the QName of the Value element
     *
     * @return the SOAPName of the Value element
     */
    protected SOAPName getValueName () {
        return SOAP1_2Name.create ("Value");
    }

}
