/*
 * Keeps a username, an optional group name, a creation time and a password as a JPA entity whose
 * persisted password column holds only an encrypted form. The clear text is cached in a transient
 * field, filled by setPassword or by the first getPassword that decrypts. Public getters and
 * setters go through private static pc accessors. These read and write fields directly when no
 * StateManager is attached, and otherwise notify the attached StateManager first, so the
 * persistence runtime can load fields lazily and track changes. The remaining PersistenceCapable
 * methods move field values by slot index between the object and the StateManager, and the static
 * initializer registers the field metadata with PCRegistry.
 */
package com.elronor.collaboration;

import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.configuration.Encryptor;
import com.fortify.annotations.FortifyNotPrivate;
import com.fortify.annotations.FortifyPassword;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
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

/**
 * Username/password credentials whose password is stored encrypted.
 */
@Entity
@Table(name = "UsernamePasswordCredentials")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code."
)
public class UsernamePasswordCredentials extends AbstractPersistableObject implements Copyable, Refreshable, PersistenceCapable, Externalizable
{
    // Primary key, filled in by the provider on persist; it is also the value carried in the
    // LongId object ids built by pcNewObjectIdInstance and read back by
    // pcCopyKeyFieldsFromObjectId.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-locking version kept by the provider; when no StateManager is attached, a
    // non-zero value alone makes pcIsDetached report true.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // Optional group name; null is allowed, and equals treats two nulls as equal.
    @Column(name = "GroupName")
    @FortifyNotPrivate
    private String group;

    @Column(name = "Username")
    @FortifyNotPrivate
    private String username;

    // Holds the value produced by Encryptor.encryptString, never the clear text; the column,
    // equals and hashCode all see this encrypted form.
    @Column(name = "Password")
    @FortifyPassword
    @FortifyNotPrivate
    private String password;

    // Creation time as a long, which getCreationTime reads as milliseconds for java.util.Date; it
    // stays zero until set.
    @Column(name = "CreationTimestamp")
    private long creationTimestamp;

    // Transient cache of the clear-text password, so it is never persisted and never written by
    // writeExternal; setPassword fills it, or getPassword fills it lazily, and copyInto and
    // pcClearFields leave it untouched.
    @FortifyPassword
    @FortifyNotPrivate
    private transient String clearPassword;

    // No-argument constructor used by copy, by both pcNewInstance methods and by the PCRegistry
    // registration; it leaves every field at its default.
    public UsernamePasswordCredentials()
    {
    }

