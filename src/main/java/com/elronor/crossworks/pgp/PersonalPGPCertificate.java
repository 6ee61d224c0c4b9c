package com.elronor.crossworks.pgp;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertStoreException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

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

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

/**
 * A PersonalPGPCertificate is used to represent a PGP certificate/keyset used for signing and
 * decrypting.
 * 
 */
@Entity
@Table(name = "PGPPersonalCerts")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.",
        value = "NP_BOOLEAN_RETURN_NULL" )

public class PersonalPGPCertificate implements PersistenceCapable {

    /**
     * Used only by export, to log a failure before wrapping it.
     */
    private static final Logger logger =
        Logger.getLogger(PersonalPGPCertificate.class);

    /**
     * Assigned by the persistence provider, so it stays 0 until the entity is persisted;
     * pcIsDetached treats a nonzero value without a state manager as detached.
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
	private long jpaId;

    /**
     * Set only by the two-argument constructor, from Long.toHexString of the managed certificate's
     * key id: 255 gives "ff" and -1 gives "ffffffffffffffff".
     */
    @Column(name = "keyId")
    private String keyId;

    /**
     * Lazily fetched, so it must be read through pcGetmanagedCert for the state manager to load
     * it; the PERSIST cascade also saves a new, unsaved certificate when this entity is stored.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name = "certOID")
    protected ManagedPGPCertificate managedCert;

    /**
     * Lazily fetched and cascaded on persist, like managedCert; read it through pcGetkeyring.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name = "keyringOID")
    protected ManagedPGPKeyring keyring;

    /**
     * Static cache for personalCert datastore identity objects.  The cache is keyed by a 
     * concatenation of the certificate id and keyringId
     */
    private static Hashtable<String, DataStoreIdentity<PersonalPGPCertificate>> personalCertCache = new Hashtable();
    
    /**
	 * Retrieves a personal PGP certificate from the data store.
	 * 
	 * @param certificateId
	 *            The identifier of the certificate to retrieve.
	 * @return The personal PGP certificate corresponding to the specified id, or null if no such
	 *         certificate exists.
	 * @throws CertificateManagementException
	 *             if an error occurs while retrieving the certificate.
	 */
	public static PersonalPGPCertificate getInstance(PGPCertificateId certificateId)
			throws CertificateManagementException {
		// A certificate id with no managed certificate yields null before any keyring is examined.
		ManagedPGPCertificate managedCert = ManagedPGPCertificate.getInstance(certificateId);
		if (managedCert == null) {
			return null;
		}
		// The collection is raw, so each element is cast below.
		Collection personalKeyrings = managedCert.getPersonalKeyrings();
		if (personalKeyrings.isEmpty()) {
			return null;
		}
		// Only the first keyring in the collection's iteration order is consulted, even when the
		// certificate belongs to several.
		Iterator iter = personalKeyrings.iterator();
		ManagedPGPKeyring keyring = (ManagedPGPKeyring) iter.next();
		// May still be null if that keyring holds no personal entry for the id.
		return keyring.getPersonalCertificate(certificateId);
	}

