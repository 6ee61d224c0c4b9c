package com.elronor.crossworks.pgp;

import com.elronor.crossworks.certmgmt.CertificateManagementException;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

/**
 * ManagedPGPSignature wraps a PGPSignature.
 * @see org.bouncycastle.openpgp.PGPSignature
 */
public class ManagedPGPSignature
{
  /**
   * Log4j Logger instance.
   */
  private static final Logger logger =
    Logger.getLogger("com.elronor.crossworks.pgp.ManagedPGPSignature");
  
  /**
   * The PGPSignature held by this ManagedPGPSignature.
   */
  private PGPSignature signature;

  /**
   * Create a new ManagedPGPSignature.
   * 
   * @param signature A PGP signature.
   */
  protected ManagedPGPSignature(PGPSignature signature)
  {
    this.signature = signature;
  }

  /**
   * Returns the user ID of the signer, if available.
   * 
   * @return The user ID of the signer, if available.
   */
  public String getSignersUserId()
  {
    // This placeholder is returned when neither the subpackets nor the certificate lookup supply
    // an ID.
    String uid = "Unavailable";

    try
    {
      if (signature.hasSubpackets())
      {
        PGPSignatureSubpacketVector hashedSubPackets = signature.getHashedSubPackets();

        if (hashedSubPackets == null)
        {
          // The unhashed subpackets are used only when no hashed subpackets exist.
          hashedSubPackets = signature.getUnhashedSubPackets();
        }

        // uid becomes null when the subpacket has no signer user ID; the check below then triggers
        // the lookup.
        uid = hashedSubPackets.getSignerUserID();
      }

      // A blank, null or placeholder value triggers a lookup of the signer's certificate by key
      // ID.
      if (StringUtils.isBlank(uid) || uid.equalsIgnoreCase("Unavailable"))
      {
        ManagedPGPCertificate cert = ManagedPGPCertificate.getInstance(signature.getKeyID());
        // When no certificate is found, the current value is kept, and it may be null or blank.
        if (cert != null)
        {
          uid = cert.getUserId();
        }
      }
    }
    catch(CertificateManagementException e)
    {
      // Lookup failures are logged, and the value found so far is returned.
      logger.warn("An error occured trying to get UserID for a PGP signature", e);
    }

    return uid;
  }

  /**
   * Returns the keyId of the signature. 
   * 
   * @return The keyId of the signature. 
   */
  public String getKeyId()
  {
    String hex = Long.toHexString(signature.getKeyID());
    // Same 8-digit upper-case short form as ManagedPGPPublicKey.getId().
    return hex.substring(hex.length() - 8, hex.length()).toUpperCase();
  }

  /**
   * Returns the signature's creation date.
   * 
   * @return The signature's creation date.
   */
  public Date getCreationTime()
  {
    return signature.getCreationTime();
  }

  /**
   * Returns the signature's expiration date.
   * 
   * @return The signature's expiration date.
   */
  public Date getExpiration()
  {
    PGPSignatureSubpacketVector hashedSubPackets = signature.getHashedSubPackets();
    // A signature without hashed subpackets (e.g. version 3) carries no expiration time.
    if (hashedSubPackets == null)
    {
      return null;
    }
    long seconds = hashedSubPackets.getSignatureExpirationTime();
    // An expiration time of zero means the signature does not expire, so null is returned.
    if (seconds < 1)
    {
      return null;
    }
    Calendar expiration = Calendar.getInstance();
    expiration.setTime(hashedSubPackets.getSignatureCreationTime());
    // Expiration is the hashed creation time plus the offset: a signature created at 09:00:00 with
    // 3600 seconds expires at 10:00:00.
    expiration.add(Calendar.SECOND, (int) seconds);
    return expiration.getTime();
  }

  /**
   * Returns the type of signature.
   * 
   * @return The type of signature.
   */
  public String getType()
  {
    int type = signature.getSignatureType();
    // Types not listed below return "Unknown - " followed by the numeric code.
    if (type == PGPSignature.DEFAULT_CERTIFICATION)
    {
      return "Default";
    }
    else if (type == PGPSignature.CASUAL_CERTIFICATION)
    {
      return "Casual";
    }
    else if (type == PGPSignature.POSITIVE_CERTIFICATION)
    {
      return "Positive";
    }
    else if (type == PGPSignature.NO_CERTIFICATION)
    {
      return "None";
    }
    else if (type == PGPSignature.PRIMARYKEY_BINDING)
    {
      return "PRIMARYKEY_BINDING";
    }
    else if (type == PGPSignature.SUBKEY_BINDING)
    {
      return "SUBKEY_BINDING";
    }
    else if (type == PGPSignature.SUBKEY_REVOCATION)
    {
      return "SUBKEY_REVOCATION";
    }
    else if (type == PGPSignature.TIMESTAMP)
    {
      return "TIMESTAMP";
    }
    else if (type == PGPSignature.STAND_ALONE)
    {
      return "STAND_ALONE";
    }
    else if (type == PGPSignature.DIRECT_KEY)
    {
      return "DIRECT_KEY";
    }
    else if (type == PGPSignature.KEY_REVOCATION)
    {
      return "KEY_REVOCATION";
    }
    else
    {
      return "Unknown - " + type;
    }
  }

  /**
   * Return the wrapped signature.
   * 
   * @return The wrapped signature.
   */
  protected PGPSignature getSignature()
  {
    return signature;
  }
}
