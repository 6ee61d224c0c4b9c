/*
 * Represents three XML-signature digest method URIs as constants and translates between them and
 * AlgorithmIdentifier values through two static maps filled once at class load; a loose string
 * lookup also maps free-form names onto the constants.
 */
package com.elronor.webservices.soap.security;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.util.StringConstant;

import java.util.HashMap;

public class XmldsigDigestAlgorithms extends StringConstant {
    /**
     * Must precede the constants below, since static fields initialize in textual order and each
     * constructor registers into this map.
     */
    private static HashMap<String, XmldsigDigestAlgorithms> constants =
                    new HashMap<String, XmldsigDigestAlgorithms>();
    public static final XmldsigDigestAlgorithms SHA1 = new XmldsigDigestAlgorithms("http://www.w3.org/2000/09/xmldsig#sha1");
    public static final XmldsigDigestAlgorithms SHA256 = new XmldsigDigestAlgorithms("http://www.w3.org/2001/04/xmlenc#sha256");
    public static final XmldsigDigestAlgorithms SHA512 = new XmldsigDigestAlgorithms("http://www.w3.org/2001/04/xmlenc#sha512");


    private XmldsigDigestAlgorithms(String type) {
        super(type);
        constants.put(type, this);
    }

    private static HashMap<XmldsigDigestAlgorithms, AlgorithmIdentifier> mapping = null;
    private static HashMap<AlgorithmIdentifier, XmldsigDigestAlgorithms> mappingBack = null;
    static {
        mapping = new HashMap<XmldsigDigestAlgorithms, AlgorithmIdentifier>();
        mapping.put(XmldsigDigestAlgorithms.SHA1, AlgorithmIdentifier.sha1);
        mapping.put(XmldsigDigestAlgorithms.SHA256, AlgorithmIdentifier.sha256);
        mapping.put(XmldsigDigestAlgorithms.SHA512, AlgorithmIdentifier.sha512);
        
        mappingBack = new HashMap<AlgorithmIdentifier, XmldsigDigestAlgorithms>();
        mappingBack.put(AlgorithmIdentifier.sha1, XmldsigDigestAlgorithms.SHA1);
        mappingBack.put(AlgorithmIdentifier.sha256, XmldsigDigestAlgorithms.SHA256);
        mappingBack.put(AlgorithmIdentifier.sha512, XmldsigDigestAlgorithms.SHA512);
    }
    
   /**
    * The constructor is private and is only called for the three constants, so every instance is a
    * key in mapping and this never returns null.
    */
   public AlgorithmIdentifier getAlgorithmIdentifier() {
       return mapping.get(this);
  }
    
   public static XmldsigDigestAlgorithms getXmldsigDigestAlgorithm(AlgorithmIdentifier ai) {
      return mappingBack.get(ai);
    }

    public static XmldsigDigestAlgorithms getDigestAlgorithm(String type) {
        XmldsigDigestAlgorithms theType = constants.get(type);
        if (theType == null) {
        	// Fallback after the exact URI lookup misses: case-insensitive substring tests, first
        	// match winning, so "RSA-SHA256" yields SHA256, and no match returns null.
        	if (type.toLowerCase().indexOf("sha1") >= 0)
                theType = SHA1;
            else if (type.toLowerCase().indexOf("sha256") >= 0)
                theType = SHA256;
            else if (type.toLowerCase().indexOf("sha512") >= 0)
                theType = SHA512;
            else 
                theType = null;
        }
        return theType;
    }
}
