package com.elronor.crossworks.x509;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.Crypto;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.ValidityPeriod;
import com.elronor.crossworks.pkcs.pkcs10.CertificateRequest;
import com.elronor.crossworks.x509.extensions.AuthorityKeyIdentifier;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A builder for the <code>Certificate</code> type defined in <code>X.509</code> certificates. 
 */
public class X509CertificateBuilder {
	
	/** base serial number; certificates issued get this value plus one, or a random number if unset **/
	protected BigInteger serialNo;
	
	private static final Logger logger = Logger.getLogger(X509CertificateBuilder.class);
	
	/**
	 * Set the base serial number from which the serial number of issued certificates is derived
	 * 
	 * @param value base serial number; issued certificates get this value plus one
	 */
	public void setSerialNumber(BigInteger value) {
		// getSerialNumber() never advances this value. After setting 100, every certificate issued
		// gets 101 until this is set again.
		this.serialNo = value;
	}
	
	/**
	 * Generate a self-signed certificate from the parameters provided.
	 * @param keyAlg algorithm used to generate the key pair
	 * @param keyLength overall strength/complexity of the key, execution time is a factor
	 * @param keyUsage bitmask used to build the X.509 key usage extension
	 * @param lifetime valid dates for the certificate
	 * @param subject subject of the generated certificate
	 * @param signatureAlg algorithm used for signing
	 * @return CertificateAndPrivateKey generated self issued certificate and private key bundle
	 * @throws GeneralSecurityException error generating key pair or signing certificate
	 */
	public CertificateAndPrivateKey generateSelfIssuedCertificate(AlgorithmIdentifier keyAlg, int keyLength, int keyUsage, ValidityPeriod lifetime, X500Name subject, AlgorithmIdentifier signatureAlg) throws GeneralSecurityException{
		X509Extensions extensions = new X509Extensions();
		// The key usage bitmask becomes the only caller-supplied extension; key identifiers are
		// added later in createCertificateInfo().
		KeyUsage keyUsageExtension = new KeyUsage(keyUsage);
		extensions.addExtension(keyUsageExtension);
		return generateSelfIssuedCertificate (keyAlg, keyLength, lifetime,subject, signatureAlg, extensions);	
	}

	/**
	 * Generate a self-signed certificate from the parameters provided.
	 * @param keyAlg algorithm used to generate the key pair
	 * @param keyLength overall strength/complexity of the key, execution time is a factor
	 * @param lifetime valid dates for the certificate
	 * @param subject subject of the generated certificate
	 * @param sigAlg algorithm used for signing
	 * @param extensions X.509 extensions to be added to the generated certificate
	 * @return CertificateAndPrivateKey generated self issued certificate and private key bundle
	 * @throws GeneralSecurityException error generating key pair or signing certificate
	 */
	public CertificateAndPrivateKey generateSelfIssuedCertificate(AlgorithmIdentifier keyAlg, int keyLength, ValidityPeriod lifetime, X500Name subject, AlgorithmIdentifier sigAlg, X509Extensions extensions) throws GeneralSecurityException {
		KeyPair keyPair = Crypto.generateKeyPair(keyAlg.getTransformationAlgorithm(), keyLength);
		// The subject is passed as both issuer and subject, and the new key pair's private key
		// signs its own certificate.
		CertificateInfo certInfo = createCertificateInfo(getSerialNumber(), subject, subject, lifetime.getBeginDate(), lifetime.getEndDate(), keyPair.getPublic(), extensions);
		X509Certificate cert = createCertificate(certInfo, sigAlg, keyPair.getPrivate());
		return new CertificateAndPrivateKey(keyPair.getPrivate(), cert);
	}

	/**
	 * Use the private key and previously generated certificate from a <code>CertificateAndPrivateKey</code> bundle to sign an issued certificate.
	 * @param request certificate used for public key
	 * @param issuer certificate and private key bundle used for issuing
	 * @param sigAlg algorithm used for signing
	 * @return X509Certificate the issued certificate
	 * @throws GeneralSecurityException error signing certificate
	 */
	public X509Certificate issueCertificate (X509Certificate request, CertificateAndPrivateKey issuer, AlgorithmIdentifier sigAlg) throws GeneralSecurityException{
		return issueCertificate (request, issuer.getCertificate(), issuer.getPrivateKey(), sigAlg);
	}
	
