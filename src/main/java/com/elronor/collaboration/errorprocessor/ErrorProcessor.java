/*
 * Persistent JPA entity holding one error processor's name, description, processing script,
 * enabled flag and a dependent InlineProcessorList, plus a static lookup that loads it through the
 * current entity manager. The public getters and setters send every field access through private
 * static pc accessors. Those accessors touch the raw field directly when no OpenJPA StateManager
 * is attached, and otherwise report the read or change to it by field index. The StateManager
 * works the other way through pcReplaceField and pcProvideField, using the indices fixed by
 * pcFieldNames, which the static initializer registers once with PCRegistry. Externalizable
 * serialization writes detached state, a state-manager slot and then the seven fields in index
 * order, and readExternal reads them back in that same order.
 */
package com.elronor.collaboration.errorprocessor;

import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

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

import org.apache.log4j.Logger;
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
 * Represents an Error Processor
 * 
 */

@Entity
@Table(name = "ErrorProcessor")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "false findbugs alert for 'pcGetVersion' 'new Integer(int) constructor' and boolean")
/*
 * false findbugs alert for 'pcGetVersion' 'new Integer(int) constructor' and boolean
 */
public class ErrorProcessor extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable {

    public static final String ATTR_NAME = "name";

    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.errorprocessors." + "ErrorProcessor");

    private static final ErrorProcessor instance = new ErrorProcessor();

    // Primary key, generated on insert and stored in column OID; it is index 3, and
    // pcNewObjectIdInstance and pcCopyKeyFieldsFromObjectId wrap and unwrap it as an OpenJPA
    // LongId.
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;

    // Version column; besides its JPA role, a nonzero value while no state manager is attached
    // makes pcIsDetached report the object as detached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "Name")
    private String name;

    @Column(name = "Description")
    private String description;

