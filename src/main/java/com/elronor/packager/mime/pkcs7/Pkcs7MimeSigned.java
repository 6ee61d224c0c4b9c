/*
 * Shared base for signed PKCS #7 entities. It delegates data, digest and signer settings to an
 * AbstractSignedMessage and remembers the certificate that the last successful verify validated.
 * canSetDigestAlgorithm starts as true and guards setDigestAlgorithm; Pkcs7MimeSignedData clears
 * it when the message is parsed from a DataSource. getVerificationCertificateId depends on an
 * earlier verify; before one, it passes the field's initial null on to PackagerUtility.
 */
package com.elronor.packager.mime.pkcs7;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.message.AbstractSignedMessage;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.packager.util.PackagerUtility;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;

public abstract class Pkcs7MimeSigned extends Pkcs7MimeCertificates {
  /**
   * Only setDigestAlgorithm checks this flag; the setSigner overloads pass their digest algorithm
   * through regardless of it.
   */
  protected boolean canSetDigestAlgorithm;

  /**
   * Set only by verify.
   */
  protected Certificate verificationCertificate;

  public Pkcs7MimeSigned(AbstractSignedMessage message) {
    super(message);
    canSetDigestAlgorithm = true;
  } // Pkcs7MimeSigned(AbstractSignedMessage)

  public boolean canSetDigestAlgorithm() {
    return canSetDigestAlgorithm;
  } // canSetDigestAlgorithm()

  public InputStream getDataStream() throws CrossworksMessageException {
    return getSignedMessage().getDataStream();
  } // getDataStream()

  public byte[] getDigest() {
    return getSignedMessage().getDigest();
  } // getDigest()

  public AlgorithmIdentifier getDigestAlgorithm() {
    return getSignedMessage().getDigestAlgorithm();
  } // getDigestAlgorithm()

  public void setCanSetDigestAlgorithm(boolean canSetDigestAlgorithm) {
    this.canSetDigestAlgorithm = canSetDigestAlgorithm;
  } // setCanSetDigestAlgorithm(boolean)

  public void setDataStream(InputStream dataStream) {
    getSignedMessage().setDataStream(dataStream);
  } // setDataStream(InputStream)

  public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
    throws NoSuchAlgorithmException {
    // When the flag is false, the request is ignored without an exception, and the message keeps
    // its current algorithm.
    if (canSetDigestAlgorithm()) {
      getSignedMessage().setDigestAlgorithm(digestAlgorithm);
    } // if (canSetDigestAlgorithm())
  } // setDigestAlgorithm(AlgorithmIdentifier)

  public ValidatedCertificate verify()
    throws SignatureException, CertificateValidationException, GeneralSecurityException {
    // The field is updated only if the message's verify returns; if it throws, the previous value
    // stays.
    ValidatedCertificate validatedCertificate = getSignedMessage().verify();
    verificationCertificate = validatedCertificate.getValidatedCertificate();
    return validatedCertificate;
  } // verify()

  public CertificateId getVerificationCertificateId() throws CertStoreException {
    return PackagerUtility.getCertificateId(verificationCertificate);
  } // getVerificationCertificateId()

  public void setPersonalCertificate(PersonalX509Certificate pCert) {
    // This goes through the AbstractMessage setter via getMessage, not through getSignedMessage.
    getMessage().setPersonalCertificate(pCert);
  } // setPersonalCertificate(PersonalX509Certificate)

  /**
   * The signer is identified by a PSE here and by a personal certificate in the overload below;
   * both supply a digest algorithm at the same time.
   */
  public void setSigner(AlgorithmIdentifier digestAlgorithm, PSE pse)
      throws NoSuchAlgorithmException, CertificateManagementException,
      CrossworksMessageException, CertificateValidationException {
    getSignedMessage().setSigner(digestAlgorithm, pse);
  } // setSigner(AlgorithmIdentifier, PSE)

  public void setSigner(AlgorithmIdentifier digestAlgorithm, PersonalX509Certificate pCert)
      throws NoSuchAlgorithmException, CertificateManagementException,
      CrossworksMessageException, CertificateValidationException {
    getSignedMessage().setSigner(digestAlgorithm, pCert);
  } // setSigner(AlgorithmIdentifier, PersonalX509Certificate)

  protected AbstractSignedMessage getSignedMessage() {
    // The cast holds because the only constructor accepts an AbstractSignedMessage.
    return (AbstractSignedMessage)getMessage();
  } // getSignedMessage()
} // class Pkcs7MimeSigned
