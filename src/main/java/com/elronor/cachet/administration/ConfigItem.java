package com.elronor.cachet.administration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * This class presents a key/value configuration setting
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value= {"UWF_UNWRITTEN_FIELD",
                          "DM_NUMBER_CTOR",
                          "NP_BOOLEAN_RETURN_NULL",
                          "SE_TRANSIENT_FIELD_NOT_RESTORED"},
                          justification="these findbugs are in the OpenJPA code, not fixable from our code.")
@javax.persistence.Entity
@javax.persistence.Table(name="ConfigItems")
public class ConfigItem implements Serializable, PersistenceCapable, Externalizable {

    private static final long serialVersionUID = 3476380826828271867L;

    @javax.persistence.Id
    @javax.persistence.Column(name = "OID")
    @javax.persistence.GeneratedValue
    private long jpaId;
    @javax.persistence.Version
    @javax.persistence.Column(name = "JdoVersion")
    private int jpaVersion;

    @javax.persistence.Column(name="itemName")
    private String itemName;
    @javax.persistence.Column(name="itemValue")
    private String itemValue;

    // Matches the itemName entry in pcFieldNames and the mapped field name.
    public static final String NAME = "itemName";

    // Sets the fields directly. The instance is not yet attached to a state manager, so no change
    // tracking happens.
    public ConfigItem(String theName, String theValue) {
        super();
        this.itemName = theName;
        this.itemValue = theValue;
    }

    // just publish these
    @SuppressWarnings({"PMD.UnusedPrivateMethod", "RedundantModifier" })
    public long getJpaId() { return pcGetjpaId(this); }
     
    // just publish these
    @SuppressWarnings({"PMD.UnusedPrivateMethod", "RedundantModifier" })
    public int getJpaVersion() { return pcGetjpaVersion(this); }
     

    @SuppressWarnings({"PMD.UnusedPrivateMethod", "RedundantModifier" })
    public String getItemName() { return pcGetitemName(this); }
     
    /**
     * This method gets the ConfigItem value for the key
     *
     * @return the value found
     */
    public String getItemValue() { return pcGetitemValue(this); }

    /**
     * This method sets the ConfigItem value for the key
     *
     * @param theValue the new value for the key
     */
    public void setItemValue(String theValue) { pcSetitemValue(this, theValue); }

     // The enhancement contract version reported to OpenJPA is fixed at 2.
     public int pcGetEnhancementContractVersion() {
         return 2;
     }
 
    // <generated>
    // <jdo>
    private static int pcInheritedFieldCount = 0;
    /** Persistence capable field names. */
    @SuppressWarnings({"checkstyle:VisibilityModifier"})
    private static String[] pcFieldNames = {
        "itemName",
        "itemValue",
        "jpaId",
        "jpaVersion",
    };

    /** Persistence capable field types. */
    @SuppressWarnings({"checkstyle:VisibilityModifier"})
    private static Class[] pcFieldTypes = {
        (ConfigItem.stringClass != null) ? ConfigItem.stringClass :
            (ConfigItem.stringClass = classForName("java.lang.String")),
        (ConfigItem.stringClass != null) ? ConfigItem.stringClass :
            (ConfigItem.stringClass = classForName("java.lang.String")),
        Long.TYPE,
        Integer.TYPE,
    };

    /** Persistence capable field flags. */
    @SuppressWarnings({"checkstyle:VisibilityModifier"})
    private static byte[] pcFieldFlags = {
        26,
        26,
        26,
        21,
    };


    /** Persistence capable superclass. */
    @SuppressWarnings({"checkstyle:VisibilityModifier"})
    private static Class pcPCSuperclass = null;

    /** Whether the version field has been initialized. */
    @SuppressWarnings({"checkstyle:VisibilityModifier"})
    protected transient boolean pcVersionInit;

    /** Generated state fields. */
    @SuppressWarnings({"checkstyle:VisibilityModifier"})
    protected transient StateManager pcStateManager;


    /** Class field. */
    @SuppressWarnings({"checkstyle:VisibilityModifier", "checkstyle:StaticVariableName"})
    static Class stringClass;

    /** Class field. */
    @SuppressWarnings({"checkstyle:VisibilityModifier", "checkstyle:StaticVariableName"})
    static Class configItemClass;

