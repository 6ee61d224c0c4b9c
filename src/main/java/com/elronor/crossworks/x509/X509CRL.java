package com.elronor.crossworks.x509;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.extensions.AuthorityKeyIdentifier;
import com.elronor.crossworks.x509.extensions.V3Extension;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRLEntry;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "This class has had this name for too long to change it now.")
public class X509CRL extends java.security.cert.X509CRL implements ASN1Type {


  /**
   * Encoded form of the whole CRL. The setters and the add/remove methods change only _tbsCertList
   * and leave this as it is; only the constructors, decode() and sign() replace it, and
   * toASN1Object() fills it when it is null.
   */
  private ASN1 _x509CRL;
  private TBSCertList _tbsCertList;
  private AlgorithmIdentifier _signatureAlg;
  private BIT_STRING _signatureValue;

  /**
   * This constructor allows one to create an empty X509CRL object.<br>
   * After creating the object using this constructor, one would use<br>
   * methods such as addCertificate() to add the revoked certificates<br>
   * of this CRL.
   */
  public X509CRL() {

    // Leaves _signatureAlg, _signatureValue and _x509CRL null, so setSignatureAlgorithm() must run
    // before sign(), and sign() before the encoding, fingerprint or verify methods.
    _tbsCertList = new TBSCertList();

  }

  /**
   * This constructor initializes a X509CRL object
   * from the given input stream.
   */
  public X509CRL(InputStream inputStream) throws IOException, CodingException {

    _x509CRL = new ASN1(inputStream);

    if (_x509CRL != null)
      init();

  }

  /**
   * This constructor initilaizes a X509CRL object from an array of <br>
   * bytes which contains the DER-encoded CRL.
   */
  public X509CRL(byte[] encodedCRL) throws CodingException {

    _x509CRL = new ASN1(encodedCRL);

    if (_x509CRL != null)
      init();

  }

  /**
   * This constructor initializes a X509CRL instance from a given <br>
   * ASN1Object instance.
   */
  public X509CRL(ASN1Object obj) throws CodingException {

    _x509CRL = new ASN1(obj);

    if (_x509CRL != null)
      init();

  }

  /**
   * This method initializes the various subcomponents of this instance<br>
   * of X509CRL from the already set ASN1 instance variable.
   */
  public void init() throws CodingException {

    // Components are read by position in X.509 CertificateList order: tbsCertList,
    // signatureAlgorithm, signatureValue. A third component that is not a BIT_STRING fails the
    // cast below with ClassCastException.
    _tbsCertList = new TBSCertList(_x509CRL.getComponentAt(0));
    _signatureAlg = new AlgorithmIdentifier(_x509CRL.getComponentAt(1));
    _signatureValue = (BIT_STRING)_x509CRL.getComponentAt(2);

  }

  /**
   * This method decodes the given DER-encoded sequence and populates <br>
   * corresponding fields by invoking <br>     
   *     com.elronor.crossworks.x509.X509CRL.init().
   */
  public void decode(ASN1Object asnObj) throws CodingException {

    _x509CRL = new ASN1(asnObj);
    if (_x509CRL != null)
      init();

  }

  /**
   * This method digitally signs this CRL with the given key.
   */
  public void sign(PrivateKey privateKey) throws CRLException {

    try {
      // Needs setSignatureAlgorithm() first; with no algorithm set this throws
      // NullPointerException, not CRLException.
      Signature signature = Signature.getInstance(_signatureAlg.getTransformation());
      signature.initSign(privateKey);
      // The signature covers only the DER encoding of the TBSCertList, not the outer sequence.
      signature.update(_tbsCertList.getEncoded());
      _signatureValue = new BIT_STRING(signature.sign());

      SEQUENCE seq = null;

      // Rebuilt in the same order init() reads it, so the result can be parsed back.
      seq = new SEQUENCE();
      seq.addComponent(_tbsCertList.toASN1Object());
      seq.addComponent(_signatureAlg.toASN1Object());
      seq.addComponent(_signatureValue);

      // Replacing the cached encoding here is what makes toByteArray() and getEncoded() return the
      // newly signed CRL.
      _x509CRL = new ASN1(seq);
    }
    catch (CodingException e) {
      // Both failure kinds reach the caller as CRLException carrying only the message text.
      throw new CRLException(e.getMessage());
    }
    catch (GeneralSecurityException e) {
      throw new CRLException(e.getMessage());
    }

  }

