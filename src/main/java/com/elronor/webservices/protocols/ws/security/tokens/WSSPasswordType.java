/*
 * Defines the two password type constants and finds them by string value through a table that each
 * constant fills as it is built.
 */
package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class WSSPasswordType extends StringConstant
{
    // Must be initialized before the constants below register themselves
    private static Hashtable constants = new Hashtable();
    
    private WSSPasswordType(String value)
    {
        super(value);
        // Registering in the constructor means getPasswordType finds only the values built below;
        // any other string, such as an unprefixed name, gives null.
        constants.put(value, this);        
    }
    
    public static WSSPasswordType getPasswordType(String password)
    {
        return (WSSPasswordType)constants.get(password);
    }
    
    public static final WSSPasswordType PASSWORD_TEXT = new WSSPasswordType("wsse:PasswordText");
    public static final WSSPasswordType PASSWORD_DIGEST = new WSSPasswordType("wsse:PasswordDigest");
}
