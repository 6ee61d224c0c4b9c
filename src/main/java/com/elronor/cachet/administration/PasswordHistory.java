/*
 * Records each password a user sets as a PasswordHistory row linked to its User and Password,
 * prunes old rows, and checks whether a proposed password repeats a recent one. logPasswordHistory
 * persists a new row and then calls removePasswordAndPasswordHistory with LIMIT_BY_DEPTH. That
 * method loads the user's rows newest first and deletes each row past the configured depth that is
 * also older than the configured day limit, together with its Password. isValidPasswordHistory
 * runs the same newest-first query and compares encoded content, throwing when a match falls
 * inside the day window or among the first depth entries. The pc* members implement OpenJPA's
 * PersistenceCapable contract, in which the attached StateManager reads and writes the five fields
 * by index, and Externalizable writes those same fields after the detached state.
 */
package com.elronor.cachet.administration;

import com.elronor.cachet.util.Finder;
import com.elronor.common.security.CachetUserManager;
import com.elronor.common.security.exception.ConfigurationException;
import com.elronor.common.security.exception.InvalidUserIdOrPasswordException;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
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
 * JPA entity whose rows each pair one User with one Password and keep the time that password was
 * created.
 */
@Entity
@Table(name="PasswordHistory")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DMI_NONSERIALIZABLE_OBJECT_WRITTEN","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"},justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class PasswordHistory extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    // ~ Enums =============================================================================================================================

    public static enum Depth { ALL, LIMIT_BY_DEPTH }

    // ~ Static Fields/Initializers ========================================================================================================

    private static Logger logger = Logger.getLogger(PasswordHistory.class);

    // ~ Instance Fields ===================================================================================================================

    @Id @Column (name="OID") @GeneratedValue
    private long jpaId;
    
    // JPA increments and checks this column on each update; pcIsDetached also treats a nonzero
    // value as a sign of a detached instance.
    @Version @Column (name="JdoVersion")
    private int jpaVersion;
    
    // Lazy, so getUser goes through pcGetuser and the StateManager can load the user on first
    // access; only persist is cascaded.
    @ManyToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY) @JoinColumn(name="userOID") 
    private User user;

    // Only persist is cascaded, so removing this row does not remove the Password, and the pruning
    // code removes it explicitly.
    @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY) @JoinColumn(name="passwordOID") 
    private Password password;

    // Epoch milliseconds; both queries sort on this column so that index 0 is the most recent
    // password.
    @Column (name="creationTimestamp")
    private long creationTimestamp;
    // 1000*60*60*24 = 86,400,000 ms; the type is long, so day counts multiplied by it are computed
    // in long arithmetic.
    private static long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;

    // ~ Constructors ======================================================================================================================

    public PasswordHistory(User user, Password password) {
        // Fields are assigned directly; the instance is not yet managed, so no StateManager is
        // involved here.
        this.user     = user;
        this.password = password;

        // make sure the Password has a meaningful creationTime.
        creationTimestamp = password.getCreationTime().getTime();

        // A zero time means the Password was never stamped, so both this row and the Password get
        // the current time, giving the day-limit checks a real age to compare against.
        if (creationTimestamp == 0) {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            dsm.getTransaction().begin();

            creationTimestamp = System.currentTimeMillis();
            password.setCreationTime(new Date(creationTimestamp));

            dsm.getTransaction().commit();
        }
    }

    // ~ Methods ===========================================================================================================================

    public long getJpaId() {
        // Every getter reads through its static pc accessor so that an attached StateManager is
        // told of the access before the field is read.
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    public User getUser() {
        return pcGetuser(this);
    }

    public Password getPassword() {
        return pcGetpassword(this);
    }

    public Date getCreationTime() {
        // A new Date is built from the stored long on each call, so a caller that changes the
        // returned Date does not change creationTimestamp.
        return new Date(pcGetcreationTimestamp(this));
    }

    /**
     * Depending on the depth input parameter and the current date, removes Password and PasswordHistory instances that are so old they're
     * past both history depth and history day limits.
     */
    public static void removePasswordAndPasswordHistory(User user, Depth depth) {
        EntityManager dsm = PersistenceUtil.currentEntityManager();

        LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, PasswordHistory.class);
        query.appendEQ("user", user);
        // Newest first, so the loop counter below is the row's rank by recency, starting at 1.
        query.appendDescendingOrder("creationTimestamp");

        List<?> list = query.execute();

        if (list.size() == 0) {
            return;
        }

        // A value of -1 means the day limit could not be read, and the removal test below then
        // ignores age entirely: every row selected by depth is deleted.
        long maxDaysToKeepMillis = -1;

        try {

            if (CachetUserManager.isWebTraderUser(user.getUserId())) {
                // The configured day count becomes milliseconds; for example, 90 days gives 90 *
                // 86,400,000 = 7,776,000,000 ms.
                maxDaysToKeepMillis = new Administrator().getPasswordHistoryDays("wt")*ONE_DAY_MILLIS;
            } else {
                maxDaysToKeepMillis = new Administrator().getPasswordHistoryDays()*ONE_DAY_MILLIS;
            }

        } catch (Exception e) {
            logger.warn("Unable to get password history days from Administrator: " + e.getMessage());
        }

        int depthMax = -1; // raised to at least 1 below if Administrator gives no usable value.

        try {
            if (CachetUserManager.isWebTraderUser(user.getUserId())) {
                depthMax = new Administrator().getPasswordHistoryDepth("wt");
            } else {
                depthMax = new Administrator().getPasswordHistoryDepth();
            }
        } catch (Exception e) {
            logger.warn("Unable to get password history depth from Administrator: " + e.getMessage());
        }

        // A depth of 0, a negative depth or a failed lookup becomes 1, so LIMIT_BY_DEPTH always
        // keeps at least the newest row.
        if (depthMax < 1) {
            depthMax = 1;
        }

        dsm.getTransaction().begin();
        try {

        int i = 0;
        // Taken once so that every row is aged against the same instant.
        long now = System.currentTimeMillis();

        for (Object o : list) {
            i++;

            // With depthMax 3 and five rows, only ranks 4 and 5 become candidates under
            // LIMIT_BY_DEPTH; under ALL all five do.
            if ( (depth == Depth.ALL) || (i > depthMax) ) {
                PasswordHistory ph = (PasswordHistory) o;

                // With a 30-day limit, a candidate that is 45 days old is deleted, while one 10
                // days old is kept even though it lies past the depth.
                if ( (maxDaysToKeepMillis == -1) || ((now - ph.getCreationTime().getTime()) > maxDaysToKeepMillis)) {
                    // The Password is removed along with the history row because the relationship
                    // cascades only persist.
                    dsm.remove(ph.getPassword());
                    dsm.remove(ph);
                }
            }
        }

        dsm.getTransaction().commit();
        } catch (RuntimeException e) {
            // Rolls back only when the transaction is still open, so a failure inside commit
            // itself does not trigger a second error from rollback.
            if (dsm.getTransaction().isActive()) {
                dsm.getTransaction().rollback();
            }
            throw e;
        }
    }

    // A user without a password has nothing to record, so the method returns before pruning too.
    public static void logPasswordHistory(User user) {
        if (user.getPassword() == null) {
            return;
        }

        EntityManager manager = PersistenceUtil.currentEntityManager();

        // Any failure while persisting is logged and rolled back rather than thrown, so callers
        // never see an error from this step.
        try {
            manager.getTransaction().begin();

            manager.persist(new PasswordHistory(user, user.getPassword()));

            manager.getTransaction().commit();

        } catch (Throwable t) {
            logger.warn("An error occurred while trying to log password history for user \"" + user.getUserId() + '\"', t);

            if (manager.getTransaction().isActive()) {
                manager.getTransaction().rollback();
            }
        }

        // Pruning runs even when the persist failed, using the depth limit so that the newest rows
        // survive.
        removePasswordAndPasswordHistory(user, Depth.LIMIT_BY_DEPTH);
    }

    // Never returns false: an acceptable password yields true, and a reused one raises
    // InvalidUserIdOrPasswordException with a message naming the rule that failed.
    public static boolean isValidPasswordHistory(String password, String userId, boolean addingWebTraderUser)
        throws InvalidUserIdOrPasswordException
    {
        if ( (password == null) || (userId == null) ) {
            throw new InvalidUserIdOrPasswordException("Cannot validate password history because supplied password or userId is null.");
        }

        // Zero disables the matching check below; a setting stays 0 when the Administrator lookup
        // throws ConfigurationException before assigning it.
        int passwordHistoryDays  = 0;
        int passwordHistoryDepth = 0;

        try {
            // addingWebTraderUser lets the caller choose the "wt" settings for a user id that the
            // user manager may not classify yet.
            if (addingWebTraderUser || CachetUserManager.isWebTraderUser(userId)) {
                passwordHistoryDays  = new Administrator().getPasswordHistoryDays("wt");
                passwordHistoryDepth = new Administrator().getPasswordHistoryDepth("wt");
            } else {
                passwordHistoryDays  = new Administrator().getPasswordHistoryDays();
                passwordHistoryDepth = new Administrator().getPasswordHistoryDepth();
            }
        } catch (ConfigurationException e) {
            logger.warn("Unable to get password history days or depth from Administrator", e);
        }

        // The lookup by id comes after the settings lookup, so a missing user still costs the
        // configuration read but then passes.
        User user = Finder.findUser(userId);
        if (user == null) {
            return true; // an unknown user has no password history.
        }

        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), PasswordHistory.class);
        query.appendEQ("user", user);
        query.appendDescendingOrder("creationTimestamp");

        List<?> list = query.execute();

        // time in the past after which any PasswordHistory or Password content cannot be used again.
        long passwordHistoryMillis = System.currentTimeMillis() - (passwordHistoryDays * ONE_DAY_MILLIS);
        String encodedPassword = Password.encode(password); // encoding needs to be done to check the DB.

        // store the value here so repeated calls to size() aren't made.
        int listSize = list.size();

        // this value is -1 unless a previously used PasswordHistory has content matching input password.
        int foundPasswordIndex = -1;

        // Scans every row rather than stopping at the first match, so an older match inside the
        // day window is still rejected.
        for (int i=0; i<listSize; i++) {
            PasswordHistory ph = (PasswordHistory) list.get(i);
            Password pw = ph.getPassword();

            if (pw.getContent().equals(encodedPassword)) {

                // if we've never found a Password matching the input password, set the index to the current i.
                if (foundPasswordIndex == -1) {
                    // Because the list is newest first, this keeps the zero-based rank of the most
                    // recent match, which is what the depth check uses.
                    foundPasswordIndex = i;
                }

                // Uses the row's own timestamp, which the constructor filled in when the Password
                // had none.
                long passwordCreationTime = ph.getCreationTime().getTime();

                // if password history is 0 days, any history is acceptable; otherwise the match must predate the day limit.
                if ( ((passwordHistoryDays == 0) || (passwordCreationTime < passwordHistoryMillis)) ) {
                    // nothing; move onto further history check if applicable.
                } else {
                    // With a 30-day setting, a match created 10 days ago lands here, whatever its
                    // rank.
                    throw new InvalidUserIdOrPasswordException("New password cannot be used because it was previously used within the past "
                             + passwordHistoryDays + " days");
                }
            }
        }

        // only do the following check if a match was found *and* the current policy has a depth (not just a day).
        if ( (passwordHistoryDepth != 0) && (foundPasswordIndex != -1) ) {
            // With depth 5, matches at ranks 0 to 4 (the five most recent passwords) are rejected,
            // while a newest match at rank 5 passes.
            if (foundPasswordIndex < passwordHistoryDepth) {
                throw new InvalidUserIdOrPasswordException("New password cannot be used because it was one of your " +
                    passwordHistoryDepth + " previously used passwords");
            }
        }

        // Reached when nothing matched, or when every match passed both the day and the depth
        // checks.
        return true;
    }

    // Reports to OpenJPA which version of the PersistenceCapable contract these methods follow.
    public int pcGetEnhancementContractVersion() { return 2; }
    // No-argument form used by pcNewInstance and the registry template; unlike the two-argument
    // constructor it leaves every field at its default and stamps no time.
    public PasswordHistory() {
    }

    // Resets the five managed fields to their Java defaults when pcNewInstance is asked to clear
    // them.
    protected void pcClearFields() {
        creationTimestamp=0;
        jpaId=0;
        jpaVersion=0;
        password=null;
        user=null;
    }

    // Builds a fresh instance for the given StateManager and sets jpaId from the LongId object id,
    // which is the only key field.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        PasswordHistory history = new PasswordHistory();
        if (clear)
            history.pcClearFields();
        history.pcStateManager= sm;
        history.pcCopyKeyFieldsFromObjectId(oid);
        return history;
    }

    // Same as the form above but copies no key, for instances whose id is not yet known.
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        PasswordHistory history = new PasswordHistory();
        if (clear)
            history.pcClearFields();
        history.pcStateManager= sm;
        return history;
    }

    // Never assigned in this class, so it stays 0 and the field indices used below are absolute.
    private static int pcInheritedFieldCount;

    // Class caches filled lazily by classForStaticName the first time each is needed.
    static Class passwordClass;

    static Class userClass;

    static Class passwordHistoryClass;

   // Array order defines field indices 0 to 4; the switch cases, accessors, pcFieldTypes and
   // pcFieldFlags must all follow this same order.
   private static String pcFieldNames[]= { "creationTimestamp", "jpaId", "jpaVersion", "password", "user" };

    // Primitive wrappers for the three scalar fields, then the Password and User classes, in
    // pcFieldNames order.
    private static Class[] pcFieldTypes = {Long.TYPE, Long.TYPE, Integer.TYPE, ((passwordClass != null) ? passwordClass : (passwordClass = classForStaticName("com.elronor.cachet.administration.Password"))), ((userClass
    != null) ? userClass : (userClass = classForStaticName("com.elronor.cachet.administration.User")))};

    // One entry per managed field, aligned with pcFieldNames.
    private static byte pcFieldFlags[] = { 26, 26, 21, 5, 21};

    // Left null, so the type is registered with no persistent superclass.
    private static Class pcPCSuperclass;

    static
    {
        // Registers field metadata and a template instance with OpenJPA when the class loads,
        // which also triggers loading of Password and User.
        PCRegistry.register( ((passwordHistoryClass != null) ? passwordHistoryClass : (passwordHistoryClass =
        classForStaticName("com.elronor.cachet.administration.PasswordHistory"))),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PasswordHistory", new PasswordHistory());
    }

    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames and the number of switch cases.
        return 5;
    }

    // The StateManager supplies the new value for one field; setting the version also marks
    // pcVersionInit for pcIsDetached.
    public void pcReplaceField(int index) {
        index-= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException();
        switch (index) {
        case 0:
            creationTimestamp=pcStateManager.replaceLongField(this, pcInheritedFieldCount + index);
            return;

        case 1:
            jpaId=pcStateManager.replaceLongField(this, pcInheritedFieldCount + index);
            return;

        case 2:
            jpaVersion=pcStateManager.replaceIntField(this, pcInheritedFieldCount + index);
            pcVersionInit = true;
            return;

        case 3:
            password=(Password)pcStateManager.replaceObjectField(this, pcInheritedFieldCount + index);
            return;

        case 4:
            user=(User)pcStateManager.replaceObjectField(this, pcInheritedFieldCount + index);
            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    // Applies pcReplaceField to each index in turn; the array holds indices, not counts.
    public void pcReplaceFields(int count[]) {
        for (int i=0, e=count.length;i < e; i++)
            pcReplaceField(count[i]);
    }

    // Hands the current value of one field to the StateManager, which reads it for flushing or
    // comparison.
    public void pcProvideField(int index) {
        index-= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException();
        switch (index) {
        case 0:
            pcStateManager.providedLongField(this, pcInheritedFieldCount + index, creationTimestamp);
            return;

        case 1:
            pcStateManager.providedLongField(this, pcInheritedFieldCount + index, jpaId);
            return;

        case 2:
            pcStateManager.providedIntField(this, pcInheritedFieldCount + index, jpaVersion);
            return;

        case 3:
            pcStateManager.providedObjectField(this, pcInheritedFieldCount + index, password);
            return;

        case 4:
            pcStateManager.providedObjectField(this, pcInheritedFieldCount + index, user);
            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int count[]) {
        for (int i=0, e=count.length;i < e; i++)
            pcProvideField(count[i]);
    }

    // Copies raw field values with no StateManager notification; pcCopyFields guards the call.
    protected void pcCopyField(PasswordHistory objectCopy, int index) {
        index-= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException();
        switch (index) {
        case 0:
            creationTimestamp=objectCopy.creationTimestamp;
            return;

        case 1:
            jpaId=objectCopy.jpaId;
            return;

        case 2:
            jpaVersion=objectCopy.jpaVersion;
            return;

        case 3:
            password=objectCopy.password;
            return;

        case 4:
            user=objectCopy.user;
            return;

        default:
            throw new IllegalArgumentException();
        }
    }

    // Both objects must share the same non-null StateManager, otherwise IllegalArgumentException
    // or IllegalStateException is thrown before any copy.
    public void pcCopyFields(java.lang.Object fromObject, int count[]) {
        PasswordHistory objectCopy = (PasswordHistory)fromObject;
        if (objectCopy.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i=0, e=count.length;i < e; i++)
            pcCopyField(objectCopy, count[i]);
    }

    // Each state query below answers with a neutral default (null or false) when no StateManager
    // is attached.
    public java.lang.Object pcGetGenericContext() {
        if ((pcStateManager == null))
            return null;
        return pcStateManager.getGenericContext();
    }

    public java.lang.Object pcFetchObjectId() {
        if (pcStateManager == null)
            return null;
        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null)
            return false;
        StateManager sm = pcStateManager;
        // Lets OpenJPA compare field values before asking for the dirty flag.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.serializing();
    }

    public void pcDirty(java.lang.String field) {
        if (pcStateManager == null)
            return;
        pcStateManager.dirty(field);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public java.lang.Object pcGetVersion() {
        // An unmanaged instance reports its own field value, boxed; a managed one defers to the
        // StateManager.
        if (pcStateManager == null)
            return new Integer(jpaVersion);
        return pcStateManager.getVersion();
    }

    // Synchronized so that concurrent swaps don't race; an existing StateManager decides what
    // replaces it.
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (pcStateManager != null)
            pcStateManager= pcStateManager.replaceStateManager(sm);
        else
            pcStateManager= sm;
    }

    // Both key-to-id copy methods throw InternalException, so ids for this type come only from
    // pcNewObjectIdInstance.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, java.lang.Object oidObject) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(java.lang.Object oidObject) {
        throw new InternalException();
    }

    // Index 1 is jpaId in pcFieldNames order, so the consumer receives the id from the LongId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fmg, Object oidObject) {
        LongId objectId = (LongId)oidObject;
        fmg.storeLongField(pcInheritedFieldCount + 1, objectId.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oidObject) {
        LongId objectId = (LongId)oidObject;
        this.jpaId=objectId.getId();
    }

    // Builds a LongId for this class from a string key.
    public Object pcNewObjectIdInstance(Object key) {
        return new LongId(((passwordHistoryClass != null) ? passwordHistoryClass : (passwordHistoryClass =
        classForStaticName("com.elronor.cachet.administration.PasswordHistory"))), (String)key);
    }

    // Uses the current jpaId, which is 0 until an id is assigned.
    public Object pcNewObjectIdInstance() {
        return new LongId(((passwordHistoryClass != null) ? passwordHistoryClass : (passwordHistoryClass =
        classForStaticName("com.elronor.cachet.administration.PasswordHistory"))), this.jpaId);
    }

    // Accessor pattern: with no StateManager the field is read directly; otherwise accessingField
    // runs first so a lazy value is loaded before the read.
    private static final long pcGetcreationTimestamp(PasswordHistory instance) {
        if (instance.pcStateManager == null)
            return instance.creationTimestamp;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.creationTimestamp;
    }

    // Setter pattern: with a StateManager attached, the field is not assigned here;
    // settingLongField receives the old and new values and performs the change with dirty
    // tracking.
    private static final void pcSetcreationTimestamp(PasswordHistory instance, long val) {
        if (instance.pcStateManager == null) {
            instance.creationTimestamp=val;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.creationTimestamp, val, 0);
    }

    private static final long pcGetjpaId(PasswordHistory instance) {
        if (instance.pcStateManager == null)
            return instance.jpaId;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.jpaId;
    }

    private static final void pcSetjpaId(PasswordHistory instance, long val) {
        if (instance.pcStateManager == null) {
            instance.jpaId=val;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1, instance.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(PasswordHistory instance) {
        if (instance.pcStateManager == null)
            return instance.jpaVersion;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.jpaVersion;
    }

    // The unmanaged path also sets pcVersionInit so that pcIsDetached sees the version as set even
    // when the value is 0.
    private static final void pcSetjpaVersion(PasswordHistory instance, int val) {
        if (instance.pcStateManager == null) {
            instance.jpaVersion=val;
            instance.pcVersionInit = true;
            return;
        }
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.jpaVersion, val, 0);
    }

    private static final Password pcGetpassword(PasswordHistory instance) {
        if (instance.pcStateManager == null)
            return instance.password;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return instance.password;
    }

    private static final void pcSetpassword(PasswordHistory instance, Password val) {
        if (instance.pcStateManager == null) {
            instance.password=val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 3, instance.password, val, 0);
    }

    private static final User pcGetuser(PasswordHistory instance) {
        if (instance.pcStateManager == null)
            return instance.user;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return instance.user;
    }

    private static final void pcSetuser(PasswordHistory instance, User val) {
        if (instance.pcStateManager == null) {
            instance.user=val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 4, instance.user, val, 0);
    }

    // Transient, so serialization doesn't carry it; it marks that the version has been set.
    protected transient boolean pcVersionInit;

    protected transient StateManager pcStateManager;

    // Returns the StateManager's answer when attached; otherwise guesses from a detached-state
    // marker, a nonzero version or pcVersionInit, and returns null when none of these settles the
    // question.
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null)
            return (this.pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE);
        if ((this.pcGetDetachedState() != null) && (this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
            return Boolean.TRUE;
        if (this.jpaVersion != 0)
            return Boolean.TRUE;
        if (this.pcVersionInit)
            return Boolean.TRUE;
        return null;
    }

   // Turns ClassNotFoundException into NoClassDefFoundError, so a missing entity class fails
   // during static initialisation.
   static Class classForStaticName(java.lang.String className) {
        try {
            return Class.forName(className);
        } catch (java.lang.ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // Transient; writeExternal and readExternal carry it explicitly instead.
    private transient Object pcDetachedState=null;

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object pcDetachedState) {
        this.pcDetachedState = pcDetachedState;
    }

    // Reads in the exact order writeExternal writes: detached state, StateManager, then the five
    // fields in index order.
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager)input.readObject());
        creationTimestamp=input.readLong();
        jpaId=input.readLong();
        jpaVersion=input.readInt();
        password=(Password)input.readObject();
        user=(User)input.readObject();
    }

    // Hook for non-managed state; this class reads nothing extra.
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
    }

    // When an attached StateManager's writeDetached returns true it has written the object itself
    // and the method returns; with no manager, the detached state and a null placeholder are
    // written to line up with readExternal.
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(output))
                return;
        } else {
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        output.writeLong(creationTimestamp);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(password);
        output.writeObject(user);
    }

    // Hook for non-managed state; this class writes nothing extra.
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
    }

}
