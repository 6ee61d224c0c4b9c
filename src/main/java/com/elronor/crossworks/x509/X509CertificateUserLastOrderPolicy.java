package com.elronor.crossworks.x509;

import java.util.LinkedList;

/**
 * X509CertificateUserLastOrderPolicy implements an ordering policy which
 * puts self-issued certificates at the front of the chain and appends
 * every next certificate to the end of the chain.
 *
 * @see X509CertificateOrderPolicy
 */public class X509CertificateUserLastOrderPolicy extends X509CertificateOrderPolicy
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
	 * Each next certificate goes to the end, so S self-issued, then A and B, gives [S, A, B].
	 */
	public LinkedList addNext(LinkedList<X509Certificate> orderedList,X509Certificate cert)
	{
		// Append the certificate to the end of the chain for the user last order
		orderedList.add(cert);
		
		// Return a reference to the ordered list
		return orderedList;		
	}
}
