/*
 * Persists one record per failed sign-in attempt (the related User, the attempted user id, a
 * reason, a timestamp and an encrypted password column) as a JPA entity that implements OpenJPA's
 * PersistenceCapable contract directly. Public getters and setters go through private static
 * pcGet/pcSet helpers. These read or write the field directly while no StateManager is attached,
 * and otherwise notify the StateManager so it can load fields on demand and track changes. The
 * StateManager moves values in and out through pcReplaceField and pcProvideField, which map a
 * field index to a field using the alphabetical order of pcFieldNames. The static block registers
 * the field metadata and a prototype instance with PCRegistry when the class loads.
 */
package com.elronor.cachet.administration;

import com.elronor.persistence.configuration.Encryptor;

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
 * This class is a historical record of a failed authentication attempt.
 * 
 */
@Entity
@Table(name = "FailedSessionHistory")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class FailedSessionHistory implements PersistenceCapable {
    // Used only by decryptPassword, to log decryption failures as warnings.
    private static Logger logger = Logger.getLogger(FailedSessionHistory.class);

    // Primary key assigned by the persistence provider on insert; pcNewObjectIdInstance wraps it
    // in a LongId, and pcCopyKeyFieldsFromObjectId writes it back from one.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version; a nonzero value also makes pcIsDetached answer TRUE when no
    // StateManager is attached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // Lazily fetched, so on a managed instance getUser goes through accessingField, which lets the
    // StateManager load it first; the PERSIST cascade means persisting this record also persists a
    // new User it points to.
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "userOID")
    private User user;

    // The constructor truncates this to 50 characters with checkLength.
    @Column(name = "failedUserId")
    private String failedUserId; // Length = 50

    // Holds an encrypted value; getFailedPassword decrypts it on read and returns null when it is
    // null or cannot be decrypted.
    @Column(name = "failedPassword")
    private String failedPassword;

    // Truncated to 255 characters by both the constructor and setReason.
    @Column(name = "reason")
    private String reason; // Length = 255

    // Time of the attempt; getTimestamp/setTimestamp and getAttemptTimestamp/setAttemptTimestamp
    // all read and write this one field.
    @Column(name = "attemptTimestamp")
    private long attemptTimestamp;

    /**
     * Constructor
     * 
     * @param user user
     * @param failedUserId failedUserId
     * @param failedPassword failedPassword
     * @param reason reason
     * @param attemptTimestamp attemptTimestamp
     */
    public FailedSessionHistory(User user, String failedUserId, String failedPassword, String reason,
            long attemptTimestamp) {
        // Fields are assigned directly because a freshly built instance has no StateManager yet,
        // so the pcSet helpers would only write the field anyway.
        this.user = user;
        // For example, a 60-character id keeps only its first 50 characters.
        this.failedUserId = checkLength(failedUserId, 50);
        this.failedPassword = null;
        this.reason = checkLength(reason, 255);

        this.attemptTimestamp = attemptTimestamp;

    }

    /**
     * @return the jpaId
     */
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    /**
     * @return the jpaVersion
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * @return the failedPassword
     */
    public String getFailedPassword() {
        // Reads the stored encrypted value through the tracked accessor, so a managed instance
        // loads it first, then decrypts it.
        return decryptPassword(pcGetfailedPassword(this));
    }

    // Returns null for null input and also when Encryptor.decryptString throws. The exception is
    // logged instead of reaching the caller, so a null result does not say which of the two cases
    // happened.
    private String decryptPassword(String encryptedPassword) {
        if (encryptedPassword != null) {
            try {
                return Encryptor.decryptString(encryptedPassword);
            } catch (Exception e) {
                logger.warn(e.toString(), e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @return the failedUserId
     */
    public String getFailedUserId() {
        return pcGetfailedUserId(this);
    }

    /**
     * @param failedUserId
     */
    public void setFailedUserId(String failedUserId) {
        pcSetfailedUserId(this, failedUserId);
    }

    /**
     * @return the attemptTimestamp
     */
    public long getAttemptTimestamp() {
        return pcGetattemptTimestamp(this);
    }

    /**
     * @param attemptTimestamp
     */
    public void setAttemptTimestamp(long attemptTimestamp) {
        pcSetattemptTimestamp(this, attemptTimestamp);
    }

    /**
     * @return the user
     */
    public User getUser() {
        return pcGetuser(this);
    }

    /**
     * @param user
     */
    public void setUser(User user) {
        pcSetuser(this, user);
    }

    /**
     * @return the reason
     */
    public String getReason() {
        return pcGetreason(this);
    }

    /**
     * @param reason
     */
    public void setReason(String reason) {
        // Truncation happens before the StateManager sees the value, so the tracked new value is
        // at most 255 characters.
        pcSetreason(this, checkLength(reason, 255));
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        // Same field and same tracking as getAttemptTimestamp.
        return pcGetattemptTimestamp(this);
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(long timestamp) {
        pcSetattemptTimestamp(this, timestamp);
    }

    // Returns the first len characters when s is longer, s itself otherwise, and null for null.
    // For example, len 255 and a 300-character reason keeps characters 0 to 254.
    private String checkLength(String s, int len) {
        if (s == null) {
            return null;
        }
        if (s.length() > len) {
            return s.substring(0, len);
        }
        return s;
    }

    // Set whenever the version field is assigned, by pcReplaceField case 4 or by pcSetjpaVersion
    // without a StateManager; pcIsDetached treats it as evidence the instance was loaded, even
    // when the version is 0.
    protected transient boolean pcVersionInit;
    // Non-null while the instance is managed; the pcGet/pcSet helpers test it to choose between
    // direct field access and StateManager notification.
    protected transient StateManager pcStateManager;
    // Kept exactly as given by pcSetDetachedState; pcIsDetached compares it with
    // PersistenceCapable.DESERIALIZED.
    private transient Object pcDetachedState;

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // No-argument constructor used for the prototype registered in the static block and by both
    // pcNewInstance methods.
    public FailedSessionHistory() {
    }

    // Left at its default 0, so each absolute field index equals the position in pcFieldNames; for
    // example, index 3 is jpaId.
    private static int pcInheritedFieldCount;
    // This order fixes every field index used by the replace, provide, copy and accessor methods;
    // reordering it without matching those switches would pair values with the wrong fields.
    private static String[] pcFieldNames = { "attemptTimestamp", "failedPassword", "failedUserId", "jpaId",
            "jpaVersion", "reason", "user" };
    // Types parallel to pcFieldNames, entry by entry; the String and User classes are resolved
    // once through class$ and cached in the static fields below.
    private static Class[] pcFieldTypes = { Long.TYPE,
            (FailedSessionHistory.class$Ljava$lang$String == null) ? (FailedSessionHistory.class$Ljava$lang$String = FailedSessionHistory
                    .class$("java.lang.String")) : FailedSessionHistory.class$Ljava$lang$String,
            (FailedSessionHistory.class$Ljava$lang$String == null) ? (FailedSessionHistory.class$Ljava$lang$String = FailedSessionHistory
                    .class$("java.lang.String")) : FailedSessionHistory.class$Ljava$lang$String,
            Long.TYPE, Integer.TYPE,
            (FailedSessionHistory.class$Ljava$lang$String == null) ? (FailedSessionHistory.class$Ljava$lang$String = FailedSessionHistory
                    .class$("java.lang.String")) : FailedSessionHistory.class$Ljava$lang$String,
            (FailedSessionHistory.class$Lcom$elronor$cachet$administration$User == null) ? (FailedSessionHistory.class$Lcom$elronor$cachet$administration$User = FailedSessionHistory
                    .class$("com.elronor.cachet.administration.User"))
                    : FailedSessionHistory.class$Lcom$elronor$cachet$administration$User };
    // Per-field flags parallel to pcFieldNames, handed unchanged to PCRegistry.
    private static byte[] pcFieldFlags = { 26, 26, 26, 26, 21, 26, 21 };
    // Left null, so the class is registered with no persistence-capable superclass.
    private static Class pcPCSuperclass;
    // Lazily filled class caches that keep class$ lookups to one per type.
    static Class class$Ljava$lang$String;
    static Class class$Lcom$elronor$cachet$administration$User;
    static Class class$Lcom$elronor$cachet$administration$FailedSessionHistory;

    static {
        // Runs at class load, so the metadata and a prototype are in PCRegistry before any
        // StateManager asks for this type.
        PCRegistry.register(
                (class$Lcom$elronor$cachet$administration$FailedSessionHistory == null) ? (class$Lcom$elronor$cachet$administration$FailedSessionHistory = class$("com.elronor.cachet.administration.FailedSessionHistory"))
                        : class$Lcom$elronor$cachet$administration$FailedSessionHistory,
                FailedSessionHistory.pcFieldNames, FailedSessionHistory.pcFieldTypes,
                FailedSessionHistory.pcFieldFlags, pcPCSuperclass, "FailedSessionHistory", new FailedSessionHistory());
    }

    // Resets all seven managed fields to Java defaults; pcVersionInit, the StateManager and the
    // detached state are left as they are.
    protected void pcClearFields() {
        this.attemptTimestamp = 0L;
        this.failedPassword = null;
        this.failedUserId = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.reason = null;
        this.user = null;
    }

    // Builds an instance bound to stateManager and loads jpaId from objectId, which must be a
    // LongId or the cast in pcCopyKeyFieldsFromObjectId fails.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        final FailedSessionHistory history = new FailedSessionHistory();
        if (clearFields) {
            history.pcClearFields();
        }
        history.pcStateManager = stateManager;
        history.pcCopyKeyFieldsFromObjectId(objectId);
        return history;
    }

    // Same as the other overload but leaves jpaId at its default.
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        final FailedSessionHistory history = new FailedSessionHistory();
        if (clearFields) {
            history.pcClearFields();
        }
        history.pcStateManager = stateManager;
        return history;
    }

    // Must equal the length of pcFieldNames and the number of cases in the index switches.
    protected static int pcGetManagedFieldCount() {
        return 7;
    }

    // Pulls one field's value from the StateManager into this instance. fieldIndex is absolute, so
    // subtracting pcInheritedFieldCount gives the local slot, and any slot outside 0 to 6 throws
    // IllegalArgumentException.
    public void pcReplaceField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0: {
            this.attemptTimestamp = this.pcStateManager.replaceLongField(this, fieldIndex);
            break;
        }
        case 1: {
            this.failedPassword = this.pcStateManager.replaceStringField(this, fieldIndex);
            break;
        }
        case 2: {
            this.failedUserId = this.pcStateManager.replaceStringField(this, fieldIndex);
            break;
        }
        case 3: {
            this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
            break;
        }
        case 4: {
            this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
            // Marks the version as initialized, so pcIsDetached can recognize a loaded instance
            // even at version 0.
            this.pcVersionInit = true;
            break;
        }
        case 5: {
            this.reason = this.pcStateManager.replaceStringField(this, fieldIndex);
            break;
        }
        case 6: {
            this.user = (User) this.pcStateManager.replaceObjectField(this, fieldIndex);
            break;
        }
        default: {
            throw new IllegalArgumentException();
        }
        }
    }

    // Fields are replaced in array order; an invalid index throws after the earlier entries have
    // already been replaced.
    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; ++i) {
            this.pcReplaceField(fields[i]);
        }
    }

    // Opposite direction to pcReplaceField: hands the current value of one field to the
    // StateManager, using the same index mapping and the same range check.
    public void pcProvideField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0: {
            this.pcStateManager.providedLongField(this, fieldIndex, this.attemptTimestamp);
            break;
        }
        case 1: {
            this.pcStateManager.providedStringField(this, fieldIndex, this.failedPassword);
            break;
        }
        case 2: {
            this.pcStateManager.providedStringField(this, fieldIndex, this.failedUserId);
            break;
        }
        case 3: {
            this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
            break;
        }
        case 4: {
            this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
            break;
        }
        case 5: {
            this.pcStateManager.providedStringField(this, fieldIndex, this.reason);
            break;
        }
        case 6: {
            this.pcStateManager.providedObjectField(this, fieldIndex, this.user);
            break;
        }
        default: {
            throw new IllegalArgumentException();
        }
        }
    }

    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; ++i) {
            this.pcProvideField(fields[i]);
        }
    }

    // Copies raw field values from another instance without calling any StateManager.
    protected void pcCopyField(FailedSessionHistory failedSessionHistory, int fieldIndex) {
        final int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0: {
            this.attemptTimestamp = failedSessionHistory.attemptTimestamp;
            break;
        }
        case 1: {
            this.failedPassword = failedSessionHistory.failedPassword;
            break;
        }
        case 2: {
            this.failedUserId = failedSessionHistory.failedUserId;
            break;
        }
        case 3: {
            this.jpaId = failedSessionHistory.jpaId;
            break;
        }
        case 4: {
            this.jpaVersion = failedSessionHistory.jpaVersion;
            break;
        }
        case 5: {
            this.reason = failedSessionHistory.reason;
            break;
        }
        case 6: {
            this.user = failedSessionHistory.user;
            break;
        }
        default: {
            throw new IllegalArgumentException();
        }
        }
    }

    // Both instances must share one non-null StateManager. The equality test runs first, so two
    // unmanaged instances pass it and then fail with IllegalStateException.
    public void pcCopyFields(Object o, int[] fields) {
        final FailedSessionHistory failedSessionHistory = (FailedSessionHistory) o;
        if (failedSessionHistory.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; ++i) {
            this.pcCopyField(failedSessionHistory, fields[i]);
        }
    }

    // This method and the status queries below return null or false for an unmanaged instance
    // instead of throwing.
    public Object pcGetGenericContext() {
        Object genericContext;
        if (this.pcStateManager == null) {
            genericContext = null;
        } else {
            genericContext = this.pcStateManager.getGenericContext();
        }
        return genericContext;
    }

    public Object pcFetchObjectId() {
        Object fetchObjectId;
        if (this.pcStateManager == null) {
            fetchObjectId = null;
        } else {
            fetchObjectId = this.pcStateManager.fetchObjectId();
        }
        return fetchObjectId;
    }

    public boolean pcIsDeleted() {
        boolean deleted;
        if (this.pcStateManager == null) {
            deleted = false;
        } else {
            deleted = this.pcStateManager.isDeleted();
        }
        return deleted;
    }

    public boolean pcIsDirty() {
        boolean dirty;
        if (this.pcStateManager == null) {
            dirty = false;
        } else {
            final StateManager pcStateManager = this.pcStateManager;
            // Has OpenJPA run its dirty check on the StateManager before isDirty is read.
            RedefinitionHelper.dirtyCheck(pcStateManager);
            dirty = pcStateManager.isDirty();
        }
        return dirty;
    }

    public boolean pcIsNew() {
        boolean new1;
        if (this.pcStateManager == null) {
            new1 = false;
        } else {
            new1 = this.pcStateManager.isNew();
        }
        return new1;
    }

    public boolean pcIsPersistent() {
        boolean value;
        if (this.pcStateManager == null) {
            value = false;
        } else {
            value = this.pcStateManager.isPersistent();
        }
        return value;
    }

    public boolean pcIsTransactional() {
        boolean transactional;
        if (this.pcStateManager == null) {
            transactional = false;
        } else {
            transactional = this.pcStateManager.isTransactional();
        }
        return transactional;
    }

    public boolean pcSerializing() {
        boolean serializing;
        if (this.pcStateManager == null) {
            serializing = false;
        } else {
            serializing = this.pcStateManager.serializing();
        }
        return serializing;
    }

    // Does nothing when the instance is unmanaged.
    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null) {
            return;
        }
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    // An unmanaged instance reports its own jpaVersion, boxed; a managed one asks the
    // StateManager.
    public Object pcGetVersion() {
        Object o;
        if (this.pcStateManager == null) {
            o = new Integer(this.jpaVersion);
        } else {
            o = this.pcStateManager.getVersion();
        }
        return o;
    }

    // Synchronized so concurrent swaps cannot interleave. An existing manager decides through
    // replaceStateManager what the new manager becomes; only an unmanaged instance takes replace
    // directly.
    public synchronized void pcReplaceStateManager(StateManager replace) throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(replace);
            return;
        }
        this.pcStateManager = replace;
    }

    // Neither overload copies key fields into an object id; both throw InternalException.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldSupplier, Object o) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object o) {
        throw new InternalException();
    }

    // Passes the LongId's value to the consumer at jpaId's index, 3 plus the inherited count; o
    // must be a LongId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldConsumer, Object o) {
        final LongId longId = (LongId) o;
        fieldConsumer.storeLongField(3 + pcInheritedFieldCount, longId.getId());
    }

    // Writes jpaId directly, with no StateManager notification.
    public void pcCopyKeyFieldsFromObjectId(Object o) {
        this.jpaId = ((LongId) o).getId();
    }

    // Builds the id from the string form of the key.
    public Object pcNewObjectIdInstance(Object o) {
        return new LongId(
                (class$Lcom$elronor$cachet$administration$FailedSessionHistory == null) ? (class$Lcom$elronor$cachet$administration$FailedSessionHistory = class$("com.elronor.cachet.administration.FailedSessionHistory"))
                        : class$Lcom$elronor$cachet$administration$FailedSessionHistory, (String) o);
    }

    // Builds the id from the current jpaId, read directly without accessingField.
    public Object pcNewObjectIdInstance() {
        return new LongId(
                (class$Lcom$elronor$cachet$administration$FailedSessionHistory == null) ? (class$Lcom$elronor$cachet$administration$FailedSessionHistory = class$("com.elronor.cachet.administration.FailedSessionHistory"))
                        : class$Lcom$elronor$cachet$administration$FailedSessionHistory, this.jpaId);
    }

    // Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError; it
    // fills the cached class fields.
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // All pcGet helpers follow this shape, with slot 0 here. When managed, accessingField is
    // called before the read so the StateManager can load the field first.
    private static final long pcGetattemptTimestamp(FailedSessionHistory failedSessionHistory) {
        if (failedSessionHistory.pcStateManager == null) {
            return failedSessionHistory.attemptTimestamp;
        }
        failedSessionHistory.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return failedSessionHistory.attemptTimestamp;
    }

    // When managed, the field is not written here; settingLongField receives the old and new
    // values, and the StateManager is responsible for storing the new one.
    private static final void pcSetattemptTimestamp(FailedSessionHistory failedSessionHistory,
            long attemptTimestamp) {
        if (failedSessionHistory.pcStateManager == null) {
            failedSessionHistory.attemptTimestamp = attemptTimestamp;
            return;
        }
        failedSessionHistory.pcStateManager.settingLongField(failedSessionHistory, pcInheritedFieldCount + 0,
                failedSessionHistory.attemptTimestamp, attemptTimestamp, 0);
    }

    // Slot 1; only getFailedPassword reads it, before decrypting.
    private static final String pcGetfailedPassword(FailedSessionHistory failedSessionHistory) {
        if (failedSessionHistory.pcStateManager == null) {
            return failedSessionHistory.failedPassword;
        }
        failedSessionHistory.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return failedSessionHistory.failedPassword;
    }

    private static final void pcSetfailedPassword(FailedSessionHistory failedSessionHistory,
            String failedPassword) {
        if (failedSessionHistory.pcStateManager == null) {
            failedSessionHistory.failedPassword = failedPassword;
            return;
        }
        failedSessionHistory.pcStateManager.settingStringField(failedSessionHistory, pcInheritedFieldCount + 1,
                failedSessionHistory.failedPassword, failedPassword, 0);
    }

    // Slot 2.
    private static final String pcGetfailedUserId(FailedSessionHistory failedSessionHistory) {
        if (failedSessionHistory.pcStateManager == null) {
            return failedSessionHistory.failedUserId;
        }
        failedSessionHistory.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return failedSessionHistory.failedUserId;
    }

    private static final void pcSetfailedUserId(FailedSessionHistory failedSessionHistory,
            String failedUserId) {
        if (failedSessionHistory.pcStateManager == null) {
            failedSessionHistory.failedUserId = failedUserId;
            return;
        }
        failedSessionHistory.pcStateManager.settingStringField(failedSessionHistory, pcInheritedFieldCount + 2,
                failedSessionHistory.failedUserId, failedUserId, 0);
    }

    // Slot 3, the primary key.
    private static final long pcGetjpaId(FailedSessionHistory failedSessionHistory) {
        if (failedSessionHistory.pcStateManager == null) {
            return failedSessionHistory.jpaId;
        }
        failedSessionHistory.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return failedSessionHistory.jpaId;
    }

    private static final void pcSetjpaId(FailedSessionHistory failedSessionHistory, long jpaId) {
        if (failedSessionHistory.pcStateManager == null) {
            failedSessionHistory.jpaId = jpaId;
            return;
        }
        failedSessionHistory.pcStateManager.settingLongField(failedSessionHistory, pcInheritedFieldCount + 3,
                failedSessionHistory.jpaId, jpaId, 0);
    }

    // Slot 4, the version.
    private static final int pcGetjpaVersion(FailedSessionHistory failedSessionHistory) {
        if (failedSessionHistory.pcStateManager == null) {
            return failedSessionHistory.jpaVersion;
        }
        failedSessionHistory.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return failedSessionHistory.jpaVersion;
    }

    // When unmanaged, this also sets pcVersionInit, matching pcReplaceField case 4.
    private static final void pcSetjpaVersion(FailedSessionHistory failedSessionHistory, int jpaVersion) {
        if (failedSessionHistory.pcStateManager == null) {
            failedSessionHistory.jpaVersion = jpaVersion;
            failedSessionHistory.pcVersionInit = true;
            return;
        }
        failedSessionHistory.pcStateManager.settingIntField(failedSessionHistory, pcInheritedFieldCount + 4,
                failedSessionHistory.jpaVersion, jpaVersion, 0);
    }

    // Slot 5.
    private static final String pcGetreason(FailedSessionHistory failedSessionHistory) {
        if (failedSessionHistory.pcStateManager == null) {
            return failedSessionHistory.reason;
        }
        failedSessionHistory.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return failedSessionHistory.reason;
    }

    private static final void pcSetreason(FailedSessionHistory failedSessionHistory, String reason) {
        if (failedSessionHistory.pcStateManager == null) {
            failedSessionHistory.reason = reason;
            return;
        }
        failedSessionHistory.pcStateManager.settingStringField(failedSessionHistory, pcInheritedFieldCount + 5,
                failedSessionHistory.reason, reason, 0);
    }

    // Slot 6; for the lazily fetched User, accessingField is what gives the StateManager a chance
    // to load it.
    private static final User pcGetuser(FailedSessionHistory failedSessionHistory) {
        if (failedSessionHistory.pcStateManager == null) {
            return failedSessionHistory.user;
        }
        failedSessionHistory.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return failedSessionHistory.user;
    }

    // Uses settingObjectField because User is a reference type; old and new references both go to
    // the StateManager.
    private static final void pcSetuser(FailedSessionHistory failedSessionHistory, User user) {
        if (failedSessionHistory.pcStateManager == null) {
            failedSessionHistory.user = user;
            return;
        }
        failedSessionHistory.pcStateManager.settingObjectField(failedSessionHistory, pcInheritedFieldCount + 6,
                failedSessionHistory.user, user, 0);
    }

    // With a StateManager the answer is TRUE or FALSE from it. Without one, TRUE comes from
    // non-DESERIALIZED detached state, a nonzero version or pcVersionInit, and null means
    // undetermined. For example, a record built by the public constructor has none of these and
    // returns null.
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } else if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        } else if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        } else if (this.pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object pcDetachedState) {
        this.pcDetachedState = pcDetachedState;
    }
}
