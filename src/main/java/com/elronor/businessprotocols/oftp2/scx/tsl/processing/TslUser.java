/*
 * Stores the pairing of a user ID with a TSL scheme name as a JPA entity in table oftpscxTslUsers,
 * and offers static lookups and deletions that query either column through the current entity
 * manager. The TSL itself is not stored: getTsl resolves it by name through TslManager on each
 * call. The rest of the class fulfils OpenJPA's PersistenceCapable contract. Field reads and
 * writes pass through pcGet/pcSet helpers that involve the attached StateManager when one is
 * present, and field indexes 0, 1 and 2 map to jpaId, tslName and userId. Externalizable
 * serialisation writes and reads those fields in a fixed order.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl.processing;

import com.elronor.businessprotocols.oftp2.scx.tsl.TslException;
import com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceStatusList;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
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
 * Binds a user ID to a {@link TrustServiceStatusList}.
 */
@Entity
@Table(name = "oftpscxTslUsers")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class TslUser extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    /**
     * Primary key filled by the persistence layer; it stays 0 until one is assigned, and
     * pcIsDetached treats a non-zero value as a sign the instance was once persisted.
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    @Column(name = "TslName")
    String tslName;

    @Column(name = "UserId")
    String userId;

    /**
     * These strings are the Java field names passed to LegacyQuery.appendEQ, so renaming tslName
     * or userId requires changing these constants too.
     */
    private static final String ATTRIBUTE_TSL_NAME = "tslName";
    private static final String ATTRIBUTE_USER_ID = "userId";

    private static final Logger logger = Logger.getLogger(TslUser.class);

    /**
     * Constructor for {@code TslUser}.
     *
     * @param tslName the name of the {@link TrustServiceStatusList}.
     * @param userId the user ID.
     * @throws IllegalArgumentException if either of the parameters is {@code null}, empty string
     * or whitespace only.
     */
    public TslUser(
            String tslName,
            String userId
    ) {
        // StringUtils.isBlank rejects null, "" and whitespace-only input such as "  ", so a stored
        // row always has non-blank values when built through this constructor.
        if (StringUtils.isBlank(tslName)) {
            throw new IllegalArgumentException("Cannot construct TslUser with null, empty or blank TSL name");
        }
        if (StringUtils.isBlank(userId)) {
            throw new IllegalArgumentException("Cannot construct TslUser with null, empty or blank user id");
        }
        this.tslName = tslName;
        this.userId = userId;
    }

    /**
     * Constructor for {@code TslUser}.
     *
     * @param tsl the {@link TrustServiceStatusList}.
     * @param userId the user ID.
     * @throws IllegalArgumentException if the {@code tsl} parameter is {@code null}, or if the
     * {@code userId} parameter is {@code null}, empty string or whitespace only.
     */
    public TslUser(
            TrustServiceStatusList tsl,
            String userId
    ) {
        if (null == tsl) {
            throw new IllegalArgumentException("Cannot construct TslUser with null TSL");
        }
        // Only userId is checked for blankness here; the TSL name is taken from getSchemeName as
        // is, so a blank scheme name is not rejected by this constructor.
        if (StringUtils.isBlank(userId)) {
            throw new IllegalArgumentException("Cannot construct TslUser with null, empty or blank user id");
        }
        this.tslName = tsl.getSchemeName();
        this.userId = userId;
    }

    /**
     * Simple getter for the OpenJPA-assigned ID for this entity.
     *
     * @return the OpenJPA-assigned ID.
     */
    public long getJpaId() {
        // Reads through pcGetjpaId rather than the field so that an attached StateManager is told
        // about the access before the value is returned.
        return pcGetjpaId(this);
    }

    /**
     * Simple getter for the {@code TslName} of this {@code TslUser} instance.
     *
     * @return the {@code TslName}.
     */
    public String getTslName() {
        return pcGettslName(this);
    }

    /**
     * Returns the TSL bound to this {@code TslUser} instance.
     *
     * @return the TSL object.
     * @throws TslException if an error occurs retrieving the TSL.
     */
    public TrustServiceStatusList getTsl() throws TslException {
        // Each call looks the TSL up again by name, so the result reflects whatever TslManager
        // currently holds for that name, and any TslException from it propagates to the caller.
        return TslManager.getTsl(pcGettslName(this));
    }

    /**
     * Simple getter for the {@code UserId} of this {@code TslUser} instance.
     *
     * @return the {@code UserId}.
     */
    public String getUserId() {
        return pcGetuserId(this);
    }

    @Override
    public String toString() {
        // Uses the accessor helpers, so on a managed instance printing it counts as an access to
        // both fields.
        return "TslUser{" +
                "tslName='" + pcGettslName(this) + '\'' +
                ", userId='" + pcGetuserId(this) + '\'' +
                '}';
    }

    /**
     * Returns the instances of this class that are bound to the TSL with the specified name.
     *
     * @param tslName the TSL scheme name.
     * @return the instances of this class bound to the TSL with the specified name.
     */
    public static List<TslUser> getInstancesForTsl(String tslName) {

        // The guard keeps the string concatenation from running when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Getting instances for TSL named '" + tslName + '\'');
        }

        // Builds a query for TslUser rows whose tslName equals the argument and returns every
        // match; the list is empty when no row matches.
        LegacyQuery query = PersistenceUtil.createLegacyQuery(getEm(), TslUser.class);
        query.appendEQ(ATTRIBUTE_TSL_NAME, tslName);
        List<TslUser> users = query.execute();

        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + users);
        }

        return users;
    }

    /**
     * Returns the instances of this class that are bound to the TSL with the specified name.
     *
     * @param tsl the TSL.
     * @return the instances of this class bound to the TSL with the specified name.
     */
    public static List<TslUser> getInstancesForTsl(TrustServiceStatusList tsl) {
        // Delegates using the TSL's scheme name, the same value the TSL-based constructor stores,
        // so both overloads match the same rows.
        return getInstancesForTsl(tsl.getSchemeName());
    }

    /**
     * Returns the only instance of this class that is bound to the specified user ID.
     *
     * @param userId the user ID.
     * @return the instance of this class associated with the specified user ID.  Or {@code null} if
     * there is no such instance.
     */
    public static TslUser getInstanceForUser(String userId) {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting instance for user id '" + userId + '\'');
        }

        LegacyQuery query = PersistenceUtil.createLegacyQuery(getEm(), TslUser.class);
        query.appendEQ(ATTRIBUTE_USER_ID, userId);
        // findOnly is expected to yield a single match or null, per this method's contract; the
        // result is cast because the query API returns Object.
        TslUser user = (TslUser) query.findOnly();

        if (logger.isDebugEnabled()) {
            logger.debug("Returning " + user);
        }

        return user;
    }

    /**
     * Removes all instances of this class that are bound to the TSL with the specified name.
     *
     * @param tslName the TSL scheme name.
     */
    public static void deleteInstancesForTsl(String tslName) {

        if (logger.isDebugEnabled()) {
            logger.debug("Deleting instances for TSL names '" + tslName + '\'');
        }

        // The matching rows are fetched before the transaction starts, then removed and committed
        // in one transaction on the current entity manager.
        List<TslUser> users = getInstancesForTsl(tslName);

        getEm().getTransaction().begin();
        PersistenceUtil.removeAll(getEm(), users);
        getEm().getTransaction().commit();
    }

    /**
     * Removes all instances of this class that are bound to the TSL with the specified name.
     *
     * @param tsl the TSL.
     */
    public static void deleteInstancesForTsl(TrustServiceStatusList tsl) {
        deleteInstancesForTsl(tsl.getSchemeName());
    }

    /**
     * Removes the instance of this class that is bound to the specified user ID.
     *
     * @param userId the user ID.
     * @return the name of the TSL that was bound to the specified user ID.  If there is no such
     * instance, nothing is deleted and {@code null} is returned.
     */
    public static String deleteInstanceForUser(String userId) {

        if (logger.isDebugEnabled()) {
            logger.debug("Deleting instance for user id '" + userId + '\'');
        }

        String tslName = null;
        // The TSL name is read before remove() so it can still be returned once the entity is
        // gone; for an unknown user the method returns null without touching storage.
        TslUser user = getInstanceForUser(userId);

        if (user != null) {
            tslName = user.getTslName();
            user.remove();
        }

        return tslName;
    }

    /**
     * Every static helper obtains its manager here, so all lookups and deletions share whatever
     * PersistenceUtil reports as current.
     */
    private static EntityManager getEm() {
        return PersistenceUtil.currentEntityManager();
    }

    // OpenJPA enhancement state and methods
    private static int pcInheritedFieldCount;
    /**
     * Array positions define the field indexes used by every switch below: 0 is jpaId, 1 is
     * tslName and 2 is userId, and pcFieldTypes must list the types in the same order.
     */
    private static String[] pcFieldNames = new String[] { "jpaId", "tslName", "userId" };
    private static Class[] pcFieldTypes = new Class[] { long.class, String.class, String.class };
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26 };
    private static Class pcPCSuperclass;
    protected transient StateManager pcStateManager;

    static {
        // Registers the class metadata with OpenJPA when the class loads, passing a fresh instance
        // made by the no-argument constructor.
        PCRegistry.register(TslUser.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "TslUser", new TslUser());
    }

    /**
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Skips the argument checks of the other constructors; the registry and both pcNewInstance
     * methods rely on it to create empty instances.
     */
    public TslUser() {
    }

    /**
     * Resets every managed field to its Java default so a new instance carries no values before
     * the StateManager fills it.
     */
    protected void pcClearFields() {
        this.jpaId = 0L;
        this.tslName = null;
        this.userId = null;
    }

    /**
     * Creates an empty instance, optionally clears it, attaches the given manager and then copies
     * the key from objectId, which must be a LongId.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        TslUser user = new TslUser();
        if (clearFields) {
            user.pcClearFields();
        }

        user.pcStateManager = stateManager;
        user.pcCopyKeyFieldsFromObjectId(objectId);
        return user;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        TslUser user = new TslUser();
        if (clearFields) {
            user.pcClearFields();
        }

        user.pcStateManager = stateManager;
        return user;
    }

    /**
     * Returns the number of entries in pcFieldNames; the two must stay in step.
     */
    protected static int pcGetManagedFieldCount() {
        return 3;
    }

    /**
     * Converts an absolute field number into a local index by subtracting pcInheritedFieldCount,
     * which is never assigned here and so stays 0; for example, pcReplaceField(1) gives local
     * index 1 and sets tslName to the manager's replacement string.
     */
    public void pcReplaceField(int fieldIndex) {
        fieldIndex -= pcInheritedFieldCount;
        if (fieldIndex < 0) {
            throw new IllegalArgumentException();
        } else {
            switch(fieldIndex) {
                case 0:
                    this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex + pcInheritedFieldCount);
                    break;
                case 1:
                    this.tslName = this.pcStateManager.replaceStringField(this, fieldIndex + pcInheritedFieldCount);
                    break;
                case 2:
                    this.userId = this.pcStateManager.replaceStringField(this, fieldIndex + pcInheritedFieldCount);
                    break;
                default:
                    throw new IllegalArgumentException();
            }

        }
    }

    public void pcReplaceFields(int[] fieldIndexes) {
        for(int i = 0; i < fieldIndexes.length; ++i) {
            this.pcReplaceField(fieldIndexes[i]);
        }

    }

    /**
     * Mirror of pcReplaceField: hands the current value of the indexed field to the StateManager
     * instead of taking one from it, and any index outside 0 to 2 throws.
     */
    public void pcProvideField(int fieldIndex) {
        fieldIndex -= pcInheritedFieldCount;
        if (fieldIndex < 0) {
            throw new IllegalArgumentException();
        } else {
            switch(fieldIndex) {
                case 0:
                    this.pcStateManager.providedLongField(this, fieldIndex + pcInheritedFieldCount, this.jpaId);
                    return;
                case 1:
                    this.pcStateManager.providedStringField(this, fieldIndex + pcInheritedFieldCount, this.tslName);
                    return;
                case 2:
                    this.pcStateManager.providedStringField(this, fieldIndex + pcInheritedFieldCount, this.userId);
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public void pcProvideFields(int[] fieldIndexes) {
        for(int i = 0; i < fieldIndexes.length; ++i) {
            this.pcProvideField(fieldIndexes[i]);
        }

    }

    /**
     * Copies one field directly from another instance without involving the StateManager, using
     * the same index mapping as pcReplaceField.
     */
    protected void pcCopyField(TslUser source, int fieldIndex) {
        fieldIndex -= pcInheritedFieldCount;
        if (fieldIndex < 0) {
            throw new IllegalArgumentException();
        } else {
            switch(fieldIndex) {
                case 0:
                    this.jpaId = source.jpaId;
                    return;
                case 1:
                    this.tslName = source.tslName;
                    return;
                case 2:
                    this.userId = source.userId;
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Both instances must share the same non-null StateManager: a different manager on the source
     * throws IllegalArgumentException, and a null shared manager throws IllegalStateException.
     */
    public void pcCopyFields(Object sourceObject, int[] fieldIndexes) {
        TslUser source = (TslUser)sourceObject;
        if (source.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        } else if (this.pcStateManager == null) {
            throw new IllegalStateException();
        } else {
            for(int i = 0; i < fieldIndexes.length; ++i) {
                this.pcCopyField(source, fieldIndexes[i]);
            }

        }
    }

    /**
     * Each of the following status queries answers with null or false when no StateManager is
     * attached and otherwise defers to the manager.
     */
    public Object pcGetGenericContext() {
        return this.pcStateManager == null ? null : this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        return this.pcStateManager == null ? null : this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        } else {
            StateManager stateManager = this.pcStateManager;
            // Gives OpenJPA's RedefinitionHelper a chance to detect changes before the manager is
            // asked whether the instance is dirty.
            RedefinitionHelper.dirtyCheck(stateManager);
            return this.pcStateManager.isDirty();
        }
    }

    public boolean pcIsNew() {
        return this.pcStateManager == null ? false : this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        return this.pcStateManager == null ? false : this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        return this.pcStateManager == null ? false : this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return this.pcStateManager == null ? false : this.pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (this.pcStateManager != null) {
            this.pcStateManager.dirty(fieldName);
        }
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    public Object pcGetVersion() {
        return this.pcStateManager == null ? null : this.pcStateManager.getVersion();
    }

    /**
     * When a manager is already attached, that manager decides what replaces it; only an unmanaged
     * instance takes the new manager directly.
     */
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
        } else {
            this.pcStateManager = stateManager;
        }
    }

    /**
     * Both overloads throw InternalException on every call, so no key can be copied from this
     * class into an object id.
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        // The cast requires a LongId; storeLongField writes its long value into field index 0,
        // which is jpaId.
        LongId id = (LongId)objectId;
        consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        LongId id = (LongId)objectId;
        this.jpaId = id.getId();
    }

    public Object pcNewObjectIdInstance(Object key) {
        // Builds the id from a String key, so key must be a String or the cast throws
        // ClassCastException.
        return new LongId(TslUser.class, (String)key);
    }

    public Object pcNewObjectIdInstance() {
        // Wraps the current jpaId; before a key is assigned this yields an id holding 0.
        return new LongId(TslUser.class, this.jpaId);
    }

    /**
     * With no StateManager the field is read directly; otherwise accessingField is called first so
     * the manager can act on the read, then the field value is returned.
     */
    private static final long pcGetjpaId(TslUser user) {
        if (user.pcStateManager == null) {
            return user.jpaId;
        } else {
            int fieldIndex = 0 + pcInheritedFieldCount;
            user.pcStateManager.accessingField(fieldIndex);
            return user.jpaId;
        }
    }

    /**
     * With a manager attached the field is not assigned here; the old and new values go to
     * settingLongField, and the manager decides how the new value reaches the field.
     */
    private static final void pcSetjpaId(TslUser user, long jpaId) {
        if (user.pcStateManager == null) {
            user.jpaId = jpaId;
        } else {
            user.pcStateManager.settingLongField(user, 0 + pcInheritedFieldCount, user.jpaId, jpaId, 0);
        }
    }

    /**
     * Package-private, unlike the jpaId helpers, so other classes in this package can read tslName
     * through the same manager-aware path.
     */
    static final String pcGettslName(TslUser user) {
        if (user.pcStateManager == null) {
            return user.tslName;
        } else {
            int fieldIndex = 1 + pcInheritedFieldCount;
            user.pcStateManager.accessingField(fieldIndex);
            return user.tslName;
        }
    }

    static final void pcSettslName(TslUser user, String tslName) {
        if (user.pcStateManager == null) {
            user.tslName = tslName;
        } else {
            user.pcStateManager.settingStringField(user, 1 + pcInheritedFieldCount, user.tslName, tslName, 0);
        }
    }

    static final String pcGetuserId(TslUser user) {
        if (user.pcStateManager == null) {
            return user.userId;
        } else {
            int fieldIndex = 2 + pcInheritedFieldCount;
            user.pcStateManager.accessingField(fieldIndex);
            return user.userId;
        }
    }

    static final void pcSetuserId(TslUser user, String userId) {
        if (user.pcStateManager == null) {
            user.userId = userId;
        } else {
            user.pcStateManager.settingStringField(user, 2 + pcInheritedFieldCount, user.userId, userId, 0);
        }
    }

    private transient Object pcDetachedState;
    /**
     * Returns a three-way answer: the manager's verdict when one is attached, TRUE when a
     * non-DESERIALIZED detached state is set, TRUE when jpaId is non-zero, and otherwise null
     * because pcisDetachedStateDefinitive returns false. For example, a new TslUser("a", "b") with
     * jpaId 0 and no manager returns null.
     */
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            return this.pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        } else if (this.pcGetDetachedState() == null || this.pcGetDetachedState() == PersistenceCapable.DESERIALIZED) {
            if (this.jpaId != 0L) {
                return Boolean.TRUE;
            } else {
                return !this.pcisDetachedStateDefinitive() ? null : Boolean.FALSE;
            }
        } else {
            return Boolean.TRUE;
        }
    }

    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }

    /**
     * Reads in the order writeExternal writes when no manager is attached: unmanaged data,
     * detached state, manager, jpaId, tslName, then userId.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        this.pcReadUnmanaged(input);
        this.pcSetDetachedState(input.readObject());
        this.pcReplaceStateManager((StateManager)input.readObject());
        this.jpaId = input.readLong();
        this.tslName = (String)input.readObject();
        this.userId = (String)input.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        this.pcWriteUnmanaged(output);
        if (this.pcStateManager != null) {
            // If the attached manager writes the detached form itself and returns true, the method
            // stops here and the raw field values are not written.
            if (this.pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            output.writeObject(this.pcGetDetachedState());
            // A null placeholder in the manager slot keeps the stream aligned with readExternal,
            // which always reads a manager object after the detached state.
            output.writeObject((Object)null);
        }

        output.writeLong(this.jpaId);
        output.writeObject(this.tslName);
        output.writeObject(this.userId);
    }

    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
    }
}
