/*
 * Stores the common configuration of an embedded listening server as an abstract JPA entity: name,
 * GUID, local port, bind addresses, read timeout, credentials, network settings, and forwarding
 * and DMZ options. Subclasses supply the server type, default port and global name. Setters record
 * each change in a transient event-content log. preStore and preRemove register post-commit
 * actions that capture and clear that log, then, after commit, notify exchange-point listeners and
 * publish an Added, Updated or Removed event. Static helpers query the store by id, port or name,
 * list used ports and probe for a free one, while business methods reach fields through static pc
 * accessors that consult the attached OpenJPA StateManager.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.dmznode.ForwardingTarget;
import com.dalrolia.dmznode.PartialForwardingRule;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.transport.TransportConstants;
import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.oftp2.scx.processing.OftpScxManager;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettings;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettingsManager;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.ediintmsg.cem.processing.EdiintCemManager;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.util.GINetUtil;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * All subclasses share the ServerSettings table, and the concrete class name is stored in the
 * Class column. Subclasses must implement getServerType, getGlobalName and getDefaultPort, which
 * isGlobal, toString and autoAssignLocalPort depend on.
 */
@Entity
@Table(name = "ServerSettings")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class ServerSettings extends AbstractPersistableObject implements Copyable, Refreshable, ForwardingTarget, TransportConstants, PersistenceCapable, Externalizable {
    
    private static final Logger logger = Logger.getLogger(ServerSettings.class);

    // Attribute name used by getInstance(ServerSettingsId) to query on the persisted id; NAME_ATTR
    // and LOCAL_PORT_ATTR serve the name and port queries in the same way.
    protected static final String ID_ATTR = "id";

    /**
     * Constant representing the 'name' attribute.
     */
    public static final String NAME_ATTR = "name";

    /**
     * Constant representing the 'localPort' attribute.
     */
    public static final String LOCAL_PORT_ATTR = "localPort";

    // Database primary key and the number inside the LongId object id; copyInto does not copy it,
    // so a copy keeps its own identity.
    @Id
	@Column(name = "OID")
	@GeneratedValue
	public long jpaId;
	
	// Optimistic-lock version; a non-zero value also makes pcIsDetached report true when no state
	// manager is attached.
	@Version
	@Column(name = "JdoVersion")
	public int jpaVersion;
	
	// GUID string that identifies the object across the system; validateId fills it lazily, and
	// getUniqueForwardingTargetId and getInstance(ServerSettingsId) use it.
	@Column(name = "ID")
	public String id;
	
	// User-facing name; isGlobal compares it with the subclass's global name and isNameUnique
	// queries on it.
	@Column(name = "Name")
	public String name;

	// Read timeout in milliseconds; getReadTimeout wraps it in a UnitOfTime, so the default 30000
	// reads back as 30 seconds.
	@Column(name = "ReadTimeout")
	public long readTimeout = 30000L;
	
	// Addresses to listen on, kept sorted in their own collection table and removed with this row;
	// when the set is empty, getLocalHostAndPort falls back to the machine's bind address.
	@ElementCollection(targetClass = String.class, fetch=FetchType.LAZY)
	@Column(name = "BindAddress")
	@CollectionTable(name = "ServerBindAddresses",
		        joinColumns = @JoinColumn(name = "ServerSettingsOID"))
    @ElementDependent(true)	
	public SortedSet<String> bindAddresses = new TreeSet<String>();
	
	// -1 marks a port not yet chosen; autoAssignLocalPort replaces only negative values.
	@Column(name = "LocalPort")
	public int localPort = -1;
	
	// Required network settings, persisted and removed together with this object; copyInto copies
	// them deeply and functionallyConflictsWith compares them.
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
               @JoinColumn(name = "NetworkSettingsOID", nullable = false)
	@Dependent(true)
	public NetworkSettings networkSettings;
	
	// Forwarding switch compared by equals and hashed by hashCode; setForwardingEnabled records
	// every call as a change, even when the value does not change.
	@Column(name = "ForwardingEnabled")
	public boolean forwardingEnabled;
	
    // Forwarding rules joined by ServerOID and removed with this object; getSortedForwardingRules
    // returns a sorted copy, never this list.
    @JoinColumn(name = "ServerOID", nullable = false)
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @ElementDependent(true)
    public List<PartialForwardingRule> forwardingRules;
   
    // Only PERSIST cascades here, so removing these settings leaves the DMZ zone in place, and
    // copyInto hands the same zone reference to the copy.
    @OneToOne(cascade = CascadeType.PERSIST, fetch=FetchType.LAZY)
                @JoinColumn(name = "DmzZoneOID")    
    public DmzZone dmzZone;
    
    @Column(name = "IsSecurityTerminationEnabled")
    public boolean isSecurityTerminationEnabled;

    @Column(name = "IsIpAddressCheckEnabled")
    public boolean isIpAddressCheckEnabled;

    @Column(name = "IsIpAddressPartnerMatchEnabled")
    public boolean isIpAddressPartnerMatchEnabled;

	// Required credentials owned by this object; the certificate and PSE setters expect both the
	// credentials and their X509 part to exist, which initCredentials guarantees.
	@OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
                @JoinColumn(name = "CredentialsOID", nullable = false)
	@Dependent(true)
	public Credentials credentials;

    // Change log filled by addChange; being transient, it is neither persisted nor serialized, and
    // getExtendedEventContent clears it once an event has captured it.
    private transient ExtendedEventContent changes;
    
    /**
     * Returns a value indicating whether the serverSettings conflicts with
     * the given object, i.e. both use the same local port and network settings.
     *
     * @param obj The comparison object.
     * @return <code>true</code> if there are conflicts.
     */
    public boolean functionallyConflictsWith(Object obj) {
        // Unlike equals, only the port and the network settings decide a conflict. Two objects
        // with different names and ids, both on port 8080 with equal network settings, conflict,
        // and an object always conflicts with itself.
        if (this == obj) {
            return true;
        }

        // The classes must match exactly, so settings of two different subclasses never conflict,
        // even on the same port.
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        final ServerSettings serverSettings = (ServerSettings) obj;

        if (pcGetlocalPort(this) != pcGetlocalPort(serverSettings)) return false;
        // Null-safe comparison: two null network settings count as equal.
        if (pcGetnetworkSettings(this) != null ? !pcGetnetworkSettings(this).equals(pcGetnetworkSettings(serverSettings)) : pcGetnetworkSettings(serverSettings) != null) return false;
        return true;
    }

    /**
     * Returns a value indicating whether the serverSettings is equal to
     * the given object.
     *
     * @param obj The comparison object.
     * @return <code>true</code> if equal.
     */
    public boolean equals(Object obj) {
        // Compares every persistent field except jpaId and jpaVersion, reading each one through
        // its pc accessor so that lazily loaded fields are fetched before the comparison.
        if (this == obj) {
            return true;
        }

        // Instances of different concrete subclasses are never equal, even when all shared fields
        // match.
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }

        final ServerSettings serverSettings = (ServerSettings) obj;

        if (pcGetforwardingEnabled(this) != pcGetforwardingEnabled(serverSettings)) return false;
        if (pcGetisSecurityTerminationEnabled(this) != pcGetisSecurityTerminationEnabled(serverSettings)) return false;
        if (pcGetisIpAddressCheckEnabled(this) != pcGetisIpAddressCheckEnabled(serverSettings)) return false;
        if (pcGetisIpAddressPartnerMatchEnabled(this) != pcGetisIpAddressPartnerMatchEnabled(serverSettings)) return false;
        if (pcGetlocalPort(this) != pcGetlocalPort(serverSettings)) return false;
        if (pcGetreadTimeout(this) != pcGetreadTimeout(serverSettings)) return false;
        if (pcGetbindAddresses(this) != null ? !pcGetbindAddresses(this).equals(pcGetbindAddresses(serverSettings)) : pcGetbindAddresses(serverSettings) != null) return false;
        if (pcGetcredentials(this) != null ? !pcGetcredentials(this).equals(pcGetcredentials(serverSettings)) : pcGetcredentials(serverSettings) != null) return false;
        if (pcGetdmzZone(this) != null ? !pcGetdmzZone(this).equals(pcGetdmzZone(serverSettings)) : pcGetdmzZone(serverSettings) != null) return false;
        if (pcGetforwardingRules(this) != null ? !pcGetforwardingRules(this).equals(pcGetforwardingRules(serverSettings)) : pcGetforwardingRules(serverSettings) != null) return false;
        if (pcGetid(this) != null ? !pcGetid(this).equals(pcGetid(serverSettings)) : pcGetid(serverSettings) != null) return false;
        if (pcGetname(this) != null ? !pcGetname(this).equals(pcGetname(serverSettings)) : pcGetname(serverSettings) != null) return false;
        if (pcGetnetworkSettings(this) != null ? !pcGetnetworkSettings(this).equals(pcGetnetworkSettings(serverSettings)) : pcGetnetworkSettings(serverSettings) != null) return false;
        return true;
    }

    /**
     * Returns a hash code for this serverSettings.
     *
     * @return int
     */
    public int hashCode() {
        int result;
        // Combines the same fields that equals compares in a 31-multiplier chain, so equal objects
        // hash equally; a null contributes 0, and a boolean contributes 1 or 0.
        result = (pcGetid(this) != null ? pcGetid(this).hashCode() : 0);
        result = 31 * result + (pcGetname(this) != null ? pcGetname(this).hashCode() : 0);
        // Folds the 64-bit timeout into 32 bits; for the default 30000 the high word is 0, so this
        // term adds 30000.
        result = 31 * result + (int) (pcGetreadTimeout(this) ^ (pcGetreadTimeout(this) >>> 32));
        result = 31 * result + (pcGetbindAddresses(this) != null ? pcGetbindAddresses(this).hashCode() : 0);
        result = 31 * result + pcGetlocalPort(this);
        result = 31 * result + (pcGetnetworkSettings(this) != null ? pcGetnetworkSettings(this).hashCode() : 0);
        result = 31 * result + (pcGetforwardingEnabled(this) ? 1 : 0);
        result = 31 * result + (pcGetforwardingRules(this) != null ? pcGetforwardingRules(this).hashCode() : 0);
        result = 31 * result + (pcGetdmzZone(this) != null ? pcGetdmzZone(this).hashCode() : 0);
        result = 31 * result + (pcGetisSecurityTerminationEnabled(this) ? 1 : 0);
        result = 31 * result + (pcGetisIpAddressCheckEnabled(this) ? 1 : 0);
        result = 31 * result + (pcGetisIpAddressPartnerMatchEnabled(this) ? 1 : 0);
        result = 31 * result + (pcGetcredentials(this) != null ? pcGetcredentials(this).hashCode() : 0);
        return result;
    }

    /**
     * Copies the serverSettings into the concrete type.
     *
     * @param targetObj the target object.
     */
    public void copyInto(Object targetObj) {
        // A null target is ignored, and a target that is not a ServerSettings fails with
        // ClassCastException. jpaId and jpaVersion are not copied.
        if (targetObj == null) {
            return;
        }

        final ServerSettings theCopy = (ServerSettings) targetObj;
        pcSetid(theCopy, pcGetid(this));
        pcSetname(theCopy, pcGetname(this));
        pcSetlocalPort(theCopy, pcGetlocalPort(this));
        pcSetreadTimeout(theCopy, pcGetreadTimeout(this));
        pcSetforwardingEnabled(theCopy, pcGetforwardingEnabled(this));
        pcSetisSecurityTerminationEnabled(theCopy, pcGetisSecurityTerminationEnabled(this));
        pcSetisIpAddressCheckEnabled(theCopy, pcGetisIpAddressCheckEnabled(this));
        pcSetisIpAddressPartnerMatchEnabled(theCopy, pcGetisIpAddressPartnerMatchEnabled(this));
        // The zone is shared, not owned, so the copy refers to the same zone.
        pcSetdmzZone(theCopy, pcGetdmzZone(this));
        // Credentials, network settings and forwarding rules are copied deeply. When a source
        // field is null, the target's field is left unchanged.
        if (pcGetcredentials(this) != null) {
            pcSetcredentials(theCopy, (Credentials) pcGetcredentials(this).copy());
        }
        
        // The copy gets a fresh set rather than sharing this one. Each address goes through
        // addBindAddress, so the copy also records one AddedBindAddress change per address.
        if (pcGetbindAddresses(this) != null) {
            pcSetbindAddresses(theCopy, new TreeSet<String>());
            String[] addresses = getBindAddresses();
            for (String address : addresses) {
                theCopy.addBindAddress(address);
            }
        }
        
        if (pcGetnetworkSettings(this) != null) {
            pcSetnetworkSettings(theCopy, pcGetnetworkSettings(this).copy());
        }
        
        if (pcGetforwardingRules(this) != null) {
            // Each rule is rebuilt with the PartialForwardingRule copy constructor into a new list
            // sized to the source, so the two objects never share rule instances.
            pcSetforwardingRules(theCopy, new ArrayList<PartialForwardingRule>(pcGetforwardingRules(this).size()));
            for (PartialForwardingRule rule : (List<PartialForwardingRule>) pcGetforwardingRules(this)) {
                pcGetforwardingRules(theCopy).add(new PartialForwardingRule(rule));
            }
        }
    }

	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	// Has a side effect: the first call on an object without an id assigns a new GUID, and later
	// calls wrap that same string.
	public ServerSettingsId getId() {
		validateId();
		return new ServerSettingsId(pcGetid(this));
	}

	public String[] getBindAddresses() {
        // Returns a new array in the set's sorted order, or an empty array when the set is null.
        // Callers never get null, and changing the array does not touch the set.
        return pcGetbindAddresses(this) == null ? new String[0] : ((String[]) pcGetbindAddresses(this).toArray(new String [pcGetbindAddresses(this).size()]));
    }

    /**
     * Add a bind address.
     * @param ipAddress a valid IP address (can be with DNS or numeric
     *   like "192.168.0.1")
     * @return true if the ip address was new and was added
     * @throws IllegalArgumentException if ip address is null
     */
    public boolean addBindAddress(String ipAddress)
    {
        // Null is rejected before it reaches the set. A duplicate leaves the set unchanged,
        // returns false and records no change.
        if (ipAddress == null) {
            throw new IllegalArgumentException("The IP address cannot be null");
        }
        
        boolean added = pcGetbindAddresses(this).add(ipAddress);
        if (added) {
            addChange("AddedBindAddress", ipAddress);
        }
        return added;
    }

    /**
     * Remove a bind address
     * @param ipaddress
     * @return boolean
     */
    public boolean removeBindAddress(String ipaddress) {
        boolean removed = false;
        // A null address counts as absent: nothing is removed, false is returned and no change is
        // recorded.
        if (ipaddress != null) {
            removed = pcGetbindAddresses(this).remove(ipaddress);
        }
        if (removed) {
            addChange("RemovedBindAddress", ipaddress);
        }
        return removed;
    }
	
	public boolean isForwardingEnabled() {
		return pcGetforwardingEnabled(this);
	}

	public void setForwardingEnabled(boolean forwardingEnabled) {
		pcSetforwardingEnabled(this,forwardingEnabled);
		addChange("setForwardingEnabled", Boolean.valueOf(forwardingEnabled));
	}

	public List<PartialForwardingRule> getSortedForwardingRules() {
                // A null list yields a new empty list; otherwise the rules are copied and sorted
                // by their natural order, so the persisted list keeps its own order.
                if (pcGetforwardingRules(this) == null) return new ArrayList<PartialForwardingRule>();
                ArrayList<PartialForwardingRule> sortedForwardingRules = new ArrayList<PartialForwardingRule>(pcGetforwardingRules(this));
		Collections.sort(sortedForwardingRules);
		return sortedForwardingRules;
	}
	
    /**
     * {@inheritDoc}
     * @see com.dalrolia.dmznode.ForwardingTarget#getNodeType()
     */
	public String getNodeType() {
		// Constant node type returned unless a subclass overrides this method.
		return "TE";
	}

	public void setForwardingRules(List<PartialForwardingRule> forwardingRules) {
		// The argument must not be null, because its size is recorded as the change value.
		pcSetforwardingRules(this,forwardingRules);
		addChange("setForwardingRules", forwardingRules.size());
	}

	public DmzZone getDmzZone() {
		return pcGetdmzZone(this);
	}

    /**
     * {@inheritDoc}
     * @see com.dalrolia.dmznode.ForwardingTarget#getUniqueForwardingTargetId()
     */
	public String getUniqueForwardingTargetId() {
		// Returns the raw id, which is null while none has been assigned; unlike getId, it never
		// assigns one.
		return pcGetid(this);
	}

	public void setDmzZone(DmzZone dmzZone) {
		pcSetdmzZone(this,dmzZone);
		// A change is recorded only for a zone that has a name; clearing the zone with null
		// records nothing.
		if (dmzZone != null && dmzZone.getName() != null) {
			addChange("setDmzZone", dmzZone.getName());
		}
	}
	
	/**
	 * Get the name which identifies this server settings object for it's user.
	 * Not to be confused with #getId() which is used to identify unique objects
	 * within the system.
	 * @return
	 */
	public String getName() {
		return pcGetname(this);
	}

	/**
	 * Sets the name which identifies this server settings object for it's user.
     * Not to be confused with #getId() which is used to identify unique objects
     * within the system.
	 */
	public void setName(String name) {
		// The name change is recorded as SetName even when the new name equals the old one.
		pcSetname(this,name);
		addChange("SetName", name);
	}
	
    /**
     * Gets the local host and port string value.  If bindIPAddresses
     * are specified then they will be used.  Otherwise, the InetAddress bound 
     * to the server node computer will be used.
     */
	public String getLocalHostAndPort() {
		final StringBuilder sb = new StringBuilder();
        final String [] bindAddrs = getBindAddresses();
			
		if (bindAddrs == null || bindAddrs.length == 0) {
			GINetUtil gInetUtil = GINetUtil.getInstance();
			InetAddress serverInetAddress = gInetUtil.getBindAddress();
			sb.append(serverInetAddress == null ? "0.0.0.0" : serverInetAddress.getHostAddress());
		} else {
			// All bind addresses are rendered together by StringUtil.toString and share one port
			// suffix.
			sb.append(StringUtil.toString(bindAddrs));
		}
		sb.append(":");
		sb.append(getLocalPort());
		
		return sb.toString();
	}
	
	/**
	 * Gets the port on which this server currently listens for requests from
	 * the local host.
	 */
	public int getLocalPort() {
		return pcGetlocalPort(this);
	}

	public void autoAssignLocalPort(){
	    // Only a negative, unassigned port is replaced, with the search starting at the subclass
	    // default port. The value is set directly, so unlike setLocalPort no change is recorded.
	    if (pcGetlocalPort(this) < 0) {
	        final int usablePort = getNextUnusedPort(getDefaultPort());
	        pcSetlocalPort(this,usablePort);
	    }
	}
	
	public void setLocalPort(int localPort) {
		pcSetlocalPort(this,localPort);
		addChange("SetLocalPort", localPort);
	}

	/**
     * Checks if the specified port is in use in the system.
     *
     * @param port the port to check.
     * @return <code>true</code> if used.
     */
    public static boolean isPortInUse(final int port)
    {
        // Counts both server settings and cluster-node HTTP server settings, loading all of them
        // on each call; the int is boxed, so contains compares by value.
        return getAllUsedLocalPorts().contains(port);
    }

    /**
	 * Gets the amount of time this server will block I/O operations.
	 */
	public UnitOfTime getReadTimeout() {
		return UnitOfTime.createMilliseconds(pcGetreadTimeout(this));
	}

	/**
	 * Sets the amount of time this server will block I/O operations.
	 * @param timeout
	 */
	public void setReadTimeout(UnitOfTime timeout) {
		// The timeout must not be null. It is stored as milliseconds, while the change entry
		// records the string form of the UnitOfTime.
		pcSetreadTimeout(this,timeout.toMilliseconds());
		addChange("SetReadTimeout", timeout);
	}
	
	/**
	 * Gets the credentials that will be required by the remote servers
	 * that wish to contact this server (and connect).
	 */
	public Credentials getCredentials() {
		return pcGetcredentials(this);
	}
	
	/**
	 * Sets the credentials that will be required by the remote servers
	 * that wish to contact this server (and connect).
	 */
	public void setCredentials(Credentials credentials) {
		pcSetcredentials(this,credentials);
		addChange("SetCredentials", credentials);
	}

	public String getDomain(){
		// The base settings have no domain; this empty value and the no-op setter below apply
		// unless a subclass overrides them.
		return "";
	}
	
	public void setDomain(String domain) {
		// sub-classes override appropriately.
	}

    public int getRemotePort(){
		// 0 is the base value; subclasses that use a remote port override this getter and its
		// setter.
		return 0;
	}
    
    public void setRemotePort(int port) {
        // sub-classes override appropriately.
    }
	
    /**
     * Initializes the credentials to an empty object if it is currently null.
     */
	public void initCredentials() {
		// Idempotent: existing credentials are kept untouched. Otherwise new credentials with
		// empty X509 credentials are set through setCredentials, which also records a
		// SetCredentials change.
		Credentials credentials = getCredentials();
		if (credentials != null) {
			return;
		}
		credentials = new Credentials();
		credentials.setX509CertificateCredentials(new X509CertificateCredentials());
		setCredentials(credentials);
	}
	
	
	
	public void setCertificateId(CertificateId id) {
		// Requires both credentials and X509 credentials, so a new object needs initCredentials
		// first; no change entry is recorded.
		getCredentials().getX509CertificateCredentials().setCertificateId(id);
	}
	
	public CertificateId getCertificateId() {
		// Never throws: null credentials, null X509 credentials or any exception while reading the
		// id all yield null, and only the exception case is logged as a warning.
		Credentials credentials = getCredentials();
		if (credentials == null) {
		    if (logger.isDebugEnabled()) {
                logger.debug("Credentials field is null; Unable to obtain certificate id from server settings " +
                        getName());
		    }
			return null;
		}
		
		try {
			if (credentials.getX509CertificateCredentials() == null)
				return null;
			return credentials.getX509CertificateCredentials().getCertificateId();
		} catch (Exception ex) {
			logger.warn("Unable to obtain certificate id from server settings " + getName(), ex);
		}
		return null;
	}

	public PSE getPSE() {
		try {
			// Any failure, including absent credentials, is caught and logged as a warning, and
			// null is returned instead.
			return PSE.getInstance(getCredentials().
										getX509CertificateCredentials().getPseId());
		} catch(Exception ex) {
			logger.warn("Unable to obtain PSE from server settings " + getName(), ex);
		}
		return null;
	}

	public void setPSE(PSEId pseId) {
		// Same precondition as setCertificateId: credentials and their X509 part must exist, and
		// no change is recorded.
		getCredentials().getX509CertificateCredentials().setPseId(pseId);
	}

	/**
	 * Gets the party that owns these server settings.
	 * Subclasses should return the proper owning party.
	 */
	public Party getOwningParty() {
		// The base settings report no owner; subclasses return their owning party, and ownable
		// ones can delegate to getOwningPartyForOwnableServers.
		return null;
	}
	
	protected Party getOwningPartyForOwnableServers() {
	    // A global server has no owner, whatever exchange points use it.
	    if (isGlobal()) {
	        // Global server settings are not owned by anyone
	        return null;
	    }
	    
	    // Non-global server settings can only be applied to exchange points owned by the same party.
	    Collection<ServerExchangePoint> serverExchanges = getAssociatedExchangePoints();
	    if (serverExchanges != null && !serverExchanges.isEmpty()) {
	        // The first exchange point's owner stands for all of them; with no exchange points,
	        // null is returned.
	        return serverExchanges.iterator().next().getOwningParty();
	    } else {
	        return null;
	    }
	}
	
	public NetworkSettings getNetworkSettings() {
		return pcGetnetworkSettings(this);
	}
	
	public void setNetworkSettings(NetworkSettings networkSettings) {
		pcSetnetworkSettings(this,networkSettings);
		addChange("SetNetworkSettings", networkSettings);
	}
	
	/**
	 * Causes the server settings to refresh it's state deeply from the database.
	 */
	public void refreshDeep() {
		// Reloads this object's own state first, then asks the credentials, the only related
		// object handled here, to refresh deeply.
		refresh();
		
		if (pcGetcredentials(this) != null) {
			pcGetcredentials(this).refreshDeep();
		}
	}
	
	private void validateId() {
                // Assigns a new GUID only when none is set, so an existing id is never replaced.
                if(pcGetid(this) == null) {
			pcSetid(this,GUIDGenerator.getInstance().getGUID());
		}
	}
	
    protected void preStore() {
        // Ensures the id exists before the row is written.
        validateId();

        final EventType type;
        // An object that is already persistent produces an Updated event, and a new one produces
        // an Added event.
        if (PersistenceUtil.isPersistent(this)) {
            type = EventType.Administration_Configuration_EmbeddedServer_Updated;
        } else {
            type = EventType.Administration_Configuration_EmbeddedServer_Added;
        }
        
        // The PostStore action is built here, so its constructor captures and clears the change
        // log now; changes made after this call fall into the next event.
        PersistenceUtil.registerTransactionAction(this.getEntityManager(), new PostStore(type));
    }
        
    protected void preRemove() {
        // The event content, pending changes included, is captured when the action is created,
        // while the object can still describe itself.
        final EventType type = EventType.Administration_Configuration_EmbeddedServer_Removed;
        PersistenceUtil.registerTransactionAction(this.getEntityManager(), new PostDelete(type));
    }

    protected void deleteIfNotGlobal() {
        // A subclass's global server is never removed by this method; every other instance is
        // removed.
        if (isGlobal()) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting global server: " + pcGetname(this));
        }
        remove();
    }
    
    /**
     * @return the human readable representation of the server type
     */
    public abstract String getServerType();
    
    /**
     * Get the name of global server for a subclass, or return <code>null</code> if
     * global server is not supported.
     * @return String
     */
    protected abstract String getGlobalName();
    
    /**
     * Return whether this is the given server is global server.
     * 
     * @return boolean
     */
    public boolean isGlobal() {
        // True only when the subclass supports a global server (a non-null global name) and this
        // object's name equals it exactly, case included.
        return getGlobalName() != null && getGlobalName().equals(pcGetname(this));
    }
    
    /**
     * @return default local port for the settings type
     */
    public abstract int getDefaultPort();
    
    public void resetChanges() {
    	changes = null;
    }
    
    public ExtendedEventContent getChanges() {
    	return changes;
    }
    
    protected void addChange(ExtendedEventContent change) {
    	// The container named Changes is created on the first change and dropped again by
    	// resetChanges or getExtendedEventContent.
    	if (this.changes == null) {
    		this.changes = new ExtendedEventContent("Changes");
    	}
    	this.changes.add(change);
    }
    
    protected void addChange(String description, Object value) {
    	// Values are stored as strings, so a null value becomes the text "null".
    	this.addChange(new ExtendedEventContent(description, String.valueOf(value)));
    }
    
    protected void addChange(String description, int value) {
    	// The int is turned into text and passed on as an Object, reaching the overload above.
    	this.addChange(description, String.valueOf(value));
    }
    	
    protected void addChange(String description) {
    	// Records a change that carries an empty value.
    	this.addChange(description, "");
    }
    
	protected ExtendedEventContent getExtendedEventContent() {
		// Builds an Info entry that names the server by id, name and type, appends the pending
		// changes and then clears them, so each change reaches at most one event.
		ExtendedEventContent eec = new ExtendedEventContent("Info")
		.add("Server", "id=" + pcGetid(this) + ", name=" + pcGetname(this) + ", type=" + getServerType())
		.add(this.getChanges());
		resetChanges();
		return eec;
	}
	
	/**
	 * Returns whether the common non-ServerSettings specific properties of this object is complete.
	 * @return boolean 
	 */
	public boolean isComplete() {
		// The base settings are always complete; subclasses can narrow this.
		return true;
	}
    
    /**
     * Returns whether trusted root certificates are available when the
     * credentials require authentication.
     * @return boolean 
     */
    public boolean hasRootCertificates() {
        // Only credentials that require authentication need trusted roots: the PSE must then hold
        // at least one trusted certificate, and a PSE that cannot be loaded counts as none. Null
        // credentials, or credentials without authentication, return true.
        Credentials credentials = getCredentials();
        if (credentials != null 
                && credentials.getX509CertificateCredentials().shouldAuthenticate()) {
            try {
                return (credentials.getX509CertificateCredentials().getPse().getTrustedCertificates().size() != 0);
            } catch (CertificateManagementException e) {
                // we couldn't get the pse so we cannot have trusted certificates
            }
            return false;
        } else {
            return true;
        }
    }
    
    public Collection<ServerExchangePoint> getAssociatedExchangePoints() {
    	// Runs a fresh query, on every call, for exchange points whose serverSettings is this
    	// object, so each method below costs one query per call.
    	LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(),ServerExchangePoint.class);
    	query.appendEQ("serverSettings", this);
    	return query.execute();
    }
    
	/**
	 * Returns if the given ServerSettings is used by any Server Exchanges
	 * regardless of their business protocol.
	 * @return
	 */
	public boolean isUsed() {
		// True when at least one exchange point of any business protocol refers to these settings.
		return ! getAssociatedExchangePoints().isEmpty();
	}
	
	/**
	 * Checks to see if any Server Exchange-Trading Points are associated with this ServerSettings.
	 * Returns true if any exchanges do not use the integration business protocol.
	 * @return
	 */
	public boolean isUsedByTrading() {
		// Stops at the first non-integration exchange point; with no exchange points, both this
		// method and isUsedByIntegration return false.
		for(ServerExchangePoint pt : getAssociatedExchangePoints()) {
			if (!pt.isIntegration()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks to see if any Server Exchange points exist that use the integration business protocol
	 * which are associated with this ServerSettings
	 * @return
	 */
	public boolean isUsedByIntegration() {
		// Mirror of isUsedByTrading: stops at the first integration exchange point.
		for(ServerExchangePoint pt : getAssociatedExchangePoints()) {
			if (pt.isIntegration()) {
				return true;
			}
		}
		return false;
	}

	public boolean isSecurityTerminationEnabled() {
		return pcGetisSecurityTerminationEnabled(this);
	}

	public void setSecurityTerminationEnabled(boolean securityTerminationEnabled) {
		pcSetisSecurityTerminationEnabled(this, securityTerminationEnabled);
		addChange("setSecurityTerminationEnabled", Boolean.valueOf(pcGetisSecurityTerminationEnabled(this)));
	}

	public boolean isIpAddressCheckEnabled() {
		return pcGetisIpAddressCheckEnabled(this);
	}

	public void setIpAddressCheckEnabled(boolean ipAddressCheckEnabled) {
		pcSetisIpAddressCheckEnabled(this, ipAddressCheckEnabled);
		addChange("setIpAddressCheckEnabled", Boolean.valueOf(pcGetisIpAddressCheckEnabled(this)));
	}

	public boolean isIpAddressPartnerMatchEnabled() {
		return pcGetisIpAddressPartnerMatchEnabled(this);
	}

	public void setIpAddressPartnerMatchEnabled(boolean ipAddressPartnerMatchEnabled) {
		pcSetisIpAddressPartnerMatchEnabled(this, ipAddressPartnerMatchEnabled);
		addChange("setIpAddressPartnerMatchEnabled", Boolean.valueOf(pcGetisIpAddressPartnerMatchEnabled(this)));
	}
    
    /**
     * {@inheritDoc}
     * @see com.dalrolia.dmznode.ForwardingTarget#getSecurityTerminationParams()
     */
	public TerminationSecurityParams getSecurityTerminationParams() {
    	return null;
    }
    
    public boolean supportsCem() {
        // Exchange points whose business protocol resolves to null are skipped; the first protocol
        // type that supports CEM ends the search with true.
        for(ServerExchangePoint sep : getAssociatedExchangePoints()) {
            BusinessProtocol bp = BusinessProtocol.getInstance(sep);
            if (bp != null) {
                if (EdiintCemManager.businessProtocolSupportsCem(bp.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean supportsOftpScx() {
        // The same scan as supportsCem, but OftpScxManager decides per protocol type.
        for(ServerExchangePoint sep : getAssociatedExchangePoints()) {
            BusinessProtocol bp = BusinessProtocol.getInstance(sep);
            if (bp != null) {
                if (OftpScxManager.businessProtocolSupportsOftpScx(bp.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean supportsCertExchange() {
        // May run two queries, because supportsOftpScx is evaluated only when supportsCem finds
        // nothing.
        if (supportsCem() || supportsOftpScx()) {
            return true;
        }
        return false;
    }

    /**
     * Locate an instance of the correct <tt>ServerSettings</tt> type.
     *
     * @param ssId <tt>ServerSettingsId</tt> to seek.
     * @return a <tt>ServerSettings</tt> object or <code>null</code>.
     */
    public static ServerSettings getInstance(ServerSettingsId ssId) {
        // Matches the id string across all subclasses and returns the first match or null; ssId
        // must not be null, because its toString is used.
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),ServerSettings.class);
        query.appendEQ(ID_ATTR, ssId.toString());
        return (ServerSettings) query.findFirst();
    }

    /**
     * Locate an instance of the correct <tt>ServerSettings</tt> type by the local port.
     *
     * @param port The local port to seek.
     * @return An instance of the specified class or <code>null</code>.
     */
    public static <E extends ServerSettings> E getInstance(final int port, final Class<E> classes) {
        // Searches only instances of the given class and returns the first one on that port, or
        // null when the list is empty.
        final LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),classes);
        query.setFlushBeforeQueries(false);
        query.appendEQ(LOCAL_PORT_ATTR, Integer.valueOf(port));
        final List<E> serverSettingsList = query.execute();
        return (serverSettingsList.size() > 0) ? serverSettingsList.get(0) : null;
    }

    /**
     * Gets the server settings that uses the specified local port.
     *
     * @param port the port to search for
     * @return the server settings instance or <code>null</code> if no
     *      settings uses the specified port.
     */
    public static ServerSettings getInstance(final int port) {
        // Searches every settings type; getNextUnusedPort probes ports with this method.
        final LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),ServerSettings.class);
        query.setFlushBeforeQueries(false);
        query.appendEQ(LOCAL_PORT_ATTR, Integer.valueOf(port));
        final List serverSettingsList = query.execute();
        return (serverSettingsList.size() > 0) ? (ServerSettings) serverSettingsList.get(0) : null;
    }

    /**
     * Returns all used ports.
     *
     * @return a list of all used ports.
     */
    public static List<Integer> getAllUsedLocalPorts()
    {
        // Collects ports from every ServerSettings and every cluster-node HTTP server setting into
        // a new ascending list. Duplicates are kept, and an unassigned port of -1 is included too.
        final List<Integer> ports = new ArrayList<Integer>();
        for (ServerSettings settings : ServerSettingsManager.getAll()) {
            ports.add(Integer.valueOf(settings.getLocalPort()));
        }

        for (CnHttpServerSettings cnHttpServerSetting : CnHttpServerSettingsManager.getAll()) {
            ports.add(Integer.valueOf(cnHttpServerSetting.getLocalPort()));
        }
        Collections.sort(ports);
        return ports;
    }

    /**
     * Returns all used ports.
     *
     * @param excludedPort specifies a port to exclude.
     * @return a list of all used ports (except the excludedPort) parameter.
     */
    public static List<Integer> getAllUsedLocalPorts(final int excludedPort)
    {
        final List<Integer> ports = getAllUsedLocalPorts();
        // Removes by value through Integer.valueOf, not by index, and only the first occurrence:
        // ports [80, 443, 443] with 443 excluded give [80, 443].
        ports.remove(Integer.valueOf(excludedPort));
        return ports;
    }

    /**
     * Returns all used ports except the local port of this server.
     *
     * @return a list of all used ports.
     */
    public List<Integer> getAllUsedLocalPortsExcludingSelf()
    {
        final List<Integer> ports = getAllUsedLocalPorts();
        // Same removal by value with this object's own port, so other settings sharing that port
        // still count as used.
        ports.remove(Integer.valueOf(getLocalPort()));
        return ports;
    }

    /**
     * Returns the next unused port.
     *
     * @param startingPort the starting port offset.
     * @return The next unused port.
     */
    public static int getNextUnusedPort(final int startingPort)
    {
        // Probes upward from startingPort with getInstance(int). For example, with 8080 and 8081
        // taken and 8082 free, a start of 8080 returns 8082. Only ServerSettings are checked here,
        // not the cluster-node HTTP ports that getAllUsedLocalPorts also counts.
        int unusedPort = startingPort;
        ServerSettings found = ServerSettings.getInstance(unusedPort);

        // Tries at most 5000 consecutive ports.
        int i = 0;
        // Once 5000 increments have been made, the loop ends and startingPort + 5000 is returned,
        // whether or not that port is taken.
        while (i < 5000 && found != null) {
            ++unusedPort;
            found = ServerSettings.getInstance(unusedPort);
            ++i;
        }

        return unusedPort;
    }
    
    /**
     * Check if the <tt>name</tt> is unique.
     * @param serverName the server name.
     * @return <code>true</code> if unique.
     */
    public static boolean isNameUnique(final String serverName) {
    	// Unique means that no stored settings of any type has exactly this name; a stored object
    	// with this name, including the one being edited, makes the result false.
    	LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),ServerSettings.class);
    	query.appendEQ(NAME_ATTR, serverName);
    	if (query.findFirst() == null) {
    		return true;
    	} else {
    		return false;
    	}
    }

	/**
	 * Identifies server settings using the server type, the server name,
	 * the host and port and, if present, the network settings.
	 */
	public String toString() {
		// Calls getLocalHostAndPort, so with no bind addresses it also consults GINetUtil; network
		// settings are appended only when present.
		StringBuilder sb = new StringBuilder(this.getServerType() + " server settings; ");
		sb.append("name=");
		sb.append(getName());
		sb.append(", host:port=");
		sb.append(getLocalHostAndPort());
		if (pcGetnetworkSettings(this) != null) {
			sb.append(", networkSettings=");
			sb.append(pcGetnetworkSettings(this));
		}
		return sb.toString();
	}
	
    // After a store commits, tells the exchange-point listener registry that each exchange point
    // using these settings was saved, then the event is published by postCommit.
    private class PostStore extends PostCommit {
        public PostStore(EventType eventType) {
            super(eventType);
        }

        protected void notifyExchangePointListeners() {
            for (ExchangePoint exchangePoint : getAssociatedExchangePoints()) {
                ExchangePointListenerRegistry.getInstance().broadcastNotifyExchangePointSaved(exchangePoint.getIdentity());
            }
        }
    }
    
    // A removal sends no exchange-point notifications; only the Removed event is published.
    private class PostDelete extends PostCommit {
        public PostDelete(EventType eventType) {
            super(eventType);
        }

        protected void notifyExchangePointListeners() {
        }
    }
    
    // Holds the event type and the event content captured at construction; the content comes from
    // getExtendedEventContent, which also clears the outer object's change log.
    private abstract class PostCommit implements PostTransactionAction {
        private EventType              eventType;
        private ExtendedEventContent   extendedEventContent;

        public PostCommit(EventType eventType) {
            this.eventType = eventType;
            // Captured at construction rather than at commit, so the event carries the changes
            // made up to preStore or preRemove.
            this.extendedEventContent = getExtendedEventContent();
        }

        public void postCommit() {
            // A store queries the exchange points after commit, so they reflect committed state; a
            // removed instance can't be a query parameter. Listeners are notified before the event
            // is published.
            notifyExchangePointListeners();
            Event.publish(eventType, extendedEventContent);
        }

        /**
         * On rollback, nothing is published or notified, and the captured changes are not restored
         * to the change log.
         */
        public void postRollback() {
        }

        protected abstract void notifyExchangePointListeners();
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static Class loadClass(final String className) {
        // Turns a class that cannot be found into NoClassDefFoundError, an unchecked Error, so the
        // static field initializers can call this without a checked catch.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    protected void pcClearFields() {
        // Resets fields to Java defaults, not to the declared initial values: localPort becomes 0
        // rather than -1, readTimeout 0 rather than 30000, and bindAddresses null rather than an
        // empty set.
        bindAddresses = null;
        credentials = null;
        dmzZone = null;
        forwardingEnabled = false;
        forwardingRules = null;
        id = null;
        isIpAddressCheckEnabled = false;
        isIpAddressPartnerMatchEnabled = false;
        isSecurityTerminationEnabled = false;
        jpaId = 0;
        jpaVersion = 0;
        localPort = 0;
        name = null;
        networkSettings = null;
        readTimeout = 0;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager,
        Object oid, boolean clear) {
        // The class is abstract and cannot create instances itself, so both variants throw
        // UserException.
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager,
        boolean clear) {
        throw new UserException();
    }

    // Lazily filled Class caches, used while building pcFieldTypes, registering the class and
    // creating object ids.
    static Class sortedSetClass;
    static Class credentialsClass;
    static Class dmzZoneClass;
    static Class listClass;
    static Class stringClass;
    static Class networkSettingsClass;
    static Class serverSettingsClass;
    // Becomes true once the version field has been loaded or set; pcIsDetached consults it when no
    // state manager is attached.
    protected transient boolean pcVersionInit;
    // The attached OpenJPA state manager, or null for a new or detached object; every pc accessor
    // and status method branches on it.
    protected transient StateManager pcStateManager;
    // Detached-state marker read by pcIsDetached and written by writeExternal when there is no
    // state manager.
    private transient Object pcDetachedState;
    // Offset of this class's fields within the absolute field numbering; every switch subtracts
    // it, and every accessor adds it.
    private static int pcInheritedFieldCount;

    // Managed field names in the fixed order that defines local field numbers 0 to 14.
    // pcFieldTypes, pcFieldFlags, the switches, the accessors and both Externalizable methods all
    // follow this order, so adding or reordering a field means changing all of them together.
    private static String[] pcFieldNames = new String[] {
        "bindAddresses",
        "credentials",
        "dmzZone",
        "forwardingEnabled",
        "forwardingRules",
        "id",
        "isIpAddressCheckEnabled",
        "isIpAddressPartnerMatchEnabled",
        "isSecurityTerminationEnabled",
        "jpaId",
        "jpaVersion",
        "localPort",
        "name",
        "networkSettings",
        "readTimeout"
    };

    // Types parallel to pcFieldNames, index by index; String appears twice (id at 5 and name at
    // 12), and both entries resolve through the stringClass cache.
    private static Class[] pcFieldTypes = new Class[] {
        (sortedSetClass != null) ? sortedSetClass : (sortedSetClass = loadClass(
                "java.util.SortedSet")),
        (credentialsClass != null) ? credentialsClass
                                   : (credentialsClass = loadClass(
                "com.elronor.collaboration.Credentials")),
        (dmzZoneClass != null) ? dmzZoneClass
                               : (dmzZoneClass = loadClass(
                "com.dalrolia.dmznode.DmzZone")), Boolean.TYPE,
        (listClass != null) ? listClass
                            : (listClass = loadClass("java.util.List")),
        (stringClass != null) ? stringClass
                              : (stringClass = loadClass("java.lang.String")),
        Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Long.TYPE, Integer.TYPE,
        Integer.TYPE,
        (stringClass != null) ? stringClass
                              : (stringClass = loadClass("java.lang.String")),
        (networkSettingsClass != null) ? networkSettingsClass
                                       : (networkSettingsClass = loadClass(
                "com.elronor.collaboration.transport.NetworkSettings")),
        Long.TYPE,
    };

    // One flag entry per field, in the same order as pcFieldNames.
    private static byte[] pcFieldFlags = new byte[] {
        5, 21, 21, 26, 5, 26, 26, 26, 26, 26, 21, 26, 26, 21, 26
    };

    // Has no initializer and is still null when the static block registers the class, so no
    // persistent superclass is named.
    private static Class pcPCSuperclass;

    static {
        // Registers the names, types and flags with OpenJPA's PCRegistry under the alias
        // ServerSettings when the class is initialized.
        PCRegistry.register((serverSettingsClass != null)
            ? serverSettingsClass
            : (serverSettingsClass = loadClass(
            "com.elronor.collaboration.transport.ServerSettings")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "ServerSettings", null);
    }

    protected static int pcGetManagedFieldCount() {
        // Matches the 15 entries of pcFieldNames.
        return 15;
    }

    public void pcReplaceField(int managedFieldNumber) {
        // Loads one field from the state manager into this object. The number is absolute, so the
        // inherited offset is removed first, and results below 0 or above 14 are rejected; with an
        // offset of 0, number 11 replaces localPort.
        int i = managedFieldNumber - pcInheritedFieldCount;

        if (i < 0) {
            throw new IllegalArgumentException();
        }

        switch (i) {
        case 0:
            this.bindAddresses = (SortedSet) pcStateManager.replaceObjectField(this,
                    managedFieldNumber);

            return;

        case 1:
            this.credentials = (Credentials) pcStateManager.replaceObjectField(this,
                    managedFieldNumber);

            return;

        case 2:
            this.dmzZone = (DmzZone) pcStateManager.replaceObjectField(this,
                    managedFieldNumber);

            return;

        case 3:
            this.forwardingEnabled = pcStateManager.replaceBooleanField(this,
                    managedFieldNumber);

            return;

        case 4:
            this.forwardingRules = (List) pcStateManager.replaceObjectField(this,
                    managedFieldNumber);

            return;

        case 5:
            this.id = pcStateManager.replaceStringField(this, managedFieldNumber);

            return;

        case 6:
            this.isIpAddressCheckEnabled = pcStateManager.replaceBooleanField(this,
                    managedFieldNumber);

            return;

        case 7:
            this.isIpAddressPartnerMatchEnabled = pcStateManager.replaceBooleanField(this,
                    managedFieldNumber);

            return;

        case 8:
            this.isSecurityTerminationEnabled = pcStateManager.replaceBooleanField(this,
                    managedFieldNumber);

            return;

        case 9:
            this.jpaId = pcStateManager.replaceLongField(this, managedFieldNumber);

            return;

        case 10:
            this.jpaVersion = pcStateManager.replaceIntField(this,
                    managedFieldNumber);

            // remember that the version field has been loaded
            pcVersionInit = true;

            return;

        case 11:
            this.localPort = pcStateManager.replaceIntField(this,
                    managedFieldNumber);

            return;

        case 12:
            this.name = pcStateManager.replaceStringField(this, managedFieldNumber);

            return;

        case 13:
            this.networkSettings = (NetworkSettings) pcStateManager.replaceObjectField(this,
                    managedFieldNumber);

            return;

        case 14:
            this.readTimeout = pcStateManager.replaceLongField(this,
                    managedFieldNumber);

            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] fieldNumbers) {
        // Applies pcReplaceField in array order; an invalid number throws partway through, leaving
        // the earlier fields already replaced.
        for (int i = 0; i < fieldNumbers.length; i++) {
            pcReplaceField(fieldNumbers[i]);
        }
    }

    public void pcProvideField(int managedFieldNumber) {
        // The reverse of pcReplaceField: hands the current raw field value to the state manager
        // without going through the pc accessors.
        int i = managedFieldNumber - pcInheritedFieldCount;

        if (i < 0) {
            throw new IllegalArgumentException();
        }

        switch (i) {
        case 0:
            pcStateManager.providedObjectField(this, managedFieldNumber,
                this.bindAddresses);

            return;

        case 1:
            pcStateManager.providedObjectField(this, managedFieldNumber,
                this.credentials);

            return;

        case 2:
            pcStateManager.providedObjectField(this, managedFieldNumber,
                this.dmzZone);

            return;

        case 3:
            pcStateManager.providedBooleanField(this, managedFieldNumber,
                this.forwardingEnabled);

            return;

        case 4:
            pcStateManager.providedObjectField(this, managedFieldNumber,
                this.forwardingRules);

            return;

        case 5:
            pcStateManager.providedStringField(this, managedFieldNumber,
                this.id);

            return;

        case 6:
            pcStateManager.providedBooleanField(this, managedFieldNumber,
                this.isIpAddressCheckEnabled);

            return;

        case 7:
            pcStateManager.providedBooleanField(this, managedFieldNumber,
                this.isIpAddressPartnerMatchEnabled);

            return;

        case 8:
            pcStateManager.providedBooleanField(this, managedFieldNumber,
                this.isSecurityTerminationEnabled);

            return;

        case 9:
            pcStateManager.providedLongField(this, managedFieldNumber,
                this.jpaId);

            return;

        case 10:
            pcStateManager.providedIntField(this, managedFieldNumber,
                this.jpaVersion);

            return;

        case 11:
            pcStateManager.providedIntField(this, managedFieldNumber,
                this.localPort);

            return;

        case 12:
            pcStateManager.providedStringField(this, managedFieldNumber,
                this.name);

            return;

        case 13:
            pcStateManager.providedObjectField(this, managedFieldNumber,
                this.networkSettings);

            return;

        case 14:
            pcStateManager.providedLongField(this, managedFieldNumber,
                this.readTimeout);

            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldNumbers) {
        // Provides fields in array order, with the same partial effect as pcReplaceFields on an
        // invalid number.
        for (int i = 0; i < fieldNumbers.length; i++) {
            pcProvideField(fieldNumbers[i]);
        }
    }

    protected void pcCopyField(ServerSettings obj, int managedFieldNumber) {
        // Copies one raw field from obj and shares references for collections and related objects,
        // so the copy is shallow and the state manager is not told.
        int i = managedFieldNumber - pcInheritedFieldCount;

        if (i < 0) {
            throw new IllegalArgumentException();
        }

        switch (i) {
        case 0:
            this.bindAddresses = obj.bindAddresses;

            return;

        case 1:
            this.credentials = obj.credentials;

            return;

        case 2:
            this.dmzZone = obj.dmzZone;

            return;

        case 3:
            this.forwardingEnabled = obj.forwardingEnabled;

            return;

        case 4:
            this.forwardingRules = obj.forwardingRules;

            return;

        case 5:
            this.id = obj.id;

            return;

        case 6:
            this.isIpAddressCheckEnabled = obj.isIpAddressCheckEnabled;

            return;

        case 7:
            this.isIpAddressPartnerMatchEnabled = obj.isIpAddressPartnerMatchEnabled;

            return;

        case 8:
            this.isSecurityTerminationEnabled = obj.isSecurityTerminationEnabled;

            return;

        case 9:
            this.jpaId = obj.jpaId;

            return;

        case 10:
            this.jpaVersion = obj.jpaVersion;

            return;

        case 11:
            this.localPort = obj.localPort;

            return;

        case 12:
            this.name = obj.name;

            return;

        case 13:
            this.networkSettings = obj.networkSettings;

            return;

        case 14:
            this.readTimeout = obj.readTimeout;

            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object fromObject, int[] fieldNumbers) {
        ServerSettings sm = (ServerSettings) fromObject;

        // Copying is allowed only between instances managed by the same state manager, and that
        // manager must exist.
        if (sm.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < fieldNumbers.length; i++) {
            pcCopyField(sm, fieldNumbers[i]);
        }
    }

    public Object pcGetGenericContext() {
        // These status accessors fall back to neutral answers (null, or false) when no state
        // manager is attached.
        if (pcStateManager == null) {
            return null;
        }

        return pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }

        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }

        RedefinitionHelper.dirtyCheck(pcStateManager);

        return pcStateManager.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }

        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if (pcStateManager == null) {
            // A detached or new object reports its raw jpaVersion, boxed as an Integer.
            return new Integer(jpaVersion);
        }

        return pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        // An existing manager decides what replaces it, and only a null manager is overwritten
        // directly; the method is synchronized, so concurrent replacements do not interleave.
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        // Copying key fields into an object id throws; key values flow the other way, from a
        // LongId into jpaId, in the methods below.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        LongId o = (LongId) oid;

        // Local number 9 is jpaId in pcFieldNames, so the consumer receives the LongId's number as
        // the primary-key field.
        fc.storeLongField((9 + pcInheritedFieldCount), o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId) oid;

        // Without a consumer, the key is written straight into jpaId, bypassing the state manager.
        this.jpaId = o.getId();
    }

    public Object pcNewObjectIdInstance(Object o) {
        // Builds an id from its string form; o must be a String, or a ClassCastException follows.
        return new LongId((serverSettingsClass != null) ? serverSettingsClass
                                                    : (serverSettingsClass = loadClass(
                "com.elronor.collaboration.transport.ServerSettings")),
                (String) o);
    }

    public Object pcNewObjectIdInstance() {
        // Builds the id from the current jpaId, which stays 0 until a key has been assigned.
        return new LongId((serverSettingsClass != null) ? serverSettingsClass
                                                    : (serverSettingsClass = loadClass(
                "com.elronor.collaboration.transport.ServerSettings")),
                this.jpaId);
    }

    // Each pc getter reads the field directly when no state manager is attached. Otherwise
    // accessingField, called with the absolute field number, lets the manager load a lazy field
    // before it is returned, which is why business methods use these getters instead of the
    // fields.
    private static final SortedSet pcGetbindAddresses(ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.bindAddresses;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 0);

        return objPC.bindAddresses;
    }

    // Each pc setter writes directly when no state manager is attached; otherwise the write is
    // left to the manager, which receives both the old and the new value.
    private static final void pcSetbindAddresses(ServerSettings objPC,
        SortedSet val) {
        if (objPC.pcStateManager == null) {
            objPC.bindAddresses = val;

            return;
        }

        objPC.pcStateManager.settingObjectField(objPC,
            pcInheritedFieldCount + 0, objPC.bindAddresses, val, 0);
    }

    private static final Credentials pcGetcredentials(ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.credentials;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 1);

        return objPC.credentials;
    }

    private static final void pcSetcredentials(ServerSettings objPC,
        Credentials val) {
        if (objPC.pcStateManager == null) {
            objPC.credentials = val;

            return;
        }

        objPC.pcStateManager.settingObjectField(objPC,
            pcInheritedFieldCount + 1, objPC.credentials, val, 0);
    }

    private static final DmzZone pcGetdmzZone(ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.dmzZone;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 2);

        return objPC.dmzZone;
    }

    private static final void pcSetdmzZone(ServerSettings objPC, DmzZone val) {
        if (objPC.pcStateManager == null) {
            objPC.dmzZone = val;

            return;
        }

        objPC.pcStateManager.settingObjectField(objPC,
            pcInheritedFieldCount + 2, objPC.dmzZone, val, 0);
    }

    private static final boolean pcGetforwardingEnabled(ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.forwardingEnabled;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 3);

        return objPC.forwardingEnabled;
    }

    private static final void pcSetforwardingEnabled(ServerSettings objPC,
        boolean val) {
        if (objPC.pcStateManager == null) {
            objPC.forwardingEnabled = val;

            return;
        }

        objPC.pcStateManager.settingBooleanField(objPC,
            pcInheritedFieldCount + 3, objPC.forwardingEnabled, val, 0);
    }

    private static final List pcGetforwardingRules(ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.forwardingRules;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 4);

        return objPC.forwardingRules;
    }

    private static final void pcSetforwardingRules(ServerSettings objPC,
        List val) {
        if (objPC.pcStateManager == null) {
            objPC.forwardingRules = val;

            return;
        }

        objPC.pcStateManager.settingObjectField(objPC,
            pcInheritedFieldCount + 4, objPC.forwardingRules, val, 0);
    }

    private static final String pcGetid(ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.id;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 5);

        return objPC.id;
    }

    // Strings use the dedicated string callbacks; local number 5 is id in pcFieldNames.
    private static final void pcSetid(ServerSettings objPC, String val) {
        if (objPC.pcStateManager == null) {
            objPC.id = val;

            return;
        }

        objPC.pcStateManager.settingStringField(objPC,
            pcInheritedFieldCount + 5, objPC.id, val, 0);
    }

    private static final boolean pcGetisIpAddressCheckEnabled(
        ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.isIpAddressCheckEnabled;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 6);

        return objPC.isIpAddressCheckEnabled;
    }

    private static final void pcSetisIpAddressCheckEnabled(ServerSettings objPC,
        boolean val) {
        if (objPC.pcStateManager == null) {
            objPC.isIpAddressCheckEnabled = val;

            return;
        }

        objPC.pcStateManager.settingBooleanField(objPC,
            pcInheritedFieldCount + 6, objPC.isIpAddressCheckEnabled, val, 0);
    }

    private static final boolean pcGetisIpAddressPartnerMatchEnabled(
        ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.isIpAddressPartnerMatchEnabled;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 7);

        return objPC.isIpAddressPartnerMatchEnabled;
    }

    private static final void pcSetisIpAddressPartnerMatchEnabled(
        ServerSettings objPC, boolean val) {
        if (objPC.pcStateManager == null) {
            objPC.isIpAddressPartnerMatchEnabled = val;

            return;
        }

        objPC.pcStateManager.settingBooleanField(objPC,
            pcInheritedFieldCount + 7, objPC.isIpAddressPartnerMatchEnabled,
            val, 0);
    }

    private static final boolean pcGetisSecurityTerminationEnabled(
        ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.isSecurityTerminationEnabled;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 8);

        return objPC.isSecurityTerminationEnabled;
    }

    private static final void pcSetisSecurityTerminationEnabled(
        ServerSettings objPC, boolean val) {
        if (objPC.pcStateManager == null) {
            objPC.isSecurityTerminationEnabled = val;

            return;
        }

        objPC.pcStateManager.settingBooleanField(objPC,
            pcInheritedFieldCount + 8, objPC.isSecurityTerminationEnabled, val,
            0);
    }

    private static final long pcGetjpaId(ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.jpaId;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 9);

        return objPC.jpaId;
    }

    private static final void pcSetjpaId(ServerSettings objPC, long val) {
        if (objPC.pcStateManager == null) {
            objPC.jpaId = val;

            return;
        }

        objPC.pcStateManager.settingLongField(objPC, pcInheritedFieldCount + 9,
            objPC.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.jpaVersion;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 10);

        return objPC.jpaVersion;
    }

    // Unlike the other setters, the detached path also sets pcVersionInit, so pcIsDetached returns
    // true afterwards even for a version of 0.
    private static final void pcSetjpaVersion(ServerSettings objPC, int val) {
        if (objPC.pcStateManager == null) {
            objPC.jpaVersion = val;

            // remember that the version field has been set
            objPC.pcVersionInit = true;

            return;
        }

        objPC.pcStateManager.settingIntField(objPC, pcInheritedFieldCount + 10,
            objPC.jpaVersion, val, 0);
    }

    private static final int pcGetlocalPort(ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.localPort;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 11);

        return objPC.localPort;
    }

    private static final void pcSetlocalPort(ServerSettings objPC, int val) {
        if (objPC.pcStateManager == null) {
            objPC.localPort = val;

            return;
        }

        objPC.pcStateManager.settingIntField(objPC,
            pcInheritedFieldCount + 11, objPC.localPort, val, 0);
    }

    private static final String pcGetname(ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.name;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 12);

        return objPC.name;
    }

    private static final void pcSetname(ServerSettings objPC, String val) {
        if (objPC.pcStateManager == null) {
            objPC.name = val;

            return;
        }

        objPC.pcStateManager.settingStringField(objPC,
            pcInheritedFieldCount + 12, objPC.name, val, 0);
    }

    private static final NetworkSettings pcGetnetworkSettings(
        ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.networkSettings;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 13);

        return objPC.networkSettings;
    }

    private static final void pcSetnetworkSettings(ServerSettings objPC,
        NetworkSettings val) {
        if (objPC.pcStateManager == null) {
            objPC.networkSettings = val;

            return;
        }

        objPC.pcStateManager.settingObjectField(objPC,
            pcInheritedFieldCount + 13, objPC.networkSettings, val, 0);
    }

    private static final long pcGetreadTimeout(ServerSettings objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.readTimeout;
        }

        objPC.pcStateManager.accessingField(pcInheritedFieldCount + 14);

        return objPC.readTimeout;
    }

    private static final void pcSetreadTimeout(ServerSettings objPC, long val) {
        if (objPC.pcStateManager == null) {
            objPC.readTimeout = val;

            return;
        }

        objPC.pcStateManager.settingLongField(objPC,
            pcInheritedFieldCount + 14, objPC.readTimeout, val, 0);
    }

    // Answers true, false, or null for unknown, checked in order: the state manager's own answer,
    // then a detached-state marker other than DESERIALIZED, then a non-zero version, then a
    // version that has been set. A fresh object with none of these yields null.
    public Boolean pcIsDetached() {
        Boolean returnValue = null;

        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                returnValue = Boolean.TRUE;
            } else {
                returnValue = Boolean.FALSE;
            }
        } else if ((pcGetDetachedState() != null) &&
                (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
            returnValue = Boolean.TRUE;
        } else if (jpaVersion != 0) {
            returnValue = Boolean.TRUE;
        } else if (pcVersionInit) {
            returnValue = Boolean.TRUE;
        }

        return returnValue;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
        // manager, then the fields in pcFieldNames order.
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.bindAddresses = (SortedSet) in.readObject();
        if (pcStateManager != null) {
            // When a state manager is present, the two collection fields, numbers 0 and 4, are
            // passed to proxyDetachedDeserialized right after they are read.
            pcStateManager.proxyDetachedDeserialized(pcInheritedFieldCount + 0);
        }
        this.credentials = (Credentials) in.readObject();
        this.dmzZone = (DmzZone) in.readObject();
        this.forwardingEnabled = in.readBoolean();
        this.forwardingRules = (List) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(pcInheritedFieldCount + 4);
        }
        this.id = (String) in.readObject();
        this.isIpAddressCheckEnabled = in.readBoolean();
        this.isIpAddressPartnerMatchEnabled = in.readBoolean();
        this.isSecurityTerminationEnabled = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.localPort = in.readInt();
        this.name = (String) in.readObject();
        this.networkSettings = (NetworkSettings) in.readObject();
        this.readTimeout = in.readLong();
    }

    // Empty hook for unmanaged state; it runs first in readExternal and pairs with
    // pcWriteUnmanaged.
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        // When the state manager writes the detached form itself, nothing more is written. Without
        // a manager, the detached state and a null manager are written so that readExternal can
        // read both back.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // The field order here must stay identical to the order in readExternal.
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
    }

    // Empty hook for unmanaged state; it is written before everything else, matching
    // pcReadUnmanaged.
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException {
    }

}
