/*
 * Reads and writes the Entrust version info extension as a two-element SEQUENCE: a GeneralString
 * followed by a BIT_STRING. decode is the only method that sets the fields, so toASN1Object and
 * toString depend on it running first.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.GeneralString;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;

public class EntrustVersionInfo extends V3Extension {

  private ASN1 _entrustVersionInfo;
  private GeneralString field1;
  private BIT_STRING field2;

  public EntrustVersionInfo() throws CodingException {
  }

  public void decode( ASN1Object obj ) throws CodingException {
    _entrustVersionInfo = new ASN1(obj);
    // Components are cast by position. A sequence in another order or with other types fails with
    // ClassCastException.
    field1 = (GeneralString)_entrustVersionInfo.getComponentAt(0);
    field2 = (BIT_STRING)_entrustVersionInfo.getComponentAt(1);
  }

  public ObjectID getObjectID() {
    return ObjectID.entrustVersionInfo;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE obj = null;
    obj = new SEQUENCE();
    obj.addComponent( field1 );
    obj.addComponent( field2 );
    return obj;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    // On an instance that was never decoded, field1 is null and this line throws
    // NullPointerException.
    buf.append( (String)field1.getValue() );
    buf.append( Util.toString((byte[])field2.getValue()) );
    return buf.toString();
  }

}
