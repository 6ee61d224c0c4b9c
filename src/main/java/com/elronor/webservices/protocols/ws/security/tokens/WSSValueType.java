/*
 * Defines the known token value types as string constants. Each constant registers itself in a
 * lookup table, so WSSKeyIdentifier.parseValueType can map a ValueType attribute back to its
 * constant.
 */
package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class WSSValueType extends StringConstant
{
    // Must be initialized before the constants below register themselves
    private static Hashtable constants = new Hashtable();
    
    private WSSValueType(String value)
    {
        super(value);
        constants.put(value, this);
    }
    
    /**
     * Needs an exact match: X509v3 needs its full URI and the others their wsse-prefixed names;
     * any other string gives null.
     */
    public static WSSValueType getKeyIdentifierType(String valueType)
    {
        return (WSSValueType)constants.get(valueType);
    }
    
    public static final WSSValueType X509v3 = new WSSValueType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3" );
    public static final WSSValueType KERBEROSv5TGT = new WSSValueType("wsse:Kerberosv5TGT" );
    public static final WSSValueType KERBEROSv5ST = new WSSValueType("wsse:Kerberosv5ST" );
    public static final WSSValueType PKCS7 = new WSSValueType("wsse:PKCS7" );
    public static final WSSValueType PKIPATH = new WSSValueType("wsse:PKIPath" );
}
