package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.NULL;
import com.elronor.crossworks.x509.PublicKeyInfo;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.security.PublicKey;

/**
 * Represents an ASN.1 CertTemplate.
 * <p>
 * 
 * <pre><code>
 * 
 *  
 *     CertTemplate ::= SEQUENCE {
 *       version      [0] Version               OPTIONAL,
 *       serialNumber [1] INTEGER               OPTIONAL,
 *       signingAlg   [2] AlgorithmIdentifier   OPTIONAL,
 *       issuer       [3] Name                  OPTIONAL,
 *       validity     [4] OptionalValidity      OPTIONAL,
 *       subject      [5] Name                  OPTIONAL,
 *       publicKey    [6] SubjectPublicKeyInfo  OPTIONAL,
 *       issuerUID    [7] UniqueIdentifier      OPTIONAL,
 *       subjectUID   [8] UniqueIdentifier      OPTIONAL,
 *       extensions   [9] Extensions            OPTIONAL }
 *    
 *    
 * <br>    
 *</pre>
 * 
 * </code>
 * </p>
 * <br>
 * 
 */
public class CertTemplate {

	/**
	 * Creates a default instance of this class. The default version of a
	 * CertTemplate is V2.
	 */
	public CertTemplate() {
		// pvno 1 selects the version-two coding with implicit tags. The version field stays -1, so
		// no version is written until setVersion is called.
		this(1);
	}

	/**
	 * Creates an instance of this class with the given public key and
	 * extensions.
	 */
	public CertTemplate(PublicKey publicKey, X509Extensions extensions)
			throws CodingException {
		// Forces version-two coding. A null key leaves the public key field absent, and extensions
		// may be null.
		this();
		if (publicKey != null) {
			// The key is rebuilt from its encoded form, so later changes to the key object do not
			// reach this template.
			setPublicKey(new PublicKeyInfo(publicKey.getEncoded()));
		}
		setExtensions(extensions);
	}

	/**
	 * Creates an instance of this class with the given values. <br>
	 * 
	 * @param issuer subject's issuer
	 * @param subject subject's name
	 * @param validity optional validity of this certificate
	 * @param signingAlg AlgorithmIdentifier of certificate's signing algorithm
	 * @param publicKey public key to be printed into the certificate
	 * @param extensions extensions to be populated in the certificate extension
	 *            field
	 * @throws CodingException for a problem in ASN.1 encoding the public key
	 */
	public CertTemplate(X500Name issuer, X500Name subject,
			OptionalValidity validity, AlgorithmIdentifier signingAlg,
			PublicKey publicKey, X509Extensions extensions)
			throws CodingException {
		this();
		setIssuer(issuer);
		setSubject(subject);
		setValidity(validity);
		setSigningAlg(signingAlg);
		if (publicKey != null) {
			setPublicKey(new PublicKeyInfo(publicKey.getEncoded()));
		}
		setExtensions(extensions);
	}

	/**
	 * Creates an instance of this class of the given pkix version.
	 * <p>
	 * This method throws an IllegalArgumentException if you specify anything
	 * other than pvno_one (0) and pvno_two (1).
	 * </p>
	 */
	public CertTemplate(int pvno) {
		// The pvno fixes the tagging strategy for the life of the object, since nothing else
		// assigns _certTemplateVersion.
		if (0 == pvno) {
			_certTemplateVersion = new CertTemplateVersionOne(this);
		} else if (1 == pvno) {
			_certTemplateVersion = new CertTemplateVersionTwo(this);
		} else {
			throw new IllegalArgumentException(
					"Unknown pkix version number for a CertTemplate: " + pvno);
		}
	}

	/**
	 * Creates an instance of this class of a certain version number and ASN.1
	 * value.
	 * <p>
	 * This method throws an IllegalArgumentException if you specify anything
	 * other than pvno_one (0) and pvno_two (1).
	 * </p>
	 */
	public CertTemplate(int pvno, ASN1Object asnObj) throws CodingException {
		this(pvno);
		decode(asnObj);
	}

	/**
	 * Decoding assigns only the fields present in the input. Fields that are absent keep their
	 * earlier values.
	 */
	public void decode(ASN1Object asnObj) throws CodingException {
		_certTemplateVersion.decode(asnObj);
	}

	/**
	 * Converts this object to its ASN.1 coding.
	 */
	public ASN1Object toASN1Object() throws CodingException {
		return _certTemplateVersion.toASN1Object();
	}

