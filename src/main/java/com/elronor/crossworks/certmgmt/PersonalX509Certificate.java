/*
 * Maps a row of the PersonalCerts table that links one managed certificate to one PSE, with a flag
 * saying whether the link may be updated, and offers lookups, preference changes, store and delete
 * around that row. Static lookups find a certificate either through the first PSE that holds it or
 * by certificate and PSE ID. The ID lookup remembers its hits in a class-wide Hashtable of
 * datastore identities. Instance accessors read through the pcGet helpers, so an attached OpenJPA
 * state manager sees each read and can load lazy relations. The rest implements OpenJPA's
 * PersistenceCapable contract, in which each persistent field has a fixed index (isUpdateable 0
 * through pse 4) shared by the name, type and flag arrays and by the replace, provide and copy
 * switches.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.security.PrivateKey;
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
 * OpenJPA maps this class to PersonalCerts and calls the pc-prefixed members below directly
 * through the PersistenceCapable interface.
 */
@Entity
@Table(name = "PersonalCerts")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class PersonalX509Certificate implements PersistenceCapable {
	private static final Logger logger = Logger.getLogger(PersonalX509Certificate.class);


	// Key generated by the database and stored in column OID; it is also the value wrapped in the
	// LongId object IDs built further down.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// Optimistic-lock version; when no state manager is attached, pcIsDetached treats a nonzero
	// value as a sign of detachment.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	// Fetched lazily, so reads must go through pcGetmanagedCert for the state manager to load it;
	// persisting this entity cascades the persist to an unsaved managed certificate.
	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "certOID")
	protected ManagedX509Certificate managedCert;

	// Fetched lazily like managedCert, so reads go through pcGetpse; persisting this entity also
	// persists an unsaved PSE.
	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "pseOID")
	protected PSE pse;

	@Column(name = "updateable")
    protected boolean isUpdateable;

    // Maps certificate ID text followed by PSE ID text to the identity found for that pair;
    // Hashtable synchronises access, and entries are added only on a query hit and never removed
    // here.
    private static Hashtable<String, DataStoreIdentity<PersonalX509Certificate>>  personalCertCache = new Hashtable<String, DataStoreIdentity<PersonalX509Certificate>>();


    /**
     * Returns the first personal X509Certificate found given the Certificate ID.
     * Use this method only if you are unsure if there exists
     * more than one personal certificate for the given certificate id, but within
     * different PSE stores.
     * In practice there should be only one, but this API
     * removes ambiguity if this is not true.
     */
    public static PersonalX509Certificate getInstance(CertificateId certId)
	throws CertificateManagementException {
	ManagedX509Certificate cert = ManagedX509Certificate.getInstance(certId);
	Collection pses = cert.getPersonalPSEs();
        if ( pses.isEmpty() )
	     throw new CertificateManagementException("No personal certificate found: " + certId);

	// The first element from the collection's iterator wins, so when several PSEs hold the
	// certificate the choice follows that collection's order.
	Iterator i = pses.iterator();
	PSE pse = (PSE) i.next();
	
	return pse.getPersonalCertificate(certId);
    }

    /**
     * Use getInstance(certId, PSEId) when possible to avoid ambiguity.
     * @param certId may not be null
     * @param pseId may not be null
     * @return the matching <code>PersonalX509Certificate</code>
     * or <code>null</code> if no matching PersonalX509Certificate was found
     */
    public static PersonalX509Certificate getInstance(CertificateId certId, PSEId pseId)
    throws CertificateManagementException{
        if (certId == null) {
            throw new IllegalArgumentException("PersonalX509Certificate.getInstance() does not allow null certId");
        }
        if(pseId == null){
            throw new IllegalArgumentException("PersonalX509Certificate.getInstance() does not allow null pseId");
        }

        // The key joins the two toString values with no separator. A cached identity is
        // re-resolved through the current entity manager, and if find returns null the code falls
        // through to a fresh query instead of returning null.
        DataStoreIdentity<PersonalX509Certificate> personalCertId = personalCertCache.get((certId.toString() + pseId.toString()));
        if (personalCertId != null) {
            PersonalX509Certificate personalCert = personalCertId.find(getEntityManager());
            if (personalCert != null) {
                return personalCert;
            }
        }

        // Matches on both related entities, each resolved first through its own getInstance call
        // from the given ID.
        LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), PersonalX509Certificate.class);
        query.appendEQ("pse", PSE.getInstance(pseId));
        query.appendAnd();
        query.appendEQ("managedCert", ManagedX509Certificate.getInstance(certId));
        // findFirst yields at most one row even if several match.
        PersonalX509Certificate matchingCert = (PersonalX509Certificate) query.findFirst();

        // Only hits are cached, so a miss returns null and the next call with the same pair
        // queries again.
        if (matchingCert != null) {
            personalCertCache.put((certId.toString() + pseId.toString()), DataStoreIdentity.getDataStoreIdentity(matchingCert));
        }
        return matchingCert;
    }



    // OpenJPA creates instances through this constructor, including the template registered in the
    // static block.
    protected PersonalX509Certificate() {
    }
    
    // Assigns fields directly; a fresh object has no state manager, and in that case the pcSet
    // helpers would do the same.
    protected PersonalX509Certificate(ManagedX509Certificate managedCert, PSE pse, boolean isUpdateable) {
        this();
		this.managedCert = managedCert;
		this.isUpdateable = isUpdateable;
		this.pse = pse;

    }


    public long getJpaId() {
      return pcGetjpaId(this);
    }

    public int getJpaVersion() {
      return pcGetjpaVersion(this);
    }

    // The alias is derived from the certificate ID alone, so one certificate yields the same alias
    // in every PSE.
    public String getAlias() {
        return PSE.getPrivateKeyAlias(getCertificateId());
    }

    public X509Certificate getCertificate() throws CertificateManagementException {
        return getManagedCertificate().getCertificate();
    }

    public ManagedX509Certificate getManagedCertificate() {
        return pcGetmanagedCert(this);
    }

    public CertificateId getCertificateId() {
        return pcGetmanagedCert(this).getId();
    }

    public PSE getPSE() {
        return pcGetpse(this);
    }

    public PSEId getPSEId() {
        return pcGetpse(this).getId();
    }

    // Equality ignores jpaId and jpaVersion: instances are equal when PSE IDs, certificate IDs and
    // the updateable flag all match, so an unsaved copy can equal a stored row.
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PersonalX509Certificate)) return false;

        PersonalX509Certificate otherCertificate = (PersonalX509Certificate) other;

        // Reading through pcGetpse on both sides lets lazy loading happen on each instance.
        if (!(equalObjects(pcGetpse(this).getId(), pcGetpse(otherCertificate).getId()))) return false;
        if (!(equalObjects(pcGetmanagedCert(this).getId(),otherCertificate.getCertificateId()))) return false;
        return (pcGetisUpdateable(this) == pcGetisUpdateable(otherCertificate));
    }

    @Override
    public int hashCode() {
        // Every instance gets the same hash, which agrees with equals; with assertions enabled the
        // call throws AssertionError instead of returning.
        assert(false) : "hashCode not designed";
        return 42; // any arbitrary constant will do 
    }

    // Tolerates nulls: two nulls are equal, while a null and a non-null are not.
    public boolean equalObjects(Object obj1,Object obj2){
        return (obj1 == obj2 || (obj1 != null && obj1.equals(obj2)));
    }

    public boolean isUpdateable() {
        return pcGetisUpdateable(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PersonalX509Certificate: [\n")
          .append("Cert Id: ").append(pcGetmanagedCert(this).getId()).append("\n")
          .append("PSE Id: ").append(pcGetpse(this).getId()).append("\n")
          .append("Alias: ").append(getAlias()).append("\n")
          .append("Updateable: ").append(pcGetisUpdateable(this)).append("\n")
          .append("]");
        return sb.toString();
    }

    // Compares against the policy of this entity's own PSE, so a certificate can be preferred in
    // one PSE and not in another.
    public boolean isPreferredEncryption() throws CertificateManagementException {
        return getCertificateId().equals(getPolicy().getPreferredEncryptionCertificateId());
    }
    
    public boolean isPreferredSigning() throws CertificateManagementException {
        return getCertificateId().equals(getPolicy().getPreferredSigningCertificateId());
    }
    
    protected Policy getPolicy() throws CertificateManagementException {
        return getPSE().getPolicy();
    }
    
    public void setAsPreferredEncryption() throws CertificateManagementException {
        // The transaction belongs to the entity manager that manages the policy, not to this
        // entity. getPolicy is fetched again through the PSE inside the transaction, and commit
        // writes the new preferred ID.
        EntityManager manager = PersistenceUtil.getEntityManager(getPolicy());
        manager.getTransaction().begin();
        getPolicy().setPreferredEncryptionCertificate(pcGetmanagedCert(this).getId());
        manager.getTransaction().commit();
    }
            
    public void setAsPreferredSigning() throws CertificateManagementException {
        // Same steps as setAsPreferredEncryption, but for the signing preference.
        EntityManager manager = PersistenceUtil.getEntityManager(getPolicy());
        manager.getTransaction().begin();
        getPolicy().setPreferredSigningCertificate(pcGetmanagedCert(this).getId());
        manager.getTransaction().commit();
    }

    public PrivateKey getPrivateKey() throws CertificateManagementException {
        // The private key is looked up in this entity's PSE by certificate ID.
        return getPSE().getPrivateKey(getCertificateId());
    }

    /**
     * Store the certificate in the data store
     */
    public void store() {
        EntityManager manager = DataStoreUtil.getEntityManager(this);
        manager.getTransaction().begin();
        // Persist cascades to managedCert and pse, so unsaved related objects are inserted in the
        // same commit.
        manager.persist(this);
        manager.getTransaction().commit();
    }

    /**
     * Remove the certificate from the data store
     */
    public void delete() {
        EntityManager manager = PersistenceUtil.getEntityManager(this);
        // If no entity manager manages this object, delete does nothing.
        if (manager == null)
            return;

        manager.getTransaction().begin();
        manager.remove(this);
        manager.getTransaction().commit();
    }

    // Static lookups use the entity manager current for the calling context rather than one tied
    // to a particular entity.
    private static EntityManager getEntityManager()
    {
        return PersistenceUtil.currentEntityManager();
    }
    
    // enhanced below
    
	private static int pcInheritedFieldCount = 0;
	// Array position is the field index used by every switch below and by the pcGet and pcSet
	// helpers, so adding a field means keeping all of them in step.
	private static String[] pcFieldNames = {
		"isUpdateable", "jpaId", "jpaVersion", "managedCert", "pse"};
	// The qualified names let this initializer read class fields declared further down; those
	// fields are still null here, so loadClass fills them.
	private static Class[] pcFieldTypes = new Class[] {
		Boolean.TYPE, Long.TYPE, Integer.TYPE,
		(PersonalX509Certificate.managedX509CertificateClass != null) ? PersonalX509Certificate.managedX509CertificateClass :
			(PersonalX509Certificate.managedX509CertificateClass
				= loadClass("com.elronor.crossworks.certmgmt.ManagedX509Certificate")),
		(PersonalX509Certificate.pseClass != null) ? PersonalX509Certificate.pseClass :
			(PersonalX509Certificate.pseClass = loadClass("com.elronor.crossworks.certmgmt.PSE"))};
	// One value per field, in pcFieldNames order, read by OpenJPA.
	private static byte[] pcFieldFlags = {
		26, 26, 21, 21, 5};
	// Null because there is no persistent superclass, which is why pcInheritedFieldCount is 0 and
	// absolute field indices equal local ones.
	private static Class pcPCSuperclass = null;
	// Set whenever a version is assigned, so a version that really is 0 still counts as
	// initialised in pcIsDetached.
	protected transient boolean pcVersionInit;
	// Null while the object is transient; every pc helper checks it before delegating.
	protected transient StateManager pcStateManager;
	static Class managedX509CertificateClass;
	static Class pseClass;
	static Class personalX509CertificateClass;
	static {
		// Registers the field metadata and a template instance with OpenJPA; it runs after the
		// static initializers above it, so the arrays are already filled.
		PCRegistry.register((personalX509CertificateClass != null) ? personalX509CertificateClass :
				(personalX509CertificateClass = loadClass("com.elronor.crossworks.certmgmt.PersonalX509Certificate")),
			pcFieldNames,
			pcFieldTypes,
			pcFieldFlags,
			pcPCSuperclass,
			"PersonalX509Certificate",
			new PersonalX509Certificate());
	}

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Rethrows as an Error so that the static initializers calling it need no checked-exception
    // handling.
    static Class loadClass(String string) {
        try {
            return Class.forName(string);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets every field to its Java default; the pcNewInstance methods call it only when clear is
    // true.
    protected void pcClearFields() {
        isUpdateable = false;
        jpaId = 0L;
        jpaVersion = 0;
        managedCert = null;
        pse = null;
    }

    // Builds an instance bound to the given state manager, then copies the key into jpaId; oid
    // must be a LongId or the cast fails.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
        PersonalX509Certificate result = new PersonalX509Certificate();
        if (clear) result.pcClearFields();
        result.pcStateManager = stateManager;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
        PersonalX509Certificate result = new PersonalX509Certificate();
        if (clear) result.pcClearFields();
        result.pcStateManager = stateManager;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 5;
    }

    // The index is absolute, and subtracting pcInheritedFieldCount (0) gives the slot. For
    // example, index 3 stores the state manager's object into managedCert. Negative values or
    // slots above 4 throw IllegalArgumentException.
    public void pcReplaceField(int index) {
    	int i = index - pcInheritedFieldCount;
        if (i < 0) throw new IllegalArgumentException();
        switch (i) {
            case 0:
                isUpdateable = pcStateManager.replaceBooleanField(this, index);
                return;
            case 1:
                jpaId = pcStateManager.replaceLongField(this, index);
                return;
            case 2:
                jpaVersion = pcStateManager.replaceIntField(this, index);
                // Marks the version as loaded even when the loaded value is 0.
                pcVersionInit = true;
                return;
            case 3:
                managedCert = (ManagedX509Certificate) pcStateManager.replaceObjectField(this, index);
                return;
            case 4:
                pse = (PSE) pcStateManager.replaceObjectField(this, index);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    // The reverse of pcReplaceField: it hands the current value of the indexed field to the state
    // manager.
    public void pcProvideField(int index) {
    	int i = index - pcInheritedFieldCount;
        if (i < 0) throw new IllegalArgumentException();
        switch (i) {
            case 0:
                pcStateManager.providedBooleanField(this, index, isUpdateable);
                return;
            case 1:
                pcStateManager.providedLongField(this, index, jpaId);
                return;
            case 2:
                pcStateManager.providedIntField(this, index, jpaVersion);
                return;
            case 3:
                pcStateManager.providedObjectField(this, index, managedCert);
                return;
            case 4:
                pcStateManager.providedObjectField(this, index, pse);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    // Reads the other instance's fields directly, bypassing its state manager.
    protected void pcCopyField(PersonalX509Certificate obj, int index) {
    	int i = index - pcInheritedFieldCount;
        if (i < 0) throw new IllegalArgumentException();
        switch (i) {
            case 0:
                isUpdateable = obj.isUpdateable;
                return;
            case 1:
                jpaId = obj.jpaId;
                return;
            case 2:
                jpaVersion = obj.jpaVersion;
                return;
            case 3:
                managedCert = obj.managedCert;
                return;
            case 4:
                pse = obj.pse;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object fromObject, int[] indices) {
        PersonalX509Certificate other = (PersonalX509Certificate) fromObject;
        // Both instances must share one attached state manager; a mismatch, or a pair with none,
        // is rejected before anything is copied.
        if (other.pcStateManager != pcStateManager) throw new IllegalArgumentException();
        if (pcStateManager == null) throw new IllegalStateException();
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(other, indices[i]);
        }
    }

    public Object pcGetGenericContext() {
        if (pcStateManager == null) return null;
        return pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) return null;
        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) return false;
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) return false;
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return pcStateManager.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) return false;
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) return false;
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) return false;
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) return false;
        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) return;
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        // Without a state manager, the raw version is boxed; otherwise the state manager's version
        // is returned.
        if (pcStateManager == null) return new Integer(jpaVersion);
        return pcStateManager.getVersion();
    }

    // Synchronized so that two threads cannot swap managers at once. An existing manager decides
    // what replaces it, and only an instance without one takes sm directly.
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else {
        	pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
        LongId o = (LongId) oid;
        // The key goes into field slot 1, which is jpaId.
        consumer.storeLongField(1 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        jpaId = ((LongId) oid).getId();
    }

    // The argument is cast to String, so it must be the key in text form; the class literal is
    // cached after its first load.
    public Object pcNewObjectIdInstance(Object o) {
        return new LongId((personalX509CertificateClass != null) ? personalX509CertificateClass :
			(personalX509CertificateClass = loadClass("com.elronor.crossworks.certmgmt.PersonalX509Certificate")), (String) o);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId((personalX509CertificateClass != null) ? personalX509CertificateClass :
			(personalX509CertificateClass = loadClass("com.elronor.crossworks.certmgmt.PersonalX509Certificate")), jpaId);
    }

    // Every pcGet helper follows this pattern: with no state manager the field is read directly;
    // otherwise accessingField is reported first, which lets lazy fields such as managedCert and
    // pse be loaded before the read.
    protected static final boolean pcGetisUpdateable(PersonalX509Certificate obj) {
        if (obj.pcStateManager == null) return obj.isUpdateable;
        int field = pcInheritedFieldCount + 0;
        obj.pcStateManager.accessingField(field);
        return obj.isUpdateable;
    }

    // Every pcSet helper follows this pattern: an attached state manager receives the old and new
    // values and performs the change, so the change is tracked.
    protected static final void pcSetisUpdateable(PersonalX509Certificate obj, boolean val) {
        if (obj.pcStateManager == null)
            obj.isUpdateable = val;
        else
            obj.pcStateManager.settingBooleanField(obj, pcInheritedFieldCount + 0,
				obj.isUpdateable, val, 0);
    }

    private static final long pcGetjpaId(PersonalX509Certificate obj) {
        if (obj.pcStateManager == null) return obj.jpaId;
        int field = pcInheritedFieldCount + 1;
        obj.pcStateManager.accessingField(field);
        return obj.jpaId;
    }

    private static final void pcSetjpaId(PersonalX509Certificate obj, long val) {
        if (obj.pcStateManager == null)
            obj.jpaId = val;
        else
            obj.pcStateManager.settingLongField(obj, pcInheritedFieldCount + 1,
				obj.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(PersonalX509Certificate obj) {
        if (obj.pcStateManager == null) return obj.jpaVersion;
        int field = pcInheritedFieldCount + 2;
        obj.pcStateManager.accessingField(field);
        return obj.jpaVersion;
    }

    private static final void pcSetjpaVersion(PersonalX509Certificate obj, int val) {
        if (obj.pcStateManager == null) {
            obj.jpaVersion = val;
            // As in pcReplaceField, assigning the version also marks it initialised.
            obj.pcVersionInit = true;
        } else
            obj.pcStateManager.settingIntField(obj, pcInheritedFieldCount + 2,
				obj.jpaVersion, val, 0);
    }

    protected static final ManagedX509Certificate pcGetmanagedCert(PersonalX509Certificate obj) {
        if (obj.pcStateManager == null) return obj.managedCert;
        int field = pcInheritedFieldCount + 3;
        obj.pcStateManager.accessingField(field);
        return obj.managedCert;
    }

    protected static final void pcSetmanagedCert(PersonalX509Certificate obj,
		ManagedX509Certificate val) {
        if (obj.pcStateManager == null)
        	obj.managedCert = val;
        else
            obj.pcStateManager.settingObjectField(obj, pcInheritedFieldCount + 3,
				obj.managedCert, val, 0);
    }

    protected static final PSE pcGetpse(PersonalX509Certificate obj) {
        if (obj.pcStateManager == null) return obj.pse;
        int field = pcInheritedFieldCount + 4;
        obj.pcStateManager.accessingField(field);
        return obj.pse;
    }

    protected static final void pcSetpse(PersonalX509Certificate obj, PSE val) {
        if (obj.pcStateManager == null)
        	obj.pse = val;
        else
            obj.pcStateManager.settingObjectField(obj, pcInheritedFieldCount + 4,
				obj.pse, val, 0);
    }
    
    // Gives a three-valued answer. With a state manager, its detached flag decides. Without one,
    // the result is TRUE for detached state other than the DESERIALIZED marker, a nonzero version,
    // or an initialised version. Otherwise it returns null, meaning undetermined.
    public Boolean pcIsDetached(){
    	if(this.pcStateManager != null){
    		if(this.pcStateManager.isDetached()){
    			return Boolean.TRUE;
    		}
    		return Boolean.FALSE;
    	}

    	Object detachedState = this.pcGetDetachedState();    	
    	if(detachedState != null && detachedState != PersistenceCapable.DESERIALIZED){
    		return Boolean.TRUE;
    	}
    	if(this.jpaVersion != 0){
    		return Boolean.TRUE;
    	}
    	if (this.pcVersionInit) {
            return Boolean.TRUE;
        }
    	
    	return null;
    }
    
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }
    
    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }
    
    private transient Object pcDetachedState;

}
