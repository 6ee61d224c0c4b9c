/*
 * Maps one row of the CertificateBagItems table to an object holding a namespace, an item key, a
 * certificate id and a lazily loaded link to its owning CertificateBag, and plugs it straight into
 * OpenJPA through the PersistenceCapable contract. Every public getter, setter, toString and copy
 * routes field access through static pcGet/pcSet helpers. These helpers touch the field directly
 * when no StateManager is attached, and otherwise report the read or write to that StateManager so
 * it can load or track the field. The StateManager drives values in and out through pcReplaceField
 * and pcProvideField, using field numbers formed from the position 0 to 5 in pcFieldNames plus
 * pcInheritedFieldCount. A static block registers the class metadata with PCRegistry when the
 * class initializes, and writeExternal and readExternal carry the same six fields in one fixed
 * order.
 */
package com.elronor.crossworks.certmgmt.certificatebag;

import com.elronor.persistence.AbstractPersistableObject;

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
import javax.persistence.ManyToOne;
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
 * Implements PersistenceCapable itself, so the order in pcFieldNames, the switch statements, the
 * pcGet/pcSet helpers and the serialization code must all be kept in step when a field is added or
 * removed.
 */
@Entity
@Table(name = "CertificateBagItems")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD",
                           "DM_NUMBER_CTOR",
                           "NP_BOOLEAN_RETURN_NULL",}, 
                  justification = "these findbugs are in the OpenJPA code, " +
                          "not fixable from our code.")
