package com.elronor.crossworks.x509;

/**
 * This exception signifies that a certificate which appears to be self-signed could not be verified as being truly self
 * signed.
 */
public class UnverifiedSelfSignedX509CertificateException extends InsaneX509CertificateException {
  /**
   * Create an instance by specifying no arguments.
   */
  public UnverifiedSelfSignedX509CertificateException() {
    // Every constructor passes its arguments unchanged to InsaneX509CertificateException. This
    // type adds no state, so callers can tell it apart only by its class.
    super();
  }

  /**
   * Create an instance by specifying a message string.
   */
  public UnverifiedSelfSignedX509CertificateException(String string) {
    super(string);
  }

  /**
   * Create an instance by specifying a message string and a chained throwable.
   */
  public UnverifiedSelfSignedX509CertificateException(String string, Throwable throwable) {
    super(string, throwable);
  }

  /**
   * Create an instance by specifying a chained throwable.
   */
  public UnverifiedSelfSignedX509CertificateException(Throwable throwable) {
    super(throwable);
  }
}
