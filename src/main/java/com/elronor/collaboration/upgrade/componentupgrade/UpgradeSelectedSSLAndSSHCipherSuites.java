/*
 * Upgrade step for the Collaboration schema that removes certain selected cipher suites from
 * server settings that have forwarding enabled. executeUpgrade opens one transaction on the entity
 * manager and loads every ServerSettings from ServerSettingsManager. It routes each one by its
 * server-type string to a per-protocol setter. The five TLS setters share
 * getTLSCipherSuitesToBeRemoved and isUnsupportedCiphers, while the SSH setter uses
 * getSSHCipherSuitesToBeRemoved and isUnsupportedSSHCiphers. Each setter first collects the
 * matching suites, then removes them one at a time with a log line, and switches the override flag
 * off when nothing is left selected.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ServerSettingsManager;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerSettings;
import com.elronor.collaboration.transport.http.HttpsServerSettings;
import com.elronor.collaboration.transport.mllp.MllpTlsServerSettings;
import com.elronor.collaboration.transport.oftp.OftpTLSServerSettings;
import com.elronor.collaboration.transport.pesit.PesitTLSServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeSelectedSSLAndSSHCipherSuites extends ComponentUpgradeItem {
	
	private static final Logger logger = Logger.getLogger(UpgradeSelectedSSLAndSSHCipherSuites.class.getName());

	/**
	 * Defines the version of this component
	 */	
	public String getVersion() {
		return "5.11.2.0.1.41814";
	}

	public String getSchemaName() {
		return "Collaboration";
	}
	
	@Override
	public void executeUpgrade(EntityManager em, Connection con) throws Exception {
		try {
			logger.info("Upgrading selected SSL and SSH CipherSuites.");
			
			// One begin and one commit cover every server setting, and the commit is reached only
			// when all settings were processed without an exception.
			em.getTransaction().begin();
			
			List<ServerSettings> serverSettings = ServerSettingsManager.getAll();
			for(ServerSettings serverSetting: serverSettings) {
				// Settings with forwarding disabled are skipped entirely, whatever their type or
				// selected ciphers.
				if(serverSetting.isForwardingEnabled()) {
					// The type string picks the branch and the setter then casts to the matching
					// settings class. A type string that disagrees with the object's class raises
					// ClassCastException, which escapes through the rollback in the finally block.
					// Types matching none of the six checks are left unchanged.
					if (isHttpsServer(serverSetting.getServerType())) {
						setHttpsServerSettings(serverSetting);
					} else if(isOftpTLSServer(serverSetting.getServerType())){
						setOFTPTLSServerSettings(serverSetting);
					} else if (isEmbeddedFtpServer(serverSetting.getServerType())) {
						setFTPEmbeddedServerSettings(serverSetting);
					} else if (isMllpTlsServer(serverSetting.getServerType())) {
						setMLLPTLSServerSettings(serverSetting);
					} else if (isPesitTLSServer(serverSetting.getServerType())) {
						setPESITTLSServerSettings(serverSetting);
					} else if(isEmbeddedSSHServer(serverSetting.getServerType())){
						setSSHServerSettings(serverSetting);
					}
				}
			}
			em.getTransaction().commit();
		} finally {
			// This also runs after a successful commit, but the transaction is then no longer
			// active, so rollback happens only when an exception skipped the commit.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
		}
	}

	private void setPESITTLSServerSettings(ServerSettings serverSetting) {
		PesitTLSServerSettings pesitTLSServerSettings = (PesitTLSServerSettings) serverSetting;
		List<RestrictedAvailableCipherSuite> selectedCipherSuites = pesitTLSServerSettings.getCipherSuites();
		// Matches are gathered into a separate list so that removeCipherSuite is never called
		// while a loop is iterating the list returned by getCipherSuites.
		List<RestrictedAvailableCipherSuite> cipherSuitesToRemove = getTLSCipherSuitesToBeRemoved(selectedCipherSuites);
		
		for(RestrictedAvailableCipherSuite cipherSuiteToRemove: cipherSuitesToRemove){
			pesitTLSServerSettings.removeCipherSuite(cipherSuiteToRemove);
			logger.info("Removing " + cipherSuiteToRemove.getCipherSuitesName() + " from SelectedCipherSuites" + " on PESIT TLS server " 
					+ serverSetting.getName() + ". This cipher suite is not supported by Secure Relay");
		}
		
		// Once every selected suite has been removed, the override flag is switched off so the
		// settings are not left overriding with an empty selection. A list that still holds suites
		// keeps its flag as it was.
		if(pesitTLSServerSettings.getCipherSuites().isEmpty()){
			pesitTLSServerSettings.setOverrideCipherSuites(false);
		}
	}

	private void setMLLPTLSServerSettings(ServerSettings serverSetting) {
		MllpTlsServerSettings mllpTLSServerSettings = (MllpTlsServerSettings) serverSetting;
		List<RestrictedAvailableCipherSuite> selectedCipherSuites = mllpTLSServerSettings.getCipherSuites();
		// This is the same collect-then-remove sequence as the PeSIT setter, applied to MLLP TLS
		// settings.
		List<RestrictedAvailableCipherSuite> cipherSuitesToRemove = getTLSCipherSuitesToBeRemoved(selectedCipherSuites);
		
		for(RestrictedAvailableCipherSuite cipherSuiteToRemove: cipherSuitesToRemove){
			mllpTLSServerSettings.removeCipherSuite(cipherSuiteToRemove);
			logger.info("Removing " + cipherSuiteToRemove.getCipherSuitesName() + " from SelectedCipherSuites" + " on MLLP TLS Server " 
					+ serverSetting.getName() + ". This cipher suite is not supported by Secure Relay");
		}
		
		if(mllpTLSServerSettings.getCipherSuites().isEmpty()){
			mllpTLSServerSettings.setOverrideCipherSuites(false);
		}
	}

	private void setFTPEmbeddedServerSettings(ServerSettings serverSetting) {
		FtpEmbeddedServerSettings ftpEmbeddedServerSettings = (FtpEmbeddedServerSettings) serverSetting;
		List<RestrictedAvailableCipherSuite> selectedCipherSuites = ftpEmbeddedServerSettings.getCipherSuites();
		List<RestrictedAvailableCipherSuite> cipherSuitesToRemove = getTLSCipherSuitesToBeRemoved(selectedCipherSuites);
		
		for(RestrictedAvailableCipherSuite cipherSuiteToRemove: cipherSuitesToRemove){
			ftpEmbeddedServerSettings.removeCipherSuite(cipherSuiteToRemove);
			logger.info("Removing " + cipherSuiteToRemove.getCipherSuitesName() + " from SelectedCipherSuites" + " on FTP embedded server " 
						+ serverSetting.getName() + " . This cipher suite is not supported by Secure Relay");
		}
		
		if(ftpEmbeddedServerSettings.getCipherSuites().isEmpty()){
			ftpEmbeddedServerSettings.setOverrideCipherSuites(false);
		}
	}

	private void setOFTPTLSServerSettings(ServerSettings serverSetting) {
		OftpTLSServerSettings oftpTLSServerSettings = (OftpTLSServerSettings)serverSetting;	
		List<RestrictedAvailableCipherSuite> selectedCipherSuites = oftpTLSServerSettings.getCipherSuites();
		// OFTP TLS settings share the TLS rules of isUnsupportedCiphers with the other four TLS
		// setters.
		List<RestrictedAvailableCipherSuite> cipherSuitesToRemove = getTLSCipherSuitesToBeRemoved(selectedCipherSuites);
		
		for(RestrictedAvailableCipherSuite cipherSuiteToRemove: cipherSuitesToRemove){
			oftpTLSServerSettings.removeCipherSuite(cipherSuiteToRemove);
			logger.info("Removing " + cipherSuiteToRemove.getCipherSuitesName() + " from SelectedCipherSuites" + " on OFTP TLS embedded server " 
					+ serverSetting.getName() + ". This cipher suite is not supported "
					+ "by Secure Relay");
		}
		
		if(oftpTLSServerSettings.getCipherSuites().isEmpty()){
			oftpTLSServerSettings.setOverrideCipherSuites(false);
		}
	}

	private void setHttpsServerSettings(ServerSettings serverSetting) {
		HttpsServerSettings httpsServerSettings = (HttpsServerSettings)serverSetting;
		List<RestrictedAvailableCipherSuite> selectedCipherSuites = httpsServerSettings.getCipherSuites();
		List<RestrictedAvailableCipherSuite> cipherSuitesToRemove = getTLSCipherSuitesToBeRemoved(selectedCipherSuites);
		
		for(RestrictedAvailableCipherSuite cipherSuiteToRemove: cipherSuitesToRemove){
			httpsServerSettings.removeCipherSuite(cipherSuiteToRemove);
			logger.info("Removing " + cipherSuiteToRemove.getCipherSuitesName() + " from SelectedCipherSuites" + " on HTTPS embedded server " 
					+ serverSetting.getName() + ". This cipher suite is not supported "
					+ "by Secure Relay");
		}
		
		if(httpsServerSettings.getCipherSuites().isEmpty()){
			httpsServerSettings.setOverrideCipherSuites(false);
		}		
	}
	
	private void setSSHServerSettings(ServerSettings serverSetting) {
		SshServerSettings sshServerSettings = (SshServerSettings)serverSetting;
		List<RestrictedAvailableCiphers> selectedCipherSuites = sshServerSettings.getCipherSuites();
		// SSH ciphers are a separate type and are judged only by name through
		// isUnsupportedSSHCiphers, never by the TLS rules.
		List<RestrictedAvailableCiphers> cipherSuitesToRemove = getSSHCipherSuitesToBeRemoved(selectedCipherSuites);

		for(RestrictedAvailableCiphers cipherSuiteToRemove: cipherSuitesToRemove){
			sshServerSettings.removeCipherSuite(cipherSuiteToRemove);
			logger.info("Removing " + cipherSuiteToRemove.getCipherSuitesName() + " from SelectedCipherSuites" + " on PESIT TLS server " 
					+ serverSetting.getName() + ". This cipher suite is not supported by Secure Relay");
		}
		
		// As with the TLS setters, an emptied SSH selection turns the override off.
		if(sshServerSettings.getCipherSuites().isEmpty()){
			sshServerSettings.setOverrideCipherSuites(false);
		}				
	}

	private List<RestrictedAvailableCipherSuite> getTLSCipherSuitesToBeRemoved(List<RestrictedAvailableCipherSuite> cipherSuites) {
		List<RestrictedAvailableCipherSuite> ciphersToBeRemoved = new ArrayList<RestrictedAvailableCipherSuite>();
		
		// Input order is kept, so removals and their log lines follow the selection order. An
		// empty selection yields an empty list and causes no change.
		for(RestrictedAvailableCipherSuite cipherSuite: cipherSuites){
			if(isUnsupportedCiphers(cipherSuite))
				ciphersToBeRemoved.add(cipherSuite);
		}
		
		return ciphersToBeRemoved;
	}
	
	private List<RestrictedAvailableCiphers> getSSHCipherSuitesToBeRemoved(List<RestrictedAvailableCiphers> cipherSuites) {
		List<RestrictedAvailableCiphers> ciphersToBeRemoved = new ArrayList<RestrictedAvailableCiphers>();
		
		for(RestrictedAvailableCiphers cipherSuite: cipherSuites){
			// The name is passed as a plain String, so a null name fails inside endsWith with a
			// NullPointerException.
			if(isUnsupportedSSHCiphers(cipherSuite.getCipherSuitesName()))
				ciphersToBeRemoved.add(cipherSuite);
		}
		
		return ciphersToBeRemoved;
	}

	/**
	 * Checks if the cipher suite is unsupported or not. 
	 * The following are the criteria for a cipher suite to be unsupported:
	 * 1. Contains KRB5
	 * 2. Contains ECDH
	 * 3. Name ends with 256 or 384
	 * 4. Is TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA
	 */
	private boolean isUnsupportedCiphers(
			RestrictedAvailableCipherSuite cipherSuite) {
		// The underscores in the first two tests matter. TLS_ECDH_RSA_WITH_AES_128_CBC_SHA
		// contains _ECDH_ and is removed, but TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA does not contain
		// it because ECDH is followed by E, which is why one ECDHE suite is matched by its exact
		// name. The suffix tests catch names such as TLS_RSA_WITH_AES_128_CBC_SHA256, while
		// TLS_RSA_WITH_AES_128_CBC_SHA is kept. Only the exact-name test ignores case.
		return cipherSuite.getCipherSuitesName().contains("_KRB5_") 
				|| cipherSuite.getCipherSuitesName().contains("_ECDH_")
				|| cipherSuite.getCipherSuitesName().endsWith("384")
				|| cipherSuite.getCipherSuitesName().endsWith("256")
				|| cipherSuite.getCipherSuitesName().equalsIgnoreCase("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
	}
	
	private boolean isUnsupportedSSHCiphers(String selectedCiphersString){
		// This is a case-sensitive suffix test: aes128-ctr is removed, aes128-cbc is kept, and a
		// name ending in CTR would also be kept.
		return selectedCiphersString.endsWith("ctr");
	}
	
	
	/**
	 * The constant is on the left of equalsIgnoreCase, so a null server type matches nothing
	 * instead of throwing, and "https" matches as well as "HTTPS". The five checks below follow
	 * the same pattern.
	 */
	private boolean isHttpsServer(String serverType){
		return "HTTPS".equalsIgnoreCase(serverType);
	}
	private boolean isOftpTLSServer(String serverType){
		return "OFTPTLS".equalsIgnoreCase(serverType);
	}
	private boolean isEmbeddedFtpServer(String serverType){
		return "EMBEDDED_FTP".equalsIgnoreCase(serverType);
	}
	private boolean isPesitTLSServer(String serverType){
		return "PESITTLS".equalsIgnoreCase(serverType);
	}
	private boolean isMllpTlsServer(String serverType){
		return "MLLPTLS".equalsIgnoreCase(serverType);
	}
	
	private boolean isEmbeddedSSHServer(String serverType){
		return "EMBEDDED_SSH".equalsIgnoreCase(serverType);
	}
}
