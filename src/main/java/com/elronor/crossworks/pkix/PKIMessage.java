package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.SecretKey;

/**
 * <pre>
 * PKIMessage ::= SEQUENCE {
 *   header     PKIHeader,
 *   body       PKIBody,                        -- CHOICE, [n] EXPLICIT
 *   protection [0] PKIProtection OPTIONAL,     -- BIT STRING
 *   extraCerts [1] SEQUENCE OF Certificate OPTIONAL }
 * </pre>
 * (RFC 4210). The protection is computed over the DER encoding of
 * <code>SEQUENCE { header, body }</code>: a password based MAC when the protection algorithm is
 * passwordBasedMac, a signature otherwise.
 */
public class PKIMessage implements ASN1Type {

	private PKIHeader header;
	private int bodyTag;
	private PKIBody body;
	private ASN1Object encodedBody;
	private byte[] protection;
	private ASN1Object extraCerts;

	public PKIMessage(PKIHeader header, int bodyTag, PKIBody body) {
		this.header = header;
		this.bodyTag = bodyTag;
		this.body = body;
	}

	public PKIMessage(byte[] encoded) throws CodingException {
		decode(DerCoder.decode(encoded));
	}

	public PKIMessage(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		header = new PKIHeader(obj.getComponentAt(0));
		ContextSpecific taggedBody = (ContextSpecific) obj.getComponentAt(1);
		bodyTag = taggedBody.getTag();
		encodedBody = (ASN1Object) taggedBody.getValue();
		body = decodeBody(bodyTag, encodedBody, header.getPvno() == 0 ? 0 : 1);
		protection = null;
		extraCerts = null;
		for (int i = 2; i < obj.countComponents(); i++) {
			ContextSpecific field = (ContextSpecific) obj.getComponentAt(i);
			if (field.getTag() == 0) {
				protection = (byte[]) ((ASN1Object) field.getValue()).getValue();
			} else if (field.getTag() == 1) {
				extraCerts = (ASN1Object) field.getValue();
			}
		}
	}

	/**
	 * @return the body of the given type, or null for a type this code does not read.
	 */
	private static PKIBody decodeBody(int tag, ASN1Object value, int specVersion) throws CodingException {
		switch (tag) {
			case 0:  // ir
			case 2:  // cr
			case 7:  // kur
				return new CertReqMessages(value);
			case 1:  // ip
			case 3:  // cp
			case 8:  // kup
				return new CertRepMessage(value, specVersion);
			case 19: // pkiconf
				return new NULLBody(value);
			case 23: // error
				return new ErrorMsgContent(value);
			case 24: // certConf
				return new CertConfirmContent(value);
			default:
				return null;
		}
	}

	private byte[] getProtectedPart() throws CodingException {
		SEQUENCE part = new SEQUENCE();
		part.addComponent(header.toASN1Object());
		part.addComponent(getTaggedBody());
		return DerCoder.encode(part);
	}

	private ContextSpecific getTaggedBody() throws CodingException {
		if (encodedBody == null) {
			encodedBody = body.toASN1Object();
		}
		return new ContextSpecific(bodyTag, encodedBody);
	}

	/**
	 * Protects the message: a secret key with passwordBasedMac, a private key with a signature
	 * algorithm.
	 */
	public void protect(AlgorithmIdentifier protectionAlg, Key key) throws GeneralSecurityException {
		header.setProtectionAlg(protectionAlg);
		encodedBody = null;
		protection = computeProtection(protectionAlg, key, null);
	}

	/**
	 * Checks the protection with the shared secret key or the sender's public key.
	 *
	 * @throws SignatureException if the message is unprotected or the protection does not match
	 */
	public void verify(Key key) throws GeneralSecurityException {
		AlgorithmIdentifier protectionAlg = header.getProtectionAlg();
		if (protectionAlg == null || protection == null) {
			throw new SignatureException("PKIMessage is not protected");
		}
		if (computeProtection(protectionAlg, key, protection) == null) {
			throw new SignatureException("PKIMessage protection does not verify");
		}
	}

	/**
	 * @param expected null to compute the protection, else the protection to check
	 * @return the protection, or null when the expected one does not verify
	 */
	private byte[] computeProtection(AlgorithmIdentifier protectionAlg, Key key, byte[] expected)
		throws GeneralSecurityException {
		byte[] data = getProtectedPart();
		if (protectionAlg.getAlgorithm().equals(ObjectID.passwordBasedMac)) {
			PasswordBasedMac mac = new PasswordBasedMac();
			mac.init((SecretKey) key, protectionAlg.getAlgorithmParameterSpec());
			byte[] value = mac.calculate(data);
			return expected == null || MessageDigest.isEqual(value, expected) ? value : null;
		}
		Signature signature = Signature.getInstance(protectionAlg.getTransformation());
		if (expected == null) {
			signature.initSign((PrivateKey) key);
			signature.update(data);
			return signature.sign();
		}
		signature.initVerify((PublicKey) key);
		signature.update(data);
		return signature.verify(expected) ? expected : null;
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(header.toASN1Object());
		seq.addComponent(getTaggedBody());
		if (protection != null) {
			seq.addComponent(new ContextSpecific(0, new BIT_STRING(protection)));
		}
		if (extraCerts != null) {
			seq.addComponent(new ContextSpecific(1, extraCerts));
		}
		return seq;
	}

	public byte[] getBytes() throws CodingException {
		return DerCoder.encode(toASN1Object());
	}

	public PKIHeader getHeader() {
		return header;
	}

	public int getBodyTag() {
		return bodyTag;
	}

	public PKIBody getBody() {
		return body;
	}

	public String toString() {
		return "PKIMessage: " + header + "\nbody [" + bodyTag + "]: " + body;
	}
}