	/**
	 * Returns <code>true</code> if and only if both pointers point to objects
	 * of the same type and both objects' internal data members meet one of the
	 * following conditions:<br>
	 * 1. The data members all have the same values.<br>
	 * 2. The data members point to objects that meet one of the above
	 * conditions.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (!this.getClass().equals(obj.getClass())) {
			return false;
		}

		CertTemplate certTemplate = (CertTemplate) obj;
		if (_version != certTemplate._version) {
			return false;
		}

		// A field that is null in this template matches only a null field in the other template.
		if ((_signingAlg == null) ? (certTemplate._signingAlg != null)
				: (!_signingAlg.equals(certTemplate._signingAlg))) {
			return false;
		}

		if ((_issuer == null) ? (certTemplate._issuer != null) : (!_issuer.equals(certTemplate._issuer))) {
			return false;
		}

		if ((_validity == null) ? (certTemplate._validity != null) : (!_validity.equals(certTemplate._validity))) {
			return false;
		}

		if ((_subject == null) ? (certTemplate._subject != null) : (!_subject.equals(certTemplate._subject))) {
			return false;
		}

		if ((_publicKeyInfo == null) ? (certTemplate._publicKeyInfo != null)
				: (!_publicKeyInfo.equals(certTemplate._publicKeyInfo))) {
			return false;
		}
		// FIXME say we don't do extensions for now

		return true;
	}

	/**
	 * Fails an assertion when assertions are enabled, since this method is not
	 * designed.
	 */
	public int hashCode() {
		// The constant keeps equal objects hashing alike. With assertions enabled (-ea), any call
		// fails here.
		assert false : "hashCode not designed";
		return 42;
	}

	/**
	 * Returns the version number of this <code>CertTemplate</code>
	 */
	public int getVersion() {
		return _version;
	}

	/**
	 * Sets the version number of this <code>CertTemplate</code>
	 */
	public void setVersion(int version) {
		_version = version;
	}

	/**
	 * Returns the signing algorithm of this <code>CertTemplate</code>
	 */
	public AlgorithmIdentifier getSigningAlg() {
		return _signingAlg;
	}

	/**
	 * Sets the signing algorithm of this <code>CertTemplate</code> The
	 * Algorithm Parameter is always set to NULL.
	 */
	public void setSigningAlg(AlgorithmIdentifier signingAlg) {
		_signingAlg = signingAlg;
		if (_signingAlg != null) {
			// This changes the caller's AlgorithmIdentifier itself, not a copy, so the NULL
			// parameter is visible to every holder of that object.
			_signingAlg.setParameter(new NULL());
		}
	}

	/**
	 * Returns the subject of this <code>CertTemplate</code>
	 */
	public X500Name getSubject() {
		return _subject;
	}

	/**
	 * Sets the subject of this <code>CertTemplate</code>
	 */
	public void setSubject(X500Name subjectName) {
		_subject = subjectName;
	}

	/**
	 * Returns the issuer of this <code>CertTemplate</code>
	 */
	public X500Name getIssuer() {
		return _issuer;
	}

	/**
	 * Sets the issuer of this <code>CertTemplate</code>
	 */
	public void setIssuer(X500Name issuerName) {
		_issuer = issuerName;
	}

	/**
	 * Returns the validity of this <code>CertTemplate</code>
	 */
	public OptionalValidity getValidity() {
		return _validity;
	}

	/**
	 * Sets the validity of this <code>CertTemplate</code>
	 */
	public void setValidity(OptionalValidity validity) {
		_validity = validity;
	}

	/**
	 * Returns the public key contained in this <code>Certificate.</code>
	 */
	public PublicKeyInfo getPublicKey() {
		return _publicKeyInfo;
	}

	/**
	 * Sets the public key contained in this <code>Certificate.</code>
	 */
	public void setPublicKey(PublicKeyInfo publicKey) {
		_publicKeyInfo = publicKey;
	}

	/**
	 * Returns the extensions associated with this <code>Certificate.</code>
	 */
	public X509Extensions getExtensions() {
		return _extensions;
	}

	/**
	 * Sets the extensions contained in this <code>Certificate.</code>
	 */
	public void setExtensions(X509Extensions extensions) {
		_extensions = extensions;
	}

	/** Returns a string representation of this object. */
	public String toString() {
		return this.toString(false);
	}

	/** Returns a string representation of this object. */
	public String toString(boolean verbose) {
		StringBuffer buf = new StringBuffer();
		// -1 marks an absent version and is never printed.
		if (_version != -1)
			buf.append("\nVersion: ").append(_version);
		if (_signingAlg != null)
			buf.append("\nSigning Algorithm: ").append(_signingAlg.toString());
		if (_subject != null)
			buf.append("\nSubject: ").append(_subject.toString());
		if (_issuer != null)
			buf.append("\nIssuer: ").append(_issuer.toString());
		if (_validity != null)
			buf.append("\nValidity: ").append(_validity.toString());
		if (_publicKeyInfo != null)
			buf.append("\nPublicKeyInfo: ").append(_publicKeyInfo.toString());
		if (_extensions != null)
			buf.append("\nExtensions: ").append(_extensions.toString());
		return buf.toString();
	}

	/**
	 * This is the version-one or version-two strategy that does all of the encoding and decoding.
	 */
	protected CertTemplateVersion _certTemplateVersion;

	/**
	 * -1 means absent. Otherwise this holds the encoded INTEGER plus one: an encoded 1 is stored
	 * as 2, and 2 is written back as 1.
	 */
	protected int _version = -1;

	protected int _serialNumber;

	protected AlgorithmIdentifier _signingAlg;

	/**
	 * Absence is shown by null. Encoding and printing skip null fields.
	 */
	protected X500Name _subject; // can be absent in v2

	protected X500Name _issuer;

	protected OptionalValidity _validity;

	protected PublicKeyInfo _publicKeyInfo; // can be absent in v2

	// UniqueIdentifiers are not supported

	protected X509Extensions _extensions;
}