	/**
	 * Use specified issuer certificate and private key to generate a new certificate for a previously generated <code>X509Certificate</code> which contains a subject name and associated public key
	 * @param request certificate used for public key
	 * @param issuer local certificate
	 * @param issuersKey local private key
	 * @param signingAlg algorithm used for signing
	 * @return X509Certificate the issued certificate
	 * @throws GeneralSecurityException error generating certificate
	 */
	public X509Certificate issueCertificate(X509Certificate request, X509Certificate issuer, PrivateKey issuersKey, AlgorithmIdentifier signingAlg) throws GeneralSecurityException {
		// The request must be self-signed: its signature is checked with its own public key, and a
		// mismatch throws before anything is issued.
		request.verify(request.getPublicKey());
		
		// Validity dates and extensions are copied from the request. Any subject or authority key
		// identifiers in it are replaced by addKeyIdentifiers() and setAuthorityKeyIdentifier().
		CertificateInfo certInfo = createCertificateInfo(getSerialNumber(), issuer.getSubject(), request.getSubject(), request.getNotBefore(), request.getNotAfter(), request.getPublicKey(), request.getExtensions());
		setAuthorityKeyIdentifier(certInfo, issuer);
		
		return createCertificate(certInfo, signingAlg, issuersKey);
		
	}
	
	/**
	 * Use specified issuer info to create a new X.509 Certificate given a PKCS #10 certification request
	 * @param request certificate request containing subject name and associated public key
	 * @param issuer local certificate
	 * @param issuersKey local private key
	 * @param signingAlg algorithm used for signing
	 * @param lifetime valid dates for the certificate
	 * @param extensions X.509 extensions to be added to the generated certificate
	 * @return X509Certificate the issued certificate
	 * @throws GeneralSecurityException error generating certificate
	 */
	public X509Certificate issueCertificate (CertificateRequest request, X509Certificate issuer, PrivateKey issuersKey , AlgorithmIdentifier signingAlg, ValidityPeriod lifetime, X509Extensions extensions) throws GeneralSecurityException  {
		// Only issuer, request and lifetime are checked here; a null issuersKey or signingAlg
		// fails later, inside createCertificate().
		if (issuer == null) {
			throw new IllegalArgumentException("No issuer specified.");
		}
		if (request == null) {
			throw new IllegalArgumentException("No certificate request specified.");
		}
		if (lifetime == null) {
			throw new IllegalArgumentException("No validity period specified.");
		}
		
		// Rejects a request whose signature does not match its own public key.
		if (!request.verify()) {
			throw new GeneralSecurityException("Unable to verify certificate request");
		}
		CertificateInfo certInfo = createCertificateInfo(getSerialNumber(), issuer.getSubject(), request.getSubject(), lifetime.getBeginDate(), lifetime.getEndDate(), request.getPublicKey(), extensions);
		setAuthorityKeyIdentifier(certInfo, issuer);
		
		return createCertificate(certInfo, signingAlg, issuersKey);

	}
	
	
	/**
	 * Method that constructs the certificate information for an X.509 certificate <code>TBSCertificate</code> component
	 * @param serialNo serial number of the certificate
	 * @param issuer name of the issuer of the certificate
	 * @param subject name of the entity getting the certificate
	 * @param beginDate certificate start date (UTC)
	 * @param endDate certificate expiration date (UTC)
	 * @param pk PublicKey to be added to the certificate
	 * @param extensions X.509 extensions to be added to the generated certificate
	 * @return CertificateInfo the constructed certificate information
	 * @throws CodingException error encoding the certificate information
	 */
	protected CertificateInfo createCertificateInfo(BigInteger serialNo, X500Name issuer, X500Name subject, Date beginDate, Date endDate, PublicKey pk, X509Extensions extensions) throws CodingException {
		CertificateInfo certInfo = new CertificateInfo();
		// Version 3 is set unconditionally, since the key identifier extensions are normally
		// present.
		certInfo.setVersion(3);
		certInfo.setSerialNumber(serialNo);
		certInfo.setIssuer(issuer);
		certInfo.setSubject(subject);
		certInfo.setPublicKeyInfo(new PublicKeyInfo(pk.getEncoded()));
		certInfo.setValidNotBefore(beginDate);
		certInfo.setValidNotAfter(endDate);
		// Key identifiers are derived from the subject's public key pk, as for a self-signed
		// certificate; an issued certificate's authority key identifier is then set from its issuer.
		X509Extensions newExtensions = addKeyIdentifiers (extensions, pk);
		// An empty extension list is left out of the certificate instead of being encoded as
		// empty.
		if (newExtensions != null && newExtensions.hasExtensions()) {
			certInfo.setExtensions(newExtensions);
		}
		return certInfo;
	}
	
	/**
	 * Sets the authority key identifier of a certificate issued by another to the issuer's key: its
	 * subject key identifier, or one computed from its public key when it has none.
	 */
	protected void setAuthorityKeyIdentifier(CertificateInfo certInfo, X509Certificate issuer) throws CodingException {
		SubjectKeyIdentifier issuerKeyId = issuer.getSubjectKeyIdentifier();
		if (issuerKeyId == null) {
			issuerKeyId = new SubjectKeyIdentifier();
			issuerKeyId.set(issuer.getPublicKey());
		}
		certInfo.getV3Extensions().addExtension(new AuthorityKeyIdentifier(issuerKeyId.get()));
	}

