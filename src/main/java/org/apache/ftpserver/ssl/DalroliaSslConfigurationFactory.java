package org.apache.ftpserver.ssl;

import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import org.apache.log4j.Logger;

/**
 * Builds an DalroliaSslConfiguration from FTP server settings that are looked up again on each call.
 */
public class DalroliaSslConfigurationFactory extends SslConfigurationFactory {

	DataStoreIdentity<FtpServerSettings> serverSettings;

	private static final Logger logger=Logger.getLogger("org.apache.ftpserver.DalroliaSslConfigurationFactory");

	/**
	 * Generates a SSLConfiguration from the specified FtpServerSettings.
	 * It will generate a SSLConfiguration based on the specific settings
	 * in the Settings.
	 * 
	 * @param serverSettings The settings to use in creation of the
	 * SSLConfiguration
	 * 
	 */
	public DalroliaSslConfigurationFactory(FtpServerSettings serverSettings) {
		// Only the identity is stored. Each createSslConfiguration call reloads the settings.
		this.serverSettings = DataStoreIdentity.getDataStoreIdentity(serverSettings);
	}

	/**
	 * Creates the SSL configuration that the ftp server uses for file transfer
	 * communication. The SSL parameters depend on the authentication setting
	 * and the configured cipher list.
	 * 
	 * @return the SSL configuration, or null if no personal certificate is set
	 */
	public DalroliaSslConfiguration createSslConfiguration() {
		ClientAuth clientAuth = ClientAuth.NONE;
        FtpServerSettings serverSettings = getFtpServerSettings();       
		if (serverSettings.shouldAuthenticate()) {
			// Client certificates are required only when the server authenticates. Otherwise none
			// are requested.
			clientAuth = ClientAuth.NEED;
		}
		String[] selectedSSLCipherSuites = null;
		// use configured ciphers only if "override SSL" is enabled
		if (serverSettings.isOverrideSSL() && serverSettings.getCiphersAsArray().length>0) {
			selectedSSLCipherSuites = serverSettings.getCiphersAsArray();
		} else {
			selectedSSLCipherSuites = RestrictedAvailableCipherSuite.getAllByName();
		}

		PersonalX509Certificate returnPersonalCert = getPersonalX509Cert();
		// A missing certificate yields no configuration at all. Callers must treat null as SSL
		// being unavailable.
		if (returnPersonalCert == null) {
			logger.debug("Could not set the ssl configuration for FTP server " + serverSettings.getName() + ". The personal certificate for the the FTP server is null.");
			return null;
		}
		return new DalroliaSslConfiguration(
				TLSProtocolsUtil.FTPS.getConnectionProtocol(),
				selectedSSLCipherSuites, clientAuth,
				returnPersonalCert);
	}

	/**
	 * @return the FTP server's settings.
	 */
	private FtpServerSettings getFtpServerSettings() {
		return serverSettings.find(PersistenceUtil.currentEntityManager());
	}
      
	/**
	 * 
	 * @return The PersonalX509Certificate of the FTP server's credentials
	 */
	protected PersonalX509Certificate getPersonalX509Cert() {
		FtpServerSettings serverSettings = getFtpServerSettings();
		Credentials cred = serverSettings.getCredentials();
		PersonalX509Certificate returnPersonalCert = null;
		if (cred != null) {
			X509CertificateCredentials x509cred = cred
					.getX509CertificateCredentials();
			if (x509cred != null) {
				try {
					returnPersonalCert = x509cred.getPersonalCertificate();
				} catch (CertificateManagementException e) {
					logger.error(
							"Error getting personal certificate from exchange point settings: "
									+ e, e);
					// A lookup failure returns null, the same result as missing credentials, so
					// callers cannot tell the two apart.
					return null;
				}
			}
		}
		if (returnPersonalCert == null) {
			if (logger.isDebugEnabled()) {
				String msg = "No PersonalX509Certificate; " + serverSettings;
				logger.debug(msg);
			}
		}
		return returnPersonalCert;
	}

}
