/*
 * Runs the HTTPS SSO listener through one shared HttpsServerStarter, driven by the
 * "CnHttpsSsoServer" settings record and the certificate id stored on the "CnHttpsServer" record.
 * start resets the enabled flag, creates a disabled default record if none exists, and otherwise
 * initialises the server only when the record is enabled and the certificate resolves. It then
 * stores that outcome as the record's active flag. The server is started, and DMZ forwarding is
 * requested, only after a successful init. stop reads the same enabled flag, so it does nothing
 * unless the last start initialised the server.
 */
package com.elronor.clustercontroller.httpserver;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.persistence.util.PersistenceUtil;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class HttpsSsoService {

	private static final Logger logger = Logger.getLogger(HttpsSsoServiceStarter.class);

	private static HttpsSsoService instance;
	
	/**
	 * Static and created in getInstance rather than by a constructor, so isStarted, start and stop
	 * rely on getInstance having run first.
	 */
	private static HttpsServerStarter server;
	private boolean enabled = false;
	
	/**
	 * The first call creates both the instance and the server, and later calls reuse them.
	 */
	public static HttpsSsoService getInstance() {
		if (instance == null) {
			instance = new HttpsSsoService();
		} 
		if (server == null){
			server =  new HttpsServerStarter();
		}
		return instance;
	}

	public boolean isStarted() {
		return server.isStarted();
	}
	
	public void start() throws Exception {
		// Cleared first so that a skipped or failed start leaves stop as a no-op.
		this.enabled = false;
		CnHttpServerSettings settings = CnHttpServerSettingsManager.get("CnHttpsSsoServer");
		CnHttpServerSettings httpssettings = CnHttpServerSettingsManager.get("CnHttpsServer");
		// A new default row is stored disabled and inactive, and enabled stays false, so this
		// start returns at the check below without starting anything.
		if (settings == null) {
			//create a default entry in DB
			getEntityManager().getTransaction().begin();
			settings = new CnHttpServerSettings();
			settings.setName("CnHttpsSsoServer");
			settings.setLocalPort(CnHttpServerSettings.HTTPS_SSO_DEFAULT_PORT);
			settings.setEnabled(false);
			settings.setClientAuthentication(true);
			settings.setActive(false);
			settings.persist();
			getEntityManager().getTransaction().commit();
		} else {
			if (settings.isEnabled()) {
				// The certificate id is taken from the plain HTTPS record, not the SSO record.
				String certId =httpssettings.getCertId();
				//check certificate
				if (!StringUtil.isNullEmptyOrBlank(certId)) {
					try {
						checkCertificate(certId);
						// For example, port 9443, certificate id abc, client authentication on, no
						// SSL override and ciphers A and B give "port=9443 httpsCertId=abc
						// clientAuthentication=true isOverrideSSL=false  SSLCipherSuites=[A,B]".
						// With no ciphers, the string ends in a single trailing space.
						StringBuilder paramsBuilder = new StringBuilder();
						paramsBuilder.append("port=").append(settings.getLocalPort());
						paramsBuilder.append(" ").append("httpsCertId").append("=").append(certId);
						paramsBuilder.append(" ").append("clientAuthentication").append("=").append(settings
								.isClientAuthentication());
						paramsBuilder.append(" ").append("isOverrideSSL").append("=").append(settings.isOverrideSSL());
						paramsBuilder.append(" ");
						String[] sslCipherSuites = settings.getCiphersAsArray();
						if (sslCipherSuites.length > 0) {
							paramsBuilder.append(" ").append("SSLCipherSuites").append("=[");
							// Appends every cipher except the last with a trailing comma; the
							// length check above keeps length-1 a valid index.
							for (int i = 0; i < sslCipherSuites.length -1; i++) {
								paramsBuilder.append(sslCipherSuites[i]).append(",");
							}
							paramsBuilder.append(sslCipherSuites[sslCipherSuites.length -1]).append("]");
						}
					    server.init(paramsBuilder.toString());
					    enabled = true;
					} catch (CertificateManagementException e) {
						logger.info("SSO HTTPS certificate is not valid.");
					}
				} else {
					logger.info("SSO HTTPS certificate not found.");
				}
			}
			//set db value the service is not active if not enabled or if there is certificate/authentication issue
			getEntityManager().getTransaction().begin();
			settings.setActive(enabled);
			getEntityManager().getTransaction().commit();
			
		}
		if (!enabled) {
			return;
		}
		
		server.start();
		
		// A forwarding failure is only logged, and the server stays started.
		try {
			if (settings.isForwardingEnabled()) {
				DmzAgentFactory.getInstance().getAgent().requestForwarding(settings, 
						"External SSL connections to the UI may fail because could not set up DMZ port forwarding; "
						+ settings);
			}
		} catch (Exception e) {
			logger.error("Unable to request DMZ port forwarding for " + settings, e);
		}
	}
	
	public void stop() throws Exception {
		if (!enabled) {
			return;
		}
		CnHttpServerSettings settings = CnHttpServerSettingsManager.get("CnHttpsSsoServer");
		
		// A failure to cancel forwarding only logs a warning, so server.stop still runs.
		if (settings != null){
			try {
				if (settings.isForwardingEnabled()) {
					DmzAgentFactory.getInstance().getAgent().cancelForwarding(settings);
				}
			} catch (Exception e) {
				logger.warn("Unable to cancel DMZ port forwarding for " + settings, e);
			}
		}
		
		server.stop();
	}
	
	/**
	 * Verifies that the configured personal certificate can be found.
	 * 
	 * @param certificateId
	 * @throws CertificateManagementException if the certificate is not found
	 */
	private void checkCertificate(String certificateId) throws CertificateManagementException {

		CertificateId certId = CertificateId.getInstance(certificateId);
		PersonalX509Certificate cert = HttpsServerStarter.getPse().getPersonalCertificate(certId);
		if (null == cert) {
			throw new CertificateManagementException("Failed to locate the certificate configured in the database.");
		}
	}
	
	protected EntityManager getEntityManager() {
		return PersistenceUtil.currentEntityManager();
	}
}
