/*
 * Holds the persisted settings of an SSH server endpoint: remote host and port, namespace,
 * connection and authentication limits, which authentication methods are on, host key names, types
 * and lengths, and an ordered list of restricted ciphers. Public accessors read and write fields
 * through static pcGet/pcSet helpers, which notify the attached OpenJPA StateManager or touch the
 * field directly when none is attached. getSecurityTerminationParams turns these values into
 * TerminationSecurityParamsSSH for the DMZ node, with fallbacks for authentication methods and
 * ciphers. The field name and type tables, the index switches and readExternal/writeExternal all
 * rely on one alphabetical field order, so they must change together.
 */
package com.elronor.collaboration.transport.ssh.server;

import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParamsSSH;
import com.dalrolia.ssh.SSHAuthentication;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GINetUtil;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Context;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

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
 * Abstract JPA entity using joined inheritance: its own columns live in table SshServerSettings,
 * whose OID column joins to the ServerSettings row, and concrete subclasses add their own joined
 * tables. It also carries the OpenJPA PersistenceCapable plumbing itself, so every persistent
 * field declared here must also appear in pcFieldNames, pcFieldTypes, the replace/provide/copy
 * switches, pcClearFields and the externalization methods.
 */
@Entity
@Table(name = "SshServerSettings")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class SshServerSettings
        extends ServerSettings
        implements CipherSuiteConfigurable, PersistenceCapable, Externalizable {
    /**
     * Used only for the debug message in getAllSettings and for the error and warning logged while
     * building termination security parameters.
     */
    private static final Logger logger =
            Logger.getLogger("com.elronor.collaboration.transport.ssh.server.SshServerSettings");

    /**
     * Attribute name used to filter the query in getAllSettings; it has to match the persistent
     * field name namespace, not the column name Namespace.
     */
    public static final String ATTR_NAMESPACE = "namespace";

    /**
     * May be null or blank; getRemoteHost then reports the local node's long network name instead
     * of the stored value.
     */
    @Column(name = "RemoteHost")
    public String remoteHost;

    /**
     * Starts at 4022, the same value getDefaultPort gives for any namespace other than
     * integration. Because 4022 is not below 1, an object whose namespace is later set to
     * integration still reports 4022 until the port is reset to a value below 1.
     */
    @Column(name = "RemotePort")
    public int remotePort = 4022;

    /**
     * Starts at trading, the value setNamespace(false) writes; the string integration is the only
     * one that changes getDefaultPort.
     */
    @Column(name = "Namespace")
    public String namespace = "trading";

    /**
     * Starts at 500; the class stores and compares it but puts no range check on it.
     */
    @Column(name = "MaxConnections")
    public int maxConnections = 500;

    /**
     * Starts at 3; isComplete treats a value of exactly 0 as incomplete settings.
     */
    @Column(name = "MaxAuthentications")
    public int maxAuthentications = 3;

    /**
     * Exposed through getSessionTimeoutSecs and setSessionTimeoutSecs rather than a getter named
     * after the field.
     */
    @Column(name = "ClientSessionTimeout")
    public int clientSessionTimeout = 300;
    /**
     * These three flags are Boolean wrappers and so can hold null, while their public getters
     * return primitive boolean; each starts at false, which getSecurityTerminationParams reads as
     * not enabled.
     */
    @Column(name = "PasswordAuthentication")
    public Boolean passwordAuthentication = false;
    @Column(name = "PublicKeyAuthentication")
    public Boolean publicKeyAuthentication = false;
    @Column(name = "HostBasedAuthentication")
    public Boolean hostBasedAuthentication = false;

    /**
     * Chooses between the configured ciphers list and all available ciphers in
     * getSecurityTerminationParams; also exposed under the CipherSuiteConfigurable names
     * setOverrideCipherSuites and isOverrideCipherSuites.
     */
    @Column(name = "OverrideSSH")
    public boolean overrideSSH;

    /**
     * Ordered cipher list kept in join table SelectedSSHCiphers, with the Sequence column
     * preserving list order; new entries are persisted along with this entity and the list is only
     * loaded from the database on first access. It starts as an empty ArrayList, but pcClearFields
     * sets it to null.
     */
    @JoinTable(
            name = "SelectedSSHCiphers",
            joinColumns =
            @JoinColumn(name = "ServerOID"),
            inverseJoinColumns =
            @JoinColumn(name = "SSHCipherOID"))
    @OneToMany(
            cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @OrderColumn(name = "Sequence")
    public List<RestrictedAvailableCiphers> ciphers = new
            ArrayList<>();

    /**
     * Key type and name pairs are handed straight to the TerminationSecurityParamsSSH constructor;
     * their content is not checked here.
     */
    @Column(name = "RSAKeyType")
    public String rsaKeyType = "default";

    @Column(name = "RSAKeyName")
    public String rsaKeyName = "ssh_host_rsa_key";

    @Column(name = "DSAKeyType")
    public String dsaKeyType = "default";

    @Column(name = "DSAKeyName")
    public String dsaKeyName = "ssh_host_dsa_key";

    /**
     * The two key lengths are only stored, printed, compared, hashed and copied within this class;
     * getSecurityTerminationParams does not pass them on.
     */
    @Column(name = "DSAKeyLength")
    public int dsaKeyLength = 1024;

    @Column(name = "RSAKeyLength")
    public int rsaKeyLength = 2048;

    /**
     * Plain flag with its own getter and setter; no method in this class reads it for any
     * decision.
     */
    @Column(name = "AllowUploadOnDelExchange")
    public boolean allowUploadOnDelExchange;

    /**
     * Copy this class into the destination object.
     *
     * @param o the object to copy into.
     */

    public void copyInto(Object o) {
        // A null target is ignored silently; any other object that is not an SshServerSettings
        // fails with ClassCastException at the cast below.
        if (o == null) {
            return;
        }
        // Inherited fields are copied first, so the superclass sees the same target before this
        // class fills in its own fields.
        super.copyInto(o);
        SshServerSettings theCopy = (SshServerSettings) o;
        // Values are read from this object and written through pcSet on the copy, so if the copy
        // is managed its own StateManager sees each assignment.
        pcSetremoteHost(theCopy, pcGetremoteHost(this));
        pcSetremotePort(theCopy, pcGetremotePort(this));
        pcSetmaxConnections(theCopy, pcGetmaxConnections(this));
        pcSetmaxAuthentications(theCopy, pcGetmaxAuthentications(this));
        pcSetclientSessionTimeout(theCopy, pcGetclientSessionTimeout(this));
        pcSetnamespace(theCopy, pcGetnamespace(this));
        pcSetpasswordAuthentication(theCopy, pcGetpasswordAuthentication(this));
        pcSetpublicKeyAuthentication(theCopy, pcGetpublicKeyAuthentication(this));
        pcSethostBasedAuthentication(theCopy, pcGethostBasedAuthentication(this));

        pcSetrsaKeyName(theCopy, pcGetrsaKeyName(this));
        pcSetdsaKeyName(theCopy, pcGetdsaKeyName(this));
        pcSetrsaKeyType(theCopy, pcGetrsaKeyType(this));
        pcSetdsaKeyType(theCopy, pcGetdsaKeyType(this));
        pcSetdsaKeyLength(theCopy, pcGetdsaKeyLength(this));
        pcSetrsaKeyLength(theCopy, pcGetrsaKeyLength(this));
        pcSetallowUploadOnDelExchange(theCopy, pcGetallowUploadOnDelExchange(this));

        pcSetoverrideSSH(theCopy, pcGetoverrideSSH(this));
        // Ciphers are copied element by element via copy() so the two objects do not share cipher
        // entities; the new entries are appended after whatever the copy's list already holds, and
        // the copy's list must be non-null.
        if (pcGetciphers(this) != null) {
            for (RestrictedAvailableCiphers restrictedAvailableCiphers : (List<RestrictedAvailableCiphers>) pcGetciphers(this)) {
                pcGetciphers(theCopy).add((RestrictedAvailableCiphers) restrictedAvailableCiphers.copy());
            }
        }
    }

    /**
     * Returns all settings based on the namespace specified.
     *
     * @param namespace :-the namespace to filter by, or null for the settings of all namespaces.
     * @return :List of SSH Server Settings.
     * @throws SshServerException :in case of unexpected exceptions.
     */

    public static List<SshServerSettings> getAllSettings(String namespace)
            throws SshServerException {
        // The guard keeps the message string from being built when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Querying SshServerSettings from namespace " +
                    (namespace == null ? "<all>" : ("\"" + namespace + "\"")));
        }
        try {
            // Runs against the entity manager bound to the current context, so the results are
            // managed by that entity manager.
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, SshServerSettings.class);
            // A null namespace adds no condition, so the query returns settings of every namespace
            // and every concrete subclass.
            if (namespace != null) {
                query.appendEQ(ATTR_NAMESPACE, namespace);
            }
            // The raw result of the legacy query is returned as the list; it may be empty when no
            // row matches.
            return query.execute();
        } catch (Throwable t) {
            // Every Throwable, including errors, is wrapped in SshServerException with the
            // namespace in the message; the original stays available as the cause.
            throw new SshServerException("Error querying SshServerSettings from namespace " +
                    (namespace == null ? "<all>" : ("\"" + namespace + "\"")), t);
        }
    }

    /**
     * getRemoteHost
     *
     * @return The remote host. If a remote host name was not provided, this method returns the local
     * node's long network name.
     */

    public String getRemoteHost() {
        // Blank covers null, empty and whitespace-only values; for those the local long network
        // name is computed on each call rather than stored.
        if (StringUtil.isNullEmptyOrBlank(pcGetremoteHost(this))) {
            return GINetUtil.getInstance().getLongNetworkName();
        } else {
            return pcGetremoteHost(this);
        }
    }

    /**
     * setRemoteHost
     *
     * @param remoteHost :-The remote host. If a null, empty or blank value is provided, the remote host
     *                   is set to the long network name of this machine.
     */

    public void setRemoteHost(String remoteHost) {
        // Unlike the getter, a blank argument is replaced before storing, so the resolved network
        // name is persisted and recorded as the change; e.g. passing an empty string stores the
        // local long network name.
        if (StringUtil.isNullEmptyOrBlank(remoteHost)) {
            remoteHost = GINetUtil.getInstance().getLongNetworkName();
        }
        pcSetremoteHost(this, remoteHost);
        // The change is recorded under key SetRemoteHost with the value actually stored.
        addChange("SetRemoteHost", remoteHost);
    }

    /**
     * getRemotePort
     *
     * @return :-int Return's the port number which the server should connect on.  Should return
     * software default if not initialized.
     */
    public int getRemotePort() {
        // A stored value below 1 is never reported as is; e.g. after pcClearFields sets the port
        // to 0, a namespace of integration makes this return 5022, and any other namespace makes
        // it return 4022.
        if (pcGetremotePort(this) < 1) {
            return getDefaultPort();
        } else {
            return pcGetremotePort(this);
        }
    }

    /**
     * setRemotePort
     *
     * @param remotePort :-connection port number to set.
     */

    public void setRemotePort(int remotePort) {
        // The same substitution happens on write, so 0 or a negative argument stores the
        // namespace's default port at the time of the call; changing the namespace later does not
        // update a port stored this way.
        if (remotePort < 1) {
            remotePort = getDefaultPort();
        }
        pcSetremotePort(this, remotePort);
        addChange("SetRemotePort", remotePort);
    }

    /**
     * getNamespace
     *
     * @return The namespace in which this SSH server provides connectivity
     */

    public String getNamespace() {
        return pcGetnamespace(this);
    }

    /**
     * setNamespace
     *
     * @param namespace The namespace in which this SSH server provides connectivity
     */

    public void setNamespace(String namespace) {
        // Only the namespace changes; a previously stored port stays as it is even if it was the
        // other namespace's default.
        pcSetnamespace(this, namespace);
        addChange("SetNamespace", namespace);
    }

    /**
     * setNamespace
     *
     * @param isIntegration Convenience method to set namespace to Integration or Trading
     */

    public void setNamespace(boolean isIntegration) {
        // true writes integration and false writes trading, both going through
        // setNamespace(String) so the change is recorded.
        setNamespace(isIntegration ? "integration" : "trading");
    }


    /**
     * getMaxAuthentications
     *
     * @return Returns the max authentications.
     */

    public int getMaxAuthentications() {
        return pcGetmaxAuthentications(this);
    }

    /**
     * setMaxAuthentications
     *
     * @param maxAuthenticate The number of attempts allowed before the connection is dropped.
     */

    public void setMaxAuthentications(int maxAuthenticate) {
        pcSetmaxAuthentications(this, maxAuthenticate);
        // The recorded value is read back through the getter, so it matches what was stored.
        addChange("SetMaxAuthentications", pcGetmaxAuthentications(this));
    }

    /**
     * getSessionTimeoutSecs
     *
     * @return Returns the max idle time of the server.
     */

    public int getSessionTimeoutSecs() {
        return pcGetclientSessionTimeout(this);
    }

    /**
     * setSessionTimeoutSecs
     *
     * @param sessionTimeoutSecs The idle time allowed for the server.
     */

    public void setSessionTimeoutSecs(int sessionTimeoutSecs) {
        pcSetclientSessionTimeout(this, sessionTimeoutSecs);
        // This change key begins with a lower-case s, unlike the other keys in this class, so code
        // matching on keys must use this exact spelling.
        addChange("setClientSessionTimeout", pcGetclientSessionTimeout(this));
    }

    /**
     * getMaxConnections
     *
     * @return Return the max number of allowed connection.
     */

    public int getMaxConnections() {
        return pcGetmaxConnections(this);
    }

    /**
     * setMaxConnections
     *
     * @param maxConnections The max number of connection to allow.
     */

    public void setMaxConnections(int maxConnections) {
        pcSetmaxConnections(this, maxConnections);
        // The change is recorded with the argument as given; no range is checked.
        addChange("SetMaxConnections", maxConnections);
    }

    /**
     * getPasswordAuthentication
     *
     * @return True if password authentication is used.
     */

    public boolean getPasswordAuthentication() {
        // The stored Boolean is unboxed here, so this call requires a non-null stored value; a
        // null, as pcClearFields leaves it, throws NullPointerException.
        return pcGetpasswordAuthentication(this);
    }

    /**
     * setPasswordAuthentication
     *
     * @param isPasswordAuthenticationRequired :-The boolean indicating if it is set.
     */

    public void setPasswordAuthentication(Boolean isPasswordAuthenticationRequired) {
        // The argument is stored as given, null included; the recorded change then holds the same
        // Boolean read back through the field getter.
        pcSetpasswordAuthentication(this, isPasswordAuthenticationRequired);
        addChange("SetPasswordAuthentication", pcGetpasswordAuthentication(this));
    }

    /**
     * getPublicKeyAuthentication
     *
     * @return True is public key authentication is enabled.
     */

    public boolean getPublicKeyAuthentication() {
        // Unboxes the stored Boolean, so a null stored value throws NullPointerException here.
        return pcGetpublicKeyAuthentication(this);
    }

    /**
     * setPublicKeyAuthentication
     *
     * @param isPublicKeyAuthenticationRequired :-The boolean indicating whether it is set.
     */

    public void setPublicKeyAuthentication(Boolean isPublicKeyAuthenticationRequired) {
        pcSetpublicKeyAuthentication(this, isPublicKeyAuthenticationRequired);
        addChange("SetPublicKeyAuthentication", pcGetpublicKeyAuthentication(this));
    }

    /**
     * getHostBasedKeyAuthentication
     *
     * @return True is the hostbased authentication is enabled.
     */

    public boolean getHostBasedKeyAuthentication() {
        // Reads the hostBasedAuthentication field; the method name says HostBasedKey while the
        // field and change key say HostBased.
        return pcGethostBasedAuthentication(this);
    }

    /**
     * setHostBasedKeyAuthentication
     *
     * @param isHostBasedAuthenticationRequired :-The boolean indicating whether it is set.
     */

    public void setHostBasedKeyAuthentication(Boolean isHostBasedAuthenticationRequired) {
        pcSethostBasedAuthentication(this, isHostBasedAuthenticationRequired);
        // Recorded under key SetHostBasedAuthentication, which differs from the method's name.
        addChange("SetHostBasedAuthentication", pcGethostBasedAuthentication(this));
    }

    /**
     * Sets the name of the private RSA key.
     *
     * @param rsaKeyName :- The private RSA key name.
     */

    public void setRSAKeyName(String rsaKeyName) {
        // This setter and the other key name, type and length setters below write the field
        // without calling addChange, so these edits leave no change entry.
        pcSetrsaKeyName(this, rsaKeyName);
    }

    /**
     * Returns the name of the private RSA key.
     *
     * @return The private RSA key name.
     */

    public String getRSAKeyName() {
        return pcGetrsaKeyName(this);
    }

    /**
     * Sets the name of the private DSA key.
     *
     * @param dsaKeyName :- The private DSA key name.
     */

    public void setDSAKeyName(String dsaKeyName) {
        pcSetdsaKeyName(this, dsaKeyName);
    }

    /**
     * Returns the name of the private DSA key.
     *
     * @return :-The private DSA key name.
     */

    public String getDSAKeyName() {
        return pcGetdsaKeyName(this);
    }

    /**
     * Sets the type of the private RSA key.
     *
     * @param rsaKeyType :- The private RSA key type
     */

    public void setRSAKeyType(String rsaKeyType) {
        pcSetrsaKeyType(this, rsaKeyType);
    }

    /**
     * Returns the type of the private RSA key.
     *
     * @return :-The private RSA key type.
     */

    public String getRSAKeyType() {
        return pcGetrsaKeyType(this);
    }

    /**
     * Sets the type of the private DSA key.
     *
     * @param dsaKeyType :- The private DSA key type.
     */

    public void setDSAKeyType(String dsaKeyType) {
        pcSetdsaKeyType(this, dsaKeyType);
    }

    /**
     * Returns the type of the private DSA key.
     *
     * @return :The private DSA key type.
     */

    public String getDSAKeyType() {
        return pcGetdsaKeyType(this);
    }

    /**
     * Sets the private DSA key length.
     *
     * @param dsaKeyLength :- The private DSA key length.
     */

    public void setDSAKeyLength(int dsaKeyLength) {
        pcSetdsaKeyLength(this, dsaKeyLength);
    }

    /**
     * Returns the length of the private DSA key.
     *
     * @return :The private DSA key length
     */

    public int getDSAKeyLength() {
        return pcGetdsaKeyLength(this);
    }

    /**
     * Sets the length of the private RSA key.
     *
     * @param rsaKeyLength :-The private RSA key length.
     */

    public void setRSAKeyLength(int rsaKeyLength) {
        pcSetrsaKeyLength(this, rsaKeyLength);
    }

    /**
     * Returns the length of the private RSA key.
     *
     * @return :The RSA key length
     */

    public int getRSAKeyLength() {
        return pcGetrsaKeyLength(this);
    }




    /**
     * Indicates whether this set of settings is complete.
     *
     * @return :- boolean if settings is complete.
     */

    public boolean isComplete() {
        // Blank namespace means incomplete, since getDefaultPort and getAllSettings depend on it.
        if (StringUtil.isNullEmptyOrBlank(pcGetnamespace(this))) {
            return false;
        }
        // Only exactly 0 fails this check; negative values pass through to the superclass check.
        if (pcGetmaxAuthentications(this) == 0) {
            return false;
        }
        // Both local checks must pass before the inherited completeness rules are applied.
        return super.isComplete();
    }

    /**
     * @return null
     */

    protected String getGlobalName() {
        // Returns null for every instance of this class; subclasses may override it.
        return null;
    }

    /**
     * Returns the string representation for debugging purposes.
     */

    public String toString() {
        // Starts from the superclass text and appends this class's fields; host and port go
        // through their getters, so defaults and the local network name appear rather than raw
        // stored values.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", remote host:port=");
        sb.append(getRemoteHost());
        sb.append(":");
        sb.append(getRemotePort());
        sb.append(", namespace=");
        sb.append(getNamespace());
        sb.append(", maxConnections=");
        sb.append(getMaxConnections());
        sb.append(", RSAKeyFilename=");
        sb.append(getRSAKeyName());
        sb.append(", DSAKeyFilename=");
        sb.append(getDSAKeyName());
        sb.append(", RSAKeyLength=");
        sb.append(getRSAKeyLength());
        sb.append(", DSAKeyLength=");
        sb.append(getDSAKeyLength());

        return sb.toString();
    }

    /**
     * getDefaultPort
     * <p/>
     * Returns the default port dependent on the namespace.
     *
     * @return the default connection port number
     */

    public int getDefaultPort() {
        // Compares with the literal integration, case-sensitive; e.g. Integration or a null
        // namespace both yield 4022.
        return "integration".equals(pcGetnamespace(this)) ? 5022 : 4022;
    }

    /**
     * Sets the flag for overriding the SSH ciphers.
     *
     * @param overrideSSH :Flag determines whether or not the configured SSH ciphers are used.
     */

    public void setOverrideSSH(boolean overrideSSH) {
        // Not recorded with addChange; the flag is read by getSecurityTerminationParams.
        pcSetoverrideSSH(this, overrideSSH);
    }

    /**
     * Indicates whether the configured SSH ciphers are used.
     *
     * @return True if the configured SSH ciphers override the available ones. False otherwise.
     */
    public boolean isOverrideSSH() {
        return pcGetoverrideSSH(this);
    }

    /**
     * Sets the allow-upload-on-del-exchange flag.
     *
     * @param allowUploadOnDelExchange :The flag value
     */
    public void setAllowUploadOnDelExchange(boolean allowUploadOnDelExchange) {
        pcSetallowUploadOnDelExchange(this, allowUploadOnDelExchange);
    }

    /**
     * Returns the allow-upload-on-del-exchange flag.
     *
     * @return The flag value.
     */
    public boolean isAllowUploadOnDelExchange() {
        return pcGetallowUploadOnDelExchange(this);
    }

    /**
     * Implements the CipherSuiteConfigurable view of the same flag, so setOverrideCipherSuites and
     * setOverrideSSH change one field.
     */
    public void setOverrideCipherSuites(boolean override) {
        setOverrideSSH(override);
    }

    public boolean isOverrideCipherSuites() {
        return isOverrideSSH();
    }

    /**
     * This method returns custom termination security parameters for this settings object
     *
     * @return custom termination security parameters for this settings object, null if misconfigured or somehow
     * the security termination is not enabled
     */
    public TerminationSecurityParams getSecurityTerminationParams() {
        // Returns null without looking at any SSH field when security termination is off for these
        // settings.
        if (!isSecurityTerminationEnabled()) {
            return null;
        }

        // Each enabled flag adds its method in a fixed order: password, public key, host based;
        // e.g. only public key enabled gives [PUBLICKEY] with every listed method required.
        Collection<SSHAuthentication> authMethods = new ArrayList<>();
        if (getPasswordAuthentication()) {
            authMethods.add(SSHAuthentication.PASSWORD);
        }
        if (getPublicKeyAuthentication()) {
            authMethods.add(SSHAuthentication.PUBLICKEY);
        }
        if (getHostBasedKeyAuthentication()) {
            authMethods.add(SSHAuthentication.HOSTBASED);
        }
        // With at least one method configured, all listed methods are required; this is only
        // relaxed in the fallback below.
        boolean allAuthenticationMethodRequired = true;

        // when none of authentication methods are configured, defaulting to public key and password
        // authentication methods, but allowing any of these authentication methods to be used to authenticate the
        // session
        if (authMethods.isEmpty()) {
            // Fallback when no flag is set: password and public key are both offered and either
            // one alone is enough to authenticate.
            allAuthenticationMethodRequired = false;
            authMethods.add(SSHAuthentication.PASSWORD);
            authMethods.add(SSHAuthentication.PUBLICKEY);
        }

        // Uses the configured SSH ciphers if override is enabled, else includes all available
        Collection<String> selectedSSHCiphers = new ArrayList<>();
        // The configured list is used only when override is on and the list has entries; an empty
        // configured list with override on falls back to all available ciphers, and a null list
        // throws NullPointerException here.
        if (isOverrideSSH() && !pcGetciphers(this).isEmpty()) { //override enabled and list is not empty
            for (RestrictedAvailableCiphers cipher : (List<RestrictedAvailableCiphers>) pcGetciphers(this)) {
                // Names keep the list's stored Sequence order, so the order configured is the
                // order passed on.
                selectedSSHCiphers.add(cipher.getCipherSuitesName());
            }
        } else {
            try {
                // Without override, every cipher returned by RestrictedAvailableCiphers.getAll is
                // offered, in the order that call returns them.
                Collection<RestrictedAvailableCiphers> availableCiphers = RestrictedAvailableCiphers.getAll();
                for (RestrictedAvailableCiphers cipher : availableCiphers) {
                    selectedSSHCiphers.add(cipher.getCipherSuitesName());
                }
            } catch (Exception e) {
                // A failure while loading available ciphers is logged and swallowed, leaving the
                // name list empty, so the parameters below are still built with an empty cipher
                // array.
                logger.error(null, e);
            }
        }

        try {
            // Key types and names are passed unchecked together with the inherited local port and
            // the chosen authentication methods; the fifth constructor argument is always null
            // here.
            TerminationSecurityParams secParams = new TerminationSecurityParamsSSH(pcGetrsaKeyType(this), pcGetrsaKeyName(this),
                    pcGetdsaKeyType(this), pcGetdsaKeyName(this), null, getLocalPort(), authMethods, allAuthenticationMethodRequired);
            // set custom ciphers
            secParams.setCipherSuites(selectedSSHCiphers.toArray(new String[selectedSSHCiphers.size()]));
            // The cipher suites are set on the new object before it is returned, so callers always
            // get the selection made above.
            return secParams;
        } catch (DmzException e) {
            // A DmzException from the constructor or the cipher setter is logged with the settings
            // name and turned into a null result, the same result as when termination is disabled.
            logger.warn("Unable to obtain termination security parameters from server settings " + getName(), e);
        }

        return null;
    }

    /**
     * Lists the ciphers
     *
     * @return The configured SSH ciphers.
     */
    public List<RestrictedAvailableCiphers> getCipherSuites() {
        // Returns the live list, not a copy, so changes made by the caller go straight into the
        // persistent field.
        return pcGetciphers(this);
    }

    /**
     * Converts the restricted cipher list to array
     *
     * @return restrictedAvailableCiphers as array
     */
    public String[] getCiphersAsArray() {
        // Builds a new array of cipher names in list order, skipping null entries; an empty list
        // yields an empty array.
        ArrayList<String> restrictedCiphers = new ArrayList<>();

        for (CipherSuite restrictedAvailableCiphers : (List<CipherSuite>) pcGetciphers(this)) {
            if (restrictedAvailableCiphers != null) {
                restrictedCiphers.add(restrictedAvailableCiphers.getCipherSuitesName());
            }
        }
        return restrictedCiphers.toArray(new String[restrictedCiphers.size()]);
    }

    /**
     * Adds the ciphers that the settings object supports.
     *
     * @param cipherSuite :-The cipher to add.
     * @return true - if the cipher was successfully added otherwise false
     */
    public boolean addCipherSuite(CipherSuite cipherSuite) {
        if (cipherSuite == null) {
            throw new IllegalArgumentException("The Cipher cannot be null");
        }
        // Non-null entries must be RestrictedAvailableCiphers, otherwise ClassCastException is
        // thrown; the list allows duplicates, so adding an entry twice keeps both.
        return pcGetciphers(this).add((RestrictedAvailableCiphers) cipherSuite);
    }

    /**
     * Removes the specified cipher from the list of ciphers that the settings object supports.
     *
     * @param cipherSuite :-The cipher to remove.
     * @return true - if the cipher was successfully removed otherwise false
     */
    public boolean removeCipherSuite(CipherSuite cipherSuite) {
        // Removes only the first entry equal to the argument and reports whether one was found; a
        // null argument is accepted and removes a null entry if present.
        return pcGetciphers(this).remove(cipherSuite);
    }

    /**
     * Removes all of the ciphers from the list of ciphers that the settings object supports.
     */
    public void clearCipherSuites() {
        // Empties the live list in place; with override on and this list empty,
        // getSecurityTerminationParams falls back to all available ciphers.
        pcGetciphers(this).clear();
    }

    /**
     * Method which returns the ciphers supported by the sshConnector
     *
     * @return Array Contains ciphers supported by the sshConnector
     * @throws SshException : when error occurs while fetching the supported ciphers
     */
    public static String[] getSupportedCiphers() throws SshException {
        try {
            // Asks the shared SshConnector for its context of SSH protocol version 2.
            SshConnector con = SshConnector.getInstance();
            Ssh2Context context = con.getContext(2);
            // The context's supported ciphers are listed as one comma-separated string.
            String commaSeperatedCiphers = context.supportedCiphersSC().list("");
            String supportedCiphers[] = new String[0];
            // A null or blank list gives an empty array; otherwise splitting on commas yields one
            // entry per name, e.g. x,y becomes the array [x, y].
            if (!StringUtil.isNullEmptyOrBlank(commaSeperatedCiphers))
                supportedCiphers = commaSeperatedCiphers.split(",");
            return supportedCiphers;
        } catch (SshException e) {
            // The SshException is rethrown as a new SshException carrying a fixed message and the
            // original as its cause.
            throw new SshException("Error while trying to get supported ciphers from SshConnector ", e);
        }
    }

    public boolean equals(Object o) {
        // Equality requires the exact same runtime class, so two different subclasses are never
        // equal even with identical field values.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited fields must match first, then all 18 fields of this class.
        if (!super.equals(o)) return false;

        SshServerSettings that = (SshServerSettings) o;

        // Primitive fields compare by value, wrapper and String fields by null-safe equals, and
        // ciphers by List.equals, which needs the same entries in the same order; e.g. two
        // settings differing only in rsaKeyLength are not equal.
        return pcGetclientSessionTimeout(this) == pcGetclientSessionTimeout(that) && pcGetmaxAuthentications(this) ==
                pcGetmaxAuthentications(that) && pcGetmaxConnections(this) == pcGetmaxConnections(that) &&
                pcGetremotePort(this) == pcGetremotePort(that) && (pcGethostBasedAuthentication(this) != null ?
                pcGethostBasedAuthentication(this).equals(pcGethostBasedAuthentication(that)) : pcGethostBasedAuthentication
                (that) == null) && (pcGetnamespace(this) != null ? pcGetnamespace(this).equals(pcGetnamespace(that)) :
                pcGetnamespace(that) == null) && (pcGetpasswordAuthentication(this) != null ?
                pcGetpasswordAuthentication(this).equals(pcGetpasswordAuthentication(that)) :
                pcGetpasswordAuthentication(that) == null) && (pcGetpublicKeyAuthentication(this) != null ?
                pcGetpublicKeyAuthentication(this).equals(pcGetpublicKeyAuthentication(that)) :
                pcGetpublicKeyAuthentication(that) == null) && (pcGetremoteHost(this) != null ? pcGetremoteHost(this).equals(pcGetremoteHost(that)) :
                pcGetremoteHost(that) == null) && pcGetoverrideSSH(this) == pcGetoverrideSSH(that)
                && pcGetallowUploadOnDelExchange(this) == pcGetallowUploadOnDelExchange(that)
                && (pcGetciphers(this) != null ? pcGetciphers(this).equals(pcGetciphers(that)) : pcGetciphers(that) == null)
                && (pcGetrsaKeyName(this) != null ? pcGetrsaKeyName(this).equals(pcGetrsaKeyName(that)) :
                pcGetrsaKeyName(that) == null) && (pcGetdsaKeyName(this) != null ? pcGetdsaKeyName(this).equals
                (pcGetdsaKeyName(that)) : pcGetdsaKeyName(that) == null) && (pcGetrsaKeyType(this) != null ?
                pcGetrsaKeyType(this).equals(pcGetrsaKeyType(that)) : pcGetrsaKeyType(that) == null) && (pcGetdsaKeyType(this) != null ?
                pcGetdsaKeyType(this).equals(pcGetdsaKeyType(that)) : pcGetdsaKeyType(that) == null) && pcGetrsaKeyLength
                (this) == pcGetrsaKeyLength(that) && pcGetdsaKeyLength(this) == pcGetdsaKeyLength(that);
    }

    public int hashCode() {
        // Combines the superclass hash with the same 18 fields that equals compares, each step
        // multiplying by 31; booleans add 1 or 0 and nulls add 0, e.g. a running value r becomes
        // 31r+1 when overrideSSH is true.
        int result = super.hashCode();
        result = 31 * result + (pcGetremoteHost(this) != null ? pcGetremoteHost(this).hashCode() : 0);
        result = 31 * result + pcGetremotePort(this);
        result = 31 * result + (pcGetnamespace(this) != null ? pcGetnamespace(this).hashCode() : 0);
        result = 31 * result + pcGetmaxConnections(this);
        result = 31 * result + pcGetmaxAuthentications(this);
        result = 31 * result + pcGetclientSessionTimeout(this);
        result = 31 * result + (pcGetpasswordAuthentication(this) != null ? pcGetpasswordAuthentication(this).hashCode() : 0);
        result = 31 * result + (pcGetpublicKeyAuthentication(this) != null ? pcGetpublicKeyAuthentication(this).hashCode() : 0);
        result = 31 * result + (pcGethostBasedAuthentication(this) != null ? pcGethostBasedAuthentication(this).hashCode() : 0);
        result = 31 * result + (pcGetoverrideSSH(this) ? 1 : 0);
        result = 31 * result + (pcGetallowUploadOnDelExchange(this) ? 1 : 0);
        result = 31 * result + (pcGetciphers(this) != null ? pcGetciphers(this).hashCode() : 0);
        result = 31 * result + (pcGetdsaKeyName(this) != null ? pcGetdsaKeyName(this).hashCode() : 0);
        result = 31 * result + (pcGetrsaKeyName(this) != null ? pcGetrsaKeyName(this).hashCode() : 0);
        result = 31 * result + (pcGetrsaKeyType(this) != null ? pcGetrsaKeyType(this).hashCode() : 0);
        result = 31 * result + (pcGetdsaKeyType(this) != null ? pcGetdsaKeyType(this).hashCode() : 0);
        result = 31 * result + pcGetdsaKeyLength(this);
        result = 31 * result + pcGetrsaKeyLength(this);
        return result;
    }


    // begin openjpa-generated
    static Class serverSettingsClass;
    /**
     * These static slots cache resolved Class objects; each ternary below resolves a class by name
     * only while its slot is still null.
     */
    static Class listClass;
    static Class stringClass;
    static Class booleanClass;
    /**
     * Number of persistent fields managed by the superclass chain; absolute field numbers for this
     * class start here, e.g. namespace is pcInheritedFieldCount + 9.
     */
    private static int pcInheritedFieldCount = ServerSettings.pcGetManagedFieldCount();
    /**
     * The position of each name is its local field number used in every switch and pcGet/pcSet
     * helper, so the list is alphabetical and must stay aligned with pcFieldTypes and the switch
     * cases.
     */
    private static String[] pcFieldNames = new String[]{
            "allowUploadOnDelExchange", "ciphers", "clientSessionTimeout", "dsaKeyLength", "dsaKeyName",
            "dsaKeyType", "hostBasedAuthentication", "maxAuthentications", "maxConnections", "namespace",
            "overrideSSH", "passwordAuthentication", "publicKeyAuthentication", "remoteHost", "remotePort",
            "rsaKeyLength", "rsaKeyName", "rsaKeyType"
    };
    /**
     * One type per entry of pcFieldNames, same order: Boolean.TYPE and Integer.TYPE mark the
     * primitive boolean and int fields, while java.lang.Boolean marks the three nullable
     * authentication flags and java.util.List the ciphers field.
     */
    private static Class[] pcFieldTypes = new Class[]{
            Boolean.TYPE, (listClass == null) ? (listClass = classForName("java.util.List")) : listClass, Integer.TYPE,
            Integer.TYPE, (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
            (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
            (booleanClass == null) ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass, Integer.TYPE,
            Integer.TYPE, (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
            Boolean.TYPE, (booleanClass == null) ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass,
            (booleanClass == null) ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass,
            (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass, Integer.TYPE,
            Integer.TYPE, (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
            (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass
    };
    private static byte[] pcFieldFlags = new byte[]{
            26, 5, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26
    };
    /**
     * Superclass registered with OpenJPA as the persistent parent of this type.
     */
    private static Class pcPCSuperclass =
            (serverSettingsClass == null) ? (serverSettingsClass = classForName(
                    "com.elronor.collaboration.transport.ServerSettings"))
                    : serverSettingsClass;
    protected transient boolean pcVersionInit;
    static Class sshServerSettingsClass;


    static {
        // Registers this class's field names, types, flags and persistent superclass with OpenJPA
        // under alias SshServerSettings; it sits after the static field initializers, which run in
        // textual order, so the arrays passed here are already filled.
        PCRegistry.register(
                (sshServerSettingsClass == null) ? (sshServerSettingsClass = classForName(
                        "com.elronor.collaboration.transport.ssh.server.SshServerSettings"))
                        : sshServerSettingsClass,
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SshServerSettings", null);
    }


    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the lookup can run
     * inside static initializers that cannot throw checked exceptions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Resets every field of this class to the Java default for its type, not to the declared
     * initial values: remotePort becomes 0, namespace and ciphers null, the Boolean flags null.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        allowUploadOnDelExchange = false;
        ciphers = null;
        clientSessionTimeout = 0;
        dsaKeyLength = 0;
        dsaKeyName = null;
        dsaKeyType = null;
        hostBasedAuthentication = null;
        maxAuthentications = 0;
        maxConnections = 0;
        namespace = null;
        overrideSSH = false;
        passwordAuthentication = null;
        publicKeyAuthentication = null;
        remoteHost = null;
        remotePort = 0;
        rsaKeyLength = 0;
        rsaKeyName = null;
        rsaKeyType = null;
    }

    /**
     * Both factory methods throw UserException because this class is abstract and cannot produce
     * an instance itself.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object obj, boolean clear) {
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
        throw new UserException();
    }

    /**
     * 18 is the number of entries in pcFieldNames; subclasses start their field numbering after
     * this total.
     */
    protected static int pcGetManagedFieldCount() {
        return 18 + ServerSettings.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index) {
        // Absolute field numbers below this class's first number belong to the superclass and are
        // handed to it; the rest map to the local switch index, e.g. absolute
        // pcInheritedFieldCount + 9 reaches case 9, namespace.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (i) {
            case 0:
                allowUploadOnDelExchange = pcStateManager.replaceBooleanField(this, index);
                break;
            case 1:
                // The StateManager supplies the new value for the requested field; object fields
                // are cast back to their declared types.
                ciphers = (List) pcStateManager.replaceObjectField(this, index);
                break;
            case 2:
                clientSessionTimeout = pcStateManager.replaceIntField(this, index);
                break;
            case 3:
                dsaKeyLength = pcStateManager.replaceIntField(this, index);
                break;
            case 4:
                dsaKeyName = pcStateManager.replaceStringField(this, index);
                break;
            case 5:
                dsaKeyType = pcStateManager.replaceStringField(this, index);
                break;
            case 6:
                hostBasedAuthentication = (Boolean) pcStateManager.replaceObjectField(this, index);
                break;
            case 7:
                maxAuthentications = pcStateManager.replaceIntField(this, index);
                break;
            case 8:
                maxConnections = pcStateManager.replaceIntField(this, index);
                break;
            case 9:
                namespace = pcStateManager.replaceStringField(this, index);
                break;
            case 10:
                overrideSSH = pcStateManager.replaceBooleanField(this, index);
                break;
            case 11:
                passwordAuthentication = (Boolean) pcStateManager.replaceObjectField(this, index);
                break;
            case 12:
                publicKeyAuthentication = (Boolean) pcStateManager.replaceObjectField(this, index);
                break;
            case 13:
                remoteHost = pcStateManager.replaceStringField(this, index);
                break;
            case 14:
                remotePort = pcStateManager.replaceIntField(this, index);
                break;
            case 15:
                rsaKeyLength = pcStateManager.replaceIntField(this, index);
                break;
            case 16:
                rsaKeyName = pcStateManager.replaceStringField(this, index);
                break;
            case 17:
                rsaKeyType = pcStateManager.replaceStringField(this, index);
                break;
            default:
                // A local index past 17 is rejected, which signals a field numbering mismatch
                // between the tables and the caller.
                throw new IllegalArgumentException();
        }
    }

    /**
     * Replaces each listed absolute field number in the given order.
     */
    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);
    }

    public void pcProvideField(int index) {
        // Same index split as pcReplaceField, but the current field value is handed to the
        // StateManager instead of replaced.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
            case 0:
                pcStateManager.providedBooleanField(this, index, allowUploadOnDelExchange);
                break;
            case 1:
                pcStateManager.providedObjectField(this, index, ciphers);
                break;
            case 2:
                pcStateManager.providedIntField(this, index, clientSessionTimeout);
                break;
            case 3:
                pcStateManager.providedIntField(this, index, dsaKeyLength);
                break;
            case 4:
                pcStateManager.providedStringField(this, index, dsaKeyName);
                break;
            case 5:
                pcStateManager.providedStringField(this, index, dsaKeyType);
                break;
            case 6:
                pcStateManager.providedObjectField(this, index, hostBasedAuthentication);
                break;
            case 7:
                pcStateManager.providedIntField(this, index, maxAuthentications);
                break;
            case 8:
                pcStateManager.providedIntField(this, index, maxConnections);
                break;
            case 9:
                pcStateManager.providedStringField(this, index, namespace);
                break;
            case 10:
                pcStateManager.providedBooleanField(this, index, overrideSSH);
                break;
            case 11:
                pcStateManager.providedObjectField(this, index, passwordAuthentication);
                break;
            case 12:
                pcStateManager.providedObjectField(this, index, publicKeyAuthentication);
                break;
            case 13:
                pcStateManager.providedStringField(this, index, remoteHost);
                break;
            case 14:
                pcStateManager.providedIntField(this, index, remotePort);
                break;
            case 15:
                pcStateManager.providedIntField(this, index, rsaKeyLength);
                break;
            case 16:
                pcStateManager.providedStringField(this, index, rsaKeyName);
                break;
            case 17:
                pcStateManager.providedStringField(this, index, rsaKeyType);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Provides each listed absolute field number in the given order.
     */
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);
    }

    protected void pcCopyField(SshServerSettings sshServerSettings, int index) {
        // Copies one field directly from another instance, bypassing the pcSet helpers; inherited
        // numbers go to the superclass.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(sshServerSettings, index);
            return;
        }
        switch (i) {
            case 0:
                allowUploadOnDelExchange = sshServerSettings.allowUploadOnDelExchange;
                break;
            case 1:
                // The ciphers list is copied by reference, so both instances then share the same
                // list object, unlike copyInto which copies each cipher.
                ciphers = sshServerSettings.ciphers;
                break;
            case 2:
                clientSessionTimeout = sshServerSettings.clientSessionTimeout;
                break;
            case 3:
                dsaKeyLength = sshServerSettings.dsaKeyLength;
                break;
            case 4:
                dsaKeyName = sshServerSettings.dsaKeyName;
                break;
            case 5:
                dsaKeyType = sshServerSettings.dsaKeyType;
                break;
            case 6:
                hostBasedAuthentication = sshServerSettings.hostBasedAuthentication;
                break;
            case 7:
                maxAuthentications = sshServerSettings.maxAuthentications;
                break;
            case 8:
                maxConnections = sshServerSettings.maxConnections;
                break;
            case 9:
                namespace = sshServerSettings.namespace;
                break;
            case 10:
                overrideSSH = sshServerSettings.overrideSSH;
                break;
            case 11:
                passwordAuthentication = sshServerSettings.passwordAuthentication;
                break;
            case 12:
                publicKeyAuthentication = sshServerSettings.publicKeyAuthentication;
                break;
            case 13:
                remoteHost = sshServerSettings.remoteHost;
                break;
            case 14:
                remotePort = sshServerSettings.remotePort;
                break;
            case 15:
                rsaKeyLength = sshServerSettings.rsaKeyLength;
                break;
            case 16:
                rsaKeyName = sshServerSettings.rsaKeyName;
                break;
            case 17:
                rsaKeyType = sshServerSettings.rsaKeyType;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object obj, int[] fields) {
        SshServerSettings sshServerSettings = (SshServerSettings) obj;
        // The source must be managed by the very same StateManager as this instance, and that
        // StateManager must not be null, before any field is copied.
        if (sshServerSettings.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fields.length; i++)
            pcCopyField(sshServerSettings, fields[i]);
    }

    /**
     * Reads go through the StateManager when one is attached so it can load the field on demand
     * and record the access; detached or new instances just return the field.
     */
    private static final boolean pcGetallowUploadOnDelExchange(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.allowUploadOnDelExchange;
        stateManager.accessingField(pcInheritedFieldCount + 0);
        return sshServerSettings.allowUploadOnDelExchange;
    }

    /**
     * With a StateManager the write is passed to it with the old and new values and the field's
     * absolute number, and the StateManager decides how to store the new value; without one the
     * field is assigned directly.
     */
    private static final void pcSetallowUploadOnDelExchange(SshServerSettings sshServerSettings,
            boolean allowUploadOnDelExchange) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.allowUploadOnDelExchange = allowUploadOnDelExchange;
        } else {
            stateManager.settingBooleanField(sshServerSettings, pcInheritedFieldCount + 0,
                    sshServerSettings.allowUploadOnDelExchange, allowUploadOnDelExchange, 0);
        }
    }

    /**
     * Because ciphers is fetched lazily, the accessingField call here is what lets a managed
     * instance load the list before it is returned.
     */
    private static final List pcGetciphers(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.ciphers;
        stateManager.accessingField(pcInheritedFieldCount + 1);
        return sshServerSettings.ciphers;
    }

    /**
     * Replaces the whole list object; the public API only edits the existing list through add,
     * remove and clear.
     */
    private static final void pcSetciphers(SshServerSettings sshServerSettings, List ciphers) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.ciphers = ciphers;
        } else {
            stateManager.settingObjectField(sshServerSettings, pcInheritedFieldCount + 1, sshServerSettings.ciphers,
                    ciphers, 0);
        }
    }

    /**
     * The remaining helpers repeat the same pattern, each using its own local number from
     * pcFieldNames added to pcInheritedFieldCount.
     */
    private static final int pcGetclientSessionTimeout(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.clientSessionTimeout;
        stateManager.accessingField(pcInheritedFieldCount + 2);
        return sshServerSettings.clientSessionTimeout;
    }

    private static final void pcSetclientSessionTimeout(SshServerSettings sshServerSettings, int clientSessionTimeout) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.clientSessionTimeout = clientSessionTimeout;
        } else {
            stateManager.settingIntField(sshServerSettings, pcInheritedFieldCount + 2, sshServerSettings
                    .clientSessionTimeout, clientSessionTimeout, 0);
        }
    }

    private static final int pcGetdsaKeyLength(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.dsaKeyLength;
        stateManager.accessingField(pcInheritedFieldCount + 3);
        return sshServerSettings.dsaKeyLength;
    }

    private static final void pcSetdsaKeyLength(SshServerSettings sshServerSettings, int dsaKeyLength) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.dsaKeyLength = dsaKeyLength;
        } else {
            stateManager.settingIntField(sshServerSettings, pcInheritedFieldCount + 3, sshServerSettings.dsaKeyLength,
                    dsaKeyLength, 0);
        }
    }

    private static final String pcGetdsaKeyName(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.dsaKeyName;
        stateManager.accessingField(pcInheritedFieldCount + 4);
        return sshServerSettings.dsaKeyName;
    }

    private static final void pcSetdsaKeyName(SshServerSettings sshServerSettings, String dsaKeyName) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.dsaKeyName = dsaKeyName;
        } else {
            stateManager.settingStringField(sshServerSettings, pcInheritedFieldCount + 4, sshServerSettings.dsaKeyName,
                    dsaKeyName, 0);
        }
    }

    private static final String pcGetdsaKeyType(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.dsaKeyType;
        stateManager.accessingField(pcInheritedFieldCount + 5);
        return sshServerSettings.dsaKeyType;
    }

    private static final void pcSetdsaKeyType(SshServerSettings sshServerSettings, String dsaKeyType) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.dsaKeyType = dsaKeyType;
        } else {
            stateManager.settingStringField(sshServerSettings, pcInheritedFieldCount + 5, sshServerSettings.dsaKeyType,
                    dsaKeyType, 0);
        }
    }

    private static final Boolean pcGethostBasedAuthentication(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.hostBasedAuthentication;
        stateManager.accessingField(pcInheritedFieldCount + 6);
        return sshServerSettings.hostBasedAuthentication;
    }

    private static final void pcSethostBasedAuthentication(SshServerSettings sshServerSettings,
            Boolean hostBasedAuthentication) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.hostBasedAuthentication = hostBasedAuthentication;
        } else {
            stateManager.settingObjectField(sshServerSettings, pcInheritedFieldCount + 6, sshServerSettings
                    .hostBasedAuthentication, hostBasedAuthentication, 0);
        }
    }

    private static final int pcGetmaxAuthentications(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.maxAuthentications;
        stateManager.accessingField(pcInheritedFieldCount + 7);
        return sshServerSettings.maxAuthentications;
    }

    private static final void pcSetmaxAuthentications(SshServerSettings sshServerSettings, int maxAuthentications) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.maxAuthentications = maxAuthentications;
        } else {
            stateManager.settingIntField(sshServerSettings, pcInheritedFieldCount + 7,
                    sshServerSettings.maxAuthentications, maxAuthentications, 0);
        }
    }

    private static final int pcGetmaxConnections(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.maxConnections;
        stateManager.accessingField(pcInheritedFieldCount + 8);
        return sshServerSettings.maxConnections;
    }

    private static final void pcSetmaxConnections(SshServerSettings sshServerSettings, int maxConnections) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.maxConnections = maxConnections;
        } else {
            stateManager.settingIntField(sshServerSettings, pcInheritedFieldCount + 8, sshServerSettings.maxConnections,
                    maxConnections, 0);
        }
    }

    /**
     * Local number 9 matches namespace's position in pcFieldNames and case 9 of every switch.
     */
    private static final String pcGetnamespace(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.namespace;
        stateManager.accessingField(pcInheritedFieldCount + 9);
        return sshServerSettings.namespace;
    }

    private static final void pcSetnamespace(SshServerSettings sshServerSettings, String namespace) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.namespace = namespace;
        } else {
            stateManager.settingStringField(sshServerSettings, pcInheritedFieldCount + 9, sshServerSettings.namespace,
                    namespace, 0);
        }
    }

    private static final boolean pcGetoverrideSSH(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.overrideSSH;
        stateManager.accessingField(pcInheritedFieldCount + 10);
        return sshServerSettings.overrideSSH;
    }

    private static final void pcSetoverrideSSH(SshServerSettings sshServerSettings, boolean overrideSSH) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.overrideSSH = overrideSSH;
        } else {
            stateManager.settingBooleanField(sshServerSettings, pcInheritedFieldCount + 10, sshServerSettings.overrideSSH,
                    overrideSSH, 0);
        }
    }

    private static final Boolean pcGetpasswordAuthentication(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.passwordAuthentication;
        stateManager.accessingField(pcInheritedFieldCount + 11);
        return sshServerSettings.passwordAuthentication;
    }

    private static final void pcSetpasswordAuthentication(SshServerSettings sshServerSettings,
            Boolean passwordAuthentication) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.passwordAuthentication = passwordAuthentication;
        } else {
            stateManager.settingObjectField(sshServerSettings, pcInheritedFieldCount + 11, sshServerSettings
                    .passwordAuthentication, passwordAuthentication, 0);
        }
    }

    private static final Boolean pcGetpublicKeyAuthentication(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.publicKeyAuthentication;
        stateManager.accessingField(pcInheritedFieldCount + 12);
        return sshServerSettings.publicKeyAuthentication;
    }

    private static final void pcSetpublicKeyAuthentication(SshServerSettings sshServerSettings,
            Boolean publicKeyAuthentication) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.publicKeyAuthentication = publicKeyAuthentication;
        } else {
            stateManager.settingObjectField(sshServerSettings, pcInheritedFieldCount + 12, sshServerSettings
                    .publicKeyAuthentication, publicKeyAuthentication, 0);
        }
    }

    private static final String pcGetremoteHost(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.remoteHost;
        stateManager.accessingField(pcInheritedFieldCount + 13);
        return sshServerSettings.remoteHost;
    }

    private static final void pcSetremoteHost(SshServerSettings sshServerSettings, String remoteHost) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.remoteHost = remoteHost;
        } else {
            stateManager.settingStringField(sshServerSettings, pcInheritedFieldCount + 13, sshServerSettings.remoteHost,
                    remoteHost, 0);
        }
    }

    /**
     * Raw stored port; getRemotePort applies the default substitution on top of this value.
     */
    private static final int pcGetremotePort(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.remotePort;
        stateManager.accessingField(pcInheritedFieldCount + 14);
        return sshServerSettings.remotePort;
    }

    private static final void pcSetremotePort(SshServerSettings sshServerSettings, int remotePort) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.remotePort = remotePort;
        } else {
            stateManager.settingIntField(sshServerSettings, pcInheritedFieldCount + 14, sshServerSettings.remotePort,
                    remotePort, 0);
        }
    }

    private static final int pcGetrsaKeyLength(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.rsaKeyLength;
        stateManager.accessingField(pcInheritedFieldCount + 15);
        return sshServerSettings.rsaKeyLength;
    }

    private static final void pcSetrsaKeyLength(SshServerSettings sshServerSettings, int rsaKeyLength) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.rsaKeyLength = rsaKeyLength;
        } else {
            stateManager.settingIntField(sshServerSettings, pcInheritedFieldCount + 15, sshServerSettings.rsaKeyLength,
                    rsaKeyLength, 0);
        }
    }

    private static final String pcGetrsaKeyName(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.rsaKeyName;
        stateManager.accessingField(pcInheritedFieldCount + 16);
        return sshServerSettings.rsaKeyName;
    }

    private static final void pcSetrsaKeyName(SshServerSettings sshServerSettings, String rsaKeyName) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.rsaKeyName = rsaKeyName;
        } else {
            stateManager.settingStringField(sshServerSettings, pcInheritedFieldCount + 16, sshServerSettings.rsaKeyName,
                    rsaKeyName, 0);
        }
    }

    private static final String pcGetrsaKeyType(SshServerSettings sshServerSettings) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null)
            return sshServerSettings.rsaKeyType;
        stateManager.accessingField(pcInheritedFieldCount + 17);
        return sshServerSettings.rsaKeyType;
    }

    private static final void pcSetrsaKeyType(SshServerSettings sshServerSettings, String rsaKeyType) {
        StateManager stateManager = sshServerSettings.pcStateManager;
        if (stateManager == null) {
            sshServerSettings.rsaKeyType = rsaKeyType;
        } else {
            stateManager.settingStringField(sshServerSettings, pcInheritedFieldCount + 17, sshServerSettings.rsaKeyType,
                    rsaKeyType, 0);
        }
    }

    /**
     * Reads values in exactly the order writeExternal writes them: unmanaged data, detached state,
     * StateManager, the inherited fields, then the fields of this class alphabetically; any change
     * to one method's order must be mirrored in the other.
     */
    public void readExternal(ObjectInput objectInput)
            throws IOException, ClassNotFoundException {
        pcReadUnmanaged(objectInput);
        // The detached state is restored first so the object knows its detachment status before
        // any field arrives.
        pcSetDetachedState(objectInput.readObject());
        // Restores the StateManager slot; an instance written without one carries null here,
        // leaving the fields below as plain values.
        pcReplaceStateManager((StateManager) objectInput.readObject());
        bindAddresses = (SortedSet) objectInput.readObject();
        // After each collection field is read, an attached StateManager is told its number so it
        // can rebuild the collection's tracking; 0 follows bindAddresses, 4 forwardingRules and 16
        // ciphers.
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(0);
        credentials = (Credentials) objectInput.readObject();
        dmzZone = (DmzZone) objectInput.readObject();
        forwardingEnabled = objectInput.readBoolean();
        forwardingRules = (List) objectInput.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(4);
        id = (String) objectInput.readObject();
        isIpAddressCheckEnabled = objectInput.readBoolean();
        isIpAddressPartnerMatchEnabled = objectInput.readBoolean();
        isSecurityTerminationEnabled = objectInput.readBoolean();
        jpaId = objectInput.readLong();
        jpaVersion = objectInput.readInt();
        localPort = objectInput.readInt();
        name = (String) objectInput.readObject();
        networkSettings = (NetworkSettings) objectInput.readObject();
        readTimeout = objectInput.readLong();
        // Fields of this class start here, in the same alphabetical order as pcFieldNames.
        allowUploadOnDelExchange = objectInput.readBoolean();
        ciphers = (List) objectInput.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(16);
        clientSessionTimeout = objectInput.readInt();
        dsaKeyLength = objectInput.readInt();
        dsaKeyName = (String) objectInput.readObject();
        dsaKeyType = (String) objectInput.readObject();
        hostBasedAuthentication = (Boolean) objectInput.readObject();
        maxAuthentications = objectInput.readInt();
        maxConnections = objectInput.readInt();
        namespace = (String) objectInput.readObject();
        overrideSSH = objectInput.readBoolean();
        passwordAuthentication = (Boolean) objectInput.readObject();
        publicKeyAuthentication = (Boolean) objectInput.readObject();
        remoteHost = (String) objectInput.readObject();
        remotePort = objectInput.readInt();
        rsaKeyLength = objectInput.readInt();
        rsaKeyName = (String) objectInput.readObject();
        rsaKeyType = (String) objectInput.readObject();
    }

    /**
     * Adds nothing of its own and defers to the superclass; it must stay paired with
     * pcWriteUnmanaged.
     */
    protected void pcReadUnmanaged(ObjectInput objectInput)
            throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(objectInput);
    }

    /**
     * Writes the state that readExternal expects, in the same order; primitive fields use the
     * matching primitive write so the reader's readInt, readLong and readBoolean calls stay
     * aligned.
     */
    public void writeExternal(ObjectOutput objectOutput)
            throws IOException {
        pcWriteUnmanaged(objectOutput);
        if (pcStateManager != null) {
            // An attached StateManager may write the whole object itself; when it reports that it
            // did, the method returns and writes no fields.
            if (pcStateManager.writeDetached(objectOutput))
                return;
        } else {
            // Without a StateManager, the detached state and a null placeholder fill the two slots
            // readExternal reads before the field values.
            objectOutput.writeObject(pcGetDetachedState());
            objectOutput.writeObject(null);
        }
        // Inherited fields come first in the same order readExternal reads them back.
        objectOutput.writeObject(bindAddresses);
        objectOutput.writeObject(credentials);
        objectOutput.writeObject(dmzZone);
        objectOutput.writeBoolean(forwardingEnabled);
        objectOutput.writeObject(forwardingRules);
        objectOutput.writeObject(id);
        objectOutput.writeBoolean(isIpAddressCheckEnabled);
        objectOutput.writeBoolean(isIpAddressPartnerMatchEnabled);
        objectOutput.writeBoolean(isSecurityTerminationEnabled);
        objectOutput.writeLong(jpaId);
        objectOutput.writeInt(jpaVersion);
        objectOutput.writeInt(localPort);
        objectOutput.writeObject(name);
        objectOutput.writeObject(networkSettings);
        objectOutput.writeLong(readTimeout);
        // Fields of this class follow in alphabetical order, matching pcFieldNames and
        // readExternal.
        objectOutput.writeBoolean(allowUploadOnDelExchange);
        objectOutput.writeObject(ciphers);
        objectOutput.writeInt(clientSessionTimeout);
        objectOutput.writeInt(dsaKeyLength);
        objectOutput.writeObject(dsaKeyName);
        objectOutput.writeObject(dsaKeyType);
        objectOutput.writeObject(hostBasedAuthentication);
        objectOutput.writeInt(maxAuthentications);
        objectOutput.writeInt(maxConnections);
        objectOutput.writeObject(namespace);
        objectOutput.writeBoolean(overrideSSH);
        objectOutput.writeObject(passwordAuthentication);
        objectOutput.writeObject(publicKeyAuthentication);
        objectOutput.writeObject(remoteHost);
        objectOutput.writeInt(remotePort);
        objectOutput.writeInt(rsaKeyLength);
        objectOutput.writeObject(rsaKeyName);
        objectOutput.writeObject(rsaKeyType);
    }

    /**
     * Defers entirely to the superclass; readExternal's pcReadUnmanaged must consume exactly what
     * this writes.
     */
    protected void pcWriteUnmanaged(ObjectOutput out)
            throws IOException {
        super.pcWriteUnmanaged(out);
    } // end openjpa-generated

}
