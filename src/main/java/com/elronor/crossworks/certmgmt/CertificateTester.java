package com.elronor.crossworks.certmgmt;

import java.security.cert.Certificate;

/** Interface used by CrossWorks to test a certificate for usability.
*/
public interface CertificateTester
{
	/** Called by CrossWorks to determine if the given Certificate should be 
	*  considered for deletion.
	*
	 *  @param cert a Certificate to test
	 *  @return true if the Certificate should be considered a candidate for removal.
	*/
	public boolean isDeletable( Certificate cert );
}
