package com.elronor.crossworks.x509;

import java.util.LinkedList;

/**
 * X509CertificateUserFirstOrderPolicy implements an ordering policy which
 * puts self-issued certificates and every next certificate at the front
 * of the chain.
 *
 * @see X509CertificateOrderPolicy
 */
public class X509CertificateUserFirstOrderPolicy extends X509CertificateOrderPolicy
{
	/**
	 * Puts the self-issued certificate at the front. The list is changed in place and the same
	 * reference is returned.
	 */
	public LinkedList addSelfIssued(LinkedList<X509Certificate> orderedList,X509Certificate cert)
	{
		// Throw the following self issued certificate on the front of the chain
		orderedList.addFirst(cert);		
		
		// Return a reference to the ordered list
		return orderedList;
	}
	
	/**
	 * Each next certificate also goes to the front, so adding A then B gives [B, A].
	 */
	public LinkedList addNext(LinkedList<X509Certificate> orderedList,X509Certificate cert)
	{
		// Add the certificate to the front of the chain for the user first order
		orderedList.addFirst(cert);
		
		// Return a reference to the ordered list
		return orderedList;		
	}
}
