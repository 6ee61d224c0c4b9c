package com.elronor.alerts.tasks;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.persistence.PersistentCollection;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * A task for users, created by the task alert action: a title, type, priority and state, the
 * notes written by the alert's formatter, the users it is assigned to, and what created it (for
 * an alert, "AlertDefinitionId" and the definition's id). TaskManager stores, finds and removes
 * tasks.
 */
@Entity
@Table(name = "alertsTasks")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Task extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "Created")
    private Date created;

    @Column(name = "CreatorType")
    private String creatorType;

    @Column(name = "CreatorValue")
    private String creatorValue;

    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Lob
    @Column(name = "Notes")
    private String notes;

    @Externalizer("com.elronor.alerts.tasks.Priority.toString")
    @Factory("com.elronor.alerts.tasks.Priority.fromString")
    @Persistent
    @Column(name = "Priority")
    private Priority priority;

    @Externalizer("com.elronor.alerts.tasks.TaskState.toString")
    @Factory("com.elronor.alerts.tasks.TaskState.fromString")
    @Persistent
    @Column(name = "State")
    private TaskState state;

    @Column(name = "Title")
    private String title;

    @Column(name = "Type")
    private String type;

    @PersistentCollection
    @Externalizer("com.elronor.alerts.PersistenceUtil.StringCollectionExternalizer")
    @Factory("com.elronor.alerts.PersistenceUtil.StringCollectionFactory")
    @Column(name = "UserIds")
    private Collection<String> userIds;

    /**
     * A new task in state New with Normal priority, created now.
     *
     * @param title the title of the task
     * @param creatorType what kind of thing created the task, e.g. "AlertDefinitionId"
     * @param creatorValue which one created it, e.g. the alert definition's id
     */
    public Task(String title, String creatorType, String creatorValue) {
        this.title = title;
        this.creatorType = creatorType;
        this.creatorValue = creatorValue;
        this.created = new Date();
        this.state = TaskState.New;
        this.priority = Priority.Normal;
        this.userIds = new ArrayList<String>();
    }

    /**
     * Constructor used by the persistence layer.
     */
    public Task() {
    }

    public long getJpaId() {
        return pcGetjpaId(this);
    }

    public void setPriority(Priority priority) {
        pcSetpriority(this, priority);
    }

    public void setType(String type) {
        pcSettype(this, type);
    }

    public void setNotes(String notes) {
        pcSetnotes(this, notes);
    }

    /**
     * Assigns the task to one more user. The collection is replaced, so that the change is
     * recorded.
     */
    public void addUserId(String userId) {
        Collection<String> current = pcGetuserIds(this);
        Collection<String> ids = (current == null) ? new ArrayList<String>() : new ArrayList<String>(current);
        ids.add(userId);
        pcSetuserIds(this, ids);
    }

    private static int pcInheritedFieldCount;
    protected transient StateManager pcStateManager;

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static Class lookupClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    protected void pcClearFields() {
        created = null;
        creatorType = null;
        creatorValue = null;
        jpaId = 0L;
        jpaVersion = 0;
        notes = null;
        priority = null;
        state = null;
        title = null;
        type = null;
        userIds = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        Task task = new Task();
        if (clear) {
            task.pcClearFields();
        }
        task.pcStateManager = sm;
        task.pcCopyKeyFieldsFromObjectId(oid);
        return task;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        Task task = new Task();
        if (clear) {
            task.pcClearFields();
        }
        task.pcStateManager = sm;
        return task;
    }

    static Class taskClass;

    private static final String[] pcFieldNames = new String[]{ "created", "creatorType", "creatorValue", "jpaId", "jpaVersion", "notes", "priority", "state", "title", "type", "userIds" };
    private static final Class[] pcFieldTypes = new Class[]{ lookupClass("java.util.Date"), lookupClass("java.lang.String"), lookupClass("java.lang.String"), Long.TYPE, Integer.TYPE, lookupClass("java.lang.String"), lookupClass("com.elronor.alerts.tasks.Priority"), lookupClass("com.elronor.alerts.tasks.TaskState"), lookupClass("java.lang.String"), lookupClass("java.lang.String"), lookupClass("java.util.Collection") };
    private static final byte[] pcFieldFlags = new byte[]{ 26, 26, 26, 26, 26, 26, 10, 10, 26, 26, 10 };

    private static Class pcPCSuperclass;

    static {
        PCRegistry.register((Task.taskClass != null) ? Task.taskClass : (Task.taskClass = lookupClass("com.elronor.alerts.tasks.Task")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Task", new Task());
    }

    protected static int pcGetManagedFieldCount() {
        return 11;
    }

    public void pcReplaceField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0:
                created = (Date) pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount);
                return;
            case 1:
                creatorType = (String) pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                return;
            case 2:
                creatorValue = (String) pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                return;
            case 3:
                jpaId = pcStateManager.replaceLongField(this, index + pcInheritedFieldCount);
                return;
            case 4:
                jpaVersion = pcStateManager.replaceIntField(this, index + pcInheritedFieldCount);
                return;
            case 5:
                notes = (String) pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                return;
            case 6:
                priority = (Priority) pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount);
                return;
            case 7:
                state = (TaskState) pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount);
                return;
            case 8:
                title = (String) pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                return;
            case 9:
                type = (String) pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                return;
            case 10:
                userIds = (Collection<String>) pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    public void pcProvideField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, created);
                return;
            case 1:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount, creatorType);
                return;
            case 2:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount, creatorValue);
                return;
            case 3:
                pcStateManager.providedLongField(this, index + pcInheritedFieldCount, jpaId);
                return;
            case 4:
                pcStateManager.providedIntField(this, index + pcInheritedFieldCount, jpaVersion);
                return;
            case 5:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount, notes);
                return;
            case 6:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, priority);
                return;
            case 7:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, state);
                return;
            case 8:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount, title);
                return;
            case 9:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount, type);
                return;
            case 10:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, userIds);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    protected void pcCopyField(Task instance, int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0:
                created = instance.created;
                return;
            case 1:
                creatorType = instance.creatorType;
                return;
            case 2:
                creatorValue = instance.creatorValue;
                return;
            case 3:
                jpaId = instance.jpaId;
                return;
            case 4:
                jpaVersion = instance.jpaVersion;
                return;
            case 5:
                notes = instance.notes;
                return;
            case 6:
                priority = instance.priority;
                return;
            case 7:
                state = instance.state;
                return;
            case 8:
                title = instance.title;
                return;
            case 9:
                type = instance.type;
                return;
            case 10:
                userIds = instance.userIds;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object o, int[] indices) {
        Task instance = (Task) o;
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

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        StateManager localSM = pcStateManager;
        RedefinitionHelper.dirtyCheck(localSM);
        return localSM.isDirty();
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

    public void pcDirty(String fieldName) {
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

    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    /**
     * Index 3 is jpaId, the only key field.
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        LongId o = (LongId) oid;
        fc.storeLongField(pcInheritedFieldCount + 3, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId) oid;
        jpaId = o.getId();
    }

    public Object pcNewObjectIdInstance(Object o) {
        return new LongId((Task.taskClass != null) ? Task.taskClass : (Task.taskClass = lookupClass("com.elronor.alerts.tasks.Task")), (String) o);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId((Task.taskClass != null) ? Task.taskClass : (Task.taskClass = lookupClass("com.elronor.alerts.tasks.Task")), jpaId);
    }

    private static final long pcGetjpaId(Task instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return instance.jpaId;
    }

    private static final void pcSetnotes(Task instance, String newValue) {
        if (instance.pcStateManager == null) {
            instance.notes = newValue;
            return;
        }
        instance.pcStateManager.settingStringField(instance, 5 + pcInheritedFieldCount, instance.notes, newValue, 0);
    }

    private static final void pcSetpriority(Task instance, Priority newValue) {
        if (instance.pcStateManager == null) {
            instance.priority = newValue;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, 6 + pcInheritedFieldCount, instance.priority, newValue, 0);
    }

    private static final void pcSettype(Task instance, String newValue) {
        if (instance.pcStateManager == null) {
            instance.type = newValue;
            return;
        }
        instance.pcStateManager.settingStringField(instance, 9 + pcInheritedFieldCount, instance.type, newValue, 0);
    }

    private static final Collection<String> pcGetuserIds(Task instance) {
        if (instance.pcStateManager == null) {
            return instance.userIds;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return instance.userIds;
    }

    private static final void pcSetuserIds(Task instance, Collection<String> newValue) {
        if (instance.pcStateManager == null) {
            instance.userIds = newValue;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, 10 + pcInheritedFieldCount, instance.userIds, newValue, 0);
    }

    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        } else if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
            return Boolean.TRUE;
        } else if (jpaId != 0) {
            return Boolean.TRUE;
        }
        return null;
    }

    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    @SuppressWarnings("unchecked")
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        created = (Date) in.readObject();
        creatorType = (String) in.readObject();
        creatorValue = (String) in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        notes = (String) in.readObject();
        priority = (Priority) in.readObject();
        state = (TaskState) in.readObject();
        title = (String) in.readObject();
        type = (String) in.readObject();
        userIds = (Collection<String>) in.readObject();
    }

    protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
    }

    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(created);
        out.writeObject(creatorType);
        out.writeObject(creatorValue);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(notes);
        out.writeObject(priority);
        out.writeObject(state);
        out.writeObject(title);
        out.writeObject(type);
        out.writeObject(userIds);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
    }
}
