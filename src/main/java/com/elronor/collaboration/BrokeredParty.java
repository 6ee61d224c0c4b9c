/*
 * Maps a brokered party (a name, a lazily assigned string id and an optional routing id) to the
 * BrokeredParties table, with a numeric key and an optimistic-lock version, and implements
 * OpenJPA's PersistenceCapable contract. Public getters and setters go through static pcGet/pcSet
 * helpers. These read or write the field directly while no StateManager is attached, and otherwise
 * report the access to it. An attached StateManager moves values in and out by field index through
 * pcReplaceField and pcProvideField, using the index order fixed in pcFieldNames. Externalizable
 * serialization writes the same five fields in the order readExternal reads them back.
 */
package com.elronor.collaboration;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.GUIDGenerator;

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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * jpaId is the database key, jpaVersion carries the optimistic-lock version, and id is a separate
 * string identity that preStore fills in on the first store.
 */
@Entity
@Table(name = "BrokeredParties")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class BrokeredParty extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
    // Stays 0 until the provider assigns a key; pcNewInstance with an object id sets it from that
    // LongId.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // Null until the first store, when preStore assigns a GUID; getId wraps it in a PartyId.
    @Column(name = "ID")
    private String id;

    @Column(name = "Name")
    private String partyName;

    // Only PERSIST cascades, so persisting a party also persists a new RoutingId, but other
    // operations such as remove do not reach it.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "RoutingIdOID")
    private RoutingId routingId;

    /**
     * Constructs a new brokered party.
     */
    public BrokeredParty() {
    }

    /**
     * Constructs a new brokered party with the given party name.
     */
    public BrokeredParty(String name) {
        // Written directly because no StateManager can be attached during construction.
        partyName = name;
    }

    public long getJpaId() {
        // Reading through the helper reports the access to an attached StateManager instead of
        // returning the raw field.
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    public PartyId getId() {
        // A new PartyId is built on every call; before the first store the wrapped value is still
        // null.
        return new PartyId(pcGetid(this));
    }

    public String getPartyName() {
        return pcGetpartyName(this);
    }

    public void setPartyName(String partyName) {
        pcSetpartyName(this, partyName);
    }

    public RoutingId getRoutingId() {
        return pcGetroutingId(this);
    }

    public void setRoutingId(RoutingId routingId) {
        pcSetroutingId(this, routingId);
    }

    /**
     * Whether both the party name and the routing id are set.
     */
    public boolean isComplete() {
        // Both checks use the helpers, so an attached StateManager sees the access to each field.
        if (pcGetpartyName(this) == null) {
            return false;
        }

        if (pcGetroutingId(this) == null) {
            return false;
        }
        
        return true;
    }

    /**
     * Called before every store; assigns a generated id if none is set yet.
     */
    @Override
    protected void preStore() {
        // The id is assigned once; later stores keep the existing value. Setting it through
        // pcSetid lets an attached StateManager record the change.
        if (pcGetid(this) == null) {
            pcSetid(this, GUIDGenerator.getInstance().getGUID());
        }
    }

    // OpenJPA enhancement: field metadata and state manager hooks.

    public int pcGetEnhancementContractVersion() {
         return 2;
    }

    // Class references cached on first use by the null-check-then-assign pattern below, so
    // classForName runs at most once per name in normal use.
    static Class stringClass;
    static Class routingIdClass;
    static Class brokeredPartyClass;

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class surfaces as an Error, which propagates out of static initialization
            // and fails class loading.
            throw new NoClassDefFoundError(e.getMessage());
        } 
    }

    // No persistent superclass contributes fields, so each absolute field index equals the local
    // index used in the switches.
    private static int pcInheritedFieldCount  = 0 ;
    // This order fixes the field indices: id 0, jpaId 1, jpaVersion 2, partyName 3, routingId 4.
    // Every switch and every pcGet/pcSet helper uses these numbers, so any reordering must change
    // them all together.
    private static String [] pcFieldNames     = new String [] {
        "id", "jpaId", "jpaVersion", "partyName", "routingId" };
    // Parallel to pcFieldNames: entry i is the type of field i.
    private static Class [] pcFieldTypes      = new Class [] {
        (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), Long.TYPE, Integer.TYPE, (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (routingIdClass != null) ? routingIdClass : (routingIdClass = classForName("com.elronor.collaboration.RoutingId")), };
    // Per-field flags, again parallel to pcFieldNames and passed to the registry unchanged.
    private static byte [] pcFieldFlags       = new byte [] {
        26, 26, 21, 26, 21  };
    private static Class pcPCSuperclass       = null ;
    // Records that the version was explicitly set even when its value is 0; pcIsDetached relies on
    // this.
    protected transient boolean pcVersionInit = false ;

    static {
        // Static initializers run in textual order, so the metadata arrays above must be declared
        // before this block. The new instance registered here serves as a prototype for
        // pcNewInstance.
        PCRegistry.register((brokeredPartyClass != null) ? brokeredPartyClass : (brokeredPartyClass = classForName("com.elronor.collaboration.BrokeredParty")), 
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, 
            "BrokeredParty", new BrokeredParty());
    }

    // Null means the instance is unmanaged and every helper touches fields directly.
    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;

    protected void pcClearFields () {
        id = null ;
        jpaId = 0L ;
        jpaVersion = 0 ;
        partyName = null ;
        routingId = null ;
    }

    // clear resets all fields to their defaults; oid must be a LongId, whose value becomes
    // jpaId.
    public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear) {
        // The state manager is attached before the key is copied, and oid must be a LongId or the
        // cast fails. For example, a LongId holding 42 yields an instance with jpaId 42.
        BrokeredParty inst = new BrokeredParty ();
        if (clear) {
            inst.pcClearFields ();
        }
        inst.pcStateManager = sm;
        inst.pcCopyKeyFieldsFromObjectId (oid);
        return inst;
    }

    public PersistenceCapable pcNewInstance (StateManager sm, boolean clear) {
        BrokeredParty inst = new BrokeredParty ();
        if (clear) {
            inst.pcClearFields ();
        }
        inst.pcStateManager = sm;
        return inst;
    }

    // Must equal the length of pcFieldNames.
    protected static int pcGetManagedFieldCount () {
        return 5;
    }

    public void pcReplaceField (int index) {
        // Example: index 3 minus 0 inherited fields gives case 3, so partyName takes the
        // StateManager's value.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException ();
        }
        switch (i) {
        case 0: 
            id = pcStateManager.replaceStringField (this, index);
            return;
        case 1: 
            jpaId = pcStateManager.replaceLongField (this, index);
            return;
        case 2: 
            jpaVersion = pcStateManager.replaceIntField (this, index);
            // Marking the version as initialized lets pcIsDetached treat a loaded version of 0 as
            // set.
            pcVersionInit = true;
            return;
        case 3: 
            partyName = pcStateManager.replaceStringField (this, index);
            return;
        case 4: 
            // The cast throws ClassCastException if the StateManager supplies anything other than
            // a RoutingId.
            routingId = (RoutingId) pcStateManager.replaceObjectField (this, index);
            return;
        default: 
            throw new IllegalArgumentException ();
        }
    }

    public void pcReplaceFields (int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField (fieldIndices[i]);
        }
    }

    // The reverse of pcReplaceField: hands the current raw value of field index to the
    // StateManager.
    public void pcProvideField (int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException ();
        }
        switch (i) {
        case 0: 
            pcStateManager.providedStringField (this, index, id);
            return;
        case 1: 
            pcStateManager.providedLongField (this, index, jpaId);
            return;
        case 2: 
            pcStateManager.providedIntField (this, index, jpaVersion);
            return;
        case 3: 
            pcStateManager.providedStringField (this, index, partyName);
            return;
        case 4: 
            pcStateManager.providedObjectField (this, index, routingId);
            return;
        default: 
            throw new IllegalArgumentException ();
        }
    }

    public void pcProvideFields (int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField (fieldIndices[i]);
        }
    }

    // Copies the raw field value without notifying any StateManager.
    protected void pcCopyField (BrokeredParty source, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException ();
        }
        switch (i) {
        case 0: 
            id = source.id;
            return;
        case 1: 
            jpaId = source.jpaId;
            return;
        case 2: 
            jpaVersion = source.jpaVersion;
            return;
        case 3: 
            partyName = source.partyName;
            return;
        case 4: 
            routingId = source.routingId;
            return;
        default: 
            throw new IllegalArgumentException ();
        }
    }

    public void pcCopyFields (Object other, int[] fieldNumbers) {
        BrokeredParty inst = (BrokeredParty) other;
        // Both instances must share the same non-null StateManager. Mismatched managers throw
        // IllegalArgumentException, and two unmanaged instances throw IllegalStateException.
        if (inst.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException ();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException ();
        }
        for (int i = 0; i < fieldNumbers.length; i++) {
            pcCopyField (inst, fieldNumbers[i]);
        }
    }

    public Object pcGetGenericContext () {
        return (pcStateManager == null) ? (Object)null : pcStateManager.getGenericContext ();
    }

    public Object pcFetchObjectId () {
        return (pcStateManager == null) ? (Object)null : pcStateManager.fetchObjectId ();
    }

    public boolean pcIsDeleted () {
        return (pcStateManager == null) ? false : pcStateManager.isDeleted ();
    }

    public boolean pcIsDirty () {
        if (pcStateManager == null) {
            return false;
        }
        StateManager sm = pcStateManager;
        // The dirty check runs first so the StateManager can detect changes before isDirty
        // answers.
        RedefinitionHelper.dirtyCheck (sm);
        return sm.isDirty ();
    }

    public boolean pcIsNew () {
        return (pcStateManager == null) ? false : pcStateManager.isNew ();
    }

    public boolean pcIsPersistent () {
        return (pcStateManager == null) ? false : pcStateManager.isPersistent ();
    }

    public boolean pcIsTransactional () {
        return (pcStateManager == null) ? false : pcStateManager.isTransactional ();
    }

    public boolean pcSerializing () {
        return (pcStateManager == null) ? false : pcStateManager.serializing ();
    }

    public void pcDirty (String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty (fieldName);
    }

    public StateManager pcGetStateManager () {
        return pcStateManager;
    }

    public Object pcGetVersion () {
        // While unmanaged, the version is the boxed local jpaVersion.
        return (pcStateManager == null) ? new Integer (jpaVersion) : pcStateManager.getVersion ();
    }

    public synchronized void pcReplaceStateManager (StateManager sm) throws SecurityException {
        if (pcStateManager != null) {
            // An existing manager decides the result of replaceStateManager, so it may return
            // something other than sm.
            pcStateManager = pcStateManager.replaceStateManager (sm);
        } else {
            pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId (FieldSupplier fs, Object oid) {
        // Key values travel only from an object id into the instance; copying them back into an id
        // throws InternalException.
        throw new InternalException ();
    }

    public void pcCopyKeyFieldsToObjectId (Object oid) {
        throw new InternalException ();
    }

    public void pcCopyKeyFieldsFromObjectId (FieldConsumer supplier, Object oid) {
        LongId oidSuper = (LongId) oid;
        // Field number 1 is jpaId, offset by the inherited count.
        supplier.storeLongField (1 + pcInheritedFieldCount, oidSuper.getId ());
    }

    public void pcCopyKeyFieldsFromObjectId (Object oid) {
        LongId tmpId = (LongId) oid;
        this.jpaId = tmpId.getId ();
    }

    public Object pcNewObjectIdInstance (Object oid) {
        // The oid must be the String form of the key; any other type fails the cast.
        return new LongId ((brokeredPartyClass != null) ? brokeredPartyClass : (brokeredPartyClass = classForName("com.elronor.collaboration.BrokeredParty")), (String) oid);
    }

    public Object pcNewObjectIdInstance () {
        // Builds the id from the current jpaId, which is 0 before a key has been assigned.
        return new LongId ((brokeredPartyClass != null) ? brokeredPartyClass : (brokeredPartyClass = classForName("com.elronor.collaboration.BrokeredParty")), this.jpaId);
    }

    private static final String pcGetid (BrokeredParty inst) {
        if (inst.pcStateManager == null) {
            return inst.id;
        }
        // Every getter helper follows this pattern: a direct read when unmanaged, otherwise
        // accessingField with the field's index before the read.
        inst.pcStateManager.accessingField (pcInheritedFieldCount + 0);
        return inst.id;
    }

    private static final void pcSetid (BrokeredParty inst, String val) {
        if (inst.pcStateManager == null) {
            inst.id = val;
            return;
        }
        // When managed, the old and new values are handed to the StateManager, and this method
        // does not assign the field itself.
        inst.pcStateManager.settingStringField (inst, pcInheritedFieldCount + 0, inst.id, val, 0);
    }

    private static final long pcGetjpaId (BrokeredParty inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaId;
        }
        inst.pcStateManager.accessingField (pcInheritedFieldCount + 1);
        return inst.jpaId;
    }

    private static final void pcSetjpaId (BrokeredParty inst, long val) {
        if (inst.pcStateManager == null) {
            inst.jpaId = val;
            return;
        }
        inst.pcStateManager.settingLongField (inst, pcInheritedFieldCount + 1, inst.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion (BrokeredParty inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaVersion;
        }
        inst.pcStateManager.accessingField (pcInheritedFieldCount + 2);
        return inst.jpaVersion;
    }

    private static final void pcSetjpaVersion (BrokeredParty inst, int val) {
        if (inst.pcStateManager == null) {
            inst.jpaVersion = val;
            // Mirrors pcReplaceField: setting the version marks it initialized.
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField (inst, pcInheritedFieldCount + 2, inst.jpaVersion, val, 0);
    }

    private static final String pcGetpartyName (BrokeredParty inst) {
        if (inst.pcStateManager == null) {
            return inst.partyName;
        }
        inst.pcStateManager.accessingField (pcInheritedFieldCount + 3);
        return inst.partyName;
    }

    private static final void pcSetpartyName (BrokeredParty inst, String val) {
        if (inst.pcStateManager == null) {
            inst.partyName = val;
            return;
        }
        inst.pcStateManager.settingStringField (inst, pcInheritedFieldCount + 3, inst.partyName, val, 0);
    }

    private static final RoutingId pcGetroutingId (BrokeredParty inst) {
        if (inst.pcStateManager == null) {
            return inst.routingId;
        }
        inst.pcStateManager.accessingField (pcInheritedFieldCount + 4);
        return inst.routingId;
    }

    private static final void pcSetroutingId (BrokeredParty inst, RoutingId val) {
        if (inst.pcStateManager == null) {
            inst.routingId = val;
            return;
        }
        inst.pcStateManager.settingObjectField (inst, pcInheritedFieldCount + 4, inst.routingId, val, 0);
    }

    public Boolean pcIsDetached () {
        if (pcStateManager != null) {
            // An attached StateManager decides. Otherwise detached state (other than the
            // DESERIALIZED marker), a nonzero version, or an explicitly set version each count as
            // detached, and null is returned when none of these applies.
            return pcStateManager.isDetached ()
                ? Boolean.TRUE 
                : Boolean.FALSE;
        }
        if (pcGetDetachedState () != null && pcGetDetachedState () != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState () {
        return pcDetachedState;
    }

    public void pcSetDetachedState (Object detState) {
        pcDetachedState = detState;
    }

    protected void pcReadUnmanaged (ObjectInput in) throws IOException, ClassNotFoundException {
    }

    // The read order must match writeExternal exactly: detached state, state manager, then id,
    // jpaId, jpaVersion, partyName and routingId.
    public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged (in);
        pcSetDetachedState (in.readObject ());
        pcReplaceStateManager ((StateManager) in.readObject ());
        // Fields are assigned directly, bypassing the helpers, while the stream is being restored.
        id = (String) in.readObject ();
        jpaId = in.readLong ();
        jpaVersion = in.readInt ();
        partyName = (String) in.readObject ();
        routingId = (RoutingId) in.readObject ();
    }

    protected void pcWriteUnmanaged (ObjectOutput out) throws IOException {
    }

    public void writeExternal (ObjectOutput out) throws IOException {
        pcWriteUnmanaged (out);
        if (pcStateManager != null) {
            // A true result means the StateManager has written the instance itself, so the field
            // writes below are skipped.
            if (pcStateManager.writeDetached (out)) {
                return;
            }
        } else {
            // An unmanaged instance writes its detached state and then a null state manager,
            // filling the two objects readExternal reads first.
            out.writeObject (pcGetDetachedState ());
            out.writeObject (null);
        }
        // Field write order must stay in step with the reads in readExternal.
        out.writeObject (id);
        out.writeLong (jpaId);
        out.writeInt (jpaVersion);
        out.writeObject (partyName);
        out.writeObject (routingId);
    }

}