    /*
     * Inline processing list for the error processor
     */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "InlineProcessorListOID", nullable = false)
    @Dependent(value = true)
    private InlineProcessorList inlineProcessors = new InlineProcessorList();

    /*
     * Script defined for error processing
     */
    @Column(name = "ProcessingScript")
    private String processingScript;

    @Column(name = "IsEnabled")
    private boolean isEnabled;

    // Zero because pcPCSuperclass is null, so no managed fields come from a superclass and each
    // absolute field index equals the position in pcFieldNames.
    private static int pcInheritedFieldCount = 0;
    // Field order here defines every managed index used below (description 0, inlineProcessors 1,
    // isEnabled 2, jpaId 3, jpaVersion 4, name 5, processingScript 6); the switch cases, accessor
    // offsets, pcGetManagedFieldCount and the serialization order all depend on it, so any new
    // field must be inserted consistently in all of them.
    private static String[] pcFieldNames = { "description", "inlineProcessors", "isEnabled", "jpaId", "jpaVersion", "name", "processingScript"
    };
    // Parallel to pcFieldNames, one declared type per index; the class slots are filled lazily
    // through classForName while this initializer runs.
    private static Class[] pcFieldTypes = new Class[] { (ErrorProcessor.stringClass != null) ? ErrorProcessor.stringClass
            : (ErrorProcessor.stringClass = classForName("java.lang.String")), (ErrorProcessor.inlineProcessorListClass != null) ? ErrorProcessor.inlineProcessorListClass
            : (ErrorProcessor.inlineProcessorListClass = classForName("com.elronor.collaboration.inlineprocessing.InlineProcessorList")), boolean.class,
            long.class, int.class, (ErrorProcessor.stringClass != null) ? ErrorProcessor.stringClass : (ErrorProcessor.stringClass = classForName("java.lang.String")),
            (ErrorProcessor.stringClass != null) ? ErrorProcessor.stringClass : (ErrorProcessor.stringClass = classForName("java.lang.String")) };

    // Parallel to pcFieldNames, one flag byte per managed field, registered with PCRegistry
    // together with the names and types.
    private static byte[] pcFieldFlags = new byte[] { 26, 21, 26, 26, 21, 26, 26 };

    private static Class pcPCSuperclass = null;

    // Set whenever jpaVersion is assigned through pcReplaceField or pcSetjpaVersion, so
    // pcIsDetached can tell an assigned version from the default even when the value is zero.
    protected transient boolean pcVersionInit;
    // Null while the object is unmanaged; every pc accessor checks it first and falls back to
    // reading or writing the raw field.
    protected transient StateManager pcStateManager;

    // These cache fields have no initializers, so values stored into them by the earlier
    // pcFieldTypes initializer are not reset when class initialization reaches these declarations.
    static Class stringClass;
    static Class inlineProcessorListClass;
    static Class errorProcessorClass;

    static {
        // Runs once at class load and registers field metadata plus a prototype instance, which
        // pcNewInstance can later use to create managed copies; it must follow the metadata
        // arrays, which Java initializes first because they are declared above.
        PCRegistry.register((errorProcessorClass != null) ? errorProcessorClass : (errorProcessorClass = classForName("com.elronor.collaboration.errorprocessor.ErrorProcessor")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ErrorProcessor", (PersistenceCapable) new ErrorProcessor());
    }

    /*
     * Retrieves the current error processor
     * 
     * @exception ErrorProcessorException
     * 
     * @return ErrorProcessor
     */
    public static ErrorProcessor getCurrentErrorProcessor() throws ErrorProcessorException {
        // Any failure, whether from obtaining the entity manager, building the query or running
        // findOnly, is wrapped in an ErrorProcessorException with the original as its cause.
        try {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, ErrorProcessor.class);
            // The cast assumes findOnly returns an ErrorProcessor or null for a query built on
            // this class.
            return (ErrorProcessor) query.findOnly();
        } catch (Exception e) {
            throw new ErrorProcessorException("Error while getting the error processor ", e);
        }
    }

    /**
     * Gets the name of the error processor
     * 
     * @return String name
     */
    public String getName() {
        // All getters and setters below go through the pc accessors rather than the fields, so a
        // managed instance is loaded lazily and changes are tracked.
        return pcGetname(this);
    }

    /**
     * Sets the name of the error processor
     * 
     * @param name
     *            String name
     */
    public void setName(String name) {
        pcSetname(this, name);
    }

    /**
     * Returns a description of the error processor
     * 
     * @return the Description
     */
    public String getDescription() {
        return pcGetdescription(this);
    }

    /**
     * Sets the description of the error processor
     * 
     * @param description
     *            - the description
     */
    public void setDescription(String description) {
        pcSetdescription(this, description);
    }

    /**
     * Gets the InlineProcessorList
     * 
     * @return InlineProcessorList the list
     */
    public InlineProcessorList getInlineProcessors() {
        // The relation is mapped LAZY, so on a managed instance the accessor's accessingField call
        // is what gives the state manager the chance to load it.
        return pcGetinlineProcessors(this);
    }

    /**
     * Sets the InlineProcessorList
     * 
     * @param inlineProcessors
     *            - the InlineProcessorList
     */
    public void setInlineProcessors(InlineProcessorList inlineProcessors) {
        pcSetinlineProcessors(this, inlineProcessors);
    }

    /**
     * Gets the processing script
     * 
     * @return the Processing script
     */
    public String getProcessingScript() {
        return pcGetprocessingScript(this);
    }

    /**
     * Sets the processing Script
     * 
     * @param processingScript
     *            - the Script
     */
    public void setProcessingScript(String processingScript) {
        pcSetprocessingScript(this, processingScript);
    }

    /**
     * Determines if the error processor is enabled
     * 
     * @return true or false
     */
    public boolean isEnabled() {
        return pcGetisEnabled(this);
    }

    /**
     * Sets the error processors enabled status
     * 
     * @param enabled
     *            - true or false
     */
    public void setEnabled(boolean enabled) {
        pcSetisEnabled(this, enabled);
    }

    public Object copy() {
        // The new instance starts with its own fresh InlineProcessorList from the field
        // initializer, which copyInto then replaces.
        Object theCopy = new ErrorProcessor();
        copyInto(theCopy);
        return theCopy;
    }

    // Copies only name, description, inline processors, script and enabled flag; jpaId and
    // jpaVersion stay at the destination's values, so a copy is not tied to the source's database
    // row.
    public void copyInto(Object destination) {
        if (destination == null) {
            return;
        }
        // A non-ErrorProcessor destination fails here with ClassCastException; a null one is
        // silently ignored above.
        ErrorProcessor theCopy = (ErrorProcessor) destination;
        pcSetname(theCopy, pcGetname(this));
        theCopy.setDescription(pcGetdescription(this));
        // Passes the source's InlineProcessorList reference itself, so both objects share one list
        // object afterwards.
        theCopy.setInlineProcessors(pcGetinlineProcessors(this));
        theCopy.setProcessingScript(pcGetprocessingScript(this));
        theCopy.setEnabled(pcGetisEnabled(this));
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals and leaves out jpaId and jpaVersion, keeping the two
        // methods consistent; for all-null fields and disabled, 17 becomes 527, 16337, 506447,
        // 15699857 and finally 486695567, or 486695568 when enabled.
        int result = 17;
        result = 31 * result + (pcGetname(this) == null ? 0 : pcGetname(this).hashCode());
        result = 31 * result + (pcGetdescription(this) == null ? 0 : pcGetdescription(this).hashCode());
        result = 31 * result + (pcGetinlineProcessors(this) == null ? 0 : pcGetinlineProcessors(this).hashCode());
        result = 31 * result + (pcGetprocessingScript(this) == null ? 0 : pcGetprocessingScript(this).hashCode());
        result = 31 * result + (pcGetisEnabled(this) == true ? 1 : 0);
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof ErrorProcessor)) {
            return false;
        }
        boolean result = true;
        ErrorProcessor other = (ErrorProcessor) obj;
        // Each field comparison is null-aware: two nulls are equal, a null and a non-null are not,
        // and the first mismatch returns false.
        result = (pcGetname(this) == null) ? (pcGetname(other) == null) : pcGetname(this).equals(pcGetname(other));
        if (result == false) {
            return false;
        }
        result = (pcGetdescription(this) == null) ? (pcGetdescription(other) == null) : pcGetdescription(this).equals(pcGetdescription(other));
        if (result == false) {
            return false;
        }
        result = (pcGetinlineProcessors(this) == null) ? (pcGetinlineProcessors(other) == null) : pcGetinlineProcessors(this).equals(
                pcGetinlineProcessors(other));
        if (result == false) {
            return false;
        }
        result = (pcGetprocessingScript(this) == null) ? (pcGetprocessingScript(other) == null) : pcGetprocessingScript(this).equals(
                pcGetprocessingScript(other));
        if (result == false) {
            return false;
        }
        result = (pcGetisEnabled(this) == pcGetisEnabled(other));
        if (result == false) {
            return false;
        }
        return true;
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be called from
    // field and static initializers, which cannot throw checked exceptions.
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // Resets every managed field to the Java default, including inlineProcessors, which the
    // constructor would otherwise have set to a new list.
    protected void pcClearFields() {
        this.description = null;
        this.inlineProcessors = null;
        this.isEnabled = false;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.name = null;
        this.processingScript = null;
    }

    // Builds a blank managed instance, optionally cleared, attaches the given state manager and
    // sets jpaId from the LongId object id.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        ErrorProcessor result = new ErrorProcessor();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        ErrorProcessor result = new ErrorProcessor();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 7;
    }

    public void pcReplaceField(int index) {
        // Converts the absolute index to this class's local index; a negative result would be a
        // superclass field, which this class does not have.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        // The state manager supplies the new value for the indexed field and this assigns it
        // straight to the field, bypassing the tracking accessors.
        switch (i) {
        case 0:
            this.description = pcStateManager.replaceStringField(this, index);
            return;
        case 1:
            this.inlineProcessors = (InlineProcessorList) pcStateManager.replaceObjectField(this, index);
            return;
        case 2:
            this.isEnabled = pcStateManager.replaceBooleanField(this, index);
            return;
        case 3:
            this.jpaId = pcStateManager.replaceLongField(this, index);
            return;
        case 4:
            this.jpaVersion = pcStateManager.replaceIntField(this, index);
            // Marks the version as loaded, as pcSetjpaVersion does for unmanaged objects.
            this.pcVersionInit = true;
            return;
        case 5:
            this.name = pcStateManager.replaceStringField(this, index);
            return;
        case 6:
            this.processingScript = pcStateManager.replaceStringField(this, index);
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

    // Inverse of pcReplaceField: hands the current raw value of the indexed field to the state
    // manager.
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            pcStateManager.providedStringField(this, index, this.description);
            return;
        case 1:
            pcStateManager.providedObjectField(this, index, this.inlineProcessors);
            return;
        case 2:
            pcStateManager.providedBooleanField(this, index, this.isEnabled);
            return;
        case 3:
            pcStateManager.providedLongField(this, index, this.jpaId);
            return;
        case 4:
            pcStateManager.providedIntField(this, index, this.jpaVersion);
            return;
        case 5:
            pcStateManager.providedStringField(this, index, this.name);
            return;
        case 6:
            pcStateManager.providedStringField(this, index, this.processingScript);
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

    protected void pcCopyField(ErrorProcessor objectBeingCopied, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            this.description = objectBeingCopied.description;
            return;
        case 1:
            this.inlineProcessors = objectBeingCopied.inlineProcessors;
            return;
        case 2:
            this.isEnabled = objectBeingCopied.isEnabled;
            return;
        case 3:
            this.jpaId = objectBeingCopied.jpaId;
            return;
        case 4:
            this.jpaVersion = objectBeingCopied.jpaVersion;
            return;
        case 5:
            this.name = objectBeingCopied.name;
            return;
        case 6:
            this.processingScript = objectBeingCopied.processingScript;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Both objects must share one non-null state manager, otherwise IllegalArgumentException or
    // IllegalStateException is thrown before any field is copied.
    public void pcCopyFields(Object fromObject, int[] indices) {
        ErrorProcessor other = (ErrorProcessor) fromObject;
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

    public Object pcGetGenericContext() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        StateManager sm = this.pcStateManager;
        // Gives OpenJPA a chance to detect field changes it was not told about before the dirty
        // flag is read.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null) {
            return;
        }
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    // Unmanaged objects report their own version field, boxed; managed ones defer to the state
    // manager.
    public Object pcGetVersion() {
        if (this.pcStateManager == null) {
            return new Integer(this.jpaVersion);
        }
        return this.pcStateManager.getVersion();
    }

    // Synchronized so two threads cannot both see a null manager and both attach; an existing
    // manager decides what replaces it.
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
            return;
        }
        this.pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
        LongId id = (LongId) oid;
        // 3 is the jpaId index from pcFieldNames, so the consumer receives the id value for the
        // key field.
        consumer.storeLongField(3 + pcInheritedFieldCount, id.getId());
        return;
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        this.jpaId = ((LongId) oid).getId();
        return;
    }

    public Object pcNewObjectIdInstance(Object oid) {
        // Builds an object id for this class from the given value, which must be a String here.
        return new LongId((errorProcessorClass != null) ? errorProcessorClass : (errorProcessorClass = classForName("com.elronor.collaboration.errorprocessor.ErrorProcessor")),
                (String) oid);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId((errorProcessorClass != null) ? errorProcessorClass : (errorProcessorClass = classForName("com.elronor.collaboration.errorprocessor.ErrorProcessor")),
                this.jpaId);
    }

    // Pattern for every pc accessor pair below: with no state manager the raw field is read or
    // written; otherwise the getter first calls accessingField with the field index so the value
    // can be loaded, and the setter passes old and new values to the state manager without
    // assigning the field itself.
    private static final String pcGetdescription(ErrorProcessor o) {
        if (o.pcStateManager == null) {
            return o.description;
        }
        int i = pcInheritedFieldCount + 0;
        o.pcStateManager.accessingField(i);
        return o.description;
    }

    private static final void pcSetdescription(ErrorProcessor o, String value) {
        if (o.pcStateManager == null) {
            o.description = value;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.description, value, 0);
    }

    private static final InlineProcessorList pcGetinlineProcessors(ErrorProcessor o) {
        if (o.pcStateManager == null) {
            return o.inlineProcessors;
        }
        int i = pcInheritedFieldCount + 1;
        o.pcStateManager.accessingField(i);
        return o.inlineProcessors;
    }

    private static final void pcSetinlineProcessors(ErrorProcessor o, InlineProcessorList value) {
        if (o.pcStateManager == null) {
            o.inlineProcessors = value;
            return;
        }
        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 1, o.inlineProcessors, value, 0);
    }

    // Index 2 matches isEnabled in pcFieldNames; each accessor's offset must stay equal to its
    // field's position there.
    private static final boolean pcGetisEnabled(ErrorProcessor o) {
        if (o.pcStateManager == null) {
            return o.isEnabled;
        }
        int i = pcInheritedFieldCount + 2;
        o.pcStateManager.accessingField(i);
        return o.isEnabled;
    }

    private static final void pcSetisEnabled(ErrorProcessor o, boolean value) {
        if (o.pcStateManager == null) {
            o.isEnabled = value;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 2, o.isEnabled, value, 0);
    }

    private static final long pcGetjpaId(ErrorProcessor o) {
        if (o.pcStateManager == null) {
            return o.jpaId;
        }
        int i = pcInheritedFieldCount + 3;
        o.pcStateManager.accessingField(i);
        return o.jpaId;
    }

    private static final void pcSetjpaId(ErrorProcessor o, long value) {
        if (o.pcStateManager == null) {
            o.jpaId = value;
            return;
        }
        o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 3, o.jpaId, value, 0);
    }

    private static final int pcGetjpaVersion(ErrorProcessor o) {
        if (o.pcStateManager == null) {
            return o.jpaVersion;
        }
        int i = pcInheritedFieldCount + 4;
        o.pcStateManager.accessingField(i);
        return o.jpaVersion;
    }

    private static final void pcSetjpaVersion(ErrorProcessor o, int value) {
        // Also sets pcVersionInit so pcIsDetached can see that a version was assigned.
        if (o.pcStateManager == null) {
            o.jpaVersion = value;
            o.pcVersionInit = true;
            return;
        }
        o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 4, o.jpaVersion, value, 0);
    }

    private static final String pcGetname(ErrorProcessor o) {
        if (o.pcStateManager == null) {
            return o.name;
        }
        int i = pcInheritedFieldCount + 5;
        o.pcStateManager.accessingField(i);
        return o.name;
    }

    private static final void pcSetname(ErrorProcessor o, String value) {
        if (o.pcStateManager == null) {
            o.name = value;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 5, o.name, value, 0);
    }

    private static final String pcGetprocessingScript(ErrorProcessor o) {
        if (o.pcStateManager == null) {
            return o.processingScript;
        }
        int i = pcInheritedFieldCount + 6;
        o.pcStateManager.accessingField(i);
        return o.processingScript;
    }

    private static final void pcSetprocessingScript(ErrorProcessor o, String value) {
        if (o.pcStateManager == null) {
            o.processingScript = value;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 6, o.processingScript, value, 0);
    }

    // Transient so Java serialization skips it; writeExternal writes it explicitly instead.
    private transient Object pcDetachedState;

    // Three-way result: TRUE or FALSE when a state manager knows, TRUE when detached state other
    // than DESERIALIZED, a nonzero version or an assigned version is present, and null when
    // detachment cannot be decided.
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        if (pcGetDetachedState() != null && pcGetDetachedState() != DESERIALIZED) {
            return Boolean.TRUE;
        }
        if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit) {
            return Boolean.TRUE;
        }
        return (Boolean) null;
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        this.pcDetachedState = state;
    }

    // Reads values in exactly the order writeExternal writes them: unmanaged data, detached state,
    // state manager, then fields in index order; changing either method alone would misalign the
    // stream.
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        // When the writer had no state manager it wrote null here, so this attaches none.
        pcReplaceStateManager((StateManager) input.readObject());
        this.description = (String) input.readObject();
        this.inlineProcessors = (InlineProcessorList) input.readObject();
        this.isEnabled = input.readBoolean();
        this.jpaId = input.readLong();
        this.jpaVersion = input.readInt();
        this.name = (String) input.readObject();
        this.processingScript = (String) input.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    }

    // A managed instance lets the state manager write a detached form and stops if it did so;
    // otherwise the fields follow.
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            output.writeObject(pcGetDetachedState());
            // Fills the slot that readExternal reads as the state manager.
            output.writeObject(null); // place holder
        }
        // Same field order as pcFieldNames and as readExternal.
        output.writeObject(this.description);
        output.writeObject(this.inlineProcessors);
        output.writeBoolean(this.isEnabled);
        output.writeLong(this.jpaId);
        output.writeInt(this.jpaVersion);
        output.writeObject(this.name);
        output.writeObject(this.processingScript);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }

}
