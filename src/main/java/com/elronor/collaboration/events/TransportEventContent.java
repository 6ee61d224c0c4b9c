package com.elronor.collaboration.events;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Cacheable;
import javax.persistence.Column;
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

/**
 * An event content implementation that can be persisted within the Cyclone database.
 *
 */
@Entity
@Cacheable(false)
@Table(name = "TransportEventContents")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {
    "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"
}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class TransportEventContent extends AbstractPersistableObject implements MetadataEventContent, PersistenceCapable,
        Externalizable {

    /**
     * The persistent ID for this object.
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    /**
     * The version for this object.
     */
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    /**
     * The ID of the exchange point that generated this content.
     */
    @Column(name = "ExchangePointId")
    private String exchangePointId;

    /**
     * The name of the exchange point that generationed this content.
     */
    @Column(name = "ExchangePointName")
    private String exchangePointName;

    /**
     * Creates a new content instance using the specified exchange point as the source of data.
     * 
     * @param exchangePointId
     *            id of the exchange point that generated this content, must not be null
     */
    public TransportEventContent(final String exchangePointId) {

        // Only the id is required. The name is optional and may stay null.
        if (exchangePointId == null) {
            throw new IllegalArgumentException("exchangePointId cannot be null");
        }
        this.exchangePointId = exchangePointId;
    }

    /**
     * Creates a new content instance using the specified exchange point as the source of data.
     * 
     * @param exchangePointId
     *            id of the exchange point that generated this content, must not be null
     * @param exchangePointName name of the exchange point 
     */
    public TransportEventContent(final String exchangePointId, final String exchangePointName) {

        this(exchangePointId);
        // The name is not checked and may be null.
        this.exchangePointName = exchangePointName;
    }

    /**
     * Creates a new content instance using the specified exchange point as the source of data.
     * 
     * @param exchangePoint
     *            the exchange point that generated this content, must not be null
     */
    public TransportEventContent(final ExchangePoint exchangePoint) {

        if (exchangePoint == null) {
            throw new IllegalArgumentException("exchangePoint cannot be null");
        }
        // Stores the identity's string form, which getExchangePointId parses back.
        exchangePointId = exchangePoint.getIdentity().toString();
        exchangePointName = exchangePoint.getFriendlyName();
    }

    /**
     * Creates a new content instance using the specified exchange point as the source of data.
     * 
     * @param exchangePointId
     *            id of the exchange point that generated this content, must not be null
     */
    public TransportEventContent(final DataStoreIdentity exchangePointId) {

        if (exchangePointId == null) {
            throw new IllegalArgumentException("exchangePointId cannot be null");
        }
        // This constructor leaves exchangePointName null.
        this.exchangePointId = exchangePointId.toString();
    }

    /**
     * Gets the internal JPA ID of this transport event for the persistence layer.
     * 
     * @return JPA id
     */
    public long getJpaId() {

        // Reads go through the pc accessors so that a managed instance tells its state manager
        // before the field is read.
        return pcGetjpaId(this);
    }

    /**
     * Gets the internal JPA version of this transport event for the persistence layer.
     * 
     * @return JPA version, may be zero
     */
    public int getJpaVersion() {

        return pcGetjpaVersion(this);
    }

    /**
     * Gets the identitery of the exchange point associated with this transport event.
     * 
     * @return id of the exchange point
     */
    public DataStoreIdentity getExchangePointId() {

        // The identity is stored as a String and parsed on every call. Values passed to the String
        // constructor are stored unchanged, so they must be in a form fromExternalForm accepts.
        return DataStoreIdentity.fromExternalForm(pcGetexchangePointId(this));
    }

    /**
     * Returns the name of the exchange point.
     * 
     * @return friendly name of the exchange point
     */
    public String getExchangePointName() {

        return pcGetexchangePointName(this);
    }


    @Override
    public MetadataEventContent takeSnapshot() {

        // Returns this instance rather than a copy, so the snapshot and the live content are the
        // same object.
        return this;
    }

    @Override
    public void preProcessEvent(final EventType eventType, final ExtendedEventContent extendedContent) {

        // not implemented
    }

    @Override
    public String getXFBLogMessage() {

        return "";
    }

    /**
     * (non-Javadoc)
     * 
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
     */
    public int pcGetEnhancementContractVersion() {

        return 2;
    }

    /**
     * Default constructor needed for implementation of external and persistent capabilities.
     */

    public TransportEventContent() {

    }

    /**
     * Static method to get the class for the name passed in.
     * 
     * @param cls
     *            Name of class to get
     * @return Class for name passed in
     */
    static Class classForName(final String cls) {

        try {
            return Class.forName(cls);
        } catch (final ClassNotFoundException e) {
            // Turns the checked exception into an Error so this helper can be called from static
            // field initializers, which cannot throw checked exceptions.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** Inherited field count */
    private static int pcInheritedFieldCount = 0;

    /** Array of managed field names */
    private static String[] pcFieldNames = new String[] {
        "exchangePointId", "exchangePointName", "jpaId", "jpaVersion"
    };

    /** Array of managed field types */
    private static Class[] pcFieldTypes = new Class[] {
        (TransportEventContent.stringClass != null) ? TransportEventContent.stringClass
                : (TransportEventContent.stringClass = classForName("java.lang.String")),
        (TransportEventContent.stringClass != null) ? TransportEventContent.stringClass
                : (TransportEventContent.stringClass = classForName("java.lang.String")), Long.TYPE, Integer.TYPE
    };

    /** Array of managed field flags */
    private static byte[] pcFieldFlags = new byte[] {
        26, 26, 26, 21
    };

    /** PersistenceCapable super class */
    private static Class pcPCSuperclass = null;

    static {
        // Registers this class's field names, types and flags with OpenJPA when the class loads.
        // The three arrays must stay index-aligned with the field numbers used in the switch
        // statements below: 0 exchangePointId, 1 exchangePointName, 2 jpaId, 3 jpaVersion. The
        // default constructor runs here to supply the registered instance, so it must not depend
        // on state set later.
        PCRegistry.register(TransportEventContent.transportEventContentClass != null ? TransportEventContent.transportEventContentClass : (TransportEventContent.transportEventContentClass = classForName("com.elronor.collaboration.events.TransportEventContent")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "TransportEventContent", new TransportEventContent());
    }

    /** Version initialization */
    protected transient boolean pcVersionInit;

    /**
     * The state manager managing this instance, null if unmanaged.
     */
    protected transient StateManager pcStateManager;

    /** Field */
    static Class stringClass;

    /** Field */
    static Class transportEventContentClass;

    /**
     * Clears the managed fields.
     * 
     */
    protected void pcClearFields() {

        // Resets every managed field to its Java default, leaving pcVersionInit and the state
        // manager untouched.
        exchangePointId = null;
        exchangePointName = null;
        jpaId = 0L;
        jpaVersion = 0;
    }

    /**
     * Create a new instance based on the given state manager and persistence capable instance.
     * 
     * @param sm
     *            State manager
     * @param oid
     *            Object id
     * @param fieldVals
     *            Clear field valued
     * @return Persistent object.
     */
    public PersistenceCapable pcNewInstance(final StateManager sm, final Object oid, final boolean fieldVals) {

        // When fieldVals is true, fields are reset to defaults before the state manager is
        // attached. The id is then taken from oid, which must be a LongId or the cast fails.
        final TransportEventContent result = new TransportEventContent();
        if (fieldVals) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return (result);
    }

    /**
     * Create a new instance.
     * 
     * @param sm
     *            StateManager
     * @param fieldVals
     *            Clear fields values
     */
    public PersistenceCapable pcNewInstance(final StateManager sm, final boolean fieldVals) {

        // Same as above but leaves jpaId unset, with no object id to copy from.
        final TransportEventContent result = new TransportEventContent();
        if (fieldVals) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return (result);
    }

    /**
     * Method to get the number of managed fields.
     * 
     * @return Number of managed fields
     */
    protected static int pcGetManagedFieldCount() {

        // Must equal the length of pcFieldNames, currently 4.
        return 4;
    }

    /**
     * Copy the state of the given field from the state manager.
     * 
     * @param field
     *            Field number to copy
     * @exception IllegalArgumentException
     *                the parameter, field, is out of range
     */
    public void pcReplaceField(final int field) {

        // pcInheritedFieldCount is 0, so field numbers equal switch indices. Any number outside 0
        // to 3 throws IllegalArgumentException.
        final int i = field - pcInheritedFieldCount;
        if (i < 0) {
            throw new java.lang.IllegalArgumentException();
        }
        switch (i) {
            case 0:
                exchangePointId = pcStateManager.replaceStringField(this, field);
                return;
            case 1:
                exchangePointName = pcStateManager.replaceStringField(this, field);
                return;
            case 2:
                jpaId = pcStateManager.replaceLongField(this, field);
                return;
            case 3:
                jpaVersion = pcStateManager.replaceIntField(this, field);
                // Records that the version was set, so pcIsDetached can still answer true when the
                // version value is 0.
                pcVersionInit = true;
                return;
            default:
                throw new java.lang.IllegalArgumentException();
        }
    }

    /**
     * Replace the given fields from the state manager.
     * 
     * @param fieldIndexes
     *            List of the index of fields to replace
     */
    public void pcReplaceFields(final int[] fieldIndexes) {

        // Fields are replaced one at a time. An invalid index throws after earlier fields have
        // already been replaced.
        for (int i = 0; i < fieldIndexes.length; i++) {
            pcReplaceField(fieldIndexes[i]);
        }
    }

    /**
     * Provide the state manager with the current managed field values.
     * 
     * @param field
     *            Field number to copy
     * @exception IllegalArgumentException
     *                the parameter, field, is out of range
     */
    public void pcProvideField(final int field) {

        final int i = field - pcInheritedFieldCount;
        if (i < 0) {
            throw new java.lang.IllegalArgumentException();
        }
        switch (i) {
            case 0:
                pcStateManager.providedStringField(this, field, exchangePointId);
                return;
            case 1:
                pcStateManager.providedStringField(this, field, exchangePointName);
                return;
            case 2:
                pcStateManager.providedLongField(this, field, jpaId);
                return;
            case 3:
                pcStateManager.providedIntField(this, field, jpaVersion);
                return;
            default:
                throw new java.lang.IllegalArgumentException();
        }
    }

    /**
     * Provide the state manager with the current managed field values.
     * 
     * @param fieldIndexes
     *            The indexes of the fields to provide
     */
    public void pcProvideFields(final int[] fieldIndexes) {

        // An invalid index throws after earlier fields have already been provided.
        for (int i = 0; i < fieldIndexes.length; i++) {
            pcProvideField(fieldIndexes[i]);
        }
    }

    /**
     * Copy the state of the given field from the given instance to the current instance. The other instance must have
     * the same StateManager as the current instance.
     * 
     * @param source
     *            Instance to copy fields from
     * @param field
     *            Field number to copy
     * @exception IllegalArgumentException
     *                the parameter <code>field</code> is out of range
     */
    protected void pcCopyField(final TransportEventContent source, final int field) {

        final int i = field - pcInheritedFieldCount;
        if (i < 0) {
            throw new java.lang.IllegalArgumentException();
        }
        switch (i) {
            case 0:
                exchangePointId = source.exchangePointId;
                return;
            case 1:
                exchangePointName = source.exchangePointName;
                return;
            case 2:
                jpaId = source.jpaId;
                return;
            case 3:
                jpaVersion = source.jpaVersion;
                return;
            default:
                throw new java.lang.IllegalArgumentException();
        }
    }

    /**
     * Copy the state of the given fields from the given instance to the current instance. The other instance must have
     * the same StateManager as the current instance.
     * 
     * @param other
     *            Instance to copy from
     * @param fields
     *            Field numbers to copy
     */
    public void pcCopyFields(final Object other, final int[] fields) {

        // The other object must be a TransportEventContent, or the cast throws. Both instances
        // must share a state manager, and it must be non-null. Two unmanaged instances get
        // IllegalStateException, not IllegalArgumentException.
        final TransportEventContent ob = (TransportEventContent) other;
        if (ob.pcStateManager != pcStateManager) {
            throw new java.lang.IllegalArgumentException();
        } else if (pcStateManager == null) {
            throw new java.lang.IllegalStateException();
        }
        // Copies raw fields without notifying the state manager. An invalid index stops the loop
        // partway through.
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(ob, fields[i]);
        }
    }

    /**
     * Retrieve the generic context of the state manager, if any.
     * 
     * @return Generic context or null
     */
    public Object pcGetGenericContext() {

        // Every pc query below answers null or false for an unmanaged instance instead of
        // throwing.
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {

        if (pcStateManager == null) {
            return (null);
        }
        return (pcStateManager.fetchObjectId());
    }

    @Override
    public boolean pcIsDeleted() {

        if (pcStateManager == null) {
            return (false);
        }
        return (pcStateManager.isDeleted());
    }

    public boolean pcIsDirty() {

        if (pcStateManager == null) {
            return (false);
        }
        final StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return (sm.isDirty());
    }

    public boolean pcIsNew() {

        if (pcStateManager == null) {
            return (false);
        }
        return (pcStateManager.isNew());
    }

    public boolean pcIsPersistent() {

        if (pcStateManager == null) {
            return (false);
        }
        return (pcStateManager.isPersistent());
    }

    public boolean pcIsTransactional() {

        if (pcStateManager == null) {
            return (false);
        }
        return (pcStateManager.isTransactional());
    }

    public boolean pcSerializing() {

        if (pcStateManager == null) {
            return (false);
        }
        return (pcStateManager.serializing());
    }

    public void pcDirty(final String fieldName) {

        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    /**
     * @return This instance's state manager.
     */
    @Override
    public StateManager pcGetStateManager() {

        return pcStateManager;
    }

    /**
     * Get the version information for the given instance.
     * 
     * @return instance's version
     */
    public Object pcGetVersion() {

        if (pcStateManager == null) {
            // When unmanaged, the version comes from the field, boxed into a new Integer on each
            // call.
            return (new Integer(jpaVersion));
        }
        return (pcStateManager.getVersion());
    }

    /**
     * Set the SateManager of this instance.
     * 
     * @param sm
     *            new StateManager
     * @exception SecurityException
     *                declared by the enhancement contract
     */
    public synchronized void pcReplaceStateManager(final StateManager sm) throws SecurityException {

        // An existing state manager decides what replaces it, and its return value is kept. Only
        // an unmanaged instance takes sm directly.
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    /**
     * Copy the StateManager's key to the object.
     */
    public void pcCopyKeyFieldsToObjectId(final FieldSupplier fs, final Object o) {

        // Key fields are only ever copied from an object id into this class, never to one, so both
        // of these overloads always throw.
        throw new org.apache.openjpa.util.InternalException();
    }

    /**
     * Copy the StateManager's key to the object.
     */
    public void pcCopyKeyFieldsToObjectId(final Object o) {

        throw new org.apache.openjpa.util.InternalException();
    }

    /**
     * Copy the Object's key to the StateManager.
     */
    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer fm, final Object o) {

        final org.apache.openjpa.util.LongId oid = (org.apache.openjpa.util.LongId) o;
        // Field number 2 is jpaId. The id must be a LongId or the cast fails.
        fm.storeLongField(pcInheritedFieldCount + 2, oid.getId());
    }

    /**
     * Copy the Object's key to the StateManager.
     */
    public void pcCopyKeyFieldsFromObjectId(final Object o) {

        final org.apache.openjpa.util.LongId oid = (org.apache.openjpa.util.LongId) o;
        // Writes the field directly, bypassing the state manager.
        jpaId = oid.getId();

    }

    /**
     * @return This instance's Object ID.
     */
    public Object pcNewObjectIdInstance(final Object o) {

        // The argument must be a String, or the cast throws ClassCastException.
        return new org.apache.openjpa.util.LongId(transportEventContentClass != null ? transportEventContentClass : (transportEventContentClass = classForName("com.elronor.collaboration.events.TransportEventContent")), (String) o);
    }

    /**
     * @return This instance's Object ID.
     */
    public Object pcNewObjectIdInstance() {

        // Builds the id from the current jpaId, which is 0 until one has been assigned or copied
        // in.
        return new org.apache.openjpa.util.LongId(transportEventContentClass != null ? transportEventContentClass : (transportEventContentClass = classForName("com.elronor.collaboration.events.TransportEventContent")), jpaId);
    }

    /**
     * field access method.
     */
    private static final String pcGetexchangePointId(final TransportEventContent instance) {

        if (instance.pcStateManager == null) {
            return instance.exchangePointId;
        }
        // Tells the state manager which field is being read before returning it.
        final int field = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(field);
        return instance.exchangePointId;
    }

    /**
     * field mutator method.
     */
    private static final void pcSetexchangePointId(final TransportEventContent instance, final String val) {

        if (instance.pcStateManager == null) {
            instance.exchangePointId = val;
        } else {
            // The manager receives both the old and new values. The field itself is written by the
            // manager, not here.
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.exchangePointId, val, 0);
        }
    }

    /**
     * field access method.
     */
    private static final String pcGetexchangePointName(final TransportEventContent instance) {

        if (instance.pcStateManager == null) {
            return instance.exchangePointName;
        }
        final int field = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(field);
        return instance.exchangePointName;
    }

    /**
     * field mutator method.
     */
    private static final void pcSetexchangePointName(final TransportEventContent instance, final String val) {

        if (instance.pcStateManager == null) {
            instance.exchangePointName = val;
        } else {
            // Same pattern as pcSetexchangePointId, for field number 1.
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.exchangePointName, val, 0);
        }
    }

    /**
     * field access method.
     */
    private static final long pcGetjpaId(final TransportEventContent instance) {

        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        final int field = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(field);
        return instance.jpaId;
    }

    /**
     * field mutator method.
     */
    private static final void pcSetjpaId(final TransportEventContent instance, final long val) {

        if (instance.pcStateManager == null) {
            instance.jpaId = val;
        } else {
            // Field number 2, jpaId.
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 2, instance.jpaId, val, 0);
        }
    }

    /**
     * field access method.
     */
    private static final int pcGetjpaVersion(final TransportEventContent instance) {

        if (instance.pcStateManager == null) {
            return instance.jpaVersion;
        }
        final int field = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(field);
        return instance.jpaVersion;
    }

    /**
     * field mutator method.
     */
    private static final void pcSetjpaVersion(final TransportEventContent instance, final int val) {

        if (instance.pcStateManager == null) {
            instance.jpaVersion = val;
            // Same flag as in pcReplaceField, set here for an unmanaged write.
            instance.pcVersionInit = true;
        } else {
            // Field number 3, jpaVersion. Unlike the unmanaged branch, pcVersionInit is not set
            // here.
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 3, instance.jpaVersion, val, 0);
        }
    }

    /**
     * Return whether this instance has been detached, <code>false</code> if not detached, <code>null</code> if not
     * known.
     */
    public java.lang.Boolean pcIsDetached() {

        // A managed instance asks its state manager. An unmanaged one with no detached state, or
        // only the deserialized marker, counts as detached once it has a nonzero version or its
        // version was ever set. Otherwise it returns null for unknown. Any other detached-state
        // object means detached.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else if (pcGetDetachedState() == null || pcGetDetachedState() == PersistenceCapable.DESERIALIZED) {
            if (jpaVersion != 0) {
                return Boolean.TRUE;
            } else if (pcVersionInit) {
                return Boolean.TRUE;
            } else {
                return null;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * <p>
     * Permits provider to mark a PC as detached, so that it does not pick still <code>null</code> possiblty eagerly
     * managed fields when serializing or not.
     * </p>
     */
    private transient java.lang.Object pcDetachedState = null;

    /**
     * <p>
     * Returns this instance's detachment state.
     * </p>
     */
    public java.lang.Object pcGetDetachedState() {

        return pcDetachedState;
    }

    /**
     * <p>
     * Sets this instance's detachment state.
     * </p>
     */
    public void pcSetDetachedState(final java.lang.Object state) {

        pcDetachedState = state;
    }

    /**
     * Serialization and externalization methods follows...
     */
    @Override
    public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {

        // The read order must match writeExternal exactly: unmanaged data, detached state, state
        // manager, id, name, jpaId, version. Reordering either side corrupts every field after the
        // change.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        this.exchangePointId = (String) input.readObject();
        this.exchangePointName = (String) input.readObject();
        this.jpaId = input.readLong();
        this.jpaVersion = input.readInt();
    }

    /**
     * The unmanaged variables of this class and all superclasses are read.
     * 
     * @param input
     *            Object input stream
     */
    protected void pcReadUnmanaged(final ObjectInput input) throws IOException, ClassNotFoundException {
        // Nothing to do here... added to implement contract.
    }

    @Override
    public void writeExternal(final ObjectOutput output) throws IOException {

        // Unmanaged data is written first, matching pcReadUnmanaged at the start of readExternal.
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            // If the state manager writes the detached form itself, this method writes none of the
            // field values below.
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            output.writeObject(pcGetDetachedState());
            // A null takes the state manager slot, so readExternal hands null to
            // pcReplaceStateManager and the copy comes back unmanaged.
            output.writeObject(null);
        }
        // Field order here must match the reads at the end of readExternal.
        output.writeObject(this.exchangePointId);
        output.writeObject(this.exchangePointName);
        output.writeLong(this.jpaId);
        output.writeInt(this.jpaVersion);
    }

    /**
     * The unmanaged variables of this class and all superclasses are written.
     * 
     * @param output
     *            Object output stream
     */
    protected void pcWriteUnmanaged(final ObjectOutput output) throws IOException {
        // nothing to do here... added to implement contract.
    }
    /** end of enhancement */
}
