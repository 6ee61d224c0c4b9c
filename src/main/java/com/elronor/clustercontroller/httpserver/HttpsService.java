/*
 * Controls the UI HTTPS server through a lazily created singleton that holds a static
 * HttpsServerStarter. start reads the "CnHttpsServer" settings record; on first run it only
 * persists a disabled default. Otherwise, for an enabled record with a valid certificate, it
 * builds a parameter string, initializes and starts the starter, and requests DMZ forwarding. The
 * outcome is stored as the record's active flag. stop cancels forwarding and stops the starter
 * only if the last start enabled it.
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

/**
 * A server class that is the controller class for the HttpsServerStarter
 *
 */
public class HttpsService {

    private final static Logger logger = Logger.getLogger(
            HttpsServiceStarter.class);

    private static HttpsService instance;

    /**
     * Created by getInstance; isStarted and start use it directly, so getInstance must be called
     * first.
     */
    private static HttpsServerStarter server;

    /**
     * Set to true only after server.init succeeds in start; stop relies on it to skip an engine
     * that was never started.
     */
    private boolean enabled = false;

    public static HttpsService getInstance(){

        //Initialize the service starter
        if (instance == null) {
            instance = new HttpsService();
        }
        if (server == null) {
            server = new HttpsServerStarter();
        }
        return instance;
    }
    public boolean isStarted() {
        return server.isStarted();
    }
    /* Starts the ssl server*/
    public void start() throws Exception {

        // Reset on every start so that a failed certificate check leaves the service disabled.
        this.enabled = false;

        CnHttpServerSettings settings = CnHttpServerSettingsManager.get(
                "CnHttpsServer");

        // On first run a disabled default record is persisted and the server is not started; an
        // administrator must enable it and restart.
        if (settings == null) {
            getEntityManager().getTransaction().begin();

            settings = new CnHttpServerSettings();
            settings.setName("CnHttpsServer");
            settings.setLocalPort(CnHttpServerSettings.HTTPS_DEFAULT_PORT);
            settings.setEnabled(false);
            settings.setClientAuthentication(false);
            settings.setActive(false);
            settings.persist();

            getEntityManager().getTransaction().commit();
        } else {
            if (settings.isEnabled()) {

                String certId = settings.getCertId();

                // A blank certificate id only logs an error, and the service stays disabled.
                if (!StringUtil.isNullEmptyOrBlank(certId)) {
                    try {
                        checkCertificate(certId);

                        // For port 8443, certificate id "c1" and suites A and B, this builds
                        // "port=8443 httpsCertId=c1 clientAuthentication=false isOverrideSSL=false
                        // isSslDmzTerminated=false SSLCipherSuites=[A,B]".
                        StringBuilder params = new StringBuilder();
                        params.append("port=").append(settings.getLocalPort());
                        params.append(" ").append(HttpsServerStarter.HTTPS_CERT_ID)
                                .append("=").append(certId);
                        params.append(" ").append(HttpsServerStarter.CLIENT_AUTHENTICATION)
                                .append("=")
                                .append(settings.isClientAuthentication());
                        params.append(" ").append(HttpsServerStarter.IS_OVERRIDE)
                                .append("=")
                                .append(settings.isOverrideSSL());
                        // SSL is treated as DMZ-terminated only when forwarding and security
                        // termination are both enabled.
                        params.append(" ").append(HttpsServerStarter.IS_SSL_DMZ_TERMINATED)
                                .append("=")
                                .append(settings.isForwardingEnabled() &&
                                        settings.isSecurityTerminationEnabled());

                        String []sslCipherSuites = settings.getCiphersAsArray();

                        // Suites are appended only when there is at least one. The loop puts a
                        // comma after every suite but the last, and the last suite closes the
                        // bracket.
                        if (sslCipherSuites.length > 0) {
                            params.append(' ');
                            params.append(HttpsServerStarter.SSL_CIPHER_SUITES);
                            params.append("=[");
                            for (int i = 0;i < sslCipherSuites.length - 1;i++) {
                                params.append(sslCipherSuites[i]).append(",");
                            }
                            params.append(sslCipherSuites[
                                    sslCipherSuites.length - 1]).append("]");
                        }

                        //Initialize
                        server.init(params.toString());
                        enabled = true;

                    } catch (CertificateManagementException e) {
                        // Only checkCertificate throws this exception here; failures inside
                        // server.init propagate to the caller.
                        logger.error("UI HTTPS certificate is not valid. " +
                                " Connect via HTTP and configure the HTTPS " +
                                "certificate.  " +
                                "If HTTP is not functioning properly " +
                                "try enabling HTTP via startup.xml.  [" + e
                                + "]");
                    }
                } else {
                    logger.error("UI HTTPS certificate not found. " +
                            " Connect via HTTP and configure the HTTPS " +
                            "certificate.  " +
                            "If HTTP is not functioning properly " +
                            "try enabling HTTP via startup.xml.");
                }
            }

            // The active flag is written in its own transaction and records whether the starter
            // was initialized, including for disabled records.
            getEntityManager().getTransaction().begin();
            settings.setActive(enabled);
            getEntityManager().getTransaction().commit();
        }

        // A disabled, new or misconfigured record neither starts the server nor requests
        // forwarding.
        if (!enabled) {
            return;
        }
            //Start the service starter
        server.start();

        // Forwarding failures are only logged, so the HTTPS server stays up for local connections.
        try {
            if (settings.isForwardingEnabled()) {
                DmzAgentFactory.getInstance().getAgent().requestForwarding(
                        settings,
                        "External SSL connections to the UI may fail because " +
                        "could not set up DMZ port forwarding; " + settings);
            }
        } catch (Exception e) {
            logger.error("Unable to request DMZ port forwarding for " +
                    settings, e);
        }
    }
    /* Stops the server.
     */
    public void stop() throws Exception {
        if (!enabled) {
            return;
        }

        // The record is read again, so the forwarding decision uses the value stored at stop time.
        CnHttpServerSettings settings = CnHttpServerSettingsManager.get(
                "CnHttpsServer");

        if (settings != null) {
            try {
                if (settings.isForwardingEnabled()) {
                    DmzAgentFactory.getInstance().getAgent().cancelForwarding(
                            settings);
                }
            } catch (Exception e) {
                logger.warn("Unable to cancel DMZ port forwarding for " +
                        settings, e);
            }
        }

        server.stop();
    }
    /**
     * Verifies that the certificate specified in the params is valid.
     * @param certificateId Certificate ID.
     * @throws CertificateManagementException Thrown if the certificate
     *     is not found.
     */
    private void checkCertificate(String certificateId)
            throws CertificateManagementException {
        CertificateId certId = CertificateId.getInstance(certificateId);

        // Uses the same PSE as HttpsServerStarter, so a certificate that passes here is one
        // createServletEngine can load.
        PersonalX509Certificate cert =
                HttpsServerStarter.getPse().getPersonalCertificate(certId);

        // getPersonalCertificate can return null; this turns that case into the exception that
        // start catches and logs.
        if (null == cert) {
            throw new CertificateManagementException("Failed to locate the " +
                    "certificate configured in the database.");
        }
    }

    protected EntityManager getEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }
}
