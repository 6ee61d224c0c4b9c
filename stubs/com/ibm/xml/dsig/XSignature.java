// XML Signature replacement (no registry serves the original library): XML Signature names and timing counters.
package com.ibm.xml.dsig;

import org.w3c.dom.Element;

public class XSignature {

    public static final String XMLDSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

    /** Milliseconds spent in the last operations (reset by the caller). */
    public static long signTime;
    public static long canonicalizeTime;
    private static long digestTime;

    public static boolean isDsigElement(Element e, String localName) {
        return e != null && localName.equals(e.getLocalName()) && XMLDSIG_NAMESPACE.equals(e.getNamespaceURI());
    }

    public static long getDigestTime() {
        return digestTime;
    }

    public static void resetDigestTime() {
        digestTime = 0;
    }

    static void addDigestTime(long ms) {
        digestTime += ms;
    }
}
