package com.elronor.collaboration.transport;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Persistent form of a template-consumption setting, managed by OpenJPA through the
 * PersistenceCapable methods below. Each managed field has a fixed number, which is its position
 * in pcFieldNames. That order is alphabetical: defaultMetadataTemplate 0,
 * isMetadataTemplateEnabledByProtocol 1, isMetadataTemplatePrior 2, jpaId 3,
 * metadataTemplatePolicy 4. Every switch, every accessingField offset, the key-field index and the
 * stream order in readExternal/writeExternal use these numbers, so adding, renaming or reordering
 * a field means changing all of them together.
 */
@Entity
@Table(name = "MetadataTemplateConsumption")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MetadataTemplateConsumptionProperties
    extends AbstractPersistableObject
    implements PersistenceCapable, Externalizable
{
    private static final Logger logger = Logger.getLogger(MetadataTemplateConsumptionProperties.class);

    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    /**
     * Read through pcGetjpaId so that a managed instance reports the access to its state manager.
     * The id is 0 until one is assigned, and pcIsDetached treats any nonzero id as detached.
     */
    public long getJpaId()
    {
        return pcGetjpaId(this);
    }

    @Column(name = "DefaultMetadataTemplate")
    private String defaultMetadataTemplate;

    @Column(name = "isEnabledByProtocol")
    private boolean isMetadataTemplateEnabledByProtocol = false;

    /**
     * "never" is only the initializer value. pcNewInstance with clear=true resets this field to
     * null, so readers of the policy must handle null.
     */
    @Column(name = "Policy")
    private String metadataTemplatePolicy = "never";

    @Column(name = "isPrior")
    private boolean isMetadataTemplatePrior = false;

    public MetadataTemplateConsumptionProperties()
    {
    }

    /**
     * The copy carries the four settings but not jpaId, so it has id 0 and no state manager. It
     * still compares equal to this instance under equals.
     */
    public Object copy()
    {
        MetadataTemplateConsumptionProperties copy = new MetadataTemplateConsumptionProperties();
        this.copyInto(copy);
        return copy;
    }

    /**
     * A null target is ignored. Any target of another class throws ClassCastException.
     */
    public void copyInto(Object object)
    {
        if (object == null) {
            return;
        }

        MetadataTemplateConsumptionProperties copy = (MetadataTemplateConsumptionProperties) object;
        pcSetdefaultMetadataTemplate(copy, pcGetdefaultMetadataTemplate(this));
        pcSetisMetadataTemplateEnabledByProtocol(copy, pcGetisMetadataTemplateEnabledByProtocol(this));
        pcSetmetadataTemplatePolicy(copy, pcGetmetadataTemplatePolicy(this));
        pcSetisMetadataTemplatePrior(copy, pcGetisMetadataTemplatePrior(this));
    }

    /**
     * All public accessors go through the pcGet/pcSet helpers rather than the fields. Touching the
     * fields directly would skip the state manager's loading and change tracking.
     */
    public String getDefaultMetadataTemplate()
    {
        return pcGetdefaultMetadataTemplate(this);
    }

    public void setDefaultMetadataTemplate(String defaultMetadataTemplate)
    {
        pcSetdefaultMetadataTemplate(this, defaultMetadataTemplate);
    }

    public boolean isMetadataTemplatePrior()
    {
        return pcGetisMetadataTemplatePrior(this);
    }

    public void setMetadataTemplatePrior(boolean isMetadataTemplatePrior)
    {
        pcSetisMetadataTemplatePrior(this, isMetadataTemplatePrior);
    }

    public boolean isMetadataTemplateEnabledByProtocol()
    {
        return pcGetisMetadataTemplateEnabledByProtocol(this);
    }

    public void setMetadataTemplateEnabledByProtocol(boolean isMetadataTemplateEnabledByProtocol)
    {
        pcSetisMetadataTemplateEnabledByProtocol(this, isMetadataTemplateEnabledByProtocol);
    }

    public String getMetadataTemplatePolicy()
    {
        return pcGetmetadataTemplatePolicy(this);
    }

    public void setMetadataTemplatePolicy(String metadataTemplatePolicy)
    {
        pcSetmetadataTemplatePolicy(this, metadataTemplatePolicy);
    }

    /**
     * Equality covers the four settings and not jpaId, so a stored instance and its copy are
     * equal. hashCode uses the same fields and must stay in step with this method.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }

        if (!(o instanceof MetadataTemplateConsumptionProperties)) {
            return false;
        }

        MetadataTemplateConsumptionProperties other = (MetadataTemplateConsumptionProperties) o;
        if (pcGetdefaultMetadataTemplate(this) == null ? pcGetdefaultMetadataTemplate(other) != null
            : !pcGetdefaultMetadataTemplate(this).equals(pcGetdefaultMetadataTemplate(other))) {
            return false;
        }

        if (pcGetisMetadataTemplateEnabledByProtocol(this) != pcGetisMetadataTemplateEnabledByProtocol(other)) {
            return false;
        }

        if (pcGetmetadataTemplatePolicy(this) == null ? pcGetmetadataTemplatePolicy(other) != null
            : !pcGetmetadataTemplatePolicy(this).equals(pcGetmetadataTemplatePolicy(other))) {
            return false;
        }

        if (pcGetisMetadataTemplatePrior(this) != pcGetisMetadataTemplatePrior(other)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // With both strings null and both flags false, the result is 17 * 31^4 = 15699857.
        int result = 17;
        result = 31 * result + (pcGetdefaultMetadataTemplate(this) == null ? 0 : pcGetdefaultMetadataTemplate(this).hashCode());
        result = 31 * result + (pcGetisMetadataTemplateEnabledByProtocol(this) ? 1 : 0);
        result = 31 * result + (pcGetmetadataTemplatePolicy(this) == null ? 0 : pcGetmetadataTemplatePolicy(this).hashCode());
        result = 31 * result + (pcGetisMetadataTemplatePrior(this) ? 1 : 0);

        return result;
    }

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    /** Loads a class by name, rethrowing a missing class as <CODE>NoClassDefFoundError</CODE>. */
    static Class classForName(String name) {
        // Turns the checked ClassNotFoundException into an Error so this can be called from static
        // field initializers, which cannot throw checked exceptions.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }



    /** Number of managed fields declared by persistent superclasses. */
    private static int pcInheritedFieldCount;
    /** Names of the managed fields, in field-index order. */
    private static String[] pcFieldNames = {"defaultMetadataTemplate", "isMetadataTemplateEnabledByProtocol", "isMetadataTemplatePrior", "jpaId", "metadataTemplatePolicy"};
    /** Types of the managed fields, in field-index order. */
    private static Class[] pcFieldTypes = {MetadataTemplateConsumptionProperties.stringClass != null ? MetadataTemplateConsumptionProperties.stringClass : (MetadataTemplateConsumptionProperties.stringClass = classForName("java.lang.String")), boolean.class,
        boolean.class, long.class, MetadataTemplateConsumptionProperties.stringClass != null ? MetadataTemplateConsumptionProperties.stringClass : (MetadataTemplateConsumptionProperties.stringClass = classForName("java.lang.String"))};
    /** Per-field flags registered with the persistence runtime. */
    private static byte[] pcFieldFlags = {26, 26, 26, 26, 26,};
    /** Persistent superclass; none for this class. */
    private static Class pcPCSuperclass = null;
    /** The StateManager that manages this instance, or null when unmanaged. */
    protected transient StateManager pcStateManager;

    /**
     * These caches are filled lazily by the "x != null ? x : (x = classForName(...))" expressions.
     * They must keep no initializer: pcFieldTypes, declared above, already stores stringClass
     * during class initialization, and an initializer here would run afterwards and reset it,
     * costing another lookup. pcFieldNames, pcFieldTypes and pcFieldFlags all need exactly five
     * entries, matching pcGetManagedFieldCount.
     */
    static Class stringClass;
    static Class entityClass;

    static {
        // Static initializers run in textual order, so this runs after the arrays above are set.
        // Moving the block above them would register null arrays. The instance passed last is the
        // prototype the runtime calls pcNewInstance on; building it here runs the ordinary
        // constructor during class initialization.
        PCRegistry.register(entityClass != null ? entityClass  : (entityClass = classForName("com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties")), MetadataTemplateConsumptionProperties.pcFieldNames, MetadataTemplateConsumptionProperties.pcFieldTypes, MetadataTemplateConsumptionProperties.pcFieldFlags, MetadataTemplateConsumptionProperties.pcPCSuperclass, "MetadataTemplateConsumptionProperties", new MetadataTemplateConsumptionProperties());
    }


    /** Clears field values to their default. */
    protected void pcClearFields() {
        // Clears to type defaults, not to the declared initializers: metadataTemplatePolicy
        // becomes null rather than "never".
        defaultMetadataTemplate = null;
        isMetadataTemplateEnabledByProtocol = false;
        isMetadataTemplatePrior = false;
        jpaId = 0;
        metadataTemplatePolicy = null;
    }


    /** Constructs a new instance with the given state manager, taking its key from the given object id.
    * @param sm <CODE>StateManager</CODE> */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // oid must be a LongId, as pcCopyKeyFieldsFromObjectId casts it. The key is written
        // straight into the field, so the new state manager is not told of that write.
        MetadataTemplateConsumptionProperties result = new MetadataTemplateConsumptionProperties();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /** Constructs a new instance with the given state manager.
    * @param sm <CODE>StateManager</CODE> */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        MetadataTemplateConsumptionProperties result = new MetadataTemplateConsumptionProperties();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /** Returns a count of managed fields of instances of this PC class.
    * @return <code>int</code>count of managed fields.
    */
    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames. Valid field numbers run from
        // pcInheritedFieldCount to pcInheritedFieldCount + 4.
        return 5;
    }


    /** Replaces the field indicated by 'field' with the value from the state manager's
    * <CODE>replaceXXXField</CODE> method for the field's type. The inherited field count
    * is subtracted from 'field' to find the local field.
    * @param field absolute field number */
    public void pcReplaceField(int field) {
        // pcInheritedFieldCount is never assigned here and stays 0, as there is no persistent
        // superclass, so absolute and local numbers coincide. Numbers below the inherited count or
        // above 4 throw IllegalArgumentException. A state manager must be set before any case
        // branch runs.
        int fieldNumber = field - pcInheritedFieldCount;
        if (fieldNumber < 0) {
            throw new IllegalArgumentException();
        }
        switch (fieldNumber) {
            case 0:
                this.defaultMetadataTemplate = this.pcStateManager.replaceStringField(this, field);
                break;
            case 1:
                this.isMetadataTemplateEnabledByProtocol = this.pcStateManager.replaceBooleanField(this, field);
                break;
            case 2:
                this.isMetadataTemplatePrior = this.pcStateManager.replaceBooleanField(this, field);
                break;
            case 3:
                this.jpaId = this.pcStateManager.replaceLongField(this, field);
                break;
            case 4:
                this.metadataTemplatePolicy = this.pcStateManager.replaceStringField(this, field);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /** Replaces each of the given fields, see <code>pcReplaceField(int)</code>.
    * @param fieldNumbers field number array */
    public void pcReplaceFields(int[] fieldNumbers) {
        // Fields are applied in array order. An invalid number throws only after the earlier
        // fields have already been replaced.
        for (int i = 0; i < fieldNumbers.length; i++) {
            pcReplaceField(fieldNumbers[i]);
        }
    }

    /** Provides the value of the field indicated by 'field' to the state manager through
    * its <CODE>providedXXXField</CODE> method for the field's type.
    * @param field absolute field number */
    public void pcProvideField(int field) {
        // Uses the same numbering and range checks as pcReplaceField, and likewise needs a
        // non-null state manager.
        int fieldNumber = field - pcInheritedFieldCount;
        if (fieldNumber < 0) {
            throw new IllegalArgumentException();
        }
        switch (fieldNumber) {
            case 0:
                this.pcStateManager.providedStringField(this, field, this.defaultMetadataTemplate);
                break;
            case 1:
                this.pcStateManager.providedBooleanField(this, field, this.isMetadataTemplateEnabledByProtocol);
                break;
            case 2:
                this.pcStateManager.providedBooleanField(this, field, this.isMetadataTemplatePrior);
                break;
            case 3:
                this.pcStateManager.providedLongField(this, field, this.jpaId);
                break;
            case 4:
                this.pcStateManager.providedStringField(this, field, this.metadataTemplatePolicy);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /** Provides each of the given fields, see <code>pcProvideField(int)</code>.
    * @param fieldNumbers field number array */
    public void pcProvideFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++) {
            pcProvideField(fieldNumbers[i]);
        }
    }

    /** Copies the value of the given field directly from the argument instance into this instance.
    * @param fromObject the instance to copy from
    * @param field absolute field number to copy */
    protected void pcCopyField(MetadataTemplateConsumptionProperties fromObject, int field) {
        // Copies raw field values without going through the state manager. pcCopyFields checks
        // that both instances share one before calling this.
        int fieldNumber = field - pcInheritedFieldCount;
        if (fieldNumber < 0) {
            throw new IllegalArgumentException();
        }
        switch (fieldNumber) {
            case 0:
                this.defaultMetadataTemplate = fromObject.defaultMetadataTemplate;
                break;
            case 1:
                this.isMetadataTemplateEnabledByProtocol = fromObject.isMetadataTemplateEnabledByProtocol;
                break;
            case 2:
                this.isMetadataTemplatePrior = fromObject.isMetadataTemplatePrior;
                break;
            case 3:
                this.jpaId = fromObject.jpaId;
                break;
            case 4:
                this.metadataTemplatePolicy = fromObject.metadataTemplatePolicy;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }


    /** Copies the given fields from an instance managed by the same state manager.
    * @param fromObject the instance to copy fields from
    * @param indices fields to copy */
    public void pcCopyFields(Object fromObject, int[] indices) {
        // The equality check runs first, so two unmanaged instances pass it and then fail with
        // IllegalStateException. A fromObject of another class throws ClassCastException.
        MetadataTemplateConsumptionProperties o = (MetadataTemplateConsumptionProperties) fromObject;
        if (o.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }

        StateManager sm = this.pcStateManager;
        if (sm == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < indices.length; i++) {
            this.pcCopyField(o, indices[i]);
        }
    }

    /** Returns the state manager's generic context, or null if there is no state manager. */
    public Object pcGetGenericContext() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }

    /** Retrieves the Id for the object identity from the StateManager.
    * @return null if no state manager is set, otherwise the object id. */
    @Override
    public Object pcFetchObjectId() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }

    /** Returns whether the instance is deleted; false without a state manager. */
    @Override
    public boolean pcIsDeleted() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isDeleted();
    }

    /**
     * Returns whether the instance is dirty after a dirty check; false without a state manager.
     */
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        StateManager sm = this.pcStateManager;
        // Runs the runtime's dirty check first so that isDirty reflects current field values.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    /** Returns whether the instance is new; false without a state manager. */
    public boolean pcIsNew() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isNew();
    }

    /** Returns whether the instance is persistent; false without a state manager. */
    public boolean pcIsPersistent() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }

    /** Returns whether the instance is transactional; false without a state manager. */
    public boolean pcIsTransactional() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isTransactional();
    }

    /** Returns whether the instance is being serialized; false without a state manager. */
    public boolean pcSerializing() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.serializing();
    }

    /** Marks the named field dirty if the state manager is not null. * @param f name of the field to set dirty */
    public void pcDirty(String fieldName) {
        StateManager sm = this.pcStateManager;
        if (sm == null) {
            return;
        }
        sm.dirty(fieldName);
    }


    /** Returns the state manager for the instance of this pc. * @return <CODE>StateManager</CODE>for the instance of this pc */
    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    /** Returns the state manager's <CODE>getVersion()</CODE> value
    or null if the state manager is null. * @return <CODE>Object</CODE>version.*/
    public Object pcGetVersion() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.getVersion();
    }


    /** Replaces or sets the state manager based on the value specified. * @param sm <CODE>StateManager</CODE> input to replace or set * @throws <CODE>SecurityException</CODE>*/
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        // An existing manager decides what replaces it, so the stored manager may differ from sm.
        // The method is synchronized so that concurrent replacements do not interleave.
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else {
            this.pcStateManager = sm;
        }
    }

    /** Not supported for this identity type; always throws. */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
        throw new org.apache.openjpa.util.InternalException();
    }


    /** Not supported for this identity type; always throws. */
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new org.apache.openjpa.util.InternalException();
    }

    /** Passes the key value of the given id instance to the field consumer.
    * @param oid <CODE>LongId</CODE> to take the key value from */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
        // Index 3 is jpaId. oid must be a LongId.
        consumer.storeLongField(3 + pcInheritedFieldCount, ((LongId) oid).getId());
    }


    /** Sets the key field of this instance from the given id instance.
    * @param oid <CODE>LongId</CODE> to take the key value from */
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        this.jpaId = ((LongId) oid).getId();
    }


    /** Instantiates and returns a new instance of the object id class
    * from the given string key. * @return <CODE>Object</CODE> id instance*/
    public Object pcNewObjectIdInstance(Object o) {
        // o must be a String key, otherwise ClassCastException. The string itself is handed to
        // LongId.
        return new LongId(entityClass != null ? entityClass  : (entityClass = classForName("com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties")), (String) o);
    }


    /** Instantiates and returns a new instance of the object id class
    from this instance's key field. * @return <CODE>Object</CODE> id instance*/
    public Object pcNewObjectIdInstance() {
        return new LongId(entityClass != null ? entityClass  : (entityClass = classForName("com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties")), this.jpaId);
    }

    /** Reads a field, notifying the state manager of the access if there is one. */
    private static final String pcGetdefaultMetadataTemplate(MetadataTemplateConsumptionProperties o) {
        // Unmanaged instances return the field directly. Managed ones first report the access so
        // the state manager can load the field; offset 0 is this field's number.
        if (o.pcStateManager == null) {
            return o.defaultMetadataTemplate;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return o.defaultMetadataTemplate;
    }

    /** Writes a field directly, or through the state manager's <CODE>settingXXXField</CODE> if there is one. */
    private static final void pcSetdefaultMetadataTemplate(MetadataTemplateConsumptionProperties o, String value) {
        // For a managed instance the old and new values go to settingStringField, and this method
        // does not assign the field itself.
        if (o.pcStateManager == null) {
            o.defaultMetadataTemplate = value;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.defaultMetadataTemplate, value, 0);
        }
    }

    private static final boolean pcGetisMetadataTemplateEnabledByProtocol(MetadataTemplateConsumptionProperties o) {
        if (o.pcStateManager == null) {
            return o.isMetadataTemplateEnabledByProtocol;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return o.isMetadataTemplateEnabledByProtocol;
    }

    private static final void pcSetisMetadataTemplateEnabledByProtocol(MetadataTemplateConsumptionProperties o, boolean value) {
        if (o.pcStateManager == null) {
            o.isMetadataTemplateEnabledByProtocol = value;
        } else {
            o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 1, o.isMetadataTemplateEnabledByProtocol, value, 0);
        }
    }

    private static final boolean pcGetisMetadataTemplatePrior(MetadataTemplateConsumptionProperties o) {
        if (o.pcStateManager == null) {
            return o.isMetadataTemplatePrior;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return o.isMetadataTemplatePrior;
    }

    private static final void pcSetisMetadataTemplatePrior(MetadataTemplateConsumptionProperties o, boolean value) {
        if (o.pcStateManager == null) {
            o.isMetadataTemplatePrior = value;
        } else {
            o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 2, o.isMetadataTemplatePrior, value, 0);
        }
    }

    private static final long pcGetjpaId(MetadataTemplateConsumptionProperties o) {
        if (o.pcStateManager == null) {
            return o.jpaId;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return o.jpaId;
    }

    private static final void pcSetjpaId(MetadataTemplateConsumptionProperties o, long value) {
        if (o.pcStateManager == null) {
            o.jpaId = value;
        } else {
            o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 3, o.jpaId, value, 0);
        }
    }

    private static final String pcGetmetadataTemplatePolicy(MetadataTemplateConsumptionProperties o) {
        if (o.pcStateManager == null) {
            return o.metadataTemplatePolicy;
        }
        o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return o.metadataTemplatePolicy;
    }

    private static final void pcSetmetadataTemplatePolicy(MetadataTemplateConsumptionProperties o, String value) {
        if (o.pcStateManager == null) {
            o.metadataTemplatePolicy = value;
        } else {
            o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 4, o.metadataTemplatePolicy, value, 0);
        }
    }

    /** detached status cache for externalized instances. */
    private transient Object pcDetachedState;


    /** Returns the detached state of this instance. * * @return an object storing detached state information */
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    /** Sets the detached state of this instance.
    * @param state the detached state object */
    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    /** Indicates if this PC is detached. * * @return (Boolean) null if ambiguous,
    *         (Boolean) true if detached, (Boolean) false if not */
    public Boolean pcIsDetached() {
        // Checks run in a fixed order. A state manager is authoritative. Next, any detached state
        // other than the DESERIALIZED marker means detached, and then so does a nonzero jpaId.
        // Because pcisDetachedStateDefinitive is false, an instance with none of these gives null,
        // and the final FALSE is never reached.
        if (pcStateManager != null) {
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        }
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        if (this.jpaId != 0) {
            return Boolean.TRUE;
        }
        if (!pcisDetachedStateDefinitive()) {
            return null;
        }
        return Boolean.FALSE;
    }

    /** Whether the detached state alone decides detached versus not detached; always false here. */
    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    /** Hook for reading unmanaged state before the managed fields; nothing to read here. */
    protected void pcReadUnmanaged(ObjectInput objectInput) throws IOException, ClassNotFoundException {
    }

    /** Reads the detached state, the state manager and the managed fields from the stream.
    * @param objectInput the stream from which to read data */
    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Read order must match writeExternal exactly: unmanaged hook, detached state, state
        // manager, then the fields in field-number order with the same primitive or object calls.
        pcReadUnmanaged(objectInput);

        // Read detached state or null if it is absent
        pcSetDetachedState(objectInput.readObject());
        // Read state manager or null if it is absent
        pcReplaceStateManager((StateManager) objectInput.readObject());

        // Fields are assigned directly, so deserializing records no changes with any state
        // manager.
        this.defaultMetadataTemplate = (String) objectInput.readObject();
        this.isMetadataTemplateEnabledByProtocol = objectInput.readBoolean();
        this.isMetadataTemplatePrior = objectInput.readBoolean();
        this.jpaId = objectInput.readLong();
        this.metadataTemplatePolicy = (String) objectInput.readObject();
    }


    /** Hook for writing unmanaged state before the managed fields; nothing to write here. */
    protected void pcWriteUnmanaged(ObjectOutput objectOutput) throws IOException {
    }

    /** Writes the detached state, a null state manager and the managed fields to the stream,
    * unless the state manager writes the detached form itself.
    * @param objectOutput the stream to write data into */
    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {

        pcWriteUnmanaged(objectOutput);

        // With a state manager, writeDetached may write the whole instance and return true, ending
        // the method; otherwise the fields below follow whatever it wrote. Without one, this
        // method writes the detached state and then a null state manager, so a reader restores the
        // instance unmanaged.
        if (pcStateManager != null) {
            // Stop here if the state manager has written the instance itself
            if (pcStateManager.writeDetached(objectOutput)) {
                return;
            }
        } else {
            // Write detached state or null if it is absent
            objectOutput.writeObject(pcGetDetachedState());
            // Write state manager or null if it is absent
            objectOutput.writeObject(null);
        }


        // Uses the same order and stream calls as readExternal; changing either one alone breaks
        // reading.
        objectOutput.writeObject(this.defaultMetadataTemplate);
        objectOutput.writeBoolean(this.isMetadataTemplateEnabledByProtocol);
        objectOutput.writeBoolean(this.isMetadataTemplatePrior);
        objectOutput.writeLong(this.jpaId);
        objectOutput.writeObject(this.metadataTemplatePolicy);
    }
}