  /**
   * This method verifies this CRL using the given public key.<br>
   * If the signature verification fails, this method will throw<br>
   * a SignatureException which will contain a message stating<br>
   * that the signature verification failed.
   */
  public void verify(PublicKey publicKey, String provider) throws java.security.cert.CRLException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchProviderException {
    // Only a CRL that was parsed, signed or encoded gets past this check.
    if (_x509CRL == null) {
      throw new SignatureException("Signature verification failed: Empty CRL.");
    }

    byte[] tbsCertList = null;
    try {
      // Verification runs over a fresh encoding of _tbsCertList, not the bytes held in _x509CRL.
      // Any change made after parsing or signing therefore makes verification fail.
      tbsCertList = _tbsCertList.getEncoded();
    }
    catch (CodingException e) {
      throw new SignatureException(e.getMessage());
    }
    byte[] rawSignatureValue = (byte[])_signatureValue.getValue();
    String transform = _signatureAlg.getTransformation();
    Signature signature = null;
    // A null provider means the default provider lookup.
    if (provider == null) {
      signature = Signature.getInstance(transform);
    }
    else {
      signature = Signature.getInstance(transform, provider);
    }
    signature.initVerify(publicKey);
    signature.update(tbsCertList);
    if(!signature.verify(rawSignatureValue)) {
      throw new SignatureException("Signature verification failed!");
    }
  }

  public void verify(PublicKey publicKey) throws java.security.cert.CRLException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchProviderException {

    // The cast picks the String overload; a bare null would be ambiguous with the inherited
    // verify(PublicKey, Provider).
    verify(publicKey, (String) null);

  }

  /**
   * This method is used to determine if the given serial number is a member
   * of the certificates contained in this CRL.
   */
  public boolean isRevoked(BigInteger serialNumber) {

    return _tbsCertList.isRevoked(serialNumber);

  }

  /**
   * This method retrieves the revoked certificate from this CRL that
   * matches the argument.
   */
  public RevokedCertificate containsCertificate(X509Certificate cert) {
    return _tbsCertList.containsCertificate(cert);
  }

  /**
   * This method determines if the given certificate is contained
   * in the list of certificates managed by this CRL.
   */
  public boolean isRevoked(Certificate cert) {

    return _tbsCertList.isRevoked(cert);

  }

  /**
   * @see #containsCertificate(X509Certificate)
   */
  public RevokedCertificate containsCertificate(BigInteger serialNumber) {


    return _tbsCertList.containsCertificate(serialNumber);


  }

  /**
   * This method returns a Sequence ASN1Object representing this CRL.
   */
  public ASN1Object toASN1Object() throws CodingException {

    // Returns the cached encoding when present, even if entries were changed since it was built.
    // Otherwise it builds the sequence from the parts and caches it.
    if(_x509CRL != null)
    return _x509CRL.toASN1Object();
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(_tbsCertList.toASN1Object());
    seq.addComponent(_signatureAlg.toASN1Object());
    seq.addComponent(_signatureValue);
    _x509CRL = new ASN1(seq);
    return seq;

  }

  /**
   * This method returns this CRL as an array of bytes.
   */
  public byte[] toByteArray() throws CodingException {

    // Fills the cache on first use, so later calls return the same bytes.
    if (_x509CRL == null)
      toASN1Object();
    return _x509CRL.getBytes();

  }

  /**
   * This method adds a certificate to the list of revoked<br>
   * certificates for this CRL.  The revocation date is also<br>
   * set by this method.
   */
  public void addCertificate(X509Certificate cert, Date revocationDate) {

    _tbsCertList.addCertificate(cert, revocationDate);

  }

  /**
   * This method adds the given revoked certificate entry to the list of revoked<br>
   * certificates for this CRL.
   */
  public void addCertificate(RevokedCertificate revokedCert) {
    _tbsCertList.addCertificate(revokedCert);
  }

  /**
   * This method returns an enumeration of the revoked certificates for this
   * CRL.
   */
  public Enumeration<RevokedCertificate> listCertificates() {

    return _tbsCertList.listCertificates();

  }

