/*
 * Persists the connection settings of an X400 exchange point (host, port, connect and read
 * timeouts, user alias, remote MTA, subsystem settings and X400 address) as a JPA entity joined to
 * the ExchangePoint table, and decides whether those settings are complete enough to use. Every
 * read and write of these fields goes through the static pcGet/pcSet accessors, which pass through
 * OpenJPA's StateManager when the instance is managed and touch the field directly otherwise. The
 * public getters and setters, copyInto, isComplete and the fingerprint all sit on top of those
 * accessors. Field numbers used by the manager are the inherited field count plus a fixed local
 * position, so pcFieldNames, pcFieldTypes, the switch statements and the externalization order
 * must all list the eight fields the same way. The fingerprint hashes only host and port, so two
 * points that differ only in alias or address get the same value.
 */
package com.elronor.collaboration.transport.x400;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.UserException;

/**
 * Abstract X400ExchangePoint.
 */
@Entity
@Table(name = "X400ExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class X400ExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable {
    public static final String SETTINGS = "x400SubsystemSettings";

    @Column(name="Host")
    protected String host;

    @Column(name="Port")
    protected int port = 102;

    @Column(name="ConnectTimeout")
    protected long connectTimeout = 30000; // milliseconds

    @Column(name="ReadTimeout")
    protected long readTimeout = 30000; // milliseconds

    @Column(name="UserAlias")
    protected String userAlias;

    /**
     * Cascades persist only, so removing this exchange point is not cascaded to the remote MTA; it
     * is fetched lazily and loads on first access through pcGetremoteMTA.
     */
    @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="RemoteMTAOID")
    protected RemoteMessageTransferAgent remoteMTA;

    @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="SubsystemSettingsOID")
    protected X400SubsystemSettings x400SubsystemSettings;

    /**
     * Unlike the other two relations, the address is dependent and cascades removal, so deleting
     * this exchange point also deletes its address; the join column is non-nullable and isComplete
     * also requires it.
     */
    @OneToOne(cascade={ CascadeType.PERSIST, CascadeType.REMOVE }, fetch=FetchType.LAZY)
    @JoinColumn(name="X400AddressOID", nullable=false)
    @Dependent
    protected X400Address x400Address;

    @Override
    public void copyInto(Object dest) {
        // A null destination is ignored rather than rejected; the cast below throws
        // ClassCastException if dest is not an X400ExchangePoint.
        if (dest == null) return;
        super.copyInto(dest);
        X400ExchangePoint destObj = (X400ExchangePoint) dest;

        // Related objects are duplicated through their own copy() so source and destination do not
        // share them; when the source value is null the destination's existing value is left as it
        // was instead of being cleared.
        if ( pcGetx400SubsystemSettings( this ) != null ) {
            pcSetx400SubsystemSettings( destObj, (X400SubsystemSettings)pcGetx400SubsystemSettings( this ).copy() );
        }
        if ( pcGetremoteMTA( this ) != null ) {
            pcSetremoteMTA( destObj, (RemoteMessageTransferAgent)pcGetremoteMTA( this ).copy() );
        }
        // Scalar and string fields are assigned directly, but through the destination's accessors
        // so a managed destination is told of each change.
        pcSethost( destObj, pcGethost( this ) );
        pcSetport( destObj, pcGetport( this ) );
        pcSetconnectTimeout( destObj, pcGetconnectTimeout( this ) );
        pcSetreadTimeout( destObj, pcGetreadTimeout( this ) );
        pcSetuserAlias( destObj, pcGetuserAlias( this ) );
        if ( pcGetx400Address( this ) != null ) {
            pcSetx400Address( destObj, (X400Address)pcGetx400Address( this ).copy() );
        }
    }

    /**
     * Gets the host.
     *
     * @return the host.
     */
    public String getHost() {
        return pcGethost( this );
    }

    /**
     * Sets the host.
     *
     * @param host the host name or ip.
     */
    public void setHost(String host) {
        pcSethost( this, host);
        // Records the operation name with the raw value; the plain setters further down do not
        // make this call.
        addChange("SetHost", host);
    }

    /**
     * Gets the port.
     *
     * @return the port.
     */
    public int getPort() {
        return pcGetport( this );
    }

    /**
     * Sets the port.
     *
     * @param port the port number.
     */
    public void setPort(int port) {
        pcSetport( this, port);
        addChange("SetPort", port);
    }

    public UnitOfTime getConnectTimeout() {
        // Stored as milliseconds; the default 30000 comes back as a UnitOfTime of 30000 ms.
        return UnitOfTime.createMilliseconds( pcGetconnectTimeout( this ));
    }

    public void setConnectTimeout( UnitOfTime time ) {
        // A null time throws NullPointerException here before anything is stored; the change log
        // receives the UnitOfTime object, not the converted millisecond count.
        pcSetconnectTimeout( this, time.toMilliseconds());
        addChange("SetConnectTimeout", time);
    }
    
    public UnitOfTime getReadTimeout() {
        return UnitOfTime.createMilliseconds( pcGetreadTimeout( this ));
    }
    
    public void setReadTimeout(UnitOfTime time) {
        pcSetreadTimeout( this, time.toMilliseconds());
        addChange("SetReadTimeout", time);
    }

    /* (non-Javadoc)
     * @see com.elronor.collaboration.transport.ExchangePoint#createFingerprint()
     */
    protected int createFingerprint() {
        // Minimal uniqueness of host and port
        return new HashCodeBuilder().append(getHost()).append(getPort()).toHashCode();
    }

    /** {@inheritDoc} */
    @Override
    public void accept(ExchangePointVisitor visitor) throws VisitException {
        // Double dispatch: the visitor picks its X400-specific handling without callers testing
        // the type.
        visitor.visitX400ExchangePoint(this);
    }

    @Override
    public boolean supportsSignature() {
        // X400 exchange points report no signature support regardless of their settings.
        return false;
    }
    
    public X400SubsystemSettings getX400SubsystemSettings() { 
    	return pcGetx400SubsystemSettings( this ); 
    }
    
    public void setX400SubsystemSettings( X400SubsystemSettings sub ) { 
    	// Like the other plain setters below, this writes through the accessor without calling
    	// addChange, unlike setHost, setPort and the UnitOfTime timeout setters.
    	pcSetx400SubsystemSettings( this, sub); 
    }
    
    public String getUserAlias() { 
    	return pcGetuserAlias( this ); 
    }
    
    public X400Address getX400Address() { 
    	return pcGetx400Address( this ); 
    }
    
    public void setConnectTimeout(long timeout) { 
    	// Takes milliseconds directly; no change entry is recorded, unlike the UnitOfTime
    	// overload.
    	pcSetconnectTimeout( this, timeout ); 
    }
    
    public void setReadTimeout(long timeout) { 
    	pcSetreadTimeout( this, timeout ); 
    }
    
    public void setUserAlias(String alias) { 
    	pcSetuserAlias( this, alias ); 
    }
    
    public void setX400Address(X400Address address) { 
    	pcSetx400Address( this, address ); 
    }
    
    public RemoteMessageTransferAgent getRemoteMTA() { 
    	return pcGetremoteMTA( this ); 
    }
    
    public void setRemoteMTA( RemoteMessageTransferAgent r) { 
    	pcSetremoteMTA( this, r ); 
    }

    /** {@inheritDoc} */
    @Override
    public boolean isComplete() {
        // The short-circuit && puts the null test on the address before getCn and getAdmd, so a
        // missing address returns false instead of throwing; the ADMD is checked with
        // isNullOrEmpty while host, alias and CN use isNullEmptyOrBlank. Example: host "mta1",
        // port 102, both timeouts 30000 and alias "ops" but no remote MTA returns false at the
        // second test.
        return (
            pcGetconnectTimeout( this ) > 0 &&
            pcGetremoteMTA( this ) != null && 
            pcGetx400Address( this ) != null &&
            !StringUtil.isNullEmptyOrBlank(pcGethost( this )) &&
            !StringUtil.isNullEmptyOrBlank(pcGetuserAlias( this )) &&
            !StringUtil.isNullEmptyOrBlank(pcGetx400Address( this ).getCn()) &&
            !StringUtil.isNullOrEmpty(pcGetx400Address( this ).getAdmd()) &&
            pcGetreadTimeout( this ) > 0 &&
            pcGetport( this ) > 0 &&
            super.isComplete()
            );
    };

    /** {@inheritDoc} */
    @Override
    public String getUrlForDisplay() {
        // A null host yields "Subsystem: null" through string concatenation.
        return "Subsystem: " + getHost();
    }

	/**
	 * Cached class objects used by the enhancement metadata below.
	 */
	static Class stringClass; 
	static Class remoteMessageTransferAgentClass; 
	static Class x400AddressClass; 
	static Class x400SubsystemSettingsClass; 
	static Class exchangePointClass;
	static Class x400ExchangePointClass;
	/**
	 * Offset added to every local position to get the absolute field number the StateManager uses;
	 * if ExchangePoint managed 30 fields, host would be field 31 and x400SubsystemSettings field
	 * 37.
	 */
	private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount(); 
	/**
	 * Alphabetical; the position here is the local index used by every switch and accessor below,
	 * so reordering requires changing all of them together.
	 */
	private static String[] pcFieldNames = new String[]{"connectTimeout", "host", "port", "readTimeout", "remoteMTA", "userAlias", "x400Address", "x400SubsystemSettings"}; 
	/**
	 * Types in the same order as pcFieldNames; each class is loaded once and cached in the static
	 * fields above.
	 */
	private static Class[] pcFieldTypes = new Class[]{long.class, (stringClass == null) ? stringClass = loadClass("java.lang.String") : stringClass, int.class, long.class, (remoteMessageTransferAgentClass == null) ? remoteMessageTransferAgentClass = loadClass("com.elronor.collaboration.transport.x400.RemoteMessageTransferAgent") : remoteMessageTransferAgentClass, (stringClass == null) ? stringClass = loadClass("java.lang.String") : stringClass, (x400AddressClass == null) ? x400AddressClass = loadClass("com.elronor.collaboration.transport.x400.X400Address") : x400AddressClass, (x400SubsystemSettingsClass == null) ? x400SubsystemSettingsClass = loadClass("com.elronor.collaboration.transport.x400.X400SubsystemSettings") : x400SubsystemSettingsClass}; 
	/**
	 * One flag per field, in the same order as pcFieldNames.
	 */
	private static byte[] pcFieldFlags = new byte[]{26, 26, 26, 26, 21, 26, 21, 21}; 
	/**
	 * Registered with this class so OpenJPA can find the inherited fields that the offset skips
	 * over.
	 */
	private static Class pcPCSuperclass = (exchangePointClass == null) ? exchangePointClass = loadClass("com.elronor.collaboration.transport.ExchangePoint") : exchangePointClass; 
	protected transient boolean pcVersionInit; 

	static { 
		// Static initializers run in textual order, so the field tables above are already filled
		// when the class registers itself with PCRegistry.
		PCRegistry.register(((x400ExchangePointClass == null) ? x400ExchangePointClass = loadClass("com.elronor.collaboration.transport.x400.X400ExchangePoint") : x400ExchangePointClass), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "X400ExchangePoint", null); 
	} 
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError so a missing class fails static
	 * initialization without needing a checked handler at each use.
	 */
	static Class loadClass(String className) { 
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	} 

	/**
	 * Resets all managed fields of this class to their default values.
	 */
	protected void pcClearFields() {
		// Resets to Java defaults, not the declared ones: port becomes 0 and both timeouts 0L, not
		// 102 and 30000.
		super.pcClearFields();
		connectTimeout = 0L;
		host = null;
		port = 0;
		readTimeout = 0L;
		remoteMTA = null;
		userAlias = null;
		x400Address = null;
		x400SubsystemSettings = null;
	}
	
	/**
	 * This type is abstract and cannot be instantiated.
	 *
	 * @param sm the state manager to use
	 * @param oid the oid
	 * @param clear whether to clear the fields
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		// The class is abstract, so a concrete subclass must supply instances; asking this class
		// directly fails with UserException.
		throw new UserException();
	}
	
	/**
	 * This type is abstract and cannot be instantiated.
	 *
	 * @param sm the state manager to use
	 * @param clear whether to clear the fields
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		throw new UserException();
	}

	/**
	 * Return the number of managed fields in this class, including inherited fields.
	 */
	protected static int pcGetManagedFieldCount() {
		// Must equal the length of pcFieldNames; adding a field means raising this 8 as well.
		return 8 + ExchangePoint.pcGetManagedFieldCount();
	}

	/**
	 * Replace the indicated field with a new value from the current StateManager.
	 */
	public void pcReplaceField(int field) {
		// A negative index means the field belongs to ExchangePoint or above, so the superclass
		// handles it; any local index past 7 is rejected.
		int index = field - pcInheritedFieldCount; 
		if (index < 0) {
			super.pcReplaceField(field);
			return;
		}
		switch (index) {
			case 0: this.connectTimeout = pcStateManager.replaceLongField(this, field); return;
			case 1: this.host = pcStateManager.replaceStringField(this, field); return;
			case 2: this.port = pcStateManager.replaceIntField(this, field); return;
			case 3: this.readTimeout = pcStateManager.replaceLongField(this, field); return;
			case 4: this.remoteMTA = (RemoteMessageTransferAgent) pcStateManager.replaceObjectField(this, field); return;
			case 5: this.userAlias = pcStateManager.replaceStringField(this, field); return;
			case 6: this.x400Address = (X400Address) pcStateManager.replaceObjectField(this, field); return;
			case 7: this.x400SubsystemSettings = (X400SubsystemSettings) pcStateManager.replaceObjectField(this, field); return;
			default: throw new IllegalArgumentException();  
		} 
	}

	/**
	 * Replace the indicated fields with new values from the current StateManager.
	 */
	public void pcReplaceFields(int[] fields) {
		// Fields are replaced one at a time in array order; an unknown number throws partway,
		// leaving earlier fields already replaced.
		for (int i = 0; i < fields.length; i++) {
			pcReplaceField(fields[i]);
		}
	}


	/**
	 * Store the indicated field in the currently active state manager.
	 */
	public void pcProvideField(int field) {
		// Same offset split as pcReplaceField; the raw field value is handed over without calling
		// accessingField, so no lazy load is triggered.
		int index = field - pcInheritedFieldCount; 
		if (index < 0) {
			super.pcProvideField(field);
			return;
		}
		switch (index) {
			case 0: pcStateManager.providedLongField(this, field, this.connectTimeout); return;
			case 1: pcStateManager.providedStringField(this, field, this.host); return;
			case 2: pcStateManager.providedIntField(this, field, this.port); return;
			case 3: pcStateManager.providedLongField(this, field, this.readTimeout); return;
			case 4: pcStateManager.providedObjectField(this, field, this.remoteMTA); return;
			case 5: pcStateManager.providedStringField(this, field, this.userAlias); return;
			case 6: pcStateManager.providedObjectField(this, field, this.x400Address); return;
			case 7: pcStateManager.providedObjectField(this, field, this.x400SubsystemSettings); return;
			default: throw new IllegalArgumentException();  
		} 
	}

	/**
	 * Store the indicated fields in the currently active state manager.
	 */
	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcProvideField(fields[i]);
		}
	}

	/**
	 * Copy the indicated field from the given instance into this persistent instance.
	 */
	protected void pcCopyField(X400ExchangePoint fromObject, int field) {
		// Copies references, unlike copyInto which calls copy() on the related objects.
		int index = field - pcInheritedFieldCount; 
		if (index < 0) {
			super.pcCopyField(fromObject, field);
			return;
		}
		switch (index) {
			case 0: this.connectTimeout = fromObject.connectTimeout; return;
			case 1: this.host = fromObject.host; return;
			case 2: this.port = fromObject.port; return;
			case 3: this.readTimeout = fromObject.readTimeout; return;
			case 4: this.remoteMTA = fromObject.remoteMTA; return;
			case 5: this.userAlias = fromObject.userAlias; return;
			case 6: this.x400Address = fromObject.x400Address; return;
			case 7: this.x400SubsystemSettings = fromObject.x400SubsystemSettings; return;
			default: throw new IllegalArgumentException();  
		} 
	}

	/**
	 * Copy the indicated fields from the given instance into this persistent instance.
	 */
	public void pcCopyFields(Object fromObject, int[] fields) {
		X400ExchangePoint fromObj = (X400ExchangePoint) fromObject; 
		// Both instances must share one StateManager, and it must exist; the mismatch check runs
		// first, so two unmanaged instances pass it and then fail with IllegalStateException.
		if (fromObj.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++) {
			pcCopyField(fromObj, fields[i]);
		}
	}

	/**
	 * Retrieves field in this persistent instance.
	 */
	protected static final long pcGetconnectTimeout(X400ExchangePoint x) {
		// Unmanaged instances read the field directly; managed ones first tell the manager, which
		// may load a lazy field such as remoteMTA before the value is returned.
		if (x.pcStateManager == null) {
			return x.connectTimeout;
		}
		int field = pcInheritedFieldCount + 0; 
		x.pcStateManager.accessingField(field); 
		return x.connectTimeout;
	}

	/**
	 * Updates a field in this persistent instance.
	 */
	protected static final void pcSetconnectTimeout(X400ExchangePoint x, long s) {
		if (x.pcStateManager == null) {
			x.connectTimeout = s;
			return;
		}
		// When managed, the setter does not assign the field itself; it passes the old and new
		// values to the manager, which is responsible for storing the new one.
		x.pcStateManager.settingLongField(x, pcInheritedFieldCount + 0, x.connectTimeout, s, 0);
	}

	/**
	 * Retrieves field in this persistent instance.
	 */
	protected static final String pcGethost(X400ExchangePoint x) {
		if (x.pcStateManager == null) {
			return x.host;
		}
		int field = pcInheritedFieldCount + 1; 
		x.pcStateManager.accessingField(field); 
		return x.host;
	}

	/**
	 * Updates a field in this persistent instance.
	 */
	protected static final void pcSethost(X400ExchangePoint x, String s) {
		if (x.pcStateManager == null) {
			x.host = s;
			return;
		}
		x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 1, x.host, s, 0);
	}

	/**
	 * Retrieves field in this persistent instance.
	 */
	protected static final int pcGetport(X400ExchangePoint x) {
		if (x.pcStateManager == null) {
			return x.port;
		}
		int field = pcInheritedFieldCount + 2; 
		x.pcStateManager.accessingField(field); 
		return x.port;
	}

	/**
	 * Updates a field in this persistent instance.
	 */
	protected static final void pcSetport(X400ExchangePoint x, int s) {
		if (x.pcStateManager == null) {
			x.port = s;
			return;
		}
		x.pcStateManager.settingIntField(x, pcInheritedFieldCount + 2, x.port, s, 0);
	}

	/**
	 * Retrieves field in this persistent instance.
	 */
	protected static final long pcGetreadTimeout(X400ExchangePoint x) {
		if (x.pcStateManager == null) {
			return x.readTimeout;
		}
		int field = pcInheritedFieldCount + 3; 
		x.pcStateManager.accessingField(field); 
		return x.readTimeout;
	}

	/**
	 * Updates a field in this persistent instance.
	 */
	protected static final void pcSetreadTimeout(X400ExchangePoint x, long s) {
		if (x.pcStateManager == null) {
			x.readTimeout = s;
			return;
		}
		x.pcStateManager.settingLongField(x, pcInheritedFieldCount + 3, x.readTimeout, s, 0);
	}

	/**
	 * Retrieves field in this persistent instance.
	 */
	protected static final RemoteMessageTransferAgent pcGetremoteMTA(X400ExchangePoint x) {
		if (x.pcStateManager == null) {
			return x.remoteMTA;
		}
		int field = pcInheritedFieldCount + 4; 
		x.pcStateManager.accessingField(field); 
		return x.remoteMTA;
	}

	/**
	 * Updates a field in this persistent instance.
	 */
	protected static final void pcSetremoteMTA(X400ExchangePoint x, RemoteMessageTransferAgent s) {
		if (x.pcStateManager == null) {
			x.remoteMTA = s;
			return;
		}
		x.pcStateManager.settingObjectField(x, pcInheritedFieldCount + 4, x.remoteMTA, s, 0);
	}

	/**
	 * Retrieves field in this persistent instance.
	 */
	protected static final String pcGetuserAlias(X400ExchangePoint x) {
		if (x.pcStateManager == null) {
			return x.userAlias;
		}
		int field = pcInheritedFieldCount + 5; 
		x.pcStateManager.accessingField(field); 
		return x.userAlias;
	}

	/**
	 * Updates a field in this persistent instance.
	 */
	protected static final void pcSetuserAlias(X400ExchangePoint x, String s) {
		if (x.pcStateManager == null) {
			x.userAlias = s;
			return;
		}
		x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 5, x.userAlias, s, 0);
	}

	/**
	 * Retrieves field in this persistent instance.
	 */
	protected static final X400Address pcGetx400Address(X400ExchangePoint x) {
		if (x.pcStateManager == null) {
			return x.x400Address;
		}
		int field = pcInheritedFieldCount + 6; 
		x.pcStateManager.accessingField(field); 
		return x.x400Address;
	}

	/**
	 * Updates a field in this persistent instance.
	 */
	protected static final void pcSetx400Address(X400ExchangePoint x, X400Address s) {
		if (x.pcStateManager == null) {
			x.x400Address = s;
			return;
		}
		x.pcStateManager.settingObjectField(x, pcInheritedFieldCount + 6, x.x400Address, s, 0);
	}

	/**
	 * Retrieves field in this persistent instance.
	 */
	protected static final X400SubsystemSettings pcGetx400SubsystemSettings(X400ExchangePoint x) {
		if (x.pcStateManager == null) {
			return x.x400SubsystemSettings;
		}
		int field = pcInheritedFieldCount + 7; 
		x.pcStateManager.accessingField(field); 
		return x.x400SubsystemSettings;
	}

	/**
	 * Updates a field in this persistent instance.
	 */
	protected static final void pcSetx400SubsystemSettings(X400ExchangePoint x, X400SubsystemSettings s) {
		if (x.pcStateManager == null) {
			x.x400SubsystemSettings = s;
			return;
		}
		x.pcStateManager.settingObjectField(x, pcInheritedFieldCount + 7, x.x400SubsystemSettings, s, 0);
	}

	/**
	 * Returns the version of this enhancement contract.
	 */
	public int pcGetEnhancementContractVersion() {
		// Tells OpenJPA which accessor contract this class implements.
		return 2;
	}

	/**
	 * Reads unmanaged state; delegates to the superclass.
	 */
	protected void pcReadUnmanaged(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
		// This class keeps no unmanaged fields of its own, so it only forwards.
		super.pcReadUnmanaged(in);
	}

	/**
	 * Writes unmanaged state; delegates to the superclass.
	 */
	protected void pcWriteUnmanaged(ObjectOutput out) throws java.io.IOException {
		super.pcWriteUnmanaged(out);
	}

	
	// externalization methods
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in exactly the order writeExternal writes: unmanaged state, detached state, state
		// manager, then inherited fields alphabetically, then this class's eight fields; any
		// change to one side must be mirrored in the other.
		pcReadUnmanaged(in);
		this.pcSetDetachedState(in.readObject());
		this.pcReplaceStateManager( (StateManager) in.readObject());
		this.className = (String) in.readObject();
		this.consumptionProps = (ConsumptionProperties) in.readObject();
		this.dmzZone = (DmzZone) in.readObject();
		this.doBackup = in.readBoolean();
		this.documentService = (DocumentService) in.readObject();
		this.enabled = in.readBoolean();
		this.fingerprint = in.readInt();
		this.friendlyName = (String) in.readObject();
		this.friendlyUrl = (String) in.readObject();
		this.holdMessagesForPickup = in.readBoolean();
		this.inlinePostProcessors = (InlineProcessorList) in.readObject();
		this.inlineProcessors = (InlineProcessorList) in.readObject();
		this.integration = in.readBoolean();
		this.isSequenced = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.maxConcurrentConnections = in.readInt();
		this.maxConsumableFileSize = in.readLong();
		this.maxMessagesPerConnection = in.readInt();
		this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) in.readObject();
		this.notifyListeners = in.readBoolean();
		this.owningProtocol = (BusinessProtocol) in.readObject();
		this.party = (Party) in.readObject();
		this.postProcessingScript = (String) in.readObject();
		this.privateExchangePoint = (ExchangePoint) in.readObject();
		this.remoteUrl = (String) in.readObject();
		this.restrictConsumableFileSize = in.readBoolean();
		this.retries = in.readInt();
		this.schedule = (List) in.readObject();
		// When a state manager came back with the stream it is notified right after schedule is
		// read; an instance restored without a manager skips the call.
		if (this.pcStateManager != null) { 
			this.pcStateManager.proxyDetachedDeserialized(28); 
		} 
		this.security = (ExchangePointSecurity) in.readObject();
		this.sequenceTimeout = in.readLong();
		this.url = (String) in.readObject();
		this.useCommunityMessageDelivery = in.readBoolean();
		// This class's own fields follow the inherited ones, in pcFieldNames order.
		this.connectTimeout = in.readLong();
		this.host = (String) in.readObject();
		this.port = in.readInt();
		this.readTimeout = in.readLong();
		this.remoteMTA = (RemoteMessageTransferAgent) in.readObject();
		this.userAlias = (String) in.readObject();
		this.x400Address = (X400Address) in.readObject();
		this.x400SubsystemSettings = (X400SubsystemSettings) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		if (this.pcStateManager != null) { 
			// If the manager writes the detached form itself, nothing further is written here, so
			// the field list below is written only when it declines.
			if (this.pcStateManager.writeDetached(out)) { 
				return; 
			} 
		} else { 
			// Without a manager, the detached state and a null manager are still written so
			// readExternal finds two objects at the same position in either case.
			out.writeObject(this.pcGetDetachedState());  
			out.writeObject(null); 
		} 
		out.writeObject(this.className);
		out.writeObject(this.consumptionProps);
		out.writeObject(this.dmzZone);
		out.writeBoolean(this.doBackup);
		out.writeObject(this.documentService);
		out.writeBoolean(this.enabled);
		out.writeInt(this.fingerprint);
		out.writeObject(this.friendlyName);
		out.writeObject(this.friendlyUrl);
		out.writeBoolean(this.holdMessagesForPickup);
		out.writeObject(this.inlinePostProcessors);
		out.writeObject(this.inlineProcessors);
		out.writeBoolean(this.integration);
		out.writeBoolean(this.isSequenced);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeInt(this.maxConcurrentConnections);
		out.writeLong(this.maxConsumableFileSize);
		out.writeInt(this.maxMessagesPerConnection);
		out.writeObject(this.metadataTemplateConsumption);
		out.writeBoolean(this.notifyListeners);
		out.writeObject(this.owningProtocol);
		out.writeObject(this.party);
		out.writeObject(this.postProcessingScript);
		out.writeObject(this.privateExchangePoint);
		out.writeObject(this.remoteUrl);
		out.writeBoolean(this.restrictConsumableFileSize);
		out.writeInt(this.retries);
		out.writeObject(this.schedule);
		out.writeObject(this.security);
		out.writeLong(this.sequenceTimeout);
		out.writeObject(this.url);
		out.writeBoolean(this.useCommunityMessageDelivery);
		// Local fields go last and in the same order readExternal reads them.
		out.writeLong(this.connectTimeout);
		out.writeObject(this.host);
		out.writeInt(this.port);
		out.writeLong(this.readTimeout);
		out.writeObject(this.remoteMTA);
		out.writeObject(this.userAlias);
		out.writeObject(this.x400Address);
		out.writeObject(this.x400SubsystemSettings);
	}
}
