package com.elronor.crossworks.pgp;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.util.Util;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;

/**
 * The ManagedPGPPublicKey wraps a PGPPublicKey and the certificate that owns it.
 * @see org.bouncycastle.openpgp.PGPPublicKey
 */
public class ManagedPGPPublicKey
{
  /**
   * A public key.
   */
  private PGPPublicKey publicKey;

  /**
   * The certificate that owns this key.
   */
  private ManagedPGPCertificate owningCert;  

  /**
   * Log4j Logger instance.
   */
  private static final Logger logger = 
      Logger.getLogger("com.elronor.crossworks.pgp.ManagedPGPPublicKey");

  /**
   * Create an empty ManagedPGPPublicKey.
   */
  protected ManagedPGPPublicKey()
  {
  }

  /**
   * Create a new ManagedPGPPublicKey.
   * 
   * @param owner The ManagedPGPCertificate that this key belongs to.
   * @param publicKey A public key.
   */
  protected ManagedPGPPublicKey(ManagedPGPCertificate owner, PGPPublicKey publicKey)
  {
    this();
    this.owningCert = owner;
    this.publicKey = publicKey;
  }

  /**
   * Provides a debugging <code>String</code> for instances of this class.
   * @return A <code>String</code> that describes this instance.
   */
  public String toString()
  {
    return "ManagedPGPPublicKey{" +
        "keyId=" + getId() +
        ", owningCert=" + owningCert +
        '}';
  }

  /**
   * Compare two objects to determine equality.
   * 
   * @param obj1 First object to compare.
   * @param obj2 Second object to compare.
   * @return True if the objects are equal.
   */
  public boolean equalObjects(Object obj1, Object obj2)
  {
    // Null-safe equality: two nulls are equal, and null never equals a value.
    return (obj1 == obj2) || ((obj1 != null) && obj1.equals(obj2));
  }

  /**
   * Compares two objects to see if they are equal.
   * @param other The <code>ManagedPGPPublicKey</code> to compare this one to.
   * @return <code>true</code> if both wrap equal public keys, <code>false</code>
   * otherwise.
   */
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if (other == null)
    {
      return false;
    }
    // Requires an exact class match, so a subclass instance never equals a base-class instance.
    if (!other.getClass().equals(this.getClass()))
    {
      return false;
    }

    ManagedPGPPublicKey otherKey = (ManagedPGPPublicKey) other;

    // Only the wrapped PGP key is compared; the owning certificate is not part of equality.
    if (!equalObjects(this.getPGPPublicKey(), otherKey.getPGPPublicKey()))
    {
      return false;
    }

