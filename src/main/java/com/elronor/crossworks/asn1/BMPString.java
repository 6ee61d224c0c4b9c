package com.elronor.crossworks.asn1;

/**
 * Java representation of an ASN.1 BMPString: two octets a character, big endian.
 */
public class BMPString extends ASN1String {

  protected BMPString() {
    super();
  }

  public BMPString(String initialValue) {
    super(initialValue);
  }

  protected String getCharacterEncoding() {
    return "UTF-16BE";
  }

  public ASN getAsnType() {
    return ASN.BMPString;
  }
}
