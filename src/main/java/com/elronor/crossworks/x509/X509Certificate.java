package com.elronor.crossworks.x509;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crypto;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.extensions.AltName;
import com.elronor.crossworks.x509.extensions.AuthorityKeyIdentifier;
import com.elronor.crossworks.x509.extensions.BasicConstraints;
import com.elronor.crossworks.x509.extensions.CRLDistributionPoints;
import com.elronor.crossworks.x509.extensions.ExtendedKeyUsage;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;
import com.elronor.crossworks.x509.extensions.V3Extension;
import com.elronor.crossworks.x509.extensions.X509Extensions;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class represents an X.509 Certificate. For a more complete description of
 * the X.509 certificate, see RFC 5280
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", "SE_BAD_FIELD"},
    justification = "This class has had this name for too long to change it now. " +
        "This class is never serialized so we can safely ignore serialization warnings.")
@SuppressWarnings("deprecation")
public class X509Certificate extends java.security.cert.X509Certificate
    implements ASN1Type {

  protected ASN1 _x509Certificate;
  protected CertificateInfo _certificateInfo;
  protected AlgorithmIdentifier _signatureAlgorithm;
  protected BIT_STRING _signature;
  private String dhlOldRootCertThumbprint = "53:47:24:88:15:49:24:19:D5:A3:3A:86:2E:1C:62:88"; // MD5 thumbprint of an old root certificate that needs special handling
  private static final Logger logger = Logger.getLogger(X509Certificate.class.getName());

  /**
   * Construct an empty X509Certificate
   */
  public X509Certificate() {
  }

  /**
   * Create a new X509Certificate from the given ASN1Object
   *
   * @param obj the ASN1Object to create the X509Certificate from
   * @throws CodingException when an error occurs decoding the ASN1Object
   */
  public X509Certificate(ASN1Object obj) throws CodingException {
    this();
    _x509Certificate = new ASN1(obj);
    init();
  }

  /**
   * Restore the X509Certificate from the given file
   *
   * @param fileName the name of the file to restore the X509Certificate from
   * @throws CodingException when an error occurs decoding the file
   * @throws IOException when an error occurs accessing the file
   */
  public X509Certificate(String fileName) throws IOException, CodingException {
    this();
    _x509Certificate = new ASN1(fileName);
    init();
  }
  
  /**
   * Restore the X509Certificate from the given InputStream
   * 
   * @param input
   * @throws IOException
   * @throws CodingException
   */
  public X509Certificate(InputStream input) throws IOException, CodingException {
    this();
    _x509Certificate = new ASN1(input);
    init();
  }

  /**
   * Create a new X509Certificate from the binary DER encoded certificate.
   *
   * @param encodedCert the DER encoded certificate to create from
   * @throws CodingException when an error occurs decoding the
   * certificate
   */
  public X509Certificate(byte[] encodedCert) throws CodingException {
    this();
    _x509Certificate = new ASN1(encodedCert);
    init();
  }

  /**
   * Create a new X509Certificate from a java.security.cert.Certificate or
   * com.elronor.crossworks.certmgmt.ManagedX509Certificate. The Certificate can be
   * either a X509Certificate or a java.security.cert.X509Certificate.
   *
   * Returns null if null is passed in.
   *
   * @param cert the java.security.cert.Certificate or
   * com.elronor.crossworks.certmgmt.ManagedX509Certificate.
   * @return the X509Certificate
   * @throws IllegalArgumentException on error
   */

  public static X509Certificate from(Certificate cert) {
	if (cert == null)
		return null;

	// ManagedX509Certificate is tested first. This class is tested before
	// java.security.cert.X509Certificate because it is a subclass of it, and swapping the two
	// branches would re-encode every instance of this class into a new copy.
	if (cert instanceof ManagedX509Certificate) {
		X509Certificate xcert;
		try {
			xcert = ((ManagedX509Certificate) cert).getCertificate();
		} catch (CertificateManagementException e) {
			throw new IllegalArgumentException(
					"Unable to get X509Certificate from ManagedX509Certificate", e);
		}
		return xcert;
	} else if (cert instanceof X509Certificate)
		return (X509Certificate) cert;
	else if (cert instanceof java.security.cert.X509Certificate)
		try {
			// Certificates from other providers are copied through their DER encoding, so the
			// result is a new object that is not tied to the argument.
			return new X509Certificate(cert.getEncoded());
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Unable to convert java.security.cert.X509Certificate to Crossworks X509Certificate",
					e);
		}
	else
		throw new IllegalArgumentException(
				"Unable to construct a Crossworks X509Certificate from a "
						+ cert.getClass().getName());
  }

  /**
   * Check that the certificate is valid at the given <code>Date</code>. If
   * not within the specified validity window, a GeneralSecurityException is
   * thrown
   *
   * @param date the current <code>Date</code>
   */
  @Override
	public void checkValidity(Date date)
          throws CertificateExpiredException, CertificateNotYetValidException {

          // Both bounds are inclusive. A date exactly equal to notAfter or notBefore passes.
          if (date.after(getNotAfter()))
                  throw new CertificateExpiredException("Certificate has expired.");
          else if (date.before(getNotBefore()))
                  throw new CertificateNotYetValidException("Certificate is not yet valid.");
          else return;
  }

  /**
   * Check that the certificate is valid for the current time. If not within the
   * specified validity window, a GeneralSecurityException is thrown
   */
  @Override
	public void checkValidity() throws CertificateExpiredException,
          CertificateNotYetValidException {

          Date now = new java.util.Date();
          checkValidity(now);
  }

  /**
   * Decode this object from the given ASN1Object
   *
   * @param asnObj the ASN1Object to decode from
   * @throws CodingException when an error occurs decoding the object
   */
  @Override
	public void decode(ASN1Object asnObj) throws CodingException {
	_x509Certificate = new ASN1(asnObj);
	init();
  }

  /**
   * Compare this object with the given object. The objects are equal when they
   * have the same MD5 fingerprint.
   *
   * @param obj the Object to compare against
   * @return <code>true</code> when the objects are equal.
   */
  @Override
	public boolean equals(Object obj) {
	if (obj == null)
		return false;
	else if (obj instanceof X509Certificate)
		return Arrays.equals(getFingerprint(),
				((X509Certificate) obj).getFingerprint());
	else
		return obj.equals(this);
  }

  /**
   * Get the basicConstraints X509 extension.
   * @return The certificate's path length constraint if a basicConstraints extension
   * is present and the certificate's subject is a CA. Otherwise, -1 is returned.
   * If the subject is a CA and no path length constraint is set, an integer 
   * containing Integer.MAX_VALUE is returned.
   *   
   * @see java.security.cert.X509Certificate#getBasicConstraints
   */
  @Override
	public int getBasicConstraints() {
	if (!hasExtensions())
		return -1;

	BasicConstraints bc = 
		(BasicConstraints) getExtension(ObjectID.basicConstraints);
	if (bc == null)
		return -1;

	if (!bc.isCA())
		return -1;

	int pathLenConstraint = bc.getPathLenConstraint();
	// BasicConstraints reports -1 when no pathLenConstraint is present. The JDK contract maps an
	// unlimited CA path to Integer.MAX_VALUE and keeps -1 for "not a CA".
	if (pathLenConstraint == -1)
		pathLenConstraint = Integer.MAX_VALUE; 

	return pathLenConstraint;
  }

  /**
   * Gets the set of X509 extensions that are critical. 
   * @return the critical extension oids
   * @see java.security.cert.X509Certificate#getCriticalExtensionOIDs()
   */
  @Override
	public Set<String> getCriticalExtensionOIDs() {
	// Null rather than an empty set when there are no extensions, as the JDK contract requires.
	return (hasExtensions() ? getExtensions()
			.getCriticalExtensionOIDs() : null);
  }

  /**
   * Gets the set of X509 extensions that are non critical. 
   * @return the non-critical extension oids
   * @see java.security.cert.X509Certificate#getNonCriticalExtensionOIDs()
   */
  @Override
	public Set<String> getNonCriticalExtensionOIDs() {
	// Null rather than an empty set when there are no extensions, as for the critical set.
	return (hasExtensions() ? getExtensions()
			.getNonCriticalExtensionOIDs() : null);
  }

  /**
   * Returns the octet string of an extension that is identified by the passed-in oid.
   *
   * @param oid the Object Identifier value for the extension - see RFC 5280
   * @return the raw byte content with no specific format.
   * @see java.security.cert.X509Certificate#getExtensionValue(java.lang.String)
   */
  @Override
	public byte[] getExtensionValue(String oid) {
	// Null when the certificate has no extensions or lacks this one.
	return (hasExtensions() ? getExtensions().getExtensionValue(oid)
			: null);
  }

  /**
   * Return an extension value from the certificate extensions.
   *
   * @param oid the ObjectID of the extension value to return
   * @return the specified V3Extension or null if it is not present
   */
  public V3Extension getExtension(ObjectID oid) {
	return (hasExtensions() ? getExtensions().getExtension(oid) : null);
  };

  /**
   * Return the extensions in the certificate.
   *
   * @return the X509Extensions for this certificate or null if none are present
   */
  public X509Extensions getExtensions() {
	return _certificateInfo.getV3Extensions();
  }

  /**
   * Return the encoded certificate.
   *
   * @return the X509Certificate encoded byte[]
   * @throws CertificateEncodingException when an error occurs encoding the certificate
   * @see java.security.cert.X509Certificate#getEncoded()
   */
  @Override
	public byte[] getEncoded() throws CertificateEncodingException {
	// A decoded certificate returns its stored bytes unchanged. Otherwise the encoding is built
	// once and cached by toASN1Object.
	if (_x509Certificate != null)
		return _x509Certificate.getBytes();
	else
		try {
			toASN1Object();
			return _x509Certificate.getBytes();
		} catch (CodingException ex) {
			throw new CertificateEncodingException(ex.getMessage());
		}
  }

  /**
   * Get the MD5 fingerprint of the encoded certificate.
   *
   * @return the MD5 fingerprint as a byte array, or null if the certificate
   * cannot be encoded
   */
	public byte[] getFingerprint() {
          try {
        	  // A certificate assembled through the setters gets its encoding built, and cached,
        	  // on first use here. A CodingException is reported as a null fingerprint.
        	  if(_x509Certificate == null)
        		  toASN1Object();
        	  return _x509Certificate.fingerprint();
          } catch (CodingException ex) {
            return null;
          }
  }

  /**
   * Return the identity of the certificate's issuer.
   *
   * @return the issuer's X500Name
   */
  public X500Name getIssuer() {
	return _certificateInfo.getIssuer();
  }

  /**
   * Return the identity of the certificate's issuer
   * 
   * @return the issuer principal
   * @see java.security.cert.X509Certificate#getIssuerDN()
   */
  @Override
	public Principal getIssuerDN() {
	return _certificateInfo.getIssuer();
  }

  /**
   * Return the identity of the certificate's issuer.
   * 
   * @return An X500Principal representing the issuer distinguished name for this certificate.
   * @see java.security.cert.X509Certificate#getIssuerX500Principal()
   */
  @Override
	public X500Principal getIssuerX500Principal() {
	try {
		return _certificateInfo.getIssuer().asX500Principal();
	} catch (CodingException e) {
		throw new RuntimeException("Unable to create issuer X500Principal for:\n"
				+ toString() , e);
	}
  }

  /**
   * Return the issuer unique id.
   *
   * @return the certificate issuer unique id.
   */
  @Override
	public boolean[] getIssuerUniqueID() {
	return _certificateInfo.getIssuerUniqueID();

  }

  /**
   * Returns alternative issuer names.
   * @return the issuer alternative names
   * @throws CertificateParsingException
   */
  @Override
