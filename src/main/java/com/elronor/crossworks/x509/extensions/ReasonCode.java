package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ENUMERATED;
import com.elronor.crossworks.asn1.ObjectID;

import java.math.BigInteger;

/** The reason code extension identifies the reason for a certificate revocation. 
 * Whenever possible, the revoked certificate's CRL entry of the reason code extension 
 * is used to document the revocation as a key compromise, change in affiliation, 
 * or superseded certificate. This information can provide useful information to an 
 * application verifying a digital signature or establishing confidentiality.
 */

public class ReasonCode extends V3Extension {

	/**
	 * Values follow the CRL reason code numbering. There is no constant for 7, and removeFromCRL
	 * is 8.
	 */
	public static final int unspecified = 0;
	public static final int keyCompromise = 1;
	public static final int cACompromise = 2;
	public static final int affiliationChanged = 3;
	public static final int superseded = 4;
	public static final int cessationOfOperation = 5;
	public static final int certificateHold = 6;
	public static final int removeFromCRL = 8;

	// Indexed by reason code; code 7 has no name
	public final static String[] reasonCodeDescriptions = { "unspecified", "keyCompromise", "cACompromise", "affiliationChanged", "superseded", "cessationOfOperation", "certificateHold", null, "removeFromCRL" };

	private ASN1 _reasonCode;
	/**
	 * Defaults to 0 (unspecified) when neither decode nor setReasonCode supplies a value.
	 */
	private int reasonCode;

	public ReasonCode() {
	}

	public ReasonCode(ASN1Object o) throws CodingException {
		decode(o);
	}

	public void decode(ASN1Object anASN1Object) throws CodingException {
		_reasonCode = new ASN1(anASN1Object);
		// Any integer is accepted here, with intValue keeping the low 32 bits. Codes without a
		// name show up only through getReasonCodeName.
		reasonCode = ((BigInteger) _reasonCode.toASN1Object().getValue()).intValue();
	}

	public ObjectID getObjectID() {
		return ObjectID.reasonCode;
	}

	public ASN1Object toASN1Object() throws CodingException {
		// Always built from the int, so a value from setReasonCode after decode is the one
		// encoded.
		return new ENUMERATED (reasonCode);
	}

	/** Set the ReasonCode to use in the extension.
 	* @param aReasonCode  The reason can be specified using one of the static
 	* constants of this class.
 	*
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#unspecified
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#keyCompromise
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#cACompromise
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#affiliationChanged
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#superseded
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#cessationOfOperation
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#certificateHold
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#removeFromCRL
 	*/
	public void setReasonCode(int aReasonCode) {
		// No range check is made, so values outside the constants are encoded as given.
		reasonCode = aReasonCode;
	}

	/** Get the integer value of the ReasonCode of the extension.
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#unspecified
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#keyCompromise
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#cACompromise
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#affiliationChanged
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#superseded
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#cessationOfOperation
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#certificateHold
 	* @see com.elronor.crossworks.x509.extensions.ReasonCode#removeFromCRL
 	*
 	* @return The reason code constant value that is currently set.
 	*/
	public int getReasonCode() {
		return reasonCode;
	}

	/** Get the ReasonCode of the extension as a string.
 	* @return The reason code that is currently set.
 	*/
	public String getReasonCodeName() {
		String description = null;
		// The bounds check keeps negatives and values of 9 or more from indexing the array. Those
		// values, and 7 (whose entry is null), give text such as "undefined reason code: 7".
		if (reasonCode >= 0 && reasonCode < reasonCodeDescriptions.length) {
			description = reasonCodeDescriptions[reasonCode];
		}
		return description == null ? "undefined reason code: "+reasonCode : description;
	}

	/** Converts the extension to a readable string.
	 * @return A string representation of the ReasonCode extension
	 */
	public String toString () {
		StringBuffer buf = new StringBuffer ();
		// The result ends with a newline.
		buf.append(this.getReasonCodeName() + "\n");
		return buf.toString();
	}
}