  /**
   * This method removes a revoked certificate from the list
   * of certificates stored in this CRL.  Returns true if
   * the removal was a success; false otherwise.
   */
  public boolean removeCertificate(BigInteger serialNumber) {

    return _tbsCertList.removeCertificate(serialNumber);
  }

  /**
   * This method removes all of the revoked certificates from
   * the list of certificates stored in this CRL.
   */
  public void removeAllCertificates() {

    _tbsCertList.removeAllCertificates();

  }

  /**
   * This method returns the number of certificates in the list
   * that are revoked.
   */
  public int getCertCount() {
    return _tbsCertList.getCertCount();
  }

  /**
   * This method sets the AlgorithmIdentifier that should be used to sign the CRL.
   */
  public void setSignatureAlgorithm(AlgorithmIdentifier algID) throws NoSuchAlgorithmException {
    // The outer algorithm and the one inside the TBSCertList are set together so that both always
    // match.
    this._signatureAlg = algID;
    _tbsCertList.setSignatureAlgorithm(algID);
  }

  /**
   * This method sets the ObjectID of the algorithm that should be used to sign the CRL.
   */
  public void setSignatureAlgorithm(ObjectID objectid) throws NoSuchAlgorithmException {
    // Same pairing as above, built from the bare algorithm identifier.
    this._signatureAlg = new AlgorithmIdentifier(objectid);
    _tbsCertList.setSignatureAlgorithm(objectid);
  }

  /**
   * This method sets the Name of the issuer of the CRL.
   */
  public void setIssuer(X500Name issuer) {
    _tbsCertList.setIssuer(issuer);
  }

  /**
   * This method sets date that the CRL was generated.
   */
  public void setThisUpdate(Date date) {
    _tbsCertList.setThisUpdate(date);
  }

  /**
   * This method sets the date that the next CRL will be available
   */
  public void setNextUpdate(Date date) {
    _tbsCertList.setNextUpdate(date);
  }

  public byte[] getEncoded() throws  CRLException{
    try {
      return toByteArray();
    } catch (CodingException ex) {
      throw new CRLException(ex.getMessage());
    }
  }

  public int getVersion() {
    return _tbsCertList.getVersion();
  }

  public AlgorithmIdentifier getSignatureAlgorithm() {
    return _signatureAlg;
  }

  public X500Name getIssuer() {
    return _tbsCertList.getIssuer();
  }

    /**
     * Returns the same X500Name object as getIssuer(), used here as the Principal.
     */
    @Override
  public Principal getIssuerDN() {
    return _tbsCertList.getIssuer();
  }

  public Date getThisUpdate() {
    return _tbsCertList.getThisUpdate();
  }