public Collection<List<?>> getIssuerAlternativeNames()
		throws CertificateParsingException {
	return buildAlternativeNames((AltName)getExtension(ObjectID.issuerAltName));
  }
  
  /**
   * Return the date after which the certificate is no longer valid.
   *
   * @return the <code>Date</code> after which the certificate is no longer valid
   */
  @Override
	public Date getNotAfter() {
	Calendar tempCal = (Calendar) _certificateInfo.getValidNotAfter()
			.getDate().clone();
	return tempCal.getTime();
  }

  /**
   * Return the date before which the certificate is not valid.
   *
   * @return the <code>Date</code> before which the certificate is not valid
   */
  @Override
	public Date getNotBefore() {
	return _certificateInfo.getValidNotBefore().getDate().getTime();
  }

  /**
   * Implementation specific certificate modulus bitlength.
   * 
   * @return The bitlength of the certificate's subject public key modulus
   */
  public int getKeyBitLength() {
      return _certificateInfo.getPublicKeyInfo().getKeyBitLength();
  }
  
  /**
   * Return the key usage X509 extension.
   *
   * @return an boolean[] of key usage parameters. If no key usage extension is
   * present, null will be returned.
   *
   * @see java.security.cert.X509Certificate#getKeyUsage()
   */
  @Override
	public boolean[] getKeyUsage() {
	if (!hasExtensions())
		return null;

	KeyUsage ku = (KeyUsage) getExtension(ObjectID.keyUsage);
	if (ku == null)
		return null;

	boolean[] keyUsage = ku.toBooleanArray();

	// The java.security.cert.X509Certificate contract requires at least nine entries,
	// digitalSignature through decipherOnly. The extension may encode fewer bits. For example, a
	// value carrying only digitalSignature and keyEncipherment gives a 3-element array, which is
	// padded to 9 with the missing bits false. Longer arrays are returned unchanged.
	if (keyUsage.length < 9) {
		boolean[] paddedKeyUsage = new boolean[9];
		System.arraycopy(keyUsage, 0, paddedKeyUsage, 0,
				keyUsage.length);
		keyUsage = paddedKeyUsage;
	}

	return keyUsage;
  }

  /**
   * Return the certificate's subject's public key. . Creates a java.security.PublicKey
   * object representing this X509Certificate's subject public key.
   *
   * @return the certificate's subject public key
   * @see java.security.cert.X509Certificate#getPublicKey()
   */
		
  @Override
	public PublicKey getPublicKey() {
	try {
		// Failure is logged and reported as null, not thrown. Callers that pass this value on must
		// allow for null.
		return _certificateInfo.getPublicKeyInfo().toPublicKey();
	} catch (GeneralSecurityException e) {
		logger.error("Unable to get public key from X.509 certificate", e);
		return null;
	}
  }

  /**
   * Return the certificate's serial number.
   *
   * @return the certificate's serial number
   */
  @Override
	public BigInteger getSerialNumber() {
	return _certificateInfo.getSerialNumber();
  }

  /**
   * Return the raw signature bits of the certificate.
   *
   * @return the signature as a byte array
   */
  @Override
	public byte[] getSignature() {
	return (byte[]) _signature.getValue();
  }

  /**
   * Return the signature AlgorithmIdentifier of the certificate.
   *
   * @return the AlgorithmIdentifier for the X509 Certificate signature
   */
  public AlgorithmIdentifier getSignatureAlgorithm() {
	return _signatureAlgorithm;
  }

  /**
   * The string name for the signature algorithm
   * @return the signature algorithm name
   */
  @Override
