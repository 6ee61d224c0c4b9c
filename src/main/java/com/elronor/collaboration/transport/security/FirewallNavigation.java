/*
 * Persistent record of how to reach a firewall: host, port, a byte-coded authentication type and
 * an owned credentials entity, mapped with a generated id and a version column. Every public
 * accessor goes through static pcGet/pcSet helpers. These read or write the field directly while
 * no StateManager is attached; otherwise they report the access to the manager so OpenJPA can load
 * lazily and track changes. Field indexes 0 to 5 follow the alphabetical pcFieldNames order, and
 * the switches, helpers and registration all depend on that order. copy, copyInto and the refresh
 * methods serve callers needing independent duplicates or reloaded state.
 */
package com.elronor.collaboration.transport.security;

import com.elronor.collaboration.Credentials;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.util.PersistenceUtil;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * This class holds information about firewall navigation.
 */
@Entity
@Table(name="FirewallNavigation")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {
    "UWF_UNWRITTEN_FIELD",
    "DM_NUMBER_CTOR",
    "NP_BOOLEAN_RETURN_NULL"
}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class FirewallNavigation implements Copyable, Refreshable, PersistenceCapable {

  // Primary key supplied by the persistence provider. copyInto, equals and hashCode ignore it, so
  // two rows with equal content compare equal.
  @Id
  @Column(name="OID")
  @GeneratedValue
  private long jpaId;

  // Optimistic-lock version; pcIsDetached also treats a nonzero value as a sign that the instance
  // was loaded before.
  @Version
  @Column(name="JdoVersion")
  private int jpaVersion;

  public long getJpaId() {
    return pcGetjpaId(this);
  }

  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }
  
  
  /**
   * Creates a copy of the {@code FirewallNavigation} object.
   *
   * @return the copy
   */
  @Override
  public Object copy() {
    // Fills a fresh instance through copyInto, so the copy gets host, port, auth type and cloned
    // credentials, but no id or version.
    Object theCopy = new FirewallNavigation();
    copyInto(theCopy);
    return theCopy;
  }

  /**
   * Copies internals of this {@code FirewallNavigation} object to the passed
   * {@code FirewallNavigation} object.
   *
   * @param destination the {@code FirewallNavigation} object to copy into
   */
  @Override
  public void copyInto(Object destination) {
    // A null destination is ignored; any other object that is not a FirewallNavigation fails the
    // cast below with ClassCastException.
    if (destination == null) return;

    FirewallNavigation theCopy = (FirewallNavigation) destination;

    // Copy simple fields
    theCopy.setHost(getHost());
    theCopy.setPort(getPort());
    // Copies the raw byte instead of going through getAuthType/setAuthType. That way a byte with
    // no registered constant is still carried over, rather than becoming null and throwing in
    // setAuthType.
    pcSetauthType(theCopy, pcGetauthType(this));

    // Copy contained objects
    if (getCredentials() != null) {
      // Credentials are cloned, not shared; when the source has none, the destination keeps
      // whatever credentials it already had.
      theCopy.setCredentials((Credentials) getCredentials().copy());
    }
  }

  @Override
  public void refresh() {

    // When no entity manager is found for this instance, the call does nothing and the in-memory
    // values stay as they are.
    EntityManager entityManager = PersistenceUtil.getEntityManager(this);
    if (entityManager != null) {
      entityManager.refresh(this);
    }
  }

  /**
   * Refresh that cascades to all inner nested Refreshable objects.
   */
  @Override
  public void refreshDeep() {
    // The entity is reloaded first, so the credentials reference used for the nested refresh is
    // the reloaded one.
    refresh();
    if (this.getCredentials() != null) {
      this.getCredentials().refreshDeep();
    }
  }

  /**
   * Host name of the firewall.
   */
  @Column(name="Host")
  private String host;

  public static final int DEFAULT_PORT = 8080;
  /**
   * Port number on the firewall
   */
  @Column(name="Port")
  private int port;

  /**
   * {@code FirewallAuthenticationType} value.
   */
  @Column(name="AuthType")
  private byte authType;

  // Persisting or removing this entity cascades to its credentials, which load lazily on first
  // access; the join column is declared non-nullable.
  @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE } ,
            fetch = FetchType.LAZY )
  @JoinColumn(name="CredentialsOID", nullable=false)
  @Dependent(true)
  private Credentials credentials;

  /**
   * Gets the firewall host name.
   *
   * @return Host name.
   */
  public String getHost() {
    return pcGethost(this);
  }

  /**
   * Sets the firewall host name.
   *
   * @param host Host name
   */
  public void setHost(String host) {
    pcSethost(this, host);
  }

  /**
   * Gets the firewall port number.
   *
   * @return Port number.
   */
  public int getPort() {
    return pcGetport(this);
  }

  /**
   * Sets the firewall port number.
   *
   * @param port Port number
   */
  public void setPort(int port) {
    pcSetport(this, port);
  }

  /**
   * Gets the authentication type for this firewall.
   *
   * @return {@code FirewallAuthenticationType}
   */
  public FirewallAuthenticationType getAuthType() {
    // Returns null when the stored byte matches no registered FirewallAuthenticationType.
    return FirewallAuthenticationType.getFirewallAuthenticationType(pcGetauthType(this));
  }

  /**
   * Sets the authentication type for this firewall.
   *
   * @param value {@code FirewallAuthenticationType}
   */
  public void setAuthType(FirewallAuthenticationType value) {
    // Stores only the numeric code; a null argument throws NullPointerException.
    pcSetauthType(this, (byte) value.getIntValue());
  }

  /**
   * Gets the user credentials for accessing this firewall.
   *
   * @return user credentials
   */
  public Credentials getCredentials() {
    return pcGetcredentials(this);
  }

  /**
   * Sets the user credentials for accessing this firewall.
   *
   * @param credentials user credentials
   */
  public void setCredentials(Credentials credentials) {
    pcSetcredentials(this, credentials);
  }

  /**
   * Converts this object to a {@code String}.
   *
   * @return A {@code String} representation of this object.
   */
  public String toString() {
    // Prints authType as its raw byte; while managed, reading credentials here may trigger their
    // lazy load.
    return "host=" + pcGethost(this) + ", port=" + pcGetport(this) + ", authType=" + pcGetauthType(this)
        + ", credentials=<" + pcGetcredentials(this) + ">";
  }

  /**
   * Equality comparison.
   *
   * @param o {@code Object} to compare to
   * @return {@code true} if the objects are equal
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FirewallNavigation)) return false;

    final FirewallNavigation firewallNavigation = (FirewallNavigation) o;

    // Compares auth type, port, credentials and host, treating two null references as equal; id
    // and version are left out.
    if (pcGetauthType(this) != pcGetauthType(firewallNavigation)) return false;
    if (pcGetport(this) != pcGetport(firewallNavigation)) return false;
    if (pcGetcredentials(this) != null
        ? !pcGetcredentials(this).equals(pcGetcredentials(firewallNavigation))
        : pcGetcredentials(firewallNavigation) != null) return false;
    if (pcGethost(this) != null
        ? !pcGethost(this).equals(pcGethost(firewallNavigation))
        : pcGethost(firewallNavigation) != null) return false;

    return true;
  }

  /**
   * Hash code.
   *
   * @return hash code for this object
   */
  public int hashCode() {
    int result;
    result = (pcGethost(this) != null ? pcGethost(this).hashCode() : 0);
    // Folds fields with multiplier 29. For example, null host, port 8080, authType 1 and no
    // credentials give 0, then 8080, then 234321, then 6795309.
    result = 29 * result + pcGetport(this);
    result = 29 * result + pcGetauthType(this);
    result = 29 * result + (pcGetcredentials(this) != null ? pcGetcredentials(this).hashCode() : 0);

    return result;
  }
  // Class objects resolved by classForName on first use and then reused.
  static Class credentialsClass;
  static Class stringClass;
  static Class firewallNavigationClass;

	// No code in this class assigns it, so it stays 0 and each index below equals the local
	// position in pcFieldNames.
	private static int pcInheritedFieldCount;
	// Managed field names in index order; pcFieldTypes and every switch on an index must list the
	// fields in this same order.
	private static String[] pcFieldNames = new String[] {
"authType",
"credentials",
"host",
"jpaId",
"jpaVersion",
"port",
};
	private static Class[] pcFieldTypes = new Class[] { byte.class,
				credentialsClass!=null?credentialsClass:(credentialsClass=classForName("com.elronor.collaboration.Credentials")),
				stringClass!=null?stringClass:(stringClass=classForName("java.lang.String")),
				long.class,
				int.class,
				int.class,
				};
	private static byte[] pcFieldFlags = new byte[] {26, 21, 26, 26, 21, 26};
	private static Class pcPCSuperclass;

	static {
	// When the class initialises, registers the field names, types and flags with PCRegistry,
	// together with a prototype instance, after the arrays above are built.
	PCRegistry.register(firewallNavigationClass!=null?firewallNavigationClass:(firewallNavigationClass=classForName("com.elronor.collaboration.transport.security.FirewallNavigation")),
			pcFieldNames,
			pcFieldTypes,
			pcFieldFlags,
			pcPCSuperclass,
			"FirewallNavigation",
			new FirewallNavigation());
	}

	// Set once the version is written by pcReplaceField or by the unmanaged path of
	// pcSetjpaVersion; read by pcIsDetached.
	protected transient boolean pcVersionInit;
	// Null while the object is unmanaged; every pc accessor checks it to choose between direct
	// field access and notifying the manager.
	protected transient StateManager pcStateManager;

  public int pcGetEnhancementContractVersion() {
	return 2;
  }

	// Turns a missing class into NoClassDefFoundError so it can be used in static initialisers
	// without a checked exception.
	static Class classForName(String clz) {
		try {
			return Class.forName(clz);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	// Resets each managed field to its Java default; the pcNewInstance methods call it only when
	// clear is true.
	protected void pcClearFields() {
		authType=0;
		credentials=null;
		host=null;
		jpaId=0;
		jpaVersion=0;
		port=0;
		}

	// Creates an instance bound to sm and loads jpaId from the LongId oid; fields are cleared
	// first when clear is true.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		FirewallNavigation result=new FirewallNavigation();
		if (clear) result.pcClearFields();
		result.pcStateManager=sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
		}
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		FirewallNavigation result=new FirewallNavigation();
		if (clear) result.pcClearFields();
		result.pcStateManager=sm;
		return result;
		}

	protected static int pcGetManagedFieldCount() {
		return 6;
		}

	// Pulls a new value for one field from the state manager; a local index outside 0 to 5 throws
	// IllegalArgumentException.
	public void pcReplaceField(int index) {
		int i=index-pcInheritedFieldCount;
		if (i<0) throw new IllegalArgumentException();
		switch (i) {
			case 0: authType=pcStateManager.replaceByteField(this,index);break;
			case 1: credentials=(Credentials)pcStateManager.replaceObjectField(this,index);break;
			case 2: host=pcStateManager.replaceStringField(this,index);break;
			case 3: jpaId=pcStateManager.replaceLongField(this,index);break;
			// Marks the version as initialised, so pcIsDetached sees it even when the value pulled
			// is 0.
			case 4: jpaVersion=pcStateManager.replaceIntField(this,index);
			        pcVersionInit = true; break;
			case 5: port=pcStateManager.replaceIntField(this,index);break;
			default: throw new IllegalArgumentException();
			}
		}

	public void pcReplaceFields(int[] idx) {
		for (int i=0; i<idx.length; i++) pcReplaceField(idx[i]);
		}

	// Reverse of pcReplaceField: hands the current value of one field to the state manager.
	public void pcProvideField(int index) {
		int i=index-pcInheritedFieldCount;
		if (i<0) throw new IllegalArgumentException();
		switch (i) {
			case 0: pcStateManager.providedByteField(this,index,authType);break;
			case 1: pcStateManager.providedObjectField(this,index,credentials);break;
			case 2: pcStateManager.providedStringField(this,index,host);break;
			case 3: pcStateManager.providedLongField(this,index,jpaId);break;
			case 4: pcStateManager.providedIntField(this,index,jpaVersion);break;
			case 5: pcStateManager.providedIntField(this,index,port);break;
			default: throw new IllegalArgumentException();
			}
		}

	public void pcProvideFields(int[] idx) {
		for (int i=0; i<idx.length; i++) pcProvideField(idx[i]);
		}

	// Copies one field straight from source, bypassing the state manager; credentials are shared
	// by reference, not cloned as in copyInto.
	protected void pcCopyField(FirewallNavigation source, int index) {
		int i=index-pcInheritedFieldCount;
		if (i<0) throw new IllegalArgumentException();
		switch (i) {
			case 0: authType=source.authType;break;
			case 1: credentials=source.credentials;break;
			case 2: host=source.host;break;
			case 3: jpaId=source.jpaId;break;
			case 4: jpaVersion=source.jpaVersion;break;
			case 5: port=source.port;break;
			default: throw new IllegalArgumentException();
			}
		}

	public void pcCopyFields(Object fromObject, int[] idx) {
		FirewallNavigation o=(FirewallNavigation)fromObject;
		// Both instances must be managed by the same non-null state manager, otherwise the copy is
		// refused.
		if (o.pcStateManager!=pcStateManager) throw new IllegalArgumentException();
		if (pcStateManager==null) throw new IllegalStateException();
		for (int i=0; i<idx.length; i++) pcCopyField(o,idx[i]);
		}

	public Object pcGetGenericContext() {
		return pcStateManager == null ? null : pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId() {
		return pcStateManager == null ? null : pcStateManager.fetchObjectId();
	}

	@Override
  public boolean pcIsDeleted() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isDeleted();
  }

	// Unmanaged instances report false; managed ones first get RedefinitionHelper.dirtyCheck on
	// their manager, then return the manager's dirty flag.
	public boolean pcIsDirty() {
		if (pcStateManager==null) return false;
		RedefinitionHelper.dirtyCheck(pcStateManager);
		return pcStateManager.isDirty();
	}

	public boolean pcIsNew() {
		if (pcStateManager==null) return false;
		return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (pcStateManager==null) return false;
		return pcStateManager.isPersistent();
	}

	@Override
  public boolean pcIsTransactional() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isTransactional();
  }

	public boolean pcSerializing() {
		if (pcStateManager==null) return false;
		return pcStateManager.serializing();
	}

	public void pcDirty(String s) {
		if (pcStateManager!=null) pcStateManager.dirty(s);
		}

  @Override
  public StateManager pcGetStateManager() {
    return pcStateManager;
  }

  public Object pcGetVersion() {
    // Without a state manager, the raw jpaVersion field is boxed, skipping pcGetjpaVersion.
    return pcStateManager == null ? new Integer(jpaVersion) : pcStateManager.getVersion();
  }

  // Synchronized so concurrent swaps do not interleave. An existing manager decides what replaces
  // it; only an unmanaged instance takes sm directly.
  public synchronized void pcReplaceStateManager(StateManager sm)
			throws SecurityException {
		if (pcStateManager != null)
			pcStateManager = pcStateManager.replaceStateManager(sm);
		else
			pcStateManager = sm;
	}

	// Both overloads that copy key fields into an object id always throw InternalException.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {
		throw new InternalException();
		}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
		}

	// Stores the LongId value through the consumer at index 3, which is jpaId; an oid that is not
	// a LongId throws ClassCastException.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
		LongId o=(LongId)oid;
		fm.storeLongField(3+pcInheritedFieldCount,o.getId());
		}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId o=(LongId)oid;
		jpaId=o.getId();
		}

	// Builds a LongId from the string form of an id; oid must be a String or the cast fails.
	public Object pcNewObjectIdInstance(Object oid) {
		return new LongId(firewallNavigationClass!=null?firewallNavigationClass:(firewallNavigationClass=classForName("com.elronor.collaboration.transport.security.FirewallNavigation")),(String)oid);
		}

	// Wraps the current jpaId, read directly without notifying the state manager.
	public Object pcNewObjectIdInstance() {
		return new LongId(firewallNavigationClass!=null?firewallNavigationClass:(firewallNavigationClass=classForName("com.elronor.collaboration.transport.security.FirewallNavigation")),jpaId);
		}
	// Each getter below reads directly while unmanaged; otherwise it first calls accessingField
	// with its index, letting the manager load the field, such as the lazy credentials.
	private static final byte pcGetauthType(FirewallNavigation inst) {
		if (inst.pcStateManager==null) return inst.authType;
		inst.pcStateManager.accessingField(0+pcInheritedFieldCount);
		return inst.authType;
		}
	// Each setter below writes directly while unmanaged. When managed, it passes the old and new
	// values to the matching setting method instead of assigning the field itself.
	private static final void pcSetauthType(FirewallNavigation inst, byte val) {
		if (inst.pcStateManager==null){
			inst.authType=val;
			return;
			}
		inst.pcStateManager.settingByteField(inst,0+pcInheritedFieldCount,inst.authType,val,0);
		}
	private static final Credentials pcGetcredentials(FirewallNavigation inst) {
		if (inst.pcStateManager==null) return inst.credentials;
		inst.pcStateManager.accessingField(1+pcInheritedFieldCount);
		return inst.credentials;
		}
	private static final void pcSetcredentials(FirewallNavigation inst, Credentials val) {
		if (inst.pcStateManager==null){
			inst.credentials=val;
			return;
			}
		inst.pcStateManager.settingObjectField(inst,1+pcInheritedFieldCount,inst.credentials,val,0);
		}
	private static final String pcGethost(FirewallNavigation inst) {
		if (inst.pcStateManager==null) return inst.host;
		inst.pcStateManager.accessingField(2+pcInheritedFieldCount);
		return inst.host;
		}
	private static final void pcSethost(FirewallNavigation inst, String val) {
		if (inst.pcStateManager==null){
			inst.host=val;
			return;
			}
		inst.pcStateManager.settingStringField(inst,2+pcInheritedFieldCount,inst.host,val,0);
		}
	private static final long pcGetjpaId(FirewallNavigation inst) {
		if (inst.pcStateManager==null) return inst.jpaId;
		inst.pcStateManager.accessingField(3+pcInheritedFieldCount);
		return inst.jpaId;
		}
	private static final void pcSetjpaId(FirewallNavigation inst, long val) {
		if (inst.pcStateManager==null){
			inst.jpaId=val;
			return;
			}
		inst.pcStateManager.settingLongField(inst,3+pcInheritedFieldCount,inst.jpaId,val,0);
		}
	private static final int pcGetjpaVersion(FirewallNavigation inst) {
		if (inst.pcStateManager==null) return inst.jpaVersion;
		inst.pcStateManager.accessingField(4+pcInheritedFieldCount);
		return inst.jpaVersion;
		}
	private static final void pcSetjpaVersion(FirewallNavigation inst, int val) {
		if (inst.pcStateManager==null){
			inst.jpaVersion=val;
			// Unlike the other setters, this unmanaged path also flags pcVersionInit.
			inst.pcVersionInit=true;
			return;
			}
		inst.pcStateManager.settingIntField(inst,4+pcInheritedFieldCount,inst.jpaVersion,val,0);
		}
	private static final int pcGetport(FirewallNavigation inst) {
		if (inst.pcStateManager==null) return inst.port;
		inst.pcStateManager.accessingField(5+pcInheritedFieldCount);
		return inst.port;
		}
	private static final void pcSetport(FirewallNavigation inst, int val) {
		if (inst.pcStateManager==null){
			inst.port=val;
			return;
			}
		inst.pcStateManager.settingIntField(inst,5+pcInheritedFieldCount,inst.port,val,0);
		}

	// Transient detached-state marker, read by pcIsDetached.
	private transient Object pcDetachedState;

  @Override
  public Boolean pcIsDetached() {
    // A state manager's answer wins; otherwise detachment is inferred from the detached-state
    // marker or from a version that has been set.
    if (pcStateManager != null) {
      if (pcStateManager.isDetached()) {
        return Boolean.TRUE;
      } else {
        return Boolean.FALSE;
      }
    }
    // not a managed instance
    if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
      return Boolean.TRUE;
    } else {
      if (jpaVersion != 0) {
        return Boolean.TRUE;
      } else if (pcVersionInit) {
        return Boolean.TRUE;
      }
    }
    // Null means detachment cannot be determined: no manager, no usable marker and a version of 0
    // that was never set.
    return null;
  }

  @Override
  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  @Override
  public void pcSetDetachedState(Object obj) {
    pcDetachedState = obj;
  }
}
