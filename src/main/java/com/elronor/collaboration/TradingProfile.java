/*
 * Maps a trading profile to the TradingProfiles table and links it to one Party, one default
 * BusinessProtocol and a set of BusinessProtocols, with a generated long id and a version number.
 * The class implements OpenJPA's PersistenceCapable contract. Every public getter and setter goes
 * through a static pc accessor. When a StateManager is attached, the accessor reports the read or
 * write to it; otherwise it touches the field directly. Each managed field has a fixed index, its
 * position in pcFieldNames plus pcInheritedFieldCount, and the registry arrays,
 * replace/provide/copy switches, accessors and Externalizable methods all rely on that same order.
 */
package com.elronor.collaboration;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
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

@Entity
@Table(name="TradingProfiles")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value={"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR",
               "NP_BOOLEAN_RETURN_NULL","SE_TRANSIENT_FIELD_NOT_RESTORED"},
        justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class TradingProfile extends AbstractPersistableObject implements PersistenceCapable,
        Externalizable {

    // Offset added to each local field index. Nothing in this class assigns it, so it stays 0 and
    // global index equals local index, e.g. party is index 4.
    private static int pcInheritedFieldCount;

    // The order here defines the field indices: businessProtocols 0, defaultBusinessProtocol 1,
    // jpaId 2, jpaVersion 3, party 4. Every switch and accessor below hard-codes these positions.
    private static String[] pcFieldNames = new String[] { "businessProtocols",
                                                         "defaultBusinessProtocol",
                                                         "jpaId", "jpaVersion",
                                                         "party" };

    // Types parallel to pcFieldNames, with primitive Long.TYPE and Integer.TYPE for jpaId and
    // jpaVersion. The class caches are declared later without initializers, so the values stored
    // here during static initialization are not reset to null afterwards.
    private static Class[] pcFieldTypes = new Class[] { ((TradingProfile.setClass != null) ? TradingProfile.setClass : (TradingProfile.setClass = classForName("java.util.Set"))), ((TradingProfile.businessProtocolClass != null) ? TradingProfile.businessProtocolClass : (TradingProfile.businessProtocolClass = classForName("com.elronor.collaboration.BusinessProtocol"))), Long.TYPE, Integer.TYPE, ((TradingProfile.partyClass != null) ? TradingProfile.partyClass : (TradingProfile.partyClass = classForName("com.elronor.collaboration.Party"))) };

    // One flag byte per field, in the same order as pcFieldNames. It must stay aligned with the
    // names and types when fields change.
    private static byte[] pcFieldFlags = new byte[] { 5, 21, 26, 21, 21 };

    // Left null, so the registration below passes no persistent superclass.
    private static Class pcPCSuperclass;

    static {
        // Runs at class load and hands the field metadata plus a prototype instance to PCRegistry.
        // That is why the static arrays above must be fully built before this block.
        PCRegistry.register(((TradingProfile.tradingProfileClass != null) ? TradingProfile.tradingProfileClass : (TradingProfile.tradingProfileClass = classForName("com.elronor.collaboration.TradingProfile"))), pcFieldNames,
                            pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                            "TradingProfile", new TradingProfile());
    }

    // Goes through pcGetjpaId so an attached StateManager is told of the read before the value is
    // returned.
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    // The provider generates the value, stored in column OID. pcCopyKeyFieldsFromObjectId and
    // pcNewObjectIdInstance convert it to and from a LongId.
    @Id
    @GeneratedValue
    @Column(name="OID")
    private long jpaId;

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    // Stored in column JdoVersion. pcGetVersion returns it boxed when no StateManager is attached.
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    public Party getParty() {
        return pcGetparty(this);
    }

    // Lazy one-to-one through PartyOID; persisting this profile also persists a new Party.
    @OneToOne(cascade=CascadeType.PERSIST,
              fetch=FetchType.LAZY)
    @JoinColumn(name="PartyOID")
    private Party party;

    public void setParty(Party party) {
        pcSetparty(this, party);
    }

    public BusinessProtocol getDefaultBusinessProtocol() {
        return pcGetdefaultBusinessProtocol(this);
    }

    @OneToOne(cascade=CascadeType.PERSIST,
              fetch=FetchType.LAZY)
    @JoinColumn(name="BusinessProtocolOID")
    private BusinessProtocol defaultBusinessProtocol;

    public void setDefaultBusinessProtocol(BusinessProtocol defaultBusinessProtocol) {
        pcSetdefaultBusinessProtocol(this, defaultBusinessProtocol);
    }

    // Returns a read-only view over the underlying set, so callers must change membership through
    // addBusinessProtocol and removeBusinessProtocol.
    public Collection getBusinessProtocols() {
        return Collections.unmodifiableCollection(pcGetbusinessProtocols(this));
    }

    @OneToMany(cascade=CascadeType.PERSIST,
               fetch=FetchType.LAZY)
    @JoinTable(name="TradingProfileBusProtocols",
               joinColumns=@JoinColumn(name="TradingProfileOID"),
               inverseJoinColumns=@JoinColumn(name="BusinessProtocolOID"))
    private Set<BusinessProtocol> businessProtocols = new HashSet<BusinessProtocol>();

    // Null is ignored and returns false. A protocol already present (by equals) also returns
    // false. The set is changed in place after a read access; nothing goes through
    // pcSetbusinessProtocols.
    public boolean addBusinessProtocol(final BusinessProtocol businessProtocol) {
        boolean retval = false;
        if (null != businessProtocol) {
            Set<BusinessProtocol> protocols = (Set<BusinessProtocol>) pcGetbusinessProtocols(this);
            retval = protocols.add(businessProtocol);
        }
        return retval;
    }

    // Mirrors addBusinessProtocol: null or an absent protocol returns false, and the set is
    // changed in place.
    public boolean removeBusinessProtocol(final BusinessProtocol businessProtocol) {
        boolean retval = false;

        if (null != businessProtocol) {
            Set<BusinessProtocol> protocols = (Set<BusinessProtocol>) pcGetbusinessProtocols(this);
            retval = protocols.remove(businessProtocol);
        }

        return retval;
    }

    // Contract version reported to the OpenJPA runtime.
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Turns the checked ClassNotFoundException into an error so the method can be called inside
    // static field initializers.
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Lazily filled Class caches used by pcFieldTypes and the registration.
    static Class setClass;

    static Class businessProtocolClass;

    static Class partyClass;

    // Resets every managed field to its Java default. pcNewInstance calls it when clear is true,
    // which discards the empty HashSet the constructor made.
    protected void pcClearFields() {
        this.businessProtocols = null;
        this.defaultBusinessProtocol = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.party = null;
    }

    // Builds a new instance and attaches sm. It then copies the key from oid, which must be a
    // LongId, into jpaId without telling the manager.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
                                            boolean clear) {
        TradingProfile result = new TradingProfile();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // Same as the other overload but leaves jpaId unset.
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        TradingProfile result = new TradingProfile();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Must equal the length of pcFieldNames; the switches below accept local indices 0 to 4 only.
    protected static int pcGetManagedFieldCount() {
        return 5;
    }

    // Pulls the field's new value from the StateManager. Indices below the inherited offset or
    // past 4 throw IllegalArgumentException.
    public void pcReplaceField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            this.businessProtocols =
                    (Set) pcStateManager.replaceObjectField(this, index);
            return;
        case 1:
            this.defaultBusinessProtocol =
                    (BusinessProtocol) pcStateManager.replaceObjectField(this,
                                                                         index);
            return;
        case 2:
            this.jpaId = pcStateManager.replaceLongField(this, index);
            return;
        case 3:
            this.jpaVersion = pcStateManager.replaceIntField(this, index);
            // Marks the version as loaded so pcIsDetached can tell a loaded version 0 from one
            // never set.
            pcVersionInit = true;
            return;
        case 4:
            this.party =
                    (Party) pcStateManager.replaceObjectField(this, index);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    // Pushes the current value of one field to the StateManager, using the same index mapping as
    // pcReplaceField.
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            pcStateManager.providedObjectField(this, index,
                                               this.businessProtocols);
            return;
        case 1:
            pcStateManager.providedObjectField(this, index,
                                               this.defaultBusinessProtocol);
            return;
        case 2:
            pcStateManager.providedLongField(this, index, this.jpaId);
            return;
        case 3:
            pcStateManager.providedIntField(this, index, this.jpaVersion);
            return;
        case 4:
            pcStateManager.providedObjectField(this, index, this.party);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    // Copies raw values from source without involving any StateManager. The Set reference is
    // shared, not duplicated.
    protected void pcCopyField(TradingProfile source, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            this.businessProtocols = source.businessProtocols;
            return;
        case 1:
            this.defaultBusinessProtocol = source.defaultBusinessProtocol;
            return;
        case 2:
            this.jpaId = source.jpaId;
            return;
        case 3:
            this.jpaVersion = source.jpaVersion;
            return;
        case 4:
            this.party = source.party;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Both objects must share the same non-null StateManager, otherwise IllegalArgumentException
    // or IllegalStateException is thrown before any field is copied.
    public void pcCopyFields(Object obj, int[] indices) {
        TradingProfile other = null;
        other = (TradingProfile) obj;
        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(other, indices[i]);
        }
    }

    // With no StateManager these status methods report null or false, which is how an unmanaged
    // instance appears.
    public Object pcGetGenericContext() {
        StateManager sm = pcStateManager;
        return sm == null ? null : sm.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        return pcStateManager == null ? null : pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        return pcStateManager == null ? false : pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        StateManager sm = pcStateManager;
        if (sm == null) {
            return false;
        } else {
            // Runs RedefinitionHelper's dirty check against sm before reading sm.isDirty().
            RedefinitionHelper.dirtyCheck(sm);
            return sm.isDirty();
        }
    }

    public boolean pcIsNew() {
        return pcStateManager == null ? false : pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        return pcStateManager == null ? false : pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        return pcStateManager == null ? false : pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return pcStateManager == null ? false : pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        StateManager sm = pcStateManager;
        if (sm != null) {
            sm.dirty(fieldName);
        }
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Without a manager the version is the boxed jpaVersion, e.g. a new instance yields 0; with
    // one, the manager's own version is returned.
    public Object pcGetVersion() {
        return pcStateManager == null ? new Integer(this.jpaVersion)
                                      : pcStateManager.getVersion();
    }

    // Set by pcReplaceField and pcSetjpaVersion whenever a version value is assigned. pcIsDetached
    // reads it.
    protected transient boolean pcVersionInit;

    // Transient, so default serialization skips it; writeExternal and readExternal handle it
    // explicitly.
    protected transient StateManager pcStateManager;

    // If a manager is already attached, that manager decides what replaces it and its return value
    // is kept. Otherwise sm is attached directly.
    public synchronized void pcReplaceStateManager(StateManager sm)
         throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    // Both overloads that copy key fields into an object id throw InternalException.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    // Stores the LongId's value through the consumer at index pcInheritedFieldCount + 2, which is
    // jpaId. Any other id type fails the cast.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
        LongId o = (LongId) oid;
        consumer.storeLongField(pcInheritedFieldCount + 2, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId) oid;
        this.jpaId = o.getId();
    }

    // Builds a LongId for this class from the string form in oid.
    public Object pcNewObjectIdInstance(Object oid) {
        return new LongId(((tradingProfileClass != null) ? tradingProfileClass : (tradingProfileClass = classForName("com.elronor.collaboration.TradingProfile"))), (String) oid);
    }

    // Builds a LongId from the current jpaId without going through pcGetjpaId.
    public Object pcNewObjectIdInstance() {
        return new LongId(((tradingProfileClass != null) ? tradingProfileClass : (tradingProfileClass = classForName("com.elronor.collaboration.TradingProfile"))), this.jpaId);
    }

    static Class tradingProfileClass;

    // Accessor pattern used by every pcGet method: with no manager, a plain read; with one,
    // accessingField runs first so a lazy field can be loaded before it is returned.
    private static final Set pcGetbusinessProtocols(TradingProfile objectRef) {
        if (objectRef.pcStateManager == null) {
            return objectRef.businessProtocols;
        }
        int field = 0 + pcInheritedFieldCount;
        objectRef.pcStateManager.accessingField(field);
        return objectRef.businessProtocols;
    }

    // Setter pattern used by every pcSet method: with a manager, the field is not assigned here.
    // The manager receives the index, the old value and the new value.
    private static final void pcSetbusinessProtocols(TradingProfile objectRef,
                                                     Set val) {
        if (objectRef.pcStateManager == null) {
            objectRef.businessProtocols = val;
        } else {
            objectRef.pcStateManager.settingObjectField(objectRef,
                                                        pcInheritedFieldCount +
                                                        0,
                                                        objectRef.businessProtocols,
                                                        val, 0);
        }
    }

    private static final BusinessProtocol pcGetdefaultBusinessProtocol(TradingProfile objectRef) {
        if (objectRef.pcStateManager == null) {
            return objectRef.defaultBusinessProtocol;
        }
        int field = 1 + pcInheritedFieldCount;
        objectRef.pcStateManager.accessingField(field);
        return objectRef.defaultBusinessProtocol;
    }

    private static final void pcSetdefaultBusinessProtocol(TradingProfile objectRef,
                                                           BusinessProtocol val) {
        if (objectRef.pcStateManager == null) {
            objectRef.defaultBusinessProtocol = val;
        } else {
            objectRef.pcStateManager.settingObjectField(objectRef,
                                                        pcInheritedFieldCount +
                                                        1,
                                                        objectRef.defaultBusinessProtocol,
                                                        val, 0);
        }
    }

    private static final long pcGetjpaId(TradingProfile objectRef) {
        if (objectRef.pcStateManager == null) {
            return objectRef.jpaId;
        }
        int field = 2 + pcInheritedFieldCount;
        objectRef.pcStateManager.accessingField(field);
        return objectRef.jpaId;
    }

    private static final void pcSetjpaId(TradingProfile objectRef, long val) {
        if (objectRef.pcStateManager == null) {
            objectRef.jpaId = val;
        } else {
            objectRef.pcStateManager.settingLongField(objectRef,
                                                      pcInheritedFieldCount + 2,
                                                      objectRef.jpaId, val, 0);
        }
    }

    private static final int pcGetjpaVersion(TradingProfile objectRef) {
        if (objectRef.pcStateManager == null) {
            return objectRef.jpaVersion;
        }
        int field = 3 + pcInheritedFieldCount;
        objectRef.pcStateManager.accessingField(field);
        return objectRef.jpaVersion;
    }

    // Unlike the other setters, the unmanaged branch also sets pcVersionInit.
    private static final void pcSetjpaVersion(TradingProfile objectRef, int val) {
        if (objectRef.pcStateManager == null) {
            objectRef.jpaVersion = val;
            objectRef.pcVersionInit = true;
        } else {
            objectRef.pcStateManager.settingIntField(objectRef,
                                                     pcInheritedFieldCount + 3,
                                                     objectRef.jpaVersion, val,
                                                     0);
        }
    }

    private static final Party pcGetparty(TradingProfile objectRef) {
        if (objectRef.pcStateManager == null) {
            return objectRef.party;
        }
        int field = 4 + pcInheritedFieldCount;
        objectRef.pcStateManager.accessingField(field);
        return objectRef.party;
    }

    private static final void pcSetparty(TradingProfile objectRef, Party val) {
        if (objectRef.pcStateManager == null) {
            objectRef.party = val;
        } else {
            objectRef.pcStateManager.settingObjectField(objectRef,
                                                        pcInheritedFieldCount +
                                                        4,
                                                        objectRef.party, val,
                                                        0);
        }
    }

    // Returns TRUE or FALSE from the manager if one is attached. Otherwise it is TRUE when a
    // detached state other than DESERIALIZED is present, the version is nonzero, or a version was
    // ever assigned. A new unmanaged instance with version 0 and no detached state returns null,
    // meaning unknown.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        } else if (pcGetDetachedState() != null &&
                   pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        } else if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        } else if (pcVersionInit) {
            return Boolean.TRUE;
        } else {
            return null;
        }
    }

    // Detached-state marker read by pcIsDetached; readExternal restores it from the stream.
    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    // The read order must match writeExternal exactly: unmanaged hook, detached state, state
    // manager, then the fields in index order.
    @Override
    public void readExternal(ObjectInput in) throws IOException,
                                                    ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.businessProtocols = (Set) in.readObject();
        if (pcStateManager != null) {
            // Right after the set is read, the manager gets a chance to handle field 0 for a
            // deserialized detached instance.
            pcStateManager.proxyDetachedDeserialized(0);
        }
        this.defaultBusinessProtocol = (BusinessProtocol) in.readObject();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.party = (Party) in.readObject();
    }

    // Empty hook that must read exactly what pcWriteUnmanaged writes.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
                                                          ClassNotFoundException {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // the state manager may write the detached form itself
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // With no manager, the detached state and then a null in place of the manager are
            // written, matching the two readObject calls in readExternal.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Fields are written in index order; readExternal reads them back in the same order and
        // with the same primitive types.
        out.writeObject(this.businessProtocols);
        out.writeObject(this.defaultBusinessProtocol);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.party);
    }

    // Empty hook paired with pcReadUnmanaged.
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }
}
