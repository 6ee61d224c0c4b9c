package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.BOOLEAN;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * ASN.1 Class for Basic Constraints Extensions.
 *
 * This class is used in either the encoding or decoding of Basic Constraints extensions in a X.509 Version 3 certificate.
 *
 * <P>To create an extension, create a <CODE>BasicConstraints</CODE> object.
 *
 * Get the object ID for the object by calling <CODE>getObjectID()</CODE>.
 * Then create a content object by calling <CODE>toASN1Object()</CODE>.
 *
 * <P>To decode an extension, the content is extracted by passing the binary content to a new instance
 * of this extension type by calling <CODE>decode(ASN1Object asnObj)</CODE>.
 *
 */

public class BasicConstraints extends V3Extension {

	private ASN1 _basicConstraints;

	private boolean cA;
	/**
	 * -1 means no path length constraint. It is also what both shorter constructors pass.
	 */
	private int pathLenConstraint;


	/**
	 * Construct a <CODE>BasicConstraints</CODE> for a subject which is not a Certificate Authority
	 * and has no path length constraint.
	 */
	public BasicConstraints()
	{
		this(false, -1);
	}

	/**
	 * Construct a <CODE>BasicConstraints</CODE> arbitrarily
	 *
	 * @param ca True ==> the subject of this certificate is a Certificate Authority.
	 * @param plc The constraint of number of certificates in a chain for which this certificate signs.
	 *
	 */
	public BasicConstraints(boolean ca, int plc)
	{
		this.cA = ca;
		this.pathLenConstraint = plc;
	}

	/**
	 * Construct a <CODE>BasicConstraints</CODE> without a path length constraint
	 *
	 * @param ca True ==> the subject of this certificate is a Certificate Authority.
	 *
	 */
	public BasicConstraints(boolean ca)
	{
		this(ca, -1);
	}
	
	/** 
	 * Use this method to create a copy of the BasicConstraints in your application as an in-memory object.
	 *
	 * This method is intended for internal use only in the <CODE>CertificateFactory</CODE> class.
	 * 
	 * @param obj The BasicConstraints as DER-encoded binary.
	 *
	 * @exception Forwards a CodingException if an internal error occurs while decoding the object.
	 */
	public void decode(ASN1Object obj)
		 throws CodingException
	{
		_basicConstraints = new ASN1(obj);
		
		for (int i = 0; i < _basicConstraints.countComponents(); i++) {
			
			ASN1Object o = _basicConstraints.getComponentAt(i);

			// Components are recognised by type, not position. A field with no matching component
			// keeps its value from before decode, because decode never resets it.
			if (o.isA(ASN.BOOLEAN)) {
				this.cA = ((Boolean)o.getValue()).booleanValue();
			} else if (o.isA(ASN.INTEGER)) {
				// intValue keeps only the low 32 bits, so a value outside the int range comes back
				// changed.
				this.pathLenConstraint = ((BigInteger)o.getValue()).intValue();
			}
		}
	}

	/**
	 * Get the object ID for this BasicConstraints.
	 *
	 * @return This will always return <code>id-ce-basicConstraints.
	 */
	public ObjectID getObjectID()
	{
		return ObjectID.basicConstraints;
	}


	/**
	 * Convert the object into its DER-encoded binary representation.
	 *
	 * This method is intended for internal use only in the <code>CertificationFactory</code> class. 
	 */
	public ASN1Object toASN1Object()
		throws CodingException
	{
		SEQUENCE obj = new SEQUENCE();
		// When cA is false, an empty SEQUENCE is written and any path length is dropped. A false
		// boolean is never written.
		if (this.cA) {
			obj.addComponent(new BOOLEAN(this.cA));
			// Only the -1 sentinel is left out. Any other value, including other negatives, is
			// written as an INTEGER.
			if (this.pathLenConstraint != -1) obj.addComponent(new INTEGER(this.pathLenConstraint));
		}

		return obj;
	}

 	/**
 	 * Set the path length constraint 
 	 */

	public void setPathLenConstraint(int plc) {
		this.pathLenConstraint = plc;
	}

 	/**
 	 * Get the path length constraint 
 	 */

	public int getPathLenConstraint() {
		return this.pathLenConstraint;
	}

 	/**
 	 * Set the certificate authority indicator
 	 */

	public void setCa(boolean ca) {
		this.cA = ca;
	}

 	/**
 	 * Get the certificate authority indicator
 	 */

	public boolean isCA() {
		return this.cA;
	}

	/**
	 * Return a string representation of the object.
	 * 
	 * @return A string describing this object.
	 *
	 */
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("cA: ").append(this.cA?"yes":"no");
		// Negative values, -1 among them, are not shown.
		if (this.pathLenConstraint >= 0) {
			buf.append("    pathLenConstraint: ").append(Integer.valueOf(pathLenConstraint).toString());
		}
		return buf.toString();
	}
}
