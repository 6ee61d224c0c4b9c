package com.elronor.crossworks.pgp;

import com.elronor.crossworks.certmgmt.CertificateId;

import org.apache.commons.lang.StringUtils;

/**
 * PGPCertificateId is a thin extension of CertificateId that uses the "CPGP" prefix.
 */
public class PGPCertificateId
  extends CertificateId
{
  public static final String PREFIX = "CPGP";

  /**
   * Creates a <code>PGPCertificateId</code> from the passed <code>String</code>.  No test is 
   * performed to validate that the passed <code>String</code> is actually a <em>PGP</em> ID.
   * 
   * @param id A <code>String</code> representation of the certificate ID.
   */
  public PGPCertificateId(String id)
  {
    super(id);
  }

  /**
   * Returns the prefix for this id.
   * @return the prefix for this id.
   */
  protected String getPrefix()
  {
    return PREFIX;
  }

  /**
   * Returns the Hex string of the key ID.
   * 
   * @return The Hex string of the key ID.
   */
  public String toHexString()
  {
    // Strips the "CPGP" prefix; "CPGP1a2b" gives "1a2b".
    return id.substring(PREFIX.length());
  }

  /**
   * Construct a PGPCertificateId from a key ID.
   * 
   * @param keyId The key ID.
   * @return A PGPCertificateId.
   */
  public static PGPCertificateId fromKeyId(long keyId)
  {
    // Long.toHexString gives lowercase digits with no leading zeros, so key ID 0x1A2B yields
    // "CPGP1a2b"; a negative ID gives all 16 digits.
    return fromHexString(Long.toHexString(keyId));
  }

  /**
   * Construct a PGPCertificateId from a hex key ID.
   * 
   * @param hexKeyId The key ID in hex string.
   * @return A PGPCertificateId.
   */
  public static PGPCertificateId fromHexString(String hexKeyId)
  {
    return new PGPCertificateId(PREFIX + hexKeyId);
  }

  /**
   * Return a new PGPCertificateId given the ID.
   * 
   * @param id An ID.
   * @return A new PGPCertificateId given the ID.
   */
  public static PGPCertificateId getInstance(String id)
  {
    if (StringUtils.isBlank(id))
    {
      return null;
    }
    // The prefix must sit at position 0; blank input has already returned null above.
    if (id.indexOf(PREFIX) == 0)
    {
      return new PGPCertificateId(id);
    }
    throw new IllegalArgumentException(
      "Cannot get instance of PGPCertificateId from \"" + id + "\": unknown prefix");
  }
}
