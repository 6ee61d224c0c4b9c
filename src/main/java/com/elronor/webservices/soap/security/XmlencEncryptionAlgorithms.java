/*
 * Models four XML-encryption block cipher URIs as constants, converts between them and
 * AlgorithmIdentifier values through a forward and a reverse map built once at class load, and
 * resolves loosely written cipher names through a chain of substring tests. Callers pass either
 * the exact URI, which the registry table answers directly, or a descriptive name, which the
 * fallback chain interprets.
 */
package com.elronor.webservices.soap.security;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.util.StringConstant;

import java.util.HashMap;

public class XmlencEncryptionAlgorithms extends StringConstant {
    /**
     * Has to sit above the constants: they are built in textual order and each constructor adds
     * itself here, so a later declaration would leave it null.
     */
    private static HashMap<String, XmlencEncryptionAlgorithms> constants =
                    new HashMap<String, XmlencEncryptionAlgorithms>();
    public static final XmlencEncryptionAlgorithms TRIPLEDES_CBC = new XmlencEncryptionAlgorithms("http://www.w3.org/2001/04/xmlenc#tripledes-cbc");
    public static final XmlencEncryptionAlgorithms AES128_CBC = new XmlencEncryptionAlgorithms("http://www.w3.org/2001/04/xmlenc#aes128-cbc");
    public static final XmlencEncryptionAlgorithms AES192_CBC = new XmlencEncryptionAlgorithms("http://www.w3.org/2001/04/xmlenc#aes192-cbc");
    public static final XmlencEncryptionAlgorithms AES256_CBC = new XmlencEncryptionAlgorithms("http://www.w3.org/2001/04/xmlenc#aes256-cbc");


    private XmlencEncryptionAlgorithms(String name) {
        super(name);
        constants.put(name, this);
    }

    private static HashMap<XmlencEncryptionAlgorithms, AlgorithmIdentifier> mapping = null;
    private static HashMap<AlgorithmIdentifier, XmlencEncryptionAlgorithms> mappingBack = null;
    static {
        mapping = new HashMap<XmlencEncryptionAlgorithms, AlgorithmIdentifier>();
        mapping.put(XmlencEncryptionAlgorithms.TRIPLEDES_CBC, AlgorithmIdentifier.des_EDE3_CBC);
        mapping.put(XmlencEncryptionAlgorithms.AES128_CBC, AlgorithmIdentifier.aes128_CBC);
        mapping.put(XmlencEncryptionAlgorithms.AES192_CBC, AlgorithmIdentifier.aes192_CBC);
        mapping.put(XmlencEncryptionAlgorithms.AES256_CBC, AlgorithmIdentifier.aes256_CBC);
        
        mappingBack = new HashMap<AlgorithmIdentifier, XmlencEncryptionAlgorithms>();
        mappingBack.put(AlgorithmIdentifier.des_EDE3_CBC, XmlencEncryptionAlgorithms.TRIPLEDES_CBC);
        mappingBack.put(AlgorithmIdentifier.aes128_CBC, XmlencEncryptionAlgorithms.AES128_CBC);
        mappingBack.put(AlgorithmIdentifier.aes192_CBC, XmlencEncryptionAlgorithms.AES192_CBC);
        mappingBack.put(AlgorithmIdentifier.aes256_CBC, XmlencEncryptionAlgorithms.AES256_CBC);
    }
    
   /**
    * Every instance comes from the private constructor via the four constants, all of which are
    * keys in mapping, so this result is never null.
    */
   public AlgorithmIdentifier getAlgorithmIdentifier() {
       return mapping.get(this);
  }
    
   /**
    * Returns null for any identifier other than the four CBC ciphers mapped above.
    */
   public static XmlencEncryptionAlgorithms getXmlencEncryptonAlgorithm(AlgorithmIdentifier ai) {
      return mappingBack.get(ai);
    }

    public static XmlencEncryptionAlgorithms getEncryptionAlgorithm(String type) {
        // An exact URI hit returns at once; a null type misses here and then throws
        // NullPointerException at the first toLowerCase below.
        XmlencEncryptionAlgorithms theType =  constants.get(type);
        if (theType == null) {
            // Tests run in this order and the first hit wins, with triple-DES spellings checked
            // before the AES sizes; mode text is optional, so "AES192" yields AES192_CBC and
            // "DES-EDE3-CBC" yields TRIPLEDES_CBC, but "AES-256" matches none of the spellings and
            // returns null.
            if (type.toLowerCase().indexOf("tripledes cbc") >= 0)
                theType = TRIPLEDES_CBC;
            else if (type.toLowerCase().indexOf("tripledes-cbc") >= 0)
                theType = TRIPLEDES_CBC;
            else if (type.toLowerCase().indexOf("tripledes") >= 0)
                theType = TRIPLEDES_CBC;
            else if (type.toLowerCase().indexOf("triple des") >= 0)
                theType = TRIPLEDES_CBC;
            else if (type.toLowerCase().indexOf("des-ede3-cbc") >= 0)
                theType = TRIPLEDES_CBC;
            else if (type.toLowerCase().indexOf("des-ede3") >= 0)
                theType = TRIPLEDES_CBC;
            else if (type.toLowerCase().indexOf("des_ede3_cbc") >= 0)
                theType = TRIPLEDES_CBC;
            else if (type.toLowerCase().indexOf("des ede3 cbc") >= 0)
                theType = TRIPLEDES_CBC;
            else if (type.toLowerCase().indexOf("des ede3") >= 0)
                theType = TRIPLEDES_CBC;
            else if (type.toLowerCase().indexOf("aes128-cbc") >= 0)
                theType = AES128_CBC;
            else if (type.toLowerCase().indexOf("aes128_cbc") >= 0)
                theType = AES128_CBC;
            else if (type.toLowerCase().indexOf("aes128 cbc") >= 0)
                theType = AES128_CBC;
            else if (type.toLowerCase().indexOf("aes128") >= 0)
                theType = AES128_CBC;
            else if (type.toLowerCase().indexOf("aes 128") >= 0)
                theType = AES128_CBC;
            else if (type.toLowerCase().indexOf("aes192-cbc") >= 0)
                theType = AES192_CBC;
            else if (type.toLowerCase().indexOf("aes192_cbc") >= 0)
                theType = AES192_CBC;
            else if (type.toLowerCase().indexOf("aes192 cbc") >= 0)
                theType = AES192_CBC;
            else if (type.toLowerCase().indexOf("aes192") >= 0)
                theType = AES192_CBC;
            else if (type.toLowerCase().indexOf("aes 192") >= 0)
                theType = AES192_CBC;
            else if (type.toLowerCase().indexOf("aes256-cbc") >= 0)
                theType = AES256_CBC;
            else if (type.toLowerCase().indexOf("aes256_cbc") >= 0)
                theType = AES256_CBC;
            else if (type.toLowerCase().indexOf("aes256 cbc") >= 0)
                theType = AES256_CBC;
            else if (type.toLowerCase().indexOf("aes256") >= 0)
                theType = AES256_CBC;
            else if (type.toLowerCase().indexOf("aes 256") >= 0)
                theType = AES256_CBC;
            else
                theType = null;
        }
        // Null means no constant matched, so callers must check the result before using it.
        return theType;
    }

}
