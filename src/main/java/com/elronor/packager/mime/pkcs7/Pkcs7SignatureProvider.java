/*
 * Declares what a signature handler offers beyond message digesting: access to its content, the id
 * of the verification certificate, and selection of a PSE by id. It also declares a verify step
 * that returns a ValidatedCertificate or fails with a signature, certificate validation or general
 * security exception.
 */
package com.elronor.packager.mime.pkcs7;

import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.packager.digester.MessageDigestProvider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.security.cert.CertStoreException;

import javax.mail.MessagingException;

public interface Pkcs7SignatureProvider extends MessageDigestProvider {
  public Object getContent()
  	throws CrossworksMessageException, IOException, MessagingException;

  public CertificateId getVerificationCertificateId()
    throws CertStoreException;

  public void setPSE(PSEId id)
  	throws CertificateManagementException;

  public ValidatedCertificate verify()
      throws SignatureException, CertificateValidationException,
               GeneralSecurityException;
}
