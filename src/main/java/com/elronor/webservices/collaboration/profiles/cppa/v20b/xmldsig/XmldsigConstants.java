/*
 * Holds the XML Signature namespace and the element and attribute names that Reference, Transform
 * and Signature use both to recognise parsed elements and to build new ones.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig;

import com.elronor.xml.util.Namespace;

public class XmldsigConstants
{
    // XML Namespace of element
    public static final Namespace XMLDSIG_NAMESPACE = Namespace.get( "http://www.w3.org/2000/09/xmldsig#" );

    /**
     * Same namespace URI bound to the ds prefix; Reference and Transform use it where built
     * elements must carry a prefix, while parsing matches on the URI alone.
     */
    public static final Namespace XMLDSIG_NAMESPACE_WITH_PREFIX = Namespace.get( "ds",
                                                                                 "http://www.w3.org/2000/09/xmldsig#" );

    public static final String XMLDSIG_SIGNATURE_ELEM = "Signature";
    public static final String XMLDSIG_REFERENCE_ELEM = "Reference";
    public static final String XMLDSIG_TRANSFORMS_ELEM = "Transforms";
    public static final String XMLDSIG_TRANSFORM_ELEM = "Transform";
    public static final String XMLDSIG_DIGEST_METHOD_ELEM = "DigestMethod";
    public static final String XMLDSIG_DIGEST_VALUE_ELEM = "DigestValue";
    public static final String XMLDSIG_KEY_INFO_ELEM = "KeyInfo";
    public static final String XMLDSIG_XPATH_ELEM = "XPath";

    // Attributes
    public static final String XMLDSIG_ID_ATTR = "Id";
    public static final String XMLDSIG_TYPE_ATTR = "Type";
    public static final String XMLDSIG_URI_ATTR = "URI";
    public static final String XMLDSIG_ALGORITHM_ATTR = "Algorithm";
}
