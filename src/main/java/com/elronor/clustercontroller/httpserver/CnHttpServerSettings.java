package com.elronor.clustercontroller.httpserver;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.dmznode.ForwardingTarget;
import com.dalrolia.dmznode.HttpTerminationSecurityParams;
import com.dalrolia.dmznode.PartialForwardingRule;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParamsTLS;
import com.dalrolia.transport.TransportConstants;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.GINetUtil;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Persistent settings of a CN HTTP(S) server, enhanced for OpenJPA.
 */
@Entity
@Table(name = "CnHttpServerSettings")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL"},
        justification =
                "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CnHttpServerSettings extends AbstractPersistableObject
        implements ForwardingTarget, TransportConstants,
        CipherSuiteConfigurable, PersistenceCapable, Externalizable {
    /**
     * The default port number for reaching the HTTPS UI.
     */
    public static final int HTTPS_DEFAULT_PORT = 6443;

    /**
     * The default port number for reaching the HTTPS SSO UI.
     */
    public static final int HTTPS_SSO_DEFAULT_PORT = 6543;

    /**
     * The name of the HTTP server instance.
     */
    public static final String HTTP_SETTINGS_NAME = "CnHttpServer";

    /**
     * The name of the HTTPS server instance.
     */
    public static final String HTTPS_SETTINGS_NAME = "CnHttpsServer";

    /**
     * The name of the HTTPS SSO server instance.
     */
    public static final String HTTPS_SSO_SETTINGS_NAME = "CnHttpsSsoServer";

    /**
     * The attribute name for the name of the instance.
     */
    public static final String ATTR_NAME = "name";

    /**
     * The attribute name for the port of the instance.
     */
    public static final String ATTR_LOCAL_PORT = "localPort";

    /**
     * The attribute name for the UI HTTPS port.
     */
    public static final String ATTR_HTTPS_PORT = "httpsUIPort";

    /**
     * The attribute name for the HTTPS SSO UI port.
     */
    public static final String ATTR_HTTPS_SSO_PORT = "httpsSsoUIPort";

    /**
     * The attribute name for the HTTPS cert id.
     */
    public static final String ATTR_HTTPS_CERT_ID = "httpsCertId";

    /**
     * The attribute name for if https is used
     */
    public static final String ATTR_ENABLE_HTTPS = "enableHttps";

    /**
     * The attribute name for if https SSO is used
     */
    public static final String ATTR_ENABLE_HTTPS_SSO = "enableHttpsSso";

    /**
     * The attribute name for though https is active
     */
    public static final String ATTR_HTTPS_ACTIVE = "httpsActive";

    /**
     * The attribute name for though http and https are active
     */
    public static final String ATTR_HTTP_AND_HTTPS_ACTIVE = "bothActive";

    /**
     * The attribute name for if https requires client authentication
     */
    public static final String ATTR_CLIENT_AUTHENTICATION =
            "clientAuthentication";

    /**
     * The attribute name for if http is used
     */
    public static final String ATTR_ENABLE_HTTP = "enableHttp";

    /**
     * The attribute name for the UI HTTP port.
     */
    public static final String ATTR_HTTP_PORT = "httpUIPort";

    /**
     * The attribute name for though http is active
     */
    public static final String ATTR_HTTP_ACTIVE = "httpActive";

    /**
     * The attribute name for overriding the cipher suites.
     */
    public static final String ATTR_IS_OVERRIDE = "isOverrideSSL";

    /**
     * The attribute name for SSL terminated in the DMZ.
     */
    public static final String ATTR_IS_SSL_DMZ_TERMINATED =
            "isSslDmzTerminated";

    /**
     * Restricted cipher suites attribute name.
     */
    public static final String ATTR_SSL_CIPHER_SUITES = "SSLCipherSuites";

    /**
     * The default port for the HTTP server instance.
     */
    public static final int HTTP_DEFAULT_PORT = 6080;


    // Surrogate key; equals and hashCode leave it out, so an unsaved copy can equal a stored row.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version, also read by pcIsDetached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "Name")
    private String name;

    @Column(name = "Enabled")
    private boolean enabled;

    @Column(name = "ReadTimeout")
    private long readTimeout;

    // Kept in its own table keyed by the settings OID. As a Set, duplicates collapse and order is
    // not kept.
    @ElementCollection(targetClass = java.lang.String.class, fetch = FetchType.LAZY)
    @Column(name = "BindAddress")
    @CollectionTable(name = "CnHttpServerBindAddrs", joinColumns =
    @JoinColumn(name = "CnHttpServerSettingsOID"))
    @ElementDependent(value = true)
    private Set<String> bindAddresses;

    @Column(name = "LocalPort")
    private int localPort;

    @Column(name = "KeyStoreFile")
    private String keyStoreFile;


    @Column(name = "CertId")
    private String certId;

    @Column(name = "Active")
    private boolean active;

    @Column(name = "ClientAuthentication")
    private boolean clientAuthentication;

    @Column(name = "IsSecurityTerminationEnabled")
    private boolean isSecurityTerminationEnabled;

    @Column(name = "ForwardingEnabled")
    private boolean forwardingEnabled;

    // Rules are persisted and removed together with the settings, and ElementDependent also
    // deletes a rule once it is dropped from the list. ServerOID cannot be null, so every rule
    // belongs to a server.
    @JoinColumn(name = "ServerOID", nullable = false)
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch =
            FetchType.LAZY)
    @ElementDependent(value = true)
    private List<PartialForwardingRule> forwardingRules;

    @Column(name = "OverrideSSL")
    private boolean overrideSSL;

    // Only persist cascades here, so removing the settings does not delete the cipher suite
    // entities. The Sequence column keeps list order across reloads, and that is the order
    // getCiphersAsArray returns.
    @JoinTable(name = "SelectedCipherSuites", joinColumns =
    @JoinColumn(name = "ServerOID"), inverseJoinColumns =
    @JoinColumn(name = "SSLCipherOID"))
    @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @OrderColumn(name = "Sequence")
    private List<RestrictedAvailableCipherSuite> cipherSuites;

    /**
     * Constructor for CnHttpServerSettings
     */
    public CnHttpServerSettings() {
        super();
        this.enabled = true;
        // A relative path, resolved against the working directory of the process.
        this.keyStoreFile = "../../common/conf/keys/ui-ssl.keys";
        this.certId = "";
        // Milliseconds, so 30000L is 30 seconds; see getReadTimeout.
        this.readTimeout = 30000L;
        this.localPort = -1;
        this.active = true;
        this.clientAuthentication = false;
        // Collections start empty rather than null so add and remove work on a fresh instance.
        this.cipherSuites = new ArrayList<RestrictedAvailableCipherSuite>();
        this.bindAddresses = new HashSet<>();
    }

    /**
     * Returns <code>true</code> if <code>o</code> is equal to <code>this</code>. Returns <code>false</code>
     * otherwise.
     *
     * @param o The object to check for equality.
     * @return boolean <code>true</code> if <code>o</code> is equal to <code>this</code>. Returns
     *         <code>false</code> otherwise.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        CnHttpServerSettings that = (CnHttpServerSettings) o;

        // Fields are read through the pc accessors so a managed instance loads lazy values before
        // comparing. jpaId, jpaVersion and forwardingEnabled take no part.
        if (pcGetactive(this) != pcGetactive(that))
            return false;
        if (pcGetclientAuthentication(this) !=
                pcGetclientAuthentication(that)) return false;
        if (pcGetenabled(this) != pcGetenabled(that)) return false;
        if (pcGetlocalPort(this) != pcGetlocalPort(that)) return false;
        if (pcGetreadTimeout(this) != pcGetreadTimeout(that)) return false;

        // Set equality ignores order, while forwarding rules and cipher suites are compared as
        // lists, where order matters.
        if (pcGetbindAddresses(this) != null ? !pcGetbindAddresses(this)
                .equals(pcGetbindAddresses(that)) :
                pcGetbindAddresses(that) != null) return false;

        if (pcGetcertId(this) != null ? !pcGetcertId(this)
                .equals(pcGetcertId(that)) :
                pcGetcertId(that) != null) return false;

        if (pcGetisSecurityTerminationEnabled(this) !=
                pcGetisSecurityTerminationEnabled
                        (that)) return false;

        if (pcGetforwardingRules(this) != null ? !pcGetforwardingRules(this)
                .equals
                        (pcGetforwardingRules(that)) :
                pcGetforwardingRules(that) != null) return false;


        if (pcGetkeyStoreFile(this) != null ? !pcGetkeyStoreFile(this).equals
                (pcGetkeyStoreFile(that)) :
                pcGetkeyStoreFile(that) != null) return false;
        if (pcGetname(this) != null ? !pcGetname(this).equals(pcGetname(that))
                : pcGetname(that) != null)
            return false;
        if (pcGetoverrideSSL(this) != pcGetoverrideSSL(that)) return false;

        return !(pcGetcipherSuites(this) != null ? !pcGetcipherSuites
                (this).equals(pcGetcipherSuites(that)) : pcGetcipherSuites
                (that) != null);
    }

    /**
     * Returns the hash code for this object.
     *
     * @return int The hash code for this object
     */
    public int hashCode() {
        int result;
        // Uses the same fields as equals. All of them are mutable, so an instance changed while
        // held in a hash-based collection can no longer be found there.
        result = (pcGetname(this) != null ? pcGetname(this).hashCode() : 0);
        result = 31 * result + (pcGetenabled(this) ? 1 : 0);
        // Folds the long into an int. For example, 30000 has no high bits and stays 30000, while
        // 2^32 + 5 becomes 1 ^ 5 = 4.
        result = 31 * result + (int)
                (pcGetreadTimeout(this) ^ (pcGetreadTimeout(this) >>> 32));
        result = 31 * result + (pcGetbindAddresses(this) != null ?
                pcGetbindAddresses(this).hashCode() : 0);
        result = 31 * result + pcGetlocalPort(this);
        result = 31 * result + (pcGetkeyStoreFile(this) != null ?
                pcGetkeyStoreFile(this).hashCode() : 0);
        result = 31 * result + (pcGetcertId(this) != null ?
                pcGetcertId(this).hashCode() : 0);
        result = 31 * result + (pcGetactive(this) ? 1 : 0);
        result = 31 * result + (pcGetclientAuthentication(this) ? 1 : 0);
        result = 31 * result + (pcGetisSecurityTerminationEnabled(this) ? 1 :
                0);
        result = 31 * result + (pcGetforwardingRules(this) != null ?
                pcGetforwardingRules(this).hashCode() : 0);
        result = 31 * result + (pcGetoverrideSSL(this) ? 1 : 0);
        result = 31 * result + (pcGetcipherSuites(this) != null ? pcGetcipherSuites
                (this).hashCode() : 0);
        return result;
    }

    /**
     * Returns the <code>String</code> representation of this object.
     *
     * @return String representation of this object.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(getName()));
        sb.append(", host:port=");
        sb.append(getLocalHostAndPort());
        sb.append(", enabled=");
        sb.append(isEnabled());
        return sb.toString();
    }

    /**
     * Returns the OID of the receiver.
     * @return long The OID of this object.
     */
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	/**
	 * @return int used for on-update concurrency checks
	 */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

    /*
     * (non-Javadoc)
     *
     * @see com.dalrolia.util.ObservingObject#isEnabled()
     */
    public boolean isEnabled() {
        return pcGetenabled(this);
    }

    /* (non-Javadoc)
     * @see com.dalrolia.util.ObservingObject#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled) {
        pcSetenabled(this, enabled);
    }

    /**
     * Returns the bind address for this server
     *
     * @return String[] bind addresses in this server
     */
    public String[] getBindAddresses() {
        // A null set yields an empty array. The result is a fresh array, so changing it does not
        // change the stored set.
        if (pcGetbindAddresses(this) == null) {
            return new String[0];
        }
        return (String[]) pcGetbindAddresses(this).toArray(new String[pcGetbindAddresses
                (this).size()]);
    }

    /**
     * Adds a new bindAddress to the server
     *
     * @param ipAddress bindAddresses to add to the instance
     * @return boolean true if the address was successfully added, false otherwise
     */
    public boolean addBindAddress(String ipAddress) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("The IP address cannot be null");
        }
        // Set semantics: adding an address already present returns false and changes nothing.
        return pcGetbindAddresses(this).add(ipAddress);
    }

    /**
     * Removes a bindAddresses from the settings
     *
     * @param ipaddress bindAddresses to remove from the settings
     * @return <code>true</code> if the removal was successful, <code>false</code>
     *         otherwise
     */
    public boolean removeBindAddress(String ipaddress) {
        //remove the address and return whether we were able to remove it.
        boolean removed = false;
        // Unlike addBindAddress, a null address is no error here; the method just returns false.
        if (ipaddress != null) {
            removed = pcGetbindAddresses(this).remove(ipaddress);
        }
        return removed;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elronor.util.Persistable#getName()
     */
    public String getName() {
        return pcGetname(this);
    }

    /* (non-Javadoc)
     * @see com.elronor.util.Persistable#setName(java.lang.String)
     */
    public void setName(String name) {
        pcSetname(this, name);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dalrolia.dmznode.ForwardingTarget#getDefaultPort()
     */
    public int getDefaultPort() {
        // HTTPS_SETTINGS_NAME maps to 6443 and HTTPS_SSO_SETTINGS_NAME to 6543; every other name,
        // null included, gets 6080.
        return (HTTPS_SETTINGS_NAME.equals(pcGetname(this)) ?
                HTTPS_DEFAULT_PORT : HTTPS_SSO_SETTINGS_NAME.equals(pcGetname(this)) ?
                HTTPS_SSO_DEFAULT_PORT : HTTP_DEFAULT_PORT);
    }

    /* (non-Javadoc)
     * @see com.dalrolia.dmznode.ForwardingTarget#getLocalPort()
     */
    public int getLocalPort() {
        return pcGetlocalPort(this);
    }

    /**
     * Sets the port for this http server
     *
     * @param port the port to set
     */
    public void setLocalPort(int port) {
        pcSetlocalPort(this, port);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dalrolia.dmznode.ForwardingTarget#getLocalHostAndPort()
     */
    public String getLocalHostAndPort() {
        StringBuilder sb = new StringBuilder();
        String[] bindAddrs = getBindAddresses();
        if (bindAddrs == null || bindAddrs.length == 0) {
            InetAddress serverInetAddress =
                    GINetUtil.getInstance().getBindAddress();
            String hostname = null;
            if (serverInetAddress == null) {
                hostname = "0.0.0.0";
            } else {
                hostname = serverInetAddress.getHostAddress();
            }
            sb.append(hostname);
        } else {
            sb.append(StringUtil.toString(bindAddrs));
        }
        sb.append(":");
        sb.append(getLocalPort());
        return sb.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dalrolia.dmznode.ForwardingTarget#getNodeType()
     */
    public String getNodeType() {
        return "CN";
    }

    /**
     * Returns the readTimeout for this http server
     *
     * @return readTimeout for this http server
     */
    public UnitOfTime getReadTimeout() {
        // Stored as milliseconds, so the default 30000 comes back as 30 seconds.
        return UnitOfTime.createMilliseconds((pcGetreadTimeout(this)));
    }

    /**
     * Sets the readTimeout for this http server
     *
     * @param readTimeout to set for this http server
     */
    public void setReadTimeout(UnitOfTime readTimeout) {
        // readTimeout must not be null; only its millisecond value is kept.
        pcSetreadTimeout(this, readTimeout.toMilliseconds());
    }

    /**
     * Get the certificate ID for this object.
     *
     * @return String The ID for this server.
     */
    public String getCertId() {
        return pcGetcertId(this);
    }

    /**
     * Sets the certificate ID for this object.
     */
    public void setCertId(String ID) {
        pcSetcertId(this, ID);
    }

    /**
     * Returns the active for this http server
     *
     * @return active for this http server
     */
    public boolean isActive() {
        return pcGetactive(this);
    }

    /**
     * Sets the state for this http server
     *
     * @param active the active state to set
     */
    public void setActive(boolean active) {
        pcSetactive(this, active);
    }

    /**
     * Gets the client authentication information.
     * @return boolean This will be true if we are doing client authentication
     *   for this server, false otherwise.
     */
    public boolean isClientAuthentication() {
        return pcGetclientAuthentication(this);
    }

    /**
     * Sets the client authentication information.
     */
    public void setClientAuthentication(boolean clientAuthentication) {
        pcSetclientAuthentication(this, clientAuthentication);
    }

    /* (non-Javadoc)
     * @see com.dalrolia.dmznode.ForwardingTarget#isForwardingEnabled()
     */
    public boolean isForwardingEnabled() {
        return pcGetforwardingEnabled(this);
    }

    /* (non-Javadoc)
     * @see com.dalrolia.dmznode.ForwardingTarget#
     *     setForwardingEnabled(boolean)
     */
    public void setForwardingEnabled(boolean forwardingEnabled) {
        pcSetforwardingEnabled(this, forwardingEnabled);
    }

    /* (non-Javadoc)
     * @see com.dalrolia.dmznode.ForwardingTarget#isSecurityTerminationEnabled()
     */
    public boolean isSecurityTerminationEnabled() {
        return pcGetisSecurityTerminationEnabled(this);
    }

    /* (non-Javadoc)
     * @see com.dalrolia.dmznode.ForwardingTarget#setSecurityTerminationEnabled(
     *     boolean)
     */
    public void setSecurityTerminationEnabled(boolean securityTerminationEnabled) {
        pcSetisSecurityTerminationEnabled(this, securityTerminationEnabled);
    }

    /* (non-Javadoc)
     * @see com.dalrolia.dmznode.ForwardingTarget#
     *     isIpAddressCheckEnabled()
     */
    public boolean isIpAddressCheckEnabled() {
        // Always false, and the matching setter throws.
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalrolia.dmznode.ForwardingTarget#
     *     setIpAddressCheckEnabled(boolean)
     */
    public void setIpAddressCheckEnabled(boolean isIpAddressCheckEnabled) {
        // not supported, but required by the ForwardingTarget interface
        throw new UnsupportedOperationException
                ("DMZ IP address checking not supported");
    }

    /* (non-Javadoc)
     * @see com.dalrolia.dmznode.ForwardingTarget#
     *     isIpAddressPartnerMatchEnabled()
     */
    public boolean isIpAddressPartnerMatchEnabled() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dalrolia.dmznode.ForwardingTarget#setIpAddressPartnerMatchEnabled(
     *     boolean)
     */
    public void setIpAddressPartnerMatchEnabled(
            boolean isIpAddressPartnerMatchEnabled) {
        // not supported, but required by the ForwardingTarget interface
        throw new UnsupportedOperationException
                ("DMZ partner IP address matching not supported");
    }

    /* (non-Javadoc)
     * @see com.dalrolia.dmznode.ForwardingTarget#getSortedForwardingRules()
     */
    public List<PartialForwardingRule> getSortedForwardingRules() {
        // A null list yields a new empty list. Otherwise the result is a sorted copy, leaving the
        // stored order untouched; PartialForwardingRule's natural ordering decides the order.
        if (pcGetforwardingRules(this) == null) {
            return new ArrayList<PartialForwardingRule>();
        }
        List<PartialForwardingRule> sortedForwardingRules =
                new ArrayList<PartialForwardingRule>(pcGetforwardingRules(this));
        Collections.sort(sortedForwardingRules);
        return sortedForwardingRules;
    }

    /* (non-Javadoc)
     * @see com.dalrolia.dmznode.ForwardingTarget#setForwardingRules(java.util.List)
     */
    public void setForwardingRules(List<PartialForwardingRule> forwardingRules) {
        pcSetforwardingRules(this, forwardingRules);
    }

    /* (non-Javadoc)
     * @see
     * com.dalrolia.dmznode.ForwardingTarget#getDmzZone()
     */
    public DmzZone getDmzZone() {
        // return null as we don't support DMZ zones
        return null;
    }

    /* (non-Javadoc)
     * @see
     * com.dalrolia.dmznode.ForwardingTarget#setDmzZone(com.dalrolia.dmznode.DmzZone)
     */
    public void setDmzZone(DmzZone zone) {
        //  we don't support DMZ zones
        throw new UnsupportedOperationException("The CN http server does not " +
                "support DMZ zones...");
    }

    /**
     * Get id that uniquely identifies forwarding target
     */
    public String getUniqueForwardingTargetId() {
        return getLocalHostAndPort() + getName();
    }


    /**
     * Sets whether the cipher suites are overridden.
     */
    @Override
    public void setOverrideCipherSuites(final boolean b) {
        // Sets only the flag; the selected suites stay as they are and are used by
        // getSecurityTerminationParams only while the flag is true.
        this.pcSetoverrideSSL(this, b);
    }

    /**
     * If the User configures his own cipher suites then this method will
     * return true
     *@return                  true if the SSL is overridden
     */
    @Override
    public boolean isOverrideCipherSuites() {
        return this.isOverrideSSL();
    }

    /**
     * Returns the flag for cipher overridden
     */
    public boolean isOverrideSSL() {
        return pcGetoverrideSSL(this);
    }

    /**
     * Get the List of restricted cipher suites
     *
     * @return  List of the selected CipherSuite as Restricted
     */
    public List<RestrictedAvailableCipherSuite> getCipherSuites() {
        return pcGetcipherSuites(this);
    }

    /**
     * get the restricted cipher suite as an array of string
     *
     *@return  array object of the CipherSuites
     */
    public String[] getCiphersAsArray() {
        RestrictedAvailableCipherSuite restrictedAvailableCipherSuite;
        ArrayList<String> restrictedCipherSuites = new ArrayList<String>();
        // Skips null entries and keeps the stored order, so [A, null, B] gives {A, B}.
        for (RestrictedAvailableCipherSuite pcGetcipherSuite :
                (List<RestrictedAvailableCipherSuite>) pcGetcipherSuites(this)) {
            restrictedAvailableCipherSuite = pcGetcipherSuite;
            if (restrictedAvailableCipherSuite != null) {
                restrictedCipherSuites
                        .add(restrictedAvailableCipherSuite.getCipherSuitesName());
            }
        }
        String[] result = new String[restrictedCipherSuites.size()];
        return restrictedCipherSuites.toArray(result);
    }

    /**
     * Adds the new cipherSuites to the ciphers
     * @param ciphers cipherSuites to add to the instance
     * @return <code>true</code> if the add was successful, <code>false</code>
     * otherwise
     */
    public boolean addCipherSuite(CipherSuite ciphers) {
        //add cipherSuites
        if (ciphers == null) {
            throw new IllegalArgumentException("The Cipher cannot be null");
        }
        // Only RestrictedAvailableCipherSuite instances can be stored; any other CipherSuite
        // implementation fails with ClassCastException. Because this is a list, the same suite can
        // be added twice.
        return pcGetcipherSuites(this)
                .add((RestrictedAvailableCipherSuite) ciphers);
    }

    /**
     * remove cipher suite from the server instance
     * @param suite cipher suite to remove
     * @return true if the removal is successful, false otherwise
     */
    public boolean removeCipherSuite(CipherSuite suite) {
        // Removes only the first equal entry when a suite was added more than once.
        return pcGetcipherSuites(this).remove(suite);
    }

    public void clearCipherSuites() {
        // Empties the selection but leaves the override flag; with override on,
        // getSecurityTerminationParams then passes an empty cipher array.
        pcGetcipherSuites(this).clear();
    }

    /**
     * Get the TerminationSecurityParams for the termination of security
     * (SSL).
     *
     * @return    TerminationSecurityParams containing termination security
     *            parameters.
     */
    @Override
    public TerminationSecurityParams getSecurityTerminationParams() {
        // Returns null rather than an empty params object when termination is off, so callers must
        // check.
        if (!isSecurityTerminationEnabled()) {
            return null;
        }

        // The PSE comes from HttpsServerStarter, while the certificate comes from this entity's
        // certId.
        PSE pse = HttpsServerStarter.getPse();
        CertificateId certificateId =
                CertificateId.getInstance(pcGetcertId(this));
        TerminationSecurityParamsTLS secParms =
                new HttpTerminationSecurityParams(pse.getId(), certificateId,
                        pcGetclientAuthentication(this));
        // SSL is always set, and the protocols come from the shared HTTPS server protocol list,
        // not from this entity.
        secParms.setSSL(true);
        secParms.setProtocols(TLSProtocolsUtil.HTTPS
                .getEnabledServerProtocols());

        // Without override, the params keep their own cipher setting and the stored selection is
        // ignored, even when it is non-empty.
        if (pcGetoverrideSSL(this)) {
            secParms.setCipherSuites(this.getCiphersAsArray());
        }
        return secParms;
    }

    // Tells OpenJPA which enhancement contract this class implements.
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // pcInheritedFieldCount is private and never assigned, so it stays 0 and each absolute field
    // index equals its local index; for example, jpaId is index 9. pcPCSuperclass likewise stays
    // null, so the registry sees no persistent superclass fields.
    private static int pcInheritedFieldCount;
    static Class setClass;
    static Class stringClass;
    static Class listClass;
    static Class settingsClass;
    // pcFieldNames lists the sixteen managed fields in alphabetical order, and that position is
    // each field's index everywhere in this class. It drives pcFieldTypes and pcFieldFlags by
    // position, the switch cases in pcReplaceField, pcProvideField and pcCopyField, and the
    // offsets in the pcGet/pcSet accessors. It also fixes the 9 in pcCopyKeyFieldsFromObjectId and
    // the read and write order in readExternal and writeExternal. Adding, removing or renaming a
    // persistent field means updating all of these together, plus the count in
    // pcGetManagedFieldCount.
    private static String[] pcFieldNames = new String[] {
        "active", "bindAddresses", "certId", "cipherSuites",
        "clientAuthentication", "enabled", "forwardingEnabled",
        "forwardingRules", "isSecurityTerminationEnabled", "jpaId", "jpaVersion",
        "keyStoreFile", "localPort", "name", "overrideSSL", "readTimeout"
    };
    // Each entry must be the declared type of the field at the same position in pcFieldNames, with
    // collections registered by interface rather than element type. The setClass, stringClass and
    // listClass fields cache each looked-up class, so they must be declared above this array.
    private static Class[] pcFieldTypes = new Class[] {
        Boolean.TYPE, setClass != null ? setClass : (setClass =
            classForName("java.util.Set")),
        stringClass != null ? stringClass : (stringClass =
            classForName("java.lang.String")),
        listClass != null ? listClass : (listClass =
            classForName("java.util.List")),
        Boolean.TYPE, Boolean.TYPE, Boolean.TYPE,
        listClass != null ? listClass : (listClass =
            classForName("java.util.List")),
        Boolean.TYPE, Long.TYPE, Integer.TYPE,
        stringClass != null ? stringClass : (stringClass =
            classForName("java.lang.String")),
        Integer.TYPE,
        stringClass != null ? stringClass : (stringClass =
            classForName("java.lang.String")),
        Boolean.TYPE, Long.TYPE,
    };
    // One flag per field, in the same order as pcFieldNames; the values are read by OpenJPA, not
    // by this class.
    private static byte[] pcFieldFlags = new byte[] {
        26, 5, 26, 5, 26, 26, 26, 5, 26, 26, 21, 26, 26, 26, 26, 26
    };
    private static Class pcPCSuperclass;

    static {
        // Static initializers run in textual order, so this registration must stay below the name,
        // type and flag arrays; moved above them it would register null arrays. It also builds a
        // prototype instance, so the constructor runs during class initialization.
        PCRegistry.register(settingsClass != null ? settingsClass :
            (settingsClass =
             classForName("com.elronor.clustercontroller.httpserver.CnHttpServerSettings")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "CnHttpServerSettings", new CnHttpServerSettings());
    }

    /**
     * This field is intended for internal use only.
     */
    protected transient boolean pcVersionInit;
    /**
     * This field is intended for internal use only.
     */
    protected transient StateManager pcStateManager;

    /**
     * This method is intended for internal use only.
     */
    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames.
        return 16;
    }

    /**
     * This method is intended for internal use only.
     */
    static Class classForName(String s) {
        // Lookup failures become NoClassDefFoundError, an unchecked error, so this can be called
        // from static field initializers.
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * This method is intended for internal use only.
     */
    protected void pcClearFields() {
        // Resets every managed field to its Java default, overriding the constructor defaults; the
        // collections become null here.
        this.active = false;
        this.bindAddresses = null;
        this.certId = null;
        this.cipherSuites = null;
        this.clientAuthentication = false;
        this.enabled = false;
        this.forwardingEnabled = false;
        this.forwardingRules = null;
        this.isSecurityTerminationEnabled = false;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.keyStoreFile = null;
        this.localPort = 0;
        this.name = null;
        this.overrideSSL = false;
        this.readTimeout = 0;
    }

    /**
     * This method is intended for internal use only.
     */
    public PersistenceCapable pcNewInstance(StateManager state, Object obj,
        boolean flag) {
        // When flag is true, pcClearFields wipes the constructor defaults (enabled, port -1, 30 s
        // timeout, empty collections) so the state manager supplies every value. When flag is
        // false, those defaults stay on the new instance.
        CnHttpServerSettings result = new CnHttpServerSettings();
        if (flag) {
            result.pcClearFields();
        }
        result.pcStateManager = state;
        // The object id must be a LongId; any other id type fails the cast.
        result.pcCopyKeyFieldsFromObjectId(obj);
        return result;
    }

    /**
     * This method is intended for internal use only.
     */
    public PersistenceCapable pcNewInstance(StateManager state,
        boolean flag) {
        CnHttpServerSettings result = new CnHttpServerSettings();
        if (flag) {
            result.pcClearFields();
        }
        result.pcStateManager = state;
        return result;
    }

    /**
     * This method is intended for internal use only.
     */
    public void pcReplaceField(int index) {
        // Indices below the inherited count are rejected, and indices past 15 fall through the
        // switch and are rejected too.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
            case 0:
                this.active = pcStateManager.replaceBooleanField(this, index);
                return;
            case 1:
                this.bindAddresses = (Set) pcStateManager.replaceObjectField
                    (this, index);
                return;
            case 2:
                this.certId = pcStateManager.replaceStringField(this, index);
                return;
            case 3:
                this.cipherSuites =
                    (List) pcStateManager.replaceObjectField(this, index);
                return;
            case 4:
                this.clientAuthentication = pcStateManager.replaceBooleanField
                    (this, index);
                return;
            case 5:
                this.enabled = pcStateManager.replaceBooleanField(this, index);
                return;
            case 6:
                this.forwardingEnabled = pcStateManager.replaceBooleanField
                    (this, index);
                return;
            case 7:
                this.forwardingRules =
                    (List) pcStateManager.replaceObjectField(this, index);
                return;
            case 8:
                this.isSecurityTerminationEnabled = pcStateManager
                    .replaceBooleanField(this, index);
                return;
            case 9:
                this.jpaId = pcStateManager.replaceLongField(this, index);
                return;
            case 10:
                this.jpaVersion = pcStateManager.replaceIntField(this, index);
                // Marking the version as set lets pcIsDetached report true even after the state
                // manager is gone.
                pcVersionInit = true;
                return;
            case 11:
                this.keyStoreFile = pcStateManager
                    .replaceStringField(this, index);
                return;
            case 12:
                this.localPort = pcStateManager.replaceIntField(this, index);
                return;
            case 13:
                this.name = pcStateManager.replaceStringField(this, index);
                return;
            case 14:
                this.overrideSSL = pcStateManager.replaceBooleanField(this,
                    index);
                return;
            case 15:
                this.readTimeout = pcStateManager.replaceLongField(this, index);
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * This method is intended for internal use only.
     */
    public void pcReplaceFields(int[] indexes) {
        // Each index is checked by pcReplaceField; an invalid one throws partway, leaving the
        // earlier fields already replaced.
        for (int i = 0; i < indexes.length; i++)
            pcReplaceField(indexes[i]);
    }

    /**
     * This method is intended for internal use only.
     */
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
            case 0:
                pcStateManager.providedBooleanField(this, index, this.active);
                return;
            case 1:
                pcStateManager.providedObjectField(this, index, this
                    .bindAddresses);
                return;
            case 2:
                pcStateManager.providedStringField(this, index, this.certId);
                return;
            case 3:
                pcStateManager.providedObjectField(this, index, this
                    .cipherSuites);
                return;
            case 4:
                pcStateManager.providedBooleanField(this, index, this
                    .clientAuthentication);
                return;
            case 5:
                pcStateManager.providedBooleanField(this, index, this.enabled);
                return;
            case 6:
                pcStateManager.providedBooleanField(this, index, this
                    .forwardingEnabled);
                return;
            case 7:
                pcStateManager.providedObjectField(this, index, this
                    .forwardingRules);
                return;
            case 8:
                pcStateManager.providedBooleanField(this, index, this
                    .isSecurityTerminationEnabled);
                return;
            case 9:
                pcStateManager.providedLongField(this, index, this.jpaId);
                return;
            case 10:
                pcStateManager.providedIntField(this, index, this.jpaVersion);
                return;
            case 11:
                pcStateManager.providedStringField(this, index, this
                    .keyStoreFile);
                return;
            case 12:
                pcStateManager.providedIntField(this, index, this.localPort);
                return;
            case 13:
                pcStateManager.providedStringField(this, index, this.name);
                return;
            case 14:
                pcStateManager.providedBooleanField(this, index, this
                    .overrideSSL);
                return;
            case 15:
                pcStateManager.providedLongField(this, index, this.readTimeout);
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * This method is intended for internal use only.
     */
    public void pcProvideFields(int[] indexes) {
        for (int i = 0; i < indexes.length; i++)
            pcProvideField(indexes[i]);
    }

    /**
     * This method is intended for internal use only.
     */
    protected void pcCopyField(CnHttpServerSettings obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
            case 0:
                this.active = obj.active;
                return;
            case 1:
                this.bindAddresses = obj.bindAddresses;
                return;
            case 2:
                this.certId = obj.certId;
                return;
            case 3:
                this.cipherSuites = obj.cipherSuites;
                return;
            case 4:
                this.clientAuthentication = obj.clientAuthentication;
                return;
            case 5:
                this.enabled = obj.enabled;
                return;
            case 6:
                this.forwardingEnabled = obj.forwardingEnabled;
                return;
            case 7:
                this.forwardingRules = obj.forwardingRules;
                return;
            case 8:
                this.isSecurityTerminationEnabled = obj
                    .isSecurityTerminationEnabled;
                return;
            case 9:
                this.jpaId = obj.jpaId;
                return;
            case 10:
                this.jpaVersion = obj.jpaVersion;
                return;
            case 11:
                this.keyStoreFile = obj.keyStoreFile;
                return;
            case 12:
                this.localPort = obj.localPort;
                return;
            case 13:
                this.name = obj.name;
                return;
            case 14:
                this.overrideSSL = obj.overrideSSL;
                return;
            case 15:
                this.readTimeout = obj.readTimeout;
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * This method is intended for internal use only.
     */
    public void pcCopyFields(Object obj, int[] indexes) {
        CnHttpServerSettings other = (CnHttpServerSettings) obj;
        // Copying is only allowed between two instances held by the same state manager. A
        // mismatch, or a pair with no manager, throws before any field is copied.
        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < indexes.length; i++)
            pcCopyField(other, indexes[i]);
    }

    /**
     * This method is intended for internal use only.
     */
    public Object pcGetGenericContext() {
        // This and the pc queries below return null or false for an unmanaged instance instead of
        // failing.
        if (pcStateManager == null)
            return null;
        return pcStateManager.getGenericContext();
    }

    /**
     * This method is intended for internal use only.
     */
    public Object pcFetchObjectId() {
        if (pcStateManager == null)
            return null;
        return pcStateManager.fetchObjectId();
    }

    /**
     * This method is intended for internal use only.
     */
    public boolean pcIsDeleted() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isDeleted();
    }

    /**
     * This method is intended for internal use only.
     */
    public boolean pcIsDirty() {
        if (pcStateManager == null)
            return false;
        StateManager sm = pcStateManager;
        // The redefinition helper gets a chance to flag changed fields before the dirty state is
        // read.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    /**
     * This method is intended for internal use only.
     */
    public boolean pcIsNew() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isNew();
    }

    /**
     * This method is intended for internal use only.
     */
    public boolean pcIsPersistent() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isPersistent();
    }

    /**
     * This method is intended for internal use only.
     */
    public boolean pcIsTransactional() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isTransactional();
    }

    /**
     * This method is intended for internal use only.
     */
    public boolean pcSerializing() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.serializing();
    }

    /**
     * This method is intended for internal use only.
     */
    public void pcDirty(String fieldName) {
        // An unmanaged instance has no dirty tracking, so this call does nothing.
        if (pcStateManager == null)
            return;
        pcStateManager.dirty(fieldName);
    }

    /**
     * This method is intended for internal use only.
     */
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    /**
     * This method is intended for internal use only.
     */
    public Object pcGetVersion() {
        // An unmanaged instance reports its raw field boxed; new Integer is the DM_NUMBER_CTOR
        // warning suppressed on the class.
        if (pcStateManager == null)
            return new Integer(jpaVersion);
        return pcStateManager.getVersion();
    }

    /**
     * This method is intended for internal use only.
     */
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        // An existing state manager decides what replaces it; only an unmanaged instance takes sm
        // directly. The method is synchronized so two threads cannot swap managers at once.
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    /**
     * This method is intended for internal use only.
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
        Object obj) {
        // Always throws InternalException for this class.
        throw new InternalException();
    }

    /**
     * This method is intended for internal use only.
     */
    public void pcCopyKeyFieldsToObjectId(Object obj) {
        throw new InternalException();
    }

    /**
     * This method is intended for internal use only.
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
        Object obj) {
        // Field 9 is jpaId.
        LongId oid = (LongId) obj;
        consumer.storeLongField(9 + pcInheritedFieldCount, oid.getId());
    }

    /**
     * This method is intended for internal use only.
     */
    public void pcCopyKeyFieldsFromObjectId(Object obj) {
        LongId oid = (LongId) obj;
        jpaId = oid.getId();
    }

    /**
     * This method is intended for internal use only.
     */
    public Object pcNewObjectIdInstance(Object obj) {
        // Builds a LongId from its string form, so obj must be a String.
        return new LongId(settingsClass != null ? settingsClass :
            (settingsClass =
             classForName("com.elronor.clustercontroller.httpserver.CnHttpServerSettings")),
            (String) obj);
    }

    /**
     * This method is intended for internal use only.
     */
    public Object pcNewObjectIdInstance() {
        return new LongId(settingsClass != null ? settingsClass :
            (settingsClass =
             classForName("com.elronor.clustercontroller.httpserver.CnHttpServerSettings")),
            jpaId);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static boolean pcGetactive(CnHttpServerSettings inst) {
        // Without a state manager (a new or detached instance) the field is read as is. When
        // managed, accessingField lets OpenJPA load a lazy or unloaded field first. Every pcGet
        // accessor below follows this pattern.
        if (inst.pcStateManager == null)
            return inst.active;
        int field = pcInheritedFieldCount + 0;
        inst.pcStateManager.accessingField(field);
        return inst.active;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetactive(CnHttpServerSettings inst,
        boolean val) {
        if (inst.pcStateManager == null) {
            inst.active = val;
            return;
        }
        // When managed, the field is not assigned here; the state manager records the change and
        // writes the value back through pcReplaceField. Every pcSet accessor below follows this
        // pattern.
        inst.pcStateManager.settingBooleanField(inst,
            pcInheritedFieldCount + 0, inst.active, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static Set pcGetbindAddresses(CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.bindAddresses;
        int field = pcInheritedFieldCount + 1;
        inst.pcStateManager.accessingField(field);
        return inst.bindAddresses;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetbindAddresses(CnHttpServerSettings inst,
        Set val) {
        if (inst.pcStateManager == null) {
            inst.bindAddresses = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 1,
            inst.bindAddresses, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static String pcGetcertId(CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.certId;
        int field = pcInheritedFieldCount + 2;
        inst.pcStateManager.accessingField(field);
        return inst.certId;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetcertId(CnHttpServerSettings inst,
        String val) {
        if (inst.pcStateManager == null) {
            inst.certId = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
            pcInheritedFieldCount + 2, inst.certId, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static List pcGetcipherSuites(CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.cipherSuites;
        int field = pcInheritedFieldCount + 3;
        inst.pcStateManager.accessingField(field);
        return inst.cipherSuites;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetcipherSuites(CnHttpServerSettings inst,
        List val) {
        if (inst.pcStateManager == null) {
            inst.cipherSuites = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
            pcInheritedFieldCount + 3, inst.cipherSuites, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static boolean pcGetclientAuthentication(
        CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.clientAuthentication;
        int field = pcInheritedFieldCount + 4;
        inst.pcStateManager.accessingField(field);
        return inst.clientAuthentication;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetclientAuthentication(
        CnHttpServerSettings inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.clientAuthentication = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
            pcInheritedFieldCount + 4, inst.clientAuthentication, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static boolean pcGetenabled(CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.enabled;
        int field = pcInheritedFieldCount + 5;
        inst.pcStateManager.accessingField(field);
        return inst.enabled;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetenabled(CnHttpServerSettings inst,
        boolean val) {
        if (inst.pcStateManager == null) {
            inst.enabled = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
            pcInheritedFieldCount + 5, inst.enabled, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static boolean pcGetforwardingEnabled(
        CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.forwardingEnabled;
        int field = pcInheritedFieldCount + 6;
        inst.pcStateManager.accessingField(field);
        return inst.forwardingEnabled;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetforwardingEnabled(
        CnHttpServerSettings inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.forwardingEnabled = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
            pcInheritedFieldCount + 6, inst.forwardingEnabled, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static List pcGetforwardingRules(
        CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.forwardingRules;
        int field = pcInheritedFieldCount + 7;
        inst.pcStateManager.accessingField(field);
        return inst.forwardingRules;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetforwardingRules(
        CnHttpServerSettings inst, List val) {
        if (inst.pcStateManager == null) {
            inst.forwardingRules = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
            pcInheritedFieldCount + 7, inst.forwardingRules, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static boolean pcGetisSecurityTerminationEnabled(
        CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.isSecurityTerminationEnabled;
        int field = pcInheritedFieldCount + 8;
        inst.pcStateManager.accessingField(field);
        return inst.isSecurityTerminationEnabled;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetisSecurityTerminationEnabled(
        CnHttpServerSettings inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.isSecurityTerminationEnabled = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
            pcInheritedFieldCount + 8, inst.isSecurityTerminationEnabled,
            val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static long pcGetjpaId(CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.jpaId;
        int field = pcInheritedFieldCount + 9;
        inst.pcStateManager.accessingField(field);
        return inst.jpaId;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetjpaId(CnHttpServerSettings inst, long val) {
        if (inst.pcStateManager == null) {
            inst.jpaId = val;
            return;
        }
        inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 9,
            inst.jpaId, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static int pcGetjpaVersion(CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.jpaVersion;
        int field = pcInheritedFieldCount + 10;
        inst.pcStateManager.accessingField(field);
        return inst.jpaVersion;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetjpaVersion(CnHttpServerSettings inst,
        int val) {
        if (inst.pcStateManager == null) {
            inst.jpaVersion = val;
            // As in pcReplaceField, a version set on an unmanaged instance marks it for
            // pcIsDetached.
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField(inst,
            pcInheritedFieldCount + 10, inst.jpaVersion, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static String pcGetkeyStoreFile(CnHttpServerSettings
        inst) {
        if (inst.pcStateManager == null)
            return inst.keyStoreFile;
        int field = pcInheritedFieldCount + 11;
        inst.pcStateManager.accessingField(field);
        return inst.keyStoreFile;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetkeyStoreFile(CnHttpServerSettings inst,
        String val) {
        if (inst.pcStateManager == null) {
            inst.keyStoreFile = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
            pcInheritedFieldCount + 11, inst.keyStoreFile, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static int pcGetlocalPort(CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.localPort;
        int field = pcInheritedFieldCount + 12;
        inst.pcStateManager.accessingField(field);
        return inst.localPort;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetlocalPort(CnHttpServerSettings inst,
        int val) {
        if (inst.pcStateManager == null) {
            inst.localPort = val;
            return;
        }
        inst.pcStateManager.settingIntField(inst,
            pcInheritedFieldCount + 12, inst.localPort, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static String pcGetname(CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.name;
        int field = pcInheritedFieldCount + 13;
        inst.pcStateManager.accessingField(field);
        return inst.name;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetname(CnHttpServerSettings inst, String val) {
        if (inst.pcStateManager == null) {
            inst.name = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
            pcInheritedFieldCount + 13, inst.name, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static boolean pcGetoverrideSSL(CnHttpServerSettings
        inst) {
        if (inst.pcStateManager == null)
            return inst.overrideSSL;
        int field = pcInheritedFieldCount + 14;
        inst.pcStateManager.accessingField(field);
        return inst.overrideSSL;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetoverrideSSL(CnHttpServerSettings inst,
        boolean val) {
        if (inst.pcStateManager == null) {
            inst.overrideSSL = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
            pcInheritedFieldCount + 14, inst.overrideSSL, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    private final static long pcGetreadTimeout(CnHttpServerSettings inst) {
        if (inst.pcStateManager == null)
            return inst.readTimeout;
        int field = pcInheritedFieldCount + 15;
        inst.pcStateManager.accessingField(field);
        return inst.readTimeout;
    }

    /**
     * This method is intended for internal use only.
     */
    private final static void pcSetreadTimeout(CnHttpServerSettings inst,
        long val) {
        if (inst.pcStateManager == null) {
            inst.readTimeout = val;
            return;
        }
        inst.pcStateManager.settingLongField(inst,
            pcInheritedFieldCount + 15, inst.readTimeout, val, 0);
    }

    /**
     * This method is intended for internal use only.
     */
    public Boolean pcIsDetached() {
        // Answers in three states: TRUE or FALSE when managed, TRUE when detached state or a
        // version survives, and null when the instance shows no evidence either way. That null
        // return is one of the findbugs warnings suppressed on the class.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        // DESERIALIZED alone does not count as detached; any other non-null detached state does.
        if (pcGetDetachedState() != null
            && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        // A nonzero version, or a version set while unmanaged, counts as evidence of a detached
        // copy.
        if (jpaVersion != 0)
            return Boolean.TRUE;
        if (pcVersionInit)
            return Boolean.TRUE;
        return null;
    }

    private transient Object pcDetachedState;

    /**
     * This method is intended for internal use only.
     */
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    /**
     * This method is intended for internal use only.
     */
    public void pcSetDetachedState(Object obj) {
        pcDetachedState = obj;
    }

    // Reads must mirror writeExternal exactly: first the detached state and the state manager,
    // then the sixteen fields in alphabetical order. Changing one side without the other misreads
    // every later value.
    public void readExternal(ObjectInput oi)
        throws IOException, ClassNotFoundException {
        pcReadUnmanaged(oi);
        pcSetDetachedState(oi.readObject());
        // The state manager is restored before the fields so that the proxyDetachedDeserialized
        // calls below have a manager to go to.
        pcReplaceStateManager((StateManager) oi.readObject());
        active = oi.readBoolean();
        bindAddresses = (Set) oi.readObject();
        // Indices 1, 3 and 7 are the collection fields bindAddresses, cipherSuites and
        // forwardingRules; each is handed to the state manager right after it is read.
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(1);
        certId = (String) oi.readObject();
        cipherSuites = (List) oi.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(3);
        clientAuthentication = oi.readBoolean();
        enabled = oi.readBoolean();
        forwardingEnabled = oi.readBoolean();
        forwardingRules = (List) oi.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(7);
        isSecurityTerminationEnabled = oi.readBoolean();
        jpaId = oi.readLong();
        jpaVersion = oi.readInt();
        keyStoreFile = (String) oi.readObject();
        localPort = oi.readInt();
        name = (String) oi.readObject();
        overrideSSL = oi.readBoolean();
        readTimeout = oi.readLong();
    }

    /**
     * This method is intended for internal use only.
     */
    protected void pcReadUnmanaged(ObjectInput oi)
        throws IOException, ClassNotFoundException {
        ;
    }

    public void writeExternal(ObjectOutput oo)
        throws IOException {
        pcWriteUnmanaged(oo);
        if (pcStateManager != null) {
            // A managed instance may write its whole detached form itself; when writeDetached
            // returns true the field writes below are skipped.
            if (pcStateManager.writeDetached(oo))
                return;
        } else {
            oo.writeObject(pcGetDetachedState());
            // An unmanaged instance writes null where the state manager would go, so the two
            // leading readObject calls in readExternal line up in both branches.
            oo.writeObject((Object) null);
        }
        // Same alphabetical order as readExternal.
        oo.writeBoolean(active);
        oo.writeObject(bindAddresses);
        oo.writeObject(certId);
        oo.writeObject(cipherSuites);
        oo.writeBoolean(clientAuthentication);
        oo.writeBoolean(enabled);
        oo.writeBoolean(forwardingEnabled);
        oo.writeObject(forwardingRules);
        oo.writeBoolean(isSecurityTerminationEnabled);
        oo.writeLong(jpaId);
        oo.writeInt(jpaVersion);
        oo.writeObject(keyStoreFile);
        oo.writeInt(localPort);
        oo.writeObject(name);
        oo.writeBoolean(overrideSSL);
        oo.writeLong(readTimeout);
    }

    /**
     * This method is intended for internal use only.
     */
    protected void pcWriteUnmanaged(ObjectOutput oo)
        throws IOException {
        ;
    }
}
