/*
 * Holds an optional notBefore and notAfter time as a certificate template validity. decode accepts
 * either a SEQUENCE of [0]/[1] tagged times or a lone tagged time, and both feed one shared
 * helper, decodeTime, that places each value by its tag. toASN1Object writes only the times that
 * are present. equals and hashCode compare the two times, treating null as absent.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.ChoiceOfTime;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.util.Date;

/**
 * <pre>
 * OptionalValidity ::= SEQUENCE {
 *   notBefore [0] Time OPTIONAL,
 *   notAfter  [1] Time OPTIONAL }
 * </pre>
 * (RFC 4211); at least one of the two is present.
 */
public class OptionalValidity implements ASN1Type {

	private ChoiceOfTime notBefore;
	private ChoiceOfTime notAfter;

	public OptionalValidity(Date notBefore, Date notAfter) {
		// A null Date means the bound is absent. Passing null for both encodes an empty SEQUENCE.
		this.notBefore = notBefore == null ? null : new ChoiceOfTime(notBefore);
		this.notAfter = notAfter == null ? null : new ChoiceOfTime(notAfter);
	}

	public OptionalValidity(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		// Both bounds are reset before decoding, so a bound missing from the input ends up null.
		notBefore = null;
		notAfter = null;
		if (obj.isA(ASN.ContextSpecific)) {
			// An implicitly tagged validity that holds a single time.
			decodeTime((ContextSpecific) obj);
			return;
		}
		for (int i = 0; i < obj.countComponents(); i++) {
			// Every component of the sequence must be context-specific. A repeated tag leaves the
			// last value in place.
			decodeTime((ContextSpecific) obj.getComponentAt(i));
		}
	}

	private void decodeTime(ContextSpecific time) throws CodingException {
		// The tagged content is parsed as a time first, so bad content fails before the tag is
		// checked.
		ChoiceOfTime value = new ChoiceOfTime((ASN1Object) time.getValue());
		if (time.getTag() == 0) {
			notBefore = value;
		} else if (time.getTag() == 1) {
			notAfter = value;
		} else {
			// Tags other than 0 and 1 are rejected with an error naming the tag.
			throw new CodingException("Unknown OptionalValidity field [" + time.getTag() + "]");
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		if (notBefore != null) {
			seq.addComponent(new ContextSpecific(0, notBefore.toASN1Object()));
		}
		if (notAfter != null) {
			seq.addComponent(new ContextSpecific(1, notAfter.toASN1Object()));
		}
		return seq;
	}

	public Date getNotBefore() {
		// Each call builds a new Date from the stored time, and an absent bound returns null.
		return notBefore == null ? null : notBefore.getDate().getTime();
	}

	public Date getNotAfter() {
		return notAfter == null ? null : notAfter.getDate().getTime();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof OptionalValidity)) {
			return false;
		}
		OptionalValidity other = (OptionalValidity) obj;
		// Two absent bounds count as equal, and an absent bound never equals a present one.
		return (notBefore == null ? other.notBefore == null : notBefore.equals(other.notBefore))
			&& (notAfter == null ? other.notAfter == null : notAfter.equals(other.notAfter));
	}

	public int hashCode() {
		// The XOR agrees with equals, since equal objects hash their equal parts the same way and
		// an absent part adds 0.
		return (notBefore == null ? 0 : notBefore.hashCode()) ^ (notAfter == null ? 0 : notAfter.hashCode());
	}

	public String toString() {
		return "notBefore=" + (notBefore == null ? "-" : notBefore.toString())
			+ ", notAfter=" + (notAfter == null ? "-" : notAfter.toString());
	}
}
