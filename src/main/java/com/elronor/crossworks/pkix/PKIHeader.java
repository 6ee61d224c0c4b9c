/*
 * Converts a CMP message header between the library's ASN.1 object tree and plain fields. decode
 * reads the three required components by position, then handles each remaining component according
 * to its context tag. toASN1Object writes the required components, then every non-null optional
 * field in tag order 0 to 8. Fields set by the constructors, by decode or by the two setters are
 * all read back by toASN1Object, so a setter call changes the next encoding. Byte arrays are
 * stored and returned by reference, not copied.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.GeneralName;

import java.math.BigInteger;

/**
 * <pre>
 * PKIHeader ::= SEQUENCE {
 *   pvno          INTEGER,
 *   sender        GeneralName,
 *   recipient     GeneralName,
 *   messageTime   [0] GeneralizedTime OPTIONAL,
 *   protectionAlg [1] AlgorithmIdentifier OPTIONAL,
 *   senderKID     [2] KeyIdentifier OPTIONAL,
 *   recipKID      [3] KeyIdentifier OPTIONAL,
 *   transactionID [4] OCTET STRING OPTIONAL,
 *   senderNonce   [5] OCTET STRING OPTIONAL,
 *   recipNonce    [6] OCTET STRING OPTIONAL,
 *   freeText      [7] PKIFreeText OPTIONAL,
 *   generalInfo   [8] SEQUENCE SIZE (1..MAX) OF InfoTypeAndValue OPTIONAL }
 * </pre>
 * (RFC 4210, explicit tags). Fields this code does not use are kept undecoded.
 */
public class PKIHeader implements ASN1Type {

	private int pvno;
	private GeneralName sender;
	private GeneralName recipient;
	/**
	 * Kept as the raw inner object, so decode and toASN1Object pass the time through without
	 * interpreting it.
	 */
	private ASN1Object messageTime;
	private AlgorithmIdentifier protectionAlg;
	private byte[] senderKID;
	private byte[] recipKID;
	private byte[] transactionID;
	private byte[] senderNonce;
	private byte[] recipNonce;
	private PKIFreeText freeText;
	private ASN1Object generalInfo;

	/**
	 * Leaves the nonces and transactionID null, so toASN1Object omits tags 4 to 6 for headers
	 * built this way.
	 */
	public PKIHeader(int pvno, GeneralName sender, byte[] senderKID, GeneralName recipient) {
		this(pvno, sender, senderKID, null, recipient, null, null);
	}

	/**
	 * Only these seven fields are set here; messageTime, protectionAlg, recipKID, freeText and
	 * generalInfo start null.
	 */
	public PKIHeader(int pvno, GeneralName sender, byte[] senderKID, byte[] senderNonce,
			GeneralName recipient, byte[] recipNonce, byte[] transactionID) {
		this.pvno = pvno;
		this.sender = sender;
		this.senderKID = senderKID;
		this.senderNonce = senderNonce;
		this.recipient = recipient;
		this.recipNonce = recipNonce;
		this.transactionID = transactionID;
	}

	public PKIHeader(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		// intValue keeps only the low 32 bits of the decoded INTEGER, so pvno must fit an int to
		// survive a decode and a re-encode unchanged.
		pvno = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
		sender = new GeneralName(obj.getComponentAt(1));
		recipient = new GeneralName(obj.getComponentAt(2));
		// Tags are not checked for order or repetition: a repeated tag overwrites the value read
		// earlier, so the last occurrence wins.
		for (int i = 3; i < obj.countComponents(); i++) {
			ContextSpecific field = (ContextSpecific) obj.getComponentAt(i);
			// Each optional field is explicitly tagged, so the value read is the object inside the
			// tag, not the tag itself.
			ASN1Object value = (ASN1Object) field.getValue();
			switch (field.getTag()) {
				case 0: messageTime = value; break;
				case 1: protectionAlg = new AlgorithmIdentifier(value); break;
				case 2: senderKID = (byte[]) value.getValue(); break;
				case 3: recipKID = (byte[]) value.getValue(); break;
				case 4: transactionID = (byte[]) value.getValue(); break;
				case 5: senderNonce = (byte[]) value.getValue(); break;
				case 6: recipNonce = (byte[]) value.getValue(); break;
				case 7: freeText = new PKIFreeText(value); break;
				case 8: generalInfo = value; break;
				// A tag above 8 aborts the decode, but fields already assigned from earlier
				// components stay set on this object.
				default: throw new CodingException("Unknown PKIHeader field [" + field.getTag() + "]");
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(pvno));
		// Sender and recipient are required: if either is null, encoding fails here with a
		// NullPointerException.
		seq.addComponent(sender.toASN1Object());
		seq.addComponent(recipient.toASN1Object());
		// Example: a header built by the four-argument constructor with only senderKID among the
		// optional fields encodes as SEQUENCE { INTEGER, sender, recipient, [2] OCTET STRING }.
		if (messageTime != null) seq.addComponent(new ContextSpecific(0, messageTime));
		if (protectionAlg != null) seq.addComponent(new ContextSpecific(1, protectionAlg.toASN1Object()));
		if (senderKID != null) seq.addComponent(new ContextSpecific(2, new OCTET_STRING(senderKID)));
		if (recipKID != null) seq.addComponent(new ContextSpecific(3, new OCTET_STRING(recipKID)));
		if (transactionID != null) seq.addComponent(new ContextSpecific(4, new OCTET_STRING(transactionID)));
		if (senderNonce != null) seq.addComponent(new ContextSpecific(5, new OCTET_STRING(senderNonce)));
		if (recipNonce != null) seq.addComponent(new ContextSpecific(6, new OCTET_STRING(recipNonce)));
		if (freeText != null) seq.addComponent(new ContextSpecific(7, freeText.toASN1Object()));
		if (generalInfo != null) seq.addComponent(new ContextSpecific(8, generalInfo));
		return seq;
	}

	public int getPvno() {
		return pvno;
	}

	public GeneralName getSender() {
		return sender;
	}

	public GeneralName getRecipient() {
		return recipient;
	}

	public AlgorithmIdentifier getProtectionAlg() {
		return protectionAlg;
	}

	/**
	 * PKIMessage.protect calls this before computing the protection, so the algorithm becomes part
	 * of the encoded header that the MAC or signature covers.
	 */
	public void setProtectionAlg(AlgorithmIdentifier protectionAlg) {
		this.protectionAlg = protectionAlg;
	}

	public byte[] getSenderKID() {
		return senderKID;
	}

	public byte[] getTransactionID() {
		return transactionID;
	}

	public byte[] getSenderNonce() {
		return senderNonce;
	}

	public byte[] getRecipientNonce() {
		return recipNonce;
	}

	public PKIFreeText getFreeText() {
		return freeText;
	}

	public void setFreeText(PKIFreeText freeText) {
		this.freeText = freeText;
	}

	public String toString() {
		return "PKIHeader: pvno=" + pvno + ", sender=" + sender + ", recipient=" + recipient
			+ (protectionAlg != null ? ", protectionAlg=" + protectionAlg.getName() : "")
			+ (freeText != null ? ", freeText=" + freeText : "");
	}
}
