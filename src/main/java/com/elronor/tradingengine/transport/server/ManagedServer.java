package com.elronor.tradingengine.transport.server;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.persistence.DataStoreIdentity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * ManagedServer is the base class for ManagedEmailServer and generic
 * message transport servers. A managed server associates with one or
 * more ServerExchangePoints, each of which must have identical settings.
 * A managed server is started when a server exchange is associated with it;
 * it is stopped when all of its exchanges are removed.
 */
public abstract class ManagedServer {

    /** The Constant CLASS_NAME. */
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "ManagedServer";

    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(ManagedServer.class);

    /** The settings copy. */
    private ServerSettings settingsCopy;

    /** The exchanges. */
    private Set<DataStoreIdentity> exchanges = new HashSet<DataStoreIdentity>();

    /**
     * Initializes the settings for this managed server by saving a copy of
     * the server exchange point settings.
     * 
     * @param settings
     *            the settings object to be used to configure the server
     * @return true, if successful
     */
    protected boolean init(final ServerSettings settings) {

        // Null settings throw an exception, whereas a failed copy only logs the error and returns
        // false.
        if (settings == null) {

            throw new IllegalArgumentException("Cannot initialize ManagedServer with null ServerSettings");
        }

        try {

            // Keep a private copy of the settings extracted from the database.

            settingsCopy = (ServerSettings) settings.copy();
            return true;
        }
        catch (Exception e) {

            logger.error("Error initializing " + this, e);
            return false;
        }
    }

    /**
     * get a copy of the ServerSettings Object for this managed server.
     * 
     */
    protected ServerSettings getSettingsCopy() {

        // Null before a successful init and after the last exchange is stopped.
        return settingsCopy;
    }

    /**
     * start a managed server represented by this instance if the server is
     * already running, this method has no effect except to add the exchange to
     * the list of exchanges associated with this instance
     * 
     * @param exchange
     *            the exchange associated with this managed server
     * @param settings
     *            the settings to use to configure the server
     * @return true if server was started successfully
     */
    public synchronized boolean start(final ServerExchangePoint exchange, final ServerSettings settings) {

        final DataStoreIdentity exchangeId = exchange.getIdentity();

        // The exchange is added before any start attempt so that a failure can drop just this
        // exchange at the end. add() ignores an id that is already present.
        add(exchangeId);

        boolean success = true;
        // A null settingsCopy means the server is not running: either init or the first start never
        // succeeded, or the last exchange was stopped.
        if (settingsCopy == null) {

            if (init(settings)) {

                if (!startServer()) {

                    success = false;
                    settingsCopy = null;
                }
            }
            else {

                success = false;
            }
        }
        else if (settingsCopy.equals(settings)) {

            if (logger.isDebugEnabled()) {

                logger.debug("No need to restart server because settings have not changed: " + this);
            }
            return true;
        }
        else {

            logger.info("Server settings changed; restarting");
            // The old server must be stopped before init replaces settingsCopy, because stopServer
            // reads settingsCopy to cancel the port forwarding that was set up for the old
            // settings.
            stopServer();
            if (init(settings)) {

                if (!startServer()) {

                    success = false;
                }
            }
            else {

                success = false;
            }
        }

        if (!success) {

            // Only this exchange is dropped on failure. Other exchanges already associated stay in
            // the set.
            remove(exchangeId);
        }
        return success;
    }

    /**
     * Stop the managed server. If this is the last exchange in the exchange
     * collection, stop the server. Return the object identity of the server
     * settings associated with the stopped exchange; return null if the stop
     * had no effect for some reason.
     * 
     * @param exchangeId
     *            the exchange id
     * @return the server settings id
     */
    public synchronized ServerSettingsId stop(final DataStoreIdentity exchangeId) {

        // Returns null for an id this server does not hold, so ServerManager can keep looking at
        // other servers.
        if (exchanges.contains(exchangeId)) {

            final boolean wasLast = remove(exchangeId);

            if (wasLast) {

                if (logger.isDebugEnabled()) {

                    logger.debug("Last exchange removed; stopping " + this);
                }
                // stopServer runs before settingsCopy is cleared, because it needs settingsCopy to
                // cancel forwarding. The id is read before the field is set to null.
                stopServer();

                final ServerSettingsId settingsId = settingsCopy.getId();
                // Resetting to null marks the server as not started, so the next start() runs init
                // again.
                settingsCopy = null;

                return settingsId;
            }
        }
        return null;
    }

    /**
     * Get the exchange ids for all exchanges associated with this server.
     * 
     * @return the exchanges
     */
    public synchronized Collection<DataStoreIdentity> getExchanges() {

        return exchanges;
    }

    /**
     * Add an exchange id to the list of exchanges associated with this server.
     * 
     * @param exchangeId
     *            the exchange id
     */
    protected void add(final DataStoreIdentity exchangeId) {

        if (exchanges.contains(exchangeId)) {

            if (logger.isDebugEnabled()) {

                logger.debug("Exchange with id=" + exchangeId + " is already associated with " + this
                        + "; exchanges.size()=" + exchanges.size());
            }
            return;
        }

        exchanges.add(exchangeId);

        if (logger.isDebugEnabled()) {

            logger.debug("Added exchange with id=" + exchangeId + " to " + this + "; exchanges.size()="
                    + exchanges.size());
        }
    }

