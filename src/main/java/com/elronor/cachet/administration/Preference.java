package com.elronor.cachet.administration;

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

@Entity
@Table(name = "Preferences2")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Preference implements PersistenceCapable {

    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "componentId")
    private String componentId;

    @Column(name = "preferenceKey")
    private String key;

    @Column(name = "preferenceValue", length = -1)
    private String value;

    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "UserOID")
    private User user;

    /**
     * Create a new preference with the given properties.
     * 
     * @param user the user that owns this preference
     * @param componentId the component id given the preference
     * @param key the preference key
     * @param value the preference value
     */
    public Preference(User user, String componentId, String key, String value) {
        this.user = user;
        this.componentId = componentId;
        this.key = key;
        this.value = value;
    }

    public long getJpaId() {
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    public String getComponentId() {
        return pcGetcomponentId(this);
    }

    public String getKey() {
        return pcGetkey(this);
    }

    public String getValue() {
        return pcGetvalue(this);
    }

    public void setValue(String value) {
        pcSetvalue(this, value);
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return pcGetcomponentId(this).hashCode() + pcGetkey(this).hashCode();
    }

    /**
     * @see Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Preference)) {
            return false;
        }
        Preference p = (Preference) o;
        return pcGetcomponentId(this).equals(p.getComponentId()) && pcGetkey(this).equals(p.getKey());
    }

    //<editor-fold defaultstate="collapsed" desc="Open JPA Enhanced Private Methods">
// -- DO NOT EDIT below this line, ignore this code
    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    public Preference() {
    }

    // classes resolved lazily by loadClass
    static Class stringClass;
    static Class userClass;
    static Class preferenceClass;
    private static int pcInheritedFieldCount = 0;
    private static String[] pcFieldNames = new String[]{"componentId", "jpaId", "jpaVersion", "key", "user", "value"};
    private static Class[] pcFieldTypes = new Class[]{(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), Long.TYPE, Integer.TYPE, (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), (userClass != null) ? userClass : (userClass = loadClass("com.elronor.cachet.administration.User")), (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String"))};
    private static byte[] pcFieldFlags = new byte[]{26, 26, 21, 26, 21, 26};
    private static Class pcPCSuperclass = null;

    static {
        PCRegistry.register((preferenceClass != null) ? preferenceClass : (preferenceClass = loadClass("com.elronor.cachet.administration.Preference")),
                pcFieldNames,
                pcFieldTypes,
                pcFieldFlags,
                pcPCSuperclass,
                "Preference",
                new Preference());
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields() {
        this.componentId = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.key = null;
        this.user = null;
        this.value = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        Preference result = new Preference();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        Preference result = new Preference();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 6;
    }

    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;

    @Override
    public void pcReplaceField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0:
                this.componentId = this.pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                return;
            case 1:
                this.jpaId = this.pcStateManager.replaceLongField(this, index + pcInheritedFieldCount);
                return;
            case 2:
                this.jpaVersion = this.pcStateManager.replaceIntField(this, index + pcInheritedFieldCount);
                this.pcVersionInit = true;
                return;
            case 3:
                this.key = this.pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                return;
            case 4:
                this.user = (User) this.pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount);
                return;
            case 5:
                this.value = this.pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0:
                this.pcStateManager.providedStringField(this, index + pcInheritedFieldCount, this.componentId);
                return;
            case 1:
                this.pcStateManager.providedLongField(this, index + pcInheritedFieldCount, this.jpaId);
                return;
            case 2:
                this.pcStateManager.providedIntField(this, index + pcInheritedFieldCount, this.jpaVersion);
                return;
            case 3:
                this.pcStateManager.providedStringField(this, index + pcInheritedFieldCount, this.key);
                return;
            case 4:
                this.pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, this.user);
                return;
            case 5:
                this.pcStateManager.providedStringField(this, index + pcInheritedFieldCount, this.value);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    protected void pcCopyField(Preference s, int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0:
                this.componentId = s.componentId;
                return;
            case 1:
                this.jpaId = s.jpaId;
                return;
            case 2:
                this.jpaVersion = s.jpaVersion;
                return;
            case 3:
                this.key = s.key;
                return;
            case 4:
                this.user = s.user;
                return;
            case 5:
                this.value = s.value;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object obj, int[] fields) {
        Preference s = (Preference) obj;
        if (s.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(s, fields[i]);
        }
    }

    @Override
    public Object pcGetGenericContext() {
        return (this.pcStateManager == null) ? null : this.pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        return (this.pcStateManager == null) ? null : this.pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        return (this.pcStateManager == null) ? false : this.pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        StateManager sm = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    @Override
    public boolean pcIsNew() {
        return (this.pcStateManager == null) ? false : this.pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent() {
        return (this.pcStateManager == null) ? false : this.pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional() {
        return (this.pcStateManager == null) ? false : this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return (this.pcStateManager == null) ? false : this.pcStateManager.serializing();
    }

    @Override
    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null) {
            return;
        }
        this.pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    @Override
    public Object pcGetVersion() {
        return (this.pcStateManager == null) ? new Integer(this.jpaVersion)
                : this.pcStateManager.getVersion();
    }

    @Override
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

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        LongId oid = (LongId) objectId;
        consumer.storeLongField(1 + pcInheritedFieldCount, oid.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        this.jpaId = ((LongId) objectId).getId();
    }

    public Object pcNewObjectIdInstance(Object key) {
        return new LongId((preferenceClass != null) ? preferenceClass : (preferenceClass = loadClass("com.elronor.cachet.administration.Preference")), (String) key);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId((preferenceClass != null) ? preferenceClass : (preferenceClass = loadClass("com.elronor.cachet.administration.Preference")), this.jpaId);
    }

    private final static String pcGetcomponentId(Preference inst) {
        if (inst.pcStateManager == null) {
            return inst.componentId;
        }
        inst.pcStateManager.accessingField(0 + pcInheritedFieldCount);
        return inst.componentId;
    }

    private final static void pcSetcomponentId(Preference inst, String val) {
        if (inst.pcStateManager == null) {
            inst.componentId = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, 0 + pcInheritedFieldCount, inst.componentId, val, 0);
    }

    private final static long pcGetjpaId(Preference inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaId;
        }
        inst.pcStateManager.accessingField(1 + pcInheritedFieldCount);
        return inst.jpaId;
    }

    private final static void pcSetjpaId(Preference inst, long val) {
        if (inst.pcStateManager == null) {
            inst.jpaId = val;
            return;
        }
        inst.pcStateManager.settingLongField(inst, 1 + pcInheritedFieldCount, inst.jpaId, val, 0);
    }

    private final static int pcGetjpaVersion(Preference inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaVersion;
        }
        inst.pcStateManager.accessingField(2 + pcInheritedFieldCount);
        return inst.jpaVersion;
    }

    private final static void pcSetjpaVersion(Preference inst, int val) {
        if (inst.pcStateManager == null) {
            inst.jpaVersion = val;
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField(inst, 2 + pcInheritedFieldCount, inst.jpaVersion, val, 0);
    }

    private final static String pcGetkey(Preference inst) {
        if (inst.pcStateManager == null) {
            return inst.key;
        }
        inst.pcStateManager.accessingField(3 + pcInheritedFieldCount);
        return inst.key;
    }

    private final static void pcSetkey(Preference inst, String val) {
        if (inst.pcStateManager == null) {
            inst.key = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, 3 + pcInheritedFieldCount, inst.key, val, 0);
    }

    private final static User pcGetuser(Preference inst) {
        if (inst.pcStateManager == null) {
            return inst.user;
        }
        inst.pcStateManager.accessingField(4 + pcInheritedFieldCount);
        return inst.user;
    }

    private final static void pcSetuser(Preference inst, User val) {
        if (inst.pcStateManager == null) {
            inst.user = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, 4 + pcInheritedFieldCount, inst.user, val, 0);
    }

    private final static String pcGetvalue(Preference inst) {
        if (inst.pcStateManager == null) {
            return inst.value;
        }
        inst.pcStateManager.accessingField(5 + pcInheritedFieldCount);
        return inst.value;
    }

    private final static void pcSetvalue(Preference inst, String val) {
        if (inst.pcStateManager == null) {
            inst.value = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, 5 + pcInheritedFieldCount, inst.value, val, 0);
    }

    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else if (pcGetDetachedState() != null
                && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;

        } else if (this.jpaVersion != 0) {

            return Boolean.TRUE;

        } else if (this.pcVersionInit) {

            return Boolean.TRUE;

        }

        return null;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }
    private transient Object pcDetachedState;
    // -- DO NOT EDIT until this line
    //</editor-fold>

}
