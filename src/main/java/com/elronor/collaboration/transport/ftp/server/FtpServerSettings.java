/*
 * Stores the settings of an FTP server session as an abstract persistent entity whose own columns
 * sit in a table joined to the base settings table. Getters fill in defaults when a stored value
 * is blank or out of range, and most setters normalise the same way, then record the change with
 * addChange. Setting the namespace also reselects the keystore (PSE). Static helpers query
 * settings by namespace and gather certificate ids. getSecurityTerminationParams builds clear-text
 * or TLS parameters from the certificate, keystores and cipher suites. All persistent fields are
 * read and written through pcGet/pcSet helpers, so an attached OpenJPA StateManager sees each
 * access.
 */
package com.elronor.collaboration.transport.ftp.server;

import com.dalrolia.dmznode.FtpTerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GINetUtil;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.UserException;

/**
 * This class contains attributes for FTP server session settings.
 */
@Entity
@Table(name = "FtpServerSettings")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy=InheritanceType.JOINED)
public abstract class FtpServerSettings
        extends ServerSettings
        implements CipherSuiteConfigurable, PersistenceCapable, Externalizable {
    /**
     * Shared by the static query helpers and the instance methods; debug messages are guarded by
     * isDebugEnabled so their string building is skipped when debug logging is off.
     */
    private static final Logger logger =
            Logger.getLogger(FtpServerSettings.class);

    // Prefix which is followed by the namespace to determine
    // the name of the FTP server keystore.
    public static final String PSE_FRIENDLY_NAME_PREFIX = "_HaboobFtpServer_";

    // XML attributes, element names.
    public static final String ATTR_NAMESPACE = "namespace";

    /**
     * readExternal and writeExternal below define the stream layout; this id must match between
     * writer and reader for the class to be accepted.
     */
    private static final long serialVersionUID = 8366969520708716476L;

    /**
     * May stay null or blank in storage; getRemoteHost then answers with the long network name
     * instead.
     */
    @Column(name = "RemoteHost")
    public String remoteHost;

    /**
     * The declared default 4021 equals what getDefaultPort returns outside the integration
     * namespace; values below 1 are replaced by getDefaultPort both on read and on write.
     */
    @Column(name = "RemotePort")
    public int remotePort = 4021;

    /**
     * Chooses the keystore in initPse and the default port in getDefaultPort; getAllSettings
     * filters on this column.
     */
    @Column(name = "Namespace")
    public String namespace = "trading";

    /**
     * Stored without a range check: setMaxConnections accepts any int, zero and negatives
     * included.
     */
    @Column(name = "MaxConnections")
    public int maxConnections = 500;

    /**
     * Text of ports and port ranges; "0" is the default, and isBadPassivePorts treats "0" as
     * unusable once forwarding is enabled.
     */
    @Column(name = "PassivePorts")
    public String passivePorts = "0";

    /**
     * May stay null in storage; getPassiveRemoteHost falls back to the remote host, while
     * getPassiveRemoteHostUi shows null as an empty string.
     */
    @Column(name = "PassiveRemoteHost")
    public String passiveRemoteHost;

    /**
     * Passed into the TLS termination parameters and compared in equals; setImplicitSSL writes it
     * without calling addChange.
     */
    @Column(name = "ImplicitSSL")
    public boolean implicitSSL = false;
    
    /**
     * Backs the CipherSuiteConfigurable override flag; when true, getSecurityTerminationParams
     * limits the session to the names in cipherSuites.
     */
    @Column(name = "OverrideSSL")
    public boolean overrideSSL;
    
    /**
     * Copied, compared, hashed and streamed here, but read by no other logic in this class.
     */
    @Column(name = "OnlyPassiveMode")
    public boolean onlyPassiveMode;
    
    /**
     * List order is persisted through the Sequence column of the join table and the list is loaded
     * lazily. Only PERSIST cascades, so removing an entry removes its link row, not the cipher
     * suite entity.
     */
    @JoinTable(name="SelectedCipherSuites",
        joinColumns=@JoinColumn(name="ServerOID"),
        inverseJoinColumns=@JoinColumn(name = "SSLCipherOID"))
    @OneToMany(cascade={CascadeType.PERSIST}, fetch=FetchType.LAZY)
    @OrderColumn(name = "Sequence")
    public List<RestrictedAvailableCipherSuite> cipherSuites =
        new ArrayList<RestrictedAvailableCipherSuite>();    

    //***********************************************************************
    // Initialize data
    //***********************************************************************

    /**
     * Initializes instance data.
     */
    protected void initInstance() {
        // Credentials and the PSE for the current namespace are initialised here; the PSE is
        // reassigned when the namespace is set.
        initCredentials();
        // initPse reads the current namespace, "trading" by field default on a new instance, and
        // only logs if no keystore can be found or created.
        initPse();
    }

    /**
     * Returns all FtpServerSettings objects from the given namespace.
     *
     * @param   namespace  Name of the namespace, null means all.
     *
     * @return  A {@link List} of all FtpServerSettings objects
     *     in the database, belonging to the given namespace.
     *
     * @throws  FtpServerException
     */
    public static List<FtpServerSettings> getAllSettings(String namespace)
            throws
            FtpServerException {
        // The namespace is quoted in the message so an empty string stays visible; null prints as
        // <all>.
        if (logger.isDebugEnabled()) {
            logger.debug(
                    "Querying FtpServerSettings from namespace " +
                    (namespace == null? "<all>" : ("\"" + namespace + "\"")));
        }

        try {
            // The entity manager is obtained from PersistenceUtil rather than created here, so
            // nothing is opened or closed in this method.
            final EntityManager dsm = PersistenceUtil.currentEntityManager();
            // FtpServerSettings is abstract, so every object this query returns is an instance of
            // a concrete subclass.
            final LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm,
				FtpServerSettings.class);

            // A null namespace adds no condition, so rows from every namespace are returned.
            if (namespace != null) {
                query.appendEQ("namespace", namespace);
            }

            return query.execute();
        }
        catch (Throwable t) {
            // Any Throwable from the lookup, query or execution, Errors included, is wrapped with
            // the cause kept, so callers handle only FtpServerException.
            throw new FtpServerException(
                    "Error querying FtpServerSettings from namespace " +
                    (namespace == null? "<all>" : ("\"" + namespace + "\"")), t);
        }
    }

    /**
     * @return A list of X509 server certificate IDs for all SSL-enabled
     *     FTP server sessions in the trading namespace.
     *
     * @throws  FtpServerException
     */
    public static List<CertificateId> getAllTradingCertificateIds()
            throws
            FtpServerException {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting server cert IDs for all SSL-enabled " +
                "FTP servers in the trading namespace");
        }

        final ArrayList<CertificateId> certIds = new ArrayList<CertificateId>();
        // The namespace is fixed; settings in any other namespace, integration included, are never
        // part of the result.
        final List<FtpServerSettings> settingsList =
                getAllSettings("trading");

        for (FtpServerSettings settings : settingsList) {
            final CertificateId certId = settings.getCertificateId();

            // The only test is a non-null certificate id. Example: three trading settings, one
            // without a certificate, give a list of two ids.
            if (certId != null) {
                certIds.add(certId);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Number of FTP server certs found: " + certIds.size());
        }

        return certIds;
    }

    //***********************************************************************
    // Accessors
    //***********************************************************************

    /**
     * @return  FTP server host name; the long network name if none is set.
     */
    public String getRemoteHost() {
        // Blank counts as unset too: a stored "  " makes the method return the long network name,
        // not the spaces.
        if (StringUtil.isNullEmptyOrBlank(pcGetremoteHost(this))) {
          return GINetUtil.getInstance().getLongNetworkName();
        }
        return pcGetremoteHost(this);
    }

    /**
     * Sets FTP server host name.
     *
     * @param   remoteHost  FTP server host name. Null or empty means long
     *     network name.
     */
    public void setRemoteHost(String remoteHost) {
        // The fallback is resolved when the value is set, so the concrete network name is stored
        // and that same value is passed to addChange.
        if (StringUtil.isNullEmptyOrBlank(remoteHost)) {
            remoteHost = GINetUtil.getInstance().getLongNetworkName();
        }
        pcSetremoteHost(this, remoteHost);
        addChange("SetRemoteHost", remoteHost);
    }

    /**
     * @return  FTP server port number.
     */
    @Override
    public int getRemotePort() {
        // Zero or negative stored ports map to getDefaultPort, which depends on the namespace: 0
        // reads back as 5021 in integration and 4021 elsewhere.
        if (pcGetremotePort(this) < 1) {
          return getDefaultPort();
        }
        return pcGetremotePort(this);
    }

    /**
     * Sets FTP server port number.
     *
     * @param   remotePort  FTP server port number. If less than 1, then use
     *     default.
     */
    @Override
    public void setRemotePort(int remotePort) {
        // The default comes from the namespace current at this call. Example: setRemotePort(0) in
        // integration stores 5021, and a later setNamespace does not change it.
        if (remotePort < 1) {
            remotePort = getDefaultPort();
        }
        pcSetremotePort(this, remotePort);
        addChange("SetRemotePort", remotePort);
    }

    /**
     * @return Namespace
     */
    public String getNamespace() {
        return pcGetnamespace(this);
    }

    /**
     * Sets the namespace.
     *
     * @param namespace namespace
     */
    public void setNamespace(String namespace) {
        pcSetnamespace(this, namespace);
        // Must run after the field is written, because initPse looks the keystore up from the
        // stored namespace; swapping the two lines would select the keystore of the old namespace.
        initPse();
        addChange("SetNamespace", namespace);
    }

    /**
     * When lookup and creation both fail, the previous PSE id stays in place and the failure is
     * only logged, so callers of setNamespace are not told.
     */
    private void initPse() {
        final PSE pse = getPse(pcGetnamespace(this));
        if (pse == null) {
            logger.error("Error setting FTP server PSE; namespace=" + pcGetnamespace(this));
        }
        else {
            // Only the keystore id is kept on the settings, not the PSE object.
            setPSE(pse.getId());
        }
    }

    /**
     * Finds the keystore by friendly name and creates it when absent; every failure ends in a
     * logged error and a null result, so callers have to check for null. The integration test
     * ignores case, while getDefaultPort compares exactly.
     */
    private static PSE getPse(String namespace) {
        // The FTP server keystore is unique to the namespace.
        // The integration namespace uses the trusted certificate keystore
        // instead.
        final String pseFriendlyName = namespace.equalsIgnoreCase("integration")
                ? "_HaboobTrustedCertificate_Integration"
                : PSE_FRIENDLY_NAME_PREFIX + namespace;
        PSE pse;
        try {
            // A lookup that throws returns null at once; creation is tried only when the lookup
            // succeeds but finds nothing.
            pse = PSE.getInstanceNamed(pseFriendlyName);
        }
        catch(Exception e) {
            logger.error(
                    "Error looking up FTP server PSE with friendly name=" +
                    pseFriendlyName, e);
            return null;
        }
        if (pse == null) {
            // Create the keystore if it does not exist.
            try {
                // Creation uses the same friendly name, so the next lookup will find this
                // keystore.
                pse = PSE.getInstance(pseFriendlyName);
            } catch (Exception e) {
                logger.error(
                    "Unable to create FTP server PSE with friendly name=" +
                    pseFriendlyName, e);
                return null;
            }
        }
        return pse;
    }


    /**
     * Used for the trading keystore id in the termination parameters whatever the namespace of the
     * settings; may return null like getPse.
     */
    public static PSE getTradingPse() {
        return getPse("trading");
    }

    /**
     * @return  FTP maxConnections.
     */
    public int getMaxConnections() {
        return pcGetmaxConnections(this);
    }

    /**
     * Set FTP maximum connections
     *
     * @param   maxConnections  maximum number of connections.
     */
    public void setMaxConnections(int maxConnections) {
        // No range check; the value is stored and recorded as given.
        pcSetmaxConnections(this, maxConnections);
        addChange("SetMaxConnections", maxConnections);
    }

    /**
     * @return  FTP passivePorts. Null or empty string means default.
     */
    public String getPassivePorts() {
        // Null and blank both read back as "0", so this getter never returns null and callers such
        // as isBadPassivePorts can trim its result.
        if (StringUtil.isNullEmptyOrBlank(pcGetpassivePorts(this))) {
            // Default is 0.
            return "0";
        }
        return pcGetpassivePorts(this);
    }

    /**
     * Set FTP passive ports.
     *
     * @param   passivePorts  passive ports. Null or empty string means
     *     default (0).
     *
     *
     * @throws  FtpServerException
     */
    public void setPassivePorts(String passivePorts)
            throws
            FtpServerException {
        // Blank input is turned into "0" before validation, because isValidPassivePorts rejects
        // blank strings.
        if (StringUtil.isNullEmptyOrBlank(passivePorts)) {
            // Default is 0.
            passivePorts = "0";
        }
        // The ports value must be a comma-separated list which can include ranges
        if (!isValidPassivePorts(passivePorts)) {
            // On failure nothing is stored or recorded, so the previous value stays in place.
            throw new FtpServerException("Passive ports string must be a " +
                "comma-separated list of ports that can include ranges, " +
                "e.g. 50000,500001,50005-50010,50000-");
        }

        pcSetpassivePorts(this, passivePorts);
        addChange("SetPassivePorts", passivePorts);
    }

    /**
     * Checks only the characters, not ports or ranges: "50000,50005-50010" passes, "21a" fails,
     * and null or blank fails.
     */
    public static boolean isValidPassivePorts(String passivePortsStr) {
        // Only digits, spaces, commas and hyphens are allowed.
        return !StringUtil.isNullEmptyOrBlank(passivePortsStr)
                  && passivePortsStr.matches("[\\d ,-]*");
    }

    /**
     * @return  FTP passive remote host; the remote host if none is set.
     */
    public String getPassiveRemoteHost() {
        // Falls back through getRemoteHost, so with both hosts unset the passive host is the long
        // network name.
        if (StringUtil.isNullEmptyOrBlank(pcGetpassiveRemoteHost(this))) {
          return getRemoteHost();
        }
        return pcGetpassiveRemoteHost(this);
    }

    /**
     * @return  FTP passive remote host value to be displayed to the user.
     * Returns "" if the value is null.
     */
    public String getPassiveRemoteHostUi() {
        // Reads the raw field, so the fallbacks of getPassiveRemoteHost are not applied; a blank
        // stored value is returned unchanged.
        return pcGetpassiveRemoteHost(this) == null ? "" : pcGetpassiveRemoteHost(this);
    }

    /**
     * Set FTP passive remote host name. Null or empty means the remote host.
     *
     * @param passiveRemoteHost remote host name
     */
    public void setPassiveRemoteHost(String passiveRemoteHost) {
        // The fallback host is stored when set, so a later setRemoteHost does not change the
        // passive host.
        if (StringUtil.isNullEmptyOrBlank(passiveRemoteHost)) {
            passiveRemoteHost = getRemoteHost();
        }
        pcSetpassiveRemoteHost(this, passiveRemoteHost);
        addChange("SetPassiveRemoteHost", passiveRemoteHost);
    }

    /**
     * Sets the authentication mode. If authenticate is true, then client
     * access requires authentication.
     *
     * @param authenticate  boolean
     */
    public void setAuthenticate(boolean authenticate) {
        // Writes through to the X509 credentials held by the base settings; no addChange is
        // recorded for this flag.
        getCredentials().getX509CertificateCredentials().setAuthenticate(
            authenticate);
    }

    /**
     * @return boolean
     */
    public boolean shouldAuthenticate() {
        // Null credentials mean no authentication rather than an exception.
        return getCredentials() != null &&
            getCredentials().getX509CertificateCredentials().
            shouldAuthenticate();
    }

    /**
     * True only when forwarding is on and the passive ports are "0" after trimming. Example:
     * forwarding on and " 0 " stored gives true; "50000-50010" gives false.
     */
    public boolean isBadPassivePorts() {
        final boolean need =
                isForwardingEnabled() && getPassivePorts().trim().equals("0");
               
        if (need && logger.isDebugEnabled()) {
            logger.debug("Since port forwarding is enabled, passive ports must "
                + "be explicitly specified (cannot be 0); " + this);
        }

        return need;
    }

    /**
     * @return Is connection settings complete.
     */
    @Override
    public boolean isComplete() {
        // Every condition must hold, so settings with forwarding enabled and passive ports "0" are
        // reported incomplete even when all else is set.
        return super.isComplete()
                && hasRootCertificates()
                && !StringUtil.isNullEmptyOrBlank(pcGetnamespace(this))
                && !isBadPassivePorts();
    }

    /**
     * @return  Name used to check if settings is global.
     */
    @Override
    protected String getGlobalName() {
        return null;
    }

    //**************************************************************************
    // Interface method implementations
    //**************************************************************************

    // Interface CipherSuiteConfigurable ***

    /**
     * When <code>true</code>, session uses only ciphers in the list of
     * configured ciphers, as opposed to any cipher in the system library.
     *
     * @param override    <code>true</code> use restricted ciphers,
     *                    <code>false</code> use system library ciphers
     */
    @Override
    public void setOverrideCipherSuites(final boolean override) {
        // Writes the overrideSSL column directly, without addChange; isOverrideCipherSuites reads
        // the same flag back.
        pcSetoverrideSSL(this, override);
    }

    /**
     * @return
     *      <code>true</code> if connection is using list of resricted ciphers
     *      <code>false</code> otherwise.
     */
    @Override
    public boolean isOverrideCipherSuites() {
        return isOverrideSSL();
    }

    /**
     * @return
     *      <code>true</code> if connection is using list of resricted ciphers
     *      <code>false</code> otherwise.
     */
    public boolean isOverrideSSL() {
        return pcGetoverrideSSL(this);
    }  
    
    /**
     * Set if connection supports passive mode only.
     */
    public void setOnlyPassiveMode(boolean onlyPassiveMode) {
        pcSetonlyPassiveMode(this, onlyPassiveMode);
    }
    
    /**
     * @return
     *     Is connection supports passive mode only.
     */
    public boolean isOnlyPassiveMode() {
        return pcGetonlyPassiveMode(this);
    }

    /**
     * Get the list of restricted cipher suites for this connection.
     *
     * @return
     *      <code>List[RestrictedAvailableCipherSuite]</code>
     */
    public List<RestrictedAvailableCipherSuite> getCipherSuites() {
        // Returns the field's list object itself, so a caller's edits change this entity's cipher
        // list.
        return pcGetcipherSuites(this);
    }

    /**
     * Get the list of restricted cipher suite names for this connection as
     * array of strings.
     *
     * @return
     *      <code>Array[String]</code>
     */
    public String[] getCiphersAsArray() {
        // Follows the stored Sequence order and skips null entries. Example: [A, null, B] yields
        // the names of A and B.
        List<CipherSuite> cipherSuites = pcGetcipherSuites(this);

        ArrayList<String> restrictedCipherSuites =
                new ArrayList<String>();

        for (CipherSuite restrictedAvailableCipherSuite : cipherSuites) {
            if (restrictedAvailableCipherSuite != null) {
                restrictedCipherSuites.add(
                        restrictedAvailableCipherSuite.getCipherSuitesName());
            }
        }

        return restrictedCipherSuites.toArray(
                new String[restrictedCipherSuites.size()]);
    }

    /**
     * Adds a cipher suite to the list.
     *
     * @param suite the cipher to add
     */
    @Override
    public boolean addCipherSuite(CipherSuite suite) {
        // Only RestrictedAvailableCipherSuite objects are accepted: any other CipherSuite type
        // makes the cast throw ClassCastException. Duplicates are not checked, so one suite can be
        // listed twice.
        if (suite == null) {
            throw new IllegalArgumentException(
                    "The Cipher cannot be null");
        }

        return pcGetcipherSuites(this).add((RestrictedAvailableCipherSuite) suite);
    }

    /**
     * Removes a cipher suite from the list.
     *
     * @param suite the cipher to remove
     */
    @Override
    public boolean removeCipherSuite(CipherSuite suite) {
        // Removes the first entry equal to suite and returns false when none is present.
        return pcGetcipherSuites(this).remove(suite);
    }

    /**
     * Clears the List of cipher suites.
     */
    @Override
    public void clearCipherSuites() {
        // Empties the list; with only PERSIST cascading, the cipher suite entities themselves
        // remain.
        pcGetcipherSuites(this).clear();
    }

    //***********************************************************************
    // Base class method overriding
    //***********************************************************************

    /**
     * Copys data to a new object.
     *
     * @param   destination  Object to copy data to.
     */
    @Override
    public void copyInto(Object destination) {
        // A null destination is ignored. The base class copies its fields first; a destination
        // that is not FtpServerSettings makes the cast below throw.
        if (destination == null) {
            return;
        }
        super.copyInto(destination);

        FtpServerSettings theCopy = (FtpServerSettings)destination;
        // Values go through pcSet so the destination's state manager, if any, tracks each write;
        // no addChange is made, and copying the namespace does not call initPse.
        pcSetremoteHost(theCopy, pcGetremoteHost(this));
        pcSetremotePort(theCopy, pcGetremotePort(this));
        pcSetmaxConnections(theCopy, pcGetmaxConnections(this));
        pcSetpassivePorts(theCopy, pcGetpassivePorts(this));
        pcSetpassiveRemoteHost(theCopy, pcGetpassiveRemoteHost(this));
        pcSetnamespace(theCopy, pcGetnamespace(this));
        pcSetoverrideSSL(theCopy, pcGetoverrideSSL(this));
        pcSetonlyPassiveMode(theCopy, pcGetonlyPassiveMode(this));
        
        // Each suite is duplicated with copy(), so the two settings share no suite objects; copies
        // are appended to whatever the destination list already holds.
        if (pcGetcipherSuites(this) != null) {
            for (RestrictedAvailableCipherSuite ciphers : (List<RestrictedAvailableCipherSuite>) pcGetcipherSuites(this)) {
                pcGetcipherSuites(theCopy).add(
                        (RestrictedAvailableCipherSuite) ciphers.copy());
            }
        }
        pcSetimplicitSSL(theCopy, pcGetimplicitSSL(this));
    }

    /**
     * @return  String representation of object.
     */
    @Override
    public String toString() {
        // Uses the getters, so defaults are shown instead of raw fields: an unset host prints the
        // long network name and port 0 prints the default port. Cipher suites and the override and
        // passive-only flags are left out.
        final StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", remote host:port=");
        sb.append(getRemoteHost());
        sb.append(":");
        sb.append(getRemotePort());
        sb.append(", namespace=");
        sb.append(getNamespace());
        sb.append(", passivePorts=");
        sb.append(getPassivePorts());
        sb.append(", passiveRemoteHost=");
        sb.append(getPassiveRemoteHost());
        sb.append(", maxConnections=");
        sb.append(getMaxConnections());
        sb.append(", implicitSSL=");
        sb.append(isImplicitSSL());
        return sb.toString();
    }

    /**
     * Gets the default FTP port.
     * @return port number
     */
    @Override
    public int getDefaultPort() {
        // Exact, case-sensitive match: "integration" gives 5021, any other value, null included,
        // gives 4021.
        return "integration".equals(pcGetnamespace(this))
                ? 5021
                : 4021;
    }

    /**
     * Requires the same runtime class, so two different subclasses are never equal. Raw fields are
     * compared, not defaulted getter values, so a stored port 0 and a stored 4021 differ.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final FtpServerSettings that = (FtpServerSettings) o;

        if (pcGetimplicitSSL(this) != pcGetimplicitSSL(that)) {
            return false;
        }
        if (pcGetmaxConnections(this) != pcGetmaxConnections(that)) {
            return false;
        }
        if (pcGetremotePort(this) != pcGetremotePort(that)) {
            return false;
        }
        if (pcGetnamespace(this) != null ? !pcGetnamespace(this).equals(pcGetnamespace(that)) :
                pcGetnamespace(that) != null) {
            return false;
        }
        if (pcGetpassivePorts(this) != null ? !pcGetpassivePorts(this).equals(pcGetpassivePorts(that)) :
                pcGetpassivePorts(that) != null) {
            return false;
        }
        if (pcGetpassiveRemoteHost(this) != null ? !pcGetpassiveRemoteHost(this).equals(
                pcGetpassiveRemoteHost(that)) : pcGetpassiveRemoteHost(that) != null) {
            return false;
        }
        if (pcGetremoteHost(this) != null ? !pcGetremoteHost(this).equals(pcGetremoteHost(that)) :
                pcGetremoteHost(that) != null) {
            return false;
        }
        if (pcGetoverrideSSL(this) != pcGetoverrideSSL(that)) {
            return false;
        }
        if (pcGetonlyPassiveMode(this) != pcGetonlyPassiveMode(that)) {
            return false;
        }
        // Lists compare element by element in order, so the same suites in a different order make
        // the settings unequal.
        if (pcGetcipherSuites(this) != null ? !pcGetcipherSuites(this).equals(pcGetcipherSuites(that)) :
                pcGetcipherSuites(that) != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, each step multiplying the running result
        // by 31; booleans add 1 or 0.
        int result = super.hashCode();
        result = 31 * result + (pcGetremoteHost(this) != null ? pcGetremoteHost(this).hashCode() : 0);
        result = 31 * result + pcGetremotePort(this);
        result = 31 * result + (pcGetnamespace(this) != null ? pcGetnamespace(this).hashCode() : 0);
        result = 31 * result + pcGetmaxConnections(this);
        result = 31 * result + (pcGetpassivePorts(this) != null ? pcGetpassivePorts(this).hashCode() :
                0);
        result = 31 * result + (pcGetpassiveRemoteHost(this) != null ? pcGetpassiveRemoteHost(this).
                hashCode() : 0);
        result = 31 * result + (pcGetoverrideSSL(this) ? 1 : 0);
        result = 31 * result + (pcGetcipherSuites(this) != null ?
                                    pcGetcipherSuites(this).hashCode() : 0);
        result = 31 * result + (pcGetimplicitSSL(this) ? 1 : 0);
        result = 31 * result + (pcGetonlyPassiveMode(this) ? 1 : 0);
        return result;
    }

    /**
     * @return <code>true</code> if IMPLICIT SSL mode is enabled,
     * <code>false</code> otherwise
     */
    public boolean isImplicitSSL() {
        return pcGetimplicitSSL(this);
    }

    /**
     * Set boolean if IMPLICIT SSL mode is enabled for this session.
     * @param implicitSSL <code>true</code> to enable IMPLICIT SSL mode,
     * <code>false</code> otherwise.
     */
    public void setImplicitSSL(boolean implicitSSL) {
        pcSetimplicitSSL(this, implicitSSL);
    }

    @Override
    public TerminationSecurityParams getSecurityTerminationParams()
    {
        // Disabled termination yields null, not an empty parameter object.
        if (!isSecurityTerminationEnabled())
        {
            return null;
        }

        // Without a server certificate the connection is not encrypted.
        if (getCertificateId() == null)
        {
            // Clear-text
            return new FtpTerminationSecurityParams();
        }

        // SSL (i.e TLS) termination. Define the certificates (PSEs and ids).
        FtpTerminationSecurityParams securityParams =
            new FtpTerminationSecurityParams(getPSE().getId(),
                                             getTradingPse().getId(),
                                             getCertificateId(),
                                             getCredentials().getX509CertificateCredentials().shouldAuthenticate(),
                                             isImplicitSSL(),
                                             false);

        // TLS is switched on after construction, and the enabled protocols come from the FTPS
        // server list of TLSProtocolsUtil.
        securityParams.setSSL(true);
        securityParams.setProtocols(TLSProtocolsUtil.FTPS.getEnabledServerProtocols());

        // Use the restricted cipher suites if they override the defaults.
        if (pcGetoverrideSSL(this))
        {
            // Without the override, setCipherSuites is not called at all; with the override and an
            // empty list, an empty array is passed.
            securityParams.setCipherSuites(getCiphersAsArray());
        }

        return securityParams;
    }


