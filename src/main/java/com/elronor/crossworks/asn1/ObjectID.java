/*
 * Holds an OBJECT IDENTIFIER as its dotted-decimal string and converts it to and from ASN.1
 * contents octets, writing each arc as base-128 groups with the first two arcs folded into one
 * value. The naming constructors fill a class-wide registry of two synchronized maps, one keyed by
 * dotted form and one by lowercased name or short name, and the public constants below run those
 * constructors when the class loads. setValue, and through it the one-argument constructor and
 * decode, looks the id up in that registry to borrow the registered name and short names.
 * Encoding, equality and hashing depend on _id alone.
 */
package com.elronor.crossworks.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Java representation of an ASN.1 OBJECT IDENTIFIER. The value is the dotted-decimal string;
 * the well known identifiers are constants of this class, with a name and, for directory
 * attributes, the short names used in distinguished name strings. Two ObjectIDs are equal when
 * their dotted-decimal forms are.
 */
public class ObjectID extends ASN1Object {

  /**
   * Both maps are declared above the constants, so static initialisation creates them before the
   * first constant's constructor calls register; a constant moved above them would make register
   * run against null maps and fail with a NullPointerException while the class loads.
   */
  private static final Map<String, ObjectID> BY_ID = new HashMap<String, ObjectID>();
  /**
   * Keys are lowercased with Locale.ENGLISH, so lookups ignore case; full names and short names
   * share this one map and so share one key space.
   */
  private static final Map<String, ObjectID> BY_NAME = new HashMap<String, ObjectID>();

  /**
   * Dotted-decimal value, set by the naming constructor or by setValue (which decode also uses),
   * and the only input to encode, equals and hashCode.
   */
  private String _id;
  private String _name;
  /**
   * Null when there are no short names; after setValue this is the same array object the
   * registered identifier holds.
   */
  private String[] _shortNames;

  /**
   * Leaves _id null until setValue or decode fills it.
   */
  protected ObjectID() {
    super();
  }

  /**
   * @param id the dotted-decimal form; the name is the registered one, or the id itself.
   */
  public ObjectID(String id) {
    // Does not register: a name is found only if a naming constructor already registered the same
    // dotted form, otherwise getName falls back to the id.
    this();
    setValue(id);
  }

  /**
   * Creates and registers an identifier under the given name.
   */
  public ObjectID(String id, String name) {
    // The null array leaves _shortNames null, so getShortName returns the name.
    this(id, name, (String[]) null);
  }

  /**
   * Creates and registers an identifier under the given name and short names.
   */
  public ObjectID(String id, String name, String... shortNames) {
    this();
    // Validation comes before any field is set, so an invalid id throws before it reaches the
    // registry.
    checkId(id);
    _id = id;
    _name = name;
    _shortNames = shortNames;
    register(this);
  }

  private static synchronized void register(ObjectID oid) {
    // The first registration of a dotted form wins; a later ObjectID with the same id keeps its
    // own name, but getRegistered still returns the earlier one.
    if (!BY_ID.containsKey(oid._id)) {
      BY_ID.put(oid._id, oid);
    }
    if (oid._name != null) {
      // A full name overwrites any earlier entry under the same lowercased key, including one
      // stored for another identifier's short name.
      BY_NAME.put(oid._name.toLowerCase(Locale.ENGLISH), oid);
    }
    if (oid._shortNames != null) {
      for (String shortName : oid._shortNames) {
        String key = shortName.toLowerCase(Locale.ENGLISH);
        // Short names never overwrite, so a short name equal to the name ignoring case, as with
        // md5 and MD5, leaves the name's entry in place.
        if (!BY_NAME.containsKey(key)) BY_NAME.put(key, oid);
      }
    }
  }

  /**
   * Returns the registered identifier with the given name or short name, ignoring case, or
   * null.
   */
  public static synchronized ObjectID getNamed(String name) {
    // A null name returns null without touching the map.
    return name == null ? null : BY_NAME.get(name.toLowerCase(Locale.ENGLISH));
  }

