package com.elronor.crossworks.asn1;

import java.math.BigInteger;

/**
 * Java representation of an ASN.1 ENUMERATED object; encoded like an INTEGER.
 */
public class ENUMERATED extends INTEGER {

  protected ENUMERATED() {
    super();
  }

  public ENUMERATED(int value) {
    super(value);
  }

  public ENUMERATED(BigInteger value) {
    super(value);
  }

  public ASN getAsnType() {
    return ASN.ENUMERATED;
  }
}
