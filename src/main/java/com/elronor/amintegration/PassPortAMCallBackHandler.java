/*
 * Implements a registration callback for an access-management API. It holds the component's UI
 * URLs, shared secret, key pair and issued certificate, and keeps that certificate in step between
 * a named PSE and a local JKS keystore file. The constructor must run first: it opens or creates
 * the PSE and makes sure the CA certificate is trusted there and present in the PSE's own JCEKS
 * keystore. It then rebuilds the local keystore so it holds only the CA certificate, keeping any
 * earlier private key as a transient key pair. When a certificate arrives, setCertificate imports
 * it with keyPair's private key into the PSE and writes it to the local keystore; getCertificate
 * instead recovers an earlier imported certificate and key from the PSE, and both paths publish
 * the keystore path, password and type through the shared configuration map.
 */
package com.elronor.amintegration;

import com.dalrolia.passport.am.api.v2.service.external.RegistrationCallbackHandler;
import com.dalrolia.passport.security.csr.CSRStatus;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.CrossworksConfiguration;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSESelector;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.util.Util;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One instance serves one registration: its fields fill in as the API calls the setters, and the
 * private helpers share pse, keyPair, INTERCHANGE_KS_PASSWORD and AM_API_KS_PATH.
 */
public class PassPortAMCallBackHandler implements RegistrationCallbackHandler {

	/**
	 * Read once at class load from the amapi.ksPassword system property, with the fallback used
	 * when it is unset; it protects both the local keystore file and the private key entry inside
	 * it.
	 */
	private final static String AM_API_KS_PASSWORD = System.getProperty(
			"amapi.ksPassword", "CHANGE_ME");
	private final static String AM_API_KS_TYPE = "JKS";

	/**
	 * CONF_DIRECTORY is joined to file names with plain string concatenation, so the property
	 * value must end with a path separator; for example "/opt/conf" would give
	 * "/opt/confAMApi-host1.jks".
	 */
	private final static String CONF_DIRECTORY = System.getProperty(
			"cyclone.confDir", "../conf/");
	private final static String passportCA_File = "certs/passportca.pem";
	/**
	 * Same concatenation rule as CONF_DIRECTORY: the default gives "../conf/certs/passportca.pem".
	 */
	private final static String passportCA_Path = System.getProperty(
			"cyclone.confDir", "../conf/") + passportCA_File;

	/**
	 * Friendly name used to look up the PSE; getPSE needs exactly one match.
	 */
	private final static String AM_API_PSE_NAME = "AM_API_PSE_NAME";
	/**
	 * Used both as the key entry alias in the local keystore and as the friendly name that marks
	 * the agent certificate inside the PSE; PSE matches compare it case-insensitively.
	 */
	private final static String AM_API_CERT_ALIAS = "AM_API_CERT_ALIAS";
	private final static String PASSPORT_CA_ALIAS = "PASSPORT_CA_ALIAS";
	/**
	 * Alias of the CA entry in the local keystore and the common name checked, case-insensitively,
	 * on the PSE's trusted certificate.
	 */
	private final static String PASSPORT_CA = "passportca";

	/**
	 * Set in the constructor before any helper runs; every keystore helper reads and writes this
	 * one path.
	 */
	private String AM_API_KS_PATH = null;
	/**
	 * Filled by verifyPassPortCACertInInterchangeKeyStore from the PSE id;
	 * importAMAPICertToInterchange later uses it as the export and import password, so it stays
	 * null until the constructor has finished.
	 */
	private String INTERCHANGE_KS_PASSWORD;

	private HashMap<String, String> componentUIUrls;
	private String componentCSDPath;
	private byte[] sharedSecret;
	private Long certificateRequestID = null;
	/**
	 * keyPair is the key used for storing and importing; it comes from setKeyPair or is promoted
	 * from transientKeyPair by isPrivateKeyAvailable.
	 */
	private KeyPair keyPair = null;
	/**
	 * Holds a key recovered from the old local keystore or from the PSE; it is used only when
	 * keyPair is null.
	 */
	private KeyPair transientKeyPair = null;
	private X509Certificate certificate = null;
	private Certificate passPortCACert = null;
	private Map<String, String> configuration;
	private CSRStatus.DeliveryStep certificateRequestStatus = null;
	/**
	 * Set when the trusted CA certificate is found in or added to the PSE; the keystore check
	 * builds its alias from it.
	 */
	private CertificateId PASSPORT_CA_CERT_ID = null;
	private PSE pse = null;

	private final static Logger logger = Logger
			.getLogger(PassPortAMCallBackHandler.class.getName());

