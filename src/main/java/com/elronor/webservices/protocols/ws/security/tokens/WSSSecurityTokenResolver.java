/*
 * Turns a WS-Security DOM element into a concrete WSSSecurityToken. A BinarySecurityToken with the
 * X509v3 value type becomes a WSSX509v3SecurityToken, and a UsernameToken becomes a
 * WSSUsernameToken. getInstance creates a single resolver on its first call and reuses it after
 * that.
 */
package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.webservices.protocols.ws.security.WSSElementException;

import org.w3c.dom.Element;

public class WSSSecurityTokenResolver {
    
    private WSSSecurityTokenResolver() {}
    
    public static WSSSecurityTokenResolver getInstance() {
        if (resolver == null) {
            resolver = new WSSSecurityTokenResolver();
        }
        return resolver;
    }
    
    /**
     * Gives null for any element it does not recognise, including a BinarySecurityToken whose
     * ValueType is missing or different, since getAttribute then returns a string that matches no
     * value.
     */
    public WSSSecurityToken createToken(Element element)
        throws WSSElementException {
        WSSSecurityToken token = null;
        String uri = element.getNamespaceURI();
        if (uri.equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") ||
                uri.equals("http://schemas.xmlsoap.org/ws/2003/07/secext")) {
            String name = element.getLocalName();
            if (name.equals("BinarySecurityToken")) {
                String valueType = element.getAttribute("ValueType");
                // Right now only X509v3 SecurityTokens are supported
                if (valueType.equals(WSSValueType.X509v3.getValue())) {
                    token = new WSSX509v3SecurityToken(element);
                }
            } else if (name.equals("UsernameToken")) {
                // No ValueType check is needed here; WSSUsernameToken reads Username, Password and
                // Nonce in the element's own namespace, so both accepted namespaces parse.
                token = new WSSUsernameToken(element);
            }
        }
        return token;
    }

    private static WSSSecurityTokenResolver resolver;

}
