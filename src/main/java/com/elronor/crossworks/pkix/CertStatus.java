package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crypto;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.X509Certificate;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;

/**
 * This class represents the CMP asn1 structure CertStatus.
 * 
 * 
 */
public class CertStatus implements ASN1Type {

	private byte[] certHash;
	private int certReqId;
	private PKIStatusInfo statusInfo;

	/**
	 * Creates new CertStatus.
	 */
	public CertStatus() {
	}

	/**
	 * Creates new CertStatus.
	 * 
	 * @param cert CertHash generated from the specified cert
	 * @param certReqID
	 * @throws CertificateEncodingException
	 */
	public CertStatus(X509Certificate cert, int certReqID)
			throws CertificateEncodingException {
		// The hash is set before the request ID, so a CertificateEncodingException here leaves no
		// half-built object behind.
		setCertHash(cert);
		setCertReqId(certReqID);
	}

	public CertStatus(byte[] coding) throws CodingException {
		decode(DerCoder.decode(coding));
	}

	public CertStatus(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	/**
	 * Reads components by position: hash, then request ID, then an optional status. Anything past
	 * the third component is ignored.
	 */
	public void decode(ASN1Object obj) throws CodingException {
		int index = 0;

		// CertHash
		certHash = (byte[]) obj.getComponentAt(index++).getValue();

		// CertReqID
		BigInteger b = (BigInteger) obj.getComponentAt(index++).getValue();
		// intValue keeps only the low 32 bits, so an ID of 2^32 + 5 becomes 5.
		certReqId = b.intValue();

		// Optional PKIStatusInfo
		if (obj.countComponents() > index)
			statusInfo = new PKIStatusInfo(obj.getComponentAt(index));
	}

	/**
	 * Fields are written in the same order that decode reads them. The status is left out when
	 * null.
	 */
	public ASN1Object toASN1Object() throws CodingException {
		// keep the order
		SEQUENCE ci = new SEQUENCE();

		ci.addComponent(new OCTET_STRING(certHash));
		ci.addComponent(new INTEGER(certReqId));
		if (statusInfo != null)
			ci.addComponent(statusInfo);
		return ci;
	}

	/**
	 * Gets the CertHash value.
	 * 
	 * @return CertHash.
	 */
	public byte[] getCertHash() {
		return certHash;
	}

	/**
	 * Sets the CertHash value.
	 * 
	 * @param cert Generate a CertHash from the certificate specified.
	 * @throws CertificateEncodingException
	 */
	public void setCertHash(X509Certificate cert)
			throws CertificateEncodingException {
		// The digest is the one paired with the certificate's own signature algorithm, and it is
		// taken over the certificate's full encoding.
		AlgorithmIdentifier algId = cert.getSignatureAlgorithm();
		AlgorithmIdentifier hashAlg = AlgorithmIdentifier
				.getDigestAlgorithmFrom(algId);
		this.certHash = Crypto.hash(hashAlg.getTransformation(), cert
				.getEncoded());
	}

	/**
	 * Gets the certReqID value.
	 * 
	 * @return integer representing the reqID
	 */
	public int getCertReqId() {
		return certReqId;
	}

	/**
	 * Sets the certReqID value.
	 * 
	 * @param certReqId integer representing the reqID
	 */
	public void setCertReqId(int certReqId) {
		this.certReqId = certReqId;
	}

	/**
	 * Gets the PKIStatusInfo.
	 * 
	 * @return PKIStatusInfo
	 */
	public PKIStatusInfo getStatusInfo() {
		return statusInfo;
	}

	/**
	 * Sets the PKIStatusInfo.
	 * 
	 * @param statusInfo PKIStatusInfo
	 */
	public void setStatusInfo(PKIStatusInfo statusInfo) {
		this.statusInfo = statusInfo;
	}

	public String toString() {
		return this.toString(false);
	}

	public String toString(boolean verbose) {
		StringBuffer buf = new StringBuffer();
		buf.append("certHash: ");
		buf.append(Util.toString(this.certHash));
		buf.append("\ncertReqId: " + this.certReqId);
		if (statusInfo != null) {
			buf.append("\nstatusInfo: ");
			buf.append(statusInfo.toString());
		}
		return buf.toString();
	}
}
