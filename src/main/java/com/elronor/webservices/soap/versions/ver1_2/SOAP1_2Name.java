package com.elronor.webservices.soap.versions.ver1_2;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.name.SOAPName;

import org.apache.log4j.Logger;

/**
 * Extension of SOAP <code>javax.xml.soap.Name</code> for SOAP 1.2
 */
public class SOAP1_2Name extends SOAPName {
    
	/**
	 * Named by a fixed string; log output for this class appears under this category.
	 */
	private static final Logger logger = Logger.getLogger("com.elronor.webservices.soap.versions.ver1_2.SOAP1_2Name");

    /**
     * Creates a new SOAP 1.2 name with <code>prefix</code> set to "soap"
     * and <code>uri</code> to "http://www.w3.org/2003/05/soap-envelope".
     * @param localName the local name
     */
    public SOAP1_2Name (final String localName) {
        super (localName,
               "soap",
               "http://www.w3.org/2003/05/soap-envelope");
    }

    /**
     * Creates a new SOAP 1.2 name with uri set to "http://www.w3.org/2003/05/soap-envelope".
     *
     * @param localName the local name
     * @param prefix the namespace prefix
     */
    public SOAP1_2Name (final String localName, final String prefix) {
        // A null, empty or blank prefix falls back to "soap". The URI is always the SOAP 1.2
        // envelope namespace.
        super (localName, 
               !StringUtil.isNullEmptyOrBlank (prefix) ?
                   prefix : "soap",
               "http://www.w3.org/2003/05/soap-envelope");
    }

    /**
     * Creates a new SOAP name.
     *
     * @param localName the local name
     * @param prefix the namespace prefix, "soap" if blank
     * @param uri the namespace URI, the SOAP 1.2 envelope namespace if blank
     */
    public SOAP1_2Name (final String localName, final String prefix, final String uri) {
        super (localName, 
               !StringUtil.isNullEmptyOrBlank (prefix) ?
                   prefix : "soap",
               !StringUtil.isNullEmptyOrBlank (uri) ?
                   uri : "http://www.w3.org/2003/05/soap-envelope");
    }

    /**
     * Creates a SOAP Envelope Body name
     *
     * @param prefix local to uri mapping
     * @param name the local name
     *
     * @return the newly created SOAPName
     */
    public static SOAPName createBodyName (final String name, final String prefix) {
        // The argument order is name first, then prefix. This is the reverse of the javadoc order.
        return new SOAP1_2Name (name, prefix);
    }

    /**
     * Creates a SOAP Envelope Body name
     *
     * @param prefix local to uri mapping
     *
     * @return the newly created SOAPName
     */
    public static SOAPName createBodyName (final String prefix) {
        // Every factory below that takes only a prefix goes through the two-argument constructor,
        // so they share the "soap" fallback and the SOAP 1.2 URI.
        return createBodyName ("Body", prefix);
    }

    /**
     * Creates a SOAP Envelope name
     *
     * @param prefix the local to uri mapping
     *
     * @return the newly created SOAPName
     */
    public static SOAPName createEnvelopeName (final String prefix) {
        return new SOAP1_2Name ("Envelope", prefix);
    }
    
    /**
     * Creates a SOAP SupportedEnvelope name.
     *
     * @param prefix the local to uri mapping
     *
     * @return the newly created SOAPName
     */
    public static SOAPName createSupportedEnvelopeName(final String prefix) {
    	return new SOAP1_2Name("SupportedEnvelope", prefix);
    }
    
    /**
     * Creates a SOAP Upgrade name.
     *
     * @param prefix the namespace prefix
     * @return the newly created SOAPName
     */
    public static SOAPName createUpgradeName(final String prefix) {
    	return new SOAP1_2Name("Upgrade", prefix);
    }
    
    /**
     * Creates a SOAP Code name.
     *
     * @param prefix the namespace prefix
     * @return the newly created SOAPName
     */
    public static SOAPName createCodeName(final String prefix) {
    	return new SOAP1_2Name("Code", prefix);
    }
    
    /**
     * Creates a SOAP Subcode name.
     *
     * @param prefix the namespace prefix
     * @return the newly created SOAPName
     */
    public static SOAPName createSubcodeName(final String prefix) {
    	return new SOAP1_2Name("Subcode", prefix);
    }
    
    /**
     * Creates a SOAP subcode Value name.
     *
     * @param prefix the namespace prefix
     * @return the newly created SOAPName
     */
    public static SOAPName createSubcodeValueName(final String prefix) {
    	return new SOAP1_2Name("Value", prefix);
    }

    /**
     * Creates a SOAP Envelope Fault name
     *
     * @param prefix local to uri mapping
     * @param name the local name
     *
     * @return the newly created SOAPName
     */
    public static SOAPName createFaultName (final String name, final String prefix) {
        return new SOAP1_2Name (name, prefix);
    }

    /**
     * Creates a SOAP Fault name
     *
     * @param prefix local to uri mapping
     *
     * @return the newly created SOAPName
     */
    public static SOAPName createFaultName (final String prefix) {
        return createFaultName ("Fault", prefix);
    }

    /**
     * Creates a SOAP Fault Detail name
     *
     * @param prefix local to uri mapping
     *
     * @return the newly created SOAPName
     */
    public static SOAPName createFaultDetailName (final String prefix) {
        return new SOAP1_2Name ("Detail", prefix);
    }
    
    /**
     * Creates a SOAP Fault Reason name
     *
     * @param prefix the namespace prefix
     * @return the newly created SOAPName
     */
    public static SOAPName createFaultReasonName (final String prefix) {
    	return new SOAP1_2Name("Reason", prefix);
    }

    /**
     * Creates a SOAP Header name
     *
     * @param prefix local to uri mapping
     *
     * @return the newly created SOAPName
     */
    public static SOAPName createHeaderName (final String prefix) {
        return new SOAP1_2Name ("Header", prefix);
    }
    
    /**
     * Creates a SOAP name for the SOAP NotUnderstood related header.
     * @param prefix the namespace prefix
     * @return the newly created SOAPName
     */
    public static SOAPName createNotUnderstoodName (final String prefix) {
    	return new SOAP1_2Name ("NotUnderstood", prefix);
    }


    /**
     * Create a name with the provided local name, prefix and the
     * implied default namespace URI based on the version of the
     * protocol.
     *
     * @param name the name for the SOAPName
     * @param prefix the prefix associated with the name
     *
     * @return a SOAP name representing the parameters sent
     */
    public static SOAPName createSOAPName (final String name, final String prefix) {
        return new SOAP1_2Name (name, prefix);
    }

    /**
     * Creates a SOAP name with the default namespace URI, with a
     * prefix of "soap"
     *
     * @param name the local name associated with the name
     *
     * @return a SOAP name representing the parameters sent
     */
    public static SOAPName createSOAPName (final String name) {
        // Passing null selects the "soap" prefix fallback in the two-argument constructor.
        return SOAP1_2Name.createSOAPName (name, null);
    }
}