//BEGIN JPA-ENHANCER GENERATED CODE
    public int pcGetEnhancementContractVersion()
    {
        // Reports the OpenJPA enhancement contract version that these pc methods follow.
        return 2;
    }

    /**
     * Resolves classes for the static tables below; a missing class becomes NoClassDefFoundError
     * because a static initialiser cannot throw a checked exception.
     */
    static Class loadClass(String className) {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Caches of Class objects, each filled once by the null checks in the static block.
     */
    static Class serverSettingsClass;

    static Class listClass;

    static Class stringClass;

    static Class ftpServerSettingsClass;

    /**
     * Managed fields of ServerSettings and its supertypes; this class numbers its own fields from
     * this offset, so absolute index equals this count plus a local index from 0 to 9.
     */
    private static int pcInheritedFieldCount = ServerSettings.pcGetManagedFieldCount();

    /**
     * Parallel arrays handed to PCRegistry: position k in each describes local field k.
     */
    private static String[] pcFieldNames;

    private static Class[] pcFieldTypes;

    private static byte[] pcFieldFlags;

    private static Class pcPCSuperclass;

    static 
    {
        // Names are in alphabetical order, and this order fixes the local index used by every
        // switch and pcGet/pcSet helper below; a new field must be placed consistently in all of
        // them.
        pcFieldNames = (new String[] { 
            "cipherSuites", // public java.util.List com.elronor.collaboration.transport.ftp.server.FtpServerSettings.cipherSuites
            "implicitSSL", // public boolean com.elronor.collaboration.transport.ftp.server.FtpServerSettings.implicitSSL
            "maxConnections", // public int com.elronor.collaboration.transport.ftp.server.FtpServerSettings.maxConnections
            "namespace", // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.namespace
            "onlyPassiveMode", // public boolean com.elronor.collaboration.transport.ftp.server.FtpServerSettings.onlyPassiveMode
            "overrideSSL", // public boolean com.elronor.collaboration.transport.ftp.server.FtpServerSettings.overrideSSL
            "passivePorts", // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.passivePorts
            "passiveRemoteHost", // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.passiveRemoteHost
            "remoteHost", // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.remoteHost
            "remotePort" // public int com.elronor.collaboration.transport.ftp.server.FtpServerSettings.remotePort
        });
        // Types are listed in the same order as the names above.
        pcFieldTypes = (new Class[] { 
            listClass != null ? listClass : (listClass = loadClass("java.util.List")), // public java.util.List com.elronor.collaboration.transport.ftp.server.FtpServerSettings.cipherSuites
            Boolean.TYPE, // public boolean com.elronor.collaboration.transport.ftp.server.FtpServerSettings.implicitSSL
            Integer.TYPE, // public int com.elronor.collaboration.transport.ftp.server.FtpServerSettings.maxConnections
            stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.namespace
            Boolean.TYPE, // public boolean com.elronor.collaboration.transport.ftp.server.FtpServerSettings.onlyPassiveMode
            Boolean.TYPE, // public boolean com.elronor.collaboration.transport.ftp.server.FtpServerSettings.overrideSSL
            stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.passivePorts
            stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.passiveRemoteHost
            stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.remoteHost
            Integer.TYPE // public int com.elronor.collaboration.transport.ftp.server.FtpServerSettings.remotePort
        });
        pcFieldFlags = (new byte[] { 
            5, // public java.util.List com.elronor.collaboration.transport.ftp.server.FtpServerSettings.cipherSuites
            26, // public boolean com.elronor.collaboration.transport.ftp.server.FtpServerSettings.implicitSSL
            26, // public int com.elronor.collaboration.transport.ftp.server.FtpServerSettings.maxConnections
            26, // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.namespace
            26, // public boolean com.elronor.collaboration.transport.ftp.server.FtpServerSettings.onlyPassiveMode
            26, // public boolean com.elronor.collaboration.transport.ftp.server.FtpServerSettings.overrideSSL
            26, // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.passivePorts
            26, // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.passiveRemoteHost
            26, // public java.lang.String com.elronor.collaboration.transport.ftp.server.FtpServerSettings.remoteHost
            26 // public int com.elronor.collaboration.transport.ftp.server.FtpServerSettings.remotePort
        });
        pcPCSuperclass = serverSettingsClass != null ? serverSettingsClass : (serverSettingsClass = loadClass("com.elronor.collaboration.transport.ServerSettings"));
        // Registers this class, its field tables and the persistent superclass with PCRegistry
        // when the class is initialised.
        PCRegistry.register(ftpServerSettingsClass != null ? ftpServerSettingsClass : (ftpServerSettingsClass = loadClass("com.elronor.collaboration.transport.ftp.server.FtpServerSettings")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "FtpServerSettings", null);
    }

    protected transient boolean pcVersionInit;

    // Generated Methods
    protected void pcClearFields()
    {
        // Resets to plain Java defaults, not the declared ones: maxConnections and remotePort
        // become 0 and namespace null, so getRemotePort would then report the 4021 default.
        super.pcClearFields();
        cipherSuites = null;
        implicitSSL = false;
        maxConnections = 0;
        namespace = null;
        onlyPassiveMode = false;
        overrideSSL = false;
        passivePorts = null;
        passiveRemoteHost = null;
        remoteHost = null;
        remotePort = 0;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        // The class is abstract, so no instance can be made here; both variants throw.
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        throw new UserException();
    }

    protected static int pcGetManagedFieldCount()
    {
        // Ten own fields plus the inherited count; a subclass numbers its fields from this total.
        return 10 + ServerSettings.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index)
    {
        // Indices below the inherited count belong to the superclass. Example: with an inherited
        // count of 15, index 18 gives local 3, the namespace.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcReplaceField(index);
            return;
        }

        switch (i)
        {
            case 0:
                // The state manager supplies the value and the field is assigned directly,
                // bypassing pcSet so no change is reported back.
                this.cipherSuites = (java.util.List) pcStateManager.replaceObjectField(this, index);
                return;
            case 1:
                this.implicitSSL = pcStateManager.replaceBooleanField(this, index);
                return;
            case 2:
                this.maxConnections = pcStateManager.replaceIntField(this, index);
                return;
            case 3:
                this.namespace = pcStateManager.replaceStringField(this, index);
                return;
            case 4:
                this.onlyPassiveMode = pcStateManager.replaceBooleanField(this, index);
                return;
            case 5:
                this.overrideSSL = pcStateManager.replaceBooleanField(this, index);
                return;
            case 6:
                this.passivePorts = pcStateManager.replaceStringField(this, index);
                return;
            case 7:
                this.passiveRemoteHost = pcStateManager.replaceStringField(this, index);
                return;
            case 8:
                this.remoteHost = pcStateManager.replaceStringField(this, index);
                return;
            case 9:
                this.remotePort = pcStateManager.replaceIntField(this, index);
                return;
            default:
                // Reached only for an index past the ten local fields.
                throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] argRange)
    {
        for (int i = 0; i < argRange.length; i++)
        {
            // Each index is dispatched separately, so superclass and local indices may be mixed in
            // one array.
            pcReplaceField(argRange[i]);
        }
    }

    /**
     * Hands the current field value to the state manager, the reverse of pcReplaceField, using the
     * same index mapping.
     */
    public void pcProvideField(int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcProvideField(index);
            return;
        }

        switch (i)
        {
            case 0:
                pcStateManager.providedObjectField(this, index, this.cipherSuites);
                return;
            case 1:
                pcStateManager.providedBooleanField(this, index, this.implicitSSL);
                return;
            case 2:
                pcStateManager.providedIntField(this, index, this.maxConnections);
                return;
            case 3:
                pcStateManager.providedStringField(this, index, this.namespace);
                return;
            case 4:
                pcStateManager.providedBooleanField(this, index, this.onlyPassiveMode);
                return;
            case 5:
                pcStateManager.providedBooleanField(this, index, this.overrideSSL);
                return;
            case 6:
                pcStateManager.providedStringField(this, index, this.passivePorts);
                return;
            case 7:
                pcStateManager.providedStringField(this, index, this.passiveRemoteHost);
                return;
            case 8:
                pcStateManager.providedStringField(this, index, this.remoteHost);
                return;
            case 9:
                pcStateManager.providedIntField(this, index, this.remotePort);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] argRange)
    {
        for (int i = 0; i < argRange.length; i++)
        {
            pcProvideField(argRange[i]);
        }
    }

    /**
     * Copies raw field values from another instance; the cipher list reference is shared, unlike
     * in copyInto.
     */
    protected void pcCopyField(FtpServerSettings o, int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcCopyField(o, index);
            return;
        }

        switch (i)
        {
            case 0:
                this.cipherSuites = o.cipherSuites;
                return;
            case 1:
                this.implicitSSL = o.implicitSSL;
                return;
            case 2:
                this.maxConnections = o.maxConnections;
                return;
            case 3:
                this.namespace = o.namespace;
                return;
            case 4:
                this.onlyPassiveMode = o.onlyPassiveMode;
                return;
            case 5:
                this.overrideSSL = o.overrideSSL;
                return;
            case 6:
                this.passivePorts = o.passivePorts;
                return;
            case 7:
                this.passiveRemoteHost = o.passiveRemoteHost;
                return;
            case 8:
                this.remoteHost = o.remoteHost;
                return;
            case 9:
                this.remotePort = o.remotePort;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object obj, int[] argRange)
    {
        FtpServerSettings o = (FtpServerSettings) obj;
        // Both instances must share one state manager, and that manager must exist, before any
        // field is copied.
        if (o.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < argRange.length; i++)
        {
            pcCopyField(o, argRange[i]);
        }
    }

    /**
     * With no state manager the field is read plainly; otherwise accessingField runs first so the
     * state manager can load a lazy field such as this list before it is returned.
     */
    private static final java.util.List pcGetcipherSuites(FtpServerSettings instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.cipherSuites;
        }
        int index = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(index);
        return instance.cipherSuites;
    }

    private static final void pcSetcipherSuites(FtpServerSettings instance, java.util.List val)
    {
        if (instance.pcStateManager == null)
        {
            instance.cipherSuites = val;
            return;
        }
        // With a state manager attached the write is delegated along with the old and new values,
        // which is how the change is tracked.
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.cipherSuites, val, 0);
    }

    private static final boolean pcGetimplicitSSL(FtpServerSettings instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.implicitSSL;
        }
        // Local index 1 matches the position of implicitSSL in pcFieldNames.
        int index = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(index);
        return instance.implicitSSL;
    }

    private static final void pcSetimplicitSSL(FtpServerSettings instance, boolean val)
    {
        if (instance.pcStateManager == null)
        {
            instance.implicitSSL = val;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 1, instance.implicitSSL, val, 0);
    }

    private static final int pcGetmaxConnections(FtpServerSettings instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.maxConnections;
        }
        int index = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(index);
        return instance.maxConnections;
    }

    private static final void pcSetmaxConnections(FtpServerSettings instance, int val)
    {
        if (instance.pcStateManager == null)
        {
            instance.maxConnections = val;
            return;
        }
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.maxConnections, val, 0);
    }

    private static final java.lang.String pcGetnamespace(FtpServerSettings instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.namespace;
        }
        // Local index 3 matches the position of namespace in pcFieldNames.
        int index = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(index);
        return instance.namespace;
    }

    private static final void pcSetnamespace(FtpServerSettings instance, java.lang.String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.namespace = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.namespace, val, 0);
    }

    private static final boolean pcGetonlyPassiveMode(FtpServerSettings instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.onlyPassiveMode;
        }
        int index = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(index);
        return instance.onlyPassiveMode;
    }

    private static final void pcSetonlyPassiveMode(FtpServerSettings instance, boolean val)
    {
        if (instance.pcStateManager == null)
        {
            instance.onlyPassiveMode = val;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 4, instance.onlyPassiveMode, val, 0);
    }

    private static final boolean pcGetoverrideSSL(FtpServerSettings instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.overrideSSL;
        }
        int index = pcInheritedFieldCount + 5;
        instance.pcStateManager.accessingField(index);
        return instance.overrideSSL;
    }

    private static final void pcSetoverrideSSL(FtpServerSettings instance, boolean val)
    {
        if (instance.pcStateManager == null)
        {
            instance.overrideSSL = val;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 5, instance.overrideSSL, val, 0);
    }

    private static final java.lang.String pcGetpassivePorts(FtpServerSettings instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.passivePorts;
        }
        int index = pcInheritedFieldCount + 6;
        instance.pcStateManager.accessingField(index);
        return instance.passivePorts;
    }

    private static final void pcSetpassivePorts(FtpServerSettings instance, java.lang.String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.passivePorts = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 6, instance.passivePorts, val, 0);
    }

    private static final java.lang.String pcGetpassiveRemoteHost(FtpServerSettings instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.passiveRemoteHost;
        }
        int index = pcInheritedFieldCount + 7;
        instance.pcStateManager.accessingField(index);
        return instance.passiveRemoteHost;
    }

    private static final void pcSetpassiveRemoteHost(FtpServerSettings instance, java.lang.String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.passiveRemoteHost = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 7, instance.passiveRemoteHost, val, 0);
    }

    private static final java.lang.String pcGetremoteHost(FtpServerSettings instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.remoteHost;
        }
        // Local index 8 matches the position of remoteHost in pcFieldNames.
        int index = pcInheritedFieldCount + 8;
        instance.pcStateManager.accessingField(index);
        return instance.remoteHost;
    }

    private static final void pcSetremoteHost(FtpServerSettings instance, java.lang.String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.remoteHost = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 8, instance.remoteHost, val, 0);
    }

    private static final int pcGetremotePort(FtpServerSettings instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.remotePort;
        }
        // Local index 9, the last entry, matches remotePort in pcFieldNames.
        int index = pcInheritedFieldCount + 9;
        instance.pcStateManager.accessingField(index);
        return instance.remotePort;
    }

    private static final void pcSetremotePort(FtpServerSettings instance, int val)
    {
        if (instance.pcStateManager == null)
        {
            instance.remotePort = val;
            return;
        }
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 9, instance.remotePort, val, 0);
    }

    /**
     * Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
     * manager, the inherited fields by name, then the ten own fields.
     */
    public void readExternal(java.io.ObjectInput in)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.bindAddresses = (java.util.SortedSet) in.readObject();
        // proxyDetachedDeserialized is called right after each collection-valued field, indices 0,
        // 4 and 15, so the state manager can handle the collection just read.
        if (pcStateManager != null)
        {
            pcStateManager.proxyDetachedDeserialized(0);
        }
        this.credentials = (com.elronor.collaboration.Credentials) in.readObject();
        this.dmzZone = (com.dalrolia.dmznode.DmzZone) in.readObject();
        this.forwardingEnabled = in.readBoolean();
        this.forwardingRules = (java.util.List) in.readObject();
        if (pcStateManager != null)
        {
            pcStateManager.proxyDetachedDeserialized(4);
        }
        this.id = (java.lang.String) in.readObject();
        this.isIpAddressCheckEnabled = in.readBoolean();
        this.isIpAddressPartnerMatchEnabled = in.readBoolean();
        this.isSecurityTerminationEnabled = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.localPort = in.readInt();
        this.name = (java.lang.String) in.readObject();
        this.networkSettings = (com.elronor.collaboration.transport.NetworkSettings) in.readObject();
        this.readTimeout = in.readLong();
        this.cipherSuites = (java.util.List) in.readObject();
        if (pcStateManager != null)
        {
            pcStateManager.proxyDetachedDeserialized(15);
        }
        this.implicitSSL = in.readBoolean();
        this.maxConnections = in.readInt();
        this.namespace = (java.lang.String) in.readObject();
        this.onlyPassiveMode = in.readBoolean();
        this.overrideSSL = in.readBoolean();
        this.passivePorts = (java.lang.String) in.readObject();
        this.passiveRemoteHost = (java.lang.String) in.readObject();
        this.remoteHost = (java.lang.String) in.readObject();
        this.remotePort = in.readInt();
    }

    protected void pcReadUnmanaged(java.io.ObjectInput in)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }

    /**
     * When an attached state manager's writeDetached returns true it has written the object itself
     * and nothing more is written here. Without a state manager, the detached state and a null
     * state manager are written so the first two reads in readExternal line up.
     */
    public void writeExternal(java.io.ObjectOutput out)
        throws java.io.IOException
    {
        pcWriteUnmanaged(out);
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(out))
                return;
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Inherited fields first, by name, then own fields; any change here must be mirrored in
        // readExternal or the stream will be misread.
        out.writeObject(this.bindAddresses);
        out.writeObject(this.credentials);
        out.writeObject(this.dmzZone);
        out.writeBoolean(this.forwardingEnabled);
        out.writeObject(this.forwardingRules);
        out.writeObject(this.id);
        out.writeBoolean(this.isIpAddressCheckEnabled);
        out.writeBoolean(this.isIpAddressPartnerMatchEnabled);
        out.writeBoolean(this.isSecurityTerminationEnabled);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeInt(this.localPort);
        out.writeObject(this.name);
        out.writeObject(this.networkSettings);
        out.writeLong(this.readTimeout);
        out.writeObject(this.cipherSuites);
        out.writeBoolean(this.implicitSSL);
        out.writeInt(this.maxConnections);
        out.writeObject(this.namespace);
        out.writeBoolean(this.onlyPassiveMode);
        out.writeBoolean(this.overrideSSL);
        out.writeObject(this.passivePorts);
        out.writeObject(this.passiveRemoteHost);
        out.writeObject(this.remoteHost);
        out.writeInt(this.remotePort);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out)
        throws java.io.IOException
    {
        super.pcWriteUnmanaged(out);
    }

}
