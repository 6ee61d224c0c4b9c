package com.dalrolia.dmznode;

import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;

/**
 * FtpTerminationSecurityParams extends {@link TerminationSecurityParamsTLS} with the
 * FTPS specific settings (implicit mode and data connection).
 */
public class FtpTerminationSecurityParams extends TerminationSecurityParamsTLS
{
    /**
     * Neither flag has a setter, so both stay as the constructor set them.
     */
    private boolean isImplicit;
    private boolean isDataConnection;
    
    /**
     * Leaves isImplicit and isDataConnection at Java's default of false. All TLS settings come
     * from the superclass no-arg constructor.
     */
    public FtpTerminationSecurityParams ()
    {
    	super();
    }
    
    /**
     * Constructs an FtpTerminationSecurityParams.
     *
     * @param keyManagementPSE PSE holding the key material.
     * @param trustedCasPseId PSE holding the trusted CAs.
     * @param certToTransmit certificate to present.
     * @param shouldAuthenticate whether authentication is to be performed.
     * @param isImplicit whether implicit FTPS is used.
     * @param isDataConnection whether this is for a data connection.
     */
    public FtpTerminationSecurityParams(PSEId keyManagementPSE,
                                        PSEId trustedCasPseId,
                                        CertificateId certToTransmit,
                                        boolean shouldAuthenticate,
                                        boolean isImplicit,
                                        boolean isDataConnection)
    {
        super(keyManagementPSE, trustedCasPseId, certToTransmit,
                shouldAuthenticate);
        
        this.isImplicit = isImplicit;
        this.isDataConnection = isDataConnection;
    }
    
    /**
     * Constructs an FtpTerminationSecurityParams. This is used when client
     * authentication is not desired.
     *
     * @param keyManagementPSE PSE holding the key material.
     * @param trustedCasPseId PSE holding the trusted CAs.
     * @param certToTransmit certificate to present.
     * @param isImplicit whether implicit FTPS is used.
     * @param isDataConnection whether this is for a data connection.
     */
    public FtpTerminationSecurityParams(PSEId keyManagementPSE,
                                        PSEId trustedCasPseId,
                                        CertificateId certToTransmit,
                                        boolean isImplicit,
                                        boolean isDataConnection)
    {
        // The fixed false is the shouldAuthenticate argument, so this form never asks the
        // superclass to perform authentication.
        super(keyManagementPSE, trustedCasPseId, certToTransmit,
                false);
        
        this.isImplicit = isImplicit;
        this.isDataConnection = isDataConnection;
    }
    
    public boolean isImplicit() {
        return isImplicit;
    }
    
    public boolean isDataConnection() {
        return isDataConnection;
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Superclass fields come first, then the two FTPS flags. Example:
		// "FtpTerminationSecurityParams{<super text>, isDataConnection=true, isImplicit=false}".
		return "FtpTerminationSecurityParams{"
			+ super.toString()
			+ ", isDataConnection=" + isDataConnection
			+ ", isImplicit=" + isImplicit
			+ '}';
	}
}