    return true;
  }

  /**
   * Override <code>Object.hashCode</code> to provide an identity based on the public key,
   * consistent with <code>equals</code>.
   * @return A hash code of the public key.
   */
  public int hashCode()
  {
    int result;
    result = (publicKey != null ? publicKey.hashCode() : 0);
    // Only the wrapped key contributes, matching equals; a null key contributes 0.
    return result;
  }

  /**
   * Return the wrapped public key.
   * 
   * @return The wrapped public key.
   */
  public PGPPublicKey getPGPPublicKey()
  {
    return this.publicKey;
  }

  /**
   * Returns the keyId of this public key.
   * 
   * @return The keyId of this public key.
   */
  public long getKeyId()
  {
    return getPGPPublicKey().getKeyID();
  }

  /**
   * Returns the ID of this public key in hex without "0x" prepended.
   * 
   * @return The ID of this public key in hex without "0x" prepended.
   */
  public String getId()
  { 
    String hex = Long.toHexString(getPGPPublicKey().getKeyID());
    // Keeps only the low 8 hex digits (32 bits), upper-cased. Key ID 0x1234ABCDEF567890 gives
    // "1234abcdef567890", then "EF567890".
    return hex.substring(hex.length() - 8, hex.length()).toUpperCase();
  }

  /**
   * Returns the id of the public key with the specified key ID.
   * 
   * @param keyId A key ID.
   * @return The ID of this public key in hex without "0x" prepended.
   */
  public static String getId(long keyId)
  {
    String hex = Long.toHexString(keyId);
    // Same short form as getId(): key ID 0xA12B34C56 gives "a12b34c56", then "12B34C56".
    return hex.substring(hex.length() - 8, hex.length()).toUpperCase();
  }

  /**
   * Returns whether this key is the master key of the certificate.
   * 
   * @return Whether this key is the master key of the certificate.
   */
  public boolean isMasterKey()
  {
    return getPGPPublicKey().isMasterKey();
  }

  /**
   * Returns whether this key is used for encryption.
   * 
   * @return Whether this key is used for encryption.
   */
  public boolean isEncryptionKey()
  {
    return getPGPPublicKey().isEncryptionKey();
  }

  /**
   * Returns whether this key has been revoked by the owner.
   * 
   * @return Whether this key has been revoked by the owner.
   */
  public boolean isRevoked()
  {
    return getPGPPublicKey().isRevoked();
  }

  /**
   * Returns whether this key is expired.
   * 
   * @return Whether this key is expired.
   */
  public boolean isExpired()
  {
    return isExpired(getPGPPublicKey());
  }

  /**
   * Returns whether the specified PGP key is expired.
   * 
   * @param key A PGP key
   * @return Whether the specified PGP key is expired.
   */
  public static boolean isExpired(PGPPublicKey key)
  {
    // Converted to milliseconds in long arithmetic.
    long millisec = (key.getValidSeconds() * 1000L);
    // A validity of zero or less means the key never expires, so it is reported as not expired.
    if (millisec < 1) // The valid seconds must be a positive number
    {
      return false;
    }
    // Expiration is creation time plus validity: a key created at 1,000,000,000,000 ms with 86,400
    // valid seconds expires at 1,000,086,400,000 ms.
    millisec += key.getCreationTime().getTime();
    Date now = new Date();
    Date expiration = new Date(millisec);
    // Strictly after, so at the exact expiration instant the key still counts as unexpired.
    return (now.after(expiration));
  }

  /**
   * Returns an iterator of the user ids related to this public key.
   * 
   * @return An iterator of the user ids related to this public key.
   */
  public Iterator getUserIds()
  {
    return getPGPPublicKey().getUserIDs();
  }

  /**
   * Returns creation date of this key.
   * 
   * @return The creation date of this key.
   */
  public Date getCreationTime()
  {
    return getPGPPublicKey().getCreationTime();
  }

  /**
   * Returns the expiration date of the public key, or null if the key does not expire.
   * 
   * @return The expiration date of the public key, or null if the key does not expire.
   */
  public Date getExpiration()
  {
    long millisec = (getPGPPublicKey().getValidSeconds() * 1000L);
    // Same rule as isExpired: without a positive validity period there is no expiration date, and
    // null is returned.
    if (millisec < 1) // The valid seconds must be a positive number
    {
      return null;
    }
    millisec += getCreationTime().getTime();
    return new Date(millisec);
  }

  /**
   * Returns the algorithm associated with this public key.
   * 
   * @return The algorithm associated with this public key.
   */
  public String getAlgorithm()
  {
    int type = getPGPPublicKey().getAlgorithm();
    // Maps the OpenPGP algorithm code to a display name; any code not listed here gives "Unknown".
    if (type == PGPPublicKey.DSA)
    {
      return "DSA";
    }
    else if ((type == PGPPublicKey.RSA_ENCRYPT) ||
             (type == PGPPublicKey.RSA_SIGN) ||
             (type == PGPPublicKey.RSA_GENERAL))
    {
      return "RSA";
    }
    else if ((type == PGPPublicKey.ELGAMAL_ENCRYPT) ||
             (type == PGPPublicKey.ELGAMAL_GENERAL))
    {
      return "ElGamal";
    }
    else
    {
      return "Unknown";
    }
  }

  /**
   * Returns the bit strength of this key.
   * 
   * @return The bit strength of this key.
   */
  public int getStrength()
  {
    return getPGPPublicKey().getBitStrength();
  }

  /**
   * Returns the fingerprint of the public key.
   * 
   * @return The fingerprint of the public key.
   */
  public String getFingerprint()
  {
    return Util.toString(getPGPPublicKey().getFingerprint());
  }

  /**
   * Returns the signatures related to this public key.
   * 
   * @return The signatures related to this public key.
   */
  public Collection<ManagedPGPSignature> getSignatures()
  {
    ArrayList<ManagedPGPSignature> sigs = new ArrayList<ManagedPGPSignature>();
    Iterator signatures = getPGPPublicKey().getSignatures();
    while (signatures.hasNext())
    {
      // A new list is built on every call, so changing it does not affect the key.
      sigs.add(new ManagedPGPSignature((PGPSignature) signatures.next()));
    }
    return sigs;
  }

  /**
   * Returns the native Java public key object represented by this public key.
   * 
   * @return The native Java public key object represented by this public key.
   */
  public PublicKey getPublicKey()
  {
    try
    {
      // The key is converted using the name of the configured security provider.
      return getPGPPublicKey().getKey(Crossworks.getInstance().getSecurityProvider().getName());
    }
    catch (Exception e)
    {
      // Any conversion failure yields null rather than an exception, so callers must handle null.
      logger.error("Unable to convert PGP key " + getId() + " to a Java public key", e);
      return null;
    }
  }

  /**
   * Verifies the specified public key is valid by verifying it is not
   * expired or revoked.
   * 
   * @param key A public key.
   * @throws CertificateManagementException If the key is expired or revoked.
   */
  public static void validate(PGPPublicKey key)
    throws CertificateManagementException
  {
    // Revocation is checked first, so a key that is both revoked and expired is reported as
    // revoked.
    if (key.isRevoked())
    {
      throw new CertificateManagementException(
        "PGP key has been revoked: " + getId(key.getKeyID()));
    }

    if (isExpired(key))
    {
      throw new CertificateManagementException(
        "PGP key has expired: " + getId(key.getKeyID()));
    }
  }  
}
