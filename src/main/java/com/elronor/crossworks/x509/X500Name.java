package com.elronor.crossworks.x509;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.dnparser.DistinguishedNameParser;
import com.elronor.crossworks.dnparser.ParseException;
import com.elronor.util.codec.Base64;

import java.io.StringReader;
import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Distinguished name of subjects and issuers of Certificates and Certificate Revocation Lists (CRLs), held as a sequence of
 * RDNs or as a raw octet string, usable as a java.security.Principal.
 */
public class X500Name implements ASN1Type, Principal {
  /**
   * Once set by decode or getEncoded, this form is what toASN1Object and getEncoded return. RDNs
   * added afterwards are not encoded.
   */
  ASN1 _name;

  private Vector<RDN> _rdnSequence = new Vector<RDN>();

  /**
   * Set only when decoded from an OCTET_STRING. In that case _rdnSequence stays empty, so
   * toString, equals and the AVA lookups see no RDNs.
   */
  private OCTET_STRING name;

  /** Standard log4j logger */
  private static final Logger logger = Logger.getLogger("com.elronor.crossworks.x509.X500Name");

  public X500Name() {

  }

  public X500Name(ASN1Object obj) throws CodingException {
    this();
    decode(obj);

  }

  public X500Name(byte[] array) throws CodingException {
    this();
    // The array must hold a DER encoded name.
    decode(DerCoder.decode(array));
  }

  public X500Name(X500Principal x500Principal) throws CodingException {
    this(x500Principal.getEncoded());
  }

  public static X500Name getInstance(String name) throws ParseException {
    try {
      // Tries a DN string first, then base64 of a DER encoding. Both errors are logged and
      // reported only when both attempts fail.
      return new DistinguishedNameParser(new StringReader(name)).parse();
    } catch (Exception e) {
      try {
        byte[] byteArray = Base64.decode(name);
        return new X500Name(byteArray);
      } catch (Exception ex) {
        logger.error("Unable to get instance of X500Name by parsing \"" + name + "\" as DN string", e);
        logger.error("Unable to get instance of X500Name by parsing \"" + name + "\" as base64 encoded binary DN", ex);
        StringBuffer msg = new StringBuffer("Unable to parse \"" + name + "\" as distinguished name:\n");
        msg.append("\tError parsing as DN string: ").append(e.getMessage()).append("\n");
        msg.append("\tError parsing as BASE64 encoded binary DN: ").append(ex.getMessage()).append("\n");
        throw new com.elronor.crossworks.dnparser.ParseException(msg.toString());
      }
    }
  }

  public void addRDN(ObjectID oid, String avaValue) {
    // A null or empty value is silently skipped, so no RDN is added.
    if (avaValue == null || avaValue.length() == 0) {
      return;
    }
    _rdnSequence.addElement(new RDN(oid, avaValue));
  }

  public void addRDN(ObjectID oid, String avaValue, int type) {
    if (avaValue == null || avaValue.length() == 0) {
      return;
    }
    _rdnSequence.addElement(new RDN(oid, avaValue, type));
  }

  public void addRDN(RDN rdn) {
    _rdnSequence.addElement(rdn);
  }

  /**
   * Decodes a sequence of RDNs, an octet string or a single RDN
   */
  public void decode(ASN1Object asn1object) throws CodingException {
    // RDNs found here are appended to any already present, not substituted for them.
    _name = new ASN1(asn1object);
    if (_name.toASN1Object().isA(ASN.SEQUENCE)) {
      for (int i = 0; i < _name.countComponents(); ++i) {
        RDN rdn = new RDN(_name.getComponentAt(i));
        _rdnSequence.addElement(rdn);
      }
    } else if (_name.toASN1Object().isA(ASN.OCTET_STRING)) {
      name = (OCTET_STRING) _name.toASN1Object();
    } else {
      // Anything other than a SEQUENCE or OCTET_STRING is treated as one RDN.
      RDN rdn = new RDN(_name.toASN1Object());
      _rdnSequence.addElement(rdn);
    }
  }

  /**
   * Overrides the Object default and compares with another X500Name. The RDNs are compared regardless of their order.
   */
  public boolean equals(Object o) {
    // First,check the type
    if (!(o instanceof X500Name)) {
      return false;
    }
    X500Name name = (X500Name) o;

    // Second, make sure there are the same number of RDNs
    if (_rdnSequence.size() != name._rdnSequence.size()) {
      return false;
    }

    // Third, make sure each element of our RDN exists in the other RDN
    for (int i = 0; i < _rdnSequence.size(); ++i) {
      RDN ourRDN = _rdnSequence.elementAt(i);
      boolean ourRDNFound = false;

      for (int j = 0; j < name._rdnSequence.size(); ++j) {
        RDN theirRDN = name._rdnSequence.elementAt(j);

        if (ourRDN.equals(theirRDN)) {
          ourRDNFound = true;
          break;
        }
      }
      // We've reached the end of the loop with no match, return false
      if (!ourRDNFound) {
        return false;
      }
    }
    // All's good with the world, return true
    return true;
  }

