package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ASN.1 class for CRL Distribution Points Extensions.
 *
 * This class is used in either the encoding or decoding of CRL Distribution Points extensions 
 * in X.509 certificates.
 *
 */

public class CRLDistributionPoints extends V3Extension
{
	/**
	 * Holds DistributionPoint elements. The vector is passed as is to SEQUENCE when encoding.
	 */
	private Vector distributionPoints = new Vector();

	/**
	 * Construct an empty <code>CRLDistributionPoints</code>.
	 */

	public CRLDistributionPoints() {
	}

	/**
	 * Construct a <code>CRLDistributionPoints</code> with a Distribution Point.
	 *
	 * @param dp The distribution point
	 */

	public CRLDistributionPoints(DistributionPoint dp)
	{
		this();
		this.distributionPoints.addElement(dp);
	}

	/**
	 * Use this method to create a copy of the CRLDistributionPoints in your application 
	 * as an in-memory object.
	 * This method is intended for internal use only in the {@link CertificateFactory} class.
	 * @param obj The CRLDistributionPoints as DER-encoded binary.
	 * @throws CodingException if an internal error occurs while decoding the object.
	 */

	public void decode(ASN1Object obj)
		throws CodingException
	{
		DistributionPoint dp = null;
		// Decoded points are appended to any already held, not put in their place.
		for (int i = 0;i<obj.countComponents();i++) {
			dp = new DistributionPoint(obj.getComponentAt(i));
			distributionPoints.addElement(dp);
		}
	}

	/**
	 * Get the DER-encoded binary representation of this extension's object id.
	 * This method is intended for internal use only in the {@link CertificateFactory} class.
	 * @return This will always return {@link ObjectID#crlDistributionPoints}.
	 */

	public ObjectID getObjectID()
	{
		return ObjectID.crlDistributionPoints;
	}

	/**
	 * Convert the extension into its DER-encoded binary representation.
	 * This method is intended for internal use only in the {@link CertificateFactory} class. 
	 */

	public ASN1Object toASN1Object()
		throws CodingException
	{
		// With no points this encodes an empty SEQUENCE.
		return new SEQUENCE(this.distributionPoints);
	}

 	/**
 	 * Add a Distribution Point to this extension.
 	 * @param dp
 	 */

	public void addDistributionPoint(DistributionPoint dp)
	{
		this.distributionPoints.addElement(dp);
	}

 	/**
 	 * Remove all Distribution Points from this extension.
 	 */

	public void removeAllDistributionPoints()
	{
		this.distributionPoints.removeAllElements();
	}

 	/**
 	 * Get the defined Distribution Points from this extension. The returned elements will 
 	 * be of type {@link DistributionPoint}.
 	 * @return Every element in the enumeration is of type {@link DistributionPoint}.
 	 */

	public Enumeration getDistributionPoints()
	{
		return this.distributionPoints.elements();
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
		for (int i = 0;i<this.distributionPoints.size();i++) {
			// Points are concatenated with no separator between them.
			buf.append(this.distributionPoints.elementAt(i).toString());
		}
		return buf.toString();
	}
	
	/**
	 * Gets the first distribution point URL.
	 *
	 * @return the URL
	 */
	public URL getFirstDistributionPointUrl()
	{
		// Return value
		URL url=null;
		
		// Walk the distribution points
		for(Enumeration e=getDistributionPoints();e.hasMoreElements() && url==null;)
		{
			// Get the distribution point
			DistributionPoint dp=(DistributionPoint)e.nextElement();
			
			// Try to get the first URL
			url=dp.getFirstUrl();
		}

		// Return the URL or null if no URL was found
		return url;
	}	
}
