package com.elronor.crossworks.cms;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateNotFoundException;
import com.elronor.crossworks.asn1.ASN1IndefiniteLengthInputStream;
import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.asn1.SET;
import com.elronor.crossworks.util.EventInputStream;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class represents a signed PKCS #7 content.
 */
public class SignedData extends Content
		implements com.elronor.crossworks.cms.MessageDigester {
	static class DigestContainer {

		AlgorithmIdentifier digestAlgorithm;

		MessageDigest messageDigest;

		byte digest[];

		/**
		 * Constructs a DigestContainer class based on an AlgorithmIdentifier. A MessageDigest for
		 * the algorithm is created on construction.
		 */
		public DigestContainer(AlgorithmIdentifier digestAlgorithm) throws NoSuchAlgorithmException {
			this.digestAlgorithm = digestAlgorithm;
			messageDigest = java.security.MessageDigest.getInstance(digestAlgorithm.getName());
		}

		/**
		 * Constructs a DigestContainer with the specified values.
		 */
		public DigestContainer(AlgorithmIdentifier digestAlgorithm, byte digest[]) {
			this.digestAlgorithm = digestAlgorithm;
			this.digest = digest;
		}

		/**
		 * The digest is finished on the first call and cached. Bytes read after that are not
		 * included, so read the content stream to the end before asking for a digest.
		 */
		public byte[] getDigest() {
			if (digest == null) {
				digest = messageDigest.digest();
			}

			return digest;
		}

		public MessageDigest getMessageDigest() {
			return messageDigest;
		}

		public AlgorithmIdentifier getDigestAlgorithm() {
			return digestAlgorithm;
		}

		/**
		 * Equality and hash use only the algorithm. A HashSet of containers therefore holds at
		 * most one container per digest algorithm, whatever its digest state.
		 */
		public int hashCode() {
			return digestAlgorithm.hashCode();
		}

		public boolean equals(Object obj) {
			if (obj instanceof DigestContainer) {
				AlgorithmIdentifier objDigestAlgorithm =
						((DigestContainer) obj).getDigestAlgorithm();

				return digestAlgorithm.equals(objDigestAlgorithm);
			} else {
				return false;
			}
		}

		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(digestAlgorithm.toString()).append("\n");

			if (messageDigest != null) {
				buf.append(messageDigest.toString()).append("\n");
			}

			if (digest != null) {
				buf.append(Util.toString(digest)).append("\n");
			}

			return buf.toString();
		}

		public static DigestContainer get(Collection collection,
				AlgorithmIdentifier digestAlgorithm) {
			for (Iterator iter = collection.iterator(); iter.hasNext();) {
				Object obj = iter.next();

				if (obj instanceof DigestContainer) {
					AlgorithmIdentifier alg = ((DigestContainer) obj).getDigestAlgorithm();

					if (alg.equals(digestAlgorithm)) {
						return (DigestContainer) obj;
					}
				}
			}

			return null;
		}
	}

	class EndOfEncapContentListener implements EventInputStream.Listener {
		/**
		 * Constructs an EndOfEncapContentListener.
		 */
		public EndOfEncapContentListener() {
		}

		/**
		 * Called when the encapsulated content stream reaches EOF; decodes the rest of the
		 * signed data.
		 */
		public void streamEOF() throws IOException {
			try {
				decodeRest();
			} catch (CodingException e) {
				String error = "Unable to decode rest of signed data upon " + "encountering stream EOF";
				logger.error(error, e);

				IOException ioe = new IOException(error);
				ioe.initCause(e);
				throw ioe;
			}
		}
	}

	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(SignedData.class);

	/**
	 * Used for encoding unless decodeFrom replaces it with the decoded version.
	 */
	private int version = 1;

	/**
	 * Set of DigestContainers. DigestContainers are needed for the MessageDigests with given
	 * algorithms are used by these SignerInfos.
	 */
	private HashSet<DigestContainer> digestAlgorithms = new HashSet<>();

	private CertificateSet certificates;

	private X509CRL crls[];

	private Vector signerInfos = new Vector(2);

	private EncapsulatedContentInfo encapContentInfo;

	private boolean isExternalSignature = false;

	/**
	 * The inputstream of "TO BE SIGNED" data
	 */
	protected InputStream tbsStream;

	protected ASN1InputStream signedDataStream;

	protected boolean wrapWithEOFNotifier = false;

	/**
	 * Applied to both the outer SEQUENCE and the encapsulated content info when encoding.
	 */
	boolean indefiniteLength = false;

	/**
	 * Constructs a SignedData object.
	 */
	public SignedData() {
	}

	/**
	 * Adds a DigestAlgorithm to this SignedData.
	 */
	public void addDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
			throws NoSuchAlgorithmException {
		// A duplicate algorithm leaves the existing container, and its MessageDigest state, in
		// place; added is then false.
		boolean added = digestAlgorithms.add(new DigestContainer(digestAlgorithm));

		if (logger.isDebugEnabled()) {
			logger.debug("Added digest algorithm " + digestAlgorithm + "; added=" + added);
		}
	}

	/**
	 * Adds a SignerInfo to this SignedData. It sets this SignedData object to be the message
	 * digester for the specified SignerInfo as well.
	 */
	public void addSignerInfo(SignerInfo signerInfo) throws NoSuchAlgorithmException {
		// The signer uses this object to get its digest, so it must be registered here before any
		// signing or verifying.
		signerInfo.setMessageDigester(this);

		signerInfos.addElement(signerInfo);

		addDigestAlgorithm(signerInfo.getDigestAlgorithm());
	}

	/**
	 * @see com.elronor.crossworks.cms.Content#decode(com.elronor.crossworks.asn1.ASN1Object)
	 */
	public void decode(ASN1Object obj) throws CodingException {
		String error = "SignedData.decode() not implemented.";
		logger.error(error);

		throw new CodingException(error);
	}

	/**
	 * Only version, digestAlgorithms and encapContentInfo are read here. Certificates, CRLs and
	 * signerInfos are read later by decodeRest: at once when there is no content, otherwise when
	 * the content stream reaches EOF.
	 */
	public void decodeFrom(ASN1InputStream in) throws CodingException, IOException {
		signedDataStream = in.getSequenceStream();

		version = signedDataStream.readInteger().intValue();

		decodeDigestAlgorithms();

		decodeEncapContentInfo();
	}

	/**
	 * Returns the X509Certificate whose X509Principal name and serial number (or other identifier)
	 * match the X509CertificateIdentifier parameter. If no certificate can be found it will return
	 * null.
	 */
	public X509Certificate getX509Certificate(X509CertificateIdentifierChoice certID) {
		if ((certificates == null) || (certificates.size() == 0)) {
			return null;
		}

		X509Certificate x509certs[] = certificates.getX509Certificates();

		int i;

		// Linear search; the first certificate that matches is returned.
		for (i = 0; (i < x509certs.length) && !certID.isMatch(x509certs[i]); ++i) {
		}

		if (i == x509certs.length) {
			// The certificate was not found
			return null;
		}

		// The certificate was found. Return it.
		return x509certs[i];
	}

	/**
	 * Returns a list of the X509 certificates in this SignedData.
	 */
	public X509Certificate[] getCertificates() {
		return (certificates != null) ? certificates.getX509Certificates() : null;
	}

	/**
	 * Gets the EncapsulatedContent of this SignedData.
	 */
	public EncapsulatedContentInfo getEncapsulatedContentInfo() {
		return encapContentInfo;
	}

	/**
	 * Returns an InputStream of the unencoded message. Calling this method will cause all the
	 * message digesters to get a digest of the stream's contents. The InputStream should be read to
	 * the end before another call to this signature object.
	 */
	public InputStream getEncapsulatedContentStream() {
		// The digest layers go on first and the EOF notifier goes on last, as the outermost
		// stream. So when the reader hits EOF, every digest has already seen all the bytes, and
		// only then are the signer infos decoded.
		initMessageDigests();

		if (wrapWithEOFNotifier) {
			EventInputStream ein = new EventInputStream(getTbsInputStream());
			ein.addListener(new EndOfEncapContentListener());
			setTbsInputStream(ein);
			// The flag is cleared so that repeated calls do not add a second EOF listener, which
			// would run decodeRest twice.
			wrapWithEOFNotifier = false;
		}

		return getTbsInputStream();
	}

	/**
	 * Returns type of this Content.
	 */
	public ObjectID getContentType() {
		return ObjectID.pkcs7_signedData;
	}

	/**
	 * Returns a list of the Certificate Revocation Lists available in this SignedData.
	 */
	public X509CRL[] getCRLs() {
		return crls;
	}

	/**
	 * Returns the digest for a supplied algorithm. If no DigestContainer is found then it
	 * will return null.
	 */
	public byte[] getDigest(AlgorithmIdentifier digestAlgorithm) {
		// Returns null when no container exists for the algorithm.
		DigestContainer digestContainer = DigestContainer.get(digestAlgorithms, digestAlgorithm);
		byte digest[] = null;

		if (digestContainer != null) {
			digest = digestContainer.getDigest();
		}

		return digest;
	}

	/**
	 * Returns a list of the DigestAlgorithms
	 */
	public AlgorithmIdentifier[] getDigestAlgorithms() {
		// The order follows HashSet iteration order, not the order in which algorithms were added.
		int size = digestAlgorithms.size();
		AlgorithmIdentifier[] algs = new AlgorithmIdentifier[size];

		Iterator iter = digestAlgorithms.iterator();

		for (int i = 0; iter.hasNext();) {
			algs[i++] = ((DigestContainer) iter.next()).getDigestAlgorithm();
		}

		return algs;
	}

	/**
	 * Returns the SignerInfo at the specified index.
	 */
	public SignerInfo getSignerInfo(int index) {
		if ((index >= 0) && (index < signerInfos.size())) {
			return (SignerInfo) signerInfos.elementAt(index);
		} else {
			throw new IllegalArgumentException(
					"Unable to get SignerInfo at index " + index + " from set of " + signerInfos.size() + " SignerInfos");
		}
	}

	/**
	 * Returns the SignerInfo whose Signer identifier matches the parameter.
	 */
	public SignerInfo getSignerInfo(X509CertificateIdentifierChoice sid) {
		throw new IllegalArgumentException("Not implemented yet.");
	}

	/**
	 * Returns all of the SignerInfos in this SignedData.
	 */
	public SignerInfo[] getSignerInfos() {
		// Returns a new array, so changing it does not change the stored signers.
		SignerInfo signerInfoArray[] = new SignerInfo[signerInfos.size()];
		signerInfos.copyInto(signerInfoArray);

		return signerInfoArray;
	}

	/**
	 * Returns an X509Certificate that could be used to verify a particular SignerInfo. If the
	 * certificate is not available it will return null.
	 */
	public X509Certificate getSignersCertificate(int signerInfoIndex) {
		SignerInfo signerInfo = getSignerInfo(signerInfoIndex);

		return getX509Certificate(signerInfo.getSignerIdentifier());
	}

	public int getVersion() {
		return version;
	}

	public boolean isExternalSignature() {
		return isExternalSignature;
	}

	/**
	 * Sets the X509 Certificates for this SignedData object.
	 */
	public void setCertificates(X509Certificate certs[]) {
		certificates = new CertificateSet(certs);
	}

	public void setEncapsulatedContentStream(ObjectID encapContentType,
			java.io.InputStream encapContentStream) {
		encapContentInfo = new EncapsulatedContentInfo(encapContentType, encapContentStream);

		setTbsInputStream(encapContentStream);
	}

	/**
	 * Creates an EncapsulatedContent wrapper around the InputStream. This method also marks this
	 * content as the one that is about to be signed.
	 */
	public void setEncapsulatedContentStream(InputStream encapContentStream) {
		encapContentInfo = new EncapsulatedContentInfo(ObjectID.pkcs7_data, encapContentStream);

		setTbsInputStream(encapContentStream);
	}

	/**
	 * Sets the CRLs that should be included with this SignedData.
	 */
	public void setCRLs(X509CRL crls[]) {
		this.crls = crls;
	}

	public void setDigest(AlgorithmIdentifier digestAlgorithm, byte digest[]) {
		DigestContainer digestContainer = new DigestContainer(digestAlgorithm, digest);

		// add returns false when a container for this algorithm already exists. The old one is
		// then removed and the new one added, so the supplied precomputed digest replaces the old
		// container.
		boolean success = digestAlgorithms.add(digestContainer);

		if (!success) {
			if (!digestAlgorithms.remove(digestContainer) && logger.isDebugEnabled()) {
				logger.debug("error removing :" + digestContainer);
			}

			if (!digestAlgorithms.add(digestContainer) && logger.isDebugEnabled()) {
				logger.debug("error adding :" + digestContainer);
			}
		}
	}

	public void setDigestAlgorithms(AlgorithmIdentifier digestAlgorithms[])
			throws NoSuchAlgorithmException {
		for (AlgorithmIdentifier obj : digestAlgorithms) {
			addDigestAlgorithm(obj);
		}
	}

	/**
	 * Sets wether or not this SignedData object represents an external signature or not.
	 */
	public void setExternalSignature(boolean value) {
		this.isExternalSignature = value;
	}

	/**
	 * Sets the list of SignerInfos. This clears all SignerInfos previously set.
	 */
	public void setSignerInfos(SignerInfo[] signers) throws NoSuchAlgorithmException {
		signerInfos.removeAllElements();
		for(SignerInfo info : signers) {
			addSignerInfo(info);
		}
	}

	/**
	 * Components are added in SignedData order: version, digestAlgorithms, encapContentInfo,
	 * optional [0] certificates, optional [1] CRLs, signerInfos.
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE obj = new SEQUENCE();

		obj.setIndefiniteLength(isIndefiniteLength());

		obj.addComponent(new INTEGER(version));
		obj.addComponent(new SET(getDigestAlgorithms()));

		// An external signature carries a content type but no data, even if a to-be-signed stream
		// is set.
		if (isExternalSignature()) {
			encapContentInfo = new EncapsulatedContentInfo(ObjectID.pkcs7_data);
		} else if (getTbsInputStream() != null) {
			// The data stream set here goes through the digest layers. Digests are complete only
			// once the encoder has read it to the end.
			encapContentInfo.setDataStream(getEncapsulatedContentStream());
		} else {
			// No content to be signed: encode without encapsulated data
			encapContentInfo = new EncapsulatedContentInfo(ObjectID.pkcs7_data);
		}

		encapContentInfo.setIndefiniteLength(isIndefiniteLength());

		obj.addComponent(encapContentInfo.toASN1Object());

		if (certificates != null) {
			obj.addComponent(new ContextSpecific(0, certificates.toASN1Object(), true));
		}

		if (crls != null) {
			obj.addComponent(new ContextSpecific(1, new SET(crls), true));
		}

		obj.addComponent(new SET(getSignerInfos()));

		return obj;
	}

	public String toString() {
		return toString(false);
	}

	public String toString(boolean verbose) {
		StringBuilder buf = new StringBuilder();

		buf.append("Version: ").append(version).append("\n");

		if (digestAlgorithms.size() > 0) {
			AlgorithmIdentifier algs[] = getDigestAlgorithms();
			buf.append("digestAlgorithms: ");
			for (AlgorithmIdentifier algo : algs) {
				buf.append(new StringBuffer(String.valueOf(algo.getName())).append(",").toString());
			}

			// This removes the trailing comma. The size check above guarantees at least one
			// algorithm, and so at least one comma.
			buf.setLength(buf.length() - 1);
			buf.append("\n");
		}

		buf.append(new StringBuffer("EncapsulatedContentInfo: ")
				.append(encapContentInfo.toString(verbose)).toString());

		if (certificates != null) {
			buf.append("Number of Certificates: ").append(certificates.size()).append("\n");

			if (verbose) {
				for (X509Certificate cert : certificates.getX509Certificates()) {
					buf.append(cert.toString()).append("\n");
				}
			}
		}

		if (crls != null) {
			buf.append("Number of CRLs: ").append(crls.length).append("\n");

			if (verbose) {
				for(X509CRL crl : crls) {
					buf.append(crl.toString()).append("\n");
				}
			}
		}

		if (verbose) {
			for (int i = 0; i < signerInfos.size(); ++i) {
				buf.append(i).append(":\n");
				buf.append(signerInfos.elementAt(i).toString());
			}
		} else {
			buf.append("Number of Signers: ").append(signerInfos.size()).append("\n");
		}

		return buf.toString();
	}

	/**
	 * Verifies the SignedData at a particular SignerInfo with the certificate provided in
	 * SignedData. If there is a problem it will throw a GeneralSecurityException. If it is
	 * successful the SignerInfo's signature was verified properly and the certificate whose
	 * public key was used to verify the message is returned.
	 */
	public X509Certificate verify(int signerInfoIndex) throws GeneralSecurityException {
		// A bad index is reported as SignatureException here, before getSignerInfo could throw
		// IllegalArgumentException.
		if ((signerInfoIndex < 0) || (signerInfoIndex >= signerInfos.size())) {
			throw new java.security.SignatureException("Bad SignerInfo index: " + signerInfoIndex);
		}

		X509Certificate cert = getSignersCertificate(signerInfoIndex);

		if (cert == null) {
			throw new CertificateNotFoundException("Certificate not included in SignedData" + " for: " +

					getSignerInfo(signerInfoIndex).getSignerIdentifier());
		}

		verify(cert);

		return cert;
	}

	/**
	 * Verifies the SignedData with the SignerInfo that matches the given certificate. If no
	 * SignerInfo matches or the signature does not verify it will throw a SignatureException.
	 */
	public void verify(X509Certificate cert) throws GeneralSecurityException {
		SignerInfo signer = null;

		// The first signer whose identifier matches the certificate is used; later matches are
		// ignored.
		for (int i = 0; (i < signerInfos.size()) && (signer == null); ++i) {
			SignerInfo signerInfo = (SignerInfo) signerInfos.elementAt(i);

			X509CertificateIdentifierChoice sid = signerInfo.getSignerIdentifier();

			if (sid.isMatch(cert)) {
				signer = ((SignerInfo) signerInfos.elementAt(i));
			}
		}

		if (signer == null) {
			throw new java.security.SignatureException("Unable to find matching signer.");
		}

		// Now verify the signer with the public key
		boolean verified = signer.verify(cert.getPublicKey());

		if (!verified) {
			throw new java.security.SignatureException("Unable to verify the message signature");
		}
	}

	protected void decodeRest() throws CodingException, IOException {
		try {
			if (signedDataStream instanceof ASN1IndefiniteLengthInputStream) {
				signedDataStream.close();
			}

			// The optional tagged fields come before signerInfos: [0] is certificates and [1] is
			// CRLs. A tag with any other number is read and skipped by the switch.
			while (signedDataStream.isNextContextSpecific()) {
				switch (signedDataStream.readContextSpecific(com.elronor.crossworks.asn1.ASN.SET)) {
				case 0x00:
					decodeCertificates();

					break;

				case 0x01:
					decodeCRLs();

					break;
				}
			}

			decodeSignerInfo();

		} catch (NoSuchAlgorithmException e) {
			String error = "Unable to decode rest of signed data";
			logger.error(error, e);

			CodingException ce = new CodingException(error);
			ce.initCause(e);
			throw ce;
		}
	}

	protected void decodeDigestAlgorithms() throws CodingException, IOException {
		try {
			AlgorithmIdentifier digestAlgorithms[] = (AlgorithmIdentifier[]) signedDataStream
					.readSetOf(AlgorithmIdentifier.class);

			setDigestAlgorithms(digestAlgorithms);
		} catch (NoSuchAlgorithmException e) {
			String error = "Unable to find digest algorithm for signed data";
			logger.error(error, e);

			IOException ioe = new IOException(error);
			ioe.initCause(e);
			throw ioe;
		}
	}

	protected void decodeEncapContentInfo() throws CodingException, IOException {
		encapContentInfo = new EncapsulatedContentInfo(signedDataStream);

		// With no encapsulated content, nothing has to be read first, so the remaining fields are
		// decoded right away.
		if (!encapContentInfo.hasContent()) {
			// We need to change the stream over to the next token

			decodeRest();

			if (signerInfos.size() != 0) {
				setExternalSignature(true);
			}
		} else {
			// Keep an already set to-be-signed stream; otherwise use the
			// encapsulated data stream

			if (getTbsInputStream() == null) {
				setTbsInputStream(encapContentInfo.getDataStream());
			}

			wrapWithEOFNotifier = true;
		}
	}

	protected void decodeCertificates() throws CodingException, IOException {
		certificates = new CertificateSet(signedDataStream);
	}

	protected void decodeCRLs() throws CodingException, IOException {
		crls = (X509CRL[]) signedDataStream.readSetOf(X509CRL.class);
	}

	protected void decodeSignerInfo() throws CodingException, IOException, NoSuchAlgorithmException {
		SignerInfo signerInfos[] = (SignerInfo[]) signedDataStream.readSetOf(SignerInfo.class);

		setSignerInfos(signerInfos);
	}

	/**
	 * Each digest algorithm adds one DigestInputStream layer around the to-be-signed stream, so
	 * one pass of reading feeds every MessageDigest at once. Each call wraps the current stream
	 * again.
	 */
	protected void initMessageDigests() {
		// Do nothing if there is no to-be-signed stream or no digest algorithms

		if ((getTbsInputStream() == null) || (digestAlgorithms.size() == 0)) {
			return;
		}

		for (Object obj : digestAlgorithms) {
			DigestContainer container = (DigestContainer) obj;
			InputStream digestStream = new DigestInputStream(getTbsInputStream(),
					container.getMessageDigest());

			setTbsInputStream(digestStream);
		}
	}

	protected InputStream getTbsInputStream() {
		return tbsStream;
	}

	protected void setTbsInputStream(InputStream tbsStream) {
		this.tbsStream = tbsStream;
	}

	/**
	 * Sets the flag that specifies if this signed data should be encoded using indefinite length
	 * encoding.
	 * 
	 * @param indefiniteLength
	 *            true to use indefinite length encoding, false otherwise
	 */
	public void setIndefiniteLength(boolean indefiniteLength) {
		this.indefiniteLength = indefiniteLength;
	}

	/**
	 * Returns boolean value indicating if this signed data is using indefinite length encoding.
	 * 
	 * @return true if using indefinite length encoding, false otherwise
	 */
	public boolean isIndefiniteLength() {
		return indefiniteLength;
	}
}
