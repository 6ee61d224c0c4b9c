package com.elronor.webservices.protocols.ws.security;

import com.elronor.util.StringConstant;

import java.util.Hashtable;

/**
 * The EncodingType values of a WS-Security binary security token.
 */
public class WSSEncodingType extends StringConstant
{
    // Must be initialized before the constants below register themselves
    private static Hashtable constants = new Hashtable();

    private WSSEncodingType(String value)
    {
        super(value);
        constants.put(value, this);
    }

    /**
     * Null for an unknown value.
     */
    public static WSSEncodingType getEncodingType(String encodingType)
    {
        return (WSSEncodingType)constants.get(encodingType);
    }

    public static final WSSEncodingType BASE64_BINARY = new WSSEncodingType(WSSConstants.BASE64_BINARY_ENCODING_TYPE);
    public static final WSSEncodingType HEX_BINARY = new WSSEncodingType(WSSConstants.HEX_BINARY_ENCODING_TYPE);
}
