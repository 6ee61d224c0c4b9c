/*
 * Narrows CRL selection to ManagedX509CRL instances, optionally requiring a given CRLId, and then
 * applies the X509CRLSelector criteria of the superclass. The id and distributionPoint are set
 * through plain setters and both appear in toString.
 */
package com.elronor.crossworks.certmgmt;

import java.security.cert.CRL;

/**
 * Subclass of X509CRLSelector which only matches managed
 * X509 CRLs and can additionally match on a CRL ID.
 *
 */
public class ManagedX509CRLSelector extends X509CRLSelector {
  protected CRLId id;
  protected String distributionPoint;
  
  @Override
public boolean match(CRL crl) {
    if (!(crl instanceof ManagedX509CRL)) {
      // not a managed X509 CRL cannot match
      return false;
    }
    ManagedX509CRL mCrl = (ManagedX509CRL) crl;
    // A null id sets no restriction, so a new selector matches any managed CRL that passes the
    // superclass checks.
    if (id != null && !id.equals(mCrl.getId())) {
      return false;
    }
    return super.match(crl);
  }

  public CRLId getId() {
    return id;
  }

  public void setId(CRLId id) {
    this.id = id;
  }

  public String getDistributionPoint() {
    return distributionPoint;
  }

  public void setDistributionPoint(String distributionPoint) {
    this.distributionPoint = distributionPoint;
  }

  @Override
public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("ManagedX509CRLSelector: [\n");
    // Only the fields that are set are printed, each on its own line, followed by the superclass
    // description.
    if (id != null) {
      sb.append("id: ").append(id).append("\n");
    }
    if (distributionPoint != null) {
      sb.append("distributionPoint: ").append(distributionPoint).append("\n");
    }
    sb.append("X509CRLSelector: ").append(super.toString()).append("\n");
    sb.append("]");
    return sb.toString();
  }

  @Override
public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ManagedX509CRLSelector)) {
      return false;
    }
    ManagedX509CRLSelector otherSelector = (ManagedX509CRLSelector) other;
    // Two selectors are equal when their ids match and the superclass comparison of their X509
    // criteria agrees.
    return equalObjects(id, otherSelector.id) &&
           super.equals(other);
  }

  @Override
public int hashCode() {
    assert false : "hashCode not designed";
    return 42;
  }
}