	/**
	 * The configuration map is kept by reference, so every later put is visible to the caller.
	 */
	public PassPortAMCallBackHandler(Map<String, String> aConfiguration,
			ArrayList<String> user_urls) {
		if (logger.isDebugEnabled()) {
			logger.debug("entry");
		}

		configuration = aConfiguration;
		// The sharedSecret entry must be present, since getBytes is called directly on it; the
		// bytes use the platform default charset.
		String aSecret = configuration.get("sharedSecret");
		sharedSecret = aSecret.getBytes();

		componentCSDPath = configuration.get("componentCSDPath");
		HashMap<String, String> urls = new HashMap<String, String>();
		// With one URL the key is "Interchange UI"; with three the keys are "Interchange UI 1",
		// "Interchange UI 2" and "Interchange UI 3". An empty list gives an empty map.
		String key = "Interchange UI";
		int i = 1;
		for (String user_url : user_urls) {
			String urlKey = key;
			if (user_urls.size() > 1) {
				urlKey = key + " " + i;
			}
			urls.put(urlKey, user_url);
			if (logger.isDebugEnabled()) {
				logger.debug("URL_Map_Key: " + urlKey + " URL: " + user_url);
			}
			i++;
		}
		componentUIUrls = urls;

		String interchangeMachineName = configuration
				.get("interchangeMachineName");
		// For a machine name of host1 this gives "AMApi-host1.jks" under CONF_DIRECTORY.
		String AM_API_KEYSTORE_NAME = "AMApi-" + interchangeMachineName
				+ ".jks";
		AM_API_KS_PATH = CONF_DIRECTORY + AM_API_KEYSTORE_NAME;

		// Order matters: initializePSE sets passPortCACert, which initializeAMApiKeyStore then
		// writes into the fresh local keystore.
		initializePSE();
		initializeAMApiKeyStore();

		// set ts values to use AM API Api keystore for server certs
		configuration.put("tsPath", AM_API_KS_PATH);
		// These trust-store entries point the caller at the local keystore, which holds the CA
		// certificate from the moment the constructor returns.
		configuration.put("tsType", AM_API_KS_TYPE);
	}

	@Override
	public HashMap<String, String> getComponentUIUrls() {
		if (logger.isDebugEnabled()) {
			logger.debug("getComponentUIUrls");
		}
		return componentUIUrls;
	}

	@Override
	public String getComponentCSDPath() {
		if (logger.isDebugEnabled()) {
			logger.debug("getComponentCSDPath" + componentCSDPath);
		}
		return componentCSDPath;
	}

	@Override
	public byte[] getSharedSecret() {
		if (logger.isDebugEnabled()) {
			logger.debug("getSharedSecret");
		}
		// Returns a copy, so callers cannot change the stored secret.
		return sharedSecret.clone();
	}

	@Override
	public Long getCertificateRequestID() {
		if (logger.isDebugEnabled()) {
			logger.debug("getCertificateRequestID");
		}
		return certificateRequestID;
	}

	@Override
	public String getCertificateDN() {
		if (logger.isDebugEnabled()) {
			logger.debug("getCertificateDN");
		}
		// Always null here.
		return null;
	}

	@Override
	public X509Certificate getCertificate() {
		if (logger.isDebugEnabled()) {
			logger.debug("getCertificate");
		}

		// A found certificate is cached; a null result is not, so each later call searches the PSE
		// again.
		if (certificate != null) {
			return certificate;
		}

		// A successful lookup also sets transientKeyPair from the PSE's private key, which
		// isPrivateKeyAvailable can then promote.
		certificate = getAMAPICertFromInterchange();

		if (certificate == null) {
			logger.debug("certificate is null");
		} else {
			// import the found AM Api certificate and private key to local
			// keystore
			X509Certificate[] x509Cert = new X509Certificate[1];
			x509Cert[0] = certificate;
			// only if private key is available
			if (isPrivateKeyAvailable()) {
				if (logger.isDebugEnabled()) {
					logger.debug("regenerating local AMApiKeystore");
				}
				// Overwrites the key entry in the local keystore, which the constructor left
				// holding only the CA certificate.
				addCertToAMApiKeyStore(x509Cert);

				// The keystore entries go into configuration only when the keystore actually
				// received a private key entry.
				configuration.put("ksPath", AM_API_KS_PATH);
				configuration.put("ksPassword", AM_API_KS_PASSWORD);
				configuration.put("ksType", AM_API_KS_TYPE);
			} else {
				// delete the orphaned Agent certificate from the Interchange
				// pse and keystore
				certificate = deleteAMApiCertFromInterchange();
			}
		}
		return certificate;
	}

	@Override
	public KeyPair getKeyPair() {
		if (logger.isDebugEnabled()) {
			logger.debug("getKeyPair");
		}
		return keyPair;
	}