    /**
     * Remove an exchange id from the list of exchanges associated with this
     * server. Return true if this was the last exchange in the collection.
     * 
     * @param exchangeId
     *            the exchange id
     * @return true, if successful
     */
    protected boolean remove(final DataStoreIdentity exchangeId) {

        exchanges.remove(exchangeId);

        if (logger.isDebugEnabled()) {

            logger.debug("Removed exchange with id=" + exchangeId + " from " + this + "; exchanges.size()="
                    + exchanges.size());
        }

        // Also returns true when the id was not present and the set was already empty.
        return exchanges.isEmpty();
    }

    /**
     * abstract method to actually start the server.
     * 
     * @return true if server started successfully false otherwise
     */
    protected abstract boolean start();

    /**
     * abstract method to actually stop the server.
     * 
     * @return true if server stopped successfully false otherwise
     */
    public abstract boolean stop();

    /**
     * check to see if we should authenticate with a public cert / password.
     * 
     * @return true if we should authenticate with a public cert / password
     */
    protected boolean shouldAuthenticate() {

        // The assert only runs with assertions enabled. Without it, a null settingsCopy fails with
        // NullPointerException on the next line.
        assert settingsCopy != null;

        final Credentials credentials = settingsCopy.getCredentials();
        if (credentials == null) {

            return false;
        }

        final X509CertificateCredentials x509Credentials = credentials.getX509CertificateCredentials();
        // Authentication requires both the credentials and the X.509 credentials to be present,
        // and the X.509 credentials to report shouldAuthenticate.
        return ((x509Credentials != null) && x509Credentials.shouldAuthenticate());
    }

    /**
     * get the personal certificate this managed server will be using if it is
     * referenced by ExchangePointSettings
     * 
     * @return the personal x509 cert
     */
    protected PersonalX509Certificate getPersonalX509Cert() {

        PersonalX509Certificate personalCert = null;

        final Credentials credentials = settingsCopy.getCredentials();
        if (credentials != null) {

            final X509CertificateCredentials x509Credentials = credentials.getX509CertificateCredentials();
            if (x509Credentials != null) {

                try {

                    personalCert = x509Credentials.getPersonalCertificate();
                }
                catch (final CertificateManagementException e) {

                    logger.error("Error getting personal certificate from exchange point settings: " + e, e);
                    // A lookup failure returns null, exactly as when no certificate is configured.
                    // Only the error log tells the two cases apart.
                    return null;
                }
            }
        }

        if ((personalCert == null) && logger.isDebugEnabled()) {

            logger.debug("No PersonalX509Certificate; " + settingsCopy);
        }

        return personalCert;
    }

    /**
     * get the database identity, in external form, of the personal certificate
     * this managed server will be using if it is referenced by
     * ExchangePointSettings
     * 
     * @return the external form of the personal x509 cert id, or null
     */
    protected String getPersonalX509CertId() {

        final PersonalX509Certificate personalCert = getPersonalX509Cert();
        if (personalCert == null) {

            return null;
        }

        // A certificate with no data store identity yields null, which the caller sees the same as
        // no certificate.
        final DataStoreIdentity personalCertId = DataStoreIdentity.getDataStoreIdentity(personalCert);
        if (personalCertId == null) {

            logger.error("Error getting database object identity for certificate: " + personalCert);
            return null;
        }

        return personalCertId.toExternalForm();
    }

    /**
     * toString.
     * 
     * @return the string
     * @see java.lang.Object#toString()
     */
    @Override
    public synchronized String toString() {

        // Before the first successful start, and after the last exchange is stopped, settingsCopy
        // is null and a fixed text is returned.
        if (settingsCopy == null) {

            return "ManagedServer (not started)";
        }

        final StringBuilder sb = new StringBuilder(settingsCopy.getServerType());
        sb.append(" ");
        sb.append(settingsCopy.getLocalHostAndPort());

        return sb.toString();
    }

    /**
     * Start the server and, if it started, request port-forwarding for it
     * if the ManagedServer settings dictate it.
     * 
     * @return true if the server started successfully, false otherwise.
     */
    private boolean startServer() {
        // Forwarding is requested only after start() succeeds. A forwarding failure is logged and
        // does not change the returned result.
        boolean success = start();
        if (success) {
            // Set a NAT rule so that a client can connect from outside the
            // firewall
            try {
                if (settingsCopy.isForwardingEnabled()) {
                    DmzAgentFactory.getInstance().getAgent()
                            .requestForwarding(settingsCopy,
                                    "External connections to server may fail because could not set up DMZ port forwarding; " + this);
                }
            } catch (Exception e) {
                logger.error("Unable to request DMZ port forwarding for " + this, e);
            }
        }
        return success;
    }

    /**
     * Cancel port-forwarding for this server if the ManagedServer settings
     * dictate it, then stop the server.
     * 
     * @return true if the server stopped successfully, false otherwise.
     */
    private boolean stopServer() {

        try {
            // A failure to cancel forwarding is only logged as a warning, and stop() is still
            // called.
            if ( settingsCopy.isForwardingEnabled()) {
                DmzAgentFactory.getInstance().getAgent().cancelForwarding(settingsCopy);
            }
        } catch (Exception e) {
            logger.warn("Unable to cancel DMZ port forwarding for " + settingsCopy, e);
        }
        return stop() ;
    }

}