    /**
     * Makes a copy of this object.
     *
     * @return The copy.
     * @see Copyable#copy
     */
    public Object copy()
    {
        // The copy starts without a cached clear password, so its first getPassword decrypts the
        // copied encrypted value.
        Object theCopy = new UsernamePasswordCredentials();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies the contents of this object into another Object.
     *
     * @param destination The Object the contents will be copied into.
     * @see Copyable#copyInto
     */
    public void copyInto(Object destination)
    {
        // A null destination is ignored; a destination of any other type fails with
        // ClassCastException at the cast below.
        if (destination == null)
        {
            return;
        }

        UsernamePasswordCredentials theCopy = (UsernamePasswordCredentials) destination;
        // Only group, username, encrypted password and creation time are copied, through the pc
        // accessors, so a StateManager attached on either side sees the reads and writes; the
        // destination keeps its own id and version.
        pcSetgroup(theCopy, pcGetgroup(this));
        pcSetusername(theCopy, pcGetusername(this));
        pcSetpassword(theCopy, pcGetpassword(this));
        pcSetcreationTimestamp(theCopy, pcGetcreationTimestamp(this));
    }

    /**
     * Causes this object to eagerly load onto itself all of its relationships.
     *
     * @see com.elronor.lang.Refreshable#refreshDeep
     */
    public void refreshDeep()
    {
        // Force loading all object state by refreshing
        refresh();
    }

    // Routes both values through the setters, so the password is encrypted at once and an
    // encryption failure surfaces from this constructor as a RuntimeException.
    public UsernamePasswordCredentials(String username, String password)
    {
        setUsername(username);
        setPassword(password);
    }

    public long getJpaId()
    {
        return pcGetjpaId(this);
    }

    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    public String getGroup()
    {
        return pcGetgroup(this);
    }

    public void setGroup(String group)
    {
        pcSetgroup(this, group);
    }

    public String getUsername()
    {
        return pcGetusername(this);
    }

    public void setUsername(String username)
    {
        pcSetusername(this, username);
    }

    public String getPassword()
    {
        try
        {
            // Decrypts only when nothing is cached and an encrypted value exists; a null stored
            // password returns null, and later calls reuse the cached clear text without
            // decrypting again.
            if (clearPassword == null && pcGetpassword(this) != null)
            {
                clearPassword = Encryptor.decryptString(pcGetpassword(this));
            }
            return clearPassword;
        }
        catch (Exception e)
        {
            // Any decryption failure becomes an unchecked exception that carries only this
            // message.
            throw new RuntimeException("Unable to decrypt password stored in database");
        }
    }

    // Base64-decodes the stored value without decrypting it; the result is not cached, and a
    // decoding failure becomes an unchecked exception.
    public String getOldStylePassword()
    {
        try
        {
            return Encryptor.base64DecodeString(pcGetpassword(this));
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unable to decrypt old-style password stored in database");
        }
    }

    public void setPassword(String password)
    {
        try
        {
            // Null is stored as null rather than encrypted; the cache is updated only after the
            // encrypted value has been stored, so a failed encryption leaves both the stored value
            // and the cache unchanged.
            pcSetpassword(this, (password == null) ? null : Encryptor.encryptString(password));
            clearPassword = password;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to encrypt password to store in database", e);
        }
    }

    public long getCreationTimestamp()
    {
        return pcGetcreationTimestamp(this);
    }

    public void setCreationTimestamp(long creationTimestamp)
    {
        pcSetcreationTimestamp(this, creationTimestamp);
    }

    public Date getCreationTime()
    {
        // Reads the stored long as milliseconds since the epoch, so an unset timestamp of 0 yields
        // the epoch itself.
        return new Date(getCreationTimestamp());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Requires the exact same runtime class, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        UsernamePasswordCredentials that = (UsernamePasswordCredentials) o;

        // Compares persisted fields only; the id, the version and the cached clear password are
        // ignored, and passwords are compared in their stored encrypted form, with null equal to
        // null.
        if (pcGetcreationTimestamp(this) != pcGetcreationTimestamp(that))
        {
            return false;
        }
        if (pcGetgroup(this) != null ? !pcGetgroup(this).equals(pcGetgroup(that)) : pcGetgroup(that) != null)
        {
            return false;
        }
        if (pcGetpassword(this) != null ? !pcGetpassword(this).equals(pcGetpassword(that)) : pcGetpassword(that) != null)
        {
            return false;
        }
        if (pcGetusername(this) != null ? !pcGetusername(this).equals(pcGetusername(that)) : pcGetusername(that) != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the same four fields that equals compares, so equal objects hash alike.
        int result = pcGetgroup(this) != null ? pcGetgroup(this).hashCode() : 0;
        result = 31 * result + (pcGetusername(this) != null ? pcGetusername(this).hashCode() : 0);
        result = 31 * result + (pcGetpassword(this) != null ? pcGetpassword(this).hashCode() : 0);
        // Folds the 64-bit timestamp into an int by XORing its high and low halves; for 4294967301
        // the high half is 1 and the low half is 5, so the contribution is 5 XOR 1 = 4.
        result = 31 * result + (int) (pcGetcreationTimestamp(this) ^ (pcGetcreationTimestamp(this) >>> 32));
        return result;
    }

    public String toString()
    {
        // The password appears only as *** or null, so neither the encrypted value nor the clear
        // value ends up in the string.
        return "group=" + pcGetgroup(this) +
            ", username=" + pcGetusername(this) +
            ", password=" + (pcGetpassword(this) == null ? null : "***") +
            ", creationTimeStamp=" + pcGetcreationTimestamp(this);
    }


    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Turns a missing class into NoClassDefFoundError, so a failure during static initialization
    // stops this class from loading.
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets the six persistent fields to their defaults; the transient clear-password cache and
    // the detached state are not reset.
    protected void pcClearFields()
    {
        creationTimestamp = 0L;
        group = null;
        jpaId = 0L;
        jpaVersion = 0;
        password = null;
        username = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        // Attaches the given StateManager directly, without the replaceStateManager handshake, and
        // then takes jpaId from the LongId oid.
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
        if (clear)
        {
            credentials.pcClearFields();
        }
        credentials.pcStateManager = sm;
        credentials.pcCopyKeyFieldsFromObjectId(oid);
        return credentials;
    }

    // Same as the oid variant, except that jpaId keeps its constructor default.
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
        if (clear)
        {
            credentials.pcClearFields();
        }
        credentials.pcStateManager = sm;
        return credentials;
    }

    // Six managed fields, matching the length of pcFieldNames and the slots handled in every
    // switch below.
    protected static int pcGetManagedFieldCount()
    {
        return 6;
    }

    @Override
    public void pcReplaceField(int index)
    {
        // Field indexes are absolute, so the inherited field count is subtracted to get this
        // class's slot; slots follow the order of pcFieldNames, so with an inherited count of 0,
        // index 4 is password and index 9 is rejected.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                creationTimestamp = pcStateManager.replaceLongField(this, index);
                return;
            case 1:
                group = pcStateManager.replaceStringField(this, index);
                return;
            case 2:
                jpaId = pcStateManager.replaceLongField(this, index);
                return;
            case 3:
                jpaVersion = pcStateManager.replaceIntField(this, index);
                // Marks the version as initialized; pcIsDetached reads this flag to treat the
                // instance as detached.
                pcVersionInit = true;
                return;
            case 4:
                password = pcStateManager.replaceStringField(this, index);
                return;
            case 5:
                username = pcStateManager.replaceStringField(this, index);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fields)
    {
        // Replaces fields one at a time in array order; an invalid index stops the loop with
        // IllegalArgumentException after the earlier fields have already been replaced.
        for (int i = 0; i < fields.length; i++)
        {
            pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField(int index)
    {
        // Pushes the current value of the slot to the StateManager, using the same slot mapping as
        // pcReplaceField.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                pcStateManager.providedLongField(this, index, creationTimestamp);
                return;
            case 1:
                pcStateManager.providedStringField(this, index, group);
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
                pcStateManager.providedStringField(this, index, username);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            pcProvideField(fields[i]);
        }
    }

    protected void pcCopyField(UsernamePasswordCredentials credentials, int index)
    {
        // Copies one field straight from another instance, with no StateManager notification;
        // unlike pcReplaceField, the version slot here does not set pcVersionInit.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                creationTimestamp = credentials.creationTimestamp;
                return;
            case 1:
                group = credentials.group;
                return;
            case 2:
                jpaId = credentials.jpaId;
                return;
            case 3:
                jpaVersion = credentials.jpaVersion;
                return;
            case 4:
                password = credentials.password;
                return;
            case 5:
                username = credentials.username;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object object, int[] fields)
    {
        UsernamePasswordCredentials credentials = (UsernamePasswordCredentials) object;
        // Both instances must share the same StateManager, and that StateManager must exist; the
        // mismatch check runs first, so two unmanaged instances reach the IllegalStateException.
        if (credentials.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++)
        {
            pcCopyField(credentials, fields[i]);
        }
    }

    @Override
    public Object pcGetGenericContext()
    {
        // This state query and the ones after it answer from the attached StateManager, and fall
        // back to null or false when the instance is unmanaged.
        if (pcStateManager == null)
        {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId()
    {
        if (pcStateManager == null)
        {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        StateManager sm = pcStateManager;
        // Asks RedefinitionHelper to run its dirty check on the StateManager before isDirty is
        // read.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    @Override
    public boolean pcIsNew()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.serializing();
    }

    @Override
    public void pcDirty(String fieldName)
    {
        // Without a StateManager the notification is dropped.
        if (pcStateManager == null)
        {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    @Override
    public Object pcGetVersion()
    {
        if (pcStateManager == null)
        {
            // An unmanaged instance reports its own version field, boxed as an Integer.
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    @Override
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
    {
        // An attached StateManager chooses its successor through replaceStateManager, and only an
        // unmanaged instance takes sm as given; the method is synchronized, so two concurrent
        // calls cannot both see a null StateManager.
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
            return;
        }
        this.pcStateManager = sm;
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid)
    {
        // Both pcCopyKeyFieldsToObjectId variants throw InternalException on every call.
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid)
    {
        // Stores the LongId value into slot 2, the jpaId slot, through the FieldConsumer; an oid
        // that is not a LongId fails with ClassCastException.
        LongId id = (LongId) oid;
        fm.storeLongField(2 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        // Sets jpaId directly, without StateManager notification; pcNewInstance calls this right
        // after attaching the StateManager.
        jpaId = ((LongId) oid).getId();
    }

    @Override
    public Object pcNewObjectIdInstance(Object oid)
    {
        // Builds a LongId from the string form of the id for this class; the class object is
        // loaded once and then kept in credentialsClass.
        return new LongId((credentialsClass != null ? credentialsClass : (credentialsClass = loadClass("com.elronor.collaboration.UsernamePasswordCredentials"))), (String) oid);
    }

    @Override
    public Object pcNewObjectIdInstance()
    {
        // Wraps the current jpaId, so an instance whose id was never assigned yields an id of 0.
        return new LongId((credentialsClass != null ? credentialsClass : (credentialsClass = loadClass("com.elronor.collaboration.UsernamePasswordCredentials"))), jpaId);
    }

    private static final long pcGetcreationTimestamp(UsernamePasswordCredentials credentials)
    {
        if (credentials.pcStateManager == null)
        {
            return credentials.creationTimestamp;
        }
        // The getter tells the StateManager which slot is about to be read, so it can load that
        // slot first; the value is then read from the field itself, and the other pc getters
        // follow the same pattern.
        int i = pcInheritedFieldCount + 0;
        credentials.pcStateManager.accessingField(i);
        return credentials.creationTimestamp;
    }

    private static final void pcSetcreationTimestamp(UsernamePasswordCredentials credentials, long value)
    {
        if (credentials.pcStateManager == null)
        {
            credentials.creationTimestamp = value;
            return;
        }
        // The field is not assigned here; the StateManager receives the old and the new value, and
        // the field changes only through it, as in every other managed pc setter.
        credentials.pcStateManager.settingLongField(credentials, pcInheritedFieldCount + 0,
            credentials.creationTimestamp, value, 0);
    }

    private static final String pcGetgroup(UsernamePasswordCredentials credentials)
    {
        if (credentials.pcStateManager == null)
        {
            return credentials.group;
        }
        int i = pcInheritedFieldCount + 1;
        credentials.pcStateManager.accessingField(i);
        return credentials.group;
    }

    private static final void pcSetgroup(UsernamePasswordCredentials credentials, String value)
    {
        if (credentials.pcStateManager == null)
        {
            credentials.group = value;
            return;
        }
        credentials.pcStateManager.settingStringField(credentials, pcInheritedFieldCount + 1,
            credentials.group, value, 0);
    }

    private static final long pcGetjpaId(UsernamePasswordCredentials credentials)
    {
        if (credentials.pcStateManager == null)
        {
            return credentials.jpaId;
        }
        int i = pcInheritedFieldCount + 2;
        credentials.pcStateManager.accessingField(i);
        return credentials.jpaId;
    }

    private static final void pcSetjpaId(UsernamePasswordCredentials credentials, long value)
    {
        if (credentials.pcStateManager == null)
        {
            credentials.jpaId = value;
            return;
        }
        credentials.pcStateManager.settingLongField(credentials, pcInheritedFieldCount + 2,
            credentials.jpaId, value, 0);
    }

    private static final int pcGetjpaVersion(UsernamePasswordCredentials credentials)
    {
        if (credentials.pcStateManager == null)
        {
            return credentials.jpaVersion;
        }
        int i = pcInheritedFieldCount + 3;
        credentials.pcStateManager.accessingField(i);
        return credentials.jpaVersion;
    }

    private static final void pcSetjpaVersion(UsernamePasswordCredentials credentials, int value)
    {
        if (credentials.pcStateManager == null)
        {
            credentials.jpaVersion = value;
            // Only the unmanaged path marks the version as initialized here.
            credentials.pcVersionInit = true;
            return;
        }
        credentials.pcStateManager.settingIntField(credentials, pcInheritedFieldCount + 3,
            credentials.jpaVersion, value, 0);
    }

    private static final String pcGetpassword(UsernamePasswordCredentials credentials)
    {
        if (credentials.pcStateManager == null)
        {
            return credentials.password;
        }
        int i = pcInheritedFieldCount + 4;
        credentials.pcStateManager.accessingField(i);
        return credentials.password;
    }

    private static final void pcSetpassword(UsernamePasswordCredentials credentials, String value)
    {
        if (credentials.pcStateManager == null)
        {
            credentials.password = value;
            return;
        }
        credentials.pcStateManager.settingStringField(credentials, pcInheritedFieldCount + 4,
            credentials.password, value, 0);
    }

    private static final String pcGetusername(UsernamePasswordCredentials credentials)
    {
        if (credentials.pcStateManager == null)
        {
            return credentials.username;
        }
        int i = pcInheritedFieldCount + 5;
        credentials.pcStateManager.accessingField(i);
        return credentials.username;
    }

    private static final void pcSetusername(UsernamePasswordCredentials credentials, String value)
    {
        if (credentials.pcStateManager == null)
        {
            credentials.username = value;
            return;
        }
        credentials.pcStateManager.settingStringField(credentials, pcInheritedFieldCount + 5,
            credentials.username, value, 0);
    }

    // Offset added to each local slot to form the absolute field index used by every accessor and
    // switch.
    private static int pcInheritedFieldCount;
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    // Set when a version is assigned through pcReplaceField or the unmanaged version setter;
    // pcIsDetached reads it.
    protected transient boolean pcVersionInit;
    // Null while unmanaged; every pc accessor checks it to choose between direct field access and
    // StateManager calls.
    protected transient StateManager pcStateManager;
    // Class objects loaded lazily through loadClass on first use and reused afterwards.
    static Class stringClass;
    static Class credentialsClass;

    static
    {
        // The order of these names defines slots 0 to 5 used by every switch and accessor; the
        // types and flags arrays must keep the same order.
        pcFieldNames = new String[]{
            "creationTimestamp",
            "group",
            "jpaId",
            "jpaVersion",
            "password",
            "username"
        };
        pcFieldTypes = new Class[]{
            Long.TYPE,
            (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))),
            Long.TYPE,
            Integer.TYPE,
            (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))),
            (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))
        };
        // Per-field flags handed to PCRegistry in slot order; the version slot carries a different
        // value from the other slots.
        pcFieldFlags = new byte[]{
            (byte) 26,
            (byte) 26,
            (byte) 26,
            (byte) 21,
            (byte) 26,
            (byte) 26
        };
        // Registers the field metadata and a prototype instance with PCRegistry when the class
        // initializes, so the runtime can find them for this class.
        PCRegistry.register(
        (credentialsClass != null ? credentialsClass : (credentialsClass = loadClass("com.elronor.collaboration.UsernamePasswordCredentials"))),
            pcFieldNames,
            pcFieldTypes,
            pcFieldFlags,
            pcPCSuperclass,
            "UsernamePasswordCredentials",
            new UsernamePasswordCredentials());
    }

    // Detached state kept while the instance is unmanaged; the Externalizable methods write and
    // read it.
    private transient Object pcDetachedState;

    public Boolean pcIsDetached()
    {
        // With a StateManager, its answer decides; otherwise a detached state other than
        // DESERIALIZED, a non-zero version or an initialized version each counts as detached, and
        // null is returned when none of these holds.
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
        return null;
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Reads values in the same order writeExternal writes them: the unmanaged extras, the
        // detached state, the StateManager, then the six fields in slot order; a change to one
        // side must be mirrored on the other.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Goes through pcReplaceStateManager, so a StateManager that is already attached chooses
        // its replacement.
        pcReplaceStateManager((StateManager) in.readObject());
        creationTimestamp = in.readLong();
        group = (String) in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        password = (String) in.readObject();
        username = (String) in.readObject();
    }

    // Empty hook for extra unmanaged state; an override must be matched by one of pcWriteUnmanaged
    // that writes the same values in the same order.
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
    }

    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        pcWriteUnmanaged(out);
        // An attached StateManager may write the detached form itself; when writeDetached returns
        // true, the field values are not written here.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        }
        else {
            // An unmanaged instance writes its detached state and a null StateManager, the two
            // objects readExternal reads before the fields.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // The transient clear password is never written, so a deserialized instance decrypts on
        // its first getPassword.
        out.writeLong(creationTimestamp);
        out.writeObject(group);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(password);
        out.writeObject(username);
    }

    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
    }
}
