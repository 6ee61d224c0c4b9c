/*
 * Stores a username, a password and an SSH private key as a JPA entity managed by OpenJPA, with
 * the password and the key held only as Encryptor ciphertext in their persistent columns. The
 * public setters encrypt a value before storing it and keep the clear text in a transient cache.
 * The getters decrypt lazily on first use and then reuse that cache. Every persistent read and
 * write goes through the static pcGet/pcSet helpers, which report to the attached StateManager if
 * there is one and touch the field directly otherwise. Field indices 0 to 4
 * (encodedClientPrivateKey, jpaId, jpaVersion, password, username) are shared by the registration
 * tables, the replace/provide/copy switches and the externalized stream, so their order must stay
 * the same everywhere.
 */
package com.elronor.collaboration;

import com.dalrolia.dmznode.ssh.SshKeyException;
import com.dalrolia.dmznode.ssh.SshKeyUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.configuration.Encryptor;
import com.fortify.annotations.FortifyPassword;

import java.io.Externalizable;
import java.io.IOException;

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
 * This class is a container for a username, password and client's
 * private key. The password and the private key are stored encrypted.
 */
@Entity
@Table(name="PrivateKeyCredentials")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
		justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class PrivateKeyCredentials extends AbstractPersistableObject implements Copyable, Refreshable,
        PersistenceCapable, Externalizable {

    // Used for the debug trace before key verification and for the warnings logged when public key
    // derivation fails.
    private static final Logger logger = Logger.getLogger(PrivateKeyCredentials.class);
    
    // Managed field index 1; its value is also wrapped in the LongId object ids built by
    // pcNewObjectIdInstance.
    @Id @Column(name="OID") @GeneratedValue private long jpaId;
    // Managed field index 2, used for optimistic locking; a nonzero value also makes pcIsDetached
    // report TRUE for an unmanaged instance.
    @Version @Column(name="JdoVersion") private int jpaVersion;

    @Column(name="Username") private String username;
    // Holds the Encryptor ciphertext, never the clear password; equals and hashCode compare this
    // ciphertext.
    @Column(name="Password") @FortifyPassword private String password;
    // Clear-text cache, filled by setPassword or by the first successful getPassword; it is
    // neither persisted nor externalized, and copyInto resets it to null.
    @FortifyPassword private transient String clearPassword;

    // Ciphertext of the key, index 0 in every field table; the column name differs from the field
    // name.
    @Column(name="EncodedClientPrivateKey2") private String encodedClientPrivateKey;
    // Clear-text cache of the key, filled by the key setter or by decryptEncodedClientPrivateKey
    // and reused afterwards.
    private transient String clearEncodedClientPrivateKey;

    // Set to 0 in the static block, so a global field number equals the local index (0 to 4) used
    // in the switches.
    private static int pcInheritedFieldCount;
    // Parallel arrays indexed by managed field number, filled by pcClassesFromNamesInitHelper and
    // handed to PCRegistry.
    private static String pcFieldNames[];
    private static byte pcFieldFlags[];
    private static Class pcFieldTypes[];
    private static Class pcPCSuperclass;
    // While this is null the instance is unmanaged and the pc helpers read and write fields
    // directly; once it is set, accesses are reported to it.
    protected transient StateManager pcStateManager;
    // Consulted by pcIsDetached and written by writeExternal when no state manager is attached.
    private transient Object pcDetachedState;
    // Set when the version field is assigned, through pcReplaceField case 2 or pcSetjpaVersion
    // while unmanaged; pcIsDetached treats it as a sign of detachment.
    protected transient boolean pcVersionInit;
    
    // Lazily filled caches so each class lookup through classForName happens at most once.
    static Class stringClass; /* cached reflection information */
    static Class privateKeyCredentialsClass;
    static { // Initialize the reflection information stored in the class
        // Must run before registration, because it fills the name, type and flag arrays that
        // register receives.
        pcClassesFromNamesInitHelper();
        pcPCSuperclass = null;
        pcInheritedFieldCount = 0;
        // Registers the metadata with a prototype instance; pcNewInstance called on that prototype
        // is what creates further instances.
        PCRegistry.register((privateKeyCredentialsClass == null)
                    ? (privateKeyCredentialsClass = classForName("com.elronor.collaboration.PrivateKeyCredentials"))
                    : privateKeyCredentialsClass,
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "PrivateKeyCredentials", new com.elronor.collaboration.PrivateKeyCredentials());
    }
    
    /** 
     * Creates a new PrivateKeyCredentials instance
     */
    public PrivateKeyCredentials() {
    }
    
    /**
     * Creates a new PrivateKeyCredentials instance
     * @param username
     * @param password
     * @param encodedClientPrivateKey
     * @throws CredentialsException if problem processing encoded client private key
     */
    public PrivateKeyCredentials(String username, String password, String encodedClientPrivateKey)
    throws CredentialsException {
        // Each setter encrypts its own value; if the key fails SSH verification, the constructor
        // throws CredentialsException and no instance is returned.
        setUsername(username);
        setPassword(password);
        setEncodedClientPrivateKey(encodedClientPrivateKey);
    }

    /**
     * @return persistent longId field
     */
    public long getJpaId() {
        // Reads through pcGetjpaId so an attached state manager sees the access before the value
        // is returned.
        return pcGetjpaId(this);
    }

    /**
     * @return persistent version
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Gets the username
     *
     * @return String containing username
     */
    public String getUsername() {
        return pcGetusername(this);
    }

    /**
     * Sets the username
     *
     * @param username -- a String containing username
     */
    public void setUsername(String username) {
        // Usernames are stored unencrypted.
        pcSetusername(this, username);
    }
    
    /**
     * Gets the password
     *
     * @return String containing password
     * @throws CredentialsException
     */
    public String getPassword() throws CredentialsException {
        // Decrypts only when no clear value is cached and ciphertext exists; a null ciphertext
        // returns null, and later calls reuse the cached result.
        try {
            if ((clearPassword == null) && (pcGetpassword(this) != null)) {
                clearPassword = Encryptor.decryptString(pcGetpassword(this));
            }
            return clearPassword;
        } catch (Exception e) {
            // Any decryption failure becomes a CredentialsException; the original exception is not
            // attached.
            throw new CredentialsException("Unable to decrypt password stored in database");
        }
    }

    /**
     * Sets the password
     *
     * @param password -- a String containing a password
     * @throws CredentialsException
     */
    public void setPassword(String password) throws CredentialsException {
        try {
            // Null is stored as null without encryption; if encryption throws, neither the
            // persistent field nor the cache has been changed.
            pcSetpassword(this, (password == null) ? null : Encryptor.encryptString(password));
            clearPassword = password;
        } catch (Exception e) {
            throw new CredentialsException("Unable to encrypt password to store in database");
        }
    }

    /**
     * Gets the decrypted encoded client private key
     *
     * @return String containing the encoded client private key
     * @throws CredentialsException
     */
    public String getEncodedClientPrivateKey() throws CredentialsException {
        // Returns null when no key is stored; otherwise the clear key, decrypted once and cached.
        decryptEncodedClientPrivateKey();
        return clearEncodedClientPrivateKey;
    }

    // Shared by getEncodedClientPrivateKey and getEncodedClientPublicKey so that both fill the
    // same cache.
    private void decryptEncodedClientPrivateKey() throws CredentialsException {
        try {
            if ((clearEncodedClientPrivateKey == null) && (pcGetencodedClientPrivateKey(this) != null)) {
                clearEncodedClientPrivateKey = Encryptor.decryptString(pcGetencodedClientPrivateKey(this));
            }
        } catch (Exception e) {
            throw new CredentialsException("Unable to decrypt encoded client private key stored in database.");
        }
    }

    /**
     * Sets the encoded client private key
     *
     * @param encodedClientPrivateKey -- a String containing the encoded client private key
     * @throws CredentialsException
     */
    public void setEncodedClientPrivateKey(String encodedClientPrivateKey) throws CredentialsException {
        // Verification and encryption both happen in the private helper.
        encryptEncodedClientPrivateKey(encodedClientPrivateKey);
    }

    private void encryptEncodedClientPrivateKey(String encodedClientPrivateKey) throws CredentialsException {
        // Final validation check, do not accept anything non-SSH
        if (logger.isDebugEnabled()) {
            logger.debug("Verify SSH private key for the encodedClientPrivateKey");
        }
        // Only a non-blank key is verified
        if (!StringUtil.isNullEmptyOrBlank(encodedClientPrivateKey)) {
            // Only a non-blank key is checked; null, empty or blank input skips verification and
            // is still stored (null as null, other values encrypted).
            try {
                SshKeyUtil.verifySshPrivateKey(encodedClientPrivateKey);
            } catch (SshKeyException e) {
                // Rejects the value and keeps the library's message; nothing has been stored yet,
                // so the previous key stays in place.
                throw new CredentialsException("Not a RSA or DSA private key. " + e.getMessage());
            }
        }

        try {
            // Runs only after verification has passed, and the cache is updated only if encryption
            // succeeds.
            pcSetencodedClientPrivateKey(this, (encodedClientPrivateKey == null) ? null : Encryptor.encryptString(encodedClientPrivateKey));
            clearEncodedClientPrivateKey = encodedClientPrivateKey;
        } catch (Exception e) {
            throw new CredentialsException("Unable to encrypt encodedClientPrivateKey to store in database");
        }
    }

    /**
     * Get the public key from the PrivateKey
     * @return the public key as a string
     */
    public String getEncodedClientPublicKey() throws CredentialsException {
        decryptEncodedClientPrivateKey();
        // With no usable key the method returns null without reading the password.
        if (StringUtil.isNullEmptyOrBlank(clearEncodedClientPrivateKey)) {
            return null;
        }

        try {
            // The decrypted password serves as the key's passphrase; getPassword can itself throw
            // CredentialsException before key parsing starts. The returned bytes are decoded as
            // UTF-8.
            byte[] formatedKey = SshKeyUtil.generatePublicKey(clearEncodedClientPrivateKey, getPassword(), 0, "", null);
            return new String(formatedKey, 0, formatedKey.length, "UTF-8");
        } catch (IOException e) {
            logger.warn("Error parsing client's private key");
            throw new CredentialsException("Error parsing client's private key", e);
        } catch (SshKeyException e) {
            // A key failure at this point is reported as a password problem, and the cause is
            // chained.
            logger.warn("Invalid Client Password!");
            throw new CredentialsException("Password Error decoding private key.", e);
        }
    }
    
    /**
     * Compares two PrivateKeyCredentials objects for equality
     *
     * @param other (Object) The other object to test against
     * @return boolean true if the objects are equal; false otherwise
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other != null && getClass() == other.getClass()) {
            PrivateKeyCredentials that = (PrivateKeyCredentials) other;

            // Compares the three persistent values as stored, so the password and key are compared
            // as ciphertext; id, version and the transient caches play no part.
            return (pcGetencodedClientPrivateKey(this) != null ? pcGetencodedClientPrivateKey(this).equals(pcGetencodedClientPrivateKey(that)) : pcGetencodedClientPrivateKey(that) == null)
                    && (pcGetpassword(this) != null ? pcGetpassword(this).equals(pcGetpassword(that)) : pcGetpassword(that)== null)
                    && (pcGetusername(this) != null ? pcGetusername(this).equals(pcGetusername(that)) : pcGetusername(that) == null);
        }

        return false;
    }

    /**
     * Creates and returns a copy of this object.
     *
     * @return a copy of this object
     */
    public Object copy() {
        // The new instance has no state manager, so copyInto writes its fields directly.
        Object theCopy = new PrivateKeyCredentials();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copy this object into the instance of object <tt>destination</tt>
     *
     * @param destination The PrivateKeyCredentials which is being copied to
     */
    public void copyInto(Object destination) {
        // A null destination is ignored without error.
        if (destination == null) {
            return;
        }
        
        // A destination of any other type throws ClassCastException.
        PrivateKeyCredentials theCopy = (PrivateKeyCredentials) destination;

        // Only the encrypted persistent values are copied. The transient clear caches are reset
        // rather than copied, and the id and version are not copied either, so the copy decrypts
        // on first access.
        pcSetusername(theCopy, pcGetusername(this));
        pcSetpassword(theCopy, pcGetpassword(this));
        pcSetencodedClientPrivateKey(theCopy, pcGetencodedClientPrivateKey(this));
        theCopy.clearPassword = null;
        theCopy.clearEncodedClientPrivateKey = null;
    }

    /**
     * Refreshes data members from the data store.
     */
    public void refreshDeep() {
    	// Delegates to the inherited refresh.
    	this.refresh();
    }

    /**
     * Returns a hash code value for the object.
     *
     * @return a hashcode value for the object.
     */
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike; for example, all
        // three null gives 0, and a null username with the other two set gives 29 times the
        // password hash plus the key hash.
        int result = ((pcGetusername(this) != null) ? pcGetusername(this).hashCode() : 0);
        result = (29 * result) + ((pcGetpassword(this) != null) ? pcGetpassword(this).hashCode() : 0);
        result = (29 * result) + ((pcGetencodedClientPrivateKey(this) != null) ? pcGetencodedClientPrivateKey(this).hashCode() : 0);

        return result;
    }

    /**
     * Returns a String representation of the object
     *
     * @return String containing user name
     */
    public String toString() {
        // Never includes the password or key, in either clear or encrypted form.
        return "username="+ pcGetusername(this) + ", password=****";
    }

    /* Start Enhanced Code */
    public int pcGetEnhancementContractVersion() {
        // Contract version reported to OpenJPA.
        return 2;
    }

    // Turns the checked ClassNotFoundException into a NoClassDefFoundError so it can be thrown
    // from static initialization.
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static void pcClassesFromNamesInitHelper() {
        // The position of each name fixes that field's number for every switch, helper and the
        // stream order.
        pcFieldNames = new String[5]; /* register state fields info */
        pcFieldNames[0] = "encodedClientPrivateKey";
        pcFieldNames[1] = "jpaId";
        pcFieldNames[2] = "jpaVersion";
        pcFieldNames[3] = "password";
        pcFieldNames[4] = "username";

        pcFieldTypes = new Class[5];
        pcFieldTypes[0] = (stringClass != null) ? stringClass
                : (stringClass = classForName("java.lang.String"));
        // The id and version are primitives, so they use primitive type tokens instead of String.
        pcFieldTypes[1] = Long.TYPE;
        pcFieldTypes[2] = Integer.TYPE;
        pcFieldTypes[3] = (stringClass != null) ? stringClass
                : (stringClass = classForName("java.lang.String"));
        pcFieldTypes[4] = (stringClass != null) ? stringClass
                : (stringClass = classForName("java.lang.String"));

        pcFieldFlags = new byte[5];
        // Per-field flag bytes registered alongside the names and types; the version field at
        // index 2 has its own value.
        pcFieldFlags[0] = 26;
        pcFieldFlags[1] = 26;
        pcFieldFlags[2] = 21;
        pcFieldFlags[3] = 26;
        pcFieldFlags[4] = 26;
    }

    // Resets only the five persistent fields; the clear-text caches and pcVersionInit keep their
    // values.
    protected void pcClearFields() {
        this.encodedClientPrivateKey = null;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.password = null;
        this.username = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
            boolean clear) {

        // Called on the registered prototype; the result gets the given state manager and takes
        // its id from the object id.
        PrivateKeyCredentials result = new PrivateKeyCredentials();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // The object id must be a LongId, or a ClassCastException is thrown.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        PrivateKeyCredentials result = new PrivateKeyCredentials();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 5;
    }

    public void pcReplaceField(int field) {
        // Converts the global field number to a local index; a negative index or one above 4
        // throws IllegalArgumentException.
        int i = field - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0 :
            // The state manager supplies the new value, which is stored directly into the field.
            this.encodedClientPrivateKey = this.pcStateManager
                    .replaceStringField(this, field);
            return;
        case 1 :
            this.jpaId = this.pcStateManager.replaceLongField(this, field);
            return;
        case 2 :
            this.jpaVersion = this.pcStateManager.replaceIntField(this, field);
            // Records that the version now holds a value, so pcIsDetached can tell it apart from
            // an unset version.
            this.pcVersionInit = true;
            return;
        case 3 :
            this.password = this.pcStateManager.replaceStringField(
                    this, field);
            return;
        case 4 :
            this.username = this.pcStateManager.replaceStringField(
                    this, field);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields) {
        // Replaces the fields in the order given.
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    public void pcProvideField(int field) {
        // The reverse of pcReplaceField: it hands the current field values to the state manager
        // using the same index mapping.
        int i = field - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0 :
            this.pcStateManager.providedStringField(this, field,
                    this.encodedClientPrivateKey);
            return;
        case 1 :
            this.pcStateManager.providedLongField(this, field, this.jpaId);
            return;
        case 2 :
            this.pcStateManager.providedIntField(this, field, this.jpaVersion);
            return;
        case 3 :
            this.pcStateManager.providedStringField(this, field, this.password);
            return;
        case 4 :
            this.pcStateManager.providedStringField(this, field, this.username);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    protected void pcCopyField(PrivateKeyCredentials fromObject, int field) {
        // Copies raw field values between two instances without notifying any state manager.
        int i = field - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0 :
            this.encodedClientPrivateKey = fromObject.encodedClientPrivateKey;
            return;
        case 1 :
            this.jpaId = fromObject.jpaId;
            return;
        case 2 :
            this.jpaVersion = fromObject.jpaVersion;
            return;
        case 3 :
            this.password = fromObject.password;
            return;
        case 4 :
            this.username = fromObject.username;
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object fromObject, int[] fields) {
        PrivateKeyCredentials blTemp = (PrivateKeyCredentials) fromObject;
        // Both instances must share the same state manager, which must not be null; if both are
        // null the first check passes and IllegalStateException is thrown.
        if (blTemp.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(blTemp, fields[i]);
        }
    }

    public Object pcGetGenericContext() {
        // The state queries below give neutral answers (null or false) for unmanaged instances.
        if (pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        StateManager sm = this.pcStateManager;
        // Gives the state manager a chance to detect changes before dirtiness is read.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if (pcStateManager == null) {
            // Unmanaged instances report their own version field, boxed.
            return new Integer(jpaVersion);
        }
        return this.pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(StateManager sm)
            throws SecurityException {
        // When a state manager is already attached, it decides what replaces it.
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
            return;
        }
        this.pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {
        // Copying key fields into an object id is unsupported and always throws InternalException.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
        LongId idTemp = (LongId) oid;
        // Passes the id to the consumer as field 1 (plus the inherited count) instead of assigning
        // it directly.
        fm.storeLongField(1 + pcInheritedFieldCount, idTemp.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId idTemp = (LongId) oid;
        this.jpaId = idTemp.getId();
    }

    public Object pcNewObjectIdInstance(Object oid) {
        // Builds an id from its string form, which the LongId constructor parses.
        return new LongId(
                (privateKeyCredentialsClass == null)
                        ? (privateKeyCredentialsClass = classForName("com.elronor.collaboration.PrivateKeyCredentials"))
                        : privateKeyCredentialsClass,
                (String) oid);
    }

    public Object pcNewObjectIdInstance() {
        // Reads jpaId directly, without an access notification.
        return new LongId(
                (privateKeyCredentialsClass == null)
                        ? (privateKeyCredentialsClass = classForName("com.elronor.collaboration.PrivateKeyCredentials"))
                        : privateKeyCredentialsClass,
                this.jpaId);
    }

    private static final String pcGetencodedClientPrivateKey(PrivateKeyCredentials inst) {
        // Template for all getters: when managed, it first announces the access so the state
        // manager can load the field, then returns it.
        if (inst.pcStateManager == null) {
            return inst.encodedClientPrivateKey;
        }
        int f = pcInheritedFieldCount + 0;
        inst.pcStateManager.accessingField(f);
        return inst.encodedClientPrivateKey;
    }

    private static final void pcSetencodedClientPrivateKey(PrivateKeyCredentials inst,
            String value) {
        if (inst.pcStateManager == null) {
            inst.encodedClientPrivateKey = value;
            return;
        }
        // Template for all setters: when managed, the state manager gets the old and new values
        // and does the assignment; this helper never writes the field itself.
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 0,
                inst.encodedClientPrivateKey, value, 0);
    }

    private static final long pcGetjpaId(PrivateKeyCredentials inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaId;
        }
        int f = pcInheritedFieldCount + 1;
        inst.pcStateManager.accessingField(f);
        return inst.jpaId;
    }

    private static final void pcSetjpaId(PrivateKeyCredentials inst, long value) {
        if (inst.pcStateManager == null) {
            inst.jpaId = value;
            return;
        }
        inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 1,
                inst.jpaId, value, 0);
    }

    private static final int pcGetjpaVersion(PrivateKeyCredentials inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaVersion;
        }
        int f = pcInheritedFieldCount + 2;
        inst.pcStateManager.accessingField(f);
        return inst.jpaVersion;
    }

    private static final void pcSetjpaVersion(PrivateKeyCredentials inst, int value) {
        if (inst.pcStateManager == null) {
            inst.jpaVersion = value;
            // While unmanaged, assigning a version also marks it as initialised.
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 2,
                inst.jpaVersion, value, 0);
    }

    private static final String pcGetpassword(PrivateKeyCredentials inst) {
        if (inst.pcStateManager == null) {
            return inst.password;
        }
        int f = pcInheritedFieldCount + 3;
        inst.pcStateManager.accessingField(f);
        return inst.password;
    }

    private static final void pcSetpassword(PrivateKeyCredentials inst, String value) {
        if (inst.pcStateManager == null) {
            inst.password = value;
            return;
        }
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 3,
                inst.password, value, 0);
    }

    private static final String pcGetusername(PrivateKeyCredentials inst) {
        if (inst.pcStateManager == null) {
            return inst.username;
        }
        int f = pcInheritedFieldCount + 4;
        inst.pcStateManager.accessingField(f);
        return inst.username;
    }

    private static final void pcSetusername(PrivateKeyCredentials inst, String value) {
        if (inst.pcStateManager == null) {
            inst.username = value;
            return;
        }
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 4,
                inst.username, value, 0);
    }

    public Boolean pcIsDetached() {
        // Gives a three-way answer: the state manager decides when attached; otherwise detached
        // state other than DESERIALIZED, a nonzero version or an initialised version means TRUE,
        // and anything else returns null for unknown.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        if ((pcGetDetachedState() != null)
                && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
            return Boolean.TRUE;
        }
        if (jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        this.pcDetachedState = state;
    }

    public void readExternal(java.io.ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Reads in the same order writeExternal writes: the unmanaged hook, detached state, state
        // manager, then the five fields in index order.
        pcReadUnmanaged(in);

        Object pcStateObj = in.readObject();
        this.pcSetDetachedState(pcStateObj);

        StateManager savedSm = (StateManager) in.readObject();
        // The restored state manager is installed through pcReplaceStateManager, so an existing
        // one can decide on the replacement.
        this.pcReplaceStateManager(savedSm);

        this.encodedClientPrivateKey = (String) in.readObject();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.password = (String) in.readObject();
        this.username = (String) in.readObject();
    }

    protected void pcReadUnmanaged(java.io.ObjectInput in) throws IOException,
            ClassNotFoundException {

    }

    // When a state manager is attached and writes the object itself, it returns true and nothing
    // more is written.
    public void writeExternal(java.io.ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            Object pcState = this.pcGetDetachedState();
            out.writeObject(pcState);
            StateManager sm = null;
            // A null state manager is written explicitly so readExternal finds an object in that
            // slot.
            out.writeObject(sm);
        }

        // Only the persistent values are written, with the password and key as ciphertext; the
        // clear caches are not written, so the reader decrypts on first access.
        out.writeObject(this.encodedClientPrivateKey);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.password);
        out.writeObject(this.username);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws IOException {

    }

    /* END Enhanced Code */

}