  /**
   * Returns the registered identifier with the given dotted-decimal form, or null.
   */
  public static synchronized ObjectID getRegistered(String id) {
    return BY_ID.get(id);
  }

  public String getID() {
    return _id;
  }

  public String getName() {
    // Unregistered identifiers report their dotted form as their name.
    return _name != null ? _name : _id;
  }

  /**
   * @return the first short name, or the name when there is none.
   */
  public String getShortName() {
    // For stateOrProvince this gives ST, not S.
    return _shortNames != null && _shortNames.length > 0 ? _shortNames[0] : getName();
  }

  /**
   * @return the short names, or null when there are none.
   */
  public String[] getShortNames() {
    // Returns a copy, so changes to the returned array do not reach this object's array.
    return _shortNames == null ? null : _shortNames.clone();
  }

  public ASN getAsnType() {
    return ASN.ObjectID;
  }

  /**
   * @return the dotted-decimal form.
   */
  public Object getValue() {
    return _id;
  }

  public void setValue(Object object) {
    checkValue(object, String.class);
    _id = (String) object;
    checkId(_id);
    // Name and short names are worked out again on every set, so switching to an unregistered id
    // clears any earlier name.
    ObjectID registered = getRegistered(_id);
    _name = registered != null ? registered._name : null;
    _shortNames = registered != null ? registered._shortNames : null;
  }

  private static void checkId(String id) {
    // split keeps empty strings between dots, so 1..2 is rejected on its empty middle arc.
    String[] arcs = id.split("\\.");
    // At least two arcs are required because encode always reads arcs[0] and arcs[1].
    if (arcs.length < 2) {
      throw new IllegalArgumentException("Invalid object identifier: " + id);
    }
    for (String arc : arcs) {
      // An arc BigInteger can not parse, such as one with letters, throws NumberFormatException,
      // which is itself an IllegalArgumentException; arcs have no upper bound.
      if (arc.length() == 0 || new BigInteger(arc).signum() < 0) {
        throw new IllegalArgumentException("Invalid object identifier: " + id);
      }
    }
  }

