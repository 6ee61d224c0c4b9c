/*
 * Maps encryption algorithm URI strings to shared constant objects, so an Algorithm attribute read
 * from XML can be turned back into the same instance used when building elements. Each constant
 * registers itself in a static table as it is constructed, and the lookup only reads that table.
 */
package com.elronor.webservices.protocols.ws.security.xmlenc;

import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class WSSEncryptionAlgorithmType extends StringConstant {
    /**
     * Must stay declared above the constants: static initializers run in textual order, so if it
     * came later the constructor would call put on a null table.
     */
    private static Hashtable constants = new Hashtable();
    
    public final static WSSEncryptionAlgorithmType TRIPLEDES_CBC = new WSSEncryptionAlgorithmType(
        "http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
    public final static WSSEncryptionAlgorithmType AES128_CBC = new WSSEncryptionAlgorithmType(
        "http://www.w3.org/2001/04/xmlenc#aes128-cbc");
    public final static WSSEncryptionAlgorithmType AES192_CBC = new WSSEncryptionAlgorithmType(
        "http://www.w3.org/2001/04/xmlenc#aes192-cbc");
    public final static WSSEncryptionAlgorithmType AES256_CBC = new WSSEncryptionAlgorithmType(
        "http://www.w3.org/2001/04/xmlenc#aes256-cbc");
    public final static WSSEncryptionAlgorithmType RSA_1_5 = new WSSEncryptionAlgorithmType(
        "http://www.w3.org/2001/04/xmlenc#rsa-1_5");
    public final static WSSEncryptionAlgorithmType RSA_OAEP = new WSSEncryptionAlgorithmType(
        "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p");
    public final static WSSEncryptionAlgorithmType KW_TRIPLEDES = new WSSEncryptionAlgorithmType(
        "http://www.w3.org/2001/04/xmlenc#kw-tripledes");
    public final static WSSEncryptionAlgorithmType KW_AES128 = new WSSEncryptionAlgorithmType(
        "http://www.w3.org/2001/04/xmlenc#kw-aes128");
    public final static WSSEncryptionAlgorithmType KW_AES192 = new WSSEncryptionAlgorithmType(
        "http://www.w3.org/2001/04/xmlenc#kw-aes192");
    public final static WSSEncryptionAlgorithmType KW_AES256 = new WSSEncryptionAlgorithmType(
        "http://www.w3.org/2001/04/xmlenc#kw-aes256");

    /**
     * Private, so the table holds only the ten constants declared here; a repeated URI would
     * replace the earlier entry.
     */
    private WSSEncryptionAlgorithmType(String type) {
		super(type);
		constants.put(type, this);
    }

    /**
     * Returns null for a URI not registered here, and Hashtable throws NullPointerException for a
     * null key.
     */
    public static WSSEncryptionAlgorithmType getAlgorithmType(String type) {
    	return (WSSEncryptionAlgorithmType)constants.get(type);
    }
}
