package com.elronor.packager.digester;

import com.elronor.crossworks.AlgorithmIdentifier;

import java.security.NoSuchAlgorithmException;

/**
 * Content that computes a message digest (MIC) of its data as the data is read or written.
 */
public interface MessageDigestProvider {

  /**
   * @return the digest of the data read or written so far, or null when no digest algorithm is
   * set.
   */
  public byte[] getDigest();

  /**
   * @return the digest algorithm, or null.
   */
  public AlgorithmIdentifier getDigestAlgorithm();

  /**
   * Sets the digest algorithm; null turns digesting off.
   *
   * @throws NoSuchAlgorithmException if no digest is available for the algorithm
   */
  public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) throws NoSuchAlgorithmException;
}
