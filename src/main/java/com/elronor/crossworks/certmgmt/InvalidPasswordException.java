package com.elronor.crossworks.certmgmt;

/**
 * The password given for a key or key ring is wrong.
 */
public class InvalidPasswordException extends CertificateManagementException {

  public InvalidPasswordException() {
  }

  public InvalidPasswordException(String message) {
    super(message);
  }

  public InvalidPasswordException(String message, Throwable cause) {
    super(message, cause);
  }
}
