package com.elronor.crossworks.asn1;

/**
 * Chooses the ASN.1 string type for a DirectoryString value: PrintableString when every
 * character is in its set, UTF8String otherwise (RFC 5280, 4.1.2.4).
 */
public class ASN1StringBuilder {

  private static final String PRINTABLE_PUNCTUATION = " '()+,-./:=?";

  public ASN1StringBuilder() {
  }

  /**
   * @return the universal tag of the string type to encode the value with.
   */
  public int buildDirectoryStringTag(String value) {
    return isPrintable(value) ? ASN.TAG_PRINTABLESTRING : ASN.TAG_UTF8STRING;
  }

  private static boolean isPrintable(String value) {
    if (value == null) return true;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
        || PRINTABLE_PUNCTUATION.indexOf(c) >= 0;
      if (!ok) return false;
    }
    return true;
  }
}
