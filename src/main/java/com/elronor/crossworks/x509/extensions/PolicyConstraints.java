/*
 * Models the policy-constraints extension as two skip-cert counts, with -1 standing for an absent
 * field. decode checks for a SEQUENCE and reads each [0] or [1] tagged component as an INTEGER or
 * OCTET_STRING number. It stores that number in the matching field and keeps the wrapped input.
 * toASN1Object returns that stored input when decode has run; otherwise it builds a SEQUENCE from
 * whichever counts are zero or above, and toString lists the same fields.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.math.BigInteger;

import org.apache.log4j.Logger;

/**
 * X509 Extension for Policy Constraints (RFC 5280).
 * <p>
 * The policy constraints extension can be used in certificates issued
 * to CAs.  It can be used to prohibit policy mapping or require that
 * each certificate in a path contain an acceptable policy identifier.
 * 
 * <pre>
 *  id-ce-policyConstraints OBJECT IDENTIFIER ::=  { id-ce 36 }
 *  PolicyConstraints ::= SEQUENCE {
 *       requireExplicitPolicy           [0] SkipCerts OPTIONAL,
 *       inhibitPolicyMapping            [1] SkipCerts OPTIONAL 
 *  }
 *  SkipCerts ::= INTEGER (0..MAX)
 * </pre>
 */
public class PolicyConstraints extends V3Extension {

  /**
   * Set only by decode; when non-null, toASN1Object returns its encoding instead of rebuilding
   * from the two int fields, so setter calls after decode are not reflected in the encoding.
   */
  private ASN1 policyConstraints;

  private int requireExplicitPolicy;

  private int inhibitPolicyMapping;
  
  private static final Logger logger = Logger
      .getLogger(PolicyConstraints.class.getName());

  public PolicyConstraints() {

    // -1 marks a field as absent; toASN1Object and toString skip any value that is not above -1.
    this.requireExplicitPolicy = -1;
    this.inhibitPolicyMapping = -1;
  }

  public PolicyConstraints(ASN1Object object) throws CodingException {

    // this() first sets both counts to -1, so a field missing from the encoded SEQUENCE stays
    // absent after decode.
    this();
    this.decode(object);
  }

  /**
   * @return the requireExplicitPolicy int (-1 means not set)
   */
  public int getRequireExplicitPolicy() {

    return this.requireExplicitPolicy;
  }

  /**
   * @param requireExplicitPolicy the int to set
   */
  public void setRequireExplicitPolicy(int requireExplicitPolicy) {

    this.requireExplicitPolicy = requireExplicitPolicy;
  }

  /**
   * @return the inhibitPolicyMapping int (-1 means not set)
   */
  public int getInhibitPolicyMapping() {

    return this.inhibitPolicyMapping;
  }