    /**
     * Retrieves a personal PGP certificate from the data store.
     * 
     * @param certificateId The identifier of the certificate to retrieve.
     * @param keyringId The identifier of the keyring associated with the certificate.
     * @return The the personal PGP certificate corresponding to the specified id, or null if no such certificate exists.
     * @throws CertificateManagementException if an error occurs while retrieving the certificate.
     */
    public static PersonalPGPCertificate getInstance(PGPCertificateId certificateId, PGPKeyringId keyringId)
            throws CertificateManagementException {
        // Both ids are checked first because each is turned into a string for the cache key.
        if (certificateId == null) {
            throw new IllegalArgumentException( "PersonalPGPCertificate.getInstance() does not allow null certId");
        }
        if (keyringId == null) {
            throw new IllegalArgumentException( "PersonalPGPCertificate.getInstance() does not allow null keyringId");
        }

        /*
         * check for a cached id for this cert/keyring combo
         */
        DataStoreIdentity<PersonalPGPCertificate> personalCertId = personalCertCache.get(certificateId.toString() + keyringId.toString());
        // A cached identity only points at a primary key, so the row is fetched again on each
        // call.
        if (personalCertId != null) {
            /*
             * we have a cached id, so query against it using the primary key
             */
            PersonalPGPCertificate personalCert = personalCertId.find(PersonalPGPCertificate.getEntityManager());
            // If the row no longer exists, find gives null and the lookup falls through to the
            // full query.
            if (personalCert != null) {
                return (personalCert);
            }
        }
        
        /*
         * handle a cache miss (either no id in cache at all, or no matching personalCert exists)
         */
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersonalPGPCertificate.getEntityManager(), PersonalPGPCertificate.class);
        // The two equality terms are joined with And, so a match needs both the keyring and the
        // certificate.
        query.appendEQ("keyring", ManagedPGPKeyring.getInstance(keyringId));
        query.appendAnd();
        query.appendEQ("managedCert", ManagedPGPCertificate.getInstance(certificateId));
        // When several rows match the pair, only the first one the query returns is used.
        PersonalPGPCertificate matchingCert = (PersonalPGPCertificate) query.findFirst();
        if (matchingCert != null) {
            // Only hits are cached, so a miss queries again every time. Hashtable locks each call,
            // but the get and the put are separate, so two threads may both query and the later
            // put wins.
            personalCertCache.put(certificateId.toString() + keyringId.toString(),
                    DataStoreIdentity.getDataStoreIdentity(matchingCert));
        }
        return matchingCert;
    }
    
    /**
     * Needed by the persistence provider and by the prototype registered with PCRegistry below.
     */
    protected PersonalPGPCertificate() {
    }

    /**
     * No state manager is attached yet, so the pcSet* calls below write the fields directly.
     */
    protected PersonalPGPCertificate(ManagedPGPCertificate managedCert, ManagedPGPKeyring keyring) {
        this();
        this.pcSetmanagedCert(this, managedCert);
        this.pcSetkeyring(this, keyring);
        // managedCert must be non-null here, since its key id is read immediately.
        this.pcSetkeyId(this, Long.toHexString(managedCert.getKeyId()));
    }

    /**
     * Every getter goes through a pc accessor so an attached state manager can load the field
     * first.
     */
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    public ManagedPGPCertificate getManagedCertificate() {
        return pcGetmanagedCert(this);
    }

    /**
     * Reads the key id live from the managed certificate, not from the stored keyId string.
     */
    public long getKeyId() {
        return pcGetmanagedCert(this).getKeyId();
    }

    public ManagedPGPKeyring getKeyring() {
        return pcGetkeyring(this);
    }

    /**
     * Needs a non-null keyring.
     */
    public PGPKeyringId getPGPKeyringId() {
        return pcGetkeyring(this).getId();
    }

    @Override
	public boolean equals(final Object other) {

        // Identity short-circuit; it also avoids the lookups below.
        if (this == other) {
            return true;
        }

        // Also rejects null, since instanceof is false for null.
        if (!(other instanceof PersonalPGPCertificate)) {
            return false;
        }

        PersonalPGPCertificate otherCertificate = (PersonalPGPCertificate) other;
        // Equality rests on the keyring id and then the certificate key id. Both objects need
        // non-null keyring and managedCert references, or a NullPointerException follows.
        if (!equalObjects(
        		pcGetkeyring(this).getId(),
                pcGetkeyring(otherCertificate).getId())) {
            return false;
        }
        // The long key ids are boxed to Long here, so equals compares their values.
        if (!equalObjects(
        		pcGetmanagedCert(this).getKeyId(),
                otherCertificate.getKeyId())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Folds keyId, managedCert and keyring with the usual multiplier of 31; with all three
        // null, the result is 0.
        result = (pcGetkeyId(this) != null ? pcGetkeyId(this).hashCode() : 0);
        result = (31 * result) + (pcGetmanagedCert(this) != null ? pcGetmanagedCert(this).hashCode() : 0);
        result = (31 * result) + (pcGetkeyring(this) != null ? pcGetkeyring(this).hashCode() : 0);
        return result;
    }

    /**
     * True for the same reference, including both null; otherwise obj1.equals decides. For
     * example, (null, x) gives false.
     */
    public boolean equalObjects(final Object obj1, final Object obj2) {
        return (obj1 == obj2) || ((obj1 != null) && obj1.equals(obj2));
    }

    /**
	 * Writes the secret keyring of this certificate to the specified output stream.
	 * 
	 * @param out
	 *            The output stream to which the keyring will be written.
	 * @param password
	 *            The password to use when protecting the exported keyring.
	 * @throws IOException
	 *             if an error occurs while writing the keyring.
	 * @throws CertificateManagementException
	 *             if an error occurs while exporting the keyring.
	 * @throws CertStoreException 
	 */
	public void export(OutputStream out, String password) throws IOException,
			CertificateManagementException, CertStoreException {
		// Built before the try, so a failure inside getKeyId here is not wrapped in
		// CertificateManagementException.
		String msg = "Unable to export personal PGP certificate "
			+ Long.toHexString(getKeyId()) + " to output stream";
		try {
			// Looks up the secret ring in the keyring's store by the managed certificate's numeric
			// key id.
			PGPSecretKeyRing ring = pcGetkeyring(this).getKeyring().getSecretKeyRing(pcGetmanagedCert(this).getKeyId());
			// Decrypts with the keyring's stored password and re-encrypts with the caller's
			// password, using the keyring's key encryption algorithm and random source and the
			// Bouncy Castle provider named "BC".
			ring = PGPSecretKeyRing.copyWithNewPassword(ring, pcGetkeyring(this).getPassword().toCharArray(), password
					.toCharArray(), pcGetkeyring(this).getKeyEncryptionAlg(), pcGetkeyring(this).getRandom(),
					"BC");
			// Writes the binary encoding; the stream is neither flushed nor closed here, so the
			// caller keeps ownership of it.
			out.write(ring.getEncoded());
		} catch (Exception e) {
			// Every failure inside the try, including a write IOException or a null password, is
			// logged and then rethrown as CertificateManagementException.
			logger.error(msg, e);
			throw new CertificateManagementException(msg, e);
		}
	}
	
	@Override
	public String toString() {
		// Lists both ids; each relation is loaded through its accessor.
		StringBuilder sb = new StringBuilder();
		sb.append("PersonalX509Certificate: [\n")
			.append("Cert Id: ").append(pcGetmanagedCert(this).getId()).append("\n")
			.append("Keyring Id: ").append(pcGetkeyring(this).getId()).append("\n")
			.append("]");
		return sb.toString();
	}

	/**
	 * Looks the key up in the keyring by the managed certificate's PGPCertificateId rather than by
	 * the numeric key id.
	 */
	public PGPSecretKey getPrivateKey() throws CertificateManagementException {
		return pcGetkeyring(this).getSecretKey(pcGetmanagedCert(this).getId());
	}

    public void store() {
        // The entity manager comes from DataStoreUtil for this instance, unlike the static
        // lookups.
        EntityManager em = DataStoreUtil.getEntityManager(this);
        // Opens and commits its own transaction. Inside a transaction already open on the same
        // EntityManager, such as a profile import's, the commit is left to that transaction, which
        // must then stay open.
        boolean committed = false;
        em.getTransaction().begin();
        try {
            em.persist(this);
            em.getTransaction().commit();
            committed = true;
        } finally {
            // The committed flag limits rollback to a throw from persist or commit; the original
            // exception still propagates after the rollback.
            if (!committed && em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        }
    }

    /**
     * delete this personal cert record from the database
     */
    public void delete() {
        // With no entity manager for this instance, the method returns without removing anything.
        EntityManager em = PersistenceUtil.getEntityManager(this);
        if (em == null) {
            return;
        }
        em.getTransaction().begin();
        // The cascade covers persist only, so removing this entry leaves the managed certificate
        // and keyring rows in place.
        em.remove(this);
        em.getTransaction().commit();
    }

    protected void setManagedCert(ManagedPGPCertificate managedCert) {
    	// Going through pcSetmanagedCert lets an attached state manager record the change. The
    	// stored keyId string is not updated to match.
    	pcSetmanagedCert(this, managedCert);
    }

    /**
     * Helper method to obtain appropriate entity manager for this class.
     * 
     * @return EntityManager appropriate for use with this object
     */
    private static EntityManager getEntityManager() {
        // Shared by the static lookups, which have no instance to take an entity manager from.
        return(Crossworks.getEntityManager());
    }

    /**
     * The enhancement contract version reported to OpenJPA.
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the static
     * initializers can call this inline.
     */
    static Class loadClass(String s) {
        try {
            return java.lang.Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static private String[] pcFieldNames;
    static private Class[] pcFieldTypes;
    static private byte[] pcFieldFlags;

    /**
     * Class references filled lazily on first use by the ternaries below.
     */
    static Class stringClass;
    static Class managedPGPKeyringClass;
    static Class managedPGPCertificateClass;


    /**
     * Left null because the class has no persistent superclass.
     */
    static private Class pcPCSuperclass;
    static {
        // Field names in numbering order; changing the order breaks every switch on the field
        // number.
        pcFieldNames = (new String[]{
                "jpaId",
                "keyId",
                "keyring",
                "managedCert",
        });
        // One type per field name, in the same order.
        pcFieldTypes = (new Class[]{
                long.class,
                (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
                (managedPGPKeyringClass != null) ? managedPGPKeyringClass : (managedPGPKeyringClass = loadClass("com.elronor.crossworks.pgp.ManagedPGPKeyring")),
                (managedPGPCertificateClass != null) ? managedPGPCertificateClass : (managedPGPCertificateClass = loadClass("com.elronor.crossworks.pgp.ManagedPGPCertificate")),
        });
        // One flag byte per field, in the same order as the names.
        pcFieldFlags = (new byte[]{
                26,
                26,
                5,
                5
        });
    }

    static Class personalPGPCertificateClass;
    static {
        // Runs after the block above in textual order, so the arrays are filled before
        // registration. The new instance serves as the prototype for pcNewInstance.
        PCRegistry.register(personalPGPCertificateClass != null ? personalPGPCertificateClass : (personalPGPCertificateClass = loadClass("com.elronor.crossworks.pgp.PersonalPGPCertificate")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PersonalPGPCertificate", new PersonalPGPCertificate());
    }

    /**
     * Never assigned, so it stays 0 and a field index equals its field number.
     */
    private static int pcInheritedFieldCount;

    /**
     * Transient and null for new or detached objects; each pc method checks for null before using
     * it.
     */
    protected transient StateManager pcStateManager;

    /**
     * Resets every managed field to its Java default.
     */
    protected void pcClearFields() {
    	jpaId = 0;
    	keyId = null;
    	keyring = null;
    	managedCert = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        PersonalPGPCertificate result = new PersonalPGPCertificate();
        // When clear is true, fields are reset before the state manager is attached. The object id
        // passed in must be a LongId.
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // Sets jpaId directly from the LongId, without notifying the state manager.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * Same as the method above, but no key field is set from an object id.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        PersonalPGPCertificate result = new PersonalPGPCertificate();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Matches the four entries in pcFieldNames.
     */
    protected static int pcGetManagedFieldCount() {
        return 4;
    }

    public void pcReplaceField(int fieldIndex) {
        // Turns the absolute index into this class's own field number; a negative result is
        // rejected.
        int fieldNumber = fieldIndex - pcInheritedFieldCount;
        if (fieldNumber < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (fieldNumber) {
                case 0:
                	// The state manager supplies the new value, which is stored without
                	// notification.
                	jpaId = pcStateManager.replaceLongField(this, fieldIndex);
                	return;
                case 1:
                    keyId = pcStateManager.replaceStringField(this, fieldIndex);
                    return;
                case 2:
                	keyring = (ManagedPGPKeyring) pcStateManager.replaceObjectField(this, fieldIndex);
                	return;
                case 3:
                	managedCert = (ManagedPGPCertificate) pcStateManager.replaceObjectField(this, fieldIndex);
                	return;
            }
            // Any field number above 3 leaves the switch and is rejected.
            throw new IllegalArgumentException();
        }
    }

    /**
     * A bad index throws partway through, leaving the fields before it already replaced.
     */
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    /**
     * The opposite direction to pcReplaceField: it hands the current raw value to the state
     * manager.
     */
    public void pcProvideField(int fieldIndex) {
        int fieldNumber = fieldIndex - pcInheritedFieldCount;
        if (fieldNumber < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (fieldNumber) {
                case 0:
                	pcStateManager.providedLongField(this, fieldIndex, jpaId);
                	return;
                case 1:
                    pcStateManager.providedStringField(this, fieldIndex, keyId);
                    return;
                case 2:
                	pcStateManager.providedObjectField(this, fieldIndex, keyring);
                	return;
                case 3:
                	pcStateManager.providedObjectField(this, fieldIndex, managedCert);
                	return;
            }
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    /**
     * Copies the raw field from another instance without notifying any state manager.
     */
    protected void pcCopyField(PersonalPGPCertificate obj, int fieldIndex) {
        int fieldNumber = fieldIndex - pcInheritedFieldCount;
        if (fieldNumber < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (fieldNumber) {
                case 0:
                	jpaId = obj.jpaId;
                	return;
                case 1:
                    keyId = obj.keyId;
                    return;
                case 2:
                	keyring = obj.keyring;
                	return;
                case 3:
                	managedCert = obj.managedCert;
                	return;
            }
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object obj, int[] fieldIndices) {
        PersonalPGPCertificate objectToCopyFrom = (PersonalPGPCertificate) obj;
        // The two objects must share one state manager, and it must be non-null. Two unmanaged
        // objects pass the first check and fail the second with IllegalStateException.
        if (objectToCopyFrom.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(objectToCopyFrom, fieldIndices[i]);
        }
    }

    /**
     * Without a state manager, this and the status queries below return null or false.
     */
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
            // Lets the state manager check for changes before isDirty is read.
            RedefinitionHelper.dirtyCheck(pcStateManager);
            return pcStateManager.isDirty();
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
        }
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.getVersion();
        }
    }

    /**
     * Synchronized so that concurrent replacements do not interleave. An existing manager is asked
     * for its successor and may return an instance other than sm.
     */
    public synchronized void pcReplaceStateManager(StateManager sm)
            throws SecurityException {

        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    private boolean pcisDetachedStateDefinitive() {
        // Always false, so pcIsDetached answers null rather than FALSE when it cannot decide.
        return false;
    }

    /**
     * Without a state manager, the result is decided in order. A non-null detached state other
     * than DESERIALIZED gives TRUE. Otherwise jpaId 42 gives TRUE, while jpaId 0 gives null.
     */
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } else if (pcGetDetachedState() != null && pcGetDetachedState()
                != DESERIALIZED) {
            return Boolean.TRUE;
        } else if (pcGetjpaId(this) != 0) {
            return Boolean.TRUE;
        } else if (!pcisDetachedStateDefinitive()) {
            return null;
        }
        return Boolean.FALSE;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object objectId) {
        // Copying key fields into an object id is not supported here; ids come from
        // pcNewObjectIdInstance instead.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object objectId) {
        // Any id that is not a LongId fails the cast. The value is handed to the consumer at field
        // number 0.
        LongId o = (LongId) objectId;
        fm.storeLongField(
                0 + pcInheritedFieldCount, o.getId()
        );
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        // Writes jpaId raw, with no state manager involvement.
        LongId o = (LongId) objectId;
        jpaId = o.getId();
    }

    private static final void pcSetjpaId(PersonalPGPCertificate instance, long val) {
       // With no state manager, the value is written directly. Otherwise the manager receives the
       // old and new values and performs the write.
       if (instance.pcStateManager == null) {
           instance.jpaId = val;
           return;
       }
       instance.pcStateManager.settingLongField(
            instance, pcInheritedFieldCount + 0, instance.jpaId, val, 0
       );
    }

    private static final long pcGetjpaId(PersonalPGPCertificate instance) {
        // accessingField lets the state manager load the field before the raw value is returned.
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        int i = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(i);
        return instance.jpaId;
    }

    private static final void pcSetkeyId(PersonalPGPCertificate instance, String val) {
       // Offset 1 matches keyId's place in pcFieldNames.
       if (instance.pcStateManager == null) {
           instance.keyId = val;
           return;
       }
       instance.pcStateManager.settingStringField(
            instance, pcInheritedFieldCount + 1, instance.keyId, val, 0
       );
    }

    private static final String pcGetkeyId(PersonalPGPCertificate instance) {
        // Same pattern as pcGetjpaId, for field number 1.
        if (instance.pcStateManager == null) {
            return instance.keyId;
        }
        int i = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.keyId;
    }

    protected static final void pcSetkeyring(PersonalPGPCertificate instance, ManagedPGPKeyring val) {
       // Offset 2 matches keyring's place in pcFieldNames.
       if (instance.pcStateManager == null) {
           instance.keyring = val;
           return;
       }
       instance.pcStateManager.settingObjectField(
            instance, pcInheritedFieldCount + 2, instance.keyring, val, 0
       );
    }

    protected static final ManagedPGPKeyring pcGetkeyring(PersonalPGPCertificate instance) {
        // Lets the lazily fetched keyring load before it is read.
        if (instance.pcStateManager == null) {
            return instance.keyring;
        }
        int i = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(i);
        return instance.keyring;
    }

    protected static final void pcSetmanagedCert(PersonalPGPCertificate instance, ManagedPGPCertificate val) {
       // Offset 3 matches managedCert's place in pcFieldNames.
       if (instance.pcStateManager == null) {
           instance.managedCert = val;
           return;
       }
       instance.pcStateManager.settingObjectField(
            instance, pcInheritedFieldCount + 3, instance.managedCert, val, 0
       );
    }

    protected static final ManagedPGPCertificate pcGetmanagedCert(PersonalPGPCertificate instance) {
        // Lets the lazily fetched managedCert load before it is read.
        if (instance.pcStateManager == null) {
            return instance.managedCert;
        }
        int i = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(i);
        return instance.managedCert;
    }

    public Object pcNewObjectIdInstance(Object oid) {
        // oid must be a String holding the numeric id; any other type fails the cast.
        return new LongId((personalPGPCertificateClass != null ? personalPGPCertificateClass : (personalPGPCertificateClass = loadClass("com.elronor.crossworks.pgp.PersonalPGPCertificate"))), (String) oid);
    }

    public Object pcNewObjectIdInstance() {
        // Reads jpaId raw, so an unsaved instance yields an id of 0.
        return new LongId((personalPGPCertificateClass != null ? personalPGPCertificateClass : (personalPGPCertificateClass = loadClass("com.elronor.crossworks.pgp.PersonalPGPCertificate"))), jpaId);
    }

    /**
     * Transient; pcIsDetached compares it with DESERIALIZED.
     */
    private transient Object pcDetachedState;

    /**
     * Returns the raw value with no state manager check.
     */
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        // Stored as given; null clears it.
        pcDetachedState = state;
    }
}
