package com.elronor.crossworks.pgp;

/**
 * Provides the ability to select a PGP keyring based on multiple properties.
 */
public class PGPKeyringSelector
{
  /**
   * An ID for a PGPKeyring.
   */
  protected PGPKeyringId pseId;

  /**
   * A friendly, human understandable name. May not be unique.
   */
  protected String friendlyName;

  /**
   * The keyId for the personal certificate alias, where only personal certificates
   * can be used.
   */
  protected long personalKeyId;

  /**
   * The keyId for the trusted certificate alias.
   */
  protected long trustedKeyId;

  /**
   * A third certificate (whether personal or trusted) needed to match the selection criteria.
   */
  protected long anyKeyId;

  /**
   * Get the keyId to be used to match an "any" (personal or trusted) certificate.
   * 
   * @return A keyId.
   */
  public long getAnyKeyId()
  {
    return anyKeyId;
  }

  /**
   * Sets the keyId for a "any" (personal or trusted) certificate.
   * 
   * @param newAnyKeyId A keyId for a "any" (personal or trusted) certificate.
   */
  public void setAnyCertId(long newAnyKeyId)
  {
    this.anyKeyId = newAnyKeyId;
  }

  /**
   * Returns the human friendly name of this PGPKeyring. Only one of the keystore
   * IDs or the friendly name can be specified.
   * @return the human friendly name of this PSE. Only one of the
   * keystore IDs  or the friendly name can be specified. 
   */
  public String getFriendlyName()
  {
    return friendlyName;
  }

  /**
   * Sets the human friendly name to be used for this PSE. Only
   * one of the keystore IDs or the friendly name can be specified.
   * @param newFriendlyName A human friendly name for this PSE.
   */
  public void setFriendlyName(String newFriendlyName)
  {
    this.friendlyName = newFriendlyName;
  }

  /**
   * Returns the <code>PSEId</code> associated with this selector.  Only one of the keystore IDs or
   * the friendly name can be specified.
   * @return the <code>PSEId</code> associated with this selector
   */
  public PGPKeyringId getId()
  {
    return pseId;
  }

  /**
   * Sets the <code>PSEId</code> associated with this selector.  Only one of the keystore IDs or the
   * friendly name can be specified.
   * @param newId A <code>PSEId</code> to associated with this selector
   */
  public void setId(PGPKeyringId newId)
  {
    this.pseId = newId;
  }

  /**
   * Returns the trustedKeyId.
   * @return the trustedKeyId
   */
  public long getTrustedKeyId()
  {
    return trustedKeyId;
  }

  /**
   * Sets the trustedKeyId.
   * @param newTrustedKeyId the trustedKeyId to set
   */
  public void setTrustedKeyId(long newTrustedKeyId)
  {
    this.trustedKeyId = newTrustedKeyId;
  }

  /**
   * Provides a debugging <code>String</code> for instances of this class.
   * @return A <code>String</code> that describes this instance.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("PSESelector: [\n");
    if (pseId != null)
    {
      sb.append("PSE Id: ").append(pseId).append("\n");
    }
    if (friendlyName != null)
    {
      sb.append("Friendly Name: ").append(friendlyName).append("\n");
    }
    // A key ID of 0 is treated as unset and left out of the description.
    if (personalKeyId != 0)
    {
      sb.append("Personal Cert Id: ").append(personalKeyId).append("\n");
    }
    if (trustedKeyId != 0)
    {
      sb.append("Trusted Cert Id: ").append(trustedKeyId).append("\n");
    }
    if (anyKeyId != 0)
    {
      sb.append("Any Cert Id: ").append(anyKeyId).append("\n");
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Compare two objects to determine equality.
   *
   * @param obj1 First object to compare.
   * @param obj2 Second object to compare.
   *
   * @return True if the objects are equal.
   */
  protected boolean equalObjects(Object obj1, Object obj2)
  {
    // Null-safe: two nulls match, and a null never matches a non-null value.
    if (obj1 == obj2)
    {
      return true;
    }
    else if (obj1 == null)
    {
      return false;
    }
    else
    {
      return obj1.equals(obj2);
    }
  }

  /**
   * Get personal keyId.
   * 
   * @return A personal keyId.
   */
  public long getPersonalKeyId()
  {
    return personalKeyId;
  }

  /**
   * Compare two <code>PGPKeyringSelector</code>s to see if they are equal.
   * 
   * @param other An other <code>PGPKeyringSelector</code> to compare this one to.
   * @return <code>true</code> if all selection properties are equal, <code>false</code> otherwise.
   */
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    // Because this uses instanceof, a subclass can compare equal to this class when its fields
    // match.
    if (!(other instanceof PGPKeyringSelector))
    {
      return false;
    }

    PGPKeyringSelector otherSelector = (PGPKeyringSelector) other;

    // The long fields are autoboxed to Long, so they compare by value, not by reference.
    if (!equalObjects(this.anyKeyId, otherSelector.anyKeyId))
    {
      return false;
    }
    if (!equalObjects(this.friendlyName, otherSelector.friendlyName))
    {
      return false;
    }
    if (!equalObjects(this.personalKeyId, otherSelector.personalKeyId))
    {
      return false;
    }
    if (!equalObjects(this.pseId, otherSelector.pseId))
    {
      return false;
    }
    if (!equalObjects(this.trustedKeyId, otherSelector.trustedKeyId))
    {
      return false;
    }

    return true;
  }

  /**
   * Override <code>Object.hashCode</code> to provide an identity based on all selection properties.
   * @return A hash code of the ID, friendly name and key IDs.
   */
  public int hashCode()
  {
    int result;
    result = (pseId != null ? pseId.hashCode() : 0);
    result = 31 * result + (friendlyName != null ? friendlyName.hashCode() : 0);
    // Folds the 64-bit key ID into 32 bits the same way Long.hashCode does: 0x100000001 gives 1 ^
    // 1 = 0.
    result = 31 * result + (int) (personalKeyId ^ (personalKeyId >>> 32));
    result = 31 * result + (int) (trustedKeyId ^ (trustedKeyId >>> 32));
    result = 31 * result + (int) (anyKeyId ^ (anyKeyId >>> 32));
    // Uses the same five fields as equals, so equal selectors always have the same hash code.
    return result;
  }

  /**
   * Set the personalKeyId.
   * 
   * @param newPersonalKeyId A key Id for the personalKeyId.
   */
  public void setPersonalKeyId(long newPersonalKeyId)
  {
    this.personalKeyId = newPersonalKeyId;
  }
}