  public Date getNextUpdate() {
    return _tbsCertList.getNextUpdate();
  }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
    return _tbsCertList.getRevokedCertificate(serialNumber);
  }

  public Set<RevokedCertificate> getRevokedCertificates() {
    return _tbsCertList.getRevokedCertificates();
  }

  public byte[] getSignature() {
    return (byte[]) _signatureValue.getValue();
  }

  public String getSigAlgName() {
    return _signatureAlg.getName();
  }


  public Set<String> getCriticalExtensionOIDs() {
    return _tbsCertList.getCriticalExtensionOIDs();
  }

  public Set<String> getNonCriticalExtensionOIDs() {
    return _tbsCertList.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue (String oid) {
    return _tbsCertList.getExtensionValue (oid);
  }

  public byte[] getTBSCertList() throws CRLException {
    try {
      return _tbsCertList.getEncoded();
    } catch (CodingException ex) {
      throw new CRLException(ex.getMessage());
    }
  }

  public Enumeration listExtensions () {
    return _tbsCertList.listExtensions ();
  }

  public boolean hasExtensions () {
    return _tbsCertList.hasExtensions ();
  }

  @Override
  public boolean hasUnsupportedCriticalExtension() {
    return _tbsCertList.hasUnsupportedCriticalExtension();
  }

  public int countExtensions () {
    return _tbsCertList.countExtensions ();
  }

  public X509Extensions getExtensions () {
    return _tbsCertList.getExtensions();
  }

  public V3Extension getExtension (ObjectID oid) {
    // Returns null when the CRL has no extensions, without asking the extension list.
    return (hasExtensions () ? getExtensions ().getExtension (oid) : null);
  }

  public AuthorityKeyIdentifier getAuthorityKeyIdentifier () {
    // Returns null when the CRL has no authority key identifier extension.
    return (AuthorityKeyIdentifier)getExtension(ObjectID.authorityKeyIdentifier);
  }

    @Override
  public String getSigAlgOID() {
    return this._signatureAlg.getAlgorithm().getID();
  }

    @Override
  public byte[] getSigAlgParams() {
    try {
      ASN1Object asn1Object = this._signatureAlg.getParameter();
      // Returns null when the algorithm has no parameters. The overridden method declares no
      // checked exception, so an encoding failure is wrapped in RuntimeException.
      return asn1Object == null ? null : new ASN1(asn1Object).getBytes();
    } catch (CodingException e) {
      throw new RuntimeException("Unable to encode signature algorithm parameters", e);
    }
  }

  /**
   * This method saves the CRL to a file with the specified
   * filename.
   *
   * @exception java.io.IOException If the CRL cannot be written to the
   *    file with the specified name.
   */
  public void saveToFile (String filename) throws java.security.cert.CRLException, IOException {
    Util.saveToFile (getEncoded (), filename);
  }

  /**
  * Generates a "fingerprint" for this CRL.
  */
  public byte[] getFingerprint() {
    // Computed from the cached encoding, which is built first when it does not yet exist.
    // toString() and hashCode() depend on this.
    if (_x509CRL == null) {
      try {
        toASN1Object();
      } catch (CodingException e) {
        throw new RuntimeException("Unable to encode CRL", e);
      }
    }
    return _x509CRL.fingerprint();
  }

  /**
   * This method returns a string representation of the X509CRL object.
   */
  public String toString() {

    StringBuffer buff = new StringBuffer();
    buff.append("X509 version ").append(getVersion()).append(" CRL\n");
    buff.append("Signature Algorithm: ").append(_signatureAlg).append("\n");
    buff.append("Issuer: ").append(getIssuer()).append("\n");
    buff.append("This update: ").append(getThisUpdate()).append("\n");
    if (getNextUpdate() != null) {
      buff.append("Next update: ").append(getNextUpdate()).append("\n");
    }
    if (getExtensions() != null) {
      buff.append("Extensions: ").append(getExtensions()).append("\n");
    }
    buff.append("Fingerprint: ").append(Util.toString(getFingerprint())).append("\n");
    buff.append("Number of certs in list: ").append(getCertCount());
    return buff.toString();

  }
  
  /**
	 * Compares X509CRL objects for equality.
	 * 
	 * @param obj
	 *            an object to compare to this crl.
	 * @return <code>true</code> if the CRLs encoded forms are the same,
	 *         <code>false</code> otherwise.
	 */
  @Override
  public boolean equals(Object obj) {
	  // Equality is by encoded bytes; toByteArray() may build and cache the encoding on either
	  // object.
	  if (this == obj) {
      return true;
    }
      
	if (!(obj instanceof X509CRL)) {
      return false;
    }

    try {
      X509CRL other = (X509CRL) obj;
      return Arrays.equals(toByteArray(), other.toByteArray());
		}
		catch (CodingException e) {
      // A CRL that cannot be encoded is never equal to another one.
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Uses the fingerprint of the cached encoding, so CRLs with equal encodings give equal hashes.
    return Arrays.hashCode(getFingerprint());
  }

  public void writeTo(OutputStream out) throws CRLException, IOException {
    out.write(getEncoded());
  }

  public boolean isEffective() {
    return isEffective(new Date());
  }

  public boolean isEffective(Date date) {
    // Null is rejected rather than read as the current time.
    if (date == null) {
      throw new IllegalArgumentException("X509CRL.isEffective(null) is not allowed");
    }

    // Both bounds are inclusive: with thisUpdate at 10:00 and nextUpdate at 12:00, both 10:00 and
    // 12:00 count as effective. A missing nextUpdate means there is no upper bound.
    if (getThisUpdate() != null && date.before(getThisUpdate())) {
      return false;
    }

    if (getNextUpdate() != null && date.after(getNextUpdate())) {
      return false;
    }

    return true;

  }

}
