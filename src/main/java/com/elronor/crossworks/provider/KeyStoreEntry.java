package com.elronor.crossworks.provider;

import java.security.Key;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * A key store entry
 *
 */
@Entity
@Table(name = "KeyStoreEntries")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", 
	"NP_BOOLEAN_RETURN_NULL"}, 
		justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class KeyStoreEntry implements PersistenceCapable {
    //////////////////////////////////////////////////////////////////////////
    // Instance Variables
    //////////////////////////////////////////////////////////////////////////
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;

    // Managed field number 2. A non-zero value also tells pcIsDetached that the instance was once
    // persisted.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    
    // Milliseconds since the epoch, managed field number 0. It is set only by the public
    // constructor.
    @Column(name = "CreationDate")
    private long creationDate;

    // Transient and absent from pcFieldNames, so it is never stored. Instances built through the
    // protected constructor, including those from pcNewInstance, have it null.
    transient String friendlyName;

    /** We need to be able to instantiate the class without a parameter. */
    protected KeyStoreEntry() { }

    /**
     * Constructs a new KeyStoreEntry with a friendlyName.
     *
     * @param friendlyName The friendly name of the entry.
     */
    public KeyStoreEntry(String friendlyName) {
        this.friendlyName = friendlyName;
        // Same value as System.currentTimeMillis() at construction time.
        this.creationDate = new Date().getTime();
    }

    ///////////
    //  Methods
    ///////////
    /**
     * Get the entry id that identifies this key entry in the data store.
     */
    public long getJpaId() {
        // Reads through the accessor so an attached state manager can load the field before it is
        // read.
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }
    
    /**
     * Get the friendlyName that indicates what this key entry is in more user-friendly terms.
     *
     * @return friendlyName That identifies the entry in a user friendly way.
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Default method that always returns null. To be overridden by child class.
     *
     * @return <code>null</code> Always, to be overridden by child class.
     * @see    java.security.cert.Certificate
     */
    public Certificate getCertificate() {
        // Returns null unless a subclass overrides it; KeyStoreImpl then returns null for such
        // entries.
        return null;
    }

    /**
     * Default method that always returns null. To be overridden by child class.
     *
     * @param  password  Password to recover the signer's private key.
     * @return <code>null</code> Always, to be overridden by child class.
     * @throws UnrecoverableKeyException If the key cannot be recovered.
     * @see                              java.security.Key
     */
    public Key getKey(char[] password) throws UnrecoverableKeyException {
        return null;
    }

    /**
     * Get the creation date as a long.
     *
     * @return creationDate Long value that represents the creation date.
     */
    public long getCreationDate() {
        return pcGetcreationDate(this);
    }

    /**
     * Default method that always returns null. To be overridden by child class.
     *
     * @return <code>null</code> Always, to be overridden by child class.
     * @see    java.security.cert.Certificate
     */
    public Certificate[] getCertificateChain() {
        return null;
    }

    /**
     * Obtain the contract version of the enhancer used.
     *
     * @return Enhancement contract version as an int.
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    //
    // Helper methods
    //
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // ClassNotFoundException is checked and cannot escape the static initializer, so it is
            // rethrown as an Error.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    //
    // PCRegistry items
    //
    private static int       pcInheritedFieldCount = 0;
    // The array order fixes the field numbers: creationDate 0, jpaId 1, jpaVersion 2. The switch
    // cases, the accessor offsets and pcFieldTypes must follow this same order.
    private static String[]  pcFieldNames          = {
        "creationDate", "jpaId", "jpaVersion",
    };
    private static Class[]   pcFieldTypes = {
        Long.TYPE, Long.TYPE, Integer.TYPE,
    };
    private static byte[]    pcFieldFlags = {
        26, 26, 21,
    };
    // There is no persistent superclass, so pcInheritedFieldCount stays 0 and absolute field
    // numbers equal local indices.
    private static Class     pcPCSuperclass = null;
    static Class             keyStoreEntryClass;
    static {
        // Registers the metadata once when the class loads, with a template instance built by the
        // protected constructor. The resolved Class is cached in keyStoreEntryClass for reuse.
        PCRegistry.register((keyStoreEntryClass != null)
            ? keyStoreEntryClass
            : (keyStoreEntryClass = classForName("com.elronor.crossworks.provider.KeyStoreEntry")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "KeyStoreEntry",
            new KeyStoreEntry());
    }

    protected void pcClearFields() {
        creationDate = 0L;
        jpaId = 0L;
        jpaVersion = 0;
    }

    /**
     * Detached state object.
     */
    private transient Object pcDetachedState;

    /**
     * Externally managed version flag.
     */
    protected transient boolean pcVersionInit;

    /**
     * <P>Marked transient so this field will not be serialized during
     * non-pc serialization when superclass is Serializable.</P>
     */
    protected transient StateManager pcStateManager;

    //
    // Methods
    //
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Clearing happens before the key copy, so jpaId ends up with the id from oid rather than
        // 0. The oid must be a LongId.
        KeyStoreEntry result = new KeyStoreEntry();

        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);

        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm,
        boolean clear) {
        KeyStoreEntry result = new KeyStoreEntry();

        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;

        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 3;
    }

    public void pcReplaceField(int fieldNumber) {
        // For example, fieldNumber 2 with no inherited fields gives i = 2, which is jpaVersion.
        // Negative numbers and numbers above 2 throw IllegalArgumentException.
        int i = fieldNumber - pcInheritedFieldCount;

        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            creationDate = pcStateManager.replaceLongField(this, fieldNumber);
            return;

        case 1:
            jpaId = pcStateManager.replaceLongField(this, fieldNumber);
            return;

        case 2:
            jpaVersion = pcStateManager.replaceIntField(this, fieldNumber);
            // Records that a version was supplied, which pcIsDetached reads when there is no state
            // manager.
            pcVersionInit = true;
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fieldNumbers) {
        // An empty array does nothing; a null array throws NullPointerException.
        int i = 0;

        while (i < fieldNumbers.length) {
            pcReplaceField(fieldNumbers[i]);
            i++;
        }
    }

    public void pcProvideField(int fieldNumber) {
        int i = fieldNumber - pcInheritedFieldCount;

        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            pcStateManager.providedLongField(this, fieldNumber, creationDate);
            return;

        case 1:
            pcStateManager.providedLongField(this, fieldNumber, jpaId);
            return;

        case 2:
            pcStateManager.providedIntField(this, fieldNumber, jpaVersion);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fieldNumbers) {
        int i = 0;

        while (i < fieldNumbers.length) {
            pcProvideField(fieldNumbers[i]);
            i++;
        }
    }

    protected void pcCopyField(KeyStoreEntry from, int fieldNumber) {
        int i = fieldNumber - pcInheritedFieldCount;

        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            creationDate = from.creationDate;
            break;

        case 1:
            jpaId = from.jpaId;
            break;

        case 2:
            jpaVersion = from.jpaVersion;
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object from, int[] fieldNumbers) {
        // A source that is not a KeyStoreEntry throws ClassCastException.
        KeyStoreEntry other = (KeyStoreEntry) from;

        // Both instances must share one state manager, and it must exist. Two unmanaged instances
        // pass this check but fail the next one with IllegalStateException.
        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        int i = 0;

        while (i < fieldNumbers.length) {
            pcCopyField(other, fieldNumbers[i]);
            i++;
        }
    }

    /**
     * Query the statemanagers generic context.
     *
     * @return generic context.
     */
    public Object pcGetGenericContext() {
        Object genericContext = null;

        // Delegate to the state manager if available
        if (pcStateManager == null) {
            return null;
        } else {
            genericContext = pcStateManager.getGenericContext();
        }

        return genericContext;
    }

    public Object pcFetchObjectId() {
        // Delegate to the state manager if available
        if (pcStateManager == null) {
            return null;
        }

        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        // Delegate to the state manager if available
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        } else {
            StateManager sm = pcStateManager;

            // Runs the library's dirty check on the state manager before its dirty flag is read.
            RedefinitionHelper.dirtyCheck(sm);

            return sm.isDirty();
        }
    }

    public boolean pcIsNew() {
        // Delegate to the state manager if available
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        // Delegate to the state manager if available
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        // Delegate to the state manager if available
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        // Delegate to the state manager if available
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        // Delegate to the state manager if available
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    /**
     * Query the version object for this instance.
     *
     * @return version object for this instance.
     */
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            // Without a state manager the version is the raw field value, boxed.
            return new Integer(jpaVersion);
        } else {
            return pcStateManager.getVersion();
        }
    }

    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        // A current state manager decides what replaces it; only an unmanaged instance takes sm
        // directly.
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else {
            this.pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        // Always throws InternalException. Ids are built through pcNewObjectIdInstance instead.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object id) {
        LongId oid = (LongId) id;
        // Field number 1 is jpaId.
        fc.storeLongField(pcInheritedFieldCount + 1, oid.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object id) {
        // Anything other than a LongId throws ClassCastException.
        LongId oid = (LongId) id;
        this.jpaId = oid.getId();
    }

    public Object pcNewObjectIdInstance(Object id) {
        // The id must be a String; any other type throws ClassCastException.
        return new LongId(
            ((keyStoreEntryClass != null)
                ? keyStoreEntryClass
                : (keyStoreEntryClass =
                        classForName("com.elronor.crossworks.provider.KeyStoreEntry"))),
            (String) id);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId(
            ((keyStoreEntryClass != null)
                ? keyStoreEntryClass
                : (keyStoreEntryClass =
                        classForName("com.elronor.crossworks.provider.KeyStoreEntry"))),
            (this.jpaId));
    }
    
    private static final long pcGetcreationDate(KeyStoreEntry instance) {
        if (instance.pcStateManager == null) {
            return instance.creationDate;
        }
        int i = pcInheritedFieldCount + 0;
        // Notifies the state manager before the read so it can load the field first.
        instance.pcStateManager.accessingField(i);

        return instance.creationDate;
    }

    private static final void pcSetcreationDate(KeyStoreEntry instance, long val) {
        if (instance.pcStateManager == null) {
            instance.creationDate = val;

            return;
        }
        // The field is not written here; the state manager performs the assignment and tracks the
        // change.
        instance.pcStateManager.settingLongField(instance,
            pcInheritedFieldCount + 0, instance.creationDate, val, 0);
    }

    private static final long pcGetjpaId(KeyStoreEntry instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        int i = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);

        return instance.jpaId;
    }

    private static final void pcSetjpaId(KeyStoreEntry instance, long val) {
        if (instance.pcStateManager == null) {
            instance.jpaId = val;

            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1,
            instance.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(KeyStoreEntry instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaVersion;
        }
        int i = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(i);

        return instance.jpaVersion;
    }

    private static final void pcSetjpaVersion(KeyStoreEntry instance, int val) {
        if (instance.pcStateManager == null) {
            instance.jpaVersion = val;
            // Matches pcReplaceField: any assigned version counts as initialized.
            instance.pcVersionInit = true;
            return;
        }
        instance.pcStateManager.settingIntField(instance,
            pcInheritedFieldCount + 2, instance.jpaVersion, val, 0);
    }

    //
    // Detachment fields and methods, these are both transient
    // to keep the fields from being saved to the database.
    //
    public Boolean pcIsDetached() {
        // Returns three states. An attached state manager decides the answer. Otherwise TRUE means
        // detached and null means it cannot tell.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }

        // A null detached state and the DESERIALIZED marker are treated alike. In that case only a
        // non-zero or initialized version proves the instance was detached.
        if (pcGetDetachedState() == null ||
                pcGetDetachedState() == PersistenceCapable.DESERIALIZED) {
            // If the version is not the default, we were detached
            // then deserialized.
            if ((jpaVersion != 0)) {
                return Boolean.TRUE;
            }
            // Otherwise if the version has been initialized, we never should
            // have been unpersisted
            if (pcVersionInit) {
                return Boolean.TRUE;
            }
            // We were probably never detached
            return null;
        }
        // We were detached, and then serialized
        return Boolean.TRUE;
    }

    // Return either the value, or a marker of DESERIALIZED.
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }
}
