package com.elronor.webservices.soap.versions.ver1_1;

import com.elronor.webservices.soap.SOAPHeaderElementImpl;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import javax.xml.soap.Name;

import org.apache.log4j.Logger;

/**
 * Implements <code>javax.xml.soap.SOAPHeaderElement</code> for SOAP 1.1.
 */
public class SOAPHeaderElement1_1Impl extends SOAPHeaderElementImpl {
    
	/**
	 * Named by a fixed string; log output for this class appears under this category.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.versions.ver1_1.SOAPHeaderElement1_1Impl");

    /**
     * Creates a SOAPHeaderElement
     *
     * @param ownerDoc the owning document
     * @param qname the name of the SOAPHeaderElement
     */
    public SOAPHeaderElement1_1Impl(final SOAPDocumentImpl ownerDoc,
                                    final Name qname) {
        super(ownerDoc, qname);
    }

    /**
     * Get the QName for the actor attribute for the appropriate SOAP version
     *
     * @return SOAPName representing the Actor attribute
     */
    protected SOAPName getActorName() {
        // The prefix is whatever this element maps to the SOAP 1.1 envelope namespace, so the
        // attribute reuses the document's existing prefix.
        return SOAPName.create("actor",
                               getNamespacePrefix("http://schemas.xmlsoap.org/soap/envelope/"),
                               "http://schemas.xmlsoap.org/soap/envelope/");
    }

    /**
     * Get the QName for the role attribute (not supported by SOAP 1.1)
     *
     * @return nothing
     *
     * @exception UnsupportedOperationException
     */
    protected SOAPName getRoleName() {
        // Callers that work for both versions must use getActorOrRole() rather than this method on
        // a 1.1 header.
        throw new UnsupportedOperationException("SOAP 1.1 does not support the Role attribute");
    }
    
    /**
     * Get the content of the actor or role attribute (which is actor in this case)
     *
     * @return the content of the role or actor attribute
     */
    protected String getActorOrRole() {
        // SOAP 1.1 has only actor, so the shared role-or-actor lookup resolves to it here.
        return getActor();
    }

    /**
     * Get the QName of the mustUnderstand attribute
     *
     * @return the QName for the mustUnderstand attribute's name
     */
    protected SOAPName getMustUnderstandName() {
        // Same prefix lookup as getActorName(), so both header attributes share one prefix.
        return SOAPName.create("mustUnderstand",
                               getNamespacePrefix("http://schemas.xmlsoap.org/soap/envelope/"),
                               "http://schemas.xmlsoap.org/soap/envelope/");
    }

    /**
     * Get the underlying boolean representation of the mustUnderstand attribute
     *
     * @param mustUnderstand textual representation of the attribute
     *
     * @return boolean form of the attribute
     */
    protected boolean getMustUnderstandValue(final String mustUnderstand) {
        // Parsing is left to MessageUtil.parseBoolean, so which spellings count as true is decided
        // there.
        return MessageUtil.parseBoolean(mustUnderstand);
    }

    /**
     * Get the text value of the mustUnderstand attribute
     *
     * @param mustUnderstand the boolean form of the attribute
     *
     * @return the textual representation of the attribute
     */
    protected String getMustUnderstandTextValue(final boolean mustUnderstand) {
        // Writes the numeric form, so true is serialised as "1" and false as "0", never "true" or
        // "false".
        return (mustUnderstand ? //NOPMD
                "1" : "0");
    }

    /**
     * Get the QName of the relay attribute (this is not supported by SOAP 1.1)
     *
     * @return nothing
     *
     * @exception UnsupportedOperationException
     */
    protected SOAPName getRelayName() {
        throw new UnsupportedOperationException("SOAP 1.1 does not support the Relay attribute");
    }

    /**
     * Get the boolean form of the relay attribute
     *
     * @param mustUnderstand the textual representation of the relay attribute
     *
     * @return boolean form of the attribute
     */
    protected boolean getRelayValue(final String mustUnderstand) {
        // Relay text is parsed with the same rule as mustUnderstand, even though getRelayName()
        // throws for SOAP 1.1.
        return MessageUtil.parseBoolean(mustUnderstand);
    }

    /**
     * Get the textual value of the relay attribute
     *
     * @param mustUnderstand the boolean value of the relay attribute
     *
     * @return "1" for true, "0" for false
     */
    protected String getRelayTextValue(final boolean mustUnderstand) {
        // Numeric form as for mustUnderstand: true gives "1", false gives "0".
        return (mustUnderstand ? //NOPMD 
                "1" : "0");
    }
}
