/*
 * Persists a single-sign-on user record (user name, user id and encrypted password) as a JPA
 * entity in table SsoSecurityUser, and implements OpenJPA's PersistenceCapable contract directly
 * in the class. Public getters and setters go through static pc accessors. When no StateManager is
 * attached, these read or write the field directly; otherwise they notify the attached manager
 * first, so loading and change tracking happen through it. The order of pcFieldNames fixes the
 * field indices 0 to 4, which pcReplaceField, pcProvideField, pcCopyField and the accessors all
 * use, each offset by pcInheritedFieldCount. The static initializer registers this metadata with
 * PCRegistry when the class loads, and Externalizable serialization writes and reads the detached
 * state, the state manager and the five fields in one fixed order.
 */
package com.elronor.cachet.administration;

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
 * SSO user model object that provides single-sign-on capability.
 * 
 */
@Entity
@Table(name = "SsoSecurityUser")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, 
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class SsoSecurityUser extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    // The constructor uses this shared class-level logger for debug output only.
    static Logger logger =  Logger.getLogger(SsoSecurityUser.class);

    /**
     * The oid for this domain object; the JPA primary key.
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    
    /**
     * The JPA version field of this object, changed each time 
     * this object is updated.
     */
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;
    
    /**
     * User name of a user.
     */
    @Column(name="userName")
    private String userName;

    /**
     * User id of a user.
     */
    @Column(name="userId")
    private String userId;
            
    /**
     * Encrypted password of a user.
     */
    @Column(name="encryptedPwd")
    private String encryptedPwd;

    // enhancement metadata; field indexes follow the order of pcFieldNames
    private static int pcInheritedFieldCount;

    // These names are in alphabetical order, and each switch and accessor below assumes that
    // order: encryptedPwd is 0, jpaId 1, jpaVersion 2, userId 3 and userName 4. Reordering this
    // array without changing every switch case would make the state manager read and write the
    // wrong fields.
    private static String[] pcFieldNames = {
        "encryptedPwd",
        "jpaId",
        "jpaVersion",
        "userId",
        "userName"
    };

    // This array runs parallel to pcFieldNames, so entry i gives the Java type of field i. It must
    // keep the same length and order as the names.
    private static Class[] pcFieldTypes = {
        String.class,
        long.class,
        int.class,
        String.class,
        String.class
    };

    private static byte[] pcFieldFlags = {
        26, 26, 21, 26, 26
    };

    private static Class pcPCSuperclass;

    // This flag is set when the version arrives through pcReplaceField, so pcIsDetached can treat
    // the object as versioned even when jpaVersion is still 0.
    protected transient boolean pcVersionInit;

    // This is null while the object is unmanaged, for example right after a constructor call.
    // Every pc method checks for null first and falls back to plain field access or a default
    // answer.
    protected transient StateManager pcStateManager;

    // This field is transient, so default serialization skips it; writeExternal and readExternal
    // carry it explicitly instead.
    private transient Object pcDetachedState;

    static {
        // The registry receives the parallel metadata arrays and a prototype instance built with
        // the no-arg constructor. OpenJPA can then create new instances through pcNewInstance
        // without reflection.
        PCRegistry.register(SsoSecurityUser.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "SsoSecurityUser", new SsoSecurityUser());
    }
    
    /**
     * Constructor.
     * 
     * @param username this userName
     * @param userid this userId
     * @param encryptedPwd this encryptedPwd
     */
    public SsoSecurityUser(String username, String userid, String encryptedPwd) {
        this.userName = username;
        this.userId = userid;
        this.encryptedPwd = encryptedPwd;
        
        // The isDebugEnabled guard avoids building the concatenated string when debug logging is
        // off. Only the name and id are logged, never the password.
        if (logger.isDebugEnabled()) {
            logger.debug("userName = "+this.userName+" userId = "+this.userId);
        }        
    }

    /**
     * Retrieve the jpa id.
     *
     * @return the jpaId
     */
    public long getJpaId() {        
        // This goes through pcGetjpaId, so an attached state manager is told about the access
        // before the value is returned.
        return pcGetjpaId(this);
    }

    /**
     * Retrieve the jpa version.
     *
     * @return the jpaVersion
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Retrieve the user name.
     *
     * @return the userName
     */
    public String getUserName() {
        return pcGetuserName(this);
    }

    /**
     * Set the user name.
     * 
     * @param userName new name
     */
    public void setUserName(String userName) {
        // The write is routed through pcSetuserName rather than assigned directly, so a managed
        // instance records the change and is marked dirty.
        pcSetuserName(this, userName);
    }

    /**
     * Retrieve the user id.
     *
     * @return the userId
     */
    public String getUserId() {
        return pcGetuserId(this);
    }

    /**
     * Set the user id.
     * 
     * @param userId new id
     */
    public void setUserId(String userId) {
        pcSetuserId(this, userId);
    }

    /**
     * Retrieve the encryptedPwd.
     *
     * @return the encryptedPwd
     */
    public String getEncryptedPwd() {
        return pcGetencryptedPwd(this);
    }

    /**
     * Set the encrypted password.
     * 
     * @param encryptedPwd new password
     */
    public void setEncryptedPwd(String encryptedPwd) {
        pcSetencryptedPwd(this, encryptedPwd);
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // A public no-arg constructor is required by Externalizable deserialization. It is also used
    // for the registry prototype and by both pcNewInstance overloads.
    public SsoSecurityUser() {
    }

    // This resets every managed field to its Java default (null or 0). It runs when a new instance
    // is requested with clearFields true.
    protected void pcClearFields() {
        encryptedPwd = null;
        jpaId = 0L;
        jpaVersion = 0;
        userId = null;
        userName = null;
    }

    // This creates a managed instance and copies jpaId out of objectId, which must be a LongId or
    // the cast in pcCopyKeyFieldsFromObjectId fails.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        SsoSecurityUser user = new SsoSecurityUser();
        if (clearFields) {
            user.pcClearFields();
        }
        user.pcStateManager = stateManager;
        user.pcCopyKeyFieldsFromObjectId(objectId);
        return user;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        SsoSecurityUser user = new SsoSecurityUser();
        if (clearFields) {
            user.pcClearFields();
        }
        user.pcStateManager = stateManager;
        return user;
    }

    protected static int pcGetManagedFieldCount() {
        // This count must equal the length of pcFieldNames, because the state manager iterates
        // indices up to it.
        return 5;
    }

    public void pcReplaceField(int fieldIndex) {
        // Indices arrive as absolute numbers and are made relative by subtracting inherited
        // fields. For example, with pcInheritedFieldCount at 0, index 2 maps to case 2 and loads
        // jpaVersion. Negative or out-of-range indices raise IllegalArgumentException.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0:
                encryptedPwd = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 1:
                jpaId = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 2:
                jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
                // Marking the version as initialized lets pcIsDetached report true even if the
                // loaded version number is 0.
                pcVersionInit = true;
                return;
            case 3:
                userId = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 4:
                userName = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    // Each index is handled in array order. An invalid index throws partway through, leaving
    // earlier fields already replaced.
    public void pcReplaceFields(int[] fieldIndexes) {
        for (int i = 0; i < fieldIndexes.length; i++) {
            pcReplaceField(fieldIndexes[i]);
        }
    }

    // This is the reverse of pcReplaceField: the current field value is pushed to the state
    // manager rather than pulled from it, using the same index mapping.
    public void pcProvideField(int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0:
                pcStateManager.providedStringField(this, fieldIndex, encryptedPwd);
                return;
            case 1:
                pcStateManager.providedLongField(this, fieldIndex, jpaId);
                return;
            case 2:
                pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
                return;
            case 3:
                pcStateManager.providedStringField(this, fieldIndex, userId);
                return;
            case 4:
                pcStateManager.providedStringField(this, fieldIndex, userName);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndexes) {
        for (int i = 0; i < fieldIndexes.length; i++) {
            pcProvideField(fieldIndexes[i]);
        }
    }

    // Values are copied straight from the other instance's fields, bypassing its accessors, so no
    // access notification is made on the source.
    protected void pcCopyField(SsoSecurityUser user, int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0:
                encryptedPwd = user.encryptedPwd;
                return;
            case 1:
                jpaId = user.jpaId;
                return;
            case 2:
                jpaVersion = user.jpaVersion;
                return;
            case 3:
                userId = user.userId;
                return;
            case 4:
                userName = user.userName;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object source, int[] fieldIndexes) {
        SsoSecurityUser user = (SsoSecurityUser) source;
        // Copying is allowed only between instances attached to the same state manager. The
        // non-null check after it also rejects two unmanaged instances.
        if (user.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndexes.length; i++) {
            pcCopyField(user, fieldIndexes[i]);
        }
    }

    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        StateManager stateManager = this.pcStateManager;
        // The redefinition dirty check runs before asking isDirty, so changes made by direct field
        // assignment are detected before the answer is given.
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if (pcStateManager == null) {
            // With no state manager, the version is taken from the raw field and boxed. For
            // example, a fresh instance returns 0.
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    // This is synchronized so two callers cannot both see a null manager and overwrite each other.
    // If a manager is already attached, it decides what replaces it.
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
            return;
        }
        this.pcStateManager = stateManager;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        LongId id = (LongId) objectId;
        // The key is stored at absolute index 1 plus the inherited count, which is jpaId's slot in
        // pcFieldNames.
        consumer.storeLongField(1 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        jpaId = ((LongId) objectId).getId();
    }

    public Object pcNewObjectIdInstance(Object key) {
        // The key must be a String, and LongId parses it. Any other type fails the cast with
        // ClassCastException.
        return new LongId(SsoSecurityUser.class, (String) key);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId(SsoSecurityUser.class, jpaId);
    }

    private static final String pcGetencryptedPwd(SsoSecurityUser user) {
        if (user.pcStateManager == null) {
            return user.encryptedPwd;
        }
        // The notification comes before the read, so the state manager can load the field first.
        // The field is then returned directly.
        user.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return user.encryptedPwd;
    }

    private static final void pcSetencryptedPwd(SsoSecurityUser user, String encryptedPwd) {
        if (user.pcStateManager == null) {
            user.encryptedPwd = encryptedPwd;
            return;
        }
        // With a manager attached, the field is not assigned here. The old and new values go to
        // settingStringField, which tracks the change and is responsible for storing the value.
        user.pcStateManager.settingStringField(user, pcInheritedFieldCount + 0, user.encryptedPwd, encryptedPwd, 0);
    }

    private static final long pcGetjpaId(SsoSecurityUser user) {
        if (user.pcStateManager == null) {
            return user.jpaId;
        }
        user.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return user.jpaId;
    }

    private static final void pcSetjpaId(SsoSecurityUser user, long jpaId) {
        if (user.pcStateManager == null) {
            user.jpaId = jpaId;
            return;
        }
        user.pcStateManager.settingLongField(user, pcInheritedFieldCount + 1, user.jpaId, jpaId, 0);
    }

    private static final int pcGetjpaVersion(SsoSecurityUser user) {
        if (user.pcStateManager == null) {
            return user.jpaVersion;
        }
        user.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return user.jpaVersion;
    }

    private static final void pcSetjpaVersion(SsoSecurityUser user, int jpaVersion) {
        if (user.pcStateManager == null) {
            user.jpaVersion = jpaVersion;
            user.pcVersionInit = true;
            return;
        }
        user.pcStateManager.settingIntField(user, pcInheritedFieldCount + 2, user.jpaVersion, jpaVersion, 0);
    }

    private static final String pcGetuserId(SsoSecurityUser user) {
        if (user.pcStateManager == null) {
            return user.userId;
        }
        user.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return user.userId;
    }

    private static final void pcSetuserId(SsoSecurityUser user, String userId) {
        if (user.pcStateManager == null) {
            user.userId = userId;
            return;
        }
        user.pcStateManager.settingStringField(user, pcInheritedFieldCount + 3, user.userId, userId, 0);
    }

    private static final String pcGetuserName(SsoSecurityUser user) {
        if (user.pcStateManager == null) {
            return user.userName;
        }
        user.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return user.userName;
    }

    private static final void pcSetuserName(SsoSecurityUser user, String userName) {
        if (user.pcStateManager == null) {
            user.userName = userName;
            return;
        }
        user.pcStateManager.settingStringField(user, pcInheritedFieldCount + 4, user.userName, userName, 0);
    }

    // This returns a three-state answer. If a state manager is attached, its answer is final.
    // Without one, the object counts as detached if it holds detached state other than the
    // DESERIALIZED marker, a nonzero jpaVersion, or pcVersionInit. Otherwise it returns null. A
    // new SsoSecurityUser("a", "b", "c") has null detached state, version 0 and the flag unset, so
    // it yields null.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        if (jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (pcVersionInit) {
            return Boolean.TRUE;
        }
        // detachment cannot be determined
        return null;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal exactly: unmanaged data, detached state, state
        // manager, then encryptedPwd, jpaId, jpaVersion, userId and userName. Changing one side
        // without the other misreads the stream.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        // The state manager is installed through pcReplaceStateManager, so an existing manager
        // would be asked to hand over rather than be overwritten.
        pcReplaceStateManager((StateManager) input.readObject());
        encryptedPwd = (String) input.readObject();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        userId = (String) input.readObject();
        userName = (String) input.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            // the state manager may write the detached form itself
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            output.writeObject(pcGetDetachedState());
            // A null is written where the state manager would go, so that readExternal's second
            // readObject still lines up with the stream.
            output.writeObject(null);
        }
        output.writeObject(encryptedPwd);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(userId);
        output.writeObject(userName);
    }

    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
    }
}
