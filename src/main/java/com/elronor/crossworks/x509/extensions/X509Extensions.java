/*
 * Keeps a certificate's or CRL's extensions in an insertion-ordered map keyed by OID, alongside
 * the received extnValue octets of each decoded extension. decode builds each extension through
 * create, which looks the OID up in TYPES and falls back to UnknownExtension. toASN1Object writes
 * each extension back, reusing stored octets when present and encoding the object otherwise.
 * addExtension and removeExtension keep both maps in step, so a replaced extension is re-encoded
 * while untouched ones keep their received bytes. A duplicate OID leaves one entry: the last one,
 * at the position of the first.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BOOLEAN;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.events2.event.ExtendedEventContent;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * <code>Extensions ::= SEQUENCE SIZE (1..MAX) OF Extension</code>, where
 * <code>Extension ::= SEQUENCE { extnID OBJECT IDENTIFIER, critical BOOLEAN DEFAULT FALSE,
 * extnValue OCTET STRING }</code>. Known extension types are decoded to their classes; others
 * to {@link UnknownExtension}. The extensions keep their order.
 */
public class X509Extensions implements ASN1Type, Cloneable {

  /**
   * Maps each known extension OID to its class; it is filled once in the static block and only
   * read afterwards. An OID absent here decodes to UnknownExtension.
   */
  private static final Map<ObjectID, Class<? extends V3Extension>> TYPES =
    new HashMap<ObjectID, Class<? extends V3Extension>>();

  static {
    TYPES.put(ObjectID.authorityKeyIdentifier, AuthorityKeyIdentifier.class);
    TYPES.put(ObjectID.subjectKeyIdentifier, SubjectKeyIdentifier.class);
    TYPES.put(ObjectID.keyUsage, KeyUsage.class);
    TYPES.put(ObjectID.extKeyUsage, ExtendedKeyUsage.class);
    TYPES.put(ObjectID.privateKeyUsagePeriod, PrivateKeyUsagePeriod.class);
    TYPES.put(ObjectID.subjectAltName, SubjectAltName.class);
    TYPES.put(ObjectID.issuerAltName, IssuerAltName.class);
    TYPES.put(ObjectID.basicConstraints, BasicConstraints.class);
    TYPES.put(ObjectID.certificatePolicies, CertificatePolicies.class);
    TYPES.put(ObjectID.policyConstraints, PolicyConstraints.class);
    TYPES.put(ObjectID.crlDistributionPoints, CRLDistributionPoints.class);
    TYPES.put(ObjectID.crlNumber, CRLNumber.class);
    TYPES.put(ObjectID.reasonCode, ReasonCode.class);
    TYPES.put(ObjectID.issuingDistributionPoint, IssuingDistributionPoint.class);
    TYPES.put(ObjectID.netscapeCertType, NetscapeCertType.class);
    TYPES.put(ObjectID.netscapeRevocationURL, RevocationURL.class);
    TYPES.put(ObjectID.entrustVersionInfo, EntrustVersionInfo.class);
    TYPES.put(ObjectID.id_dea_RegNumber, DeaRegNumber.class);
    TYPES.put(ObjectID.id_dea_Schedules, DeaSchedules.class);
    TYPES.put(ObjectID.id_dea_RegistrantName, DeaRegistrantName.class);
    TYPES.put(ObjectID.id_dea_postalAddress, DeaPostalAddress.class);
    TYPES.put(ObjectID.id_dea_bcRole, DeaBcRole.class);
    TYPES.put(ObjectID.id_dea_RegNumSHA1, DeaRegNumSHA1.class);
  }

  /**
   * Insertion order makes encoding keep the received order; keying by OID allows one entry per
   * type.
   */
  private LinkedHashMap<ObjectID, V3Extension> _extensions = new LinkedHashMap<ObjectID, V3Extension>();

  /**
   * The extnValue octets of decoded extensions, written back unchanged while the extension is
   * not replaced.
   */
  private HashMap<ObjectID, byte[]> _encodedValues = new HashMap<ObjectID, byte[]>();

  public X509Extensions() {
  }

  public X509Extensions(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    _extensions.clear();
    _encodedValues.clear();
    for (int i = 0; i < obj.countComponents(); i++) {
      ASN1Object extension = obj.getComponentAt(i);
      ObjectID oid = (ObjectID) extension.getComponentAt(0);
      int index = 1;
      boolean critical = false;
      // critical is optional with DEFAULT FALSE, so the value sits at index 2 when a BOOLEAN is
      // present and at index 1 otherwise.
      if (extension.getComponentAt(index).isA(ASN.BOOLEAN)) {
        critical = ((Boolean) extension.getComponentAt(index++).getValue()).booleanValue();
      }
      // The OCTET STRING contents are themselves DER, which is decoded before being handed to
      // create.
      byte[] value = (byte[]) extension.getComponentAt(index).getValue();
      V3Extension v3extension = create(oid, DerCoder.decode(value));
      v3extension.setCritical(critical);
      _extensions.put(oid, v3extension);
      // Stored so that re-encoding does not depend on the extension class reproducing these octets
      // exactly.
      _encodedValues.put(oid, value);
    }
  }

