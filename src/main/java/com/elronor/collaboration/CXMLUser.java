/*
 * Maps a cXML trading-partner user to the CXMLUsers table: its party, routing id,
 * username/password credentials, password policy, enabled flag and lockout counters. Login code
 * calls incrementFailedLogins after each failed attempt, userLocked to decide whether to refuse,
 * and resetUser or lockUser to clear or force the lock. Lockout limits are read from
 * SystemProperties on every call. Every field read or write goes through a static pcGet/pcSet
 * accessor that calls OpenJPA's StateManager when one is attached, so lazy loading and dirty
 * tracking work. The rest of the class carries out OpenJPA's PersistenceCapable contract by local
 * field index 0 to 9, plus Externalizable serialization that keeps the same field order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy;
import com.elronor.collaboration.transport.passwordpolicy.TransportUsersPasswordHistory;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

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
 * A CXML user. It contains the routing id and the login credentials (the routing id as username
 * and a shared secret), along with the password policy and lock out state of the user.
 * 
 */
@Entity
@Table(name = "CXMLUsers")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these are OpenJpa findbug errors")
public class CXMLUser extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    // Database-generated primary key; it is also the value wrapped in the LongId object id built
    // by pcNewObjectIdInstance() and read back by pcCopyKeyFieldsFromObjectId.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    /**
     * Version column
     */
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    /**
     * whether this guy is enabled or not
     */
    @Column(name = "Enabled")
    private boolean enabled;

    /**
     * The party with which this guy is associated.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "PartyOID")
    private Party party;

    /**
     * The routing id with which this user is associated
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "RoutingIdOID")
    private RoutingId routingId;

    /**
     * Stores the username and password. Here username is same as the routing id.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "UsernamePasswordCredentialsOID", nullable = false)
    @Dependent(true)
    private UsernamePasswordCredentials upc;

    /**
     * The users password policy that outlines their password requirements.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "PasswordPolicyOID")
    private PasswordPolicy passwordPolicy;

    /**
     * Number of retries allowed before locking a user out
     */
    public static final int MAX_RETRY = 3;

    /**
     * 0- The user is enabled
     * 
     * 1- The user is disabled by administrator
     * 
     * 2- Disabled by password expiration.
     * 
     * 3- Login Failures have violated Password Failure Policy.
     */
    private static final String DISABLED_REASON[] = { "Enabled", "Disabled by administrator",
            "Disabled by password expiration", "Login failures have violated Password policy" };

    // Index into DISABLED_REASON, so getDisabledReasonMsg only works for values 0 to 3.
    @Column(name = "DisabledReason")
    private int disabledReason = 0;

    /**
     * Keeps track of how many times the user has failed to login.
     */
    @Column(name = "NumFailedLogins")
    private int numFailedLogins = 0;

    /**
     * Keeps track of the time when the user was locked out.
     */
    @Column(name = "LockedOutTime")
    private long lockedOutTime = 0;

    // Strings equal to the persistent field names routingId and party.
    public static final String ROUTING_ID = "routingId";
    public static final String PARTY = "party";

    /**
     * @return the jpaId of this object
     */
    public long getJpaId() {
        return this.pcGetjpaId(this);
    }

    /**
     * @return the version of this object
     */
    public int getJpaVersion() {
        return this.pcGetjpaVersion(this);
    }

    // Reads the same field as getEnabled(); both exist so the flag can be read in either accessor
    // style.
    public boolean isEnabled() {
        return this.pcGetenabled(this);
    }

    /**
     * @param enabled
     *            The enabled to set.
     */
    public void setEnabled(boolean enabled) {
        this.pcSetenabled(this, enabled);
    }

    /**
     * 
     * @return Returns the enabled.
     */
    public boolean getEnabled() {
        return this.pcGetenabled(this);
    }

    /**
     * @return Returns the party.
     */
    public Party getParty() {
        return this.pcGetparty(this);
    }

    /**
     * @param party
     *            The party to set.
     */
    public void setParty(Party party) {
        this.pcSetparty(this, party);
    }

    /**
     * @return Returns the routingId.
     */
    public RoutingId getRoutingId() {
        return this.pcGetroutingId(this);
    }

    /**
     * @param routingId
     *            The routingId to set.
     */
    public void setRoutingId(RoutingId routingId) {
        this.pcSetroutingId(this, routingId);
    }

    /**
     * @return Returns the upc.
     */
    public UsernamePasswordCredentials getUpc() {
        return this.pcGetupc(this);
    }

    /**
     * This method will set up the upc object with the sharedSecret for this user as well as
     * build the username field in the upc object with the routing id of this user.
     * 
     * @param sharedSecret
     */
    public void setUpcWithSharedSecret(String sharedSecret) {
        // The routing id must already be set, or getRoutingId() is null and this throws
        // NullPointerException; its id becomes the username. The field is marked @Dependent, so
        // the credentials object being replaced is subject to OpenJPA's dependent-object deletion.
        this.pcSetupc(this, new UsernamePasswordCredentials(
                this.pcGetroutingId(this).getId(), sharedSecret));
    }

    /**
     * @param upc
     *            The upc to set.
     */
    public void setUpc(UsernamePasswordCredentials upc) {
        this.pcSetupc(this, upc);
    }

    public PasswordPolicy getPasswordPolicy() {
        return this.pcGetpasswordPolicy(this);
    }

    public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
        this.pcSetpasswordPolicy(this, passwordPolicy);
    }

    /**
     * Stamps the current credentials with the current time and logs them in the password history
     * according to the password policy.
     */
    public void logPasswordHistory() {
        // The timestamp is stamped before logging, so the history entry carries the time this
        // password was recorded. Both upc and passwordPolicy must be non-null here.
        this.pcGetupc(this).setCreationTimestamp(System.currentTimeMillis());
        // The policy supplies the two history limits, passwordHistoryDays and
        // passwordHistoryDepth, that are passed to the static logger.
        TransportUsersPasswordHistory.logPasswordHistory(this.pcGetupc(this), this
                .pcGetpasswordPolicy(this).getPasswordHistoryDays(), this.pcGetpasswordPolicy(this)
                .getPasswordHistoryDepth());
    }

    /**
     * @return Returns the disabledReason.
     */
    public int getDisabledReason() {
        return this.pcGetdisabledReason(this);
    }

    /**
     * @param disabledReason
     *            The disabledReason to set.
     */
    public void setDisabledReason(int disabledReason) {
        this.pcSetdisabledReason(this, disabledReason);
    }

    /**
     * Looks up the message associated with the disabled reason.
     * 
     * @return A Disabled Reason Message
     */

    public String getDisabledReasonMsg() {
        // Example: disabledReason 2 returns "Disabled by password expiration"; a value below 0 or
        // above 3 throws ArrayIndexOutOfBoundsException.
        return DISABLED_REASON[this.getDisabledReason()];
    }

    /**
     * @return Returns the numFailedLogins.
     */
    public int getNumFailedLogins() {
        return this.pcGetnumFailedLogins(this);
    }

    /**
     * @return Returns the lockedOutTime.
     */
    public long getLockedOutTime() {
        return this.pcGetlockedOutTime(this);
    }

    // Tells whether the lockout window that began at lockedOutTime has ended. With the default of
    // 15 minutes the window is 15 * 60 * 1000 = 900000 ms; the 60L turns the product into long
    // arithmetic.
    private boolean lockoutTimePassed() {
        // lock out time property is in minutes
        long lockOutLength = (SystemProperties.getValueAsInteger("cxml.user.lockOutTime", 15)) * 60L
                * 1000;
        // Strict comparison: at exactly lockedOutTime + lockOutLength the user still counts as
        // locked. A lockedOutTime of 0 makes the window end long before now.
        if ((new Date().getTime()) > (this.pcGetlockedOutTime(this) + lockOutLength)) {
            return true;
        } else {
            return false;
        }
    }

    // Counts one failed login and starts or restarts the lockout once the count reaches the
    // configured limit.
    public void incrementFailedLogins() {
        // Read on every call, so a change to the property applies to the next attempt.
        int maxRetries = SystemProperties.getValueAsInteger("cxml.user.maxRetriesBeforeLock", 3);
        this.pcSetnumFailedLogins(this, this.pcGetnumFailedLogins(this) + 1);
        // With the default limit of 3, failures one and two only raise the count, and the third
        // sets lockedOutTime. Any later failure is also >= 3, so it moves lockedOutTime to now
        // again and restarts the window.
        if (this.pcGetnumFailedLogins(this) >= maxRetries) {
            this.pcSetlockedOutTime(this, (new Date()).getTime());
        }
    }

    // True only while both hold: the failure count is at or above the limit, and the window from
    // lockoutTimePassed has not ended. Example: limit 3, count 3, locked 5 minutes ago with a
    // 15-minute window gives true; 20 minutes ago gives false.
    public boolean userLocked() {
        int maxRetries = SystemProperties.getValueAsInteger("cxml.user.maxRetriesBeforeLock", 3);
        // The count is not cleared when the window ends, so after expiry one more failure through
        // incrementFailedLogins locks the user again at once.
        return pcGetnumFailedLogins(this) >= maxRetries && !lockoutTimePassed();
    }

    /**
     * Clears the failed logins and locked out time and enables the user.
     */
    public void resetUser() {
        // Setting the count to 0 is what makes userLocked() false even inside a running window.
        this.pcSetnumFailedLogins(this, 0);
        this.pcSetlockedOutTime(this, 0);
        this.setEnabled(true);
    }

    /**
     * Lock a user out manually by setting their number of failed logins to max and their locked out
     * time to now.
     */
    public void lockUser() {
        // Setting the count straight to the configured limit makes userLocked() true for a full
        // window from now, the same state the final failed login in incrementFailedLogins
        // produces. The enabled flag is left unchanged.
        this.pcSetnumFailedLogins(this, SystemProperties.getValueAsInteger(
                "cxml.user.maxRetriesBeforeLock", 3));
        this.pcSetlockedOutTime(this, (new Date()).getTime());
    }

    // Public no-argument constructor; Externalizable needs one to rebuild the object, and
    // pcNewInstance and the static registration call it.
    public CXMLUser() {
    }

    /**
     * Constructor to create a CXMLUser by specifying the properties on it.
     */
    public CXMLUser(Party party, RoutingId routingId, String sharedSecret,
            PasswordPolicy passwordPolicy) {
        // Assigns fields directly: a new instance has no state manager yet, so there is nothing to
        // notify. routingId must be non-null because its id becomes the username.
        this.party = party;
        this.routingId = routingId;
        upc = new UsernamePasswordCredentials(routingId.getId(), sharedSecret);
        this.passwordPolicy = passwordPolicy;
        // New users start enabled; disabledReason keeps its initial value 0, which DISABLED_REASON
        // maps to "Enabled".
        enabled = true;
    }

    // Offset added to each local field index (0 to 9) to give the absolute index used with the
    // state manager. This class never assigns it, so it stays 0 and absolute indexes equal local
    // ones.
    private static int pcInheritedFieldCount;
    // Field names in index order; each switch case, accessor offset, and the read/write order in
    // readExternal and writeExternal follow this same order, so all of them must change together.
    private static String[] pcFieldNames = { "disabledReason", "enabled", "jpaId", "jpaVersion",
            "lockedOutTime", "numFailedLogins", "party", "passwordPolicy", "routingId", "upc" };
    // Field types in the same order as pcFieldNames. The entity classes are loaded through
    // loadClass and cached in the static fields at the end of the class; those fields have no
    // initializers, so values cached here during static initialization are not reset later.
    private static Class[] pcFieldTypes = {
            Integer.TYPE,
            Boolean.TYPE,
            Long.TYPE,
            Integer.TYPE,
            Long.TYPE,
            Integer.TYPE,
            CXMLUser.partyClass != null ? CXMLUser.partyClass : (CXMLUser.partyClass = loadClass("com.elronor.collaboration.Party")),
            CXMLUser.passwordPolicyClass != null ? CXMLUser.passwordPolicyClass : (CXMLUser.passwordPolicyClass = loadClass("com.elronor.collaboration.transport.passwordpolicy.PasswordPolicy")),
            CXMLUser.routingIdClass != null ? CXMLUser.routingIdClass : (CXMLUser.routingIdClass = loadClass("com.elronor.collaboration.RoutingId")),
            CXMLUser.upcClass != null ? CXMLUser.upcClass : (CXMLUser.upcClass = loadClass("com.elronor.collaboration.UsernamePasswordCredentials")) };
    // Per-field flags registered with OpenJPA together with names and types, one entry per field
    // in pcFieldNames order.
    private static byte[] pcFieldFlags = { 26, 26, 26, 21, 26, 26, 21, 21, 21, 21 };
    private static Class pcPCSuperclass;

    // Set when the version field is assigned without a state manager or replaced by one;
    // pcIsDetached reads it to tell a once-managed copy from a brand-new object.
    protected transient boolean pcVersionInit;
    // Null while the object is unmanaged; every accessor and contract method branches on it.
    // Transient, so writeExternal handles it explicitly.
    protected transient StateManager pcStateManager;

    // Reports to OpenJPA which revision of the PersistenceCapable contract this class follows.
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Turns a checked ClassNotFoundException into NoClassDefFoundError, so a missing entity class
    // fails class initialization instead of leaving a null type.
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets every managed field to its Java default before the state manager loads values, so no
    // initializer values leak into a fresh managed instance.
    protected void pcClearFields() {
        disabledReason = 0;
        enabled = false;
        jpaId = 0;
        jpaVersion = 0;
        lockedOutTime = 0;
        numFailedLogins = 0;
        party = null;
        passwordPolicy = null;
        routingId = null;
        upc = null;
    }

    // Factory OpenJPA calls on the registered prototype: it creates an instance, attaches the
    // given state manager and copies the key from the object id, which must be a LongId.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        CXMLUser result = new CXMLUser();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // Same as the three-argument factory but leaves the key unset, for cases with no object id
    // yet.
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        CXMLUser result = new CXMLUser();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    static {
        // Registers this class's field metadata and a prototype instance with PCRegistry when the
        // class loads; pcPCSuperclass is passed as it stands.
        PCRegistry.register(
                CXMLUser.cxmlUserClass != null ? CXMLUser.cxmlUserClass : (CXMLUser.cxmlUserClass = loadClass("com.elronor.collaboration.CXMLUser")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CXMLUser",
                new CXMLUser());
    }

    // Must equal the length of pcFieldNames, ten entries.
    protected static int pcGetManagedFieldCount() {
        return 10;
    }

    // The state manager calls this to push a value into one field. Indexes below the inherited
    // offset or past 9 throw IllegalArgumentException.
    public void pcReplaceField(int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            throw new IllegalArgumentException();
        }
        switch (j) {
        case 0:
            disabledReason = pcStateManager.replaceIntField(this, i);
            return;
        case 1:
            enabled = pcStateManager.replaceBooleanField(this, i);
            return;
        case 2:
            jpaId = pcStateManager.replaceLongField(this, i);
            return;
        case 3:
            jpaVersion = pcStateManager.replaceIntField(this, i);
            // Marks that a version has been loaded, which pcIsDetached later relies on.
            pcVersionInit = true;
            return;
        case 4:
            lockedOutTime = pcStateManager.replaceLongField(this, i);
            return;
        case 5:
            numFailedLogins = pcStateManager.replaceIntField(this, i);
            return;
        case 6:
            party = (Party) pcStateManager.replaceObjectField(this, i);
            return;
        case 7:
            passwordPolicy = (PasswordPolicy) pcStateManager.replaceObjectField(this, i);
            return;
        case 8:
            routingId = (RoutingId) pcStateManager.replaceObjectField(this, i);
            return;
        case 9:
            upc = (UsernamePasswordCredentials) pcStateManager.replaceObjectField(this, i);
            return;
        }
        throw new IllegalArgumentException();
    }

    // Replaces fields one by one; an invalid index stops the loop, and fields handled before it
    // keep their new values.
    public void pcReplaceFields(int fieldIndexes[]) {
        for (int i = 0; i < fieldIndexes.length; i++) {
            pcReplaceField(fieldIndexes[i]);
        }
    }

    // The reverse of pcReplaceField: hands the current raw value of one field to the state
    // manager, without calling accessingField.
    public void pcProvideField(int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            throw new IllegalArgumentException();
        }
        switch (j) {
        case 0:
            pcStateManager.providedIntField(this, i, disabledReason);
            return;
        case 1:
            pcStateManager.providedBooleanField(this, i, enabled);
            return;
        case 2:
            pcStateManager.providedLongField(this, i, jpaId);
            return;
        case 3:
            pcStateManager.providedIntField(this, i, jpaVersion);
            return;
        case 4:
            pcStateManager.providedLongField(this, i, lockedOutTime);
            return;
        case 5:
            pcStateManager.providedIntField(this, i, numFailedLogins);
            return;
        case 6:
            pcStateManager.providedObjectField(this, i, party);
            return;
        case 7:
            pcStateManager.providedObjectField(this, i, passwordPolicy);
            return;
        case 8:
            pcStateManager.providedObjectField(this, i, routingId);
            return;
        case 9:
            pcStateManager.providedObjectField(this, i, upc);
            return;
        }
        throw new IllegalArgumentException();
    }

    // Same per-index loop and early stop as pcReplaceFields.
    public void pcProvideFields(int fieldIndexes[]) {
        for (int i = 0; i < fieldIndexes.length; i++) {
            pcProvideField(fieldIndexes[i]);
        }
    }

    // Copies one field's raw value from another instance, using the same index mapping as the
    // other switches.
    protected void pcCopyField(CXMLUser source, int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            throw new IllegalArgumentException();
        }
        switch (j) {
        case 0:
            disabledReason = source.disabledReason;
            return;
        case 1:
            enabled = source.enabled;
            return;
        case 2:
            jpaId = source.jpaId;
            return;
        case 3:
            jpaVersion = source.jpaVersion;
            return;
        case 4:
            lockedOutTime = source.lockedOutTime;
            return;
        case 5:
            numFailedLogins = source.numFailedLogins;
            return;
        case 6:
            party = source.party;
            return;
        case 7:
            passwordPolicy = source.passwordPolicy;
            return;
        case 8:
            routingId = source.routingId;
            return;
        case 9:
            upc = source.upc;
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object other, int fieldIndexes[]) {
        CXMLUser source = (CXMLUser) other;
        // Both objects must share one state manager, and it must be non-null; otherwise the copy
        // is refused before any field changes.
        if (source.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndexes.length; i++) {
            pcCopyField(source, fieldIndexes[i]);
        }
    }

    // Returns the state manager's generic context, or null when unmanaged.
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.getGenericContext();
        }
    }

    // Returns null when unmanaged; otherwise the object id supplied by the state manager.
    @Override
    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.fetchObjectId();
        }
    }

    // Unmanaged objects are never reported as deleted; the same null-manager default of false
    // holds for the other status checks below.
    @Override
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
            // Lets OpenJPA compare current field values for changes before the dirty flag is read,
            // so writes that skipped the accessors are still detected.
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

    // Marks the named field dirty; ignored when unmanaged.
    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        } else {
            pcStateManager.dirty(fieldName);
            return;
        }
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Without a state manager the stored jpaVersion is boxed and returned, so a detached copy
    // still reports the version it was loaded with.
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return new Integer(jpaVersion);
        } else {
            return pcStateManager.getVersion();
        }
    }

    // Synchronized so two threads cannot swap managers at once. An existing manager chooses what
    // becomes the new manager through replaceStateManager.
    public synchronized void pcReplaceStateManager(StateManager sm)
            throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    // Always throws InternalException; object ids for this class come from the
    // pcNewObjectIdInstance overloads.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    // Sends the id held in the LongId to the consumer under absolute index 2, the jpaId slot; an
    // id of another type throws ClassCastException.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        LongId longid = (LongId) oid;
        fc.storeLongField(2 + pcInheritedFieldCount, longid.getId());
    }

    // Writes the key straight into jpaId, bypassing the state manager; pcNewInstance uses this on
    // a freshly created object.
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId longid = (LongId) oid;
        jpaId = longid.getId();
    }

    // The id must be a String, which LongId takes as the text form of the key; any other type
    // throws ClassCastException.
    public Object pcNewObjectIdInstance(Object oid) {
        return new LongId(
                cxmlUserClass != null ? cxmlUserClass : (cxmlUserClass = loadClass("com.elronor.collaboration.CXMLUser")),
                (String) oid);
    }

    // Builds the object id from the current jpaId, which is 0 until an id has been assigned.
    public Object pcNewObjectIdInstance() {
        return new LongId(
                cxmlUserClass != null ? cxmlUserClass : (cxmlUserClass = loadClass("com.elronor.collaboration.CXMLUser")),
                jpaId);
    }

    // Accessor pattern used for all ten fields: unmanaged, the raw field is returned; managed,
    // accessingField is called first so the state manager can load a lazy value before the read.
    private static final int pcGetdisabledReason(CXMLUser instance) {
        if (instance.pcStateManager == null) {
            return instance.disabledReason;
        } else {
            int i = pcInheritedFieldCount + 0;
            instance.pcStateManager.accessingField(i);
            return instance.disabledReason;
        }
    }

    // Setter pattern used for all ten fields: unmanaged, the field is written directly; managed,
    // this code does not write the field but passes the old and new values to the state manager.
    private static final void pcSetdisabledReason(CXMLUser instance, int value) {
        if (instance.pcStateManager == null) {
            instance.disabledReason = value;
            return;
        } else {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 0, instance.disabledReason, value, 0);
            return;
        }
    }

    // Accessor for enabled, local index 1.
    private static final boolean pcGetenabled(CXMLUser instance) {
        if (instance.pcStateManager == null) {
            return instance.enabled;
        } else {
            int i = pcInheritedFieldCount + 1;
            instance.pcStateManager.accessingField(i);
            return instance.enabled;
        }
    }

    private static final void pcSetenabled(CXMLUser instance, boolean value) {
        if (instance.pcStateManager == null) {
            instance.enabled = value;
            return;
        } else {
            instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 1, instance.enabled, value, 0);
            return;
        }
    }

    // Accessor for jpaId, local index 2; following the same pattern.
    private static final long pcGetjpaId(CXMLUser instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        } else {
            int i = pcInheritedFieldCount + 2;
            instance.pcStateManager.accessingField(i);
            return instance.jpaId;
        }
    }

    private static final void pcSetjpaId(CXMLUser instance, long value) {
        if (instance.pcStateManager == null) {
            instance.jpaId = value;
            return;
        } else {
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 2, instance.jpaId, value, 0);
            return;
        }
    }

    // Accessor for jpaVersion, local index 3.
    private static final int pcGetjpaVersion(CXMLUser instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaVersion;
        } else {
            int i = pcInheritedFieldCount + 3;
            instance.pcStateManager.accessingField(i);
            return instance.jpaVersion;
        }
    }

    // Unlike the other setters, the unmanaged branch also sets pcVersionInit so pcIsDetached
    // treats the object as having a version.
    private static final void pcSetjpaVersion(CXMLUser instance, int value) {
        if (instance.pcStateManager == null) {
            instance.jpaVersion = value;
            instance.pcVersionInit = true;
            return;
        } else {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 3, instance.jpaVersion, value, 0);
            return;
        }
    }

    // Accessors for lockedOutTime, local index 4.
    private static final long pcGetlockedOutTime(CXMLUser instance) {
        if (instance.pcStateManager == null) {
            return instance.lockedOutTime;
        } else {
            int i = pcInheritedFieldCount + 4;
            instance.pcStateManager.accessingField(i);
            return instance.lockedOutTime;
        }
    }

    private static final void pcSetlockedOutTime(CXMLUser instance, long value) {
        if (instance.pcStateManager == null) {
            instance.lockedOutTime = value;
            return;
        } else {
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 4, instance.lockedOutTime, value, 0);
            return;
        }
    }

    // Accessors for numFailedLogins, local index 5.
    private static final int pcGetnumFailedLogins(CXMLUser instance) {
        if (instance.pcStateManager == null) {
            return instance.numFailedLogins;
        } else {
            int i = pcInheritedFieldCount + 5;
            instance.pcStateManager.accessingField(i);
            return instance.numFailedLogins;
        }
    }

    private static final void pcSetnumFailedLogins(CXMLUser instance, int value) {
        if (instance.pcStateManager == null) {
            instance.numFailedLogins = value;
            return;
        } else {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 5, instance.numFailedLogins, value, 0);
            return;
        }
    }

    // Accessors for party, local index 6; a managed read may trigger the lazy load.
    private static final Party pcGetparty(CXMLUser instance) {
        if (instance.pcStateManager == null) {
            return instance.party;
        } else {
            int i = pcInheritedFieldCount + 6;
            instance.pcStateManager.accessingField(i);
            return instance.party;
        }
    }

    private static final void pcSetparty(CXMLUser instance, Party party) {
        if (instance.pcStateManager == null) {
            instance.party = party;
            return;
        } else {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 6, instance.party, party, 0);
            return;
        }
    }

    // Accessors for passwordPolicy, local index 7.
    private static final PasswordPolicy pcGetpasswordPolicy(CXMLUser instance) {
        if (instance.pcStateManager == null) {
            return instance.passwordPolicy;
        } else {
            int i = pcInheritedFieldCount + 7;
            instance.pcStateManager.accessingField(i);
            return instance.passwordPolicy;
        }
    }

    private static final void pcSetpasswordPolicy(CXMLUser instance, PasswordPolicy val) {
        if (instance.pcStateManager == null) {
            instance.passwordPolicy = val;
            return;
        } else {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 7, instance.passwordPolicy, val, 0);
            return;
        }
    }

    // Accessors for routingId, local index 8.
    private static final RoutingId pcGetroutingId(CXMLUser instance) {
        if (instance.pcStateManager == null) {
            return instance.routingId;
        } else {
            int i = pcInheritedFieldCount + 8;
            instance.pcStateManager.accessingField(i);
            return instance.routingId;
        }
    }

    private static final void pcSetroutingId(CXMLUser instance, RoutingId val) {
        if (instance.pcStateManager == null) {
            instance.routingId = val;
            return;
        } else {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 8, instance.routingId, val, 0);
            return;
        }
    }

    // Accessors for upc, local index 9.
    private static final UsernamePasswordCredentials pcGetupc(CXMLUser instance) {
        if (instance.pcStateManager == null) {
            return instance.upc;
        } else {
            int i = pcInheritedFieldCount + 9;
            instance.pcStateManager.accessingField(i);
            return instance.upc;
        }
    }

    private static final void pcSetupc(CXMLUser instance, UsernamePasswordCredentials val) {
        if (instance.pcStateManager == null) {
            instance.upc = val;
            return;
        } else {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 9, instance.upc, val, 0);
            return;
        }
    }

    // Returns TRUE or FALSE from the state manager when one is attached. Unmanaged, it returns
    // TRUE if there is detached state other than the DESERIALIZED marker, a non-zero version or
    // pcVersionInit; otherwise null, meaning undecided. Example: new CXMLUser() gives null, and an
    // unmanaged copy with jpaVersion 4 gives TRUE.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        } else if (jpaVersion != 0) {
            return Boolean.TRUE;
        } else if (pcVersionInit) {
            return Boolean.TRUE;
        } else {
            return null;
        }
    }

    // Detached state object, kept outside the managed fields and written out by writeExternal when
    // no manager is attached.
    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    // Reads in exactly the order writeExternal writes: unmanaged hook, detached state, state
    // manager, then the ten fields in pcFieldNames order. Reordering either side corrupts the
    // stream.
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Uses the normal replacement path, so a null read here leaves the object unmanaged.
        pcReplaceStateManager((StateManager) in.readObject());
        disabledReason = in.readInt();
        enabled = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        lockedOutTime = in.readLong();
        numFailedLogins = in.readInt();
        party = (Party) in.readObject();
        passwordPolicy = (PasswordPolicy) in.readObject();
        routingId = (RoutingId) in.readObject();
        upc = (UsernamePasswordCredentials) in.readObject();
    }

    // Empty hook run first on read; any override must consume exactly what pcWriteUnmanaged
    // writes.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
            ClassNotFoundException {
    }

    // With a state manager, writeDetached may write the object itself and return true, and then
    // nothing else is written here. Without one, the detached state and a null manager are written
    // before the fields, matching readExternal.
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeInt(disabledReason);
        out.writeBoolean(enabled);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeLong(lockedOutTime);
        out.writeInt(numFailedLogins);
        out.writeObject(party);
        out.writeObject(passwordPolicy);
        out.writeObject(routingId);
        out.writeObject(upc);
    }

    // Empty hook run first on write, paired with pcReadUnmanaged.
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }

    // Class caches filled on first use by the loadClass expressions above, starting during static
    // initialization.
    static Class partyClass;
    static Class passwordPolicyClass;
    static Class routingIdClass;
    static Class upcClass;
    static Class cxmlUserClass;
}