public class CertificateBagItem extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    // Generated key in column OID; pcCopyKeyFieldsFromObjectId fills it from a LongId and
    // pcNewObjectIdInstance wraps it back into one.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock counter in column JdoVersion; pcIsDetached treats a nonzero value as a sign
    // the object was once persisted.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "namespace")
    private String namespace;

    @Column(name = "ItemKey")
    private String itemKey;

    @Column(name = "certId")
    private String certId;

    // Stored as column bagOID and fetched lazily; persisting this item also persists a new owning
    // bag, but only the persist operation cascades.
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "bagOID")
    private CertificateBag owningBag;

    /**
     * creates a new CertificateBagItem.
     *
     * @param namespace the namespace of this item
     * @param itemKey the key of this item
     * @param certId  the id of the associated certificate
     * @param owningBag The CertificateBag which "owns" this
     *                  CertificateBagItem;
     */
    public CertificateBagItem(final String namespace,
                              final String itemKey,
                              final String certId,
                              CertificateBag owningBag) {
        // Assigns the fields directly instead of through the pcSet helpers, because a freshly
        // constructed object has no StateManager to notify.
        this.namespace = namespace;
        this.itemKey = itemKey;
        this.certId = certId;
        this.owningBag = owningBag;
    }

    /**
     * creates a new CertificateBagItem.
     *
     */
    public CertificateBagItem() {
    }

    /**
     * Gets the Java Persistence API ID.
     *
     * @return unique JPA ID, or 0 if unassigned.
     */
    public long getJpaId() {
        // Goes through pcGetjpaId so that a managed instance reports the access to its
        // StateManager before the value is read.
        return pcGetjpaId(this);
    }

    /**
     * Gets the Java Persistence API version.
     *
     * @return the JPA version
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    public String getNamespace() {
        return pcGetnamespace(this);
    }

    public void setNamespace(final String namespace) {
        // With a StateManager attached, pcSetnamespace does not assign the field itself; it passes
        // the old and new values to settingStringField and leaves storing the value to the
        // StateManager.
        pcSetnamespace(this, namespace);
    }

    public String getItemKey() {
        return pcGetitemKey(this);
    }

    public void setItemKey(String itemKey) {
        pcSetitemKey(this, itemKey);
    }

    public String getCertId() {
        return pcGetcertId(this);
    }

    public void setCertId(final String certId) {
        pcSetcertId(this, certId);
    }

    public CertificateBag getOwningBag() {
        // On a managed item, pcGetowningBag calls accessingField first, so this getter can load
        // the lazy bag.
        return pcGetowningBag(this);
    }

    public void setOwningBag(final CertificateBag owningBag) {
        pcSetowningBag(this, owningBag);
    }

    public String toString() {
        final StringBuilder b = new StringBuilder();
        // Reads go through the tracked accessors, so printing a managed item can load the owning
        // bag, whose own toString is then appended.
        b.append("CertificateBagItem{")
                .append("namespace='").append(pcGetnamespace(this)).append('\'')
                .append(", itemKey='").append(pcGetitemKey(this)).append('\'')
                .append(", certId='").append(pcGetcertId(this)).append('\'')
                .append(", owningBag=").append(pcGetowningBag(this))
                .append('}');
        return b.toString();
    }

    // Produces an unmanaged copy: the new object has no StateManager and keeps jpaId and
    // jpaVersion at 0, because copyInto transfers only the four data fields.
    public Object copy() {
        Object object = new CertificateBagItem();
        copyInto(object);
        return object;
    }

    public void copyInto(Object obj) {
        // A null target is ignored, while a target of another class fails with ClassCastException
        // at the cast below.
        if (obj == null) return;
        CertificateBagItem o = (CertificateBagItem) obj;
        // Each value is read through this object's tracked getter and written through the target's
        // tracked setter, so a managed target records every field as a change.
        pcSetnamespace(o, pcGetnamespace(this));
        pcSetitemKey(o, pcGetitemKey(this));
        pcSetcertId(o, pcGetcertId(this));
        pcSetowningBag(o, pcGetowningBag(this));
    }

    public int pcGetEnhancementContractVersion() {
        // Tells OpenJPA which version of the PersistenceCapable contract these methods follow.
        return 2;
    }

    // Resolves a class by name for the lazily filled static Class caches, and turns a missing
    // class into NoClassDefFoundError.
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets every managed field to its Java default; pcNewInstance calls this when it is asked
    // for cleared fields.
    protected void pcClearFields() {
        this.certId = null;
        this.itemKey = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.namespace = null;
        this.owningBag = null;
    }

    // Called on the registered template instance: builds a fresh item, binds it to sm and copies
    // the key out of the LongId so that jpaId matches the identity.
    public PersistenceCapable pcNewInstance(StateManager sm,
                                            Object key,
                                            boolean clearFields) {
        CertificateBagItem item = new CertificateBagItem();
        if (clearFields) {
            item.pcClearFields();
        }
        // Assigned directly rather than through pcReplaceStateManager, since the new instance has
        // no previous manager to consult.
        item.pcStateManager = sm;
        item.pcCopyKeyFieldsFromObjectId(key);
        return item;
    }

    public PersistenceCapable pcNewInstance(StateManager sm,
                                            boolean clearFields) {
        CertificateBagItem item = new CertificateBagItem();
        if (clearFields) {
            item.pcClearFields();
        }
        item.pcStateManager = sm;
        return item;
    }

    // Six managed fields, matching the length of pcFieldNames and the cases 0 to 5 in the switches
    // below.
    protected static int pcGetManagedFieldCount() {
        return 6;
    }

    public void pcReplaceField(int field) {
        // Field numbers are absolute; subtracting pcInheritedFieldCount gives the position in
        // pcFieldNames. For example, with a count of 2, field 5 becomes case 3, which is
        // jpaVersion.
        int relativeField = field - pcInheritedFieldCount;
        if (relativeField < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (relativeField) {
                case 0:
                    this.certId = this.pcStateManager.replaceStringField(this, field);
                    return;
                case 1:
                    this.itemKey = this.pcStateManager.replaceStringField(this, field);
                    return;
                case 2:
                    this.jpaId = this.pcStateManager.replaceLongField(this, field);
                    return;
                case 3:
                    this.jpaVersion = this.pcStateManager.replaceIntField(this, field);
                    // Marks the version as loaded, which lets pcIsDetached answer TRUE even when
                    // the loaded value is 0.
                    this.pcVersionInit = true;
                    return;
                case 4:
                    this.namespace = this.pcStateManager.replaceStringField(this, field);
                    return;
                case 5:
                    this.owningBag = (CertificateBag) this.pcStateManager.replaceObjectField(this, field);
                    return;
                default:
                    // Any relative number past the six managed fields is rejected.
                    throw new IllegalArgumentException();
            }
        }
    }

    // Applies pcReplaceField in array order; an invalid entry throws after the earlier entries
    // have already been replaced.
    public void pcReplaceFields(final int[] vals) {
        for (int i = 0; i < vals.length; ++i) {
            this.pcReplaceField(vals[i]);
        }
    }

    // Reverse of pcReplaceField: hands the raw field value, not the result of a tracked getter, to
    // the StateManager.
    public void pcProvideField(int field) {
        int relativeField = field - pcInheritedFieldCount;
        if (relativeField < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (relativeField) {
                case 0:
                    this.pcStateManager.providedStringField(this, field, this.certId);
                    return;
                case 1:
                    this.pcStateManager.providedStringField(this, field, this.itemKey);
                    return;
                case 2:
                    this.pcStateManager.providedLongField(this, field, this.jpaId);
                    return;
                case 3:
                    this.pcStateManager.providedIntField(this, field, this.jpaVersion);
                    return;
                case 4:
                    this.pcStateManager.providedStringField(this, field, this.namespace);
                    return;
                case 5:
                    this.pcStateManager.providedObjectField(this, field, this.owningBag);
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    // Provides each listed field in array order and stops at the first invalid number.
    public void pcProvideFields(final int[] vals) {
        for (int i = 0; i < vals.length; ++i) {
            this.pcProvideField(vals[i]);
        }
    }

    // Copies one field from another instance by direct access, without notifying any StateManager.
    protected void pcCopyField(CertificateBagItem item, int field) {
        int relativeField = field - pcInheritedFieldCount;
        if (relativeField < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (relativeField) {
                case 0:
                    this.certId = item.certId;
                    return;
                case 1:
                    this.itemKey = item.itemKey;
                    return;
                case 2:
                    this.jpaId = item.jpaId;
                    return;
                case 3:
                    this.jpaVersion = item.jpaVersion;
                    return;
                case 4:
                    this.namespace = item.namespace;
                    return;
                case 5:
                    this.owningBag = item.owningBag;
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    // Both objects must share the same non-null StateManager. Different managers give
    // IllegalArgumentException, and two unmanaged objects give IllegalStateException.
    public void pcCopyFields(final Object o, final int[] vals) {
        CertificateBagItem item = (CertificateBagItem) o;
        if (item.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        } else if (this.pcStateManager == null) {
            throw new IllegalStateException();
        } else {
            for (int i = 0; i < vals.length; ++i) {
                this.pcCopyField(item, vals[i]);
            }

        }
    }

    public Object pcGetGenericContext() {
        // This and the status queries below return null or false for an unmanaged instance instead
        // of failing.
        return this.pcStateManager == null ? null : this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        return this.pcStateManager == null ? null : this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        } else {
            StateManager stateManager = this.pcStateManager;
            // Asks the StateManager to run its dirty check before the dirty flag is read.
            RedefinitionHelper.dirtyCheck(stateManager);
            return this.pcStateManager.isDirty();
        }
    }

    public boolean pcIsNew() {
        return this.pcStateManager == null ? false : this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        return this.pcStateManager == null ? false : this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        return this.pcStateManager == null ? false : this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return this.pcStateManager == null ? false : this.pcStateManager.serializing();
    }

    public void pcDirty(final String fieldName) {
        // Unmanaged instances ignore the call, so nothing is recorded.
        if (this.pcStateManager == null) {
            ;
        } else {
            this.pcStateManager.dirty(fieldName);
        }
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    public Object pcGetVersion() {
        // Without a StateManager the raw jpaVersion is boxed and returned; for example, a
        // never-persisted object gives 0.
        return this.pcStateManager == null ? new Integer(this.jpaVersion) : this.pcStateManager.getVersion();
    }

    // Synchronized so that two threads cannot swap the manager at once. An existing manager
    // decides what replaces it, while a bare instance takes sm directly.
    public synchronized void pcReplaceStateManager(StateManager sm)
            throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else {
            this.pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, final Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(final Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer consumer,
                                            final Object oid) {
        // Stores the LongId value into relative field 2, which is jpaId, through the consumer; an
        // oid that is not a LongId throws ClassCastException.
        LongId id = (LongId) oid;
        consumer.storeLongField(2 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(final Object oid) {
        // Used by pcNewInstance to set jpaId straight from the identity object, bypassing the
        // StateManager.
        LongId id = (LongId) oid;
        this.jpaId = id.getId();
    }

    public Object pcNewObjectIdInstance(final Object id) {
        // Builds a LongId from a key given as a String; the Class object is cached in
        // certificateBagItemClass after the first lookup.
        return new LongId(
                certificateBagItemClass != null ? certificateBagItemClass :
                        (certificateBagItemClass = class$("com.elronor.crossworks.certmgmt." +
                                "certificatebag.CertificateBagItem")),
                (String) id);
    }

    public Object pcNewObjectIdInstance() {
        // Builds the identity from the current jpaId, which is 0 for an item not yet assigned a
        // key.
        return new LongId(
                certificateBagItemClass != null ? certificateBagItemClass :
                        (certificateBagItemClass = class$("com.elronor.crossworks.certmgmt." +
                                "certificatebag.CertificateBagItem")),
                this.jpaId);
    }

    private static final String pcGetcertId(CertificateBagItem item) {
        // Tracked read: an unmanaged instance returns the field directly, while a managed one
        // first calls accessingField, which can load the value, and then returns it.
        if (item.pcStateManager == null) {
            return item.certId;
        } else {
            int field = pcInheritedFieldCount + 0;
            item.pcStateManager.accessingField(field);
            return item.certId;
        }
    }

    private static final void pcSetcertId(CertificateBagItem item, String value) {
        // Tracked write: an unmanaged instance assigns directly, while a managed one passes the
        // old and new values to the StateManager without assigning the field here.
        if (item.pcStateManager == null) {
            item.certId = value;
        } else {
            item.pcStateManager.settingStringField(item,
                    pcInheritedFieldCount + 0, item.certId, value, 0);
        }
    }

    private static final String pcGetitemKey(CertificateBagItem item) {
        if (item.pcStateManager == null) {
            return item.itemKey;
        } else {
            int field = pcInheritedFieldCount + 1;
            item.pcStateManager.accessingField(field);
            return item.itemKey;
        }
    }

    private static final void pcSetitemKey(CertificateBagItem item, String value) {
        if (item.pcStateManager == null) {
            item.itemKey = value;
        } else {
            item.pcStateManager.settingStringField(item,
                    pcInheritedFieldCount + 1, item.itemKey, value, 0);
        }
    }

    private static final long pcGetjpaId(CertificateBagItem item) {
        if (item.pcStateManager == null) {
            return item.jpaId;
        } else {
            int field = pcInheritedFieldCount + 2;
            item.pcStateManager.accessingField(field);
            return item.jpaId;
        }
    }

    private static final void pcSetjpaId(CertificateBagItem item, long value) {
        if (item.pcStateManager == null) {
            item.jpaId = value;
        } else {
            item.pcStateManager.settingLongField(item,
                    pcInheritedFieldCount + 2, item.jpaId, value, 0);
        }
    }

    private static final int pcGetjpaVersion(CertificateBagItem item) {
        if (item.pcStateManager == null) {
            return item.jpaVersion;
        } else {
            int field = pcInheritedFieldCount + 3;
            item.pcStateManager.accessingField(field);
            return item.jpaVersion;
        }
    }

    private static final void pcSetjpaVersion(CertificateBagItem item, int value) {
        if (item.pcStateManager == null) {
            // On an unmanaged instance, setting the version also sets pcVersionInit, so
            // pcIsDetached can tell a version explicitly set to 0 from one never set.
            item.jpaVersion = value;
            item.pcVersionInit = true;
        } else {
            item.pcStateManager.settingIntField(item,
                    pcInheritedFieldCount + 3, item.jpaVersion, value, 0);
        }
    }

    private static final String pcGetnamespace(CertificateBagItem item) {
        if (item.pcStateManager == null) {
            return item.namespace;
        } else {
            int field = pcInheritedFieldCount + 4;
            item.pcStateManager.accessingField(field);
            return item.namespace;
        }
    }

    private static final void pcSetnamespace(CertificateBagItem item, String value) {
        if (item.pcStateManager == null) {
            item.namespace = value;
        } else {
            item.pcStateManager.settingStringField(item,
                    pcInheritedFieldCount + 4, item.namespace, value, 0);
        }
    }

    private static final CertificateBag pcGetowningBag(CertificateBagItem item) {
        if (item.pcStateManager == null) {
            return item.owningBag;
        } else {
            int field = pcInheritedFieldCount + 5;
            // On a managed item this access notice is what allows the lazy fetch declared on
            // owningBag to happen.
            item.pcStateManager.accessingField(field);
            return item.owningBag;
        }
    }

    private static final void pcSetowningBag(CertificateBagItem item, CertificateBag value) {
        if (item.pcStateManager == null) {
            item.owningBag = value;
        } else {
            item.pcStateManager.settingObjectField(item,
                    pcInheritedFieldCount + 5, item.owningBag, value, 0);
        }
    }

     public Boolean pcIsDetached() {
        // Checks in order: the StateManager's answer if one is attached; otherwise TRUE for a
        // detached state other than DESERIALIZED, a nonzero jpaVersion or a set pcVersionInit;
        // otherwise null. For example, an unmanaged item with jpaVersion 3 gives TRUE, and a new
        // one with version 0 and no flag gives null.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else if (this.pcGetDetachedState() != null
                && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        } else if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        } else {
            return this.pcVersionInit ? Boolean.TRUE : null;
        }
    }

     public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

     public void pcSetDetachedState(Object state) {
        this.pcDetachedState = state;
    }

    // Reads the sequence writeExternal produces for an unmanaged item: unmanaged extras, detached
    // state, a StateManager slot, then the six fields in pcFieldNames order.
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Goes through pcReplaceStateManager with whatever object was serialized in this slot;
        // writeExternal writes null here for unmanaged items.
        pcReplaceStateManager((StateManager)
                in.readObject());
        // Fields are assigned directly, bypassing any StateManager, so the read order must match
        // the write order exactly or the casts fail.
        this.certId = (String) in.readObject();
        this.itemKey = (String) in.readObject();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.namespace = (String) in.readObject();
        this.owningBag = (CertificateBag) in.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
    {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // When the StateManager writes the detached form itself and returns true, the raw
            // fields are not written.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // For an unmanaged item, writes the detached state and then a null StateManager slot,
            // matching the two objects readExternal reads first.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }

        // Same order readExternal reads: certId, itemKey, jpaId, jpaVersion, namespace, owningBag.
        out.writeObject(this.certId);
        out.writeObject(this.itemKey);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.namespace);
        out.writeObject(this.owningBag);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {}

    // Count of managed fields belonging to persistent superclasses; added to each relative index
    // to form absolute field numbers.
    private static int pcInheritedFieldCount;
    // This order defines the relative field numbers used by every switch and helper: certId is 0
    // and owningBag is 5.
    private static String[] pcFieldNames = new String[]{"certId",
                                                        "itemKey",
                                                        "jpaId",
                                                        "jpaVersion",
                                                        "namespace",
                                                        "owningBag"};
    // Types listed in the same order as pcFieldNames; the String and CertificateBag classes are
    // resolved once and cached in static fields.
    private static Class[] pcFieldTypes = new Class[]{
            CertificateBagItem.stringClass != null ? CertificateBagItem.stringClass : (CertificateBagItem.stringClass =
                    class$("java.lang.String")),
            CertificateBagItem.stringClass != null ? CertificateBagItem.stringClass : (CertificateBagItem.stringClass =
                    class$("java.lang.String")),
            Long.TYPE,
            Integer.TYPE,
            CertificateBagItem.stringClass != null ? CertificateBagItem.stringClass : (CertificateBagItem.stringClass =
                    class$("java.lang.String")),
            CertificateBagItem.certificateBagClass != null ? CertificateBagItem.certificateBagClass :
                    (CertificateBagItem.certificateBagClass = class$("com.elronor." +
                            "crossworks.certmgmt.certificatebag." +
                            "CertificateBag"))};
    // One flag per field in pcFieldNames order, handed to PCRegistry together with the names and
    // types.
    private static byte[] pcFieldFlags = new byte[]{26, 26, 26, 21, 26, 21};
    private static Class pcPCSuperclass;
    // Records that jpaVersion was assigned, letting pcIsDetached tell a loaded version of 0 from
    // an unset one.
    protected transient boolean pcVersionInit;
    // Null while the object is unmanaged; every tracked accessor branches on it.
    protected transient StateManager pcStateManager;
    static Class stringClass;
    static Class certificateBagClass;
    static Class certificateBagItemClass;
    // Checked by pcIsDetached, and written by writeExternal when no StateManager is attached.
    private transient Object pcDetachedState;

    static {
        // Registers names, types, flags and a template instance for this class when it
        // initializes; the template supplies pcNewInstance for creating further instances.
        PCRegistry.register(
                certificateBagItemClass != null ? certificateBagItemClass :
                        (certificateBagItemClass =
                                class$("com.elronor.crossworks.certmgmt." +
                                        "certificatebag.CertificateBagItem")),
                pcFieldNames,
                pcFieldTypes,
                pcFieldFlags,
                pcPCSuperclass,
                "CertificateBagItem",
                new CertificateBagItem());
    }
}
