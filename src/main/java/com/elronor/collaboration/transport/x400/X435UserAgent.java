/*
 * Persistent JPA entity that adds X.435 user-agent settings on top of X400UserAgent: a default
 * port, an expected EDI time in minutes, an anonymous-addressing flag and a secret exponent
 * string. The public accessors, copy, equals and hashCode all go through the static pcGet/pcSet
 * helpers. These touch the fields directly when no OpenJPA StateManager is attached, and otherwise
 * report each read or change to it. An attached state manager loads and flushes values through
 * pcReplaceField and pcProvideField, which turn an absolute field index into one of this class's
 * three fields by subtracting the inherited field count. Externalization writes the inherited
 * fields and then this class's fields in a fixed order, and readExternal reads them back in that
 * same order.
 */
package com.elronor.collaboration.transport.x400;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This represents an X.435 User Agent (UA) connection to an X.400 MTA system.
 */
@Entity
@Table(name = "X435UserAgents")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class X435UserAgent extends X400UserAgent implements PersistenceCapable, Externalizable {
    /**
     * Type key returned by getType for every instance of this class.
     */
    public static final String TYPE = "X435";

    /**
     * Assigned to the inherited port field by the constructor, so a new agent starts on port 104
     * until a setter or loaded state changes it.
     */
    public static final int DEFAULT_PORT = 104;

    // The default time an EDI transaction is expected; 1440 minutes represents one day.
    @Column(name = "DefaultTimeEDIExpected")
    protected long defaultTimeEDIExpected = 1440;

    /**
     * The database column is the name given in the annotation, not the field name, so renaming the
     * field leaves the schema unchanged.
     */
    @Column(name = "PediAllowAnonymouseAddresses")
    protected boolean allowAnonymousAddressing;

    @Column(name = "SecretExponent")
    protected String secretExponent;

    /**
     * No state manager exists yet during construction, so port is written directly rather than
     * through a tracked setter.
     */
    public X435UserAgent() {
        port = DEFAULT_PORT;
    }

    /**
     * @see com.elronor.collaboration.transport.x400.X400UserAgent#getType()
     */
    public String getType() {
        return TYPE;
    }

    /**
     * @return the default time an EDI transaction is expected
     */
    public long getDefaultTimeEDIExpected() {
        // Reading through the helper lets an attached state manager load or track the field before
        // its value is returned.
        return pcGetdefaultTimeEDIExpected(this);
    }
    
    /**
     * @param defaultTimeEDIExpected the default time an EDI transaction is expected
     */
    public void setDefaultTimeEDIExpected(long defaultTimeEDIExpected) {
        // Routing the write through the helper lets an attached state manager record the change
        // for the next flush.
        pcSetdefaultTimeEDIExpected(this, defaultTimeEDIExpected);
    }

    public boolean isAllowAnonymousAddressing() {
        return pcGetallowAnonymousAddressing(this);
    }

    public void setAllowAnonymousAddressing(boolean allowAnonymousAddressing) {
        pcSetallowAnonymousAddressing(this, allowAnonymousAddressing);
    }

    public String getSecretExponent() {
        return pcGetsecretExponent(this);
    }

    public void setSecretExponent(String secretExponent) {
        pcSetsecretExponent(this, secretExponent);
    }

    /**
     * The copy is a new instance with no state manager, so copyInto fills its fields with plain
     * assignments.
     */
    public Object copy() {
        Object theCopy = new X435UserAgent();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * A null destination is ignored. A destination that is not an X435UserAgent throws
     * ClassCastException at the cast, after super.copyInto has already run.
     */
    public void copyInto(Object destination) {
        if (null == destination) return;
        super.copyInto(destination);
        X435UserAgent theCopy = (X435UserAgent) destination;

        pcSetdefaultTimeEDIExpected(theCopy, pcGetdefaultTimeEDIExpected(this));
        pcSetallowAnonymousAddressing(theCopy, pcGetallowAnonymousAddressing(this));
        pcSetsecretExponent(theCopy, pcGetsecretExponent(this));
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof X435UserAgent)) return false;
        // Equality first requires the inherited fields to match, then compares this class's three
        // fields.
        if (!super.equals(o)) return false;

        X435UserAgent that = (X435UserAgent) o;

        if (pcGetdefaultTimeEDIExpected(this) != pcGetdefaultTimeEDIExpected(that)) return false;
        if (pcGetallowAnonymousAddressing(this) != pcGetallowAnonymousAddressing(that)) return false;
        // Null-safe comparison: two null exponents count as equal, and null against non-null does
        // not.
        if (pcGetsecretExponent(this) != null ?
                !pcGetsecretExponent(this).equals(pcGetsecretExponent(that)) : pcGetsecretExponent(that) != null)
            return false;

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit value into an int by XORing its high and low halves; for 1440, the
        // shift gives 0, so 1440 is contributed unchanged.
        result = 31 * result + (int) (pcGetdefaultTimeEDIExpected(this) ^ (pcGetdefaultTimeEDIExpected(this) >>> 32));
        result = 31 * result + (pcGetallowAnonymousAddressing(this) ? 1 : 0);
        result = 31 * result + (pcGetsecretExponent(this) != null ? pcGetsecretExponent(this).hashCode() : 0);
        return result;
    }
    


    // BEGIN - OpenJPA enhanced code
    /**
     * This method returns the OpenJPA contract version that this class implements.
     *
     * @return The contract version.
     */
    @Override
    public int pcGetEnhancementContractVersion() {
        // Reports to OpenJPA which enhancement contract version these pc methods follow.
        return 2;
    }

    /**
     * A missing class becomes NoClassDefFoundError, an unchecked error, so the static initializers
     * that call this need no try block.
     */
    static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Offset of this class's fields in the absolute index space; if the parent manages 6 fields,
     * allowAnonymousAddressing is index 6, defaultTimeEDIExpected 7 and secretExponent 8.
     */
    private static int pcInheritedFieldCount = X400UserAgent.pcGetManagedFieldCount();
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    static Class cachedX400UserAgentClass;
    /**
     * Each cached Class field is filled on first use and then reused, so loadClass runs at most
     * once per cache.
     */
    private static Class pcPCSuperclass = (cachedX400UserAgentClass != null) ? cachedX400UserAgentClass : (cachedX400UserAgentClass = loadClass("com.elronor.collaboration.transport.x400.X400UserAgent"));
    protected transient boolean pcVersionInit;
    static Class cachedStringClass;
    static Class cachedX435UserAgentClass;

    static {
        // Positions in this array (0, 1, 2) must match the switch cases and the offsets used in
        // the pcGet/pcSet helpers; reordering one without the others would swap fields.
        pcFieldNames = new String[]{"allowAnonymousAddressing", "defaultTimeEDIExpected", "secretExponent"};
        pcFieldTypes = new Class[]{Boolean.TYPE, Long.TYPE, (cachedStringClass != null) ? cachedStringClass : (cachedStringClass = loadClass("java.lang.String"))};
        // One flag byte per field, in the same order as the names and types.
        pcFieldFlags = new byte[]{26, 26, 26};
        // Registers this class's field names, types, flags, persistent superclass, alias and a
        // template instance with OpenJPA's PCRegistry when the class is loaded.
        PCRegistry.register((cachedX435UserAgentClass != null) ? cachedX435UserAgentClass : (cachedX435UserAgentClass = loadClass("com.elronor.collaboration.transport.x400.X435UserAgent")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "X435UserAgent", new X435UserAgent());
    }

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
        // Resets the fields to Java defaults, so defaultTimeEDIExpected becomes 0 here rather than
        // the 1440 given by the field initializer.
        allowAnonymousAddressing = false;
        defaultTimeEDIExpected = 0L;
        secretExponent = null;
    }

    /**
     * Builds a blank instance bound to the given state manager, optionally clears its fields, then
     * copies key values from the object id into it.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        X435UserAgent instance = new X435UserAgent();
        if (clearFields) instance.pcClearFields();
        instance.pcStateManager = stateManager;
        instance.pcCopyKeyFieldsFromObjectId(objectId);
        return instance;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        X435UserAgent instance = new X435UserAgent();
        if (clearFields) instance.pcClearFields();
        instance.pcStateManager = stateManager;
        return instance;
    }

    protected static int pcGetManagedFieldCount() {
        return 3 + X400UserAgent.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int fieldIndex) {
        // Negative offsets belong to inherited fields and go to the superclass; for example, with
        // 6 inherited fields, index 8 gives i = 2, which is secretExponent.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (i) {
            case 0:
                allowAnonymousAddressing = pcStateManager.replaceBooleanField(this, fieldIndex);
                return;
            case 1:
                defaultTimeEDIExpected = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 2:
                secretExponent = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            default:
                // An index beyond this class's three fields is rejected.
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i += 1) {
            pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        switch (i) {
            case 0:
                pcStateManager.providedBooleanField(this, fieldIndex, allowAnonymousAddressing);
                return;
            case 1:
                pcStateManager.providedLongField(this, fieldIndex, defaultTimeEDIExpected);
                return;
            case 2:
                pcStateManager.providedStringField(this, fieldIndex, secretExponent);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i += 1) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Plain field assignment with no state-manager notification; callers such as pcCopyFields
     * check the state manager first.
     */
    protected void pcCopyField(X435UserAgent source, int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(source, fieldIndex);
            return;
        }
        switch (i) {
            case 0:
                allowAnonymousAddressing = source.allowAnonymousAddressing;
                return;
            case 1:
                defaultTimeEDIExpected = source.defaultTimeEDIExpected;
                return;
            case 2:
                secretExponent = source.secretExponent;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object source, int[] fields) {
        X435UserAgent other = (X435UserAgent) source;
        // Both objects must share one state manager, and that manager must be non-null, before any
        // field is copied.
        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i += 1) {
            pcCopyField(other, fields[i]);
        }
    }

    protected static final boolean pcGetallowAnonymousAddressing(X435UserAgent instance) {
        if (instance.pcStateManager == null) return instance.allowAnonymousAddressing;
        int i = pcInheritedFieldCount + 0;
        // Notifies the state manager before the field is read, giving it the chance to load the
        // value first.
        instance.pcStateManager.accessingField(i);
        return instance.allowAnonymousAddressing;
    }

    protected static final void pcSetallowAnonymousAddressing(X435UserAgent instance, boolean newVal) {
        if (instance.pcStateManager == null) {
            instance.allowAnonymousAddressing = newVal;
            return;
        }
        // The field is not assigned here; the state manager receives both the old and the new
        // value and decides how the change is applied.
        instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 0, instance.allowAnonymousAddressing, newVal, 0);
    }

    protected static final long pcGetdefaultTimeEDIExpected(X435UserAgent instance) {
        if (instance.pcStateManager == null) return instance.defaultTimeEDIExpected;
        int i = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.defaultTimeEDIExpected;
    }

    protected static final void pcSetdefaultTimeEDIExpected(X435UserAgent instance, long newVal) {
        if (instance.pcStateManager == null) {
            instance.defaultTimeEDIExpected = newVal;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1, instance.defaultTimeEDIExpected, newVal, 0);
    }

    protected static final String pcGetsecretExponent(X435UserAgent instance) {
        if (instance.pcStateManager == null) return instance.secretExponent;
        int i = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(i);
        return instance.secretExponent;
    }

    protected static final void pcSetsecretExponent(X435UserAgent instance, String newVal) {
        if (instance.pcStateManager == null) {
            instance.secretExponent = newVal;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.secretExponent, newVal, 0);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads must follow exactly the order used by writeExternal, or later values are read into
        // the wrong fields.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        deliveryTimeout = input.readLong();
        encryptedPassword = (String) input.readObject();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        loggingConfiguration = (X400Logging) input.readObject();
        // Port travels as a long in both directions, matching writeLong in writeExternal.
        port = input.readLong();
        allowAnonymousAddressing = input.readBoolean();
        defaultTimeEDIExpected = input.readLong();
        secretExponent = (String) input.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            // If the state manager reports that it wrote the detached form itself, the
            // field-by-field writes below are skipped.
            if (pcStateManager.writeDetached(output)) return;
        } else {
            // With no state manager, the detached state is written, followed by a null, so the two
            // readObject calls in readExternal stay aligned.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        output.writeLong(deliveryTimeout);
        output.writeObject(encryptedPassword);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(loggingConfiguration);
        output.writeLong(port);
        // This class's fields follow the inherited ones, in the same order that readExternal reads
        // them.
        output.writeBoolean(allowAnonymousAddressing);
        output.writeLong(defaultTimeEDIExpected);
        output.writeObject(secretExponent);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        super.pcWriteUnmanaged(output);
    }
    // END - OpenJPA enhanced code
    
}
