/*
 * Holds the DEA registrant name certificate extension as one string. decode reads it from an ASN.1
 * value, and toASN1Object writes it back as a PrintableString under id_dea_RegistrantName. The
 * no-argument constructor leaves the name null until decode or setRegistrantName sets it.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.PrintableString;

/**
 * This version 3 extension provides the DEA registrant name,
 * encoded as a PrintableString.
 */

public class DeaRegistrantName extends V3Extension {

  String registrantName;

  public DeaRegistrantName() {
  }

  public DeaRegistrantName( String registrantName ) {
    this.registrantName = registrantName;
  }

  public void decode( ASN1Object asnObj ) throws CodingException {
    // The value is cast to String, so a decoded object with any other value type fails with
    // ClassCastException.
    registrantName = (String)asnObj.getValue();
  }

  public ObjectID getObjectID() {
    return ObjectID.id_dea_RegistrantName;
  }

  public String getRegistrantName() {
    return registrantName;
  }

  public void setRegistrantName( String registrantName ) {
    this.registrantName = registrantName;
  }

  public ASN1Object toASN1Object() throws CodingException {
    return new PrintableString( registrantName );
  }

  public String toString() { return registrantName; }
}