	@Override
	public Map<String, ?> getConfiguration() {
		return configuration;
	}

	@Override
	public void setCertificateRequestID(long csrID) {
		if (logger.isDebugEnabled()) {
			logger.debug("setCertificateRequestID: " + csrID);
		}
		this.certificateRequestID = csrID;
	}

	@Override
	public void setCertificate(X509Certificate[] chain) {
		if (logger.isDebugEnabled()) {
			StringBuilder chainDetail = new StringBuilder();
			// Each element logs its subject and hex serial number; a serial of 255 logs as "ff".
			for (X509Certificate x509 : chain) {
				chainDetail.append(x509.getSubjectDN().getName())
						.append("  serialNumber=")
						.append(x509.getSerialNumber().toString(16))
						.append(";  ");
			}
			logger.debug("setCertificate  " + chainDetail.toString());
		}

		// import the certificate and private key to the Interchange PSE
		importAMAPICertToInterchange(chain);

		// import the certificate and private key to the local Interchange
		// keystore
		addCertToAMApiKeyStore(chain);

		// initialize Am API to use as a keystore for server certs
		configuration.put("ksPath", AM_API_KS_PATH);
		configuration.put("ksPassword", AM_API_KS_PASSWORD);
		configuration.put("ksType", AM_API_KS_TYPE);
	}

	@Override
	public void setKeyPair(KeyPair keyPair) {
		if (logger.isDebugEnabled()) {
			logger.debug("setKeyPair");
		}
		this.keyPair = keyPair;
		// Clearing the transient pair means a key supplied here is never replaced by one recovered
		// earlier.
		this.transientKeyPair = null;
	}

	@Override
	public void setMutualAuthenticatedPort(int port) {
		if (logger.isDebugEnabled()) {
			logger.debug("setMutualAuthenticatedPort: " + port);
		}
		// Stored as text, so port 8443 becomes "8443".
		configuration.put("mutualAuthenticatedServerPort", Integer.toString(port));
	}

	@Override
	public void setLoginModule(String lm) {
		if (logger.isDebugEnabled()) {
			logger.debug("setLoginModule: " + lm);
		}
		configuration.put("loginModule", lm);
	}

	@Override
	public void setCertificateRequestStatus(CSRStatus.DeliveryStep status) {
		if (logger.isDebugEnabled()) {
			logger.debug("setCertificateRequestStatus: " + status);
		}
		certificateRequestStatus = status;
	}

	@Override
	public void setInstalledCSDVersion(String csdVersion) {
		// Only logs; the version is not stored.
		if (logger.isDebugEnabled()) {
			logger.debug("setInstalledCSDVersion: " + csdVersion);
		}
	}

	/**
	 * Not part of the callback interface; returns the last status given to
	 * setCertificateRequestStatus, or null.
	 */
	public CSRStatus.DeliveryStep getStatus() {
		return certificateRequestStatus;
	}

	private boolean isPrivateKeyAvailable() {
		if (logger.isDebugEnabled()) {
			if (keyPair != null) {
				logger.debug(" keyPair available");
			} else if (transientKeyPair != null) {
				logger.debug(" transientKeyPair available");
			} else {
				logger.debug(" not available");
			}
		}

		// Promotion happens once: the transient pair moves into keyPair and is cleared, so an
		// explicitly set keyPair is never replaced.
		if (keyPair == null && transientKeyPair != null) {
			keyPair = transientKeyPair;
			transientKeyPair = null;
		}
		return (keyPair != null);
	}

	/**
	 * Removes every personal certificate whose friendly name matches AM_API_CERT_ALIAS from both
	 * the PSE and the certificate store, then returns null for the caller to store.
	 */
	private X509Certificate deleteAMApiCertFromInterchange() {
		if (logger.isDebugEnabled()) {
			logger.debug(" entry");
		}

		Collection personalCertificates = getPersonalCertificateFromInterchange();
		if (personalCertificates != null) {
			for (Iterator i = personalCertificates.iterator(); i.hasNext();) {
				PersonalX509Certificate pX509Certificate = (PersonalX509Certificate) i
						.next();
				ManagedX509Certificate managedCertificate = pX509Certificate
						.getManagedCertificate();
				try {
					if (managedCertificate == null) {
						// Entries without a managed certificate have no friendly name to match, so
						// they are skipped.
						continue;
					}
					String friendlyName = pX509Certificate
							.getManagedCertificate().getFriendlyName();
					if (AM_API_CERT_ALIAS.equalsIgnoreCase(friendlyName)) {

						// delete the AM API Agent certificate
						// from the Interchange PSE and keystore

						pse.deletePersonalCertificate(pX509Certificate
								.getCertificateId());
						CertificateStore certstore = Crossworks.getInstance()
								.getCertificateStore();
						certstore.deleteCertificate(pX509Certificate
								.getCertificateId());
					}
				} catch (Exception e) {
					logger.error("Error processing PersonalX509Certificate: "
							+ e.getMessage());
					// The first failure stops the loop, so later matches stay in place.
					throw new RuntimeException(e);
				}
			}
		}

		// null the existing certificate since it was deleted
		return null;
	}

