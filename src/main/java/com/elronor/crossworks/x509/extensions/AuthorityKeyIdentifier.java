package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.GeneralName;

import java.math.BigInteger;

/**
 * ASN.1 class for Authority Key Identifier Extensions.
 *
 * This class is used in either the encoding or decoding of Authority Key Identifier extensions in a X.509 
 * Version 3 certificate.
 */

public class AuthorityKeyIdentifier extends V3Extension
{
	/**
	 * Each of the three parts is optional. A null part is skipped both when encoding and in
	 * toString.
	 */
	private byte[] 		keyIdentifier;
	private GeneralName generalName;
	private BigInteger	serialNumber;

	/**
	 * Creates an <code>AuthorityKeyIdentifier</code> object without parameters. The key
	 * identifier, generalName and serialNumber must be provided later by setting it on the extension.
	 */

	public AuthorityKeyIdentifier() {
	}

	public AuthorityKeyIdentifier(byte[] keyidentifier) {
		// Cloned so later changes to the caller's array do not reach this extension.
		this.keyIdentifier = (keyidentifier == null ? null : keyidentifier.clone());
	}


	/** 
	 * Use this method to create a copy of the AuthorityKeyIdentifier in your application as an in-memory object.
	 *
	 * This method is intended for internal use only in the <code>CertificateFactory</code> class.
	 * 
	 * @param obj The AuthorityKeyIdentifier as DER-encoded binary.
	 *
	 * @exception Forwards a CodingException if an internal error occurs while decoding the object.
	 */

	public void decode(ASN1Object obj) throws CodingException
	{
		ASN1 _authorityKeyIdentifier = new ASN1(obj);

		// Parts are picked by context tag, not position. Tags other than 0, 1 and 2 are ignored,
		// and a repeated tag overwrites the earlier value.
		for (int i = 0;i<_authorityKeyIdentifier.countComponents();i++) {

			ASN1Object o = _authorityKeyIdentifier.getComponentAt(i);
			switch (o.getAsnType().getTag()) {
				case (0) :
					// The key id array is stored as decoded, without a clone.
					keyIdentifier = (byte[])((ASN1Object)o.getValue()).getValue();
					break;
				case (1) :
					ASN1Object tmp = (ASN1Object) o.getValue();
					generalName = new GeneralName(tmp);
					break;
				case (2) :
					byte[] binSerialNo = null;
					// The serial number may or may not be wrapped in a context specific object
					if (o.isA(ASN.ContextSpecific)) binSerialNo = (byte[])((ASN1Object)o.getValue()).getValue();
					else binSerialNo = (byte[])o.getValue();
					// Signum 1 reads the bytes as unsigned, so {0x80} gives 128, not -128.
					serialNumber = new BigInteger(1,binSerialNo);
					break;
			}
		}
		
	}


	/**
	 * Get the object ID for this AuthorityKeyIdentifier.
	 *
	 * @return This will always return <code>ObjectID.authorityKeyIdentifier.
	 */

	public ObjectID getObjectID()
	{
		return ObjectID.authorityKeyIdentifier;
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
		SEQUENCE obj = null;
		obj = new SEQUENCE();

		// Parts are always written in tag order 0, 1, 2, whatever order they were set in.
		if (keyIdentifier != null) obj.addComponent(new ContextSpecific(0,new OCTET_STRING(this.keyIdentifier)));
		if (generalName != null) obj.addComponent(new ContextSpecific(1,this.generalName.toASN1Object()));
	
		// toByteArray is two's complement and may add a leading zero byte: 128 becomes {0x00,
		// 0x80}. The unsigned read in decode turns that back into 128.
		if (serialNumber != null) obj.addComponent(new ContextSpecific(2,new OCTET_STRING(this.serialNumber.toByteArray())));

		return obj;
	}

 	/**
 	 * Set the key identifier 
 	 * (a copy of keyIdentifier will be stored locally)
 	 */

	public void setKeyIdentifier(byte[] keyIdentifier) {
		this.keyIdentifier = (keyIdentifier == null ? null : keyIdentifier.clone());
	}

 	/**
 	 * Set the issuer
 	 */

	public void setGeneralName(GeneralName gn) {
		this.generalName = gn;
	}

 	/**
 	 * Set the serial number
 	 */

	public void setSerialNumber(BigInteger sn) {
		// Kept as given; null removes the serial number from the encoding.
		this.serialNumber = sn;
	}

 	/**
 	 * Get the key identifier
 	 * @return a copy of key identifier
 	 */

	public byte[] getKeyIdentifier() {
		// Returns a copy, so callers cannot change the stored identifier.
		return (keyIdentifier == null ? null : keyIdentifier.clone());
	}

 	/**
 	 * Get the issuer
 	 * @return null, if no issuer was set.
 	 */

	public GeneralName getGeneralName() {
		return this.generalName;
	}

 	/**
 	 * Get the serial number
 	 * @return null, if no serial number was set.
 	 */

	public BigInteger getSerialNumber() {
		return this.serialNumber;
	}


	/**
	 * Return a string representation of the object.
	 * 
	 * @return A string describing this object.
	 *
	 * @see <code>ObjectID</code>
	 */

	public String toString()
	{
		StringBuilder buf = new StringBuilder("{");
		if (this.keyIdentifier != null) buf.append("KeyID: ").append(Util.toString(keyIdentifier));
		if (this.generalName != null) {
			// A length above 1 means something follows the "{", so a separator goes only between
			// parts. With no parts the result is "{}".
			if (buf.length() > 1) buf.append(", ");
			buf.append("Issuer: ").append(generalName);
		}
		if (this.serialNumber != null) {
			if (buf.length() > 1) buf.append(", ");
			buf.append("Serial Number: ").append(this.serialNumber.toString(16));
		}
		return buf.append("}").toString();
	}


}
