/*
 * Holds a fixed set of encryption-type constants, each registered by name in a shared table, and
 * resolves any type string to one of them.
 */
package com.elronor.webservices.soap.security;

import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class EncryptionType extends StringConstant {
  /**
   * Declared before the constants because static fields initialize in textual order and each
   * constructor puts into it.
   */
  private static Hashtable constants = new Hashtable();
  private static final String PROTOCOL_XMLENC = "http://www.w3.org/2001/04/xmlenc#";

  public static final EncryptionType SMIME = new EncryptionType("S/MIME");
  public static final EncryptionType XMLENC = new EncryptionType("XMLENC");
  public static final EncryptionType NONE = new EncryptionType("NONE");

  private EncryptionType(String type) {
    super(type);
    constants.put(type, this);
  }

  public static EncryptionType getEncryptionType(String type) {
    EncryptionType theType = (EncryptionType) constants.get(type);
    if (theType == null) {
      // Unregistered names fall back to case-insensitive substring tests, first match winning:
      // "SMIME-v3" yields SMIME, and no match yields NONE, never null.
      if (type.toLowerCase().indexOf("s/mime") >= 0)
        theType = SMIME;
      else if (type.toLowerCase().indexOf("smime") >= 0)
        theType = SMIME;
      else if (type.toLowerCase().indexOf("xmlenc") >= 0)
        theType = XMLENC;
      else if (type.toLowerCase().indexOf("xmlencryption") >= 0)
        theType = XMLENC;
      else if (type.equals(PROTOCOL_XMLENC))
        theType = XMLENC;
      else
        theType = NONE;
    }

    return theType;
  }
}
