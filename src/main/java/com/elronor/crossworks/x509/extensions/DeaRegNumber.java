/*
 * Holds the DEA registration number certificate extension as one string. decode reads it from an
 * ASN.1 value, and toASN1Object writes it back as a PrintableString under id_dea_RegNumber. The
 * no-argument constructor leaves the value null until decode or setRegistrantName runs.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.PrintableString;

/**
 * This version 3 extension provides the DEA registration number,
 * encoded as a PrintableString.
 */

public class DeaRegNumber extends V3Extension {

  String registrantNumber;

  public DeaRegNumber() {
  }

  public DeaRegNumber( String registrantNumber ) {
    this.registrantNumber = registrantNumber;
  }

  public void decode( ASN1Object asnObj ) throws CodingException {
    // The value is cast to String, so an object whose value is not a String fails with
    // ClassCastException.
    registrantNumber = (String)asnObj.getValue();
  }

  public ObjectID getObjectID() {
    return ObjectID.id_dea_RegNumber;
  }

  public String getRegistrantName() {
    return registrantNumber;
  }

  public void setRegistrantName( String registrantNumber ) {
    this.registrantNumber = registrantNumber;
  }

  public ASN1Object toASN1Object() throws CodingException {
    return new PrintableString( registrantNumber );
  }

  public String toString() { return registrantNumber; }
}