public String getSigAlgName() {
	return _signatureAlgorithm == null ? null
			: _signatureAlgorithm.getTransformation();
  }

  /**
   * The OID for the signature algorithm for this certificate.
   * @return the algorithm OID
   */
  @Override
public String getSigAlgOID() {
	return _signatureAlgorithm == null ? null : _signatureAlgorithm
			.getAlgorithm().getID();
  }

  /**
   * Return algorithm parameters for the signature algorithm used to sign
   * this certificate.
   *
   * @return the signature's ENCODED algorithm parameters
   */
  @Override
public byte[] getSigAlgParams() {
	if (_signatureAlgorithm == null)
		return null;

	byte[] params = null;
	try {
		// If the parameters cannot be built because the algorithm is unknown, the result is null,
		// the same as for an algorithm without parameters.
		AlgorithmParameters algParams = _signatureAlgorithm
				.getAlgorithmParameters();
		if (algParams != null)
			params = algParams.getEncoded();
	} catch (CodingException e) {
		throw new RuntimeException(
				"Unable to get signature algorithms for certificate:\n"
						+ toString());
	} catch (IOException e) {
		throw new RuntimeException(
				"Unable to get signature algorithms for certificate:\n"
						+ toString());
	} catch (NoSuchAlgorithmException e) {
	}

	return params;
  }

  /**
   * Return the subject key identifier
   * @return the subject key identifier or null if no key identifier is present
   */
  public SubjectKeyIdentifier getSubjectKeyIdentifier() {
  	return (SubjectKeyIdentifier) getExtension(ObjectID.subjectKeyIdentifier);
  }
  
  /**
   * Return the authority key identifier.
   * @return the authority key identifier or null if no identifier is present
   */
  public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
  	return (AuthorityKeyIdentifier) getExtension(ObjectID.authorityKeyIdentifier);
  }
  
  /**
   * Returns the identity of the certificate's subject.
   *
   * @return the certificate's subject
   */
  public X500Name getSubject() {
	return _certificateInfo.getSubject();
  }

  /**
   * Returns the identity of the certificate's subject.
   *
   * @return the certificate's subject
   * @see java.security.cert.X509Certificate#getSubjectDN()
   */
  @Override
	public Principal getSubjectDN() {
	return _certificateInfo.getSubject();
  }

  /**
   * Returns the identity of the certificate's subject.
   * 
   * @return An X500Principal representing the subject distinguished name for this certificate.
   * @see java.security.cert.X509Certificate#getSubjectX500Principal()
   */
  @Override
	public X500Principal getSubjectX500Principal() {
	try {
		return _certificateInfo.getSubject().asX500Principal();
	} catch (CodingException e) {
		throw new RuntimeException("Unable to create subject X500Principal for:\n"
				+ toString() , e);
	}
  }

  /**
   * Return the subject unique id.
   *
   * @return the certificate subjectUniqueID.
   */
  @Override
	public boolean[] getSubjectUniqueID() {
	return _certificateInfo.getSubjectUniqueID();
  }
  
  /**
   * Returns alternative subject names. 
   * @return the subject alternative names
   * @throws CertificateParsingException 
   */
  @Override