    static {
        // Runs after the static arrays above are initialized, because Java runs static
        // initializers in textual order. Moving this block above them would register null arrays.
        // The new ConfigItem() passed here is the prototype the registry holds.
        PCRegistry.register((configItemClass != null) ? configItemClass
            : (configItemClass = classForName("com.elronor.cachet.administration.ConfigItem")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ConfigItem", new ConfigItem());
    }

    // </jdo>
    // </generated>

    /**
     * Default ConfigItem constructor.
    */
    public ConfigItem() { }


    // <generated>
    // <jdo>
    static Class classForName(final String name) {
        // Turns the checked ClassNotFoundException into an Error, so the lookup can be used inside
        // static and field initializers.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.AvoidDuplicateLiterals",
                       "PMD.UnnecessaryBoxing" })
    protected void pcClearFields() {
        // Resets every managed field to its Java default, as pcNewInstance does when asked to
        // clear.
        itemName = null;
        itemValue = null;
        jpaId = 0;
        jpaVersion = 0;
    }

    /**
     * pcNewInstance
     * @param pcStateManager state manager
     * @param oId object id tool
     * @param pcClearFields flag if the object should clear fields
     * @return a new persistence capable
    */
    public PersistenceCapable pcNewInstance(final StateManager pcStateManager,
                                            final Object oId, 
                                            final boolean pcClearFields) {
        // The new instance is bound to the given state manager, and its jpaId is then taken from
        // the object id. A non-LongId id fails with ClassCastException.
        ConfigItem thisClass = new ConfigItem();
        if (pcClearFields) {
            thisClass.pcClearFields();
        }
        thisClass.pcStateManager = pcStateManager;
        thisClass.pcCopyKeyFieldsFromObjectId(oId);
        return thisClass;
    }

    /**
     * pcNewInstance
     * @param pcStateManager state manager
     * @param pcClearFields flag if the object should clear fields
     * @return a new persistence capable
    */
    public PersistenceCapable pcNewInstance(final StateManager pcStateManager,
                                            final boolean pcClearFields) {
        @SuppressWarnings({"PMD.PrematureDeclaration" })
        ConfigItem thisClass = new ConfigItem();
        if (pcClearFields) {
            thisClass.pcClearFields();
        }
        thisClass.pcStateManager = pcStateManager;
        // No object id is applied here, so the key field keeps its default (0 if cleared) until
        // the state manager loads or assigns it.
        return thisClass;
    }

    /**
     * pcGetManagedFieldCount
     * @return the number of fields managed
    */
    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames, which holds 4 entries.
        return 4;
    }

    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.AvoidReassigningParameters",
                       "PMD.AvoidDuplicateLiterals"})
    public void pcReplaceField(int pcFieldIndex) {
        // Absolute indices are shifted by the inherited count, which is 0 here, so 0..3 map to
        // itemName, itemValue, jpaId, jpaVersion in pcFieldNames order. For example, index 2
        // reaches jpaId. Negative or out-of-range indices throw.
        pcFieldIndex -= pcInheritedFieldCount;
        if (pcFieldIndex < 0) {
            throw new IllegalArgumentException();
        }
        // The case numbers must stay in step with pcFieldNames, pcFieldTypes, pcFieldFlags and
        // pcGetManagedFieldCount. Adding a field means updating all of them together.
        switch (pcFieldIndex) {

            case 0:
                itemName =
                    pcStateManager.replaceStringField(this,
                    pcInheritedFieldCount);
                return;
            case 1:
                itemValue =
                    pcStateManager.replaceStringField(this,
                    pcInheritedFieldCount + 1);
                return;
            case 2:
                jpaId =
                    pcStateManager.replaceLongField(this,
                    pcInheritedFieldCount + 2);
                return;
            case 3:
                jpaVersion =
                    pcStateManager.replaceIntField(this,
                    pcInheritedFieldCount + 3);
                // Records that the version was really loaded, so pcIsDetached can tell a stored
                // version of 0 from an untouched field.
                pcVersionInit = true;
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * pcReplaceFields
     * @param pcFieldIndices the field indices to replace
    */
    public void pcReplaceFields(final int[] pcFieldIndices) {
        for (int i = 0; i < pcFieldIndices.length; i++) {
            pcReplaceField(pcFieldIndices[i]);
        }
    }


    /**
     * pcProvideField
     * @param pcFieldIndex the field index to provide
     */
    @SuppressWarnings({"checkstyle:Indentation", "checkstyle:NoWhitespaceBefore", "PMD.AvoidReassigningParameters"})
    public void pcProvideField(int pcFieldIndex) {
        pcFieldIndex -= pcInheritedFieldCount;
        if (pcFieldIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (pcFieldIndex) {

            case 0:
                pcStateManager.providedStringField(this,
                    pcInheritedFieldCount, itemName);
                return;
            case 1:
                pcStateManager.providedStringField(this,
                    pcInheritedFieldCount + 1, itemValue);
                return;
            case 2:
                pcStateManager.providedLongField(this,
                    pcInheritedFieldCount + 2, jpaId);
                return;
            case 3:
                pcStateManager.providedIntField(this,
                    pcInheritedFieldCount + 3, jpaVersion);
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * pcProvideFields
     * @param pcFieldIndices field indices to provide
    */
    public void pcProvideFields(final int[] pcFieldIndices) {
        for (int i = 0; i < pcFieldIndices.length; i++) {
            pcProvideField(pcFieldIndices[i]);
        }
    }

    /**
     * pcCopyField
     * @param pcFieldArg2 argument
     * @param pcFieldIndex field to copy
     */
    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.AvoidReassigningParameters", "PMD.OverrideBothEqualsAndHashcode" })
    protected void pcCopyField(final ConfigItem pcFieldArg2,
                               int pcFieldIndex) {
        // Uses the same index scheme as pcReplaceField. Values are copied straight from the other
        // instance's fields without notifying the state manager.
        pcFieldIndex -= pcInheritedFieldCount;
        if (pcFieldIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (pcFieldIndex) {

            case 0:
                itemName = pcFieldArg2.itemName;
                return;
            case 1:
                itemValue = pcFieldArg2.itemValue;
                return;
            case 2:
                jpaId = pcFieldArg2.jpaId;
                return;
            case 3:
                jpaVersion = pcFieldArg2.jpaVersion;
                return;
        }
        throw new IllegalArgumentException();
    }


    /**
     * pcCopyFields
     * @param pcFieldTemp temporary object
     * @param pcFieldIndices field indices to copy
     */
    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.UseVarargs",
                       "PMD.AvoidReassigningParameters" })
    public void pcCopyFields(Object pcFieldTemp,
                             final int[] pcFieldIndices) {
        ConfigItem pcSuperclass = (ConfigItem) pcFieldTemp;
        // Both instances must share the same state manager, and it must not be null. Otherwise an
        // exception is thrown before any field is copied.
        if (pcSuperclass.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < pcFieldIndices.length; i++) {
            pcCopyField(pcSuperclass, pcFieldIndices[i]);
        }
    }

    /**
     * pcGetGenericContext
     * @return the state manager's generic context
    */
    public Object pcGetGenericContext() {
        return (pcStateManager == null) ? (Object) null
            : pcStateManager.getGenericContext();
    }

    /**
     * pcFetchObjectId
     * @return the state manager's fetched object id
    */
    public Object pcFetchObjectId() {
        return (pcStateManager == null) ? (Object) null : pcStateManager
            .fetchObjectId();
    }

    /**
     * pcIsDeleted
     * @return true if the object is deleted
    */
    public boolean pcIsDeleted() {
        // The state queries all report false, or null for objects, when no state manager is
        // attached.
        return (pcStateManager == null) ? false : pcStateManager.isDeleted();
    }

    /**
     * pcIsDirty
     * @return true if object has been modified
    */
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        // The dirty check runs before the flag is read, so changes not yet reported to the state
        // manager are counted.
        RedefinitionHelper.dirtyCheck(pcStateManager);
        return pcStateManager.isDirty();
    }

    /**
     * pcIsNew
     * @return true if the object is new
    */
    public boolean pcIsNew() {
        return (pcStateManager == null) ? false : pcStateManager.isNew();
    }

    /**
     * pcIsPersistent
     * @return true if the object is persistent
    */
    public boolean pcIsPersistent() {
        return (pcStateManager == null) ? false : pcStateManager.isPersistent();
    }

    /**
     * pcIsTransactional
     * @return true if object is transactional
    */
    public boolean pcIsTransactional() {
        return (pcStateManager == null) ? false : pcStateManager
            .isTransactional();
    }

    /**
     * pcSerializing
     * @return true if the object is being serialized
    */
    public boolean pcSerializing() {
        return (pcStateManager == null) ? false : pcStateManager.serializing();
    }

    /**
     * pcDirty
     * @param pcFieldName dirty this field
    */
    public void pcDirty(final String pcFieldName) {
        // Marking a field dirty has no effect on an unmanaged instance.
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(pcFieldName);
    }

    /**
     * pcGetStateManager
     * @return the state manager
    */
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    /**
     * pcGetVersion
     * @return object version
    */
    public Object pcGetVersion() {
        // Without a state manager, the raw version field is boxed and returned, so an unversioned
        // object reports 0.
        return (pcStateManager == null) ? new Integer(jpaVersion)
            : pcStateManager.getVersion();
    }

    /**
     * pcReplaceStateManager
     * @param pcSm state manager to replace existing
     * @throws SecurityException if an error occurs
    */
    public synchronized void pcReplaceStateManager(final StateManager pcSm)
        throws SecurityException {
        
        // An existing state manager decides what replaces it. A new one is taken as-is only when
        // none is attached. The method is synchronized, so two replacements cannot interleave.
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(pcSm);
        } else {
            pcStateManager = pcSm;
        }
    }

    /**
     * pcCopyKeyFieldsToObjectId
     * @param pcOf tool to use
     * @param pcOid object to fill
     * @throws InternalException if an Internal Error occurs
    */
    public void pcCopyKeyFieldsToObjectId(final FieldSupplier pcOf,
                                          final Object pcOid) {
        throw new InternalException();
    }

    /**
     * pcCopyKeyFieldsToObjectId
     * @param pcOid object to fill
     * @throws InternalException if an Internal Error occurs
    */
    public void pcCopyKeyFieldsToObjectId(final Object pcOid) {
        throw new InternalException();
        }

    /**
     * pcCopyKeyFieldsFromObjectId
     * @param pcOf tool to use
     * @param pcOid object to source fields from
    */
    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer pcOf,
                                            final Object pcOid) {
        // The object id must be a LongId. Its value is stored through the consumer at absolute
        // index 2, the jpaId slot.
        LongId pcOid2 = (LongId) pcOid;
        pcOf.storeLongField(pcInheritedFieldCount + 2,
                            pcOid2.getId());
    }

    /**
     * pcCopyKeyFieldsFromObjectId
     * @param pcOid object to source fields from
    */
    public void pcCopyKeyFieldsFromObjectId(final Object pcOid) {
        // Copies the id straight into the field, bypassing the state manager.
        LongId pcOid2 = (LongId) pcOid;
        jpaId = pcOid2.getId();
    }

    /**
     * pcNewObjectIdInstance
     * @param pcKey to use for object id
     * @return a new object id
    */
    public Object pcNewObjectIdInstance(final Object pcKey) {
        return new LongId((configItemClass != null) ? configItemClass :
        (configItemClass = classForName("com.elronor.cachet.administration.ConfigItem")), (String) pcKey);
        }

    /**
     * pcNewObjectIdInstance
     * @return a new object id
    */
    public Object pcNewObjectIdInstance() {
        // Builds the id from the current jpaId, which is 0 before the database assigns one.
        return new LongId(
                (configItemClass != null) ? configItemClass : (configItemClass = classForName("com.elronor.cachet.administration.ConfigItem")),
                jpaId);
    }

    /**
     * pcGetitemName
     * @param inst object containing field
     * @return the item name
     */
    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.AvoidReassigningParameters"})
    private static final String pcGetitemName(final ConfigItem inst) {
        // Without a state manager, the plain field is returned with no tracking.
        if (inst.pcStateManager == null) {
            return inst.itemName;
        }
        int pcFieldIndex = pcInheritedFieldCount + 0;
        // The state manager is told before the field is read, so it can load the value first.
        // Reading the field before this call could return an unloaded value.
        inst.pcStateManager.accessingField(pcFieldIndex);
        return inst.itemName;
    }

    /**
     * pcSetitemName
     * @param inst object containing field
     * @param val item name to set
     */
    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.AvoidReassigningParameters"})
    private static final void pcSetitemName(final ConfigItem inst, final String val) {
        // An unmanaged instance is written directly, with no dirty tracking.
        if (inst.pcStateManager == null) {
            inst.itemName = val;
            return;
        }
        // When managed, this method does not assign the field. The state manager receives the old
        // and new values and decides how the field is replaced.
        inst.pcStateManager.settingStringField(inst,
                                               pcInheritedFieldCount + 0,
                                               inst.itemName, val, 0);
    }

    /**
     * pcGetitemValue
     * @param inst object containing field
     * @return the item value
     */
    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.AvoidReassigningParameters"})
    private static final String pcGetitemValue(final ConfigItem inst) {
        if (inst.pcStateManager == null) {
            return inst.itemValue;
        }
        int pcFieldIndex = pcInheritedFieldCount + 1;
        inst.pcStateManager.accessingField(pcFieldIndex);
        return inst.itemValue;
    }

    /**
     * pcSetitemValue
     * @param inst object containing field
     * @param val item value to set
     */
    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.AvoidReassigningParameters"})
    private static final void pcSetitemValue(final ConfigItem inst, final String val) {
        if (inst.pcStateManager == null) {
            inst.itemValue = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
                                               pcInheritedFieldCount + 1,
                                               inst.itemValue, val, 0);
    }

    /**
     * pcGetjpaId
     * @param inst object containing field
     * @return the jpa id
     */
    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.AvoidReassigningParameters"})
    private static final long pcGetjpaId(final ConfigItem inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaId;
        }
        int pcFieldIndex = pcInheritedFieldCount + 2;
        inst.pcStateManager.accessingField(pcFieldIndex);
        return inst.jpaId;
    }

    /**
     * pcSetjpaId
     * @param inst object containing field
     * @param val jpa id to set
     */
    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.AvoidReassigningParameters"})
    private static final void pcSetjpaId(final ConfigItem inst, final long val) {
        if (inst.pcStateManager == null) {
            inst.jpaId = val;
            return;
        }
        inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 2,
                                             inst.jpaId, val, 0);
    }

    /**
     * pcGetjpaVersion
     * @param inst object containing field
     * @return the jpa version
     */
    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.AvoidReassigningParameters"})
    private static final int pcGetjpaVersion(final ConfigItem inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaVersion;
        }
        int pcFieldIndex = pcInheritedFieldCount + 3;
        inst.pcStateManager.accessingField(pcFieldIndex);
        return inst.jpaVersion;
    }

    /**
     * pcSetjpaVersion
     * @param inst object containing field
     * @param val jpa version to set
     */
    @SuppressWarnings({"checkstyle:Indentation",
                       "checkstyle:NoWhitespaceBefore",
                       "PMD.AvoidReassigningParameters"})
    private static final void pcSetjpaVersion(final ConfigItem inst, 
                                              final int val) {
        if (inst.pcStateManager == null) {
            inst.jpaVersion = val;
            // Marks the version as set even when the value is 0. pcIsDetached relies on this flag.
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 3,
                                            inst.jpaVersion, val, 0);
    }
    // </generated>

     public Boolean pcIsDetached() {
         if (pcStateManager != null) {
             return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
         }
         // The DESERIALIZED marker alone does not count as detached. It falls through to the
         // version checks.
         if (pcGetDetachedState() != null
                && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
             return Boolean.TRUE;
         }
         // A nonzero version, or a version that was explicitly set (even to 0), means the row came
         // from the database. The method returns null when the state cannot be determined.
         if (jpaVersion != 0) {
             return Boolean.TRUE;
         } else if (pcVersionInit) {
             return Boolean.TRUE;
         }
         return null;
     }

     // Transient for default serialization. It is written explicitly by writeExternal instead.
     transient private Object pcDetachedState;

     public Object pcGetDetachedState() {
         return pcDetachedState;
     }

     public void pcSetDetachedState(final Object pcObj) {
         pcDetachedState = pcObj;
     }

     // Reads in exactly the order writeExternal writes when there is no state manager: detached
     // state, a state manager slot (written as null), then name, value, id and version. Reordering
     // either side corrupts the stream.
     @Override
     public void readExternal(final ObjectInput in)
         throws IOException, ClassNotFoundException {
         
         pcReadUnmanaged(in);
         pcSetDetachedState(in.readObject());
         pcReplaceStateManager((StateManager) in.readObject());
         itemName = (String) in.readObject();
         itemValue = (String) in.readObject();
         jpaId = in.readLong();
         jpaVersion = in.readInt();
     }

     /**
      * pcReadUnmanaged.
      * @param in object to use internally
      * @throws IOException if an output error occurs
      * @throws ClassNotFoundException if class not found
     */
     protected void pcReadUnmanaged(final ObjectInput in)
         throws IOException, ClassNotFoundException {
     }

     @Override
     public void writeExternal(final ObjectOutput out)
         throws IOException {

         pcWriteUnmanaged(out);
         // A managed instance first lets the state manager write it. If that returns true, the
         // state manager has written the whole object and nothing more may follow.
         if (pcStateManager != null) {
             if (pcStateManager.writeDetached(out)) {
                 return;
             }
         } else {
             // The null fills the state manager slot that readExternal expects, so the field
             // values line up on the reading side.
             out.writeObject(pcGetDetachedState());
             out.writeObject(null);
         }
         out.writeObject(itemName);
         out.writeObject(itemValue);
         out.writeLong(jpaId);
         out.writeInt(jpaVersion);
     }

     /**
      * pcWriteUnmanaged.
      * @param out object to use internally
      * @throws IOException if an output error occurs
     */
     protected void pcWriteUnmanaged(final ObjectOutput out)
         throws IOException {
     }
     // </jdo>
}
