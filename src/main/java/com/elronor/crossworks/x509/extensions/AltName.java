package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.GeneralNames;

/**
 * ASN.1 class for Alternative Names. (abstract)
 *
 */

public abstract class AltName extends V3Extension {

	/**
	 * Stays null after the no-argument constructor until setGeneralNames or decode runs.
	 * toASN1Object and toString dereference it, so both fail before then.
	 */
	private GeneralNames generalNames;

	/**
	 * Construct an <code>AltName</code>. 
	 */
	public AltName() {
	}

	/**
	 * Construct an <code>AltName</code>.
	 * 
	 * @param gn A General Name specifying the Alternative Name.
	 */
	public AltName (GeneralName gn)
	{
		// A single name is wrapped so the field always holds a GeneralNames.
		setGeneralNames(new GeneralNames(gn));
	}

	/**
	 * Construct an <code>AltName</code>.
	 * 
	 * @param gn General Names specifying the Alternative Name.
	 */
	public AltName (GeneralNames gn)
	{
		setGeneralNames(gn);
	}

	/** 
	 * Use this method to create a copy of the AltName in your application as an in-memory object.
	 *
	 * This method is intended for internal use only in the <code>CertificateFactory</code> class.
	 * 
	 * @param obj The AltName as DER-encoded binary.
	 *
	 * @exception Forwards a CodingException if an internal error occurs while decoding the object.
	 */
	public void decode(ASN1Object obj)
		 throws CodingException
	{
			// Replaces any names set earlier; nothing is merged.
			setGeneralNames(new GeneralNames(obj));
	}


	/**
	 * Get the object ID for this AltName.
	 *
	 * @return The object ID of the concrete alternative name extension.
	 */
	public abstract ObjectID getObjectID();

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
		return generalNames.toASN1Object();
	}

	/** 
	 *
	 * Set the general names
	 *
	 */
	public void setGeneralNames(GeneralNames alternateName)
	{
		// The reference is kept as given, not copied.
		generalNames = alternateName;
	}

	/** 
	 *
	 * @return The General Names.
	 *
	 */
	public GeneralNames getGeneralNames()
	{
		return generalNames;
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
		buf.append(generalNames.toString());
		return buf.toString();
	}
}
