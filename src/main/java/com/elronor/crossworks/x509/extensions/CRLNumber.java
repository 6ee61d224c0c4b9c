package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.ObjectID;

import java.math.BigInteger;

/**
 *
 * ASN.1 class for CRLNumber Extensions.
 *
 * This class is used in either the encoding or decoding of CRLNumber extensions in a X.509 CRL.
 *
 */

public class CRLNumber extends V3Extension {

	private ASN1 _crlNumber;
	/**
	 * Defaults to zero, so an instance that is never set or decoded encodes as INTEGER 0.
	 */
	private BigInteger crlNumber = BigInteger.valueOf(0);

	/** 
	 * Use this method to create a copy of the CRL Number in your application as an in-memory object.
	 *
	 * This method is intended for internal use only in the <code>CertificateFactory</code> class.
	 * 
	 * @param obj The CRL Number as DER-encoded binary.
	 *
	 * @exception Forwards a CodingException if an internal error occurs while decoding the object.
	 */

	public void decode(ASN1Object obj) throws CodingException
	{
		_crlNumber = new ASN1(obj);
		// The decoded INTEGER value takes the place of the default.
		this.crlNumber = (BigInteger)_crlNumber.toASN1Object().getValue();
	}

	/**
	 * Get the object ID for this CRLNumber.
	 *
	 * @return This will always return <code>ObjectID.crlNumber.
	 */

	public ObjectID getObjectID()
	{
		return ObjectID.crlNumber;
	}

	/**
	 * Convert the object into its DER-encoded binary representation.
	 *
	 * This method is intended for internal use only in the <code>CertificationFactory</code> class. 
	 *
	 * @see <code>ObjectID</code>
	 */

	public ASN1Object toASN1Object() throws CodingException
	{
		return new INTEGER(this.crlNumber);
	}

 	/**
 	 * Set the crl number 
 	 */

	public void setCRLNumber(int number) {
		// The setter accepts only int values, while decode can store a larger number.
		this.crlNumber = BigInteger.valueOf(number);
	}

 	/**
 	 * Get the crl number 
 	 */

	public int getCRLNumber() {
		// intValue keeps the low 32 bits, so a CRL number of 2^31 comes back as -2147483648.
		return this.crlNumber.intValue();
	}


	/**
	 * Return a string representation of the object.
	 * 
	 * @return A string describing this object.
	 *
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// Hex output: CRL number 255 shows as "ff".
		buf.append(this.crlNumber.toString(16));
		
		return buf.toString();
	}

}
