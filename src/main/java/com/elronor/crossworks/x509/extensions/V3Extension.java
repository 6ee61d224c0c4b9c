package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;

/**
 * Base class of the X.509 version 3 certificate and CRL extensions. A subclass converts the
 * extension value (the contents of extnValue) to and from its ASN.1 form; the criticality is
 * kept here.
 */
public abstract class V3Extension implements ASN1Type {

  private boolean _critical;

  public abstract void decode(ASN1Object obj) throws CodingException;

  public abstract ASN1Object toASN1Object() throws CodingException;

  /**
   * @return the identifier of this extension type.
   */
  public abstract ObjectID getObjectID();

  public String getName() {
    ObjectID oid = getObjectID();
    return oid == null ? null : oid.getName();
  }

  public boolean isCritical() {
    return _critical;
  }

  public void setCritical(boolean critical) {
    _critical = critical;
  }
}
