/*
 * Maps a KeyIdentifier DOM element to a concrete WSSKeyIdentifier through one resolver that
 * getInstance creates on first use and then reuses. WSSSecurityTokenReference.parseKeyIdentifier
 * calls it for the first KeyIdentifier it finds.
 */
package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.webservices.protocols.ws.security.WSSElementException;

import org.w3c.dom.Element;

public class WSSKeyIdentifierResolver {
    
    private WSSKeyIdentifierResolver() {}
    
    public static WSSKeyIdentifierResolver getInstance() {
        if (resolver == null) {
            resolver = new WSSKeyIdentifierResolver();
        }
        return resolver;
    }
    
    /**
     * Returns null rather than throwing when the namespace is neither accepted secext namespace,
     * the local name is not KeyIdentifier, or ValueType differs from the X509v3 value; a missing
     * attribute reads as an empty string, so it also gives null.
     */
    public WSSKeyIdentifier createToken(Element element) 
        throws WSSElementException {
        WSSKeyIdentifier token = null;
        String uri = element.getNamespaceURI();
        // Both the OASIS 2004 secext namespace and the 2003 secext namespace are accepted here.
        if (uri.equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") ||
                uri.equals("http://schemas.xmlsoap.org/ws/2003/07/secext")) {
            String name = element.getLocalName();
            if (name.equals("KeyIdentifier")) {
                String valueType = element.getAttribute("ValueType");
                // Right now only X509v3 KeyIdentifiers are supported
                if (valueType.equals(WSSValueType.X509v3.getValue())) {
                    token = new WSSX509v3KeyIdentifier(element);
                }
            }
        }
        return token;
    }

    private static WSSKeyIdentifierResolver resolver;
}
