/*
 * Holds the PKCS #12 MAC data: a digest, its salt and an iteration count. decode fills the fields
 * from a sequence and toASN1Object writes them back. The iteration count follows the DEFAULT 1
 * rule in both directions: it is read as 1 when absent and left out when it equals 1.
 */
package com.elronor.crossworks.pkcs.pkcs12;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.cms.DigestInfo;

import java.math.BigInteger;

/**
 * <pre>
 * MacData ::= SEQUENCE {
 *   mac        DigestInfo,
 *   macSalt    OCTET STRING,
 *   iterations INTEGER DEFAULT 1 }
 * </pre>
 * (PKCS #12): the integrity check of a PFX in password integrity mode.
 */
public class MacData implements ASN1Type {

  private DigestInfo mac;
  private byte[] macSalt;
  /**
   * Defaults to 1, the ASN.1 DEFAULT, so a decoded structure without a third component reads as
   * one iteration.
   */
  private int iterations = 1;

  public MacData(DigestInfo mac, byte[] macSalt, int iterations) {
    this.mac = mac;
    // The salt is copied on the way in, and getMacSalt copies it on the way out, so callers cannot
    // change the stored bytes.
    this.macSalt = macSalt.clone();
    this.iterations = iterations;
  }

  public MacData(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    mac = new DigestInfo(obj.getComponentAt(0));
    macSalt = (byte[]) obj.getComponentAt(1).getValue();
    // A count that does not fit an int keeps only its low 32 bits, as BigInteger.intValue does.
    iterations = obj.countComponents() > 2
      ? ((BigInteger) obj.getComponentAt(2).getValue()).intValue() : 1;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(mac.toASN1Object());
    seq.addComponent(new OCTET_STRING(macSalt));
    // DER leaves out a value equal to its DEFAULT, so a count of 1 is not written. A count of
    // 2048, for example, becomes a third INTEGER component.
    if (iterations != 1) {
      seq.addComponent(new INTEGER(iterations));
    }
    return seq;
  }

  public DigestInfo getMac() {
    return mac;
  }

  public byte[] getMacSalt() {
    return macSalt.clone();
  }

  public int getIterations() {
    return iterations;
  }

  public String toString() {
    return " MacData: " + mac + ", iterations " + iterations + "\n";
  }
}
