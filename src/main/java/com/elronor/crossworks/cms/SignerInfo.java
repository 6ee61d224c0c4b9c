/*
 * Builds, encodes, decodes, signs and verifies a CMS signer record: the version, the signer
 * identifier, the digest and signature algorithms, optional signed and unsigned attribute sets,
 * and the signature bytes. The SignedData given to setMessageDigester supplies the content type
 * and the content digest. It must be set before encoding with signed attributes, before signing
 * and before verifying. toASN1Object does not sign right away; it attaches listeners that fill in
 * the messageDigest attribute and the signature when the encoder reaches those octet strings.
 * Signing and verifying both digest either the content or the encoded signed attributes, wrap the
 * digest in a DigestInfo for RSA, and pass the result to a raw RSA or DSA Signature.
 */
package com.elronor.crossworks.cms;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.SecurityProvider;
import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.Attribute;
import com.elronor.crossworks.asn1.Attributes;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.asn1.SET;
import com.elronor.crossworks.util.TracedInputStream;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class SignerInfo implements ASN1Type {
	private int version;
	private X509CertificateIdentifierChoice sid;
	private AlgorithmIdentifier digestAlgorithm;
	private Attributes signedAttrs;
	private AlgorithmIdentifier signatureAlgorithm;
	private byte[] signature;
	private Attributes unsignedAttrs;
	/**
	 * Replaced on each toASN1Object call; it signs and writes the signature when the signature
	 * octet string starts encoding.
	 */
	protected EncryptedDigestListener signatureListener;
	/**
	 * Created only when non-empty signed attributes are encoded; it writes the content digest into
	 * the messageDigest attribute at encode time.
	 */
	protected DigestAttrListener digestSignedAttrListener;
	/**
	 * Supplies the encapsulated content type, the content digest and the to-be-signed stream; null
	 * until setMessageDigester is called.
	 */
	protected SignedData messageDigester;
	/**
	 * Read only by sign; set through the constructors or setSigningKey.
	 */
	private PrivateKey privateKey;

	private static final Logger logger = Logger.getLogger(SignerInfo.class);

	/**
	 * Uses SHA-1 with rsaEncryption. The signer identifier and key stay null, so both must be set
	 * before toASN1Object or sign is used.
	 */
	public SignerInfo() {
		this(null, AlgorithmIdentifier.sha1, AlgorithmIdentifier.rsaEncryption, null);
	}

	public SignerInfo(X509Certificate aSigningCert, AlgorithmIdentifier digestAlgorithm,
			PrivateKey privatekey) {
		this(new IssuerAndSerialNumber(aSigningCert), digestAlgorithm, privatekey);
	}

	public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber,
			AlgorithmIdentifier digestAlgorithm, PrivateKey privatekey) {
		this(issuerAndSerialNumber, digestAlgorithm, AlgorithmIdentifier.rsaEncryption, privatekey);
	}

	public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber,
			AlgorithmIdentifier digestAlgorithm, AlgorithmIdentifier signatureAlgorithm,
			PrivateKey privateKey) {
		// Version starts at 1. Among the setters, only setSignerIdentifier(SubjectKeyIdentifier)
		// changes it, to 3.
		setVersion(1);
		setDigestAlgorithm(digestAlgorithm);
		setSignatureAlgorithm(signatureAlgorithm);
		if (issuerAndSerialNumber != null) {
			setSignerIdentifier(issuerAndSerialNumber);
		}
		if (privateKey != null) {
			setSigningKey(privateKey);
		}
	}

	/**
	 * Reads components by position. The optional signed attributes sit at index 3 as a
	 * context-specific object, and offset shifts the indexes after them. With signed attributes,
	 * signatureAlgorithm is at 4, signature at 5 and unsigned attributes at 6; without them, these
	 * are at 3, 4 and 5. Fields absent from the input keep their previous values.
	 */
	public void decode(ASN1Object asnSignerInfo) throws CodingException {
		int offset = 0;
		ASN1Object o = null;
		ASN1 signerInfo = new ASN1(asnSignerInfo);
		// intValue keeps only the low 32 bits of the decoded BigInteger.
		version = ((BigInteger) signerInfo.getComponentAt(0).getValue()).intValue();
		sid = new X509CertificateIdentifierChoice(signerInfo.getComponentAt(1));
		digestAlgorithm = new AlgorithmIdentifier(signerInfo.getComponentAt(2));
		o = signerInfo.getComponentAt(3);
		if (o.isA(ASN.ContextSpecific)) {
			decodeSignedAttrs((ASN1Object) o.getValue());
			offset++;
		}
		signatureAlgorithm = new AlgorithmIdentifier(signerInfo.getComponentAt(3 + offset));
		signature = (byte[]) signerInfo.getComponentAt(4 + offset).getValue();
		// Unsigned attributes are read only when a component exists after the signature; anything
		// other than a context-specific object in that position is rejected.
		if (5 + offset < signerInfo.countComponents()) {
			o = signerInfo.getComponentAt(5 + offset);
			if (!o.isA(ASN.ContextSpecific)) {
				throw new CodingException(
						"SignerInfo expected ContextSpecific object containing collection of unsigned attributes, got "
								+ o.getClass().getName());
			}
			decodeUnsignedAttrs((ASN1Object) o.getValue());
		}
	}

	public AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public int getVersion() {
		return version;
	}

	public X509CertificateIdentifierChoice getSignerIdentifier() {
		return sid;
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public byte[] getSignature() {
		return signature;
	}

	public Attributes getSignedAttributes() {
		return signedAttrs;
	}

	public Attributes getUnsignedAttributes() {
		return unsignedAttrs;
	}

	public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	public void setSigningKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setSignerIdentifier(IssuerAndSerialNumber value) {
		sid = new X509CertificateIdentifierChoice(value);
	}

	public void setSignerIdentifier(X509CertificateIdentifierChoice aSid) {
		sid = aSid;
	}

	/**
	 * Also sets version 3. The IssuerAndSerialNumber overloads leave the version as it is.
	 */
	public void setSignerIdentifier(SubjectKeyIdentifier value) {
		sid = new X509CertificateIdentifierChoice(value);
		setVersion(3);
	}

	public void setSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public void setSignedAttributes(Attributes attributes) {
		this.signedAttrs = attributes;
	}

	public void setUnsignedAttributes(Attributes attributes) {
		this.unsignedAttrs = attributes;
	}

	public void setVersion(int aVersion) {
		version = aVersion;
	}

	/**
	 * Builds the SEQUENCE in the order decode expects. sid, digestAlgorithm and signatureAlgorithm
	 * must be non-null. The signature octet string starts with the current signature field and is
	 * overwritten during encoding, so the key and messageDigester must be set before the result is
	 * encoded.
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE obj = new SEQUENCE();
		obj.addComponent(new INTEGER(version));
		obj.addComponent(sid.toASN1Object());
		obj.addComponent(digestAlgorithm.toASN1Object());
		// As a side effect, this reorders signedAttrs and replaces it with the ordered set.
		ASN1Object asnSignedAttrs = getSignedAttrsAsASN1Object();
		if (asnSignedAttrs != null) {
			obj.addComponent(asnSignedAttrs);
		}
		obj.addComponent(signatureAlgorithm.toASN1Object());
		OCTET_STRING signatureOctetString = new OCTET_STRING(signature);
		// Each encoding of the returned object runs this listener, which signs again and
		// overwrites the signature field.
		signatureListener = new EncryptedDigestListener();
		signatureOctetString.addListener(signatureListener);
		obj.addComponent(signatureOctetString);
		if (unsignedAttrs != null) {
			// Unsigned attributes go under tag [1]. A non-null but empty set is still written
			// here, whereas empty signed attributes are skipped.
			obj.addComponent(new ContextSpecific(1, unsignedAttrs.toASN1Object(), true));
		}
		return obj;
	}

	public String toString() {
		return toString(false);
	}

	public String toString(boolean verbose) {
		StringBuffer buf = new StringBuffer();
		buf.append("Version: ").append(version).append("\n");
		buf.append("SignerIdentifier: ").append(sid).append("\n");
		buf.append("DigestAlgorithm: ").append(digestAlgorithm).append("\n");
		buf.append("DigestEncryptionAlgorithm: ").append(signatureAlgorithm).append("\n");
		buf.append("Signature: '").append(Util.toString(signature)).append("'\n");
		if (signedAttrs != null) {
			buf.append("SignedAttributes: ").append(signedAttrs.size()).append("\n");
			buf.append(signedAttrs.toString());
		}
		if (unsignedAttrs != null) {
			buf.append("UnsignedAttributes: ").append(unsignedAttrs.size()).append("\n");
			buf.append(unsignedAttrs.toString());
		}
		return buf.toString();
	}

	/**
	 * Returns null when there are no signed attributes or the set is empty. Otherwise it rebuilds
	 * them in a fixed order: contentType taken from the encapsulated content, then signingTime if
	 * one was given, then messageDigest, then the caller's remaining attributes in their own
	 * order. The caller's set loses signingTime, contentType and messageDigest before being
	 * replaced. A second call therefore finds these three already in front and simply rebuilds
	 * them.
	 */
	protected ASN1Object getSignedAttrsAsASN1Object() throws CodingException {
		ASN1Object asnSignedAttrs = null;
		if ((signedAttrs != null) && (signedAttrs.size() > 0)) {
			Attributes orderedSignedAttrs = new Attributes();
			// messageDigester must already be set here; if it is null, this fails with a
			// NullPointerException.
			ObjectID type = messageDigester.getEncapsulatedContentInfo().getContentType();
			orderedSignedAttrs.add(new Attribute(ObjectID.contentType, new ASN1Object[] {type}));

			Attribute signingTime = signedAttrs.get(ObjectID.signingTime);
			if (signingTime != null) {
				orderedSignedAttrs.add(signingTime);
				signedAttrs.remove(ObjectID.signingTime);
			}
			// Left empty; DigestAttrListener writes the content digest into it when it is encoded.
			OCTET_STRING digestGoesHere = new OCTET_STRING();
			digestSignedAttrListener = new DigestAttrListener();
			digestGoesHere.addListener(digestSignedAttrListener);
			ASN1Object[] authValue = {digestGoesHere};
			Attribute msgDigestAttr = new Attribute(ObjectID.messageDigest, authValue);
			orderedSignedAttrs.add(msgDigestAttr);
			// contentType and messageDigest are rebuilt above, so earlier copies are not kept.
			signedAttrs.remove(ObjectID.contentType);
			signedAttrs.remove(ObjectID.messageDigest);
			Attribute attrs[] = signedAttrs.getAttributes();
			for (int i = 0; i < attrs.length; ++i) {
				orderedSignedAttrs.add(attrs[i]);
			}
			signedAttrs = orderedSignedAttrs;
			ASN1Object setOfAttrs = orderedSignedAttrs.toASN1Object();
			// Tagged [0], which is how decode recognizes signed attributes.
			asnSignedAttrs = new ContextSpecific(0, setOfAttrs, true);
		}
		return asnSignedAttrs;
	}

	protected void decodeSignedAttrs(ASN1Object attrs) throws CodingException {
		signedAttrs = decodeAttrs(attrs);
		if (logger.isDebugEnabled())
			logger.debug("Decoded signed attributes: " + signedAttrs.toString());
	}

	protected void decodeUnsignedAttrs(ASN1Object attrs) throws CodingException {
		unsignedAttrs = decodeAttrs(attrs);
		if (logger.isDebugEnabled())
			logger.debug("Decoded unsigned attributes: " + unsignedAttrs.toString());
	}

	/**
	 * Puts the tagged value into a fresh SET and runs it through a DER encode and decode, so
	 * Attributes is built from a newly decoded object rather than from the tagged one.
	 */
	protected Attributes decodeAttrs(ASN1Object attrs) throws CodingException {
		SET set = new SET();
		set.addComponent(attrs);
		ASN1Object NoA0SetOfAttrs = DerCoder.decode(DerCoder.encode(set));
		return new Attributes(NoA0SetOfAttrs);
	}

	/**
	 * The engine receives the prepared bytes from getToBeSignedDigest rather than the message
	 * itself. Any algorithm other than the RSA identifiers in isRsaSignature or the two DSA
	 * identifiers raises NoSuchAlgorithmException.
	 */
	protected Signature getSigningInstance() throws NoSuchAlgorithmException {
		if (logger.isDebugEnabled())
			logger.debug("Creating raw Signature for signatureAlgorithm=" + signatureAlgorithm
					+ ", digestAlgorithm=" + digestAlgorithm);

		SecurityProvider sp = Crossworks.getInstance().getSecurityProvider();
		if (isRsaSignature())
			return sp.getSignatureRawRSA().getSignature();
		if (signatureAlgorithm.equals(AlgorithmIdentifier.dsa)
				|| signatureAlgorithm.equals(AlgorithmIdentifier.oiwsec_dsa))
			return sp.getSignatureRawDSA().getSignature();
		throw new NoSuchAlgorithmException(signatureAlgorithm.getName());
	}

	/**
	 * Bare RSA identifiers and hash-with-RSA identifiers are treated alike. The hash actually used
	 * is always digestAlgorithm, not the one named in the signature algorithm.
	 */
	protected boolean isRsaSignature() {
		if (signatureAlgorithm.equals(AlgorithmIdentifier.rsaEncryption)
				|| signatureAlgorithm.equals(AlgorithmIdentifier.rsa)
				|| signatureAlgorithm.equals(AlgorithmIdentifier.md5WithRSAEncryption)
				|| signatureAlgorithm.equals(AlgorithmIdentifier.sha1WithRSAEncryption)
				|| signatureAlgorithm.equals(AlgorithmIdentifier.sha1WithRSASignature)
				|| signatureAlgorithm.equals(AlgorithmIdentifier.sha256WithRSAEncryption)
				|| signatureAlgorithm.equals(AlgorithmIdentifier.sha384WithRSAEncryption)
				|| signatureAlgorithm.equals(AlgorithmIdentifier.sha512WithRSAEncryption))
			return true;
		return false;
	}

	/**
	 * Without signed attributes, the result is the content digest from messageDigester. With them,
	 * it is the fingerprint of the signed attributes under digestAlgorithm. With debug logging on,
	 * a traced input stream is also re-digested so that both values can be compared in the log.
	 */
	protected byte[] getDigest() throws NoSuchAlgorithmException, CodingException {
		byte[] digest = null;
		if (signedAttrs == null) {
			digest = messageDigester.getDigest(getDigestAlgorithm());
		} else {
			digest = signedAttrs.getFingerprint(digestAlgorithm);
			if (logger.isDebugEnabled()) {
				byte[] encoded = signedAttrs.getEncoded();
				logger.debug("Encoded signed attributes: " + encoded.length + " '"
						+ Util.toString(encoded, 0, 50) + "'");
				logger.debug("Signed attributes: " + signedAttrs.toString());
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Digest algorithm: " + digestAlgorithm);
			logger.debug("Digest: " + digest.length + " '" + Util.toString(digest) + "'");
			if (messageDigester.getTbsInputStream() instanceof TracedInputStream) {
				byte[] tracedData = ((TracedInputStream) messageDigester.getTbsInputStream()).getTracedData();
				logger.debug("traced data: " + tracedData.length + " '"
						+ Util.toString(tracedData, 0, 50) + "'");
				MessageDigest md = getDigestAlgorithm().getMessageDigest();
				byte[] tracedDigest = md.digest(tracedData);
				logger.debug("traced data digest: " + tracedDigest.length + " '"
						+ Util.toString(tracedDigest) + "'");
			}
		}
		return digest;
	}

	/**
	 * DSA signs the bare digest. RSA signs the DER DigestInfo that pairs digestAlgorithm with the
	 * digest, for example a 20-byte SHA-1 digest wrapped together with its algorithm identifier.
	 */
	protected byte[] getToBeSignedDigest() throws NoSuchAlgorithmException, CodingException {
		if (signatureAlgorithm.equals(AlgorithmIdentifier.dsa)
				|| signatureAlgorithm.equals(AlgorithmIdentifier.oiwsec_dsa)) {
			return getDigest();
		}
		if (isRsaSignature()) {
			DigestInfo digestInfo = new DigestInfo(digestAlgorithm, getDigest());
			return digestInfo.toByteArray();
		}
		throw new NoSuchAlgorithmException("Unknown signature algorithm: " + signatureAlgorithm);
	}

	/**
	 * Needs privateKey, signatureAlgorithm and messageDigester. The result is stored in the
	 * signature field, which the encode listener then copies into the octet string.
	 */
	protected void sign() throws GeneralSecurityException {
		Signature signer = getSigningInstance();
		signer.initSign(privateKey);
		signer.update(getToBeSignedDigest());
		signature = signer.sign();
		if (logger.isDebugEnabled()) {
			logger.debug("signature algorithm: " + signatureAlgorithm);
			logger.debug("signature: " + signature.length + " '" + Util.toString(signature) + "'");
		}
	}

	/**
	 * Checks the signature over the same bytes sign would produce. When signed attributes exist
	 * and the signature holds, the messageDigest attribute must also equal a fresh digest of the
	 * content; a missing attribute or a mismatch returns false.
	 */
	protected boolean verify(PublicKey signaturePublicKey) throws NoSuchAlgorithmException,
			InvalidKeyException, CodingException, SignatureException {
		if (logger.isDebugEnabled()) {
			logger.debug("verification signature algorithm: " + signatureAlgorithm);
			logger.debug("verification signature: " + signature.length + " '"
					+ Util.toString(signature) + "'");
		}
		Signature signer = getSigningInstance();
		signer.initVerify(signaturePublicKey);
		signer.update(getToBeSignedDigest());
		boolean verified = signer.verify(getSignature());

		if ((signedAttrs != null) && (verified)) {
			byte[] messagesDigest = messageDigester.getDigest(getDigestAlgorithm());
			Attribute mdAttr = signedAttrs.get(ObjectID.messageDigest);
			if (mdAttr == null) {
				return false;
			}
			// Takes the first value of the attribute as raw octets.
			byte[] originalDigest = (byte[]) mdAttr.getValue()[0].getValue();
			if (!Arrays.equals(originalDigest, messagesDigest)) {
				if (logger.isDebugEnabled()) {
					logger.debug("unable to verify digest in signed attributes '"
							+ Util.toString(originalDigest) + "' with calculated '"
							+ Util.toString(messagesDigest) + "'");
				}
				return false;
			}
		}
		return verified;
	}

	protected void setMessageDigester(SignedData value) {
		messageDigester = value;
	}

	/**
	 * Signing failures are logged and rethrown as IOException, so encoding does not complete.
	 */
	class EncryptedDigestListener implements ASN1Object.Listener {
		/**
		 * Signs at the moment the octet string starts encoding, so the signature reflects the
		 * signed attributes and key as they stand at that point.
		 */
		public void encodeStart(ASN1Object obj) throws IOException {
			try {
				sign();
				obj.setValue(signature);
			} catch (GeneralSecurityException e) {
				logger.error("Error signing message", e);
				throw new IOException("Error signing message", e);
			}
		}
	}

	/**
	 * Digests the encapsulated content at encode time. On failure the error is logged and
	 * rethrown as IOException.
	 */
	class DigestAttrListener implements ASN1Object.Listener {
		/**
		 * Any exception, including runtime ones, is turned into an IOException, which stops the
		 * encoding.
		 */
		public void encodeStart(ASN1Object obj) throws IOException {
			try {
				logger.debug("Getting message digest");
				byte[] digest = messageDigester.getDigest(digestAlgorithm);
				obj.setValue(digest);
			} catch (Exception e) {
				String error = "Error setting authenticated attributes message digest";
				logger.error(error, e);
				throw new IOException(error, e);
			}
		}
	}
}
