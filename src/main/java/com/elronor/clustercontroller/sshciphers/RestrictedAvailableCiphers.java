/*
 * Persists one allowed SSH cipher name per row and offers static lookups through the current
 * entity manager: all rows, all rows sorted by the key order of the server's cipher map, or the
 * single row matching a name. The instance methods implement OpenJPA's PersistenceCapable contract
 * by hand. Every read and write of the two persistent fields goes through static pc accessors,
 * which notify an attached StateManager or touch the field directly when none is attached. The
 * static initializer registers field names, types and flags with PCRegistry when the class loads.
 * The Externalizable methods write and read the detached state and the fields in a fixed order
 * that the two methods must keep in step.
 */
package com.elronor.clustercontroller.sshciphers;

import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.ssh.server.SshServer;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Maps to table RestrictedSSHCiphers, with the key in column OID and the cipher name in column
 * SSHCipher.
 */
@Entity
@Table(name="RestrictedSSHCiphers")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class RestrictedAvailableCiphers extends AbstractPersistableObject implements CipherSuite, PersistenceCapable,
        Externalizable {

    /**
     * Surrogate key set by the persistence layer; it stays 0 on an instance never stored or
     * loaded, which pcIsDetached relies on.
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    @Column(name = "SSHCipher")
    private String ciphersName;

    /**
     * Field name, not column name, used in query conditions; it must match the ciphersName field
     * and its entry in pcFieldNames.
     */
    public final static String NAME = "ciphersName";

    /**
     * Reads go through the pc accessor so an attached state manager is told before the value is
     * returned.
     */
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    public String getCipherSuitesName() {
        return pcGetciphersName(this);
    }

    /**
     * When managed, the state manager receives the old and new value; when unmanaged, the field is
     * assigned directly.
     */
    public void setCipherSuitesName(String aCipherSuiteName) {
        pcSetciphersName(this, aCipherSuiteName);
    }

    /**
     * Runs an unfiltered query for this class in the current entity manager and casts the result
     * list.
     */
    public static ArrayList<RestrictedAvailableCiphers> getAll() throws Exception {
        EntityManager dm = PersistenceUtil.currentEntityManager();
        return (ArrayList<RestrictedAvailableCiphers>)PersistenceUtil.createLegacyQuery(dm, RestrictedAvailableCiphers.class).execute();
    }

    public static Collection<RestrictedAvailableCiphers> getAllOrdered() throws Exception {
        
        // The order in the map is the sort order we want.
        final String[] orderedCipherNamesArray = SshServer.sshCipherClasses.keySet().toArray(new String[SshServer.sshCipherClasses.size()]);
        // Fixed-size list view of the map keys, used only for indexOf lookups inside the
        // comparator.
        final List<String> orderedCipherNames  = Arrays.asList(orderedCipherNamesArray);

        final SortedSet<RestrictedAvailableCiphers> orderedCiphers = new TreeSet<RestrictedAvailableCiphers>(
                new Comparator<RestrictedAvailableCiphers>() {
                    // Identical references compare equal, and a null argument sorts before any
                    // instance.
                    public int compare(RestrictedAvailableCiphers o1, RestrictedAvailableCiphers o2) {
                        if (o1 == o2) { return 0; }
                        if (o1 == null) { return -1; }
                        if (o2 == null) { return 1; }
                        // Returns 1 when o1's name sits later in the key list, otherwise -1; for
                        // names at positions 0 and 2 the result is -1, so o1 sorts first.
                        return orderedCipherNames.indexOf(o1.getCipherSuitesName()) > orderedCipherNames.indexOf(o2.getCipherSuitesName()) ? 1 : -1;
                     }});
        
        EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, RestrictedAvailableCiphers.class);
        List<RestrictedAvailableCiphers> ciphers = query.execute();
        // Each query result is placed by the comparator as it is inserted into the TreeSet.
        orderedCiphers.addAll(ciphers);
        return orderedCiphers;
    }

    /**
     * Adds an equality condition on ciphersName and returns the result of findOnly cast to this
     * type.
     */
    public static RestrictedAvailableCiphers getByName(String name) { 
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        LegacyQuery ciphersQuery = PersistenceUtil.createLegacyQuery(dsm,RestrictedAvailableCiphers.class);
        ciphersQuery.appendEQ(NAME,name);
        return (RestrictedAvailableCiphers) ciphersQuery.findOnly();
    }

    /**
     * Only the cipher name is carried over; the copy keeps jpaId 0 and has no state manager, and
     * it compares equal to this object.
     */
    public Object copy() {
        RestrictedAvailableCiphers theCopy = new RestrictedAvailableCiphers();
        this.copyInto(theCopy);
        return theCopy;
    }
    
    /**
     * A null destination is ignored; a destination of another type fails the cast with
     * ClassCastException.
     */
    private void copyInto(Object destination) {
        if (destination == null) {
            return;
        }
        
        RestrictedAvailableCiphers theCopy = (RestrictedAvailableCiphers)destination;
        pcSetciphersName(theCopy, pcGetciphersName(this));
    }
    
    /**
     * Equality uses only the cipher name, so two rows with the same name but different keys are
     * equal; the exact class check excludes subclasses.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RestrictedAvailableCiphers suite = (RestrictedAvailableCiphers) o;

        if (pcGetciphersName(this) != null ? !pcGetciphersName(this).equals(pcGetciphersName(suite)) : pcGetciphersName(suite) != null)
            return false;

        return true;
    }

    /**
     * Matches equals by hashing only the name, with a null name hashing to 0.
     */
    public int hashCode() {
        return (pcGetciphersName(this) != null ? pcGetciphersName(this).hashCode() : 0);
    }

    /**
     * Offset of this class's fields in the managed field numbering; nothing here assigns it, so it
     * stays 0, making field 0 ciphersName and field 1 jpaId.
     */
    private static int pcInheritedFieldCount;
    /**
     * Transient, so default serialization skips it; writeExternal and readExternal handle it
     * explicitly.
     */
    protected transient StateManager pcStateManager;

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so it can be called from field
     * initializers and the static block without a checked exception.
     */
    static Class lookupClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Resets both persistent fields to their Java defaults.
     */
    protected void pcClearFields() {
        ciphersName = null;
        jpaId = 0L;
    }

    /**
     * Binds a fresh instance to sm and sets jpaId from oid, which must be a LongId or the cast in
     * pcCopyKeyFieldsFromObjectId fails.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        RestrictedAvailableCiphers ciphers = new RestrictedAvailableCiphers();
        if (clear) {
            ciphers.pcClearFields();
        }
        ciphers.pcStateManager = sm;
        ciphers.pcCopyKeyFieldsFromObjectId(oid);
        return ciphers;
    }

    /**
     * Same as above without an object id, so jpaId keeps its default of 0 unless cleared fields
     * already set it.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        RestrictedAvailableCiphers ciphers = new RestrictedAvailableCiphers();
        if (clear) {
            ciphers.pcClearFields();
        }
        ciphers.pcStateManager = sm;
        return ciphers;
    }

    // Cached class literals, resolved lazily through lookupClass.
    static Class stringClass;
    static Class restrictedAvailableCiphersClass;

    /**
     * Array order defines the field numbers that every switch below uses.
     */
    private static final String[] pcFieldNames = new String[]{ "ciphersName", "jpaId" };
    /**
     * Must stay in the order of pcFieldNames: String for ciphersName, primitive long for jpaId.
     */
    private static final Class[] pcFieldTypes = new Class[]{ (RestrictedAvailableCiphers.stringClass != null) ? RestrictedAvailableCiphers.stringClass : (RestrictedAvailableCiphers.stringClass=lookupClass("java.lang.String")),Long.TYPE };
    private static final byte[] pcFieldFlags = new byte[]{ 26, 26 };

    private static Class pcPCSuperclass;

    static {
        // Registers field metadata at class load; pcPCSuperclass is passed as null because nothing
        // assigns it, and a blank instance is passed with the metadata.
        PCRegistry.register((RestrictedAvailableCiphers.restrictedAvailableCiphersClass != null) ? RestrictedAvailableCiphers.restrictedAvailableCiphersClass : (RestrictedAvailableCiphers.restrictedAvailableCiphersClass=lookupClass("com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "RestrictedAvailableCiphers", new RestrictedAvailableCiphers());
    }

    /**
     * Must equal the number of entries in pcFieldNames.
     */
    protected static int pcGetManagedFieldCount() {
        return 2;
    }

    /**
     * Pulls a field's new value from the state manager; subtracting the offset selects the field,
     * so index 1 sets jpaId from replaceLongField. Negative or unknown indexes throw
     * IllegalArgumentException.
     */
    public void pcReplaceField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0:
                ciphersName = pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                return;
            case 1:
                jpaId = pcStateManager.replaceLongField(this, index + pcInheritedFieldCount);
                return;
        }
        throw (new IllegalArgumentException());
    }

    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    /**
     * Reverse of pcReplaceField: hands the current value of the selected field to the state
     * manager.
     */
    public void pcProvideField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount, ciphersName);
                return;
            case 1:
                pcStateManager.providedLongField(this, index + pcInheritedFieldCount, jpaId);
                return;
        }
        throw (new IllegalArgumentException());
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    /**
     * Copies straight from the other instance's field without telling any state manager.
     */
    protected void pcCopyField(RestrictedAvailableCiphers instance, int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0:
                ciphersName = instance.ciphersName;
                return;
            case 1:
                jpaId = instance.jpaId;
                return;
        }
        throw (new IllegalArgumentException());
    }

    /**
     * Both instances must share one non-null state manager, and both checks run before any field
     * is copied.
     */
    public void pcCopyFields(Object o, int[] indices) {
        RestrictedAvailableCiphers instance = (RestrictedAvailableCiphers)o;
        if (instance.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(instance, indices[i]);
        }
    }

    public Object pcGetGenericContext() {
        return (pcStateManager == null) ? null : pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        return (pcStateManager == null) ? null : pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        return (pcStateManager == null) ? false : pcStateManager.isDeleted();
    }

    /**
     * RedefinitionHelper runs its dirty check on the manager before the manager's dirty flag is
     * read.
     */
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        else {
            StateManager localSM = pcStateManager;
            RedefinitionHelper.dirtyCheck(localSM);
            return localSM.isDirty();
        }
    }

    public boolean pcIsNew() {
        return (pcStateManager == null) ? false : pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        return (pcStateManager == null) ? false : pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        return (pcStateManager == null) ? false : pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return (pcStateManager == null) ? false : pcStateManager.serializing();
    }

    public void pcDirty(java.lang.String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        return (pcStateManager == null) ? null : pcStateManager.getVersion();
    }

    /**
     * An existing manager decides its successor through replaceStateManager; synchronized keeps
     * concurrent replacements from interleaving.
     */
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        }
        else {
            pcStateManager = sm;
        }
    }

    /**
     * Copying key fields into an object id is not supported here; both overloads throw
     * InternalException.
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    /**
     * Stores the key under field number offset plus 1, which is jpaId; oid must be a LongId.
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        LongId o = (LongId)oid;
        fc.storeLongField(pcInheritedFieldCount + 1, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId)oid;
        jpaId = o.getId();
    }

    /**
     * Builds a LongId for this class from a key given as a String; any other type fails the cast.
     */
    public Object pcNewObjectIdInstance(Object o) {
        return new LongId((RestrictedAvailableCiphers.restrictedAvailableCiphersClass != null) ? RestrictedAvailableCiphers.restrictedAvailableCiphersClass : (RestrictedAvailableCiphers.restrictedAvailableCiphersClass=lookupClass("com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers")), (String)o);
    }

    /**
     * Builds the id from the current jpaId, so an unsaved instance yields an id for 0.
     */
    public Object pcNewObjectIdInstance() {
        return new LongId((RestrictedAvailableCiphers.restrictedAvailableCiphersClass != null) ? RestrictedAvailableCiphers.restrictedAvailableCiphersClass : (RestrictedAvailableCiphers.restrictedAvailableCiphersClass=lookupClass("com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers")), jpaId);
    }

    /**
     * The manager is told field 0 is being accessed before the value is read, so a lazily loaded
     * value can be in place first.
     */
    private static final String pcGetciphersName(RestrictedAvailableCiphers instance) {
        if (instance.pcStateManager == null) {
            return instance.ciphersName;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.ciphersName;
    }

    /**
     * While managed, this method does not assign the field itself; the manager gets the field
     * number, old value and new value.
     */
    private static final void pcSetciphersName(RestrictedAvailableCiphers instance, String newValue) {
        if (instance.pcStateManager == null) {
            instance.ciphersName = newValue;
            return;
        }
        instance.pcStateManager.settingStringField(instance, 0 + pcInheritedFieldCount, instance.ciphersName, newValue, 0);
    }

    private static final long pcGetjpaId(RestrictedAvailableCiphers instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.jpaId;
    }

    private static final void pcSetjpaId(RestrictedAvailableCiphers instance, long newValue) {
        if (instance.pcStateManager == null) {
            instance.jpaId = newValue;
            return;
        }
        instance.pcStateManager.settingLongField(instance, 1 + pcInheritedFieldCount, instance.jpaId, newValue, 0);
    }

    /**
     * Checks in order: the manager's answer, a detached state other than DESERIALIZED, a non-zero
     * jpaId, then null because pcisDetachedStateDefinitive returns false. A new unmanaged object
     * with jpaId 0 and no detached state returns null.
     */
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return java.lang.Boolean.TRUE;
            }
            else {
                return java.lang.Boolean.FALSE;
            }
        }
        else if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
            return java.lang.Boolean.TRUE;
        }
        else if (jpaId != 0) {
            return java.lang.Boolean.TRUE;
        }
        else {
            if (pcisDetachedStateDefinitive()) {
                return java.lang.Boolean.FALSE;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Hard-wired to false, so the last branch of pcIsDetached yields null rather than FALSE.
     */
    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    /**
     * Transient like the state manager; carried instead by writeExternal and readExternal.
     */
    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    /**
     * Reads in the order the unmanaged branch of writeExternal writes: unmanaged hook data,
     * detached state, state manager (written there as null), name, then id.
     */
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        ciphersName = (String)in.readObject();
        jpaId = in.readLong();
    }

    /**
     * Empty hook; any override must read exactly what pcWriteUnmanaged writes.
     */
    protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
    }

    /**
     * With a state manager, writeDetached may write the whole object and return true, which ends
     * the method before the fields are written.
     */
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        }
        else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(ciphersName);
        out.writeLong(jpaId);
    }

    /**
     * Empty hook paired with pcReadUnmanaged.
     */
    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
    }

}
