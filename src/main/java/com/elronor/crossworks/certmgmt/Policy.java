/*
 * Persists a certificate-management policy as an OpenJPA entity: a string id, optional preferred
 * signing and encryption certificates, and a revocation-checking policy kept in string form. Each
 * read and write of a managed field goes through a static pcGet/pcSet accessor, which notifies the
 * attached StateManager when there is one and touches the raw field when there is none, so the
 * same code works whether or not the object is managed. The preferred-certificate setters store
 * the choice as an id string, clear the matching entity reference, and then publish an
 * administration event describing the change. The pc* members implement OpenJPA's
 * PersistenceCapable interface, numbering the eight managed fields 0 to 7 in alphabetical name
 * order so the StateManager can read, replace and copy them by index.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreUtil;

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

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Maps to the Policies table and implements PersistenceCapable directly, with no persistent
 * superclass (pcPCSuperclass is null and pcInheritedFieldCount is 0), so every field index below
 * equals its position in pcFieldNames.
 */
@Entity
@Table(name="Policies")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
                  justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Policy implements PersistenceCapable {

    // Database identity and the key held in LongId object ids; pcCopyKeyFieldsFromObjectId fills
    // it from an id, and pcNewObjectIdInstance() wraps whatever value it has, which is 0 until one
    // is assigned.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    // Optimistic-lock version; besides locking, a non-zero value is one of the signs pcIsDetached
    // uses to report a detached instance when no StateManager is attached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    // Business id, assigned from a fresh PolicyId string whenever an instance is constructed;
    // getId wraps it back into a PolicyId, and pcClearFields sets it to null on instances built
    // with clearFields.
    @Column(name = "id")
    private String id = new PolicyId().toString();

    /**
     * the certificate to use to sign messages
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "preferredSigningOID")
    private ManagedX509Certificate preferredSigningCertificate;

    /**
     * the certificate to use to encrypt messages
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "preferredEncryptionOID")
    private ManagedX509Certificate preferredEncryptionCertificate;

    // When non-null, this string takes precedence over the preferredSigningCertificate reference
    // in getPreferredSigningCertificateId; the public setters always write this column and null
    // the reference.
    @Column(name = "preferredSigningId")
    private String preferredSigningCertificateId;

    // Encryption counterpart of preferredSigningCertificateId, with the same precedence over the
    // entity reference.
    @Column(name = "preferredEncryptionId")
    private String preferredEncryptionCertificateId;

    /**
     * String form of RevocationCheckingPolicy for persistence
     */
    @Column (name = "revocationCheckingPolicy")
    private String revocationCheckingPolicy;

    /*
     * Constructors
     */

    /**
     * Constructs skeleton policy object.
     */
    protected Policy() {
        // Runs on every construction, including the instances made by pcNewInstance and by the
        // static registration block; those defaults are then wiped when pcNewInstance is called
        // with clearFields set to true.
        initialize();
    }

    public long getJpaId() {
        // Read through the accessor so an attached StateManager is told about the access before
        // the raw value is returned.
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /*
     * Simple property accessor methods
     */

    /**
     * Returns the id of the preferred signing certificate.
     *
     * @return <code>CertificateId</code> or <code>null</code> if a preferred signature certificate has not
     * been assigned
     */
    public CertificateId getPreferredSigningCertificateId() {
        // The stored id string wins; the entity reference is consulted only when the string is
        // null, and the result is null when both are null.
        if (pcGetpreferredSigningCertificateId(this) != null) {
            return CertificateId.getInstance(pcGetpreferredSigningCertificateId(this));
        }
        else {
            return (pcGetpreferredSigningCertificate(this) == null) ? null :
                pcGetpreferredSigningCertificate(this).getId();
        }
    }

    /**
     * Set the preferred certificate for signing.
     *
     * @param id the <code>CertificateId</code> of the certificate. If null,
     * resets the preferred certificate to null
     */
    public void setPreferredSigningCertificate(CertificateId id) {
        // The old id is taken before any write, including the fallback to the reference, so the
        // event can name the certificate being replaced or removed.
        CertificateId oldId = getPreferredSigningCertificateId();
        // Clearing the reference matters when id is null: otherwise the getter would fall back to
        // the old reference and still report a preferred certificate.
        pcSetpreferredSigningCertificate(this, null);
        pcSetpreferredSigningCertificateId(this, (id == null ) ? null : id.toString());
        // Published after both writes; nothing is sent when old and new are both null, and the ids
        // are not compared, so setting the same certificate again still publishes a set event.
        publishCertificateUpdateEvent("Signing", oldId, id);
    }

    /**
     * Set the preferred certificate for signing.
     *
     * @param cert the <code>ManagedX509Certificate</code> object. If null, resets the
     * preferred certificate to null
     */
    public void setPreferredSigningCertificate(ManagedX509Certificate cert) {
        // Only the certificate's id is kept through this path; the entity reference is always left
        // null.
        setPreferredSigningCertificate((cert == null ) ? null : cert.getId());
    }

    /**
     * Returns the id of the preferred encryption certificate.
     *
     * @return <code>CertificateId</code> or <code>null</code> if a preferred encryption certificate
     * has not been assigned
     */
    public CertificateId getPreferredEncryptionCertificateId() {
        // Same precedence as the signing getter: the id string first, then the entity reference,
        // otherwise null.
        if (pcGetpreferredEncryptionCertificateId(this) != null) {
            return CertificateId.getInstance(pcGetpreferredEncryptionCertificateId(this));
        }
        else {
            return (pcGetpreferredEncryptionCertificate(this) == null) ? null :
                pcGetpreferredEncryptionCertificate(this).getId();
        }
    }

    /**
     * Set the preferred certificate for encryption.
     *
     * @param id the <code>CertificateId</code> of the certificate.
     * If null, resets the preferred certificate to null
     */
    public void setPreferredEncryptionCertificate(CertificateId id) {
        // Same order as the signing setter: capture the old id, clear the reference, write the new
        // id string, then publish with the type "Encryption".
        CertificateId oldId = getPreferredEncryptionCertificateId();
        pcSetpreferredEncryptionCertificate(this, null);
        pcSetpreferredEncryptionCertificateId(this, (id == null ) ? null : id.toString());
        publishCertificateUpdateEvent("Encryption", oldId, id);
    }

    /**
     * Set the preferred certificate for encryption.
     *
     * @param cert the <code>ManagedX509Certificate</code> object. If null,
     * resets the preferred certificate to null
     */
    public void setPreferredEncryptionCertificate(ManagedX509Certificate cert) {
        // A null certificate is passed on as a null id, which clears the preferred encryption
        // certificate.
        setPreferredEncryptionCertificate((cert == null ) ? null : cert.getId());
    }

    /*
     * Revocation checking methods
     */

    public RevocationCheckingPolicy getRevocationCheckingPolicy() {
        // Builds a new RevocationCheckingPolicy from the stored string on each call, so changes to
        // the returned object are not written back unless it is passed to
        // setRevocationCheckingPolicy.
        return new RevocationCheckingPolicy(pcGetrevocationCheckingPolicy(this));
    }

    public void setRevocationCheckingPolicy(RevocationCheckingPolicy pol) {
        // Null is rejected before anything is written, so neither the field nor any event is
        // affected.
        if (pol == null) {
            throw new IllegalArgumentException("Unable to set null RevocationCheckingPolicy");
        }
        // The policy is kept as its toString() form, the same string that
        // getRevocationCheckingPolicy hands back to the RevocationCheckingPolicy constructor.
        pcSetrevocationCheckingPolicy(this, pol.toString());
        // The event carries the string read back after the write, under the key
        // SetRevocationCheckingPolicy.
        publishUpdateEvent(new ExtendedEventContent("SetRevocationCheckingPolicy",
                pcGetrevocationCheckingPolicy(this)));
    }

    protected PolicyId getId() {
        // Builds a new PolicyId from the stored id string on each call.
        return new PolicyId(pcGetid(this));
    }

    /*
     * Utility methods
     */

    /**
     * Initialize the object to the default revocation checking policy with no preferred certificates.
     */
    protected void initialize() {
        // The policy starts as the string form of DefaultRevocationCheckingPolicy; when called
        // from the constructor no StateManager is set yet, so the accessors write the raw fields.
        pcSetrevocationCheckingPolicy(this, DefaultRevocationCheckingPolicy.getPolicy().toString());
        pcSetpreferredEncryptionCertificate(this, null);
        pcSetpreferredSigningCertificate(this, null);
        // The accessors are used directly rather than the public setters, so initialization
        // publishes no events.
        pcSetpreferredEncryptionCertificateId(this, null);
        pcSetpreferredSigningCertificateId(this, null);
    }

    /**
     * Print the policy, mostly for debug
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Policy{").append("id='").append(pcGetid(this)).append('\'');
      // Uses the public getters, so each certificate id shown reflects the fallback from the id
      // string to the entity reference.
      sb.append(", preferredSigningCertificateId='").append(getPreferredSigningCertificateId()).append('\'');
      sb.append(", preferredEncryptionCertificateId='").append(getPreferredEncryptionCertificateId()).append('\'');
      sb.append(", revocationCheckingPolicy='").append(pcGetrevocationCheckingPolicy(this)).append('\'');
      sb.append('}');
      return sb.toString();
    }

    /**
     * Stores this object in a persistence repository.
     */
    public void store() {
        // DataStoreUtil supplies the EntityManager for this object, and the whole store runs in a
        // single transaction begun on it.
        EntityManager em = DataStoreUtil.getEntityManager(this);
        em.getTransaction().begin();
        try {
            // A RuntimeException from persist rolls the transaction back and is rethrown; commit
            // runs only after persist returns normally.
            em.persist(this);
        } catch (RuntimeException e) {
            em.getTransaction().rollback();
            throw e;
        }
        em.getTransaction().commit();
    }

    /**
     * Fires an event when an attribute changes.
     *
     * @param eec extended event content with details about attribute change
     */
    protected void publishUpdateEvent(ExtendedEventContent eec) {
        // The payload starts with an "Info" content carrying this policy's id under the key
        // Policy, then appends the change-specific content eec.
        Event.publish(EventType.Administration_Configuration_CertificateManagement_PsePolicyUpdated,
                    new ExtendedEventContent("Info").add("Policy", pcGetid(this)).add(eec));
    }

    /**
     * Fires an event when a preferred certificate is set or removed
     *
     * @param certType <code>String</code> containing the kind of certificate
     * @param oldCert <code>CertificateId</code> containing the old certificate
     * @param newCert <code>CertificateId</code> containing the new certificate
     */
    protected void publishCertificateUpdateEvent(String certType,
            CertificateId oldCert, CertificateId newCert) {
        // Nothing is published when neither an old nor a new certificate exists.
        if (oldCert == null && newCert == null) {
            return;
        }
        // A null new id means removal: with certType "Signing" the event is
        // RemovedPreferredSigningCertificate and names the old id; otherwise
        // SetPreferredSigningCertificate names the new id.
        if (newCert == null) {
            publishUpdateEvent(PSE.getCertificateExtendedEventContent(
                                "RemovedPreferred" + certType + "Certificate", oldCert));
        }
        else {
            publishUpdateEvent(PSE.getCertificateExtendedEventContent(
                                "SetPreferred" + certType + "Certificate", newCert));
        }
    }
    // No persistent superclass; passed to PCRegistry as null.
    private static Class pcPCSuperclass = null;
    // Class caches that the static initializers fill lazily through loadClass and then reuse.
    static Class stringClass;
    static Class managedX509CertificateClass;
    static Class policyClass;

    // Reports version 2 of the PersistenceCapable contract to OpenJPA.
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Turns ClassNotFoundException into an unchecked NoClassDefFoundError, so the static field
    // initializers and the registration block can call it without a try block.
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets all eight managed fields to Java defaults, including the id and revocation policy
    // that initialize and the field initializer set.
    protected void pcClearFields() {
        id = null;
        jpaId = 0l;
        jpaVersion = 0;
        preferredEncryptionCertificate = null;
        preferredEncryptionCertificateId = null;
        preferredSigningCertificate = null;
        preferredSigningCertificateId = null;
        revocationCheckingPolicy = null;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        // The protected constructor runs initialize and assigns a new PolicyId before clearFields
        // can wipe those values.
        Policy policy = new Policy();
        if (clearFields) {
            policy.pcClearFields();
        }
        // The StateManager is assigned directly rather than through pcReplaceStateManager, and
        // objectId must be a LongId, since pcCopyKeyFieldsFromObjectId casts it.
        policy.pcStateManager = stateManager;
        policy.pcCopyKeyFieldsFromObjectId(objectId);
        return policy;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        // Same as the other pcNewInstance but leaves jpaId as constructed, since no object id is
        // given.
        Policy policy = new Policy();
        if (clearFields) {
            policy.pcClearFields();
        }
        policy.pcStateManager = stateManager;
        return policy;
    }

    protected static int pcGetManagedFieldCount() {
        // Must match the eight entries in pcFieldNames, pcFieldTypes and pcFieldFlags and the
        // cases 0 to 7 in the switch methods.
        return 8;
    }

    public void pcReplaceField(int n) {
        // The index is made relative by subtracting pcInheritedFieldCount (0 here), so n = 3
        // selects preferredEncryptionCertificate, and the absolute index is rebuilt for the
        // StateManager; any value outside 0 to 7 falls through to IllegalArgumentException.
        switch (n -= pcInheritedFieldCount) {
            case 0: {
                id = pcStateManager.replaceStringField(this, n + pcInheritedFieldCount);
                return;
            }
            case 1: {
                jpaId = pcStateManager.replaceLongField(this, n + pcInheritedFieldCount);
                return;
            }
            case 2: {
                jpaVersion = pcStateManager.replaceIntField(this, n + pcInheritedFieldCount);
                // Records that a version was loaded, which pcIsDetached treats as a sign of
                // detachment even when the version value is 0.
                pcVersionInit = true;
                return;
            }
            case 3: {
                preferredEncryptionCertificate = (ManagedX509Certificate)pcStateManager.replaceObjectField(this, n + pcInheritedFieldCount);
                return;
            }
            case 4: {
                preferredEncryptionCertificateId = pcStateManager.replaceStringField(this, n + pcInheritedFieldCount);
                return;
            }
            case 5: {
                preferredSigningCertificate = (ManagedX509Certificate)pcStateManager.replaceObjectField(this, n + pcInheritedFieldCount);
                return;
            }
            case 6: {
                preferredSigningCertificateId = pcStateManager.replaceStringField(this, n + pcInheritedFieldCount);
                return;
            }
            case 7: {
                revocationCheckingPolicy = pcStateManager.replaceStringField(this, n + pcInheritedFieldCount);
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fieldIndexes) {
        int n = 0;
        // Replaces fields in array order; a repeated index is simply replaced again, and an empty
        // array does nothing.
        while (n < fieldIndexes.length) {
            pcReplaceField(fieldIndexes[n]);
            ++n;
        }
    }

    public void pcProvideField(int n) {
        switch (n -= pcInheritedFieldCount) {
            case 0: {
                // Hands the raw field value to the StateManager without an accessingField call.
                pcStateManager.providedStringField(this, n + pcInheritedFieldCount, id);
                return;
            }
            case 1: {
                pcStateManager.providedLongField(this, n + pcInheritedFieldCount, jpaId);
                return;
            }
            case 2: {
                pcStateManager.providedIntField(this, n + pcInheritedFieldCount, jpaVersion);
                return;
            }
            case 3: {
                pcStateManager.providedObjectField(this, n + pcInheritedFieldCount, preferredEncryptionCertificate);
                return;
            }
            case 4: {
                pcStateManager.providedStringField(this, n + pcInheritedFieldCount, preferredEncryptionCertificateId);
                return;
            }
            case 5: {
                pcStateManager.providedObjectField(this, n + pcInheritedFieldCount, preferredSigningCertificate);
                return;
            }
            case 6: {
                pcStateManager.providedStringField(this, n + pcInheritedFieldCount, preferredSigningCertificateId);
                return;
            }
            case 7: {
                pcStateManager.providedStringField(this, n + pcInheritedFieldCount, revocationCheckingPolicy);
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fieldIndexes) {
        int n = 0;
        while (n < fieldIndexes.length) {
            pcProvideField(fieldIndexes[n]);
            ++n;
        }
    }

    protected void pcCopyField(Policy other, int n) {
        // Copies raw values between instances, so both end up sharing the same certificate objects
        // rather than copies.
        switch (n -= pcInheritedFieldCount) {
            case 0: {
                id = other.id;
                return;
            }
            case 1: {
                jpaId = other.jpaId;
                return;
            }
            case 2: {
                jpaVersion = other.jpaVersion;
                return;
            }
            case 3: {
                preferredEncryptionCertificate = other.preferredEncryptionCertificate;
                return;
            }
            case 4: {
                preferredEncryptionCertificateId = other.preferredEncryptionCertificateId;
                return;
            }
            case 5: {
                preferredSigningCertificate = other.preferredSigningCertificate;
                return;
            }
            case 6: {
                preferredSigningCertificateId = other.preferredSigningCertificateId;
                return;
            }
            case 7: {
                revocationCheckingPolicy = other.revocationCheckingPolicy;
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object object, int[] fieldIndexes) {
        Policy other = (Policy)object;
        // The manager check comes first, so different managers raise IllegalArgumentException;
        // IllegalStateException is raised only when both instances have none.
        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        int n = 0;
        while (n < fieldIndexes.length) {
            pcCopyField(other, fieldIndexes[n]);
            ++n;
        }
    }

    public Object pcGetGenericContext() {
        // With no StateManager the instance is unmanaged, and this and the state queries below
        // return null or false.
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
        if (pcStateManager == null) {
            return false;
        }
        StateManager stateManager = pcStateManager;
        // dirtyCheck runs before the dirty flag is read, so the flag is up to date when isDirty is
        // called.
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
            // Without a StateManager the raw jpaVersion is boxed and returned.
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    // An attached StateManager decides its own replacement through replaceStateManager; only an
    // unmanaged instance takes the argument directly.
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(stateManager);
            return;
        }
        pcStateManager = stateManager;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldSupplier, Object object) {
        // Copying key fields into an object id is not supported by this type and always throws
        // InternalException.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object object) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldConsumer, Object object) {
        // The LongId value is stored into field index 1 (jpaId) through the consumer.
        LongId oID = (LongId)object;
        fieldConsumer.storeLongField(1 + pcInheritedFieldCount, oID.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object object) {
        LongId oID = (LongId)object;
        jpaId = oID.getId();
    }

    public Object pcNewObjectIdInstance(Object object) {
        // Wraps the given value in a LongId for the Policy class, loading and caching that class
        // on first use.
        return new LongId(policyClass != null ? policyClass : (policyClass = loadClass("com.elronor.crossworks.certmgmt.Policy")), (String) object);
    }

    public Object pcNewObjectIdInstance() {
        // Builds the id from the current jpaId, which is 0 until the StateManager or
        // pcCopyKeyFieldsFromObjectId supplies one.
        return new LongId(policyClass != null ? policyClass : (policyClass = loadClass("com.elronor.crossworks.certmgmt.Policy")), this.jpaId);
    }

    private static final String pcGetid(Policy policy) {
        // Pattern shared by all the pcGet accessors: with no StateManager the raw field is
        // returned; otherwise accessingField with the field index runs first so the manager can
        // load the value, for example a lazy certificate reference.
        if (policy.pcStateManager == null) {
            return policy.id;
        }
        policy.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return policy.id;
    }

    private static final void pcSetid(Policy policy, String value) {
        // Pattern shared by all the pcSet accessors: with no StateManager the field is assigned
        // directly; otherwise settingStringField gets the old and new values and the field is not
        // assigned here.
        if (policy.pcStateManager == null) {
            policy.id = value;
            return;
        }
        policy.pcStateManager.settingStringField(policy, pcInheritedFieldCount + 0, policy.id, value, 0);
    }

    private static final long pcGetjpaId(Policy policy) {
        if (policy.pcStateManager == null) {
            return policy.jpaId;
        }
        policy.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return policy.jpaId;
    }

    private static final void pcSetjpaId(Policy policy, long value) {
        if (policy.pcStateManager == null) {
            policy.jpaId = value;
            return;
        }
        policy.pcStateManager.settingLongField(policy, pcInheritedFieldCount + 1, policy.jpaId, value, 0);
    }

    private static final int pcGetjpaVersion(Policy policy) {
        if (policy.pcStateManager == null) {
            return policy.jpaVersion;
        }
        policy.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return policy.jpaVersion;
    }

    private static final void pcSetjpaVersion(Policy policy, int value) {
        if (policy.pcStateManager == null) {
            policy.jpaVersion = value;
            // A direct write of the version also sets pcVersionInit, which pcIsDetached later
            // checks.
            policy.pcVersionInit = true;
            return;
        }
        policy.pcStateManager.settingIntField(policy, pcInheritedFieldCount + 2, policy.jpaVersion, value, 0);
    }

    private static final ManagedX509Certificate pcGetpreferredEncryptionCertificate(Policy policy) {
        if (policy.pcStateManager == null) {
            return policy.preferredEncryptionCertificate;
        }
        policy.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return policy.preferredEncryptionCertificate;
    }

    private static final void pcSetpreferredEncryptionCertificate(Policy policy, ManagedX509Certificate certificate) {
        if (policy.pcStateManager == null) {
            policy.preferredEncryptionCertificate = certificate;
            return;
        }
        // Goes through the StateManager so a change to the lazy one-to-one reference is seen as a
        // write.
        policy.pcStateManager.settingObjectField(policy, pcInheritedFieldCount + 3, policy.preferredEncryptionCertificate, certificate, 0);
    }

    private static final String pcGetpreferredEncryptionCertificateId(Policy policy) {
        if (policy.pcStateManager == null) {
            return policy.preferredEncryptionCertificateId;
        }
        policy.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return policy.preferredEncryptionCertificateId;
    }

    private static final void pcSetpreferredEncryptionCertificateId(Policy policy, String value) {
        if (policy.pcStateManager == null) {
            policy.preferredEncryptionCertificateId = value;
            return;
        }
        policy.pcStateManager.settingStringField(policy, pcInheritedFieldCount + 4, policy.preferredEncryptionCertificateId, value, 0);
    }

    private static final ManagedX509Certificate pcGetpreferredSigningCertificate(Policy policy) {
        if (policy.pcStateManager == null) {
            return policy.preferredSigningCertificate;
        }
        policy.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return policy.preferredSigningCertificate;
    }

    private static final void pcSetpreferredSigningCertificate(Policy policy, ManagedX509Certificate certificate) {
        if (policy.pcStateManager == null) {
            policy.preferredSigningCertificate = certificate;
            return;
        }
        policy.pcStateManager.settingObjectField(policy, pcInheritedFieldCount + 5, policy.preferredSigningCertificate, certificate, 0);
    }

    private static final String pcGetpreferredSigningCertificateId(Policy policy) {
        if (policy.pcStateManager == null) {
            return policy.preferredSigningCertificateId;
        }
        policy.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return policy.preferredSigningCertificateId;
    }

    private static final void pcSetpreferredSigningCertificateId(Policy policy, String value) {
        if (policy.pcStateManager == null) {
            policy.preferredSigningCertificateId = value;
            return;
        }
        policy.pcStateManager.settingStringField(policy, pcInheritedFieldCount + 6, policy.preferredSigningCertificateId, value, 0);
    }

    private static final String pcGetrevocationCheckingPolicy(Policy policy) {
        if (policy.pcStateManager == null) {
            return policy.revocationCheckingPolicy;
        }
        policy.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return policy.revocationCheckingPolicy;
    }

    private static final void pcSetrevocationCheckingPolicy(Policy policy, String value) {
        if (policy.pcStateManager == null) {
            policy.revocationCheckingPolicy = value;
            return;
        }
        policy.pcStateManager.settingStringField(policy, pcInheritedFieldCount + 7, policy.revocationCheckingPolicy, value, 0);
    }

    public Boolean pcIsDetached() {
        // With a StateManager its answer is final; otherwise a detached state other than
        // DESERIALIZED, a non-zero version or a set pcVersionInit means detached, and null means
        // it cannot be told.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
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
    // Set when a version is assigned or loaded; transient, so not persisted.
    protected transient boolean pcVersionInit;
    // Offset added to every field index; 0 because there is no persistent superclass.
    private static int pcInheritedFieldCount = 0;
    protected transient StateManager pcStateManager;
    // This order fixes the field indexes 0 to 7 used by every switch and accessor.
    private static String[] pcFieldNames = new String[]{"id", "jpaId", "jpaVersion", "preferredEncryptionCertificate", "preferredEncryptionCertificateId", "preferredSigningCertificate", "preferredSigningCertificateId", "revocationCheckingPolicy"};
    // One type per field index, in the same order as pcFieldNames; the String and
    // ManagedX509Certificate classes are resolved once and reused.
    private static Class[] pcFieldTypes = new Class[]{stringClass != null ? stringClass : (stringClass = Policy.loadClass("java.lang.String")), Long.TYPE, Integer.TYPE, managedX509CertificateClass != null ? managedX509CertificateClass : (managedX509CertificateClass = Policy.loadClass("com.elronor.crossworks.certmgmt.ManagedX509Certificate")), stringClass != null ? stringClass : (stringClass = Policy.loadClass("java.lang.String")), managedX509CertificateClass != null ? managedX509CertificateClass : (managedX509CertificateClass = Policy.loadClass("com.elronor.crossworks.certmgmt.ManagedX509Certificate")), stringClass != null ? stringClass : (stringClass = Policy.loadClass("java.lang.String")), stringClass != null ? stringClass : (stringClass = Policy.loadClass("java.lang.String"))};
    // One flag byte per field index, in the same order as pcFieldNames.
    private static byte[] pcFieldFlags = new byte[]{26, 26, 21, 21, 26, 21, 26, 26};
    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        pcDetachedState = detachedState;
    }

    static {
        // Registers the field metadata with PCRegistry under the alias Policy when the class
        // loads; the Policy instance passed in runs initialize and creates a new PolicyId at that
        // point.
        PCRegistry.register(policyClass != null ? policyClass : (policyClass = Policy.loadClass("com.elronor.crossworks.certmgmt.Policy")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Policy", new Policy());
    }
}
