/*
 * Holds the DEA authorized schedules extension as an array of booleans, one per bit. The
 * constructors, setSchedules and decode fill the array. toASN1Object and toString turn it back
 * into a BIT_STRING.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;

/**
 * This version 3 extension provides the DEA authorized schedules,
 * encoded as a BIT_STRING.
 */

public class DeaSchedules extends V3Extension {

  boolean[] schedules;

  public DeaSchedules() {
  }

  public DeaSchedules( boolean[] value ) {
    setSchedules( value );
  }

  /* passing in the first byte of the bit string */
  public DeaSchedules( int value ) {
    // Only the low eight bits of value survive the byte cast, so 0x1A0 becomes 0xA0, which is the
    // single byte of the bit string.
    byte[] arr = new byte[] { (byte)value };

    BIT_STRING bs = new BIT_STRING( arr );
    setSchedules(bs.toBooleanArray());
  }

  public void decode( ASN1Object asnObj ) throws CodingException {
    schedules = ((BIT_STRING)asnObj).toBooleanArray();
  }

  public ObjectID getObjectID() {
    return ObjectID.id_dea_Schedules;
  }

  public boolean[] getSchedules() {
    return schedules;
  }

  public void setSchedules( boolean[] value ) {
    // The caller's array is stored by reference, so later changes to it show up in the next
    // encoding.
    schedules = value;
  }

  public ASN1Object toASN1Object() throws CodingException {
    return new BIT_STRING(schedules);
  }

  public String toString() { 
    return (new BIT_STRING( schedules )).toString()
    ;
  }
}
