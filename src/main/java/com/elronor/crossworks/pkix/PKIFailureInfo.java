/*
 * Keeps the failure reasons of a PKI status as a boolean array indexed by bit number, read from
 * and written to a BIT STRING. isSet answers for a single bit, and toString turns the set bits
 * into names.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;

/**
 * <code>PKIFailureInfo ::= BIT STRING</code> (RFC 4210): the reasons a request failed.
 */
public class PKIFailureInfo implements ASN1Type {

	/** The names of the bits, in bit order. */
	private static final String[] NAMES = { "badAlg", "badMessageCheck", "badRequest", "badTime",
		"badCertId", "badDataFormat", "wrongAuthority", "incorrectData", "missingTimeStamp", "badPOP",
		"certRevoked", "certConfirmed", "wrongIntegrity", "badRecipientNonce", "timeNotAvailable",
		"unacceptedPolicy", "unacceptedExtension", "addInfoNotAvailable", "badSenderNonce",
		"badCertTemplate", "signerNotTrusted", "transactionIdInUse", "unsupportedVersion",
		"notAuthorized", "systemUnavail", "systemFailure", "duplicateCertReq" };

	/**
	 * Starts empty, so isSet returns false for every bit until a value is decoded or passed in.
	 */
	private boolean[] bits = new boolean[0];

	public PKIFailureInfo(boolean[] bits) {
		// The caller's array is copied, so later changes to it leave this value alone.
		this.bits = bits.clone();
	}

	public PKIFailureInfo(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		if (!(obj instanceof BIT_STRING)) {
			// Any type other than BIT_STRING is rejected with an error naming the type received.
			throw new CodingException("PKIFailureInfo must be a BIT STRING, got " + obj.getTypeName());
		}
		bits = ((BIT_STRING) obj).toBooleanArray();
	}

	public ASN1Object toASN1Object() {
		return new BIT_STRING(bits);
	}

	public boolean isSet(int bit) {
		// Bits past the end of the array read as false. A negative index still reaches the array
		// access.
		return bit < bits.length && bits[bit];
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < bits.length; i++) {
			if (bits[i]) {
				if (buf.length() > 0) buf.append(", ");
				// Names come from NAMES by position; bits beyond the name table print as "bit n".
				// For example, bits {false, true, false, true} give "failInfo: badMessageCheck,
				// badTime".
				buf.append(i < NAMES.length ? NAMES[i] : "bit " + i);
			}
		}
		return "failInfo: " + buf;
	}
}
