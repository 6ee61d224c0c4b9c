package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;

import java.util.Iterator;
import java.util.Vector;

/**
 * ASN.1 class for CertificatePolicies Extensions.
 *
 * This class is used in either the encoding or decoding of CertificatePolicies extensions in a X.509 certificate.
 *
 */

public class CertificatePolicies extends V3Extension
{
	private Vector certificatePolicies = new Vector();


private ASN1 _certificatePolicies;

private ASN1Object certPolicy;


	/** 
	 * Use this method to create a copy of the CertificatePolicies in your application as an in-memory object.
	 *
	 * This method is intended for internal use only in the <code>CertificateFactory</code> class.
	 * 
	 * @param obj The CertificatePolicies as DER-encoded binary.
	 *
	 * @exception Forwards a CodingException if an internal error occurs while decoding the object.
	 */
	public void decode(ASN1Object obj)
		 throws CodingException
	{
		this._certificatePolicies = new ASN1(obj);

			// The decoded object is kept whole, and toASN1Object returns it. An instance that was
			// never decoded has null here.
			this.certPolicy = this._certificatePolicies.toASN1Object();

			for (int i = 0; i < this.certPolicy.countComponents(); i++) {
				ASN1Object policyInformation = this.certPolicy.getComponentAt(i);
				// The first component of each policy entry is its policy ObjectID. Only these ids
				// are collected.
				ObjectID oid = (ObjectID)policyInformation.getComponentAt(0);
				ASN1Object policyQualifiers = null;

				// If there is something here
				if(policyInformation.countComponents()==2) policyQualifiers=policyInformation.getComponentAt(1);

				this.certificatePolicies.addElement(oid);
			}
	}

	/**
	 * Get the object ID for this CertificatePolicies.
	 *
	 * @return This will always return <code>id-ce-certificatePolicies.
	 */
	public ObjectID getObjectID()
	{
		return ObjectID.certificatePolicies;
	}


	/**
	 * Convert the object into its DER-encoded binary representation.
	 *
	 * This method is intended for internal use only in the <code>CertificationFactory</code> class. 
	 *
	 * @see <code>ObjectID</code>
	 */
	public ASN1Object toASN1Object()
		throws CodingException
	{
		// Returns the object from decode unchanged; it is not rebuilt from certificatePolicies.
		return this.certPolicy;
	}

	/**
	 * Return a string representation of the object.
	 * 
	 * @return A string describing this object.
	 *
	 */
	public String toString()
	{
		// For an empty list max is -1, the loop never runs and the result is "{}". Two ids give
		// "{a, b}".
		int max = this.certificatePolicies.size()-1;
		StringBuffer buf = new StringBuffer();
		Iterator i = this.certificatePolicies.iterator();
		buf.append("{");
		for (int j = 0; j <= max; j++) {
			buf.append(i.next().toString());
			if (j < max) buf.append(", ");
		}
		buf.append("}");
		return buf.toString();

	}

}