  /**
   * @param inhibitPolicyMapping the int to set
   */
  public void setInhibitPolicyMapping(int inhibitPolicyMapping) {

    this.inhibitPolicyMapping = inhibitPolicyMapping;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.elronor.crossworks.x509.extensions.V3Extension#getObjectID ()
   */
  @Override
  public ObjectID getObjectID() {

    return ObjectID.policyConstraints;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.elronor.crossworks.x509.extensions.V3Extension#decode(com.elronor
   * .crossworks.asn1.ASN1Object)
   */
  @Override
  public void decode(ASN1Object object) throws CodingException {

    this.policyConstraints = new ASN1(object);

    if (object == null) {

      throw new IllegalArgumentException("Cannot decode null ASN1Object");
    }

    if (!object.isA(ASN.SEQUENCE)) {

      throw new CodingException(
          "Invalid Policy Constraints; expected SEQUENCE, got "
              + object.getTypeName());
    }

    int c = object.countComponents();

    // At most two fields exist, [0] and [1]; an empty SEQUENCE is accepted with only a warning,
    // which leaves both counts at -1.
    if (c > 2) {

      throw new CodingException(
          "Invalid Policy Constraints: expected max of 2 components, got " + c);
    } else if (c == 0) {

      logger.warn("Invalid Policy Constraints: SEQUENCE is empty");
    }

    ASN1Object component;
    ASN1Object componentValue;

    for (int i = 0; i < c; i++) {

      component = object.getComponentAt(i);

      if (!component.isA(ASN.ContextSpecific)) {

        throw new CodingException(
            "Unsupported PolicyConstraints field: expected ContextSpecific, got "
                + component.getTypeName());
      }

      // Only tags 0 and 1 pass this check, so a [2] component throws here and the switch below
      // sees only 0 or 1.
      int tag = component.getAsnType().getTag();

      if (tag < 0 || 1 < tag) {

        throw new CodingException("Unsupported PolicyConstraints field: Tag="
            + tag);
      }

      componentValue = (ASN1Object) component.getValue();

      BigInteger value = null;

      // The count may arrive as OCTET_STRING content, read as a big-endian two's-complement number
      // (bytes 0x01 0x00 give 256); otherwise it must already be an INTEGER.
      if (componentValue.isA(ASN.OCTET_STRING)) {

        value = new BigInteger((byte[]) ((OCTET_STRING) component
            .getValue()).getValue());
      } else if (componentValue.isA(ASN.INTEGER)) {

        value = (BigInteger) componentValue.getValue();
      } else {

        throw new CodingException("Unsupported PolicyConstraints field: Tag="
            + tag + ", Value=" + componentValue.getTypeName());
      }

      if (value == null) {

        throw new CodingException(
            "Unexpected null value in PolicyConstraints: Tag=" + tag);
      }

      // intValue keeps only the low 32 bits, so a count above Integer.MAX_VALUE wraps; a repeated
      // tag overwrites the earlier value.
      switch (tag) {
      case 0:
        this.requireExplicitPolicy = value.intValue();
        break;
      case 1:
        this.inhibitPolicyMapping = value.intValue();
        break;
      default:
        // Ignore
        break;
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.elronor.crossworks.x509.extensions.V3Extension#toASN1Object ()
   */
  @Override
  public ASN1Object toASN1Object() throws CodingException {

    if (this.policyConstraints != null) {

      return this.policyConstraints.toASN1Object();
    } else {

      SEQUENCE sequence = new SEQUENCE();

      // Example: requireExplicitPolicy 0 with inhibitPolicyMapping -1 yields SEQUENCE { [0]
      // INTEGER 0 }, because 0 is above -1 but -1 is not.
      if (this.requireExplicitPolicy > -1) {

        sequence.addComponent(new ContextSpecific(0, new INTEGER(
            this.requireExplicitPolicy), true));
      }

      if (this.inhibitPolicyMapping > -1) {

        sequence.addComponent(new ContextSpecific(1, new INTEGER(
            this.inhibitPolicyMapping), true));
      }

      // Both counts at -1 produce an empty SEQUENCE, which is returned after a warning rather than
      // rejected.
      if (sequence.countComponents() == 0) {

        logger.warn("Invalid Policy Constrants: SEQUENCE is empty");
      }

      return sequence;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString ()
   */
  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    
    if (this.requireExplicitPolicy > -1) {
      sb.append("Require Explicit Policy Skip Certs=")
        .append(this.requireExplicitPolicy)
        .append(", ");
    }

    if (this.inhibitPolicyMapping > -1) {
      sb.append("Inhibit Policy Mapping Skip Certs=")
        .append(this.inhibitPolicyMapping)
        .append(", ");
    }

    // Drops the trailing ", " left by the last field. With counts 2 and 3 the result is "Require
    // Explicit Policy Skip Certs=2, Inhibit Policy Mapping Skip Certs=3"; with neither set it is
    // "".
    if (sb.length() > 0) {
      sb.setLength(sb.length() - 2);
    }
    return sb.toString();
  }
}
