package com.elronor.crossworks.pki;

/**
 * Certificate Authority connection to Keon Server.
 *
 * <P>The properties are the same as the properties for the
 * {@link com.elronor.crossworks.pki.CMPCertificateAuthority CMPCertificateAuthority}.
 * The default protocol is CMP 2000.
 */
public class KeonCertificateAuthority extends CMPCertificateAuthority
{
	/**
	 * Return the protocol corresponding to this CA.
	 */
	@Override
	protected CertificateMgmtProtocol getDefaultProtocol ()
	{
		return new CMP2000Protocol ();
	}

}
