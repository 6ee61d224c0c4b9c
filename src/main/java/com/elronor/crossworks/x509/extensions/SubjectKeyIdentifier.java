package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.util.Util;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;

/** The subject key identifier extension provides a means of identifying certificates 
* that contain a particular public key.
*/


public class SubjectKeyIdentifier extends V3Extension implements ASN1Type {

	/**
	 * Null until it is set or decoded. It is then written out as an OCTET_STRING.
	 */
	private byte[] subjectKeyIdentifier;

	public SubjectKeyIdentifier () { }


	public SubjectKeyIdentifier (ASN1Object anASN1Object) throws CodingException {
		decode(anASN1Object);
	}


	public SubjectKeyIdentifier (byte[] aSubjectKeyIdentifier) {
		subjectKeyIdentifier = aSubjectKeyIdentifier;
	}


	public void decode(ASN1Object anASN1Object) throws CodingException {
		ASN1 asn1 = new ASN1(anASN1Object);
		subjectKeyIdentifier = (byte[]) asn1.toASN1Object().getValue();
	}


	public ObjectID getObjectID() {
		return ObjectID.subjectKeyIdentifier;
	}


	public ASN1Object toASN1Object() throws CodingException {
		return new OCTET_STRING (subjectKeyIdentifier);
	}



	/** Computes the SubjectKeyIdentifier by running SHA1 on the bit string
 	* of the public key (not including tag, length or number of unused bits).
 	*
 	* @param aPublicKey the PublicKey object whose identifier needs to be computed.
 	*/
	public void set (PublicKey aPublicKey) throws CodingException {
		byte[] bit_value = null;
		try {
			// getEncoded returns the X.509 SubjectPublicKeyInfo, a SEQUENCE of the algorithm and
			// the key BIT STRING. Component 1 is therefore the key bits.
			byte[] value = aPublicKey.getEncoded ();
			ASN1Object id = DerCoder.decode (value);
			BIT_STRING bs = (BIT_STRING) id.getComponentAt (1);
			bit_value = ((byte[]) bs.getValue());
			// "SHA" selects SHA-1 in the Java security API, so the identifier is 20 bytes.
			MessageDigest sha = MessageDigest.getInstance ("SHA");
			sha.update (bit_value);
			subjectKeyIdentifier = sha.digest();
		} catch (Exception e) {
			// Any failure along the way, including a key whose encoding is not that SEQUENCE,
			// surfaces as a CodingException carrying the cause's text.
			throw new CodingException ("Unable to create SubjectKeyIdentifier's value: " + e);
		}
	}


	public void set(byte[] aSubjectKeyIdentifier) {
		subjectKeyIdentifier = aSubjectKeyIdentifier;
	}


	public byte[] get() {
		return subjectKeyIdentifier;
	}


	/** Converts the extension to a readable string.
	 * @return A string representation of the SubjectKeyIdentifier extension
	 */
	public String toString () {
		return Util.toString (subjectKeyIdentifier);
	}


	/** Compares two SubjectKeyIdentifiers to see if they are equal.
 	* @return true If all the bytes match.
 	*/
	public boolean equals(Object anObject) {
		if (this == anObject) {
			return true;
		}

		if (anObject == null || anObject.getClass() != this.getClass()) {
			return false;
		}

		SubjectKeyIdentifier aSubjectKeyIdentifier = (SubjectKeyIdentifier)anObject;

		// Compares byte by byte. Two instances whose identifiers are both null count as equal.
		if ( !Arrays.equals( subjectKeyIdentifier, aSubjectKeyIdentifier.get() ) ) return false;

		return true;
	}


	/** Computes a hash code from the identifier bytes, consistent with equals.
	 * @return the hash code of the identifier bytes
	 */
	public int hashCode() {
		return Arrays.hashCode(subjectKeyIdentifier);
	}
}
