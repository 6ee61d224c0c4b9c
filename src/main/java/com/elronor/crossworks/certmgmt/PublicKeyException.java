package com.elronor.crossworks.certmgmt;

/**
 * A stored public key can not be read.
 */
public class PublicKeyException extends Exception {

  public PublicKeyException() {
  }

  public PublicKeyException(String message) {
    super(message);
  }

  public PublicKeyException(String message, Throwable cause) {
    super(message, cause);
  }
}