	/**
	 * Method that signs the actual certificate
	 * @param certInfo certificate information for an X.509 certificate <code>TBSCertificate</code> component
	 * @param signingAlg algorithm to use for signing
	 * @param signingKey key to use for signing
	 * @return X509Certificate the signed certificate
	 * @throws CodingException error generating the certificate layers
	 * @throws NoSuchAlgorithmException signing algorithm was not found
	 * @throws SignatureException error signing certificate
	 * @throws InvalidKeyException signing key is invalid
	 */
	protected X509Certificate createCertificate(CertificateInfo certInfo, AlgorithmIdentifier signingAlg, PrivateKey signingKey) throws CodingException, NoSuchAlgorithmException, SignatureException, InvalidKeyException{
		// Must come before getEncoded() below, because the algorithm is part of the signed
		// TBSCertificate bytes. Setting it afterwards would sign bytes that do not match the
		// certificate.
		certInfo.setSignatureAlgorithm(signingAlg);
		String transform = signingAlg.getTransformation();
		Signature signObject = Signature.getInstance(transform);
		signObject.initSign(signingKey);
		signObject.update(certInfo.getEncoded());
		byte[] signature = signObject.sign();
		
		X509Certificate userCert = new X509Certificate();
		userCert.setCertificateInfo(certInfo);
		// The outer algorithm is copied from certInfo so that it always matches the one inside the
		// signed part.
		userCert.setSignatureAlgorithm(certInfo.getSignatureAlgorithm());
		userCert.setSignature(new BIT_STRING(signature));
		
		return userCert;
	}
	
	
	/**
	 * Method that creates the Subject and Authority key identifiers for a certificate
	 * 
	 * @param extensions Extensions list that will have the subject and authority key identifiers added.
	 * @param publicKey SubjectPublicKey used to generate the subject key identifier.
	 * @return X509Extensions list
	 */
	private X509Extensions addKeyIdentifiers (X509Extensions extensions, PublicKey publicKey)
	{
		X509Extensions newExtensions;
		try{
			// Works on a copy so the caller's extensions stay unchanged. A null list starts a new
			// empty one.
			newExtensions = extensions != null ? extensions.clone() : new X509Extensions();
		}catch(CloneNotSupportedException e){
			logger.warn("Unable to clone extensions, modifying extensions that were given to us", e);
			// Falls back to the caller's own object, so the removals and additions below then
			// change it.
			newExtensions = extensions;
		}
		try{
			//first remove any existing subject/authority keys
			if (newExtensions.removeExtension (ObjectID.subjectKeyIdentifier)){
				logger.debug("Removed existing subject key identifier extension");
			}
			if (newExtensions.removeExtension (ObjectID.authorityKeyIdentifier)){
				logger.debug("Removed existing authority key identifier extension");
			}
			//now add the computed subject and authority keys based on the subject public key 
			SubjectKeyIdentifier ski = new SubjectKeyIdentifier();
			ski.set(publicKey);
			newExtensions.addExtension(ski);
			// The authority key identifier carries the same key id as the subject key identifier,
			// both taken from publicKey; setAuthorityKeyIdentifier replaces it for an issued certificate.
			newExtensions.addExtension(new AuthorityKeyIdentifier(ski.get()));
			return newExtensions;
		}catch(CodingException e){
			// The existing identifiers have already been removed at this point, so the result may
			// carry neither kind of identifier.
			logger.warn("Unable to build subject key identifier from public key, using extensions with no key identifiers", e);
			return newExtensions;
		}
	}
	
	/**
	 * Generate a random serial number to be used to identify an X.509 certificate
	 * @return BigInteger random serial number to be used to identify an X.509 certificate
	 */
	protected static BigInteger generateRandomNumber() {
		SecureRandom secureRandom = new SecureRandom();
		// 16 random bytes give 128 bits; signum 1 makes the value non-negative, in the range 0 to
		// 2^128-1. That fits within the 20-octet limit on X.509 serial numbers.
		byte [] randomBytes = new byte [16];
		secureRandom.nextBytes(randomBytes);
		return new BigInteger (1, randomBytes);
	}
	
	/**
	 * Get the serial number that will be used for the next certificate issued
	 * @return BigInteger serial number that will be used for the next certificate issued
	 */
	protected BigInteger getSerialNumber() {
		// With no base set, each call returns a new random number. With a base set, the result is
		// always base plus one.
		return this.serialNo == null ? generateRandomNumber() : this.serialNo.add(BigInteger.ONE);
	}
	
}
