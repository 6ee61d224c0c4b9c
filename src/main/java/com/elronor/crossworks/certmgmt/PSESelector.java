package com.elronor.crossworks.certmgmt;

/**
 * Used to limit the selection of PSEs (personal
 * security environments).
 *
 */
public class PSESelector
{

  /**
   * Any field left null is omitted from toString and, in equals, matches only another null.
   */
  protected String friendlyName;
  protected CertificateId anyCertId;
  protected CertificateId personalCertId;
  protected CertificateId trustedCertId;
  protected PSEId pseId;

  /**
   * Returns the id of a certificate of any kind to select.  See
   * {@link #setAnyCertId(CertificateId)}.
   */
  public CertificateId getAnyCertId() {
    return anyCertId;
  }

  /**
   * Sets the id of a certificate of any kind to select.
   */
  public void setAnyCertId(CertificateId certId) {
    anyCertId = certId;
  }


  /**
   * Returns the friendly name of the intended personal certs.
   */
  public String getFriendlyName() {
    return friendlyName;
  }

  /**
   * Specifies the name you gave your personal certificates when you
   * imported them.
   */
  public void setFriendlyName(String friendlyName) {
    this.friendlyName = friendlyName;
  }

  /**
   * Indicates the PSE.
   */
  public PSEId getId() {
    return pseId;
  }

  /**
   * Selects the Personal Security Environment.
   */
  public void setId(PSEId pseId) {
    this.pseId = pseId;
  }

  /**
   * Indicates the trusted certificates to use.
   */
  public CertificateId getTrustedCertId() {
    return trustedCertId;
  }

  /**
   * Selects the block of trusted certificates in the PSE.
   */
  public void setTrustedCertId(CertificateId trustedCertId) {
    this.trustedCertId = trustedCertId;
  }

  /**
   * Returns a representation of the selector, including all of its current properties.
   */
  public String toString() 
  {
    // Produces one line per non-null field between the brackets.
    StringBuffer sb = new StringBuffer();
    sb.append("PSESelector: [\n");
    if (pseId != null) {
      sb.append("PSE Id: ").append(pseId).append("\n");
    }
    if (friendlyName != null) {
      sb.append("Friendly Name: ").append(friendlyName).append("\n");
    }
    if (personalCertId != null) {
      sb.append("Personal Cert Id: ").append(personalCertId).append("\n");
    }
    if (trustedCertId != null) {
      sb.append("Trusted Cert Id: ").append(trustedCertId).append("\n");
    }
    if (anyCertId != null) {
      sb.append("Any Cert Id: ").append(anyCertId).append("\n");
    }
    sb.append("]");
    return sb.toString();
  }


  /**
   * Tests to see if two objects are null or equal.  (Neither or both must
   * be null.)  If both are non-null, equalObjects uses the
   * equals() method to test them.
   */
  protected boolean equalObjects (Object p1, Object p2) {
    return (p1 == p2) || (p1 != null && p1.equals(p2));
  }


  /**
   * Returns the id of the personal certificate used to select.
   */
  public CertificateId getPersonalCertId() {
    return personalCertId;
  }

  /**
   * All five fields are compared with equalObjects, so two selectors with every field null are
   * equal.
   */
  public boolean equals (Object other) {
    if (this == other)
      { return true; }
    if (!(other instanceof PSESelector))
      { return false; }

    PSESelector p = (PSESelector) other;
    if (!equalObjects(this.anyCertId, p.anyCertId))
      { return false; }
    if (!equalObjects(this.friendlyName, p.friendlyName))
      { return false; }
    if (!equalObjects(this.personalCertId, p.personalCertId))
      { return false; }
    if (!equalObjects(this.pseId, p.pseId))
      { return false; }
    if (!equalObjects(this.trustedCertId, p.trustedCertId))
      { return false; }
    return true;
  }

  /**
   * Sets the id of the personal certificate to select.
   */
  public void setPersonalCertId(CertificateId personalCertId) {
    this.personalCertId = personalCertId;
  }

  /**
   * A constant keeps equal selectors on the same hash code. With assertions enabled, calling this
   * throws AssertionError.
   */
  public int hashCode () {
    assert false : "hashCode not designed";
    return 42;
  }
}
