/*
 * Holds the publication action of a certificate request control and converts it to and from its
 * ASN.1 sequence, carrying any pubInfos list along as an undecoded object.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * <pre>
 * PKIPublicationInfo ::= SEQUENCE {
 *   action   INTEGER { dontPublish (0), pleasePublish (1) },
 *   pubInfos SEQUENCE SIZE (1..MAX) OF SinglePubInfo OPTIONAL }
 * </pre>
 * (RFC 4211); a registration control, and a field of the full certificate template. Only the
 * action is kept.
 */
public class PKIPublicationInfo implements Control {

	public static final int DONT_PUBLISH = 0;
	public static final int PLEASE_PUBLISH = 1;

	/**
	 * The no-argument constructor therefore asks for publication.
	 */
	private int publishStatus = PLEASE_PUBLISH;
	private ASN1Object pubInfos;

	public PKIPublicationInfo() {
	}

	public PKIPublicationInfo(int publishStatus) {
		this.publishStatus = publishStatus;
	}

	public PKIPublicationInfo(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		// As with pvno in PKIHeader, intValue keeps only the low 32 bits of the action.
		publishStatus = ((BigInteger) obj.getComponentAt(0).getValue()).intValue();
		// The list is optional; when it is absent, pubInfos is null and toASN1Object writes a
		// one-element sequence.
		pubInfos = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(publishStatus));
		if (pubInfos != null) {
			seq.addComponent(pubInfos);
		}
		return seq;
	}

	public ObjectID getID() {
		return ObjectID.id_regCtrl_pkiPublicationInfo;
	}

	public int getPublishStatus() {
		return publishStatus;
	}

	public void setPublishStatus(int publishStatus) {
		this.publishStatus = publishStatus;
	}

	public String toString() {
		// Any value other than 0 prints as pleasePublish, so a decoded action of 5 shows
		// "action=pleasePublish".
		return "action=" + (publishStatus == DONT_PUBLISH ? "dontPublish" : "pleasePublish");
	}
}