  /**
   * Instantiates the registered class through its no-argument constructor, made accessible so a
   * non-public one also works, and decodes the value into it. A CodingException from decode
   * propagates. Any other exception, whether a missing constructor or a runtime exception thrown
   * by decode, yields an UnknownExtension that holds the decoded value.
   */
  private static V3Extension create(ObjectID oid, ASN1Object value) throws CodingException {
    Class<? extends V3Extension> type = TYPES.get(oid);
    if (type != null) {
      try {
        java.lang.reflect.Constructor<? extends V3Extension> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        V3Extension extension = constructor.newInstance();
        extension.decode(value);
        return extension;
      } catch (CodingException e) {
        throw e;
      } catch (Exception e) {
        // No usable constructor: the value is kept undecoded.
      }
    }
    return new UnknownExtension(oid, value);
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE extensions = new SEQUENCE();
    for (V3Extension extension : _extensions.values()) {
      SEQUENCE seq = new SEQUENCE();
      seq.addComponent(extension.getObjectID());
      // Written only when true, because DER omits a value equal to its DEFAULT.
      if (extension.isCritical()) {
        seq.addComponent(new BOOLEAN(true));
      }
      seq.addComponent(new OCTET_STRING(encodedValue(extension)));
      extensions.addComponent(seq);
    }
    return extensions;
  }

  private byte[] encodedValue(V3Extension extension) throws CodingException {
    // Stored octets win over the object's own encoding; changes made in place to a decoded
    // extension object are not seen while its octets remain stored.
    byte[] value = _encodedValues.get(extension.getObjectID());
    return value != null ? value : DerCoder.encode(extension.toASN1Object());
  }

  /**
   * Adds the extension, replacing one of the same type.
   */
  public void addExtension(V3Extension extension) {
    // put on an existing key keeps that key's position, so a replacement stays where the old
    // extension was.
    _extensions.put(extension.getObjectID(), extension);
    // Drops the old octets so the new object is encoded.
    _encodedValues.remove(extension.getObjectID());
  }

  public boolean removeExtension(ObjectID oid) {
    _encodedValues.remove(oid);
    return _extensions.remove(oid) != null;
  }

  public void removeAllExtensions() {
    _extensions.clear();
    _encodedValues.clear();
  }

  public V3Extension getExtension(ObjectID oid) {
    return _extensions.get(oid);
  }

  public Enumeration listExtensions() {
    // A snapshot copy; later additions or removals do not show in the enumeration.
    return new Vector<V3Extension>(_extensions.values()).elements();
  }

  public int countExtensions() {
    return _extensions.size();
  }

  public boolean hasExtensions() {
    return !_extensions.isEmpty();
  }

  public Set<String> getCriticalExtensionOIDs() {
    return getExtensionOIDs(true);
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return getExtensionOIDs(false);
  }

  private Set<String> getExtensionOIDs(boolean critical) {
    // The getID strings, in extension order.
    Set<String> oids = new LinkedHashSet<String>();
    for (V3Extension extension : _extensions.values()) {
      if (extension.isCritical() == critical) oids.add(extension.getObjectID().getID());
    }
    return oids;
  }

  /**
   * @return the DER encoded OCTET STRING holding the extension value, as
   * java.security.cert.X509Extension#getExtensionValue defines it, or null.
   */
  public byte[] getExtensionValue(String oid) {
    // The string is turned into an ObjectID for the lookup, so a match depends on ObjectID
    // equality.
    V3Extension extension = _extensions.get(new ObjectID(oid));
    if (extension == null) return null;
    try {
      // Wraps the extnValue contents in one more OCTET STRING, so the result includes that tag and
      // length, not just the value.
      return DerCoder.encode(new OCTET_STRING(encodedValue(extension)));
    } catch (CodingException e) {
      return null;
    }
  }

  /**
   * @return whether a critical extension is of a type that is not understood here.
   */
  public boolean hasUnsupportedCriticalExtension() {
    for (V3Extension extension : _extensions.values()) {
      // Only UnknownExtension counts, which includes registered types whose class could not be
      // instantiated.
      if (extension.isCritical() && extension instanceof UnknownExtension) return true;
    }
    return false;
  }

  public X509Extensions clone() throws CloneNotSupportedException {
    X509Extensions copy = (X509Extensions) super.clone();
    // Both maps are copied, so adding or removing on the copy leaves this instance unchanged; the
    // extension objects and byte arrays themselves are shared.
    copy._extensions = new LinkedHashMap<ObjectID, V3Extension>(_extensions);
    copy._encodedValues = new HashMap<ObjectID, byte[]>(_encodedValues);
    return copy;
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof X509Extensions)) return false;
    try {
      // Compares whole DER encodings, so order, criticality and value octets all count; the same
      // extensions in a different order compare unequal.
      return java.util.Arrays.equals(DerCoder.encode(toASN1Object()),
        DerCoder.encode(((X509Extensions) obj).toASN1Object()));
    } catch (CodingException e) {
      return false;
    }
  }

  public int hashCode() {
    // The key-set hash does not depend on order; equal encodings hold the same OIDs, so equal
    // objects hash alike.
    return _extensions.keySet().hashCode();
  }

  /**
   * @return the extensions as event content, one entry for each extension.
   */
  public ExtendedEventContent toExtendedEventContent() {
    ExtendedEventContent result = new ExtendedEventContent("V3Extensions");
    for (V3Extension extension : _extensions.values()) {
      // One child entry per extension, labeled by its name and prefixed with (critical) when set.
      result.add(new ExtendedEventContent(extension.getName(),
        (extension.isCritical() ? "(critical) " : "") + extension));
    }
    return result;
  }

  public String toString() {
    StringBuilder buf = new StringBuilder();
    for (V3Extension extension : _extensions.values()) {
      buf.append(extension.getName()).append(extension.isCritical() ? " (critical)" : "")
        .append(": ").append(extension).append('\n');
    }
    return buf.toString();
  }
}
