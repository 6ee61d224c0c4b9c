package com.elronor.webservices.soap.versions.ver1_1;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.name.SOAPName;

import org.apache.log4j.Logger;

/**
 * Implementation of a SAAJ <code>Name</code> for representation of SOAP XML elements.
 */
public class SOAP1_1Name extends SOAPName {
    private static final Logger logger = Logger
                .getLogger("com.elronor.webservices.soap.versions.ver1_1.SOAP1_1Name");

    /**
     * Name constructor
     * @param localName The name of the element.
     */
    public SOAP1_1Name(String localName) {
        // With no prefix the name uses "soap" and the SOAP 1.1 envelope namespace.
        super(localName, "soap", "http://schemas.xmlsoap.org/soap/envelope/");
    }

    /**
     * Name constructor
     * @param localName The name of the element.
     * @param prefix The prefix to be used.
     */
    public SOAP1_1Name(String localName, String prefix) {
    	// A null, empty or blank prefix falls back to "soap". The namespace is always the SOAP 1.1
    	// envelope namespace.
    	super(localName, (!StringUtil.isNullEmptyOrBlank(prefix)?prefix: "soap"), "http://schemas.xmlsoap.org/soap/envelope/");
    }

    /**
     * Name constructor
     * @param localName The name of the element.
     * @param prefix The prefix to be used.
     * @param uri The namespace uri.
     */
    public SOAP1_1Name(String localName, String prefix, String uri) {
    	// Prefix and uri fall back independently. A custom uri with a blank prefix therefore gets
    	// "soap" bound to that uri.
    	super(localName,   (!StringUtil.isNullEmptyOrBlank(prefix) ? prefix : "soap"), (!StringUtil.isNullEmptyOrBlank(uri) ? uri: "http://schemas.xmlsoap.org/soap/envelope/"));
    }

    /**
     * Creates a <code>detail</code> SOAPName object.
     * <p>
     * <b>&lt;detail&gt;</b>
     * </p>
     * @param prefix the prefix to add in front of the name
     * @return the SOAPName for a detail
     * @see SOAPName
     * @see javax.xml.soap.Detail
     */
    public static SOAPName createFaultDetailName(String prefix) {
        // Lower-case "detail", unlike Body, Envelope and Fault. This gives the same result as
        // createDetailName(prefix).
        return new SOAP1_1Name("detail", prefix);
    }

    /**
     * Creates a <code>Body</code> SOAPName object.</br>
     * <p>
     * <b>&lt;Body&gt;</b>
     * </p>
     * @param prefix the prefix to add in front of the name
     * @return the SOAPName for a Body.
     * @see SOAPName
     * @see javax.xml.soap.SOAPBody
     */
    public static SOAPName createBodyName(String prefix) {
        return new SOAP1_1Name("Body", prefix);
    }

    /**
     * Creates a <code>Envelope</code> SOAPName object.</br>
     * <p>
     * <b>&lt;Envelope&gt;</b>
     * </p>
     * @param prefix the prefix to add in front of the name
     * @return the SOAPName for a Envelope
     * @see SOAPName
     * @see javax.xml.soap.SOAPEnvelope
     */
    public static SOAPName createEnvelopeName(String prefix) {
        return new SOAP1_1Name("Envelope", prefix);
    }

    /**
     * Creates a <code>Fault</code> SOAPName object.</br>
     * <p>
     * <b>&lt;Fault&gt;</b>
     * </p>
     * @param prefix the prefix to add in front of the name
     * @return the SOAPName for a Fault.
     * @see SOAPName
     * @see javax.xml.soap.SOAPFault
     */
    public static SOAPName createFaultName(String prefix) {
        return new SOAP1_1Name("Fault", prefix);
    }

    /**
     * Creates a <code>Header</code> SOAPName object.
     * <p>
     * <b>&lt;Header&gt;</b>
     * </p>
     * @param prefix the prefix to add in front of the name
     * @return the SOAPName for a Header.
     * @see SOAPName
     * @see javax.xml.soap.SOAPHeader
     */
    public static SOAPName createHeaderName(String prefix) {
        return new SOAP1_1Name("Header", prefix);
    }

    /**
     * Creates a <code>detail</code> SOAPName object.
     * <p>
     * <b>&lt;detail&gt;</b>
     * </p>
     * @return the SOAPName for a detail
     * @see SOAPName
     * @see javax.xml.soap.Detail
     */
    public static SOAPName createDetailName() {
        // Same result as createDetailName(null): the prefix becomes "soap".
        return new SOAP1_1Name("detail");
    }

    /**
     * Creates a <code>detail</code> SOAPName object.
     * <p>
     * <b>&lt;detail&gt;</b>
     * </p>
     * @param prefix the prefix to add in front of the name
     * @return the SOAPName for a detail
     * @see SOAPName
     * @see javax.xml.soap.Detail
     */
    public static SOAPName createDetailName(String prefix) {
        return new SOAP1_1Name("detail", prefix);
    }

    /**
     * Creates a SOAPName in the SOAP 1.1 envelope namespace based on the prefix and name.
     * @param name the local name
     * @param prefix the prefix to add in front of the name
     * @return the SOAPName
     * @see SOAPName
     */
    public static SOAPName createSOAPName(String name, String prefix) {
        // The local name is passed on without any check.
        return new SOAP1_1Name(name, prefix);
    }
}
