/*
 * Describes a server end point (friendly name, host, port, user ID, password and a sequence
 * number) as an abstract JPA entity that implements OpenJPA's PersistenceCapable contract directly
 * and also Java's Externalizable. Public accessors go through static pcGet/pcSet helpers, which
 * touch the field directly when no StateManager is attached and otherwise notify the attached
 * manager so it can load fields and track changes. The manager in turn reads and writes fields by
 * index through pcProvideField and pcReplaceField, using the index order fixed in pcFieldNames and
 * registered with PCRegistry when the class loads. The password column holds the value produced by
 * Encryptor, while a transient field caches the clear text.
 */
package com.elronor.common.net;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.configuration.Encryptor;
import com.fortify.annotations.FortifyPassword;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Abstraction of the information necessary to describe a server end point: host, port and credentials.
 */
@Entity
@Table(name = "ServerDefinitions")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class ServerDefinition extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    // Primary key at managed index 2; pcCopyKeyFieldsFromObjectId and pcNewObjectIdInstance move
    // it to and from a LongId.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    long                            jpaId;

    // Optimistic-lock version at managed index 3; with no state manager attached, any nonzero
    // value makes pcIsDetached report TRUE.
    @Version
    @Column(name = "JdoVersion")
    int                             jpaVersion;

    @Column(name = "FriendlyName")
    String                          friendlyName;

    @Column(name = "HostName")
    String                          hostName;

    @Column(name = "Port")
    int                             port;

    @Column(name = "UserId")
    String                          userId;

    // Holds what Encryptor.encryptString returned for the password, or null when an empty or null
    // password was set; callers wanting the clear text use getPassword.
    @Column(name = "Password")
    @FortifyPassword
    String                          password;

    // The public constructor does not set this, so it stays 0 until the package-private
    // setSequence is called.
    @Column(name = "Sequence")
    int                             sequence;

    // Transient cache of the clear-text password, filled by setPassword or lazily by getPassword;
    // neither JPA nor writeExternal stores it.
    @FortifyPassword
    private transient String        clearPassword;

    // A name's position here is its field index: every switch below, pcCopyKeyFieldsFromObjectId
    // (index 2) and the pcGet/pcSet helpers rely on this alphabetical order, and pcFieldTypes and
    // pcFieldFlags must stay parallel to it.
    private static final String[]   pcFieldNames = {"friendlyName", "hostName", "jpaId", "jpaVersion", "password", "port", "sequence", "userId"};
    // Each String slot resolves stringClass through loadClass on first use and reuses the cached
    // value afterwards; primitive slots use class literals.
    private static final Class[]    pcFieldTypes = {(ServerDefinition.stringClass != null) ? ServerDefinition.stringClass : (ServerDefinition.stringClass = ServerDefinition.loadClass("java.lang.String")), (ServerDefinition.stringClass != null) ? ServerDefinition.stringClass : (ServerDefinition.stringClass = ServerDefinition.loadClass("java.lang.String")), long.class, int.class, (ServerDefinition.stringClass != null) ? ServerDefinition.stringClass : (ServerDefinition.stringClass = ServerDefinition.loadClass("java.lang.String")), int.class, int.class, (ServerDefinition.stringClass != null) ? ServerDefinition.stringClass : (ServerDefinition.stringClass = ServerDefinition.loadClass("java.lang.String"))};
    private static final byte[]     pcFieldFlags = {26, 26, 26, 21, 26, 26, 26, 26};
    // Null because no persistent superclass contributes fields, consistent with
    // pcInheritedFieldCount being 0.
    private static final Class      pcPCSuperclass = null;

    // Becomes true when jpaVersion is assigned through pcReplaceField or pcSetjpaVersion;
    // pcIsDetached uses it to recognise an unmanaged instance whose version was set even if that
    // version is 0.
    protected transient boolean     pcVersionInit;
    // Null while the object is unmanaged; every pc helper checks it first and falls back to plain
    // field access or a default answer.
    protected transient StateManager pcStateManager;
    static Class                    stringClass;
    static Class                    serverDefinitionClass;
    private transient Object        pcDetachedState;
    // Added to each local index; at 0, absolute and local indices coincide, so pcReplaceField(4)
    // reaches case 4 and sets password.
    private static int              pcInheritedFieldCount = 0;

    static {
        // Registers names, types and flags with OpenJPA during class initialisation, before any
        // instance exists; if the class cannot be resolved, loadClass turns that into
        // NoClassDefFoundError.
        PCRegistry.register((serverDefinitionClass != null) ? serverDefinitionClass : (serverDefinitionClass = ServerDefinition.loadClass("com.elronor.common.net.ServerDefinition")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ServerDefinition", null);
    }

    /**
     * Constructs a server definition object with all the information necessary to connect to the server.
     * 
     * @param friendlyName A short, for "human-readable" description of the ServerDefinition.
     * @param hostName The hostname of the server to connect to for transfer.
     * @param port The port of the server.
     * @param userId The User ID for authentication with the server.
     * @param password The password that goes with the User ID for authentication.
     */
    public ServerDefinition(String friendlyName, String hostName, int port, String userId, String password) {
        this.friendlyName = friendlyName;
        this.hostName = hostName;
        this.port = port;
        this.userId = userId;
        // Routed through setPassword so the column receives the Encryptor form and clearPassword
        // the given text; an empty or null password leaves both null.
        setPassword(password);
    }

    /**
     * @return the jpaId
     */
    public long getJpaId() {
        // Going through pcGetjpaId lets an attached state manager see the access before the field
        // is read.
        return pcGetjpaId(this);
    }

    /**
     * @return the jpaVersion
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * @return the friendlyName
     */
    public String getFriendlyName() {
        return pcGetfriendlyName(this);
    }

    /**
     * @param friendlyName the friendlyName to set
     */
    public void setFriendlyName(String friendlyName) {
        pcSetfriendlyName(this, friendlyName);
    }

    /**
     * @return the hostName
     */
    public String getHostName() {
        return pcGethostName(this);
    }

    /**
     * @param hostName the hostName to set
     */
    public void setHostName(String hostName) {
        pcSethostName(this, hostName);
    }

    /**
     * @return the port
     */
    public int getPort() {
        return pcGetport(this);
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        pcSetport(this, port);
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return pcGetuserId(this);
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        pcSetuserId(this, userId);
    }

    /**
     * @return the password
     */
    public String getPassword() {
        try {
            // Decrypts only once: after the first call, or after setPassword, the cached clear
            // text is returned; a null stored password yields null without calling Encryptor.
            if (clearPassword == null && pcGetpassword(this) != null) {
                clearPassword = Encryptor.decryptString(pcGetpassword(this));
            }
            return clearPassword;
        } catch (Exception e) {
            // Any failure during decryption surfaces as an unchecked exception with a fixed
            // message.
            throw new RuntimeException("Unable to decrypt password stored in database");
        }
    }

    public String getOldStylePassword() {
        try {
            // Bypasses the clearPassword cache and decodes the stored column with
            // Encryptor.base64DecodeString on every call.
            return Encryptor.base64DecodeString(pcGetpassword(this));
        } catch (IOException e) {
            throw new RuntimeException("Unable to decrypt old-style password stored in database");
        }
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        try {
            // StringUtils.isEmpty treats both null and "" as empty, so setPassword("") stores null
            // rather than the Encryptor form of an empty string.
            if (StringUtils.isEmpty(password)) {
                clearPassword = null;
                pcSetpassword(this, null);
            } else {
                clearPassword = password;
                // For "s3cret", clearPassword becomes "s3cret" and the column gets encryptString's
                // result; pcSetpassword lets an attached state manager record the change.
                pcSetpassword(this, Encryptor.encryptString(password));
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to encrypt password to store in database");
        }
    }

    /**
     * @return the sequence
     */
    public int getSequence() {
        return pcGetsequence(this);
    }

    /**
     * @param sequence the sequence to set
     */
    void setSequence(int sequence) {
        // Package-private, so only code in this package can reorder definitions by sequence.
        pcSetsequence(this, sequence);
    }

    /**
     * Generated by OpenJPA enhancement.
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    public ServerDefinition() {
        // Empty constructor required by OpenJPA.
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException classnotfoundexception) {
            // Converts the checked exception into an Error, which escapes static initialisers and
            // the field-type array setup.
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    // Resets every managed field to its Java default; pcVersionInit, pcStateManager and
    // pcDetachedState are left as they are.
    protected void pcClearFields() {
        friendlyName = null;
        hostName = null;
        jpaId = 0L;
        jpaVersion = 0;
        password = null;
        port = 0;
        sequence = 0;
        userId = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // The class is abstract, so no instance can be created here; both overloads throw instead
        // of returning a copy.
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        throw new UserException();
    }

    // Must equal the length of pcFieldNames and the number of switch cases below.
    protected static int pcGetManagedFieldCount() {
        return 8;
    }

    public void pcReplaceField(int index) {
        // Converts the absolute index from the state manager to a local one; a negative result
        // would mean a superclass field, which this class does not have.
        int j = index - pcInheritedFieldCount;
        if (j < 0) {
            throw new IllegalArgumentException();
        }
        switch (j) {
        case 0:
            friendlyName = pcStateManager.replaceStringField(this, index);
            return;

        case 1:
            hostName = pcStateManager.replaceStringField(this, index);
            return;

        case 2:
            jpaId = pcStateManager.replaceLongField(this, index);
            return;

        case 3:
            jpaVersion = pcStateManager.replaceIntField(this, index);
            // Marks the version as set so pcIsDetached can use it after the manager is removed.
            pcVersionInit = true;
            return;

        case 4:
            password = pcStateManager.replaceStringField(this, index);
            return;

        case 5:
            port = pcStateManager.replaceIntField(this, index);
            return;

        case 6:
            sequence = pcStateManager.replaceIntField(this, index);
            return;

        case 7:
            userId = pcStateManager.replaceStringField(this, index);
            return;
        }
        // Reached for any local index above 7.
        throw new IllegalArgumentException();
    }

    // Replaces the listed indices in array order; an empty array does nothing.
    public void pcReplaceFields(int fields[]) {
        int i = 0;
        int j = fields.length;
        do {
            if (i >= j) {
                break;
            }
            pcReplaceField(fields[i]);
            i++;
        } while (true);
    }

    public void pcProvideField(int index) {
        // Mirrors pcReplaceField: the manager pulls each current value out by the same index
        // mapping.
        int j = index - pcInheritedFieldCount;
        if (j < 0) {
            throw new IllegalArgumentException();
        }
        switch (j) {
        case 0:
            pcStateManager.providedStringField(this, index, friendlyName);
            return;

        case 1:
            pcStateManager.providedStringField(this, index, hostName);
            return;

        case 2:
            pcStateManager.providedLongField(this, index, jpaId);
            return;

        case 3:
            pcStateManager.providedIntField(this, index, jpaVersion);
            return;

        case 4:
            pcStateManager.providedStringField(this, index, password);
            return;

        case 5:
            pcStateManager.providedIntField(this, index, port);
            return;

        case 6:
            pcStateManager.providedIntField(this, index, sequence);
            return;

        case 7:
            pcStateManager.providedStringField(this, index, userId);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int fields[]) {
        int i = 0;
        int j = fields.length;
        do {
            if (i >= j) {
                break;
            }
            pcProvideField(fields[i]);
            i++;
        } while (true);
    }

    protected void pcCopyField(ServerDefinition source, int fieldIndex) {
        // Copies raw field values without notifying the state manager; pcCopyFields checks the
        // preconditions before calling this.
        int j = fieldIndex - pcInheritedFieldCount;
        if (j < 0) {
            throw new IllegalArgumentException();
        }
        switch (j) {
        case 0:
            friendlyName = source.friendlyName;
            return;

        case 1:
            hostName = source.hostName;
            return;

        case 2:
            jpaId = source.jpaId;
            return;

        case 3:
            jpaVersion = source.jpaVersion;
            return;

        case 4:
            password = source.password;
            return;

        case 5:
            port = source.port;
            return;

        case 6:
            sequence = source.sequence;
            return;

        case 7:
            userId = source.userId;
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object other, int fieldIndices[]) {
        ServerDefinition source = (ServerDefinition) other;
        // Both instances must share the same state manager; two unmanaged instances pass this
        // check but then fail the null check below.
        if (source.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        int i = 0;
        for (int j = fieldIndices.length; i < j; i++) {
            pcCopyField(source, fieldIndices[i]);
        }
    }

    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.getGenericContext();
        }
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.fetchObjectId();
        }
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isDeleted();
        }
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        } else {
            StateManager sm = pcStateManager;
            // Lets OpenJPA compare field state before the manager answers, so changes it has not
            // yet been told of can count.
            RedefinitionHelper.dirtyCheck(sm);
            return sm.isDirty();
        }
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isNew();
        }
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isPersistent();
        }
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isTransactional();
        }
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.serializing();
        }
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        } else {
            pcStateManager.dirty(fieldName);
            return;
        }
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if (pcStateManager == null) {
            // Without a manager the version is boxed from the field itself.
            return new Integer(jpaVersion);
        } else {
            return pcStateManager.getVersion();
        }
    }

    public synchronized void pcReplaceStateManager(StateManager sm)
                                                                             throws SecurityException {
        // An existing manager decides what replaces it, so it can hand over or refuse; only a
        // first attachment assigns sm directly.
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
            return;
        } else {
            pcStateManager = sm;
            return;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        // Both overloads throw because the key lives in a LongId and is copied only from the id
        // into the object.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        LongId o = (LongId) oid;
        // Index 2 plus the inherited count addresses jpaId, so the consumer receives the LongId's
        // value for the key field.
        fc.storeLongField(2 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId) oid;
        jpaId = o.getId();
    }

    public Object pcNewObjectIdInstance(Object oid) {
        // Builds the identity from a string form of the key, casting oid to String.
        return new LongId((serverDefinitionClass != null) ? serverDefinitionClass : (serverDefinitionClass = ServerDefinition.loadClass("com.elronor.common.net.ServerDefinition")), (String) oid);
    }

    public Object pcNewObjectIdInstance() {
        // Wraps the current jpaId, so a definition not yet assigned a key yields an id of 0.
        return new LongId((serverDefinitionClass != null) ? serverDefinitionClass : (serverDefinitionClass = ServerDefinition.loadClass("com.elronor.common.net.ServerDefinition")), jpaId);
    }

    private static final String pcGetfriendlyName(ServerDefinition instance) {
        if (instance.pcStateManager == null) {
            return instance.friendlyName;
        } else {
            int i = pcInheritedFieldCount + 0;
            // Lets the state manager load the field, if needed, before its value is read; every
            // pcGet helper follows this pattern.
            instance.pcStateManager.accessingField(i);
            return instance.friendlyName;
        }
    }

    private static final void pcSetfriendlyName(ServerDefinition instance, String val) {
        if (instance.pcStateManager == null) {
            instance.friendlyName = val;
            return;
        } else {
            // The manager receives old and new values and performs the assignment itself through
            // pcReplaceField, which also marks the field dirty.
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.friendlyName, val, 0);
            return;
        }
    }

    private static final String pcGethostName(ServerDefinition instance) {
        if (instance.pcStateManager == null) {
            return instance.hostName;
        } else {
            int i = pcInheritedFieldCount + 1;
            instance.pcStateManager.accessingField(i);
            return instance.hostName;
        }
    }

    private static final void pcSethostName(ServerDefinition instance, String val) {
        if (instance.pcStateManager == null) {
            instance.hostName = val;
            return;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.hostName, val, 0);
            return;
        }
    }

    private static final long pcGetjpaId(ServerDefinition instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        } else {
            int i = pcInheritedFieldCount + 2;
            instance.pcStateManager.accessingField(i);
            return instance.jpaId;
        }
    }

    private static final void pcSetjpaId(ServerDefinition instance, long val) {
        if (instance.pcStateManager == null) {
            instance.jpaId = val;
            return;
        } else {
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 2, instance.jpaId, val, 0);
            return;
        }
    }

    private static final int pcGetjpaVersion(ServerDefinition instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaVersion;
        } else {
            int i = pcInheritedFieldCount + 3;
            instance.pcStateManager.accessingField(i);
            return instance.jpaVersion;
        }
    }

    private static final void pcSetjpaVersion(ServerDefinition instance, int val) {
        if (instance.pcStateManager == null) {
            instance.jpaVersion = val;
            // Mirrors the flag set in pcReplaceField so unmanaged version changes also count for
            // pcIsDetached.
            instance.pcVersionInit = true;
            return;
        } else {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 3, instance.jpaVersion, val, 0);
            return;
        }
    }

    private static final String pcGetpassword(ServerDefinition instance) {
        if (instance.pcStateManager == null) {
            return instance.password;
        } else {
            int i = pcInheritedFieldCount + 4;
            instance.pcStateManager.accessingField(i);
            return instance.password;
        }
    }

    private static final void pcSetpassword(ServerDefinition instance, String val) {
        if (instance.pcStateManager == null) {
            instance.password = val;
            return;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 4, instance.password, val, 0);
            return;
        }
    }

    private static final int pcGetport(ServerDefinition instance) {
        if (instance.pcStateManager == null) {
            return instance.port;
        } else {
            int i = pcInheritedFieldCount + 5;
            instance.pcStateManager.accessingField(i);
            return instance.port;
        }
    }

    private static final void pcSetport(ServerDefinition instance, int val) {
        if (instance.pcStateManager == null) {
            instance.port = val;
            return;
        } else {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 5, instance.port, val, 0);
            return;
        }
    }

    private static final int pcGetsequence(ServerDefinition instance) {
        if (instance.pcStateManager == null) {
            return instance.sequence;
        } else {
            int i = pcInheritedFieldCount + 6;
            instance.pcStateManager.accessingField(i);
            return instance.sequence;
        }
    }

    private static final void pcSetsequence(ServerDefinition instance, int val) {
        if (instance.pcStateManager == null) {
            instance.sequence = val;
            return;
        } else {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 6, instance.sequence, val, 0);
            return;
        }
    }

    private static final String pcGetuserId(ServerDefinition instance) {
        if (instance.pcStateManager == null) {
            return instance.userId;
        } else {
            int i = pcInheritedFieldCount + 7;
            instance.pcStateManager.accessingField(i);
            return instance.userId;
        }
    }

    private static final void pcSetuserId(ServerDefinition instance, String val) {
        if (instance.pcStateManager == null) {
            instance.userId = val;
            return;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 7, instance.userId, val, 0);
            return;
        }
    }

    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        // A stored detached state other than the DESERIALIZED marker means the instance left a
        // persistence context.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        if (jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (pcVersionInit) {
            return Boolean.TRUE;
        } else {
            // Null means the state cannot be determined: a fresh instance from the public
            // constructor has no manager, no detached state, version 0 and the flag unset.
            return null;
        }
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        // Reads in the exact order writeExternal writes: unmanaged data, detached state, state
        // manager slot, then the eight fields in index order.
        pcSetDetachedState(in.readObject());
        // When written without a manager this slot holds null, so pcReplaceStateManager simply
        // assigns null.
        pcReplaceStateManager((StateManager) in.readObject());
        friendlyName = (String) in.readObject();
        hostName = (String) in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        password = (String) in.readObject();
        port = in.readInt();
        sequence = in.readInt();
        userId = (String) in.readObject();
    }

    // Protected and empty so subclasses can read extra state first; it must consume exactly what
    // pcWriteUnmanaged writes.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
                                                                   ClassNotFoundException {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        // If the attached manager writes the detached form itself, nothing more is written here.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            // Null placeholder for the state manager slot, keeping the layout readExternal
            // expects.
            out.writeObject(null);
        }
        // Fields are written in index order; passwords go out in their stored Encryptor form,
        // never as clearPassword.
        out.writeObject(friendlyName);
        out.writeObject(hostName);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(password);
        out.writeInt(port);
        out.writeInt(sequence);
        out.writeObject(userId);
    }

    // Counterpart of pcReadUnmanaged; overriding one without the other breaks the stream layout.
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }
}