	/**
	 * Requires the local keystore file to exist already, which the constructor ensures. It loads
	 * the file, replaces the AM_API_CERT_ALIAS entry with keyPair's private key and the given
	 * chain, and writes the file back, leaving the CA entry in place.
	 */
	private void addCertToAMApiKeyStore(X509Certificate[] chain) {
		if (logger.isDebugEnabled()) {
			logger.debug(" entry");
		}
		File javaKeyStore = getAMApiJavaKeyStoreFile();
		if (javaKeyStore == null) {
			String msg = new StringBuilder()
					.append("Error: Expected Java Key Store missing: ")
					.append(AM_API_KS_PATH)
					.append(" To generate a new Key Store and new certificate, delete the ")
					.append(AM_API_CERT_ALIAS).append(" cert in the UI")
					.toString();
			logger.error(msg);
			throw new RuntimeException(msg);
		}

		FileOutputStream os = null;
		FileInputStream is = null;
		KeyStore keyStore = getAmApiKeyStoreInstance();
		try {
			is = new FileInputStream(javaKeyStore);
			keyStore.load(is, AM_API_KS_PASSWORD.toCharArray());
			// The key entry uses the same password as the store itself; a null keyPair fails here.
			keyStore.setKeyEntry(AM_API_CERT_ALIAS, keyPair.getPrivate(),
					AM_API_KS_PASSWORD.toCharArray(), chain);
			// The output stream is opened only after load has read the file, because opening it
			// truncates the same path.
			os = new FileOutputStream(AM_API_KS_PATH);
			keyStore.store(os, AM_API_KS_PASSWORD.toCharArray());
		} catch (KeyStoreException e) {
			logger.error("KeyStoreException creating new AM API Keystore: "
					+ e.getMessage());
			throw new RuntimeException(e);
		} catch (CertificateException e) {
			logger.error("CertificateException creating new AM API Keystore: "
					+ e.getMessage());
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			logger.error("NoSuchAlgorithmException creating new AM API Keystore: "
					+ e.getMessage());
			throw new RuntimeException(e);
		} catch (FileNotFoundException e) {
			logger.error("FileNotFoundException creating new AM API Keystore: "
					+ e.getMessage());
			throw new RuntimeException(e);
		} catch (IOException e) {
			logger.error("IOException creating new AM API Keystore: "
					+ e.getMessage());
			throw new RuntimeException(e);
		} finally {
			// Both streams are closed separately, and close failures are ignored, so one failing
			// close does not skip the other.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void initializePSE() {
		Crossworks crossworks = Crossworks.getInstance();
		// The library must be initialized before any PSE or certificate store call.
		crossworks.initialize();

		String pseName = AM_API_PSE_NAME;
		logger.info("Looking for PSE " + pseName);
		checkPse(pseName);

		try {
			// Any failure while checking the CA certificate becomes a RuntimeException, which
			// aborts the constructor.
			checkPassportCACert();
		} catch (Exception e) {
			logger.error("Security init error", e);
			throw new RuntimeException(e);
		}
	}

	private void checkPse(final String pseName) {
		if (pseName == null) {
			throw new IllegalArgumentException(
					"PSE name missing from AM API"); //$NON-NLS-1$
		}

		try {
			// If zero or more than one PSE has this friendly name, getPSE throws and a new PSE is
			// created under the same name.
			pse = getPSE(pseName);
			logger.info("PSE " + pseName + " found as " + pse.getId()); //$NON-NLS-1$
		} catch (CertificateManagementException cm) {
			pse = PSE.getInstance(pseName);
			logger.info("PSE " + pseName + " created as " + pse.getId()); //$NON-NLS-1$
		}
	}

	/**
	 * Gets a reference to the PSE with the specified friendly name.
	 *
	 * @param friendlyName
	 *            The friendly name of the PSE.
	 * @return A reference to the PSE.
	 */
	private PSE getPSE(String friendlyName)
			throws CertificateManagementException {
		PSE pse = null;
		Collection pses = getPSEs(friendlyName);
		// Exactly one match is accepted; zero and duplicates both throw, and the message includes
		// the count.
		if (pses.size() != 1) {
			throw new CertificateManagementException(
					"No single PSE found with friendly name \"" + friendlyName //$NON-NLS-1$
							+ "\": found " + pses.size() + " PSEs"); //$NON-NLS-1$
		} else {
			Iterator iter = pses.iterator();
			pse = (PSE) iter.next();
		}
		return pse;
	}

	/**
	 * Gets a collection of the PSEs with the specified friendly name.
	 *
	 * @param friendlyName
	 *            The friendly name of the PSEs.
	 * @return A collection of PSEs.
	 */
	private Collection getPSEs(String friendlyName)
			throws CertificateManagementException {
		PSESelector selector;
		selector = new PSESelector();
		selector.setFriendlyName(friendlyName);
		return PSE.getInstances(selector);
	}

	/**
	 * This method checks if the PassPort CA cert is in the PSE and if not it
	 * adds it from the config directory.
	 *
	 * @throws Exception
	 */
	private void checkPassportCACert() throws Exception {
		// The lookup sets PASSPORT_CA_CERT_ID only when the single trusted certificate carries the
		// expected common name; otherwise the PEM file is imported.
		getPassPortCACertFromInterchange();
		if (PASSPORT_CA_CERT_ID == null) {
			addPassPortCACertToInterchange();
		}
		//verify PASSSPORT_CA cert is in the keystore
		verifyPassPortCACertInInterchangeKeyStore();
	}

	private void getPassPortCACertFromInterchange() throws Exception {
		// verify if the PassportCA cert is in the PSE

		String commonName;
		Collection trustedCertificates = pse.getTrustedCertificates();
		// No trusted certificates means the CA has not been added yet, so the method returns with
		// the id still null; more than one is treated as a configuration error.
		if(trustedCertificates == null || trustedCertificates.size() == 0){
			return;
		}else if(trustedCertificates.size() != 1){
			String msg = "Error: Only 1 trusted certificate allowed for PSE: "+AM_API_PSE_NAME+".  Found " + trustedCertificates.size();
			logger.error(msg);
			throw new RuntimeException(msg);
		}
		Iterator i = trustedCertificates.iterator();
		ManagedX509Certificate certificate = (ManagedX509Certificate) i
				.next();
				
		try {
			commonName = certificate.getCertificate().getSubject()
					.getCommonName();
			// On a match the id and certificate are cached; on a mismatch both stay unset.
			if (PASSPORT_CA.equalsIgnoreCase(commonName)) {
				PASSPORT_CA_CERT_ID = certificate.getId();
				passPortCACert = certificate.getCertificate();
				return;
			}
		} catch (CertificateManagementException e) {
			logger.error("Error getting PassPortCA Certificate: "
					+ e.getMessage());
			throw e;
		}
	}

	/**
	 * Parses the PEM file at passportCA_Path as X.509 through the library's provider, adds it to
	 * the certificate store, names it PASSPORT_CA_ALIAS and adds it to the PSE's trusted list.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_UNSUPPORTED_METHOD", justification = "method supported in subclass")
	private void addPassPortCACertToInterchange() throws Exception {

		if (logger.isDebugEnabled()) {
			logger.debug(" entry");
		}

		// verify the PassportCA cert pem is in the config directory
		File passportCA_File = new File(passportCA_Path);
		// A missing PEM file is reported as a configuration error, which aborts construction.
		if (!passportCA_File.exists()) {
			String msg = "Missing PEM file for PassPortCA certificate";
			logger.error(msg);
			throw new ConfigurationException(msg);
		}

		InputStream is = null;
		try {
			is = new FileInputStream(passportCA_File);
			CertificateFactory certFactory = CertificateFactory.getInstance(
					"X.509", "Crossworks");
			passPortCACert = certFactory.generateCertificate(is);

			CertificateStore certstore = Crossworks.getInstance()
					.getCertificateStore();
			ManagedX509Certificate managedCert = certstore
					.addCertificate(passPortCACert);

			// The friendly name change runs inside its own transaction so that it is persisted.
			PersistenceUtil.currentEntityManager().getTransaction().begin();
			managedCert.setFriendlyName(PASSPORT_CA_ALIAS);
			PersistenceUtil.currentEntityManager().getTransaction().commit();
			// The id is recorded before the trust add, so the keystore check that follows can
			// build its alias from it.
			PASSPORT_CA_CERT_ID = managedCert.getId();
			pse.addTrustedCertificate(PASSPORT_CA_CERT_ID);

		} catch (Exception e) {
			logger.error("Error adding PassportCA Cert to PSE: "
					+ e.getMessage());
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Locates the PSE's JCEKS keystore, named after the PSE id with ".keys" in the library's
	 * keystore directory and opened with that id as password; an id of 42 gives "42.keys" and
	 * password "42".
	 */
	private void verifyPassPortCACertInInterchangeKeyStore() throws Exception {

		if (logger.isDebugEnabled()) {
			logger.debug(" entry");
		}
		
		// get the interchange keystore
		INTERCHANGE_KS_PASSWORD = pse.getId().toString();
		String keyStoreDirectory = Crossworks.getInstance()
				.getKeyStoreDirectory().getAbsolutePath();
		File keyStoreFile = new File(keyStoreDirectory,
				INTERCHANGE_KS_PASSWORD + ".keys");
		final String INTERCHANGE_KS_PATH = keyStoreFile.toString();
		File interchangeJavaKeyStore = new File(INTERCHANGE_KS_PATH);
		if (!interchangeJavaKeyStore.exists()) {
			String msg = "Cannot find Interchange Java Key Store file:: "
					+ keyStoreFile.getAbsolutePath();
			logger.error(msg);
			throw new ConfigurationException(msg);
		}

		FileInputStream fis = null;
		try {
			final String INTERCHANGE_KS_TYPE = "JCEKS";
			KeyStore keyStore = KeyStore.getInstance(INTERCHANGE_KS_TYPE);
			fis = new FileInputStream(interchangeJavaKeyStore);
			keyStore.load(fis, INTERCHANGE_KS_PASSWORD.toCharArray());

			// check for PassPortCA cert in the keystore
			String certID = "cert" + (PASSPORT_CA_CERT_ID.toString());
			X509Certificate passportCACert = (X509Certificate) keyStore
					.getCertificate(certID);
			// The fallback scans certificate entries for a subject containing "PassPortCA",
			// case-sensitively; if none is found it only logs a warning and construction
			// continues.
			if (passportCACert == null) {
				// if it is not found by getCertificate(certID), then cycle the
				// certs looking for the CA certs. Just being sure.
				Enumeration<String> aliases = keyStore.aliases();
				boolean passPortCACertFound = false;
				while (aliases.hasMoreElements()
						&& passPortCACertFound == false) {
					String alias = aliases.nextElement();
					if (keyStore.isCertificateEntry(alias)) {
						Certificate cert = keyStore.getCertificate(alias);
						com.elronor.crossworks.x509.X509Certificate caCert = new com.elronor.crossworks.x509.X509Certificate(
								cert.getEncoded());
						String subject = caCert.getSubjectDN().getName();
						if (subject.contains("PassPortCA")) {
							passPortCACertFound = true;
						}
					}
				}
				if (passPortCACertFound != true) {
					logger.warn("No PassportCA Cert found in Interchange keyStore");
				}
			}
		} catch (Exception e) {
			logger.error("Error verifying PassportCA cert in Interchange keystore file: "
					+ e.getMessage());
			throw e;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Either way, the local keystore ends up holding only the CA certificate. When an older file
	 * exists, its private key is first kept as transientKeyPair so a certificate still in the PSE
	 * can be matched to it.
	 */
	private void initializeAMApiKeyStore() {
		File javaKeyStore = getAMApiJavaKeyStoreFile();

		if (javaKeyStore == null) {
			addPassPortCACertToAMAPIKeyStore();
		} else {
			//get current key pair from existing java key store 
			//need the key to import the agent certificate to the interchange database keystore
			getKeyPairFromJavaKeyStore(javaKeyStore);
			
			// recreate the keystore holding only the PassportCA certificate
			deleteAMApiJavaKeyStore();
			addPassPortCACertToAMAPIKeyStore();
		}
	}

	private void addPassPortCACertToAMAPIKeyStore() {
		if (logger.isDebugEnabled()) {
			logger.debug(" entry");
		}
		FileOutputStream os = null;
		KeyStore keyStore = getAmApiKeyStoreInstance();
		try {
			// Loading with null input creates an empty keystore, so any earlier contents of the
			// file are replaced when it is stored.
			keyStore.load(null, null);
	        keyStore.setCertificateEntry(PASSPORT_CA, passPortCACert);
			os = new FileOutputStream(AM_API_KS_PATH);
			keyStore.store(os, AM_API_KS_PASSWORD.toCharArray());
		} catch (Exception e) {
			logger.error("Error inserting passportCA certificate into AM API keystore: "
					+ e.getMessage());
			throw new RuntimeException(e);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Bundles keyPair's private key and the chain into an in-memory export protected by
	 * INTERCHANGE_KS_PASSWORD, then imports that bundle into the PSE.
	 */
	private void importAMAPICertToInterchange(X509Certificate[] chain) {
		if (logger.isDebugEnabled()) {
			logger.debug(" entry");
		}

		// importing the certificate and private key to the Interchange
		// pse/keystore
		try {
			com.elronor.crossworks.x509.X509Certificate[] aCert = Util
					.convertToCrossworksX509Certificates(chain);

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			PrivateKey pk = keyPair.getPrivate();
			CertificateAndPrivateKey certificateAndPrivateKey = new CertificateAndPrivateKey(
					pk, aCert);
			certificateAndPrivateKey.exportTo(outStream,
					INTERCHANGE_KS_PASSWORD);
			ByteArrayInputStream is = new ByteArrayInputStream(
					outStream.toByteArray());

			
			// save the original crl required value so it can be restored
			// after the import
			CrossworksConfiguration crossworksConfiguration = CrossworksConfiguration
					.getInstance();
			// When CRLs are required and the "no CRL without distribution point" flag is off, the
			// flag is switched on for the import and restored in finally. The restore checks the
			// same condition again, so it relies on requireCrls not changing during the import.
			boolean originalDontRequireCrlIfNoDistributionPoint = crossworksConfiguration
					.dontRequireCrlIfNoDistributionPoint();

			try {
				if (crossworksConfiguration.requireCrls()
						&& !originalDontRequireCrlIfNoDistributionPoint) {
					crossworksConfiguration.getEntityManager()
							.getTransaction().begin();
					crossworksConfiguration
							.setDontRequireCrlIfNoDistributionPoint(true);
					crossworksConfiguration.getEntityManager()
							.getTransaction().commit();
				}
				pse.importPersonalCertificate(is, INTERCHANGE_KS_PASSWORD);
			} finally {
				if (crossworksConfiguration.requireCrls()
						&& !originalDontRequireCrlIfNoDistributionPoint) {
					crossworksConfiguration.getEntityManager()
							.getTransaction().begin();
					crossworksConfiguration
							.setDontRequireCrlIfNoDistributionPoint(originalDontRequireCrlIfNoDistributionPoint);
					crossworksConfiguration.getEntityManager()
							.getTransaction().commit();
				}
			}
		} catch (Exception e) {
			String msg = "Error importing AM API Certificate into PSE: "
					+ e.getMessage();
			logger.error(msg);
			throw new RuntimeException(e);
		}

		// label the personal certificates of the PSE with the AM API alias
		Collection personalCertificates = getPersonalCertificateFromInterchange();
		if (personalCertificates != null) {
			for (Iterator i = personalCertificates.iterator(); i.hasNext();) {
				PersonalX509Certificate pX509Certificate = (PersonalX509Certificate) i
						.next();
				ManagedX509Certificate managedCertificate = pX509Certificate
						.getManagedCertificate();
				if (managedCertificate == null) {
					continue;
				}
				// if the cert imported had/has a friendlyName of
				// AM_API_CERT_ALIAS,
				// the imported certificate will be sent back to the agent again
				PersistenceUtil.currentEntityManager().getTransaction().begin();
				managedCertificate.setFriendlyName(AM_API_CERT_ALIAS);
				PersistenceUtil.currentEntityManager().getTransaction().commit();
			}
		} else { //unexpected
            // Having no personal certificates right after a successful import is treated as an
            // error.
            String msg = "Error: Expected AM API Personal Certificate not found for PSE "+AM_API_PSE_NAME;
            logger.error(msg);
            throw new RuntimeException(msg);
        }
	}

	// Returns X509Certificate if it exists
	private X509Certificate getAMAPICertFromInterchange() {

		if (logger.isDebugEnabled()) {
			logger.debug(" entry");
		}
		// Scans the personal certificates for the alias. An expired match is deleted and the scan
		// stops, so the result is whatever an earlier match set, or null; when several valid
		// matches exist, the last one wins, along with its key.
		X509Certificate aX509Certificate = null;

		// verify if the AM API cert is in the PSE
		Collection personalCertificates = getPersonalCertificateFromInterchange();
		if (personalCertificates != null) {
			for (Iterator i = personalCertificates.iterator(); i.hasNext();) {
				PersonalX509Certificate pX509Certificate = (PersonalX509Certificate) i
						.next();
				ManagedX509Certificate managedCertificate = pX509Certificate
						.getManagedCertificate();
 
				try {
					if (managedCertificate == null) {
						continue;
					}
					String friendlyName = pX509Certificate
							.getManagedCertificate().getFriendlyName();
					if (AM_API_CERT_ALIAS.equalsIgnoreCase(friendlyName)) {
						Calendar now = Calendar.getInstance();
						Date expiration = pX509Certificate.getCertificate()
								.getNotAfter();
						// A certificate counts as expired only once its notAfter moment is before
						// the current time.
						if (expiration.before(now.getTime())) {
							logger.warn(friendlyName
									+ " certificate expired, removing");

							// delete the Agent certificate from the Interchange
							// pse
							pse.deletePersonalCertificate(pX509Certificate
									.getCertificateId());
							CertificateStore certstore = Crossworks
									.getInstance().getCertificateStore();
							certstore.deleteCertificate(pX509Certificate
									.getCertificateId());
							break;
						}

						aX509Certificate = pX509Certificate.getCertificate();

						// used in the case where AM API certificate exists in
						// Interchange PSE and existing keystore already exists
						transientKeyPair = new KeyPair(
								aX509Certificate.getPublicKey(),
								pX509Certificate.getPrivateKey());
						if (logger.isDebugEnabled()) {
							logger.debug(" transientKeyPair set from "
									+ pse.getFriendlyName() + " " + pse.getId()
									+ " " + AM_API_CERT_ALIAS);
						}
					}
				} catch (Exception e) {
					logger.error("Error processing PersonalX509Certificate: "
							+ e.getMessage());
					throw new RuntimeException(e);
				}
			}
		}
		if(aX509Certificate == null){
			logger.info(" did not find "
					+ AM_API_CERT_ALIAS);
		}

		return aX509Certificate;
	}

	/**
	 * An empty collection becomes null, so callers need only a null check.
	 */
	private Collection getPersonalCertificateFromInterchange() {
		Collection personalCertificates = pse.getPersonalCertificates();
		if (personalCertificates == null || personalCertificates.size() == 0) {
			return null;
		}
		return personalCertificates;
	}

	private void deleteAMApiJavaKeyStore() {

		if (logger.isDebugEnabled()) {
			logger.debug(" entry");
		}

		File javaKeyStoreFile = new File(AM_API_KS_PATH);
		// A missing file is not an error; only a failed delete throws.
		if (javaKeyStoreFile.exists()) {
			if (!javaKeyStoreFile.delete()) {
				String msg = "Error deleting AM API Java Key Store: "
						+ AM_API_KS_PATH;
				logger.error(msg);
				throw new RuntimeException(msg);
			}
		}
	}

	private File getAMApiJavaKeyStoreFile() {
		File javaKeyStoreFile = new File(AM_API_KS_PATH);
		if (logger.isDebugEnabled()) {
			logger.debug(javaKeyStoreFile.getAbsolutePath() + " found="
					+ javaKeyStoreFile.exists());
		}
		// Returns null rather than a File when the keystore is absent; callers use that to choose
		// between creating and reusing it.
		if (javaKeyStoreFile.exists()) {
			return javaKeyStoreFile;
		}
		return null;
	}

	// extract the key pair from the existing java key store
	private void getKeyPairFromJavaKeyStore(File javaKeyStore) {

		if (logger.isDebugEnabled()) {
			logger.debug(" entry");
		}
		InputStream is = null;

		KeyStore keyStore = getAmApiKeyStoreInstance();
		try {
		    is = new FileInputStream(javaKeyStore);
		    keyStore.load(is, AM_API_KS_PASSWORD.toCharArray());
			Key key = keyStore.getKey(AM_API_CERT_ALIAS,
					AM_API_KS_PASSWORD.toCharArray());

			// If the alias is missing, getKey returns null, the instanceof check fails and
			// transientKeyPair is left unchanged; the key password is the store password.
			if (key instanceof PrivateKey) {
				// Get certificate of public key
				Certificate cert = keyStore.getCertificate(AM_API_CERT_ALIAS);
				// Get public key
				PublicKey publicKey = cert.getPublicKey();
				transientKeyPair = new KeyPair(publicKey, (PrivateKey) key);
				if (logger.isDebugEnabled()) {
					logger.debug(" transientKeyPair set from "
							+ javaKeyStore.getAbsolutePath() + " "
							+ AM_API_CERT_ALIAS);
				}
			}
		} catch (Exception e) {
			String msg = "Error getting KeyPair from AM API keystore: "
					+ e.getMessage();
			logger.error(msg);
			throw new RuntimeException(e);
		} finally {
				try {
					if(is != null){
						is.close();
					}
				} catch (IOException e) {
				}
			}
	}

	private KeyStore getAmApiKeyStoreInstance() {
		KeyStore keyStore = null;
		try {
			// Every local keystore operation goes through this JKS instance; an unavailable type
			// becomes a RuntimeException.
			keyStore = KeyStore.getInstance(AM_API_KS_TYPE);
		} catch (KeyStoreException e) {
            String msg = "KeyStoreException creating KeyStore Instance: "+ e.getMessage();
            logger.error(msg);
            throw new RuntimeException(e);
		}
		return keyStore;
	}
}
