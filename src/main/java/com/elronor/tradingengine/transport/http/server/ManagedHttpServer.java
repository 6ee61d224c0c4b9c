package com.elronor.tradingengine.transport.http.server;

import com.dalrolia.transport.http.server.HttpServletEngine;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.http.HttpsServerSettings;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.tradingengine.transport.server.ManagedServer;
import com.elronor.util.GINetUtil;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Concrete class that adapts the new transport HttpServletEngine to the Trading Engine.
 */
public class ManagedHttpServer extends ManagedServer {

    private static final String CLASS_NAME = "ManagedHttpServer";

    private static final Logger logger = Logger.getLogger(ManagedHttpServer.class.getName());

    private HttpServletEngine server;

    /**
     * Adapt the legacy configuration settings to the new model when initializing.
     *
     * @param aSettings the settings with which to configure the server
     * @return a boolean indicating whether or not the server was initialized
     * successfully
     */
    @Override
    protected boolean init(ServerSettings aSettings) {
        // Returns false without creating the engine if the base class rejects the settings or they
        // are not HTTP settings.
        if (!super.init(aSettings)) {
            return false;
        }
        if (!(aSettings instanceof HttpServerSettings)) {
            logger.error("Can only initialize " + CLASS_NAME + " with HttpServerSettings instance");
            return false;
        }
        try {
            // Any failure building the configuration, such as a certificate lookup, or creating
            // the engine is logged and reported as false.
            server = HttpServletEngine.createServer(getServerConfiguration((HttpServerSettings) aSettings));
            return true;
        } catch (Exception e) {
            logger.error("Error initializing " + this, e);
        }
        return false;
    }

    /**
     * Start the server for accepting requests.
     *
     * @return the status of whether or not the server was started successfully
     */
    @Override
    protected synchronized boolean start() {
        logger.info("Starting " + this);
        try {
            server.start();
        } catch (Exception e) {
            logger.error("Error starting " + this, e);
            return false;
        }
        if (logger.isDebugEnabled()) logger.debug("Started " + this);
        return true;
    }

    /**
     * Stop the server from accepting and processing more messages.
     *
     * @return the status of whether or not the server was stopped successfuly
     */
    @Override
    public synchronized boolean stop() {
        logger.info("Stopping " + this);
        try {
            server.stop();
        } catch (Exception e) {
            logger.error("Error stopping " + this, e);
            return false;
        }
        if (logger.isDebugEnabled()) logger.debug("Stopped " + this);
        return true;
    }

    /**
     * Maps the collaboration server settings onto the engine's settings; HTTPS parts are filled in
     * by createHttpServerSettings.
     */
    protected com.dalrolia.transport.http.server.HttpServerSettings getServerConfiguration(HttpServerSettings serverSettings) throws CertificateManagementException {
        // Collaboration settings
        com.dalrolia.transport.http.server.HttpServerSettings settings = createHttpServerSettings(serverSettings);
        settings.setTransportType(serverSettings.getServerType());
        settings.setBindAddress(GINetUtil.getInstance().getBindAddress());
        settings.setPort(serverSettings.getLocalPort());
        settings.setMaxLingerTimeMs(serverSettings.getMaxLingerTimeMs());
        // The read timeout is narrowed to int milliseconds.
        settings.setMaxReadTimeMs((int) serverSettings.getReadTimeout().toMilliseconds());
        settings.setMaxThreads(serverSettings.getMaxThreads());
        settings.setMinThreads(serverSettings.getMinThreads());
        // Resolved now against the current working directory, so the engine receives an absolute
        // path.
        settings.setConfigFile(new File(serverSettings.getConfigPath()).getAbsoluteFile());
        return settings;
    }

    private com.dalrolia.transport.http.server.HttpServerSettings createHttpServerSettings(HttpServerSettings aSettings) throws CertificateManagementException {
        // Plain HTTP settings get no certificate or SSL options.
        if (!(aSettings instanceof HttpsServerSettings)) {
            return new com.dalrolia.transport.http.server.HttpServerSettings();
        }
        // HTTPS uses the personal certificate; client authentication follows shouldAuthenticate,
        // and DMZ SSL termination applies only when both forwarding and security termination are
        // enabled.
        com.dalrolia.transport.http.server.HttpsServerSettings settings = new com.dalrolia.transport.http.server.HttpsServerSettings(getPersonalX509Cert());
        // Set up SSL client authentication.
        settings.setClientAuthenticated(shouldAuthenticate());
        // Set up DMZ SSL termination/forwarding.
        settings.setSslDmzTerminated(aSettings.isForwardingEnabled() && aSettings.isSecurityTerminationEnabled());
        // Set up SSL overrides.
        settings.setOverrideSSL(((HttpsServerSettings) aSettings).isOverrideSSL());
        // Custom cipher suites are applied only when the override is on and a list is given;
        // otherwise none are set here.
        if (((HttpsServerSettings) aSettings).getCiphersAsArray() != null &&
                ((HttpsServerSettings) aSettings).isOverrideSSL()) {
            settings.setSSLCiphersSuites(((HttpsServerSettings) aSettings).getCiphersAsArray());
        }
        return settings;
    }

}
