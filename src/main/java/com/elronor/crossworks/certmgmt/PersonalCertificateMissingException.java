/*
 * Signals that personal certificate selection criteria match no certificate; every constructor
 * hands its message and cause to CertificateManagementException, and the no-argument one passes
 * neither.
 */
package com.elronor.crossworks.certmgmt;

/**
 * The given personal certificate selection criteria identifies
 * no certificates.
 *
 */
public class PersonalCertificateMissingException extends CertificateManagementException {

  public PersonalCertificateMissingException() {
  }

  public PersonalCertificateMissingException(String message) {
    super(message);
  }

  public PersonalCertificateMissingException(String message, Throwable cause) {
    super(message, cause);
  }

  public PersonalCertificateMissingException(Throwable cause) {
    super(cause);
  }
}
