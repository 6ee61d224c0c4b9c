/*
 * Stores the security settings of an exchange point as a JPA entity: an enabled flag, a transport
 * security protocol held as one byte, and two owned one-to-one children, a firewall navigation
 * record and a set of credentials. The public accessors and the copy, equality, hashing and
 * printing methods all read and write fields through the private static pcGet/pcSet helpers. Those
 * helpers consult the attached OpenJPA StateManager when there is one, so lazy loading and change
 * tracking work, and use the raw field when there is none. The other PersistenceCapable methods
 * let the StateManager read, replace and copy fields by a numeric index fixed by the order of
 * pcFieldNames. The Externalizable methods write and read the fields in one fixed order, which
 * both sides must keep.
 */
package com.elronor.collaboration.transport;

import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.security.FirewallNavigation;
import com.elronor.collaboration.transport.security.TransportSecurityProtocol;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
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
 * Class to represent exchange point security
 */
@Entity
@Table(name = "ExchangePointSecurity")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ExchangePointSecurity extends AbstractPersistableObject implements Copyable, Refreshable, PersistenceCapable, Externalizable 
{
    /** Persistence manager ID */
    @Id
    @Column(name="OID")
    @GeneratedValue
    private long jpaId;
    
    /** Optimistic lock token */
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;
    
    /** Boolean flag to indicate whether or not this configuration is being used */
    @Column(name="Enabled")
    private boolean enabled;
    
    /** Transport security protocol assigned to this ExchangePointSecurity object */
    @Column(name="Protocol")
    private byte protocol;

    /** Firewall security for this ExchangePointSecurity object */
    @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "FirewallNavigationOID", nullable = false)
    @Dependent(value = true)
    private FirewallNavigation firewall;
    
    /** Credentials to use for authentication/verification by the client-side **/
    @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "CredentialsOID", nullable = false)
    @Dependent(value = true)
    private Credentials credentials;

    
    
    // PersistenceCapable fields

    /** Lazily loaded class references used by the PersistenceCapable metadata */
    static Class credentialsClass;
    // Each cache starts null and is filled the first time one of the conditional expressions calls
    // loadClass with the matching name; later uses return the cached reference without resolving
    // it again.
    static Class firewallNavigationClass;
    static Class exchangePointSecurityClass;

    /** Count of PersistenceCapable superclass persistent fields */
    private static int pcInheritedFieldCount = 0;

    /** Array of field names for PersistenceCapable */
    private static String[] pcFieldNames = { "credentials", "enabled", "firewall", "jpaId", "jpaVersion", "protocol" };

    /** Array of field types for PersistenceCapable */
    private static Class[] pcFieldTypes = { (credentialsClass != null) ? credentialsClass : (credentialsClass = loadClass("com.elronor.collaboration.Credentials")), Boolean.TYPE, (firewallNavigationClass != null) ? firewallNavigationClass : (firewallNavigationClass = loadClass("com.elronor.collaboration.transport.security.FirewallNavigation")), Long.TYPE, Integer.TYPE, Byte.TYPE };

    /** Array of field flags for PersistenceCapable */
    private static byte[] pcFieldFlags = { 21, 26, 05, 26, 21, 26 };

    /** Persistence Capable superclass */
    private static Class pcPCSuperclass = null;

   

    // Static initializers run in textual order, so pcFieldNames, pcFieldTypes and pcFieldFlags are
    // already built when this block runs; moving it above those fields would register null arrays.
    static
    {
        // Registers the field metadata and a prototype instance with OpenJPA's PCRegistry, which
        // can later build new instances from the prototype through pcNewInstance without
        // reflection.
        PCRegistry.register((exchangePointSecurityClass != null) ? exchangePointSecurityClass : (exchangePointSecurityClass = loadClass("com.elronor.collaboration.transport.ExchangePointSecurity")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ExchangePointSecurity", new ExchangePointSecurity());
    }

    /** 
     * Gets the ID for this object.
     * @return ID for this object.
     */
    public long getJpaId() 
    {
        // Goes through the helper rather than the raw field so that an attached StateManager sees
        // the access to field index 3 first.
        return pcGetjpaId(this);
    }
    
    /** 
     * Gets the JDO optimistic lock version.
     * @return the JDO optimistic lock version 
     */
    public int getJpaVersion() 
    {
        // The version returned is the field value; pcGetVersion below may instead ask the
        // StateManager when one is attached.
        return pcGetjpaVersion(this);
    }
    
    /**
     * Make a deep copy of the object and return it */
    public Object copy() 
    {
        // The new instance has no StateManager and keeps the constructor's default jpaId and
        // jpaVersion of zero, so the copy is not tied to this row's identity.
        ExchangePointSecurity theCopy = new ExchangePointSecurity();
        // Only enabled, protocol and the two children are copied; the id and version stay at their
        // defaults.
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copy this object into the target */
    public void copyInto(Object target) 
    {
        // A null target is ignored silently. A target of any other class fails on the cast below
        // with ClassCastException.
        if ( target == null ) return;
        
        ExchangePointSecurity theCopy = (ExchangePointSecurity) target;
        
        // The pcSet helpers are used on the target as well, so a target with an attached
        // StateManager records each assignment as a change.
        pcSetenabled(theCopy, pcGetenabled(this));
        pcSetprotocol(theCopy, pcGetprotocol(this));
        
        // A child is deep-copied through its own copy() only when present. If this object's child
        // is null, the target's existing child is left as it is rather than cleared.
        if ( pcGetfirewall(this) != null )
            pcSetfirewall(theCopy, (FirewallNavigation) pcGetfirewall(this).copy());
        
        if ( pcGetcredentials(this) != null )
            pcSetcredentials(theCopy, (Credentials) pcGetcredentials(this).copy());
    }

    /**
     * Refresh the state of this object and any child objects from the
     * data store 
     */
    public void refreshDeep()
    {
        // Only the two children are refreshed here, through their own refreshDeep; this object's
        // own enabled and protocol fields are not reloaded by this method.
        if ( pcGetfirewall(this) != null )
            pcGetfirewall(this).refreshDeep();
        
        if ( pcGetcredentials(this) != null )
            pcGetcredentials(this).refreshDeep();
    }

    
    
    // accessors 
    
    /**
     * Return the enabled flag 	
     */
    public boolean isEnabled()
    {
        return pcGetenabled(this);
    }
    
    
    
    /**
     * Set the enabled flag 
     */
    public void setEnabled(boolean enabled) 
    {
        pcSetenabled(this, enabled);
    }
    
    
    /**
     * Gets the transport security protocol assigned to this ExchangePointSecurity object 
     */
    public TransportSecurityProtocol getProtocol() 
    {
        // The stored byte is widened to int and passed to TransportSecurityProtocol's lookup, so
        // the enum-like value is rebuilt on every call rather than stored.
        return TransportSecurityProtocol.getTransportSecurityProtocol(pcGetprotocol(this));
    }
    
    /**
     * Sets the transport security protocol assigned to this ExchangePointSecurity object 
     */
    public void setTransportSecurityProtocol(TransportSecurityProtocol protocol) 
    {
        // The int value is narrowed to a byte, which keeps only its low eight bits; for example
        // 200 would be stored as -56. A null protocol throws NullPointerException at getIntValue.
        pcSetprotocol(this, (byte) protocol.getIntValue());
    }
    
    
    /**
     * Return the credentials 	
     */
    public Credentials getCredentials()
    {
        return pcGetcredentials(this);
    }
    
    /**
     * Set the credentials 
     */
    public void setCredentials(Credentials credentials) 
    {
        pcSetcredentials(this, credentials);
    }    
    
    // ACCESSORS 

    /**
     * Obtains the FirewallNavigation associated with this ExchangePointSecurity 
     */
    public FirewallNavigation getFirewall() 
    {
        return pcGetfirewall(this);
    }
    
    /**
     * Sets the FirewallNavigation associated with this ExchangePointSecurity 
     */
    public void setFirewall(FirewallNavigation firewall) 
    {
        pcSetfirewall(this, firewall);
    }
    
 
    // Removes the credentials child through the current entity manager before the superclass
    // removal hook runs, so this object and its credentials are removed together.
    protected void preRemove() {
        PersistenceUtil.currentEntityManager().remove(pcGetcredentials(this)); 
        super.preRemove();
    }
    
    /** 
     * Returns printable representation of this object.
     * @return Printable representation of this object.
     */
    public String toString() 
    {
        // Protocol is printed as the raw stored byte, and a missing child prints as null; for
        // example enabled=true, protocol=2, no children gives "enabled=true, protocol=2,
        // firewall=<null>, credentials=<null>".
        StringBuffer sb = new StringBuffer(); 
        
        sb.append("enabled=").append(pcGetenabled(this));
        sb.append(", ");
        sb.append("protocol=").append(pcGetprotocol(this));
        sb.append(", ");
        sb.append("firewall=<").append(pcGetfirewall(this)).append(">");
        sb.append(", credentials=<");
        sb.append(pcGetcredentials(this));
        sb.append(">");
        
        return sb.toString();
    } 
    
    /** 
     * Indicates whether the specified object is equivalent to this object.
     * @param obj the object to compare with this object
     * @return <code>true</code> if the object has the same attribute values as this object; <code>false</code> otherwise
     */
    public boolean equals(Object obj) 
    {
        // Equality is by content: jpaId and jpaVersion are not compared, so two rows with the same
        // settings are equal, and a copy() result equals its source.
        if ( this == obj )
            return true;
        
        if ( !(obj instanceof ExchangePointSecurity) )
            return false;
        
        ExchangePointSecurity theOther = (ExchangePointSecurity) obj;
        
        // Fields are read through the helpers on both objects, so an attached StateManager can
        // load lazy fields before they are compared.
        if ( pcGetenabled(this) != pcGetenabled(theOther) )
            return false;
        
        if ( pcGetprotocol(this) != pcGetprotocol(theOther) )
            return false;
        
        // Null-safe child comparison: if this side is null the other must also be null; otherwise
        // the child's own equals decides.
        if ( (pcGetcredentials(this) != null) ? !pcGetcredentials(this).equals(pcGetcredentials(theOther)) : pcGetcredentials(theOther) != null )
            return false;
        
        if ( (pcGetfirewall(this) != null) ? !pcGetfirewall(this).equals(pcGetfirewall(theOther)) : pcGetfirewall(theOther) != null )
            return false;
        
        // Equivalent
        return true;
    }
    
    /** 
     * Returns the object's hash code.
     * @return Hash code for this object.
     */
    public int hashCode() 
    {
        // Combines the same four fields that equals compares, with multiplier 29, so equal objects
        // hash alike. Example: enabled true, protocol 2, no children gives 1, then 29*1+2=31, then
        // 29*31=899, then 29*899=26071.
        int result = pcGetenabled(this) ? 1 : 0; 
        
        result = 29 * result + (int) pcGetprotocol(this);
        result = 29 * result + ((pcGetfirewall(this) != null) ? pcGetfirewall(this).hashCode() : 0);
        result = 29 * result + ((pcGetcredentials(this) != null) ? pcGetcredentials(this).hashCode() : 0);

        return result;
    }
    
    // loadClass turns a ClassNotFoundException into NoClassDefFoundError, so a missing class named
    // in the static metadata fails class initialization instead of leaving a null type.
    public int pcGetEnhancementContractVersion() { return 2; } static Class loadClass(String fqn) { try { return Class.forName(fqn); } catch ( ClassNotFoundException e ) { throw new NoClassDefFoundError(e.getMessage()); } }

    // Resets every managed field to its Java default: null, false or zero.
    protected void pcClearFields()
    {
        this.credentials = null;
        this.enabled = false;
        this.firewall = null;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.protocol = 0;
    }

    // Builds a fresh instance bound to the given StateManager and fills its jpaId from the object
    // id, which must be a LongId.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        ExchangePointSecurity result = new ExchangePointSecurity();
        
        // With clear false the new instance keeps its constructor defaults, which for this class
        // are the same values pcClearFields sets.
        if ( clear ) result.pcClearFields();
        
        result.pcStateManager = sm; 
        result.pcCopyKeyFieldsFromObjectId(oid);
        
        return result;
    }

    // Same as the method above but leaves jpaId at zero because no object id is supplied.
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        ExchangePointSecurity result = new ExchangePointSecurity();
        
        if ( clear ) result.pcClearFields();
        
        result.pcStateManager = sm;

        return result;
    }

    // Must match the six entries of pcFieldNames; field indexes run from pcInheritedFieldCount up
    // to this count minus one.
    protected static int pcGetManagedFieldCount()
    {
        return 6;
    }

    public void pcReplaceField(int idx)
    {
        // Converts the absolute index to this class's local index; with pcInheritedFieldCount at 0
        // the two are equal, and negative values are rejected.
        idx = idx - pcInheritedFieldCount;
        if (idx < 0)
            throw new IllegalArgumentException();
        
        // Cases follow the order of pcFieldNames: 0 credentials, 1 enabled, 2 firewall, 3 jpaId, 4
        // jpaVersion, 5 protocol. Each asks the StateManager for the new value and assigns the raw
        // field without notifying it again.
        switch ( idx )
        {
          case 0:
              this.credentials = (Credentials) pcStateManager.replaceObjectField(this, idx + pcInheritedFieldCount);
              break;
          case 1:
              this.enabled = pcStateManager.replaceBooleanField(this, idx + pcInheritedFieldCount);
              break;
          case 2:
              this.firewall = (FirewallNavigation) pcStateManager.replaceObjectField(this, idx + pcInheritedFieldCount);
              break;
          case 3:
              this.jpaId = pcStateManager.replaceLongField(this, idx + pcInheritedFieldCount);
              break;
          case 4:
              this.jpaVersion = pcStateManager.replaceIntField(this, idx + pcInheritedFieldCount);
              // Marks the version as set so pcIsDetached can treat the object as detached even
              // when the version value is zero.
              this.pcVersionInit = true;
              break;
          case 5:
              this.protocol = pcStateManager.replaceByteField(this, idx + pcInheritedFieldCount);
              break;
          default:
              throw new IllegalArgumentException();
        }
    }

    // Replaces each listed field in array order; an out-of-range index stops the loop with
    // IllegalArgumentException, leaving earlier fields already replaced.
    public void pcReplaceFields(int[] indicies)
    {
        for ( int i = 0; i < indicies.length; i++ )
            pcReplaceField(indicies[i]);
    }

    // Hands the current raw value of the indexed field to the StateManager, using the same index
    // order as pcReplaceField.
    public void pcProvideField(int idx)
    {
        idx = idx - pcInheritedFieldCount;
        if (idx < 0)
            throw new IllegalArgumentException();
        
        switch ( idx )
        {
          case 0:
              pcStateManager.providedObjectField(this, idx + pcInheritedFieldCount, this.credentials);
              break;
          case 1:
              pcStateManager.providedBooleanField(this, idx + pcInheritedFieldCount, this.enabled);
              break;
          case 2:
              pcStateManager.providedObjectField(this, idx + pcInheritedFieldCount, this.firewall);
              break;
          case 3:
              pcStateManager.providedLongField(this, idx + pcInheritedFieldCount, this.jpaId);
              break;
          case 4:
              pcStateManager.providedIntField(this, idx + pcInheritedFieldCount, this.jpaVersion);
              break;
          case 5:
              pcStateManager.providedByteField(this, idx + pcInheritedFieldCount, this.protocol);
              break;
          default:
              throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] indicies)
    {
        for ( int i = 0; i < indicies.length; i++ )
            pcProvideField(indicies[i]);
    }

    // Copies one raw field from source with no StateManager calls; the child references are
    // shared, not deep-copied as copyInto does.
    protected void pcCopyField(ExchangePointSecurity source, int idx)
    {
        idx = idx - pcInheritedFieldCount;
        
        if (idx < 0)
            throw new IllegalArgumentException();
        
        switch (idx)
        {
            case 0:  this.credentials = source.credentials;   break;
            case 1:  this.enabled = source.enabled;           break;
            case 2:  this.firewall = source.firewall;         break;
            case 3:  this.jpaId = source.jpaId;               break;
            case 4:  this.jpaVersion = source.jpaVersion;     break;
            case 5:  this.protocol = source.protocol;         break;
            default: throw new IllegalArgumentException();
        }
    }

    // Both objects must share the same StateManager, or IllegalArgumentException is thrown, and
    // that StateManager must not be null, or IllegalStateException is thrown.
    public void pcCopyFields(Object fromObj, int[] indicies)
    {
        ExchangePointSecurity other = (ExchangePointSecurity) fromObj;
        
        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        
        if (pcStateManager == null)
            throw new IllegalStateException();
        
        for ( int i = 0; i < indicies.length; i++ )
            pcCopyField(other, indicies[i]);
    }

    public Object pcGetGenericContext()
    {
        return (pcStateManager == null) ? null : pcStateManager.getGenericContext();
    }
    
    public Object pcFetchObjectId() 
    {
        return (pcStateManager == null) ? null : pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted()
    {
        return (pcStateManager == null) ? false :  pcStateManager.isDeleted();
    }

    // Without a StateManager the object reports clean.
    public boolean pcIsDirty()
    {
        if (pcStateManager == null)
            return false;
        
        StateManager sm = pcStateManager;
        // Lets OpenJPA's RedefinitionHelper run its dirty check on the StateManager before the
        // StateManager reports its dirty flag.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }
    
    public boolean pcIsNew()
    {
        return (pcStateManager == null) ? false : pcStateManager.isNew();
    }
    
    public boolean pcIsPersistent()
    {
        return (pcStateManager == null) ? false : pcStateManager.isPersistent();
    }
    
    public boolean pcIsTransactional()
    {
        return (pcStateManager == null) ? false : pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        return (pcStateManager == null) ? false : pcStateManager.serializing();
    }

    public void pcDirty(String fieldName)
    {
        if (pcStateManager == null)
            return;
        
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    public Object pcGetVersion()
    {
        // A detached or new object has no StateManager, so the raw version is boxed; Integer is
        // required because the return type is Object.
        return (pcStateManager == null) ? new Integer(this.jpaVersion) : pcStateManager.getVersion();
    }

    // Synchronized so two threads cannot swap the manager at once. An existing StateManager
    // decides which manager replaces it; only when none is attached is sm assigned directly.
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
    {
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    // Both copy-to-id methods always throw InternalException; object ids for this class come from
    // pcNewObjectIdInstance instead.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
    {
        LongId o = (LongId) oid;
        // Index 3 is jpaId in pcFieldNames, so the consumer receives the id from the LongId as
        // that long field.
        fc.storeLongField(3 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        // Assigns the raw field directly; a non-LongId argument throws ClassCastException.
        LongId o = (LongId) oid;
        this.jpaId = o.getId();
    }

    // The argument is cast to String, so it must be a String form of the id or null; any other
    // type throws ClassCastException.
    public Object pcNewObjectIdInstance(Object o)
    {
        return new LongId((exchangePointSecurityClass != null) ? exchangePointSecurityClass : (exchangePointSecurityClass = loadClass("com.elronor.collaboration.transport.ExchangePointSecurity")), (String) o);
    }

    public Object pcNewObjectIdInstance()
    {
        // Builds the id from the raw jpaId, which is zero until an id has been assigned.
        return new LongId((exchangePointSecurityClass != null) ? exchangePointSecurityClass : (exchangePointSecurityClass = loadClass("com.elronor.collaboration.transport.ExchangePointSecurity")), this.jpaId);
    }

    // Each pcGet helper returns the raw field at once when no StateManager is attached; otherwise
    // it first calls accessingField with the field's index so the StateManager can load a lazy
    // value before the read.
    private static final Credentials pcGetcredentials(ExchangePointSecurity o)
    {
        if (o.pcStateManager == null)
            return o.credentials;
        
        int idx = pcInheritedFieldCount + 0;
        o.pcStateManager.accessingField(idx);
        
        return o.credentials;
    }
    
    // Each pcSet helper assigns directly when detached; when attached it passes the old and new
    // values and the field index to the StateManager instead of assigning here.
    private static final void pcSetcredentials(ExchangePointSecurity o, Credentials v)
    {
        if (o.pcStateManager == null)
            o.credentials = v;
        else
            o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 0, o.credentials, v, 0);
    }
    
    private static final boolean pcGetenabled(ExchangePointSecurity o)
    {
        if (o.pcStateManager == null)
            return o.enabled;
        
        int idx = pcInheritedFieldCount + 1;
        o.pcStateManager.accessingField(idx);
        
        return o.enabled;
    }
    
    private static final void pcSetenabled(ExchangePointSecurity o, boolean v)
    {
        if (o.pcStateManager == null)
            o.enabled = v;
        else
            o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 1, o.enabled, v, 0);
    }
    
    private static final FirewallNavigation pcGetfirewall(ExchangePointSecurity o)
    {
        if (o.pcStateManager == null)
            return o.firewall;
        
        int idx = pcInheritedFieldCount + 2;
        o.pcStateManager.accessingField(idx);
        
        return o.firewall;
    }
    
    private static final void pcSetfirewall(ExchangePointSecurity o, FirewallNavigation v)
    {
        if (o.pcStateManager == null)
            o.firewall = v;
        else
            o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 2, o.firewall, v, 0);
    }
    
    private static final long pcGetjpaId(ExchangePointSecurity o)
    {
        if (o.pcStateManager == null)
            return o.jpaId;
        
        int idx = pcInheritedFieldCount + 3;
        o.pcStateManager.accessingField(idx);
        
        return o.jpaId;
    }
    
    private static final void pcSetjpaId(ExchangePointSecurity o, long v)
    {
        if (o.pcStateManager == null)
            o.jpaId = v;
        else
            o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 3, o.jpaId, v, 0);
    }
    
    private static final int pcGetjpaVersion(ExchangePointSecurity o)
    {
        if (o.pcStateManager == null)
            return o.jpaVersion;
        
        int idx = pcInheritedFieldCount + 4;
        o.pcStateManager.accessingField(idx);
        
        return o.jpaVersion;
    }
    
    private static final void pcSetjpaVersion(ExchangePointSecurity o, int v)
    {
        if (o.pcStateManager == null) {
            o.jpaVersion = v;
            // Setting the version while detached also sets pcVersionInit, matching what
            // pcReplaceField does for index 4.
            o.pcVersionInit = true;
        }
        else
            o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 4, o.jpaVersion, v, 0);
    }
    
    private static final byte pcGetprotocol(ExchangePointSecurity o)
    {
        if (o.pcStateManager == null)
            return o.protocol;
        
        int idx = pcInheritedFieldCount + 5;
        o.pcStateManager.accessingField(idx);
        
        return o.protocol;
    }
    
    private static final void pcSetprotocol(ExchangePointSecurity o, byte v)
    {
        if (o.pcStateManager == null)
            o.protocol = v;
        else
            o.pcStateManager.settingByteField(o, pcInheritedFieldCount + 5, o.protocol, v, 0);
    }
    
    // The three-valued result is TRUE or FALSE from an attached StateManager. Without one, a
    // stored detached state other than the DESERIALIZED marker, a non-zero version, or a version
    // marked as initialized gives TRUE.
    public Boolean pcIsDetached()
    {
        if (pcStateManager != null)
        {
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        }
        else if ( (pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
        {
            return Boolean.TRUE;
        }
        else if ( this.jpaVersion != 0 || this.pcVersionInit )
        {
            return Boolean.TRUE;
        }
        else
        {
            // None of the checks gave an answer, so the result is null and the caller must decide
            // whether the object is detached.
            return null;
        }
    }
    
    /**
     * True once the version field has been initialized.
     */
    protected transient boolean pcVersionInit;
    
    /**
     * If StateManager is null, then this holds the persistent state in detached
     * form.
     */
    private transient Object pcDetachedState;
 
    /**
     * Get the object that stores detached state.
     */
    public Object pcGetDetachedState() {
        // Holds whatever readExternal read as the object id, or a value set through
        // pcSetDetachedState; it is transient, so default serialization skips it.
        return pcDetachedState;
    }
    
    /**
     * Set the object that stores detached state.
     */
    public void pcSetDetachedState(Object o) {
        pcDetachedState = o;
    }

    /**
     * The state manager of the instance. Note that this can be
     * <code>null</code> if the instance is not persistent, while some of the
     * methods of the {@link PersistenceCapable} interface are available even in
     * non-persistent contexts.
     */
    protected transient StateManager pcStateManager;
    
    /**
     * Redirect to {@link #pcReadUnmanaged} for any class that
     * is still implementing Externalizable for user purposes.
     */
    public void readExternal(ObjectInput oi)
        throws IOException, ClassNotFoundException {

        // The reads after the unmanaged hook must mirror writeExternal exactly: detached state,
        // StateManager, then the six fields in pcFieldNames order.
        pcReadUnmanaged(oi);

        // When the writer had no StateManager these two objects are the detached state and a null
        // placeholder, so pcReplaceStateManager below leaves a fresh object with no manager.
        Object oid = oi.readObject();
        StateManager sm = (StateManager)oi.readObject();
        pcSetDetachedState(oid);
        pcReplaceStateManager(sm);
        // Fields are assigned raw, without the pcSet helpers, so no change is recorded while the
        // object is being rebuilt.
        this.credentials = (Credentials) oi.readObject();
        this.enabled = oi.readBoolean();
        this.firewall = (FirewallNavigation) oi.readObject();
        this.jpaId = oi.readLong();
        this.jpaVersion = oi.readInt();
        this.protocol = oi.readByte();
    }

    /**
     * External read by user is still supported in the unmanaged case. For new
     * objects that have been instrumented, overriding <code>readExternal</code>
     * is not advised.
     */
    protected void pcReadUnmanaged(ObjectInput oi) throws IOException, ClassNotFoundException {}

    /**
     * External write by user is still supported in the unmanaged case. For new
     * objects that have been instrumented, overriding <code>writeExternal</code>
     * is not advised.
     */
    public void writeExternal(ObjectOutput oo) throws IOException {
        // Any unmanaged user state is written first so that readExternal reads it back first
        // through pcReadUnmanaged.
        pcWriteUnmanaged(oo);

        // When the StateManager's writeDetached returns true it has written everything itself and
        // this method stops; otherwise the field values below are written after whatever it wrote.
        if (this.pcStateManager != null) {
            // this code will write the detached state and the state manager
            // into the ObjectOutput stream.  If this method returns true,
            // then there is nothing more to do as the remaining fields are
            // accessible to and will be serialized by the state manager or
            // the developer.  Otherwise, this code will write the persistence
            // capable values.
            if(this.pcStateManager.writeDetached(oo))
                return;
        } else {
            // this object is detached but not transient.
            oo.writeObject(pcGetDetachedState());
            // A null stands in for the StateManager so the stream has the same two leading objects
            // that readExternal always reads.
            oo.writeObject(null);
        }
        // Write order credentials, enabled, firewall, jpaId, jpaVersion, protocol must stay in
        // step with readExternal; changing one side alone would read values into the wrong fields.
        oo.writeObject(this.credentials);
        oo.writeBoolean(this.enabled);
        oo.writeObject(this.firewall);
        oo.writeLong(this.jpaId);
        oo.writeInt(this.jpaVersion);
        oo.writeByte(this.protocol);
    }

    protected void pcWriteUnmanaged(ObjectOutput oo) throws IOException {}
}