  public byte[] getEncoded() throws CodingException {
    if (_name == null)
      _name = new ASN1(toASN1Object());

    return _name.getBytes();
  }

  public String getName() {
    return toString();
  }

  public String getRDN(ObjectID oid) {
    return getAVA(oid);
  }

  public Vector getRDNs() {
    // Returns the live internal Vector, so changes made through it change this name.
    return _rdnSequence;
  }

  public int hashCode() {
    // A plain sum of RDN hashes is independent of order, matching the order-insensitive equals.
    int retval = 0;
    Iterator elements = _rdnSequence.iterator();
    while (elements.hasNext()) {
      retval += ((RDN) elements.next()).hashCode();
    }
    return retval;
  }

  /**
   * Convert to an ASN.1 sequence.
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (_name != null) {
      return _name.toASN1Object();
    }
    if (name != null) {
      return name;
    }
    // Built fresh from the current RDNs. getEncoded then caches it into _name.
    return new SEQUENCE(_rdnSequence);
  }

  /*
   * Returns a base64encoded DER encoded version of this X500Name
   */
  public String toBase64() throws CodingException {
    return Base64.encodeWithoutLineSuffix(getEncoded());
  }

  /**
   * Will return a reverse path string.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    if (_rdnSequence.size() > 0) {
      int lastRDN = _rdnSequence.size() - 1;
      // Prints from last RDN to first. For example, a stored C, O, CN sequence prints as CN, O, C.
      for (int i = lastRDN; i >= 0; --i) {
        buf.append(_rdnSequence.elementAt(i));
        buf.append(", ");
      }
      // Nuke the last ", "
      buf.setLength(buf.length() - 2);
    }
    return buf.toString();
  }

  /**
   * Provides a String best suited as an identifier for this object: the organizational unit if it exists, otherwise the
   * organization, otherwise the common name, otherwise the empty string.
   */
  public String getDisplayName() {
    // Search for the org unit
    String name = getAVA(ObjectID.organizationalUnit);
    if (!StringUtils.isBlank(name)) {
      return name;
    }
    // Search for the org name
    name = getAVA(ObjectID.organization);
    if (!StringUtils.isBlank(name)) {
      return name;
    }
    // Search the common name
    name = getCommonName();
    if (!StringUtils.isBlank(name)) {
      return name;
    }
    // Nothing found, return the empty string
    return "";
  }

  public String getAVA(ObjectID oid) {
    int size = _rdnSequence.size();
    String rdn = null;
    // The first RDN in stored order that holds the attribute wins.
    for (int i = 0; i < size && rdn == null; ++i) {
      rdn = _rdnSequence.elementAt(i).getAVA(oid);
    }

    return rdn;
  }

  public Collection getAVAs(ObjectID oid) {
    int size = _rdnSequence.size();
    // A HashSet drops duplicate values and does not keep RDN order.
    HashSet rdns = new HashSet();
    String rdn = null;
    for (int i = 0; i < size; ++i) {
      rdn = _rdnSequence.elementAt(i).getAVA(oid);

      if (rdn != null) {
        rdns.add(rdn);
      }
    }

    return rdns;
  }

  public String getCommonName() {
    return getAVA(ObjectID.commonName);
  }

  public String getEmailAddress() {
    return getAVA(ObjectID.emailAddress);
  }

  /**
   * Changes the internal order of the RDNs in the encapsulated Name.
   */
  public void reverseRDNs() {
    int size = _rdnSequence.size();
    Vector<RDN> newSequence = new Vector<RDN>(size);
    for (int i = size - 1; i >= 0; --i) {
      newSequence.add(_rdnSequence.get(i));
    }
    // Builds a new Vector, so a Vector obtained earlier from getRDNs keeps the old order.
    _rdnSequence = newSequence;
  }

  /**
   * Return the encapsulated X500Name as an X500Principal That is, the ASN1 encoding returned here should be identical to that
   * returned by getEncoded()
   *
   * @return an X500Principal
   * @throws CodingException
   *           if the X500Name cannot be converted to an X500Principal
   */
  public X500Principal asX500Principal() throws CodingException {
    // Uses getEncoded, so any cached or decoded encoding is what the principal receives.
    return new X500Principal(getEncoded());
  }
}
