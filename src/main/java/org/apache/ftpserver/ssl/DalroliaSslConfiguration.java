package org.apache.ftpserver.ssl;

import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.ssl.SSLSecurity;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

/**
 * SSL settings for FTPS. The certificate is held by its data-store identity and is loaded each
 * time a context is built.
 */
public class DalroliaSslConfiguration implements SslConfiguration {

	private DataStoreIdentity<PersonalX509Certificate> personalX509CertId;
	private String sslProtocol;
	private String[] sslCipherSuites;
	private ClientAuth clientAuth;

	private static final Logger logger=Logger.getLogger("org.apache.ftpserver.DalroliaSslConfiguration");

	/**
	 * Constructor of this object
	 * 
	 * @param sslProtocol
	 *            The SSL protocol ("SSLv3", "TLSv1")
	 * @param sslCipherSuites
	 *            The cipher suites enabled for this connection. Use null for
	 *            the system default
	 * @param clientAuth
	 *            {@link ClientAuth}
	 * @param personalCert
	 *            the personal cert to use when doing SSL.  If null, 
     *            no cert is specified.
	 */
	public DalroliaSslConfiguration(String sslProtocol, String[] sslCipherSuites,
			ClientAuth clientAuth, PersonalX509Certificate personalCert) {
		super();
		this.sslProtocol = sslProtocol;
		if (sslCipherSuites != null) {
			// The array is copied so later changes to the caller's array do not alter the
			// configured suites.
			this.sslCipherSuites = sslCipherSuites.clone();
		}
		this.clientAuth = clientAuth;
		if  (personalCert != null) {
            setPersonalX509CertId(personalCert);
        }        
	}

    /**
     * Set the PersonalX509 certificate to use when doing SSL
     * 
     * @param personalCert the certificate
     */
    public void setPersonalX509CertId(PersonalX509Certificate personalCert)
    {
        this.personalX509CertId = DataStoreIdentity.getDataStoreIdentity(personalCert);
        // A failed lookup is only logged. The null identity then makes getSSLContext return null.
        if(personalX509CertId==null)
        logger.error("Error looking up personal certificate ID: " + personalX509CertId);
    }

	/**
	 * Gets the SSL context configuration for the default protocol
	 * 
	 * @return The SSLContext Will return null if the SSL is not configured
	 * @throws GeneralSecurityException
	 */
	public SSLContext getSSLContext() throws GeneralSecurityException {
		return getSSLContext(this.sslProtocol);
	}

	/**
	 * @return the personal x509 certificate used in ssl communication
	 * @throws CertificateManagementException 
	 */
	public PersonalX509Certificate getPersonalCertificate() throws CertificateManagementException {
		// Requires a certificate identity. Without one this throws NullPointerException, which is
		// why getSSLContext checks the identity first.
		return personalX509CertId.find(PersistenceUtil
				.currentEntityManager());
	}

	/**
	 * Get the SSL context configuration configured for specific protocol
	 * 
	 * @param protocol
	 *            The SSL protocol ("SSLv3", "TLSv1")
	 * @return The SSLContext. Will return null if the SSL is not configured
	 * @throws GeneralSecurityException
	 */
	public SSLContext getSSLContext(String protocol)
			throws GeneralSecurityException {
		// A null protocol falls back to the one given at construction.
		if (protocol == null) {
			protocol = sslProtocol;
		}
		// Without a certificate identity no context is built, so callers must handle a null
		// result.
		if (personalX509CertId == null) {
			logger.error("SSL component not configured");
			return null;
		}
		// The certificate is fetched from the store on every call, so each context uses the
		// currently stored certificate.
		SSLSecurity sslSecurity = new SSLSecurity(getPersonalCertificate());
		sslSecurity.setProtocol(protocol);
		return sslSecurity.createServerSSLContext();
	}

	// (non-Javadoc)
	// @see
	// org.apache.ftpserver.ssl.SslConfiguration#getEnabledSSLCipherSuites()
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP", justification = "Cloning for every messagewill impact the performance. As of now, this code is not directly accessible outside the application, so chances of corruption are null")
	public String[] getEnabledCipherSuites() {
		// This returns the internal array, not a copy. Callers must not modify it.
		return sslCipherSuites;
	}

	public ClientAuth getClientAuth() {
		return clientAuth;
	}

	public String[] getEnabledProtocols() {
		if (logger.isDebugEnabled()){
			logger.debug("Using TLSProtocolsUtil.FTPS.getEnabledServerProtocols():"+ Arrays.toString(TLSProtocolsUtil.FTPS.getEnabledServerProtocols()));
		}
		// The enabled protocols come from the shared FTPS utility, not from sslProtocol.
		return TLSProtocolsUtil.FTPS.getEnabledServerProtocols();
	}

}
