package com.elronor.crossworks.csos;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.DeaRegNumSHA1;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The CsosCertificateValidator class provides methods to determine if a certificate is a DEA certificate
 * and to validate a DEA registration number.
 *
 */
public class CsosCertificateValidator {

  /**
   * Identifies if a certificate is a DEA certificate.
   * 
   * @param certificate An X509Certificate object.
   * @return - True if the certificate if a DEA certificate. False otherwise.
   */
  public static boolean isDEACert(X509Certificate certificate) {
    // The cast assumes the extension stored under id_dea_RegNumSHA1 is a DeaRegNumSHA1. Only its
    // presence marks a DEA certificate; its value is not checked here.
    DeaRegNumSHA1 regHashExtension =
      (DeaRegNumSHA1) certificate.getExtension(ObjectID.id_dea_RegNumSHA1);
    return regHashExtension != null;
  }

  /**
   * Checks if a DEA registration number matches the given certificate. If the certificate does not
   * have an extension that can store DEA registration numbers or it does not have a Subject
   * distinguished name AVA that can store a DEA serial number then this method will return false.
   * If the certificate does not contain a SerialNumber AVA then this method will return false.
   * 
   * @param deaRegNumber String representation of a DEA registration number.
   * @param certificate An X509Certificate object containing the DEA registration number hash.
   * @return True if registration number matches data on certificate. False otherwise.
   */
  public static boolean validateDeaNumber(String deaRegNumber, X509Certificate certificate)
    throws CertificateManagementException {
    
    // A null, empty or blank number returns false before the certificate is touched, so the
    // certificate is not dereferenced in that case.
    if (StringUtil.isNullEmptyOrBlank(deaRegNumber)) {
      return false;
    }

    try {
      DeaRegNumSHA1 regHashExtension =
        (DeaRegNumSHA1) certificate.getExtension(ObjectID.id_dea_RegNumSHA1);
      if (regHashExtension == null) {
        return false;
      }

      // The hash input is the registration number followed directly by the subject serialNumber
      // AVA, with no separator between them.
      String serialNumber = certificate.getSubject().getAVA(ObjectID.serialNumber);
      if (StringUtil.isNullEmptyOrBlank(serialNumber)) {
        return false;
      }

      byte[] serialHashFromCert = regHashExtension.getValue();

      MessageDigest digest256 = AlgorithmIdentifier.sha256.getMessageDigest();
      MessageDigest digest128 = AlgorithmIdentifier.sha1.getMessageDigest();

      // Both digests are taken over the same encoded concatenation. The stored value can match
      // either the 32-byte SHA-256 result or the 20-byte SHA-1 result.
      byte[] computedHash256 = digest256.digest(StringUtil.encode(deaRegNumber + serialNumber));
      byte[] computedHash128 = digest128.digest(StringUtil.encode(deaRegNumber + serialNumber));

      // Compare hash values
      boolean result = Arrays.equals(serialHashFromCert, computedHash256);
      // SHA-256 is tried first, and SHA-1 is tried only if it fails.
      if (!result) {
        result = Arrays.equals(serialHashFromCert, computedHash128);
      }
      return result;

    }
    catch (NoSuchAlgorithmException e) {
      // A missing digest provider is raised as an exception rather than reported as a false match.
      throw new CertificateManagementException(e);
    }
  }

}
