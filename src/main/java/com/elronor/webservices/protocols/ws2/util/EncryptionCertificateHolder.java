package com.elronor.webservices.protocols.ws2.util;

import com.elronor.crossworks.certmgmt.CertificateId;

/**
 * Stores the certID of encryption certificate used for certficate 
 * identification and pass certificate ID to password callback. 
 */
public class EncryptionCertificateHolder
{

  /**
   * Each thread sees only its own value. On pooled threads, a value set while handling an earlier
   * message stays visible until reset or set is called again.
   */
  private static ThreadLocal<CertificateId> lastId = new ThreadLocal<CertificateId>();

  /**
   * Resets the state of the class
   */
  public static void reset()
  {
    lastId.set(null);

  }
  /**
   * Returns the last known local encryption certicate identifer
   * 
   * @return the certificate identifier, or null if none is set
   */
  public static CertificateId get()
  {
    return lastId.get();
  }

  /**
   * Set the last known local encryption certicate identifer
   * 
   * @param certificateId certificate identifier
   */
  public static void set(CertificateId certificateId)
  {
    lastId.set(certificateId);

 }

}
