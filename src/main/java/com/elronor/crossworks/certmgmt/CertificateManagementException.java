package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.CrossworksException;

/**
 * Thrown when certificates, keys or their stores can not be managed as requested.
 */
public class CertificateManagementException extends CrossworksException {

  public CertificateManagementException() {
    super();
  }

  public CertificateManagementException(String message) {
    super(message);
  }

  public CertificateManagementException(String message, Throwable cause) {
    super(message, cause);
  }

  public CertificateManagementException(Throwable cause) {
    super(cause);
  }
}
