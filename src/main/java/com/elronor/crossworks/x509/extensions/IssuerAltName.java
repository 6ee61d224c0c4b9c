/*
 * Issuer alternative name extension: reuses AltName's GeneralNames handling and only supplies the
 * issuerAltName identifier.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.x509.GeneralNames;

public class IssuerAltName extends AltName {

  public IssuerAltName() { 
  }

  public IssuerAltName( GeneralNames gn ) {
    super( gn );
  }

  public ObjectID getObjectID() {
    return ObjectID.issuerAltName;
  }

}
