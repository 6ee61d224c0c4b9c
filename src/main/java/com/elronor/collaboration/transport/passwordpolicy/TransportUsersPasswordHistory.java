/*
 * Stores one row for each recorded password of a UsernamePasswordCredentials, holding the encoded
 * password and the credentials' creation timestamp, and prunes those rows by count and by age.
 * logPasswordHistory persists a new row in its own transaction and then calls the depth-limited
 * removal. That removal reads the user's rows newest first and deletes rows that are past the kept
 * depth and older than the day window; the single-argument removal deletes every row. The rest of
 * the class implements OpenJPA's PersistenceCapable contract: an attached state manager mediates
 * every field read and write through the static pcGet/pcSet accessors, and Externalizable streams
 * the five fields in one fixed order.
 */
package com.elronor.collaboration.transport.passwordpolicy;

import com.elronor.collaboration.UsernamePasswordCredentials;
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
 * Keeps track of a user's password history for the purpose of enforcing the Password Policy
 * feature.
 *
 */
@Entity
@Table(name = "TransportUsersPasswordHistory")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class TransportUsersPasswordHistory extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
    private static Logger logger = Logger.getLogger(TransportUsersPasswordHistory.class);

    // Chooses which rows the four-argument removal considers. ALL puts every row, including the
    // newest, through the age check; LIMIT_BY_DEPTH always keeps the newest depthMax rows and
    // age-checks only the rows after them.
    public static enum Depth {
        ALL, LIMIT_BY_DEPTH;
    }

    // Database-generated OID. pcCopyKeyFieldsFromObjectId fills it from a LongId when OpenJPA
    // builds an instance for an existing row.
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;
    
    // Version column managed by JPA; pcIsDetached also reads it, and a nonzero value marks an
    // unmanaged instance as detached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    
    // Lazily fetched owner of this history row. Persisting a history row also persists these
    // credentials if they are new, because of CascadeType.PERSIST.
    @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="UsernamePasswordCredentialsOID")
    private UsernamePasswordCredentials usernamePasswordCredentials;
    
    // Milliseconds since the epoch, copied from the credentials when the row is created; the
    // removal methods order by it and compare it against the age window.
    @Column(name = "CreationTimestamp")
    private long creationTimestamp;
    
    // Holds the value returned by PasswordPolicyEnforcer.encode, not the password as the user
    // typed it.
    @Column(name = "Password")
    private String password;
    
    // 24 * 60 * 60 * 1000 milliseconds; the removal method multiplies historyDays by it.
    private static long ONE_DAY_MILLIS = 86400000; 

    // upc must be non-null, because its creation timestamp is read here; the password argument is
    // stored exactly as passed.
    public TransportUsersPasswordHistory(UsernamePasswordCredentials upc, String password) {
        this.usernamePasswordCredentials = upc;
        this.creationTimestamp = upc.getCreationTimestamp();
        this.password = password;
    }

    // Every public accessor goes through the static pcGet/pcSet helpers so an attached state
    // manager can load lazy fields and track changes.
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    public UsernamePasswordCredentials getUserPasswordCredentials() {
        return pcGetusernamePasswordCredentials(this);
    }

    public void setUserPasswordCredentials(UsernamePasswordCredentials userPasswordCredentials) {
        pcSetusernamePasswordCredentials(this, userPasswordCredentials);
    }

    // Returns a new Date on each call, so changing the returned object does not change this
    // entity.
    public Date getCreationTime() {
        return new Date(pcGetcreationTimestamp(this));
    }
    
    public long getCreationTimestamp() {
        return pcGetcreationTimestamp(this);
    }
    
    public void setCreationTimestamp(long t) {
        pcSetcreationTimestamp(this, t);
    }

    public String getPassword() {
        return pcGetpassword(this);
    }

    public void setPassword(String password) {
        pcSetpassword(this, password);
    }
    
    /**
     * Creates a TransportUsersPasswordHistory based on the supplied parameters and persists it to
     * the database.  This method also prunes older password history according to the supplied
     * history days and depth.
     * 
     * @param upc
     * @param historyDays
     * @param historyDepth
     */
    public static void logPasswordHistory(UsernamePasswordCredentials upc, int historyDays, int historyDepth) {
        // Uses the entity manager bound to the current context; the removal called afterwards
        // fetches the same one.
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        try {
            dsm.getTransaction().begin();
            // The current password is turned into UTF-8 bytes and encoded before storage. A null
            // password or encoding failure throws inside the try and ends up in the catch below.
            dsm.persist(new TransportUsersPasswordHistory(upc, PasswordPolicyEnforcer.encode(upc.getPassword().getBytes("UTF8"))));
            dsm.getTransaction().commit();
        }
        catch (Throwable t) {
            // Any failure is logged and swallowed, so callers never see an exception from the
            // insert, and pruning below still runs.
            logger.warn("An error occurred while trying to log password history for user \"" + upc.getUsername() + '"', t);
            // Rolls back only when the transaction is still open; a failure inside begin() or
            // commit() may leave no active transaction.
            if (dsm.getTransaction().isActive()) {
                dsm.getTransaction().rollback();
            }
        }

        // Only keep the most recent password history.
        removePasswordAndPasswordHistory(upc, Depth.LIMIT_BY_DEPTH, historyDays, historyDepth);
    }  

    /**
     * Removes password history for the supplied <code>UsernamePasswordCredentials</code>.  The extent
     * to which history is removed depends on the supplied <code>Depth</code> value.
     *
     * @param upc
     * @param depth
     * @param historyDays
     * @param historyDepth
     */
    public static void removePasswordAndPasswordHistory(UsernamePasswordCredentials upc, Depth depth, int historyDays, int historyDepth) {
        // Runs its own transaction, so it must not be called while the current entity manager
        // already has one active.
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        // remove password history by upc
        LegacyQuery<TransportUsersPasswordHistory> hq = PersistenceUtil.createLegacyQuery(dsm, TransportUsersPasswordHistory.class);
        hq.appendEQ("usernamePasswordCredentials", upc);
        // Newest rows come first, so the loop counter below equals each row's rank by recency.
        hq.appendDescendingOrder("creationTimestamp");
        List list = hq.execute();
        // With no rows, no transaction is begun.
        if (list.size() == 0) {
            // no password history for this user
            return;
        }

        // The product is computed in long arithmetic because ONE_DAY_MILLIS is long; for example
        // 30 days gives 2,592,000,000 ms, which would not fit in an int.
        long maxDaysToKeepMillis = -1;
        try { 
            maxDaysToKeepMillis = historyDays * ONE_DAY_MILLIS; 
        }
        catch (Exception ex) { 
            logger.warn("Unable to get password history days from Administrator: " +  ex.getMessage());
        }

        int depthMax = -1;
        try { depthMax = historyDepth; }
        catch (Exception ex) { 
            logger.warn("Unable to get password history depth from Administrator: " +  ex.getMessage());
        }
        // A depth of zero or less is raised to 1, so LIMIT_BY_DEPTH always keeps the newest row;
        // for example historyDepth 0 keeps one row.
        if (depthMax < 1) {
            // always keep at least the most recent entry
            depthMax = 1;
        }
        
        dsm.getTransaction().begin();

        int count = 0;
        // The clock is read once, so every row is measured against the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        for (Object i : list) {
            count += 1;
            // Example with depthMax 3 and historyDays 30 under LIMIT_BY_DEPTH: rows 1 to 3 are
            // kept whatever their age, row 4 dated 40 days ago is removed, and row 5 dated 10 days
            // ago stays. With historyDays 0, any row past the depth with a nonzero age is removed.
            if ( (depth == Depth.ALL) || (count > depthMax) ) {
                // time to remove this user password history
                TransportUsersPasswordHistory upch = (TransportUsersPasswordHistory) i;

                // determine whether to remove this entry based on age
                if (maxDaysToKeepMillis == -1) {
                    // no limit check for age, so remove it
                    dsm.remove(upch);
                }
                else {
                    // check age
                    if (currentTimeMillis - upch.getCreationTime().getTime() > maxDaysToKeepMillis) {
                        // this entry is older than the max for age, so remove it.
                        dsm.remove(upch);
                    }
                }
            }
        }

        // All removals selected by the loop take effect together at this commit.
        dsm.getTransaction().commit();
    }

    /**
     * Removes all password history for the given <code>UsernamePasswordCredentials</code>.
     *
     * @param upc
     */
    public static void removePasswordAndPasswordHistory(UsernamePasswordCredentials upc) {
        // Unlike the four-argument overload, this one applies no depth or age rule and removes
        // every history row of upc in one transaction.
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        // remove password history by upc
        LegacyQuery<TransportUsersPasswordHistory> hq = PersistenceUtil.createLegacyQuery(dsm, TransportUsersPasswordHistory.class);
        hq.appendEQ("usernamePasswordCredentials", upc);
        hq.appendDescendingOrder("creationTimestamp");
        List list = hq.execute();
        if (list.size() == 0) {
            // no password history for this user
            return;
        }

        dsm.getTransaction().begin();

        for (Object i : list) {
            TransportUsersPasswordHistory upch = (TransportUsersPasswordHistory) i;
            dsm.remove(upch);
        }

        dsm.getTransaction().commit();
    }

    // <editor-fold defaultstate="collapsed" desc=" OpenJPA PersistenceCapable Instrumentation ">
    
    @Override public int pcGetEnhancementContractVersion() {return 2;}

    // Default constructor required by the OpenJPA enhancement (PCRegistry, pcNewInstance).
    public TransportUsersPasswordHistory ()  {
        // Leaves every field at its Java default; PCRegistry and pcNewInstance create instances
        // through this constructor.
        super();
    }

    // Resolves a class by name for the lazily cached Class fields below, turning
    // ClassNotFoundException into NoClassDefFoundError.
    static Class class$(String className)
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

    // Zero because this entity has no persistent superclass, so the absolute field numbers 0 to 4
    // equal the local ones.
    private static int pcInheritedFieldCount = 0;
    static Class stringClass;
    static Class usernamePasswordCredentialsClass;
    static Class transportUsersPasswordHistoryClass;
    // Field numbers are positions in this array, alphabetical: creationTimestamp is 0, jpaId 1,
    // jpaVersion 2, password 3 and usernamePasswordCredentials 4. Every switch and accessor below
    // relies on this order.
    private static String[] pcFieldNames = new String[] { "creationTimestamp", "jpaId", "jpaVersion", "password", "usernamePasswordCredentials" };
    // Types in the same order as pcFieldNames; the String and credentials classes are looked up
    // through class$ and cached in the static fields above.
    private static Class[] pcFieldTypes = new Class[] { Long.TYPE, Long.TYPE, Integer.TYPE, (stringClass != null) ? stringClass : (stringClass = class$("java.lang.String")), (usernamePasswordCredentialsClass != null) ? usernamePasswordCredentialsClass : (usernamePasswordCredentialsClass = class$("com.elronor.collaboration.UsernamePasswordCredentials")) };
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 21, 26, 21 };
    private static Class pcPCSuperclass;
    private transient Object pcDetachedState;

    // Runs after the arrays above are initialised, because static initialisers run in source
    // order. It registers the metadata and a prototype instance that OpenJPA uses to create new
    // instances.
    static
    {
        PCRegistry.register(
                (transportUsersPasswordHistoryClass != null) ? transportUsersPasswordHistoryClass : (transportUsersPasswordHistoryClass = class$("com.elronor.collaboration.transport.passwordpolicy.TransportUsersPasswordHistory")),
                        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "TransportUsersPasswordHistory", new TransportUsersPasswordHistory());
    }

    // Resets the five managed fields to their defaults; pcNewInstance calls it when clearFields is
    // true.
    protected void pcClearFields()
    {
        this.creationTimestamp = 0L;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.password = null;
        this.usernamePasswordCredentials = null;
    }

    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;

    // Creates a fresh instance bound to the given state manager and copies the id out of oid,
    // which must be a LongId.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clearFields)
    {
        TransportUsersPasswordHistory instance = new TransportUsersPasswordHistory();
        if (clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        instance.pcCopyKeyFieldsFromObjectId(oid);
        return instance;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        TransportUsersPasswordHistory instance = new TransportUsersPasswordHistory();
        if (clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        return instance;
    }

    // Must equal the length of pcFieldNames.
    protected static int pcGetManagedFieldCount()
    {
        return 5;
    }

    // Pulls a value for one field from the state manager into this object. Loading the version
    // also sets pcVersionInit, which pcIsDetached later reads. A negative or unknown index throws
    // IllegalArgumentException.
    public void pcReplaceField(int field)
    {
        int i = field - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
        case 0:
            this.creationTimestamp = this.pcStateManager.replaceLongField(this, field);
            return;
        case 1:
            this.jpaId = this.pcStateManager.replaceLongField(this, field);
            return;
        case 2:
            this.jpaVersion = this.pcStateManager.replaceIntField(this, field);
            this.pcVersionInit = true;
            return;
        case 3:
            this.password = this.pcStateManager.replaceStringField(this, field);
            return;
        case 4:
            this.usernamePasswordCredentials = ((UsernamePasswordCredentials)this.pcStateManager.replaceObjectField(this, field)); return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields)
    {
        for (int i = 0; i < fields.length; ++i)
            pcReplaceField(fields[i]);
    }

    // The reverse of pcReplaceField: hands the current value of one field to the state manager,
    // using the same numbering.
    public void pcProvideField(int field) {
        int i = field - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
        case 0:
            this.pcStateManager.providedLongField(this, field, this.creationTimestamp);
            return;
        case 1:
            this.pcStateManager.providedLongField(this, field, this.jpaId);
            return;
        case 2:
            this.pcStateManager.providedIntField(this, field, this.jpaVersion);
            return;
        case 3:
            this.pcStateManager.providedStringField(this, field, this.password);
            return;
        case 4:
            this.pcStateManager.providedObjectField(this, field, this.usernamePasswordCredentials);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields)
    {
        for (int i = 0; i < fields.length; ++i)
            pcProvideField(fields[i]);
    }

    // Copies one field straight from another instance of this class, using the same numbering as
    // pcReplaceField.
    protected void pcCopyField(TransportUsersPasswordHistory history, int field)
    {
        int i = field - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
        case 0:
            this.creationTimestamp = history.creationTimestamp;
            return;
        case 1:
            this.jpaId = history.jpaId;
            return;
        case 2:
            this.jpaVersion = history.jpaVersion;
            return;
        case 3:
            this.password = history.password;
            return;
        case 4:
            this.usernamePasswordCredentials = history.usernamePasswordCredentials; return;
        }
        throw new IllegalArgumentException();
    }

    // Both objects must share the same non-null state manager; otherwise it throws before copying
    // any field.
    public void pcCopyFields(Object source, int[] fields)
    {
        TransportUsersPasswordHistory history = (TransportUsersPasswordHistory)source;
        if (history.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fields.length; ++i)
            pcCopyField(history, fields[i]);
    }

    public Object pcGetGenericContext()
    {
        return ((this.pcStateManager == null) ? null : this.pcStateManager.getGenericContext());
    }

    public Object pcFetchObjectId()
    {
        return ((this.pcStateManager == null) ? null : this.pcStateManager.fetchObjectId());
    }

    public boolean pcIsDeleted()
    {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.isDeleted());
    }

    // Calls RedefinitionHelper.dirtyCheck on the state manager before reading its dirty flag; an
    // unmanaged instance always reports false.
    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
            return false;
        StateManager stateManager = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    public boolean pcIsNew()
    {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.isNew());
    }

    public boolean pcIsPersistent()
    {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.isPersistent());
    }

    public boolean pcIsTransactional()
    {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.isTransactional());
    }

    public boolean pcSerializing()
    {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.serializing());
    }

    public void pcDirty(String fieldName)
    {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }

    // Without a state manager, the raw jpaVersion value is returned boxed as an Integer.
    public Object pcGetVersion()
    {
        return ((this.pcStateManager == null) ? new Integer(this.jpaVersion) : this.pcStateManager.getVersion());
    }

    // When a state manager is already attached, the current one's replaceStateManager decides
    // which one ends up attached. Synchronized so two threads cannot attach at once.
    public synchronized void pcReplaceStateManager(StateManager stateManager)
            throws SecurityException
    {
        if (this.pcStateManager != null)
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
        else
            this.pcStateManager = stateManager;
    }

    // Both overloads throw InternalException whenever they are called.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    // Passes the LongId value to the consumer as field 1, which is jpaId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid)
    {
        LongId id = (LongId)oid;
        consumer.storeLongField(1 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        LongId id = (LongId)oid;
        this.jpaId = id.getId();
    }

    // Builds a LongId for this class from key, which must be a String.
    public Object pcNewObjectIdInstance(Object key)
    {
        return new LongId((transportUsersPasswordHistoryClass != null) ? transportUsersPasswordHistoryClass : (transportUsersPasswordHistoryClass = class$("com.elronor.collaboration.transport.passwordpolicy.TransportUsersPasswordHistory")), (String)key);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId((transportUsersPasswordHistoryClass != null) ? transportUsersPasswordHistoryClass : (transportUsersPasswordHistoryClass = class$("com.elronor.collaboration.transport.passwordpolicy.TransportUsersPasswordHistory")), this.jpaId);
    }

    // Unmanaged instances read the field directly. Managed ones first call accessingField, which
    // lets the state manager load the value, for example the lazy credentials, before it is
    // returned.
    private static final long pcGetcreationTimestamp(TransportUsersPasswordHistory history) {
        if (history.pcStateManager == null) {
            return history.creationTimestamp;
        }
        int i = 0 + pcInheritedFieldCount;
        history.pcStateManager.accessingField(i);
        return history.creationTimestamp;
    }

    // A managed write goes to settingLongField with the old and new values; the state manager then
    // stores the new value back through pcReplaceField and records the change.
    private static final void pcSetcreationTimestamp(TransportUsersPasswordHistory history, long value)
    {
        if (history.pcStateManager == null) {
            history.creationTimestamp = value;
            return;
        }
        history.pcStateManager.settingLongField(history, pcInheritedFieldCount + 0, history.creationTimestamp, value, 0);
    }

    private static final long pcGetjpaId(TransportUsersPasswordHistory history)
    {
        if (history.pcStateManager == null) {
            return history.jpaId;
        }
        int i = 1 + pcInheritedFieldCount;
        history.pcStateManager.accessingField(i);
        return history.jpaId;
    }

    private static final void pcSetjpaId(TransportUsersPasswordHistory history, long value)
    {
        if (history.pcStateManager == null) {
            history.jpaId = value;
            return;
        }
        history.pcStateManager.settingLongField(history, pcInheritedFieldCount + 1, history.jpaId, value, 0);
    }

    private static final int pcGetjpaVersion(TransportUsersPasswordHistory history)
    {
        if (history.pcStateManager == null) {
            return history.jpaVersion;
        }
        int i = 2 + pcInheritedFieldCount;
        history.pcStateManager.accessingField(i);
        return history.jpaVersion;
    }

    // An unmanaged version write also sets pcVersionInit, so pcIsDetached afterwards reports TRUE
    // even if the value set is 0.
    private static final void pcSetjpaVersion(TransportUsersPasswordHistory history, int value)
    {
        if (history.pcStateManager == null) {
            history.jpaVersion = value;
            history.pcVersionInit = true;
            return;
        }
        history.pcStateManager.settingIntField(history, pcInheritedFieldCount + 2, history.jpaVersion, value, 0);
    }

    private static final String pcGetpassword(TransportUsersPasswordHistory history)
    {
        if (history.pcStateManager == null) {
            return history.password;
        }
        int i = 3 + pcInheritedFieldCount;
        history.pcStateManager.accessingField(i);
        return history.password;
    }

    private static final void pcSetpassword(TransportUsersPasswordHistory history, String value)
    {
        if (history.pcStateManager == null) {
            history.password = value;
            return;
        }
        history.pcStateManager.settingStringField(history, pcInheritedFieldCount + 3, history.password, value, 0);
    }

    private static final UsernamePasswordCredentials pcGetusernamePasswordCredentials(TransportUsersPasswordHistory history)
    {
        if (history.pcStateManager == null) {
            return history.usernamePasswordCredentials;
        }
        int i = 4 + pcInheritedFieldCount;
        history.pcStateManager.accessingField(i);
        return history.usernamePasswordCredentials;
    }

    private static final void pcSetusernamePasswordCredentials(TransportUsersPasswordHistory history, UsernamePasswordCredentials credentials)
    {
        if (history.pcStateManager == null) {
            history.usernamePasswordCredentials = credentials;
            return;
        }
        history.pcStateManager.settingObjectField(history, pcInheritedFieldCount + 4, history.usernamePasswordCredentials, credentials, 0);
    }

    // Returns TRUE or FALSE when managed, TRUE when unmanaged but carrying detached state other
    // than DESERIALIZED or version information, and null when it cannot tell. A freshly
    // constructed history row gives null.
    public Boolean pcIsDetached()
    {
        if (this.pcStateManager != null) {
            return ((this.pcStateManager.isDetached()) ? Boolean.TRUE : Boolean.FALSE);
        }
        if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
            return Boolean.TRUE;
        }
        if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit == true) {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }

    // Reads detached state, state manager, then the five fields in pcFieldNames order, matching
    // what the unmanaged branch of writeExternal writes; the two methods must change together.
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        this.creationTimestamp = in.readLong();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.password = (String)in.readObject();
        this.usernamePasswordCredentials = ((UsernamePasswordCredentials)in.readObject());
    }

    // Empty hook, because this class has no fields outside the five managed ones.
    protected void pcReadUnmanaged(ObjectInput in)
            throws IOException, ClassNotFoundException
    {
    }

    // Without a state manager it writes the detached state and a null state manager. When a state
    // manager is attached and writeDetached returns true, that call has written the stream and no
    // fields follow here.
    public void writeExternal(ObjectOutput out)
            throws IOException
    {
        pcWriteUnmanaged(out);
        if (this.pcStateManager == null) {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        } else if (this.pcStateManager.writeDetached(out)) {
            return;
        }
        out.writeLong(this.creationTimestamp);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.password);
        out.writeObject(this.usernamePasswordCredentials);
    }

    protected void pcWriteUnmanaged(ObjectOutput out)
            throws IOException
    {
    }
    // </editor-fold>
}
