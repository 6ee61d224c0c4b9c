package com.elronor.crossworks.asn1;

/**
 * Converts to and from an ASN1Object; parseSequenceOf creates instances reflectively and then
 * calls decode.
 */
public interface ASN1Type {
  public void decode(ASN1Object asnObj) throws CodingException;

  /**
   * Create an ASN1Object representing this ASN1Type.
   * @return an ASN1Object
   */
  public ASN1Object toASN1Object() throws CodingException;
}
