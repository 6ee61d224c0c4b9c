/*
 * Persists a named SSH private key with its password, keeping only Encryptor output in the mapped
 * columns and caching the clear values in transient fields. The public setters validate and
 * encrypt on the way in, and the getters decrypt lazily on first read and reuse the cached result
 * afterwards. getEncodedPublicKey uses both caches to derive the public key through SshKeyUtil.
 * The public accessors reach persistent fields through the static pcGet/pcSet helpers, which
 * consult the OpenJPA StateManager when one is attached and touch the fields directly otherwise.
 * The remaining pc methods and the static initializer implement OpenJPA's PersistenceCapable
 * contract with field slots 0 to 4 (alias, encodedPrivateKey, jpaId, jpaVersion, password), and
 * writeExternal and readExternal stream those fields in the same order.
 */
package com.dalrolia.dmznode.ssh;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.configuration.Encryptor;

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
 * An SSH private key entry.
 *
 * The private key and the password protecting it are stored in encrypted form using the
 * Encryptor class.
 */
@Entity
@Table(name = "SshKeys")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class SshKey extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    // Database identity in slot 2; pcCopyKeyFieldsFromObjectId fills it from a LongId and
    // pcNewObjectIdInstance wraps it into one.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    // Optimistic-lock version in slot 3; a nonzero value is one of the signs pcIsDetached treats
    // as detached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // The logical name for the key
    @Column(name = "Alias")
    private String alias;

    // The password that secures the key.
    @Column(name = "Password")
    private String password;
    // Cached clear text of password. Being transient, it is not persisted and not written by
    // writeExternal, so after loading or deserialization it stays null until getPassword decrypts
    // the stored value.
    private transient String clearPassword;

    /** This field stores the encrypted SSH private key. */
    @Column(name = "EncodedPrivateKey")
    private String encodedPrivateKey;
    // Cached clear text of encodedPrivateKey, filled by encryptEncodedPrivateKey or on first
    // decryption; like clearPassword it is never streamed.
    private transient String clearEncodedPrivateKey;

    private static final Logger logger = Logger.getLogger(SshKey.class);

    /**
     * Creates a new key entry. This constructor throws an exception if the
     * private key is invalid.
     * @param alias the logical name for the key
     * @param password the password used to encrypt and decrypt the key
     * @param encodedPrivateKey the SSH private key, in encoded format.
     * @throws SshKeyException if the private key is invalid.
     */
    public SshKey(String alias, String password, String encodedPrivateKey) throws SshKeyException {
        setAlias(alias);
        setPassword(password);
        // If validation of the key throws, the constructor fails after alias and password were
        // already set, so no instance is returned.
        setEncodedPrivateKey(encodedPrivateKey);
    }

    public long getJpaId() {
        // Goes through pcGetjpaId so that an attached state manager is told the field is being
        // read.
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Returns the logical name for the key.
     * @return the logical name for the key
     */
    public String getAlias() {
        return pcGetalias(this);
    }

    /**
     * Specifies the logical name for the key.
     * @param alias the logical name for the key.
     */
    public void setAlias(String alias) {
        pcSetalias(this, alias);
    }

    /**
     * Returns the decrypted password used to secure this key.
     * @return the decrypted password used to secure this key.
     * @throws SshKeyException if unable to decrypt the retrieved password.
     */
    public String getPassword() throws SshKeyException {
        try {
            // Decrypts only when nothing is cached and a stored value exists. A null stored
            // password returns null without calling Encryptor, and once the cache is filled later
            // calls return it without decrypting again.
            if ((clearPassword == null) && (pcGetpassword(this) != null)) {
                clearPassword = Encryptor.decryptString(pcGetpassword(this));
            }
            return clearPassword;
        } catch (Exception e ) {
            // Any exception from decryption, checked or unchecked, is wrapped, so callers see only
            // SshKeyException.
            throw new SshKeyException("Unable to decrypt password stored in database", e);
        }
    }

    /**
     * Specifies the password used to secure this key.
     * @param password the clear-text key used to secure this key
     * @throws SshKeyException if unable to encrypt the password.
     */
    public void setPassword(String password) throws SshKeyException {
        try {
            // Encryption runs while the argument is evaluated, so if it throws, pcSetpassword is
            // never called and both the stored and cached values keep their previous contents;
            // null is stored as null without encrypting.
            pcSetpassword(this, (password == null) ? null : Encryptor.encryptString(password));
        }
        catch (Exception e) {
            throw new SshKeyException("Unable to encrypt password to store in database", e);
        }
        // Set only after the stored value was updated, which keeps the cache matching the
        // encrypted column so getPassword need not decrypt what was just set.
        clearPassword = password;
    }

    /**
     * Returns the decrypted SSH private key.
     * @return the decrypted SSH private key.
     * @throws SshKeyException if unable to decrypt the private key.
     */
    public String getEncodedPrivateKey() throws SshKeyException {
        decryptEncodedPrivateKey();
        return clearEncodedPrivateKey;
    }

    // Shared by getEncodedPrivateKey and getEncodedPublicKey so both fill the same cache.
    private void decryptEncodedPrivateKey() throws SshKeyException {
        try {
            // Same lazy rule as getPassword: while the cache is non-null no decryption happens,
            // and a null column leaves the cache null.
            if ((clearEncodedPrivateKey == null) && (pcGetencodedPrivateKey(this) != null)) {
                clearEncodedPrivateKey = Encryptor.decryptString(pcGetencodedPrivateKey(this));
            }
            return;
        } catch (Exception e ) {
            throw new SshKeyException("Unable to decrypt encoded private key stored in database.", e);
        }
    }

    /**
     * Specifies the SSH private key, encoded as per id_dsa or id_rsa files.
     * @param encodedPrivateKey the SSH private key, encoded as per id_dsa or id_rsa files.
     * @throws SshKeyException if the key is invalid or cannot be encrypted
     */
    public void setEncodedPrivateKey(String encodedPrivateKey) throws SshKeyException {
        // Delegates so that validation, encryption and the cache update stay in one place.
        encryptEncodedPrivateKey(encodedPrivateKey);
    }

    private void encryptEncodedPrivateKey(String encodedPrivateKey) throws SshKeyException {

        // Check that the key is a valid SSH private key.
        if (!StringUtil.isNullEmptyOrBlank(encodedPrivateKey)) {
            // Validation is skipped for null, empty or blank input, so for example a string of
            // spaces is encrypted and stored without being checked, while null clears the key.
            SshKeyUtil.verifySshPrivateKey(encodedPrivateKey);
        }

        try {
            // As with the password, encryption is evaluated before the setter runs, so a failing
            // encryptString leaves the stored and cached key unchanged.
            pcSetencodedPrivateKey(this, (encodedPrivateKey == null) ? null : Encryptor.encryptString(encodedPrivateKey));
        } catch (Exception e) {
            throw new SshKeyException("Unable to encrypt encodedPrivateKey to store in database", e);
        }
        // Reached only after validation and encryption both succeeded.
        clearEncodedPrivateKey = encodedPrivateKey;
    }

    /**
     * Returns the public key string corresponding to the private key.
     * This is possible only if the key and password match.
     * If no private key is set, returns {@code null}
     * @return the public key string corresponding to the private key, or null if no private key is set.
     * @throws SshKeyException if an error occurs while decrypting the private key, or
     * the password does not match the key.
     */
    public String getEncodedPublicKey() throws SshKeyException {
        // The cache must be filled first because the check and the call below read
        // clearEncodedPrivateKey directly instead of going through getEncodedPrivateKey.
        decryptEncodedPrivateKey();
        // Returns null for a blank key as well as a missing one, which covers the blank values
        // encryptEncodedPrivateKey stores without validation.
        if (StringUtil.isNullEmptyOrBlank(clearEncodedPrivateKey)) {
            return null;
        }
        try {
            // An SshKeyException from getPassword propagates unwrapped; only IOException is caught
            // below.
            byte[] formattedKey = SshKeyUtil.generatePublicKey(clearEncodedPrivateKey, getPassword(), 0, "", null);
            // Decodes the returned bytes as UTF-8; an unsupported-encoding failure is an
            // IOException and lands in the catch below.
            return new String(formattedKey, 0, formattedKey.length, "UTF-8");
        }
        // IOException most likely there was a parsing error with key.
        catch (IOException e) {
            logger.warn("Error parsing private key", e);
            // The failure is logged at warn level here and also rethrown wrapped, so it reaches
            // both the log and the caller.
            throw new SshKeyException("Error parsing private key", e);
        }
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Skips validation and encryption; pcNewInstance and the static initializer use it to create
    // blank instances.
    public SshKey () {
    }

    // Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so the lookup
    // can sit inside initializer expressions and the static block.
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets the five managed fields to defaults but leaves the transient caches clearPassword and
    // clearEncodedPrivateKey as they are.
    protected void pcClearFields() {
        alias=null;
        encodedPrivateKey=null;
        jpaId=0;
        jpaVersion=0;
        password=null;
    }

    // Creates a fresh instance bound to the given state manager and copies the id out of oid,
    // which must be a LongId for the cast in pcCopyKeyFieldsFromObjectId to succeed.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        SshKey result = new SshKey();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        SshKey result = new SshKey();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 5;
    }

    public void pcReplaceField(int index) {
        // Indices are absolute; subtracting pcInheritedFieldCount, which the static block sets to
        // 0, gives the local slot. For example index 3 maps to jpaVersion and also sets
        // pcVersionInit.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
            case 0:
                alias = pcStateManager.replaceStringField(this, index);
                break;
            case 1:
                encodedPrivateKey = pcStateManager.replaceStringField(this, index);
                break;
            case 2:
                jpaId = pcStateManager.replaceLongField(this, index);
                break;
            case 3:
                jpaVersion = pcStateManager.replaceIntField(this, index);
                // Marks the version as initialized, which pcIsDetached later counts as a sign of
                // detachment even when jpaVersion is 0.
                pcVersionInit = true;
                break;
            case 4:
                password = pcStateManager.replaceStringField(this, index);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    // Mirror of pcReplaceField: hands the raw value of the selected slot to the state manager, so
    // password and key go out still encrypted.
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
            case 0:
                pcStateManager.providedStringField(this, index, alias);
                break;
            case 1:
                pcStateManager.providedStringField(this, index, encodedPrivateKey);
                break;
            case 2:
                pcStateManager.providedLongField(this, index, jpaId);
                break;
            case 3:
                pcStateManager.providedIntField(this, index, jpaVersion);
                break;
            case 4:
                pcStateManager.providedStringField(this, index, password);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    // Copies the raw field from another instance with the same slot mapping; encrypted columns are
    // copied as stored and the transient caches are not copied.
    protected void pcCopyField(SshKey from,int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
            case 0:
                alias = from.alias;
                break;
            case 1:
                encodedPrivateKey = from.encodedPrivateKey;
                break;
            case 2:
                jpaId = from.jpaId;
                break;
            case 3:
                jpaVersion = from.jpaVersion;
                break;
            case 4:
                password = from.password;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object other, int[] indices) {
        SshKey o = (SshKey) other;
        // Both instances must share the same state manager, and it must be non-null, before any
        // field is copied.
        if (o.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(o,indices[i]);
        }
    }

    public Object pcGetGenericContext() {
        // These query methods return null or false when no manager is attached, so a freshly
        // constructed instance reports itself as not persistent, not new and not dirty.
        if (pcStateManager==null) {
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
        if (pcStateManager==null) {
            return false;
        }
        StateManager myPCStateManager = pcStateManager;
        // Runs RedefinitionHelper.dirtyCheck on a local copy of the manager before asking it for
        // isDirty.
        RedefinitionHelper.dirtyCheck(myPCStateManager);
        return pcStateManager.isDirty();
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
            // Without a manager the version comes from the local field, boxed.
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    // Synchronized so concurrent replacements run one at a time; an existing manager decides the
    // outcome by returning the manager to install.
    synchronized public void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (pcStateManager != null) {
            sm = pcStateManager.replaceStateManager(sm);
        }
        pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object dstOID) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object dstOID) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fs, Object oid) {
        // Stores the LongId's value into slot 2, jpaId, through the consumer rather than assigning
        // the field directly.
        LongId o = (LongId) oid;
        fs.storeLongField(2+pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object o) {
        LongId oid = (LongId) o;
        jpaId = oid.getId();
    }

    public Object pcNewObjectIdInstance(Object oid) {
        // Looks up the Class once and caches it in cachedSshKeyClass for later calls.
        return new LongId((cachedSshKeyClass != null ? cachedSshKeyClass
                : (cachedSshKeyClass = classForName("com.dalrolia.dmznode.ssh.SshKey"))), (String) oid);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId((cachedSshKeyClass != null ? cachedSshKeyClass
                : (cachedSshKeyClass = classForName("com.dalrolia.dmznode.ssh.SshKey"))), this.jpaId);
    }

    // Without a state manager the field is read directly; with one, accessingField is called first
    // with the absolute index so the manager can act before the value is returned.
    private final static String pcGetalias(SshKey that) {
        if (that.pcStateManager == null) {
            return that.alias;
        }
        int field = (pcInheritedFieldCount + 0);
        that.pcStateManager.accessingField(field);
        return that.alias;
    }

    // With a manager attached the field is not assigned here; old and new values are passed to
    // settingStringField and the manager takes over.
    private final static void pcSetalias(SshKey that, String val) {
        if (that.pcStateManager == null) {
            that.alias=val;
            return;
        }
        that.pcStateManager.settingStringField(that, (pcInheritedFieldCount + 0), that.alias, val, 0);
    }

    private final static String pcGetencodedPrivateKey(SshKey that) {
        if (that.pcStateManager == null) {
            return that.encodedPrivateKey;
        }
        int field = (pcInheritedFieldCount + 1);
        that.pcStateManager.accessingField(field);
        return that.encodedPrivateKey;
    }

    private final static void pcSetencodedPrivateKey(SshKey that, String val) {
        if (that.pcStateManager==null) {
            that.encodedPrivateKey=val;
            return;
        }
        that.pcStateManager.settingStringField(that, (pcInheritedFieldCount + 1), that.encodedPrivateKey, val, 0);
    }

    private final static long pcGetjpaId(SshKey that) {
        if (that.pcStateManager == null) {
            return that.jpaId;
        }
        int field = (pcInheritedFieldCount+2);
        that.pcStateManager.accessingField(field);
        return that.jpaId;
    }

    private final static void pcSetjpaId(SshKey that, long val) {
        if (that.pcStateManager == null) {
            that.jpaId=val;
            return;
        }
        that.pcStateManager.settingLongField(that, (pcInheritedFieldCount + 2), that.jpaId, val, 0);
    }

    private final static int pcGetjpaVersion(SshKey that) {
        if (that.pcStateManager == null) {
            return that.jpaVersion;
        }
        int field = (pcInheritedFieldCount + 3);
        that.pcStateManager.accessingField(field);
        return that.jpaVersion;
    }

    private final static void pcSetjpaVersion(SshKey that, int val) {
        if (that.pcStateManager == null) {
            that.jpaVersion=val;
            // Direct version writes also set pcVersionInit, just as pcReplaceField does.
            that.pcVersionInit=true;
            return;
        }
        that.pcStateManager.settingIntField(that, (pcInheritedFieldCount + 3), that.jpaVersion, val, 0);
    }

    private final static String pcGetpassword(SshKey that) {
        if (that.pcStateManager == null) {
            return that.password;
        }
        int field = (pcInheritedFieldCount + 4);
        that.pcStateManager.accessingField(field);
        return that.password;
    }

    private final static void pcSetpassword(SshKey that, String val) {
        if (that.pcStateManager == null) {
            that.password=val;
            return;
        }
        that.pcStateManager.settingStringField(that, (pcInheritedFieldCount + 4), that.password, val, 0);
    }

    // Checks in order: an attached manager answers; otherwise a detached state other than
    // DESERIALIZED, a nonzero jpaVersion or a set pcVersionInit each give TRUE, and null is
    // returned when none applies.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        }
        if ((pcGetDetachedState() != null) && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if ((jpaVersion!=0))
            return Boolean.TRUE;
        if ((pcVersionInit==true))
            return Boolean.TRUE;
        return null;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in the same order writeExternal writes (detached state, state manager, then alias,
        // encodedPrivateKey, jpaId, jpaVersion, password), so the two methods must change
        // together.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Installs the second streamed object as manager; writeExternal writes null there when no
        // manager was attached.
        pcReplaceStateManager((StateManager) in.readObject());
        alias = (String) in.readObject();
        encodedPrivateKey = (String) in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        // Password and key arrive still encrypted, and the caches stay null until the getters
        // decrypt them.
        password = (String) in.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        // An attached manager may write the detached form itself, in which case nothing else is
        // written here.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out))
                return;
        }
        else {
            out.writeObject(pcGetDetachedState());
            // Writes null in the manager slot so the reader installs no manager.
            out.writeObject(null);
        }
        // Only the encrypted columns are written; the clear values in the transient caches never
        // enter the stream.
        out.writeObject(alias);
        out.writeObject(encodedPrivateKey);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(password);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {}

    static Class cachedStringClass;

    static Class cachedSshKeyClass;

    // Count of managed fields in superclasses, used to turn absolute indices into local slots.
    private static int pcInheritedFieldCount;
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    protected transient boolean pcVersionInit;
    // Null until OpenJPA attaches a manager; nearly every pc method and accessor branches on it.
    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;

    static {
        // Zero because pcPCSuperclass is never assigned, so local slots equal absolute indices.
        pcInheritedFieldCount = 0;
        // Same order as the switch cases and the pcGet/pcSet slot offsets, from 0 for alias to 4
        // for password; changing one order means changing all of them.
        pcFieldNames = (new String[] {
            "alias", "encodedPrivateKey", "jpaId", "jpaVersion", "password"
        });
        // Each String entry reuses cachedStringClass after the first lookup.
        pcFieldTypes = (new Class[] {
            cachedStringClass != null ? cachedStringClass : ( cachedStringClass = classForName("java.lang.String")), // alias
            cachedStringClass != null ? cachedStringClass : ( cachedStringClass = classForName("java.lang.String")), // encodedPrivateKey
            Long.TYPE, // jpaId
            Integer.TYPE, // jpaVersion
            cachedStringClass != null ? cachedStringClass : ( cachedStringClass = classForName("java.lang.String")) // password
        });
        // One flag byte per field, in the same order as pcFieldNames.
        pcFieldFlags = (new byte[] {
            26,
            26,
            26,
            21,
            26
        });
        // Registers the field tables with PCRegistry together with a prototype made by the
        // no-argument constructor, once, when the class is initialized.
        PCRegistry.register(cachedSshKeyClass!=null?cachedSshKeyClass:(cachedSshKeyClass = classForName("com.dalrolia.dmznode.ssh.SshKey")),pcFieldNames,pcFieldTypes,pcFieldFlags,pcPCSuperclass,"SshKey",new SshKey());
    }
}