  protected void encode(OutputStream os) throws IOException {
    String[] arcs = _id.split("\\.");
    // The first two arcs share one value, 40 times the first plus the second: 1.2.840 starts with
    // 40*1+2 = 42.
    BigInteger first = new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40))
      .add(new BigInteger(arcs[1]));
    writeArc(first, os);
    // Each arc after the second is written as a value of its own.
    for (int i = 2; i < arcs.length; i++) {
      writeArc(new BigInteger(arcs[i]), os);
    }
  }

  private static void writeArc(BigInteger arc, OutputStream os) throws IOException {
    // Seven bits go in each octet; a zero arc has bitLength 0, and max keeps one octet for it. For
    // 840, bitLength 10 gives (10+6)/7 = 2 groups.
    int groups = Math.max(1, (arc.bitLength() + 6) / 7);
    for (int i = groups - 1; i >= 0; i--) {
      int b = arc.shiftRight(7 * i).intValue() & 0x7F;
      // Every octet but the last carries the continuation bit 0x80, so 840 becomes 0x86 (6 with
      // the bit set) and then 0x48 (72).
      os.write(i > 0 ? b | 0x80 : b);
    }
  }

  protected void decode(int tag, int length, DerDecodeInputStream is)
    throws CodingException, IOException {
    // An OBJECT IDENTIFIER needs at least one contents octet, and a negative length is refused as
    // well.
    if (length <= 0) {
      throw new CodingException("Invalid length for ASN.1 OBJECT ID: " + length);
    }
    byte[] data = new byte[length];
    // A count from fillBuffer that differs from length is treated as a short read.
    if (fillBuffer(data, is) != length) {
      throw new IOException("Short read of ASN.1 OBJECT ID; expected " + length + " bytes");
    }
    StringBuilder id = new StringBuilder();
    BigInteger arc = BigInteger.ZERO;
    boolean first = true;
    for (int i = 0; i < data.length; i++) {
      // Seven bits are gathered per octet into arc until an octet without the continuation bit
      // ends it.
      arc = arc.shiftLeft(7).or(BigInteger.valueOf(data[i] & 0x7F));
      if ((data[i] & 0x80) != 0) {
        // A continuation bit on the final octet means the last arc never ends.
        if (i == data.length - 1) {
          throw new CodingException("Truncated ASN.1 OBJECT ID");
        }
        continue;
      }
      if (first) {
        // The first value holds the first two arcs: below 80 the first arc is value/40, otherwise
        // it is 2 and the rest goes to the second arc; 42 gives 1.2 and 88 gives 2.8.
        int top = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
        id.append(top).append('.').append(arc.subtract(BigInteger.valueOf(40L * top)));
        first = false;
      } else {
        id.append('.').append(arc);
      }
      // Starts the next arc from zero.
      arc = BigInteger.ZERO;
    }
    // Going through setValue validates the decoded string and picks up a registered name.
    setValue(id.toString());
  }

  /**
   * Encodes into a scratch buffer only to count the contents octets, which exclude identifier and
   * length; -1 reports an IOException.
   */
  protected int encodedLength() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      encode(out);
    } catch (IOException e) {
      return -1;
    }
    return out.size();
  }

  public boolean equals(Object obj) {
    // Names are ignored, so an unregistered ObjectID with a constant's dotted form equals that
    // constant.
    return this == obj || obj instanceof ObjectID && _id.equals(((ObjectID) obj)._id);
  }

  public int hashCode() {
    // Matches equals, which also looks only at _id.
    return _id.hashCode();
  }

  public String toString() {
    return _name != null ? _name + " (" + _id + ")" : _id;
  }

  // Directory attribute types (X.520, PKCS #9)
  public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
  public static final ObjectID surName = new ObjectID("2.5.4.4", "surName", "SN");
  /**
   * The short name lowercases to the name's key, so it adds no entry of its own.
   */
  public static final ObjectID serialNumber = new ObjectID("2.5.4.5", "serialNumber", "SERIALNUMBER");
  public static final ObjectID country = new ObjectID("2.5.4.6", "country", "C");
  public static final ObjectID locality = new ObjectID("2.5.4.7", "locality", "L");
  /**
   * With two short names, getNamed finds this constant by S as well, while getShortName returns
   * ST.
   */
  public static final ObjectID stateOrProvince = new ObjectID("2.5.4.8", "stateOrProvince", "ST", "S");
  public static final ObjectID streetAddress = new ObjectID("2.5.4.9", "streetAddress", "STREET");
  public static final ObjectID organization = new ObjectID("2.5.4.10", "organization", "O");
  public static final ObjectID organizationalUnit = new ObjectID("2.5.4.11", "organizationalUnit", "OU");
  /**
   * TITLE matches the name ignoring case, so only T adds a key.
   */
  public static final ObjectID title = new ObjectID("2.5.4.12", "title", "T", "TITLE");
  public static final ObjectID uniqueIdentifier = new ObjectID("2.5.4.45", "uniqueIdentifier", "UID");
  public static final ObjectID domainComponent = new ObjectID("0.9.2342.19200300.100.1.25", "domainComponent", "DC");
  public static final ObjectID userId = new ObjectID("0.9.2342.19200300.100.1.1", "userId", "USERID");
  /**
   * Three short names all find this constant; getShortName returns EMAIL.
   */
  public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "emailAddress", "EMAIL", "E", "EMAILADDRESS");
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
  public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest");
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
  public static final ObjectID friendlyName = new ObjectID("1.2.840.113549.1.9.20", "friendlyName");
  public static final ObjectID localKeyID = new ObjectID("1.2.840.113549.1.9.21", "localKeyID");

  // PKCS #7 / CMS content types
  public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1", "data");
  public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2", "signedData");
  public static final ObjectID pkcs7_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "envelopedData");
  public static final ObjectID pkcs7_digestedData = new ObjectID("1.2.840.113549.1.7.5", "digestedData");
  public static final ObjectID pkcs7_encryptedData = new ObjectID("1.2.840.113549.1.7.6", "encryptedData");
  public static final ObjectID pkcs9_compressedData = new ObjectID("1.2.840.113549.1.9.16.1.9", "compressedData");
  public static final ObjectID zlibCompression = new ObjectID("1.2.840.113549.1.9.16.3.8", "zlib");

  // PKCS #12 bag types
  public static final ObjectID pkcs12_keyBag = new ObjectID("1.2.840.113549.1.12.10.1.1", "keyBag");
  public static final ObjectID pkcs12_pkcs8ShroudedKeyBag = new ObjectID("1.2.840.113549.1.12.10.1.2", "pkcs8ShroudedKeyBag");
  public static final ObjectID pkcs12_certBag = new ObjectID("1.2.840.113549.1.12.10.1.3", "certBag");
  public static final ObjectID pkcs9_x509Certificate = new ObjectID("1.2.840.113549.1.9.22.1", "x509Certificate");

  // Digests and MACs
  public static final ObjectID md2 = new ObjectID("1.2.840.113549.2.2", "md2");
  public static final ObjectID md4 = new ObjectID("1.2.840.113549.2.4", "md4");
  public static final ObjectID md5 = new ObjectID("1.2.840.113549.2.5", "md5", "MD5");
  /**
   * The name sha1 comes with the short names SHA-1 and SHA; getName returns sha1.
   */
  public static final ObjectID sha = new ObjectID("1.3.14.3.2.26", "sha1", "SHA-1", "SHA");
  public static final ObjectID sha256 = new ObjectID("2.16.840.1.101.3.4.2.1", "sha-256", "SHA256");
  public static final ObjectID sha384 = new ObjectID("2.16.840.1.101.3.4.2.2", "sha-384", "SHA384");
  public static final ObjectID sha512 = new ObjectID("2.16.840.1.101.3.4.2.3", "sha-512", "SHA512");
  public static final ObjectID ripemd160 = new ObjectID("1.3.36.3.2.1", "ripemd160");
  public static final ObjectID tiger192 = new ObjectID("1.3.6.1.4.1.11591.12.2", "tiger192");
  public static final ObjectID hmacSha1 = new ObjectID("1.2.840.113549.2.7", "hmacSHA1");
  public static final ObjectID hmacSha256 = new ObjectID("1.2.840.113549.2.9", "hmacSHA256");
  public static final ObjectID hmacSha384 = new ObjectID("1.2.840.113549.2.10", "hmacSHA384");
  public static final ObjectID hmacSha512 = new ObjectID("1.2.840.113549.2.11", "hmacSHA512");
  public static final ObjectID passwordBasedMac = new ObjectID("1.2.840.113533.7.66.13", "passwordBasedMac");
  public static final ObjectID cast5Mac = new ObjectID("1.2.840.113533.7.66.11", "cast5Mac");

  // Signature and key algorithms
  public static final ObjectID rsaEncryption = new ObjectID("1.2.840.113549.1.1.1", "rsaEncryption", "RSA");
  /**
   * Registered after rsaEncryption, whose short name RSA lowercases to this constant's name key
   * rsa; names overwrite, so getNamed("RSA") returns this constant rather than rsaEncryption.
   */
  public static final ObjectID rsa = new ObjectID("2.5.8.1.1", "rsa");
  public static final ObjectID md2WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.2", "md2WithRSAEncryption");
  public static final ObjectID md4WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.3", "md4WithRSAEncryption");
  public static final ObjectID md5WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.4", "md5WithRSAEncryption");
  public static final ObjectID sha1WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption");
  public static final ObjectID sha256WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.11", "sha256WithRSAEncryption");
  public static final ObjectID sha384WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.12", "sha384WithRSAEncryption");
  public static final ObjectID sha512WithRSAEncryption = new ObjectID("1.2.840.113549.1.1.13", "sha512WithRSAEncryption");
  public static final ObjectID sha1WithRSASignature = new ObjectID("1.3.14.3.2.29", "sha1WithRSASignature");
  /**
   * As with md5, the short name adds no key beyond the name's.
   */
  public static final ObjectID dsa = new ObjectID("1.2.840.10040.4.1", "dsa", "DSA");
  public static final ObjectID dsaWithSHA1 = new ObjectID("1.2.840.10040.4.3", "dsaWithSHA1");
  public static final ObjectID oiwsec_dsa = new ObjectID("1.3.14.3.2.12", "oiwsec-dsa");
  public static final ObjectID oiwsec_dsaWithSHA1 = new ObjectID("1.3.14.3.2.27", "oiwsec-dsaWithSHA1");

  // Ciphers
  public static final ObjectID des_CBC = new ObjectID("1.3.14.3.2.7", "des-cbc", "DES");
  /**
   * Both 3DES and DESede find this constant through getNamed.
   */
  public static final ObjectID des_EDE3_CBC = new ObjectID("1.2.840.113549.3.7", "des-ede3-cbc", "3DES", "DESede");
  public static final ObjectID rc2_CBC = new ObjectID("1.2.840.113549.3.2", "rc2-cbc", "RC2");
  public static final ObjectID rc4 = new ObjectID("1.2.840.113549.3.4", "rc4", "ARCFOUR");
  public static final ObjectID cast5CBC = new ObjectID("1.2.840.113533.7.66.10", "cast5-cbc", "CAST5");
  public static final ObjectID aes128_CBC = new ObjectID("2.16.840.1.101.3.4.1.2", "aes128-cbc", "AES128");
  public static final ObjectID aes192_CBC = new ObjectID("2.16.840.1.101.3.4.1.22", "aes192-cbc", "AES192");
  public static final ObjectID aes256_CBC = new ObjectID("2.16.840.1.101.3.4.1.42", "aes256-cbc", "AES256");
  public static final ObjectID blowfish128_CBC = new ObjectID("1.3.6.1.4.1.3029.1.2", "blowfish-cbc", "BLOWFISH");

  // Password based encryption (PKCS #5, PKCS #12)
  public static final ObjectID pbeWithMD5AndDES_CBC = new ObjectID("1.2.840.113549.1.5.3", "pbeWithMD5AndDES-CBC");
  /**
   * getName keeps the case given here, while lookups go through the lowercased key.
   */
  public static final ObjectID pbkdf2WithHmacSha1 = new ObjectID("1.2.840.113549.1.5.12", "PBKDF2");
  public static final ObjectID pbes2 = new ObjectID("1.2.840.113549.1.5.13", "PBES2");
  public static final ObjectID pbeWithSHAAnd3_KeyTripleDES_CBC = new ObjectID("1.2.840.113549.1.12.1.3", "pbeWithSHAAnd3-KeyTripleDES-CBC");
  public static final ObjectID pbeWithSHAAnd128BitRC2_CBC = new ObjectID("1.2.840.113549.1.12.1.5", "pbeWithSHAAnd128BitRC2-CBC");
  public static final ObjectID pbeWithSHAAnd40BitRC2_CBC = new ObjectID("1.2.840.113549.1.12.1.6", "pbeWithSHAAnd40BitRC2-CBC");

  // Certificate and CRL extensions
  public static final ObjectID subjectKeyIdentifier = new ObjectID("2.5.29.14", "subjectKeyIdentifier");
  public static final ObjectID keyUsage = new ObjectID("2.5.29.15", "keyUsage");
  public static final ObjectID privateKeyUsagePeriod = new ObjectID("2.5.29.16", "privateKeyUsagePeriod");
  public static final ObjectID subjectAltName = new ObjectID("2.5.29.17", "subjectAltName");
  public static final ObjectID issuerAltName = new ObjectID("2.5.29.18", "issuerAltName");
  public static final ObjectID basicConstraints = new ObjectID("2.5.29.19", "basicConstraints");
  public static final ObjectID crlNumber = new ObjectID("2.5.29.20", "cRLNumber");
  public static final ObjectID reasonCode = new ObjectID("2.5.29.21", "reasonCode");
  public static final ObjectID issuingDistributionPoint = new ObjectID("2.5.29.28", "issuingDistributionPoint");
  public static final ObjectID nameConstraints = new ObjectID("2.5.29.30", "nameConstraints");
  public static final ObjectID crlDistributionPoints = new ObjectID("2.5.29.31", "cRLDistributionPoints");
  public static final ObjectID certificatePolicies = new ObjectID("2.5.29.32", "certificatePolicies");
  public static final ObjectID policyMappings = new ObjectID("2.5.29.33", "policyMappings");
  public static final ObjectID authorityKeyIdentifier = new ObjectID("2.5.29.35", "authorityKeyIdentifier");
  public static final ObjectID policyConstraints = new ObjectID("2.5.29.36", "policyConstraints");
  public static final ObjectID extKeyUsage = new ObjectID("2.5.29.37", "extKeyUsage");
  public static final ObjectID netscapeCertType = new ObjectID("2.16.840.1.113730.1.1", "netscape-cert-type");
  public static final ObjectID netscapeRevocationURL = new ObjectID("2.16.840.1.113730.1.3", "netscape-revocation-url");
  public static final ObjectID entrustVersionInfo = new ObjectID("1.2.840.113533.7.65.0", "entrustVersInfo");

  // Extended key usages
  public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1", "serverAuth");
  public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2", "clientAuth");
  public static final ObjectID codeSigning = new ObjectID("1.3.6.1.5.5.7.3.3", "codeSigning");
  public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4", "emailProtection");

  // CRMF registration controls
  public static final ObjectID id_regCtrl_pkiPublicationInfo = new ObjectID("1.3.6.1.5.5.7.5.1.3", "id-regCtrl-pkiPublicationInfo");
  public static final ObjectID id_regCtrl_pkiArchiveOptions = new ObjectID("1.3.6.1.5.5.7.5.1.4", "id-regCtrl-pkiArchiveOptions");
  public static final ObjectID id_regCtrl_oldCertID = new ObjectID("1.3.6.1.5.5.7.5.1.5", "id-regCtrl-oldCertID");
  public static final ObjectID id_regCtrl_protocolEncrKey = new ObjectID("1.3.6.1.5.5.7.5.1.6", "id-regCtrl-protocolEncrKey");

  // DEA CSOS certificate extensions, under the arc that the CSOS certificate policy assigns.
  public static final ObjectID id_dea_RegNumber = new ObjectID("2.16.840.1.101.3.5.1", "id-dea-RegNumber");
  public static final ObjectID id_dea_Schedules = new ObjectID("2.16.840.1.101.3.5.2", "id-dea-Schedules");
  public static final ObjectID id_dea_RegistrantName = new ObjectID("2.16.840.1.101.3.5.3", "id-dea-RegistrantName");
  public static final ObjectID id_dea_postalAddress = new ObjectID("2.16.840.1.101.3.5.4", "id-dea-postalAddress");
  public static final ObjectID id_dea_bcRole = new ObjectID("2.16.840.1.101.3.5.5", "id-dea-bcRole");
  public static final ObjectID id_dea_RegNumSHA1 = new ObjectID("2.16.840.1.101.3.5.6", "id-dea-RegNumSHA1");
}