public Collection<List<?>> getSubjectAlternativeNames()
		throws CertificateParsingException {
	return buildAlternativeNames((AltName)getExtension(ObjectID.subjectAltName));
  }
    
  /**
   * The list of extended key usages for the certificate.
   * @return list of strings indicating the OBJECT ID extended key usages
   */
  @Override
public List<String> getExtendedKeyUsage() {
	ExtendedKeyUsage eku = (ExtendedKeyUsage) getExtension(ObjectID.extKeyUsage);
	// Null when the extension is absent. Otherwise the result lists the purposes as dotted OID
	// strings in extension order, and cannot be modified.
	if (eku == null)
		return null;
	List<String> keyUsages = new ArrayList<String>(eku.getKeyPurposes().size());
	for (ObjectID oid: eku.getKeyPurposes()) {
		keyUsages.add(oid.getID());
	}
	return Collections.unmodifiableList(keyUsages);
  }
    
  /**
   * Return the X.509 certificate's BER DER (Distinguished Encoding Rules)
   * encoded TBSCertificate (To Be Signed Certificate)
   * @return the encoding
   * @throws RuntimeException if the encoding cannot be built
   * @see java.security.cert.X509Certificate#getTBSCertificate()
   */
  @Override
	public byte[] getTBSCertificate() {
	try {
		return _certificateInfo.getEncoded();
	} catch (CodingException e) {
		throw new RuntimeException("Unable to get TBSCertificate from:\n"
				+ toString(), e);
	}
  }

  /**
   * Return the version number from the certificate
   *
   * @return the certificate's version number.
   */
  @Override
	public int getVersion() {
	return _certificateInfo.getVersion();
  }

  /**
   * Return <code>true</code> if the certificate has V3 extensions.
   *
   * @return <code>true</code> if V3 extensions are present
   */
  public boolean hasExtensions() {
	return _certificateInfo.hasV3Extensions();
  }

  /**
   * Return the hashcode for this object. It is based upon the MD5 fingerprint of the
   * encoded object.
   *
   * @return the hashCode of the encoded object
   */
  @Override
	public int hashCode() {
	// Signum 1 makes the 16-byte MD5 value non-negative, and intValue keeps its low-order 32 bits.
	// Equal fingerprints therefore give equal hash codes, which keeps hashCode consistent with
	// equals.
	BigInteger hash = new BigInteger(1, getFingerprint());
	return hash.intValue();
  }

  /**
   * Will examine extensions and return true if a critical one is not supported.
   * @return true if there is an extension we do not support and it is marked critical.
   */
  @Override
	public boolean hasUnsupportedCriticalExtension() {
	return hasExtensions() ? getExtensions()
			.hasUnsupportedCriticalExtension() : false;
  }

  /**
   * Initializes the certificate info, signature algorithm and signature from the
   * decoded ASN.1 structure.
   */
  protected void init() throws CodingException {
	// Components 0, 1 and 2 are tbsCertificate, signatureAlgorithm and signatureValue. A structure
	// whose third component is not a BIT_STRING fails here with a ClassCastException, not a
	// CodingException.
	_certificateInfo = new CertificateInfo(_x509Certificate.getComponentAt(0));
	_signatureAlgorithm = new AlgorithmIdentifier(_x509Certificate
			.getComponentAt(1));
	_signature = (BIT_STRING) _x509Certificate.getComponentAt(2);
  }

  /**
   * Checks that the signature algorithm in the tbsCertificate matches the outer one,
   * that the issuer and subject DN are not empty, and that a self-signed
   * certificate's signature verifies with its own public key.
   * @throws InsaneX509CertificateException
   * @throws NoncompliantX509CertificateException
   */
  public void checkSanity() throws InsaneX509CertificateException {
	// RFC 5280 requires the algorithm in tbsCertificate to match the outer signatureAlgorithm.
	// This check runs before the DN and signature checks, so a mismatch is reported first.
	if (!_certificateInfo._signatureAlgorithm.equals(_signatureAlgorithm)) {
		String error = "Error in certificate issued to \"" + _certificateInfo._subject +
				"\": The signature algorithm in the tbsCertificate field (" + _certificateInfo._signatureAlgorithm + 
				") does not match that in the signatureAlgorithm field (" + _signatureAlgorithm + ")";
		logger.debug(error);
		throw new NoncompliantX509CertificateException(error);
	}

	if (getIssuerDN() == null || StringUtils.isBlank(getIssuerDN().getName()) ||
			getSubjectDN() == null || StringUtils.isBlank(getSubjectDN().getName()))
		throw new NoncompliantX509CertificateException("Error in certificate. Empty Issuer or Subject DN");
	
	// Self-signed is decided only by equal issuer and subject names. Other certificates get no
	// signature check here. Only a SignatureException from verify is turned into the self-signed
	// failure, which is why verify wraps its provider, key and algorithm errors in that type.
	try {
		/* Verify that the self-signed certificate's signature is valid */
		if (isSelfSigned())
			verify(getPublicKey());
	} catch (SignatureException e) {
		String error = "Error in self-signed certificate issued to \"" + _certificateInfo._subject +
				"\": The certificate's signature does not verify using the certificate's public key";
		logger.debug(error);
		throw new UnverifiedSelfSignedX509CertificateException(error);
	}

	return;
  }
  
  /**
   * Determine if the certificate is a CA.
   * @return true if it is a CA (certificates signing other certificates)
   */
  public boolean isCA() {
	// A basicConstraints extension decides the result on its own, even when cA is false. keyUsage
	// is consulted only when basicConstraints is absent.
	if (hasExtensions()) {
		BasicConstraints bc = (BasicConstraints) getExtension(ObjectID.basicConstraints);
		if (bc != null)
			return bc.isCA();

		KeyUsage keyUsage = (KeyUsage) getExtension(ObjectID.keyUsage);
		// 4 is the certificate signing (keyCertSign) bit
		if (keyUsage != null)
			return ((keyUsage.get() & 4) > 0);
	}
	return false;
  }

  /**
   * Get the URL of the CRL distribution point for this certificate.  This method will
   * return only the first URL.
   * @return The CRL distribution point URL or null if none or unrecognized.
   */
  public URL getFirstCrlDistributionPointUrl() {
	CRLDistributionPoints distPoints = 
		(CRLDistributionPoints) getExtension(ObjectID.crlDistributionPoints);
	return distPoints == null ? null : distPoints.getFirstDistributionPointUrl();
  }
  
  /**
   * Determine if a certificate was issued by another
   * @param aCertificate
   * @return True if this certificate's issuer is the subject of the given certificate.
   */
  public boolean isIssuedBy(X509Certificate aCertificate) {
	 // Matches names only. No signature or key identifier is compared.
	 return getIssuer().equals(aCertificate.getSubject());
  }
  
  /**
   * Determine if a certificate is self-signed by verifying if the subject and issuer
   * are the same. Does NOT check any of the signatures.  
   * @return True if this is a self-signed certificate, and has exactly the same issuer and 
   * subject, otherwise false.
   */
  public boolean isSelfSigned() {
	 return getIssuer().equals(getSubject());
  }
  
  /**
   * Write out the encoded certificate to the given file
   *
   * @param filename the filename to write the certificate to
   * @throws CertificateEncodingException when a problem occurs encoding the certificate to a file.
   * @throws IOException when an error occurs writing the certificate
   */
  public void saveToFile(String filename) throws CertificateEncodingException,
          IOException {
          try {
			// Builds and caches the encoding if it is missing, so a certificate assembled from
			// setters can be saved too.
			toASN1Object();
			_x509Certificate.saveToFile(filename);
          } catch (CodingException e) {
			throw new CertificateEncodingException(e.toString());
          }
  }

  /**
   * Set the certificate info. For use without restoring from the ASN.1 format.
   *
   * @param certInfo the set of parameters for this certificate.
   */
  public void setCertificateInfo(CertificateInfo certInfo) {
  	// Only the parsed fields change. If an encoding was already built or decoded, getEncoded and
  	// getFingerprint keep returning the old bytes.
  	_certificateInfo = certInfo;
  }

  /**
   * Set the X509 certificate given the encoded byte[] of the certificate
   *
   * @param encodedCert the encoded X509 certificate
   * @throws CertificateEncodingException when an error occurs decoding the certificate
   */
  public void setEncoded(byte[] encodedCert) throws CertificateEncodingException {
  	try {
		// Replaces all three parsed fields together. If decoding fails partway, _x509Certificate
		// already holds the new bytes.
		_x509Certificate = new ASN1(encodedCert);
		init();
	} catch (CodingException e) {
		throw new CertificateEncodingException(e.getMessage());
	}
  }
  
  /**
   * Set the signature
   *
   * @param signature the certficate signature to set
   */
  public void setSignature(BIT_STRING signature) {
  	_signature = signature;
  }
  
  /**
   * Set the signature algorithm
   *
   * @param inSignatureAlgorithm the AlgorithmIdentifier to set
   */
  public void setSignatureAlgorithm(AlgorithmIdentifier inSignatureAlgorithm) {
  	_signatureAlgorithm = inSignatureAlgorithm;
  }

  /**
   * Returns this object as an ASN1Object valid for encoding.
   *
   * @return the ASN1Object encoded from this object
   * @throws CodingException when an error occurs encoding the object
   */
  @Override
	public ASN1Object toASN1Object() throws CodingException {
	// Once _x509Certificate is set, whether by decoding or by the first call here, it is returned
	// as is. Later calls to setCertificateInfo, setSignature or setSignatureAlgorithm then no
	// longer change the encoding, the fingerprint, equals or hashCode.
	if (_x509Certificate != null) {
		return _x509Certificate.toASN1Object();
	} else {
		// The three components follow the Certificate SEQUENCE order of RFC 5280: tbsCertificate,
		// then signatureAlgorithm, then signatureValue. init reads them back by these same
		// indexes, so the order must stay in step with it.
		SEQUENCE cert = new SEQUENCE();
		cert.addComponent(_certificateInfo.toASN1Object());
		cert.addComponent(_signatureAlgorithm.toASN1Object());
		cert.addComponent(_signature);
		_x509Certificate = new ASN1(cert);
		return cert;
	}
  }

  /**
   * @return a string representation of the cert.
   */
  @Override
	public String toString() {
	return toString(false);
  }

  /**
   * Convert to an ExtendedEventContent
   */
  public ExtendedEventContent toExtendedEventContent() {
	ExtendedEventContent result = new ExtendedEventContent("X509Certificate");

	result.add(new ExtendedEventContent("Version", Integer.toString(getVersion())));
	// The serial number is shown in lower-case hex without a prefix, so 255 appears as "ff".
	result.add(new ExtendedEventContent("SerialNumber", getSerialNumber().toString(16)));
	result.add(new ExtendedEventContent("Issuer", getIssuer().toString()));
	result.add(new ExtendedEventContent("Subject", getSubject().toString()));
	result.add(new ExtendedEventContent("ValidNotBefore", getNotBefore().toString()));
	result.add(new ExtendedEventContent("ValidNotAfter", getNotAfter().toString()));
	if (getIssuerUniqueID() != null)
		result.add(new ExtendedEventContent("IssuerUniqueID", Arrays.toString(getIssuerUniqueID())));
	if (getSubjectUniqueID() != null)
		result.add(new ExtendedEventContent("SubjectUniqueID", Arrays.toString(getSubjectUniqueID())));
	if (_signatureAlgorithm != null)
		result.add(new ExtendedEventContent("SignatureAlgorithm",_signatureAlgorithm.toString()));

	// Usage
	V3Extension ext = getExtension(ObjectID.keyUsage);
	result.add(new ExtendedEventContent("KeyUsage", ext == null ? "Any" : ext.toString()));

	// Public key
	result.add(new ExtendedEventContent("PublicKey",	_certificateInfo
			.getPublicKeyInfo().getAlgorithm().toString() + "(" + getKeyBitLength() + ")"));
 
	// V3 extensions
	if (getExtensions() != null)
		result.add(getExtensions().toExtendedEventContent());

	// Fingerprint
	result.add(new ExtendedEventContent("FingerprintMD5", 
			Util.toString(getFingerprint())));
	try {
		// The SHA-1 fingerprint is left out silently if encoding or hashing fails. The MD5 entry
		// above is always added.
		String theHash = Util.toString(Crypto.hash("SHA1", getEncoded()));
		result.add(new ExtendedEventContent("FingerprintSHA1", theHash));
	} catch (Exception e) {
	}

	return result;
  }
  
  /**
   * Return the certificate as a String
   *
   * @param verbose if true, show the extensions as well
   * @return the certificate as a String
   */
  public String toString(boolean verbose) {
	StringBuilder buf = new StringBuilder();

	// General information
	buf.append("Version: ");
	buf.append(getVersion());
	buf.append("\n");
	buf.append("Serial Number: ");
	buf.append(getSerialNumber().toString(16));
	buf.append("\n");
	buf.append("Issuer: ");
	buf.append(getIssuer());
	buf.append("\n");
	buf.append("Subject: ");
	buf.append(getSubject());
	buf.append("\n");
	buf.append("Valid Not Before: ");
	buf.append(getNotBefore());
	buf.append("\n");
	buf.append("Valid Not After: ");
	buf.append(getNotAfter().toString());
	buf.append("\n");
	if (getIssuerUniqueID() != null) {
		buf.append("Issuer Unique ID: ");
		buf.append(Arrays.toString(getIssuerUniqueID()));
		buf.append("\n");
	}
	if (getSubjectUniqueID() != null) {
		buf.append("Subject Unique ID: ");
		buf.append(Arrays.toString(getSubjectUniqueID()));
		buf.append("\n");
	}
	// Signature algorithm
	buf.append("Signature Algorithm: ");
	if (_signatureAlgorithm != null)
		buf.append(getSignatureAlgorithm()).append("\n");
	buf.append("Key usage: ");
	// Key usage
	V3Extension ext = getExtension(ObjectID.keyUsage);
	if (ext == null)
		buf.append("Any");
	else
		buf.append(ext.toString());
	buf.append("\n");
	// Public key
	buf.append("Public Key: ");
	buf.append(_certificateInfo.getPublicKeyInfo().getAlgorithm()
			.toString());
	buf.append("(").append(getKeyBitLength()).append(")\n");
	if (verbose) {
		// The raw key bits are shown only when a PublicKey can be built from them. A key that
		// fails to convert is skipped, not printed.
		if (getPublicKey() != null) {
			// Subject Public key
			byte[] key = (byte[]) _certificateInfo.getPublicKeyInfo()
					.getPublicKey().getValue();
			String displayKey = Util.toString(key);
			// The hex dump of the key is wrapped at 54 characters per line.
			buf.append(StringUtil.wrapLine(displayKey, 54));
			buf.append("\n");
		}

		// V3 extensions
		if (hasExtensions()) {
			buf.append("\n");
			buf.append(getExtensions().toString());
		}
	} else {
		// The non-verbose form still shows the two key identifiers, which are enough to match a
		// certificate to its issuer without listing every extension.
		AuthorityKeyIdentifier aki = getAuthorityKeyIdentifier();
		if (aki != null)
			buf.append("Authority key identifier: ").append(aki).append("\n");
		SubjectKeyIdentifier ski = getSubjectKeyIdentifier();
		if (ski != null)
			buf.append("Subject key identifier: ").append(ski).append("\n");
	}

	// Fingerprint
	buf.append("Fingerprint  (MD5): ");
	buf.append(Util.toString(getFingerprint())).append("\n");
	try {
		// As in toExtendedEventContent, the SHA-1 line is dropped entirely if hashing fails.
		String theHash = Util.toString(Crypto.hash("SHA1", getEncoded()));
		buf.append("Fingerprint (SHA1): ");
		buf.append(theHash);
	} catch (Exception e) {
	}

	return buf.toString();
  }

  /**
   * Verify the certificate's signature using the given public key.
   *
   * @param publicKey the public key to verify the signature with        
   * @throws SignatureException when an error occurs verifying the signature
   * @see java.security.cert.X509Certificate#verify(java.security.PublicKey)
   */
  @Override
	public void verify(PublicKey publicKey) throws SignatureException {
	verify(publicKey, (String) null);
  }

  /**
   * Verify the certificate's signature using the given public key.
   *
   * @param publicKey the public key to verify the signature with        
   * @param provider the name of the provider to verify the signature
   * @throws SignatureException when an error occurs verifying the signature
   * @see java.security.cert.X509Certificate#verify(java.security.PublicKey)
   */
  @Override
	public void verify(PublicKey publicKey, String provider)
          throws SignatureException {
          
          if (_signature == null)
                  throw new SignatureException("Certificate not signed.");
          try {
                  Signature signature;
                  // With no provider, the algorithm identifier supplies its own Signature
                  // instance. With a named provider, the lookup is by transformation name, and an
                  // unknown name surfaces as NoSuchProviderException.
                  if (provider != null)
                          signature = Signature.getInstance(getSignatureAlgorithm()
          														   .getTransformation(), provider);
                  else
                          signature = getSignatureAlgorithm().getSecurityAlgorithm()
																   .getSignature();

                  // The signed data is the encoded TBSCertificate. The value checked is the
                  // BIT_STRING content of _signature.
                  byte[] derCertInfo = getTBSCertificate();
                  byte[] signatureValue = getSignature();

                  signature.initVerify(publicKey);
                  signature.update(derCertInfo);

                  if (!signature.verify(signatureValue))
                          throw new SignatureException("Unable to verify "
          					+ "certificate's integrity.");
          }
          catch (NoSuchProviderException e) {
                  // Every checked failure is rethrown as a SignatureException, so callers only
                  // need to handle that one type. The original exception is reduced to its
                  // message.
                  throw new SignatureException("No such provider to verify "
  					+ "certificate: " + e.getMessage());
          }
          catch (InvalidKeyException e) {
                  throw new SignatureException("Invalid key to verify "
  					+ "certificate: " + e.getMessage());
          }
          catch (NoSuchAlgorithmException e) {
                  throw new SignatureException("No such algorithm to verify "
  					+ "certificate: " + e.getMessage());
          }
  }

  /**
   * Write out the encoded certificate to the given output stream
   *
   * @param out the output stream to write the encoded certificate to
   * @throws CertificateEncodingException when a problem occurs encoding the certificate
   * @throws IOException when an error occurs writing the encoded certificate
   */
	public void writeTo(OutputStream out) throws CertificateEncodingException, IOException {
		out.write(getEncoded());
	}

	private Collection<List<?>> buildAlternativeNames(AltName altName)
			throws CertificateParsingException {
		// Returns null, not an empty collection, when the extension is absent.
		if (altName == null)
			return null;
		Collection<List<?>> result = new LinkedList<List<?>>();
		Enumeration altNames = altName.getGeneralNames().getNames();
		while (altNames.hasMoreElements()) {
			GeneralName gn = (GeneralName) altNames.nextElement();
			// Each entry follows the JDK layout: an Integer GeneralName tag, then the value. Both
			// the entry and the returned collection are unmodifiable.
			ArrayList<Object> entry = new ArrayList<Object>(2);
			entry.add(Integer.valueOf(gn.getType()));
			Object gnName = gn.getName();
			switch (gn.getType()) {
				case GeneralName.OTHERNAME:
				case GeneralName.X400ADDRESS:
				case GeneralName.EDIPARTYNAME: {
					// TODO: Handle names of these types
					entry.add(new byte[0]);
					break;
				}
				case GeneralName.RFC822NAME:
				case GeneralName.DNSNAME: {
					entry.add(gnName);
					break;
				}
				case GeneralName.DIRECTORYNAME: { 
					entry.add(gnName.toString());
					break;
				}
				case GeneralName.URI: {
					entry.add(gnName);
					break;
				}
				case GeneralName.IPADDRESS: {
					byte[] address = (byte[]) gnName;
					StringBuilder sb = new StringBuilder();
					if (address.length == 4) {
						for (int i = 0; i < 4; ++i) {
							if (i > 0)
								sb.append('.');
							sb.append(Integer.toString(address[i] & 0xFF));
						}
					}
					else if (address.length == 16) {
						// Sixteen bytes are an IPv6 address written as eight 16-bit hex groups,
						// with leading zeros dropped and no "::" compression. For example,
						// 2001:0db8:0000…0001 gives "2001:db8:0:0:0:0:0:1".
						for (int i = 0; i < 8; ++i) {
							if (i > 0)
								sb.append(':');
							sb.append(Integer.toString(((address[2*i] & 0xFF) << 8) | (address[2*i + 1] & 0xFF),16));
						}
					}
					else {
						// Any other length is rejected, including the 8- and 32-byte
						// address-plus-mask forms.
						throw new CertificateParsingException(
								"Invalid IP address length: " + address.length + " bytes");
					}
					entry.add(sb.toString());
					break;
				}
				case GeneralName.REGISTEREDID: {
					entry.add(gnName);
					break;
				}
			}
			result.add(Collections.unmodifiableList(entry));
		}
		return Collections.unmodifiableCollection(result);
	}
	
	// Checks whether this certificate's MD5 fingerprint matches the old root certificate thumbprint.
	private boolean isThisCertificateTheSpecialDhlCertificate() {
		String certFingerprint = Util.toString(getFingerprint());
		return certFingerprint.equals(dhlOldRootCertThumbprint);
	}
}
