package com.elronor.crossworks.asn1;

import java.security.GeneralSecurityException;

/**
 * Thrown when an ASN.1 value can not be encoded or decoded.
 */
public class CodingException extends GeneralSecurityException {

  public CodingException() {
    super();
  }

  public CodingException(String message) {
    super(message);
  }

  public CodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
