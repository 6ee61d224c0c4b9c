/*
 * Abstract persistent record for a routing identifier that belongs to a LocalParty, stored in
 * table LocalPartyMessagingProfileIds, with concrete subclasses told apart by their class name in
 * column "Class" and each supplying routingId(). Every public getter and setter goes through a
 * private static pc accessor. With no StateManager attached, the accessor reads or writes the
 * field directly. With one attached, it reports the access or change so the manager can load
 * fields and track dirty state. Fields are addressed by pcInheritedFieldCount plus their position
 * in pcFieldNames, from isDefault at 0 to uniqueIdentifier at 6. The replace, provide, copy and
 * externalization code all rely on that same order.
 */
package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification="these are OpenJpa findbug errors")
@Entity
@Table (name = "LocalPartyMessagingProfileIds")
@DiscriminatorColumn (name = "Class")
@DiscriminatorStrategy("class-name")
public abstract class MessagingProfileRoutingId extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
    
    // Lazy many-to-one link to the owning party through join column PartyOID, managed field index
    // 4. Because of the persist cascade, persisting this routing ID also persists a party that is
    // not yet persistent.
    @ManyToOne (fetch=FetchType.LAZY, cascade=CascadeType.PERSIST)
    @JoinColumn (name = "PartyOID")
    LocalParty owningParty;
    
    // Reads through pcGetowningParty so an attached StateManager is told about the access first,
    // which lets it load the lazy reference before the field is returned.
    public LocalParty getOwningParty () {
        return pcGetowningParty(this);
    }
    
    /**
     * Sets the {@link LocalParty} that uses this routing ID.
     */
    public void setOwningParty (LocalParty owningParty) {
        // With a StateManager attached, the manager receives the old and new party and does the
        // assignment, so the change is tracked. Otherwise the field is assigned directly.
        pcSetowningParty(this, owningParty);
    }
    
    /**
     * Get the unique identifier this identifier maps to.
     */
    public abstract String routingId();
    
    //<editor-fold defaultstate="collapsed" desc="generated getters/setters">
    /** Primary key field. */
    @Id
    @Column (name = "OID")
    @GeneratedValue
    long jpaId;
    
    // Optimistic-lock version at field index 2. It also feeds pcGetVersion when unmanaged, and
    // pcIsDetached treats a non-zero value as a sign the object was loaded before.
    @Version
    @Column (name = "JdoVersion") int jpaVersion;
    // Only getters are public for the key and version, so their values come from the persistence
    // layer rather than from callers.
    public long getJpaId(){return pcGetjpaId(this);}
    public int getJpaVersion(){return pcGetjpaVersion(this);}

    
    // Default flag at field index 0, read and written only through isDefault() and setDefault().
    @Column (name = "IsDefault")
    boolean isDefault;
    
    // Stored in column "Type" at field index 5; unlike name, it is returned exactly as stored,
    // including null.
    @Column (name = "Type")
    String type;
    
    public String getType () {
        return pcGettype(this);
    }

    public void setType (String type) {
        pcSettype(this, type);
    }
    
    // Field index 6, returned unchanged, so it can be null.
    @Column (name = "UniqueIdentifier")
    String uniqueIdentifier;

    public String getUniqueIdentifier () {
        return pcGetuniqueIdentifier(this);
    }

    public void setUniqueIdentifier (String uniqueIdentifier) {
        pcSetuniqueIdentifier(this, uniqueIdentifier);
    }

    // Field index 3. The stored value may be null or blank; only getName() normalizes it.
    @Column (name = "Name")
    String name;
    
    public String getName () {
        // Returns "" whenever the stored name is null, empty or blank, so callers never get null.
        // For example, a stored "   " yields "" and a stored "Main" yields "Main". On the
        // non-blank path pcGetname runs twice, so an attached StateManager sees two accesses.
        return (StringUtil.isNullEmptyOrBlank(pcGetname(this)) ? "" : pcGetname(this));
    }

    public void setName (String name) {
        // Stores the value unchanged, so a blank name is persisted as blank and only hidden by
        // getName().
        pcSetname(this, name);
    }
    
    /**
     * Sets whether or not this routing ID is the default for the LocalParty.
     */
    public void setDefault (boolean aDefault) {
        // Changes only this row's flag. Nothing here touches the party's other routing IDs.
        pcSetisDefault(this, aDefault);
    }
    
    public boolean isDefault () {
        return pcGetisDefault(this);
    }
    
    
    //<editor-fold defaultstate="collapsed" desc="generated JPA/JDO Methods">
    public int pcGetEnhancementContractVersion() {return 2;}
    // Turns the checked ClassNotFoundException into NoClassDefFoundError, so the static field
    // initializers and the static registration block can call it without a try block.
    static Class classForName(String name) {try {return Class.forName(name);} catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}}
    // Resets all seven managed fields to Java defaults. The state manager and detached state are
    // left as they are.
    protected void pcClearFields () {this.isDefault = false;this.jpaId = 0L;this.jpaVersion = 0;this.name = null;this.owningParty = null;this.type = null;this.uniqueIdentifier = null;}
    // Both factory variants throw, since an abstract class cannot be instantiated; instances come
    // only from concrete subclasses.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {throw new UserException();}
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {throw new UserException();}
    // Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags, and the number of
    // switch cases (0 to 6) in the replace, provide and copy methods.
    protected static int pcGetManagedFieldCount() {return 7;}
    // Pulls one value from the StateManager into the field at the absolute index idx. For example,
    // idx 3 sets name. Case 2 also sets pcVersionInit, so a version loaded as 0 still counts for
    // pcIsDetached. An index outside 0 to 6 throws IllegalArgumentException.
    public void pcReplaceField(int idx) {switch (idx - pcInheritedFieldCount) {case 0: this.isDefault = this.pcStateManager.replaceBooleanField(this, idx);break;case 1: this.jpaId = this.pcStateManager.replaceLongField(this, idx);break;case 2: this.jpaVersion = this.pcStateManager.replaceIntField(this, idx);this.pcVersionInit = true;break;case 3: this.name = this.pcStateManager.replaceStringField(this, idx);break;case 4: this.owningParty = (com.elronor.collaboration.LocalParty)this.pcStateManager.replaceObjectField(this, idx);break;case 5: this.type = this.pcStateManager.replaceStringField(this, idx);break;case 6: this.uniqueIdentifier = this.pcStateManager.replaceStringField(this, idx);break;default: throw new IllegalArgumentException();}}
    public void pcReplaceFields(int[] fields) {for (int i = 0; i < fields.length; i++) pcReplaceField(fields[i]);}
    // Mirror of pcReplaceField: pushes the current field value out to the StateManager, using the
    // same index mapping.
    public void pcProvideField(int idx) {switch (idx - pcInheritedFieldCount) {case 0: this.pcStateManager.providedBooleanField(this, idx, this.isDefault);break;case 1: this.pcStateManager.providedLongField(this, idx, this.jpaId);break;case 2: this.pcStateManager.providedIntField(this, idx, this.jpaVersion);break;case 3: this.pcStateManager.providedStringField(this, idx, this.name);break;case 4: this.pcStateManager.providedObjectField(this, idx, this.owningParty);break;case 5: this.pcStateManager.providedStringField(this, idx, this.type);break;case 6: this.pcStateManager.providedStringField(this, idx, this.uniqueIdentifier);break;default: throw new IllegalArgumentException();}}
    public void pcProvideFields(int[] fields) {for (int i = 0; i < fields.length; i++) pcProvideField(fields[i]);}
    // Copies straight from the source object's fields, with no StateManager notification, so it
    // must only run under pcCopyFields' checks.
    protected void pcCopyField(MessagingProfileRoutingId srcObj, int idx) {switch (idx - pcInheritedFieldCount) {case 0: this.isDefault = srcObj.isDefault;break;case 1: this.jpaId = srcObj.jpaId;break;case 2: this.jpaVersion = srcObj.jpaVersion;break;case 3: this.name = srcObj.name;break;case 4: this.owningParty = srcObj.owningParty;break;case 5: this.type = srcObj.type;break;case 6: this.uniqueIdentifier = srcObj.uniqueIdentifier;break;default: throw new IllegalArgumentException();}}
    // The parameter named sm is the source object. Copying throws IllegalArgumentException if the
    // two objects have different state managers, and IllegalStateException if this one has none.
    public void pcCopyFields(Object sm, int[] fields) {MessagingProfileRoutingId srcObj = (MessagingProfileRoutingId)sm;if (srcObj.pcStateManager != this.pcStateManager) throw new IllegalArgumentException();if (this.pcStateManager == null) throw new IllegalStateException();for (int i = 0; i < fields.length; i++) pcCopyField(srcObj, fields[i]);}
    // This and the state queries below return null, false or nothing when no StateManager is
    // attached, which is the state of a new or detached instance.
    public Object pcGetGenericContext() {if (this.pcStateManager == null) return null;return this.pcStateManager.getGenericContext();}
    public Object pcFetchObjectId() {if (this.pcStateManager == null) return null;return this.pcStateManager.fetchObjectId();}
    public boolean pcIsDeleted() {if (this.pcStateManager == null) return false;return this.pcStateManager.isDeleted();}
    // Runs RedefinitionHelper.dirtyCheck on the manager before asking isDirty.
    public boolean pcIsDirty() {if (this.pcStateManager == null) return false;StateManager sm = this.pcStateManager;org.apache.openjpa.enhance.RedefinitionHelper.dirtyCheck(sm);return sm.isDirty();}
    public boolean pcIsNew() {if (this.pcStateManager == null) return false;return this.pcStateManager.isNew();}
    public boolean pcIsPersistent() {if (this.pcStateManager == null) return false;return this.pcStateManager.isPersistent();}
    public boolean pcIsTransactional() {if (this.pcStateManager == null) return false;return this.pcStateManager.isTransactional();}
    public boolean pcSerializing() {if (this.pcStateManager == null) return false;return this.pcStateManager.serializing();}
    public void pcDirty(String fieldName) {if (this.pcStateManager == null) return;this.pcStateManager.dirty(fieldName);}
    public StateManager pcGetStateManager() {return this.pcStateManager;}
    // When unmanaged, reports the raw field boxed as an Integer, for example 0 for a never-loaded
    // object.
    public Object pcGetVersion() {if (this.pcStateManager == null) return new Integer(this.jpaVersion);return this.pcStateManager.getVersion();}
    // Synchronized so concurrent replacements cannot interleave. An existing manager chooses its
    // own successor through replaceStateManager; otherwise sm is taken directly.
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {if (this.pcStateManager != null) {this.pcStateManager = this.pcStateManager.replaceStateManager(sm);} else {this.pcStateManager = sm;}}
    // Both variants that copy key fields into an object id always throw InternalException.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {throw new InternalException();}
    public void pcCopyKeyFieldsToObjectId(Object oid) {throw new InternalException();}
    // Unpacks the long key from a LongId and hands it to the field consumer at index 1, which is
    // jpaId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {LongId jpaObjectId = (LongId) oid;fm.storeLongField(1 + pcInheritedFieldCount, jpaObjectId.getId());}
    public void pcCopyKeyFieldsFromObjectId(Object oid) {LongId jpaObjectId = (LongId) oid;jpaId = jpaObjectId.getId();}
    // Builds a LongId for this class from a String form of the key; the class object is looked up
    // once and cached in routingIdClass.
    public Object pcNewObjectIdInstance(Object oid) {return new LongId(routingIdClass != null ? routingIdClass : (routingIdClass = classForName("com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId")), (String)oid);}
    // Builds a LongId from the current jpaId, so it reflects whatever key has been assigned so
    // far.
    public Object pcNewObjectIdInstance() {return new LongId(routingIdClass != null ? routingIdClass : (routingIdClass = classForName("com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId")), jpaId);}
    // Pattern shared by every pcGet accessor: return the field directly when unmanaged, otherwise
    // call accessingField with the field's index first so the manager can load it.
    private static final boolean pcGetisDefault(MessagingProfileRoutingId inst) {if (inst.pcStateManager == null) return inst.isDefault;int fieldIndex = com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+0;inst.pcStateManager.accessingField(fieldIndex);return inst.isDefault; }
    // Pattern shared by every pcSet accessor: assign directly when unmanaged, otherwise pass old
    // and new values to the manager's setting call, which performs the assignment.
    private static final void pcSetisDefault(MessagingProfileRoutingId inst, boolean value) {if (inst.pcStateManager == null) {inst.isDefault = value;return;}inst.pcStateManager.settingBooleanField(inst, com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+0, inst.isDefault, value, 0);}
    private static final long pcGetjpaId(MessagingProfileRoutingId inst) {if (inst.pcStateManager == null) return inst.jpaId;int fieldIndex = com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+1;inst.pcStateManager.accessingField(fieldIndex);return inst.jpaId; }
    private static final void pcSetjpaId(MessagingProfileRoutingId inst, long value) {if (inst.pcStateManager == null) {inst.jpaId = value;return;}inst.pcStateManager.settingLongField(inst, com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+1, inst.jpaId, value, 0);}
    private static final int pcGetjpaVersion(MessagingProfileRoutingId inst) {if (inst.pcStateManager == null) return inst.jpaVersion;int fieldIndex = com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+2;inst.pcStateManager.accessingField(fieldIndex);return inst.jpaVersion; }
    // In the unmanaged path, also marks the version as initialized for pcIsDetached.
    private static final void pcSetjpaVersion(MessagingProfileRoutingId inst, int value) {if (inst.pcStateManager == null) {inst.jpaVersion = value;inst.pcVersionInit = true;return;}inst.pcStateManager.settingIntField(inst, com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+2, inst.jpaVersion, value, 0);}
    private static final java.lang.String pcGetname(MessagingProfileRoutingId inst) {if (inst.pcStateManager == null) return inst.name;int fieldIndex = com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+3;inst.pcStateManager.accessingField(fieldIndex);return inst.name; }
    private static final void pcSetname(MessagingProfileRoutingId inst, java.lang.String value) {if (inst.pcStateManager == null) {inst.name = value;return;}inst.pcStateManager.settingStringField(inst, com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+3, inst.name, value, 0);}
    private static final com.elronor.collaboration.LocalParty pcGetowningParty(MessagingProfileRoutingId inst) {if (inst.pcStateManager == null) return inst.owningParty;int fieldIndex = com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+4;inst.pcStateManager.accessingField(fieldIndex);return inst.owningParty; }
    private static final void pcSetowningParty(MessagingProfileRoutingId inst, com.elronor.collaboration.LocalParty value) {if (inst.pcStateManager == null) {inst.owningParty = value;return;}inst.pcStateManager.settingObjectField(inst, com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+4, inst.owningParty, value, 0);}
    private static final java.lang.String pcGettype(MessagingProfileRoutingId inst) {if (inst.pcStateManager == null) return inst.type;int fieldIndex = com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+5;inst.pcStateManager.accessingField(fieldIndex);return inst.type; }
    private static final void pcSettype(MessagingProfileRoutingId inst, java.lang.String value) {if (inst.pcStateManager == null) {inst.type = value;return;}inst.pcStateManager.settingStringField(inst, com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+5, inst.type, value, 0);}
    private static final java.lang.String pcGetuniqueIdentifier(MessagingProfileRoutingId inst) {if (inst.pcStateManager == null) return inst.uniqueIdentifier;int fieldIndex = com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+6;inst.pcStateManager.accessingField(fieldIndex);return inst.uniqueIdentifier; }
    private static final void pcSetuniqueIdentifier(MessagingProfileRoutingId inst, java.lang.String value) {if (inst.pcStateManager == null) {inst.uniqueIdentifier = value;return;}inst.pcStateManager.settingStringField(inst, com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId.pcInheritedFieldCount+6, inst.uniqueIdentifier, value, 0);}
    // Set whenever the version is assigned through pcReplaceField or the unmanaged setter. It is
    // transient, so it is not part of default serialization.
    protected transient boolean pcVersionInit;
    // Position in this array defines each field's managed index, and every switch above depends on
    // it.
    private static String[] pcFieldNames = new String[] {"isDefault","jpaId","jpaVersion","name","owningParty","type","uniqueIdentifier"};
    // One type per entry of pcFieldNames, in the same order. The String and LocalParty class
    // objects are resolved once and cached in the static fields below.
    private static Class[] pcFieldTypes = new Class[] {Boolean.TYPE,Long.TYPE,Integer.TYPE,(MessagingProfileRoutingId.stringClass != null ? MessagingProfileRoutingId.stringClass : (MessagingProfileRoutingId.stringClass = classForName("java.lang.String"))),(MessagingProfileRoutingId.localPartyClass != null ? MessagingProfileRoutingId.localPartyClass : (MessagingProfileRoutingId.localPartyClass = classForName("com.elronor.collaboration.LocalParty"))),(MessagingProfileRoutingId.stringClass != null ? MessagingProfileRoutingId.stringClass : (MessagingProfileRoutingId.stringClass = classForName("java.lang.String"))),(MessagingProfileRoutingId.stringClass != null ? MessagingProfileRoutingId.stringClass : (MessagingProfileRoutingId.stringClass = classForName("java.lang.String")))};
    // One flag byte per field, in pcFieldNames order, passed unchanged to PCRegistry.
    private static byte[] pcFieldFlags = new byte[] {26,26,21,26,21,26,26};
    // Null means no persistent superclass is registered, which matches pcInheritedFieldCount
    // staying 0.
    private static Class pcPCSuperclass = null;
    // Transient manager reference. Null means the instance is new or detached, and every accessor
    // then falls back to direct field access.
    protected transient org.apache.openjpa.enhance.StateManager pcStateManager;
    static Class stringClass;
    static Class localPartyClass;
    // Lazily filled cache for this class's Class object, shared by the registration block and the
    // object-id factories.
    static Class routingIdClass;
    static {PCRegistry.register(routingIdClass != null ? routingIdClass : (routingIdClass = classForName("com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId")),pcFieldNames,pcFieldTypes,pcFieldFlags,pcPCSuperclass, "MessagingProfileRoutingId", null);}
    // Three-valued answer. An attached manager decides. Without one, detached state other than
    // DESERIALIZED, a non-zero version, or pcVersionInit each give TRUE. A fresh instance with
    // version 0 that was never set yields null, meaning undetermined.
    public Boolean pcIsDetached() {if(this.pcStateManager != null) { return ((this.pcStateManager.isDetached()) ? Boolean.TRUE : Boolean.FALSE);} if(this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) { return Boolean.TRUE; } if(jpaVersion != 0){return Boolean.TRUE;}if(this.pcVersionInit){return Boolean.TRUE;	} return null; }
    // Opaque detached state kept for the persistence runtime; this class only stores and returns
    // it.
    private transient Object pcDetachedState;
    public Object pcGetDetachedState() {return pcDetachedState;}
    public void pcSetDetachedState(Object state) {pcDetachedState = state;}
    // Never assigned in this class, so it stays 0 and each managed index equals the field's
    // position in pcFieldNames.
    private static int pcInheritedFieldCount;
    // Reads in exactly the order writeExternal writes: unmanaged hook, detached state, state
    // manager, then the seven fields in pcFieldNames order. Changing either side alone corrupts
    // deserialization.
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {pcReadUnmanaged(in);pcSetDetachedState(in.readObject());pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());this.isDefault = in.readBoolean();this.jpaId = in.readLong();this.jpaVersion = in.readInt();this.name = (java.lang.String) in.readObject();this.owningParty = (com.elronor.collaboration.LocalParty) in.readObject();this.type = (java.lang.String) in.readObject();this.uniqueIdentifier = (java.lang.String) in.readObject();}
    // Empty hook for subclasses to read extra data ahead of the managed fields.
    protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {}
    // If an attached manager's writeDetached returns true, it has written the object and this
    // method stops. With no manager, the detached state and a null manager are written for
    // readExternal to read back, followed by the fields in index order.
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {pcWriteUnmanaged(out);if (this.pcStateManager != null) {if(this.pcStateManager.writeDetached(out)){return;}	} else {out.writeObject(this.pcGetDetachedState());out.writeObject(null);}out.writeBoolean(this.isDefault);out.writeLong(this.jpaId);out.writeInt(this.jpaVersion);out.writeObject(this.name);out.writeObject(this.owningParty);out.writeObject(this.type);out.writeObject(this.uniqueIdentifier);}
    // Empty hook for subclasses, paired with pcReadUnmanaged, to write extra data first.
    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {}
    //</editor-fold>
    //</editor-fold> 
}
