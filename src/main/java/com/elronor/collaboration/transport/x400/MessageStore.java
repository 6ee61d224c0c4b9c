/*
 * Stores the settings of one X.400 message store as a JPA entity: size and fetch limits, minimum
 * transfer speed, transport class, notification time and an owned logging configuration. It
 * implements OpenJPA's PersistenceCapable contract directly. Public getters and setters go through
 * static pcGet/pcSet helpers. While a StateManager is attached, these helpers report each read and
 * write to it; otherwise they touch the field directly. A fixed field index (0 to 7, plus the
 * inherited count) ties the accessors, the replace/provide/copy switches, the registered
 * name/type/flag arrays and the externalized field order together, so reordering one of them means
 * reordering all of them.
 */
package com.elronor.collaboration.transport.x400;

import com.elronor.lang.Copyable;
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
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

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
 * Information about a x400 message store.
 */
@Entity
@Table(name = "X400MessageStores")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageStore extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable {
    // Primary key, filled in by the provider on persist; managed field index 0, and the value
    // wrapped in the LongId object id.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version at managed index 1; a nonzero value also makes pcIsDetached answer
    // TRUE when no state manager is attached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    /**
     * The maximum size of the message being sent or received
     */
    @Column(name = "MaxMessageSize")
    protected long maxMessageSize = 5000000;

    /**
     * The maximum number of messages to fetch from a message store. Defaults to 200.
     */
    @Column(name = "MessageFetchLimit")
    protected int messageFetchLimit = 200;

    /**
     * The minimum transfer speed for this message store.
     */
    @Column(name = "MsMinTransferSpeed")
    protected long msMinTransferSpeed;

    /**
     * The transport message class associated with this store
     */
    @Column(name = "TransportClass")
    protected int transportClass = -1;

    /**
     * The time to keep sending notifications.
     */
    @Column(name = "TimeToKeepSendingNotifications")
    protected int timeToKeepSendingNotifications;

    /**
     * The logging configuration of this store.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "LoggingOID", nullable = false)
    @Dependent(true)
    protected X400Logging loggingConfiguration = new X400Logging();

    /**
     * Default constructor.
     */
    public MessageStore() {
    }

    // Read-only from the public API: jpaId is written only by the state manager, by
    // pcCopyKeyFieldsFromObjectId or by readExternal.
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    // The new instance starts with the constructor defaults, including its own new X400Logging,
    // and then copyInto overwrites the settings; id and version are not copied, so the copy starts
    // with jpaId 0.
    @Override
    public Object copy() {
        MessageStore theCopy = new MessageStore();
        copyInto(theCopy);
        return theCopy;
    }

    /* (non-Javadoc)
     * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
     */
    @Override
    public void copyInto(Object theObject) {
        // A null target is ignored without error.
        if(theObject == null) {
            return;
        }

        // Any target that is not a MessageStore throws ClassCastException here, before anything is
        // copied.
        MessageStore theCopy = (MessageStore) theObject;
        // Values are written through the pcSet helpers, so if the target is managed its state
        // manager sees every change.
        pcSetmaxMessageSize(theCopy, pcGetmaxMessageSize(this));
        pcSetmessageFetchLimit(theCopy, pcGetmessageFetchLimit(this));
        pcSetmsMinTransferSpeed(theCopy, pcGetmsMinTransferSpeed(this));
        pcSettransportClass(theCopy, pcGettransportClass(this));
        pcSettimeToKeepSendingNotifications(theCopy, pcGettimeToKeepSendingNotifications(this));
        // The target receives the result of the logging configuration's copy() rather than the
        // same reference; when the source has none, the target keeps whatever logging
        // configuration it already had.
        if(pcGetloggingConfiguration(this) != null) {
            pcSetloggingConfiguration(theCopy, (X400Logging) pcGetloggingConfiguration(this).copy());
        }
    }

    /**
     * Gets the max message size.
     * 
     * @return Returns the maxMessageSize.
     */
    public long getMaxMessageSize() {
        return pcGetmaxMessageSize(this);
    }

    /**
     * Sets the max message size.
     * 
     * @param maxMessageSize The maxMessageSize to set.
     */
    public void setMaxMessageSize(long maxMessageSize) {
        // Any long is accepted, including zero and negatives; no range is checked here or in the
        // other setters.
        pcSetmaxMessageSize(this, maxMessageSize);
    }

    /**
     * Gets the message fetch limit.
     * 
     * @return Returns the messageFetchLimit.
     */
    public int getMessageFetchLimit() {
        return pcGetmessageFetchLimit(this);
    }

    /**
     * Sets the message fetch limit.
     * 
     * @param messageFetchLimit The messageFetchLimit to set.
     */
    public void setMessageFetchLimit(int messageFetchLimit) {
        pcSetmessageFetchLimit(this, messageFetchLimit);
    }

    /**
     * Gets the ms min transfer speed.
     * 
     * @return Returns the msMinTransferSpeed.
     */
    public long getMsMinTransferSpeed() {
        return pcGetmsMinTransferSpeed(this);
    }

    /**
     * Sets the ms min transfer speed.
     * 
     * @param msMinTransferSpeed The msMinTransferSpeed to set.
     */
    public void setMsMinTransferSpeed(long msMinTransferSpeed) {
        pcSetmsMinTransferSpeed(this, msMinTransferSpeed);
    }

    /**
     * Gets the transport class.
     * 
     * @return Returns the transportClass.
     */
    public int getTransportClass() {
        return pcGettransportClass(this);
    }

    /**
     * Sets the transport class.
     * 
     * @param transportClass The transportClass to set.
     */
    public void setTransportClass(int transportClass) {
        pcSettransportClass(this, transportClass);
    }

    /**
     * Gets the time to keep sending notifications.
     * 
     * @return Returns the timeToKeepSendingNotifications.
     */
    public int getTimeToKeepSendingNotifications() {
        return pcGettimeToKeepSendingNotifications(this);
    }

    /**
     * Sets the time to keep sending notifications.
     * 
     * @param timeToKeepSendingNotifications The timeToKeepSendingNotifications to set.
     */
    public void setTimeToKeepSendingNotifications(int timeToKeepSendingNotifications) {
        pcSettimeToKeepSendingNotifications(this, timeToKeepSendingNotifications);
    }

    /**
     * Gets the logging configuration.
     * 
     * @return Returns the loggingConfiguration.
     */
    public X400Logging getLoggingConfiguration() {
        // With a state manager attached, the accessingField call inside the helper lets the
        // manager load this lazily fetched one-to-one before the field is returned.
        return pcGetloggingConfiguration(this);
    }

    /**
     * Sets the logging configuration.
     * 
     * @param loggingConfiguration The loggingConfiguration to set.
     */
    public void setLoggingConfiguration(X400Logging loggingConfiguration) {
        // Null is accepted here even though the join column is declared not nullable.
        pcSetloggingConfiguration(this, loggingConfiguration);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality covers the six settings fields only; jpaId and jpaVersion are ignored, so two
        // different rows with the same settings are equal.
        if(this == obj) {
            return true;
        }
        // Also returns false for null, because instanceof is false for null.
        if(!(obj instanceof MessageStore)) {
            return false;
        }
        MessageStore other = (MessageStore) obj;
        if(pcGetmaxMessageSize(this) != pcGetmaxMessageSize(other)) {
            return false;
        }
        if(pcGetmessageFetchLimit(this) != pcGetmessageFetchLimit(other)) {
            return false;
        }
        if(pcGetmsMinTransferSpeed(this) != pcGetmsMinTransferSpeed(other)) {
            return false;
        }
        if(pcGettimeToKeepSendingNotifications(this) != pcGettimeToKeepSendingNotifications(other)) {
            return false;
        }
        if(pcGettransportClass(this) != pcGettransportClass(other)) {
            return false;
        }
        // Null-safe comparison: the configurations match when both are null or when this side's
        // equals accepts the other.
        if(pcGetloggingConfiguration(this) != null ? !pcGetloggingConfiguration(this).equals(pcGetloggingConfiguration(other)) : pcGetloggingConfiguration(other) != null) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int result;
        // Folds the 64-bit value into 32 bits by XOR-ing its high and low halves; for the default
        // 5000000 the high half is zero, so the result is 5000000.
        result = (int) (pcGetmaxMessageSize(this) ^ (pcGetmaxMessageSize(this) >>> 32));
        // Each further field is mixed in with the 31 multiplier, using the same six fields as
        // equals, so equal objects get equal hashes.
        result = 31 * result + pcGetmessageFetchLimit(this);
        result = 31 * result + (int) (pcGetmsMinTransferSpeed(this) ^ (pcGetmsMinTransferSpeed(this) >>> 32));
        result = 31 * result + pcGettransportClass(this);
        result = 31 * result + pcGettimeToKeepSendingNotifications(this);
        result = 31 * result + (pcGetloggingConfiguration(this) != null ? pcGetloggingConfiguration(this).hashCode() : 0);
        return result;
    }

    // OpenJPA enhancement: managed field access, state handling and serialization.

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Turns the checked ClassNotFoundException into an Error, so it can be called from field and
    // static initializers, which cannot throw checked exceptions.
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets all eight managed fields to Java zero values: logging becomes null and transportClass
    // becomes 0 rather than its declared -1, so only values the state manager later loads remain.
    protected void pcClearFields() {

        /** 0 */ jpaId = 0L;
        /** 1 */ jpaVersion = 0;
        /** 2 */ loggingConfiguration = null;
        /** 3 */ maxMessageSize = 0L;
        /** 4 */ messageFetchLimit = 0;
        /** 5 */ msMinTransferSpeed = 0L;
        /** 6 */ timeToKeepSendingNotifications = 0;
        /** 7 */ transportClass = 0;
    }

    // With clear set, the constructor defaults are wiped so only values loaded by the state manager
    // remain. The manager is assigned directly because the new instance has none to hand over to.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
        MessageStore newObj = new MessageStore();
        if (clear) {
            newObj.pcClearFields();
        }
        newObj.pcStateManager = stateManager;
        // The object id must be a LongId, or a ClassCastException is thrown; its value becomes
        // jpaId.
        newObj.pcCopyKeyFieldsFromObjectId(oid);
        return newObj;
    }

    // Variant without an object id: jpaId stays 0 after clearing, or keeps its constructor value
    // when clear is false.
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
        MessageStore newObj = new MessageStore();
        if (clear) {
            newObj.pcClearFields();
        }
        newObj.pcStateManager = stateManager;
        return newObj;
    }

    // Must equal the number of switch cases below and the length of pcFieldNames, pcFieldTypes and
    // pcFieldFlags.
    protected static int pcGetManagedFieldCount() {
        return 8;
    }

    @Override
    public void pcReplaceField(int field) {
        // Absolute field numbers are offset by the inherited count; this class never assigns that
        // count, so it stays 0 and absolute number 3 is local index 3 (maxMessageSize). A negative
        // local index throws.
        int i = field - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
            case 0 : {
                this.jpaId = pcStateManager.replaceLongField(this, field);
                return;
            }
            case 1 : {
                this.jpaVersion = pcStateManager.replaceIntField(this, field);
                // Marks the version as loaded; pcIsDetached later treats this flag as evidence of
                // a detached instance.
                pcVersionInit = true;
                return;
            }
            case 2 : {
                this.loggingConfiguration = (X400Logging) pcStateManager.replaceObjectField(this, field);
                return;
            }
            case 3 : {
                this.maxMessageSize = pcStateManager.replaceLongField(this, field);
                return;
            }
            case 4 : {
                this.messageFetchLimit = pcStateManager.replaceIntField(this, field);
                return;
            }
            case 5 : {
                this.msMinTransferSpeed = pcStateManager.replaceLongField(this, field);
                return;
            }
            case 6 : {
                this.timeToKeepSendingNotifications = pcStateManager.replaceIntField(this, field);
                return;
            }
            case 7 : {
                this.transportClass = pcStateManager.replaceIntField(this, field);
                return;
            }
            // Indices above 7 do not belong to this class and are rejected.
            default : {
                throw new IllegalArgumentException();
            }
        }

    }

    @Override
    public void pcReplaceFields(int[] fields) {
        // Fields are replaced in array order, so an invalid index throws after the earlier entries
        // have already been replaced.
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField(int field) {
        // Hands the raw field value to the state manager, reading fields directly without the
        // accessingField notification the pcGet helpers send.
        int i = field - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
            case 0 : {
                pcStateManager.providedLongField(this, field, this.jpaId);
                return;
            }
            case 1 : {
                pcStateManager.providedIntField(this, field, this.jpaVersion);
                return;
            }
            case 2 : {
                pcStateManager.providedObjectField(this, field, this.loggingConfiguration);
                return;
            }
            case 3 : {
                pcStateManager.providedLongField(this, field, this.maxMessageSize);
                return;
            }
            case 4 : {
                pcStateManager.providedIntField(this, field, this.messageFetchLimit);
                return;
            }
            case 5 : {
                pcStateManager.providedLongField(this, field, this.msMinTransferSpeed);
                return;
            }
            case 6 : {
                pcStateManager.providedIntField(this, field, this.timeToKeepSendingNotifications);
                return;
            }
            case 7 : {
                pcStateManager.providedIntField(this, field, this.transportClass);
                return;
            }
            default : {
                throw new IllegalArgumentException();
            }
        }

    }

    @Override
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    // A raw, shallow copy of one field: the logging reference itself is shared, unlike in
    // copyInto, which copies the configuration.
    protected void pcCopyField(MessageStore that, int field) {

        int i = field - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
            case 0 : {
                this.jpaId = that.jpaId;
                return;
            }
            case 1 : {
                this.jpaVersion = that.jpaVersion;
                return;
            }
            case 2 : {
                this.loggingConfiguration = that.loggingConfiguration;
                return;
            }
            case 3 : {
                this.maxMessageSize = that.maxMessageSize;
                return;
            }
            case 4 : {
                this.messageFetchLimit = that.messageFetchLimit;
                return;
            }
            case 5 : {
                this.msMinTransferSpeed = that.msMinTransferSpeed;
                return;
            }
            case 6 : {
                this.timeToKeepSendingNotifications = that.timeToKeepSendingNotifications;
                return;
            }
            case 7 : {
                this.transportClass = that.transportClass;
                return;
            }
            default : {
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public void pcCopyFields(Object that, int[] fields) {
        // Both instances must share one state manager, and it must be non-null; two unmanaged
        // instances pass the first check and then fail with IllegalStateException.
        if (((MessageStore) that).pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField((MessageStore) that, fields[i]);
        }
    }

    @Override
    public Object pcGetGenericContext() {
        // Unmanaged instances have no context and return null.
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

    @Override
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        StateManager stateManager = this.pcStateManager;
        // The helper's dirty check runs on the manager before isDirty is asked.
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    @Override
    public boolean pcIsNew() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }

    @Override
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

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    @Override
    public Object pcGetVersion() {
        if (this.pcStateManager == null) {
            // Without a manager the version comes straight from the field, boxed as an Integer.
            return Integer.valueOf(jpaVersion);
        }
        return this.pcStateManager.getVersion();
    }

    // Synchronized so concurrent replacements are serialized; an existing manager chooses its own
    // successor, and only an unmanaged instance takes the argument directly.
    public synchronized void pcReplaceStateManager(StateManager stateManager)
            throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
            return;
        }
        this.pcStateManager = stateManager;
    }


    // Copying key fields into an object id is not supported and always throws; ids are built by
    // pcNewObjectIdInstance instead.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException();
    }


    @Override
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }


    // Stores the id through the consumer at jpaId's absolute index; the object id must be a
    // LongId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        LongId o = (LongId) oid;
        fc.storeLongField(0 + pcInheritedFieldCount, o.getId());
    }


    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        this.jpaId = ((LongId) oid).getId();
    }


    @Override
    public Object pcNewObjectIdInstance(Object oid) {
        // The argument is cast to String and parsed into a LongId, so any other type throws
        // ClassCastException; the class object is looked up once and cached in messageStoreClass.
        return new LongId((messageStoreClass != null ? messageStoreClass
            : (messageStoreClass = loadClass("com.elronor.collaboration.transport.x400.MessageStore"))), ((String) oid));
    }


    // Built from the current jpaId, which is 0 until the provider assigns an id.
    public Object pcNewObjectIdInstance() {
        return new LongId((messageStoreClass != null ? messageStoreClass
            : (messageStoreClass = loadClass("com.elronor.collaboration.transport.x400.MessageStore"))), this.jpaId);
    }

    // Read pattern shared by all pcGet helpers: with no manager the field is returned directly;
    // otherwise accessingField is called first so the manager can load the field, and then the
    // field is returned.
    private final static long pcGetjpaId(MessageStore obj) {
        if (obj.pcStateManager == null) {
            return obj.jpaId;
        }
        int fieldNum = 0 + pcInheritedFieldCount;
        obj.pcStateManager.accessingField(fieldNum);
        return obj.jpaId;
    }

    // Write pattern shared by all pcSet helpers: with no manager the field is assigned here;
    // otherwise the old and new values go to the manager and this method does not assign the field
    // itself.
    private final static void pcSetjpaId(MessageStore obj, long value) {
        if (obj.pcStateManager == null) {
            obj.jpaId = value;
            return;
        }
        obj.pcStateManager.settingLongField(obj, 0 + pcInheritedFieldCount,
            obj.jpaId, value, 0);
    }

    private final static int pcGetjpaVersion(MessageStore obj) {
        if (obj.pcStateManager == null) {
            return obj.jpaVersion;
        }
        int fieldNum = 1 + pcInheritedFieldCount;
        obj.pcStateManager.accessingField(fieldNum);
        return obj.jpaVersion;
    }

    // Unmanaged writes also set pcVersionInit, matching what pcReplaceField does for index 1.
    private final static void pcSetjpaVersion(MessageStore obj, int value) {
        if (obj.pcStateManager == null) {
            obj.jpaVersion = value;
            obj.pcVersionInit = true;
            return;
        }
        obj.pcStateManager.settingIntField(obj, 1 + pcInheritedFieldCount,
            obj.jpaVersion, value, 0);
    }

    // Protected and static so copyInto, equals and hashCode can read another instance's logging
    // configuration through the same managed path; index 2.
    protected final static X400Logging pcGetloggingConfiguration(MessageStore obj) {
        if (obj.pcStateManager == null) {
            return obj.loggingConfiguration;
        }
        int fieldNum = 2 + pcInheritedFieldCount;
        obj.pcStateManager.accessingField(fieldNum);
        return obj.loggingConfiguration;
    }

    protected final static void pcSetloggingConfiguration(MessageStore obj, X400Logging value) {
        if (obj.pcStateManager == null) {
            obj.loggingConfiguration = value;
            return;
        }
        obj.pcStateManager.settingObjectField(obj, 2 + pcInheritedFieldCount,
            obj.loggingConfiguration, value, 0);
    }

    // Index 3, the same position as maxMessageSize in pcFieldNames and the switch cases.
    protected final static long pcGetmaxMessageSize(MessageStore obj) {
        if (obj.pcStateManager == null) {
            return obj.maxMessageSize;
        }
        int fieldNum = 3 + pcInheritedFieldCount;
        obj.pcStateManager.accessingField(fieldNum);
        return obj.maxMessageSize;
    }

    protected final static void pcSetmaxMessageSize(MessageStore obj, long value) {
        if (obj.pcStateManager == null) {
            obj.maxMessageSize = value;
            return;
        }
        obj.pcStateManager.settingLongField(obj, 3 + pcInheritedFieldCount,
            obj.maxMessageSize, value, 0);
    }

    // Index 4.
    protected final static int pcGetmessageFetchLimit(MessageStore obj) {
        if (obj.pcStateManager == null) {
            return obj.messageFetchLimit;
        }
        int fieldNum = 4 + pcInheritedFieldCount;
        obj.pcStateManager.accessingField(fieldNum);
        return obj.messageFetchLimit;
    }

    protected final static void pcSetmessageFetchLimit(MessageStore obj, int value) {
        if (obj.pcStateManager == null) {
            obj.messageFetchLimit = value;
            return;
        }
        obj.pcStateManager.settingIntField(obj, 4 + pcInheritedFieldCount,
            obj.messageFetchLimit, value, 0);
    }

    // Index 5.
    protected final static long pcGetmsMinTransferSpeed(MessageStore obj) {
        if (obj.pcStateManager == null) {
            return obj.msMinTransferSpeed;
        }
        int fieldNum = 5 + pcInheritedFieldCount;
        obj.pcStateManager.accessingField(fieldNum);
        return obj.msMinTransferSpeed;
    }

    protected final static void pcSetmsMinTransferSpeed(MessageStore obj, long value) {
        if (obj.pcStateManager == null) {
            obj.msMinTransferSpeed = value;
            return;
        }
        obj.pcStateManager.settingLongField(obj, 5 + pcInheritedFieldCount,
            obj.msMinTransferSpeed, value, 0);
    }

    // Index 6.
    protected final static int pcGettimeToKeepSendingNotifications(MessageStore obj) {
        if (obj.pcStateManager == null) {
            return obj.timeToKeepSendingNotifications;
        }
        int fieldNum = 6 + pcInheritedFieldCount;
        obj.pcStateManager.accessingField(fieldNum);
        return obj.timeToKeepSendingNotifications;
    }

    protected final static void pcSettimeToKeepSendingNotifications(MessageStore obj, int value) {
        if (obj.pcStateManager == null) {
            obj.timeToKeepSendingNotifications = value;
            return;
        }
        obj.pcStateManager.settingIntField(obj, 6 + pcInheritedFieldCount,
            obj.timeToKeepSendingNotifications, value, 0);
    }

    // Index 7, the last managed field.
    protected final static int pcGettransportClass(MessageStore obj) {
        if (obj.pcStateManager == null) {
            return obj.transportClass;
        }
        int fieldNum = 7 + pcInheritedFieldCount;
        obj.pcStateManager.accessingField(fieldNum);
        return obj.transportClass;
    }

    protected final static void pcSettransportClass(MessageStore obj, int value) {
        if (obj.pcStateManager == null) {
            obj.transportClass = value;
            return;
        }
        obj.pcStateManager.settingIntField(obj, 7 + pcInheritedFieldCount,
            obj.transportClass, value, 0);
    }

    // Three-valued answer: a manager's answer wins; otherwise a detached state other than
    // DESERIALIZED means TRUE, then a nonzero version or a loaded version flag means TRUE, and
    // null means unknown. A fresh new MessageStore() has no manager, no detached state, version 0
    // and the flag false, so the result is null.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        if (pcGetDetachedState() != null) {
            if (pcGetDetachedState() == PersistenceCapable.DESERIALIZED) {
            } else {
                return Boolean.TRUE;
            }
        }
        // Reads the raw field, since there is no manager to notify at this point.
        if (jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }

    @Override
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    @Override
    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    // Must read in exactly the order writeExternal writes: the unmanaged hook, the detached state,
    // the state manager, then the eight fields in index order.
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        MessageStore o = this;

        o.pcReadUnmanaged(input);
        this.pcSetDetachedState(input.readObject());
        // On a freshly created instance pcStateManager is null, so the value read, which may
        // itself be null, is assigned directly.
        this.pcReplaceStateManager((StateManager) input.readObject());
        this.jpaId = input.readLong();
        this.jpaVersion = input.readInt();
        this.loggingConfiguration = (X400Logging) input.readObject();
        this.maxMessageSize = input.readLong();
        this.messageFetchLimit = input.readInt();
        this.msMinTransferSpeed = input.readLong();
        this.timeToKeepSendingNotifications = input.readInt();
        this.transportClass = input.readInt();
    }

    // Empty hook for extra unmanaged state; anything read here must be written by pcWriteUnmanaged
    // in the same order.
    protected void pcReadUnmanaged(ObjectInput input)
            throws IOException, ClassNotFoundException {
    }

    // When managed, writeDetached may write the whole object and return true, which ends the
    // method here.
    public void writeExternal(ObjectOutput output) throws IOException {
        MessageStore o = this;

        o.pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            // Unmanaged instances write the detached state and a null in place of the state
            // manager, so the two readObject calls in readExternal line up.
            output.writeObject(this.pcGetDetachedState());
            output.writeObject(null);
        }
        // Field order must stay identical to the reads in readExternal.
        output.writeLong(this.jpaId);
        output.writeInt(this.jpaVersion);
        output.writeObject(this.loggingConfiguration);
        output.writeLong(this.maxMessageSize);
        output.writeInt(this.messageFetchLimit);
        output.writeLong(this.msMinTransferSpeed);
        output.writeInt(this.timeToKeepSendingNotifications);
        output.writeInt(this.transportClass);
    }

    // Counterpart of pcReadUnmanaged; both must stay symmetric.
    protected void pcWriteUnmanaged(ObjectOutput output)
            throws IOException {
    }

    // Field names in managed-index order; position i must describe the field handled by case i in
    // every switch.
    private static String[] pcFieldNames = {
        "jpaId", "jpaVersion", "loggingConfiguration", "maxMessageSize", "messageFetchLimit", "msMinTransferSpeed", "timeToKeepSendingNotifications", "transportClass"
    };

    // Types parallel to pcFieldNames; the X400Logging class is resolved through loadClass and
    // cached on first use.
    private static Class[] pcFieldTypes = {
        Long.TYPE, Integer.TYPE, (MessageStore.x400LoggingClass != null ? MessageStore.x400LoggingClass
            : (MessageStore.x400LoggingClass = loadClass("com.elronor.collaboration.transport.x400.X400Logging"))), Long.TYPE, Integer.TYPE, Long.TYPE, Integer.TYPE, Integer.TYPE
    };

    // One flag per field, in the same index order as the names and types.
    private static byte[] pcFieldFlags = {
        26, 21, 21, 26, 26, 26, 26, 26
    };

    // Not assigned in this class, so null is what is registered as the persistent superclass.
    private static Class pcPCSuperclass;

    /**
     * The number of managed fields inherited from superclasses.
     */
    private static int pcInheritedFieldCount;

    /**
     * The pc version init.
     */
    protected transient boolean pcVersionInit;

    /**
     * The pc state manager.
     */
    protected transient StateManager pcStateManager;

    /**
     * Cached X400Logging class.
     */
    static Class x400LoggingClass;

    /**
     * Cached MessageStore class.
     */
    static Class messageStoreClass;

    static {
        // Static initializers run in textual order, so the field arrays above are already set when
        // this block registers them with PCRegistry. The registered prototype instance lets the
        // registry create new instances through pcNewInstance.
        PCRegistry.register(
            (messageStoreClass != null ? messageStoreClass
                : (messageStoreClass = loadClass("com.elronor.collaboration.transport.x400.MessageStore"))),
            pcFieldNames,
            pcFieldTypes,
            pcFieldFlags,
            pcPCSuperclass,
            "MessageStore",
            new MessageStore()
        );
    }


    // Detached-state marker read by pcIsDetached and carried explicitly through writeExternal and
    // readExternal.
    private transient Object pcDetachedState;


}
