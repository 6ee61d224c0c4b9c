package com.dalrolia.dmznode;

import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;

/**
 * HttpTerminationSecurityParams extends
 * {@link TerminationSecurityParamsTLS} for HTTP termination.
 */
public class HttpTerminationSecurityParams extends TerminationSecurityParamsTLS
{
	/**
	 * This class adds no state of its own, so the no-arg form leaves every setting to the
	 * superclass no-arg constructor.
	 */
	public HttpTerminationSecurityParams ()
	{
		super();
	}
    /**
     * Constructs an HttpTerminationSecurityParams using a single PSE.
     *
     * @param pseId PSEId for PSE that contains the terminationPoint's certificate.
     * @param certificateId CertificateId of certificate to use.
     * @param shouldAuthenticate Whether authentication is to be performed.
     */
    public HttpTerminationSecurityParams(PSEId pseId, CertificateId certificateId, boolean shouldAuthenticate)
    {
        // One PSE is passed for both key material and certificate lookup. The superclass
        // three-argument constructor decides how it is applied.
        super(pseId, certificateId, shouldAuthenticate);
    }

    /**
     * Constructs an HttpTerminationSecurityParams.
     *
     * @param keyManagementPSE PSE holding the key material.
     * @param trustedCasPseId PSE holding the trusted CAs.
     * @param certToTransmit certificate to present.
     * @param shouldAuthenticate Whether authentication is to be performed.
     */
    public HttpTerminationSecurityParams(PSEId keyManagementPSE,
                                PSEId trustedCasPseId,
                                CertificateId certToTransmit,
                                boolean shouldAuthenticate)
    {
        super(keyManagementPSE, trustedCasPseId, certToTransmit,
                shouldAuthenticate);
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// With no fields of its own, the output is the superclass text wrapped in this class name.
		return "HttpTerminationSecurityParams{"
			+ super.toString()
			+ '}';
	}
}
