package com.elronor.collaboration.transport.ebics.users;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Represents an EBICS user
 */
@Entity
@Table(name = "EbicsUser")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
		value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, 
		justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class EbicsUser extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    // These values must stay equal to the Java field names, since persistence queries refer to
    // fields by these names.
    public static final String FIELD_USER_ID = "userId";
    public static final String FIELD_PARTY = "party";
    public static final String FIELD_IS_TRANSPORT = "isTransport";

	@Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

	// Optimistic lock version maintained by the persistence layer. It is not written by
	// application code.
	@Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "UserName")
    private String userName = null;
    
    @Column(name = "UserId")
    private String userId = null;

    @Column(name = "CertId")
    private String certId = null;
    
    // Only persist cascades, so removing a user leaves its party in place.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "PartyOID")
    private Party party = null; 

    // Persist and remove cascade to subscriptions. With dependent elements, a subscription removed
    // from the set is deleted as well. The foreign key is owned by EbicsSubscription.ebicsUser.
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, mappedBy = "ebicsUser", fetch = FetchType.LAZY)
    @ElementDependent(true)
    private Set<EbicsSubscription> subscriptions = new HashSet<EbicsSubscription>();
    
    @Column(name = "Enabled")
    private boolean enabled;
    
    // Defaults to true for users built with the no-arg constructor.
    @Column(name="IsTransport")
	protected boolean isTransport = true;
    
    /**
     * EbicsUser()  public constructor.
     */
    public EbicsUser()
    {
    }
    
    /**
     * EbicsUser()
     * 
     * public constructor.
     * 
     * @param party
     * @param userName
     * @param userId
     * @param certificateId
     * @param enabled
     * @param isTransport 
     */
    public EbicsUser(
    		Party party,
    		String userName,
    		String userId,
    		String certificateId,
    		boolean enabled,
    		boolean isTransport)
    {
        // The subscriptions set stays at its empty initial value and jpaId stays 0 until the
        // persistence layer assigns one.
        this.userName = userName;
        this.userId = userId;
        this.party = party;
        this.certId = certificateId;
        this.enabled = enabled;
        this.isTransport = isTransport;
    }
    
    
    /**
     * @return Returns the jpaId.
     */
    public long getJpaId()
    {
        return pcGetjpaId(this);
    }

    /**
     * @return Returns the jpaVersion.
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }
    
    /**
     * Returns the userName
     * @return
     */
    public String getUserName()
    {
        return pcGetuserName(this);
    }

    /**
     * Sets the userName
     * @param userName
     */
    public void setUserName(String userName)
    {
        pcSetuserName(this, userName);
    }

    /**
     * Returns the EBICS User ID.
     * @return the EBICS User ID.
     */
    public String getUserId()
    {
        return pcGetuserId(this);
    }

    /**
     * Sets the EBICS User ID.
     * @param userId  the EBICS User ID.
     */
    public void setUserId(String userId)
    {
        pcSetuserId(this, userId);
    }

    /** 
     * @return Returns the party.
     */
    public Party getParty()
    {
        return pcGetparty(this);
    }
    
    // Protected, so the party is set only through the constructor or by subclasses.
    protected void setParty(Party party)
    {
        pcSetparty(this, party);
    }
    
    /**
     * Returns the certificate ID (value which would be passed to
     * <code>CertificateId.getInstance(...)</code>)
     *
     * @return the certificate ID.
     */
    public String getCertId()
    {
        return pcGetcertId(this);
    }

    /**
     * Sets the certificate ID.
     * @param certId  the certificate ID. 
     */
    public void setCertId(String certId)
    {
        pcSetcertId(this, certId);
    }
    
    /**
     * Returns the subscriptions
     * @return
     */
    public Set<EbicsSubscription> getSubscriptions() {
		return pcGetsubscriptions(this);
	}

    /**
     * Sets the subscriptions
     * @param subscriptions
     */
	public void setSubscriptions(Set<EbicsSubscription> subscriptions) {
		pcSetsubscriptions(this, subscriptions);
	}
	
    /**
     * Adds a subscription to this ebics user
     * @param subscription
     */
	public void addSubscription(EbicsSubscription subscription) {
		// This adds to this side only. Because the link is mapped by EbicsSubscription.ebicsUser,
		// that subscription must reference this user for the association to be stored.
		pcGetsubscriptions(this).add(subscription);
	}
	
    /**
     * Returns true if the user is enabled
     * @return
     */
    public boolean isEnabled() {
		return pcGetenabled(this);
	}
    
    /**
     * Sets if the user is enabled
     * @param enabled
     */
	public void setEnabled(boolean enabled) {
		pcSetenabled(this, enabled);
	}

	/**
	 * Returns true if this user is created for transport.
	 * @return
	 */
	public boolean isTransport() {
		return pcGetisTransport(this);
	}

	/**
	 * Sets if this user is a transport user.
	 * @param isTransport
	 */
	public void setTransport(boolean isTransport) {
		pcSetisTransport(this, isTransport);
	}

	/**
     * Returns the X509Certificate attached to this user.
     *
     * @return the instance of an object representing this users certificate.
     *
     * @exception PartyManagerException  if errors occurred.
     * @exception CertificateManagementException  if errors occurred.     
     */
    public ManagedX509Certificate getCertificate()
    throws PartyManagerException, CertificateManagementException
    {
        // The stored certId string is resolved through CertificateId.getInstance on every call.
        // Nothing is cached.
        return ManagedX509Certificate.getInstance(
          CertificateId.getInstance(pcGetcertId(this)));
    }
    
    /**
     * Gets the {@link EbicsSubscription} for a {@link Party}
     * @param party
     * @return the matched {@link EbicsSubscription}. 
     * Note NULL is returned if no match occurs and throwException is false; 
     * a {@link EbicsUserException} is thrown if no match occurs and throwException is true.
     * @throws {@link EbicsUserException}
     */
    public EbicsSubscription getSubscription(Party party, boolean throwException) 
    throws EbicsUserException
    {
    	// Party ids are compared by their string form, and the first match wins. A null
    	// subscription set is treated like an empty one.
    	if (this.getSubscriptions() != null)
    		for (EbicsSubscription s : this.getSubscriptions())
    			if (s.getParty().getId().toString().equals(party.getId().toString()))
    				return s;
    			    	
    	// The exception carries the message key error.ebicsUser.unknownSubscriptionToPartner along
    	// with the party id.
    	if (throwException)
    		throw new EbicsUserException("error.ebicsUser.unknownSubscriptionToPartner", "Unknown subscription for partner: " + party.getId().toString());
    	else
    		return null;
    }

    // Same as getSubscription(party, true), so a missing subscription always throws.
    public EbicsSubscription getSubscription(Party party) 
    throws EbicsUserException
    {
    	return this.getSubscription(party, true);
    }

    public EbicsSubscription getSubscriptionByOID(String jpaId)
    {
    	// A null, empty or blank id returns null. Text that is not a number makes Long.valueOf
    	// throw NumberFormatException.
    	if (StringUtil.isNullEmptyOrBlank(jpaId))
    		return null;
    	
    	return getSubscriptionByOID(Long.valueOf(jpaId).longValue());    	
    }
    
	// Linear search by persistent id. A null or empty set, or no match, returns null. An unsaved
	// subscription has id 0 and can match 0.
	public EbicsSubscription getSubscriptionByOID(long jpaId)
    {
		Set<EbicsSubscription> subscriptions = this.getSubscriptions();

		if (subscriptions != null && subscriptions.size() != 0)
			for (EbicsSubscription currentSubscription : subscriptions)
			{
				if (currentSubscription.getJpaId() == jpaId)
					return currentSubscription;
			}

		return null;
    }

	/**
	 * @return  the default signing certificate ID.
	 */
	public CertificateId getDefaultSignCertId() {
	    // TODO: return the default or the default of the party
		return pcGetparty(this).getDefaultSigningCert();
	}

    /**
     * @return the default certificate ID to be used for TLS authentication.
     */
	public CertificateId getDefaultAuthCertId() {
        // TODO: return the default or the default of the party
		return pcGetparty(this).getDefaultSigningCert();
	}
	
	/**
	 * @return Returns the default Encr cert id.
	 */
	public CertificateId getDefaultEncrCertId() {
		// Read from the party, so no party means no value here.
		return pcGetparty(this).getDefaultEncryptionCert();
	}

// <jpa block>

    
    
    public int pcGetEnhancementContractVersion() { return 2; }

static Class stringClass;
static Class partyClass;
static Class setClass;
static Class ebicsUserClass;
// Managed field names in alphabetical order. Each name's position is its field index, used by the
// switch cases, the accessor offsets and the types and flags arrays. Renaming or adding a field
// means renumbering all of these together.
private static String[] pcFieldNames = { "certId", "enabled", "isTransport", "jpaId", "jpaVersion", "party", "subscriptions", "userId", "userName" };
// Each Class is loaded once and cached in a static field, and the cache is shared by the three
// String entries.
private static Class[] pcFieldTypes = new Class[] { (stringClass != null) ? stringClass : (stringClass = EbicsUser.loadClass("java.lang.String")), 
                                                    Boolean.TYPE, 
                                                    Boolean.TYPE, 
                                                    Long.TYPE, 
                                                    Integer.TYPE, 
                                                    (partyClass != null) ? partyClass : (partyClass = EbicsUser.loadClass("com.elronor.collaboration.Party")), 
                                                    (setClass != null) ? setClass : (setClass = EbicsUser.loadClass("java.util.Set")), 
                                                    (stringClass != null) ? stringClass : (stringClass = EbicsUser.loadClass("java.lang.String")), 
                                                    (stringClass != null) ? stringClass : (stringClass = EbicsUser.loadClass("java.lang.String")) };
// One flag per field, in the same order as pcFieldNames.
private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 21, 21, 5, 26, 26 };
private static Class pcPCSuperclass = null;
// No managed fields come from the superclass, so field numbers equal the indexes 0..8.
private static int pcInheritedFieldCount = 0;

static { PCRegistry.register((ebicsUserClass != null) ? ebicsUserClass : (ebicsUserClass = EbicsUser.loadClass("com.elronor.collaboration.transport.ebics.users.EbicsUser")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EbicsUser", new EbicsUser()); }

    /** Loads a class by name, turning a missing class into a NoClassDefFoundError. */
    static Class loadClass(String className) {
        try {
            // Uses the caller's class loader. A missing class becomes a NoClassDefFoundError, so
            // static initialization fails instead of returning null.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** construct a new instance of this object using current tx state and the given oid.
       * The parameter clear indicates whether we are constructing a pristine
       * object or not.
       */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // The state manager is set before the key is copied, so the new instance is managed with
        // its id already in place.
        EbicsUser inst = new EbicsUser();
        if (clear)
            inst.pcClearFields();
        inst.pcStateManager = sm;
        inst.pcCopyKeyFieldsFromObjectId(oid);
        return inst;
    }

    public  Object pcNewObjectIdInstance() {
        // Builds the id from the current jpaId, which stays 0 until one is generated.
        return new LongId(EbicsUser.ebicsUserClass != null ? EbicsUser.ebicsUserClass : (EbicsUser.ebicsUserClass = EbicsUser.loadClass("com.elronor.collaboration.transport.ebics.users.EbicsUser")), jpaId);
    }

    public  Object pcNewObjectIdInstance(Object key) {
        // The key must be a String. Any other type fails the cast.
        return new LongId(EbicsUser.ebicsUserClass != null ? EbicsUser.ebicsUserClass : (EbicsUser.ebicsUserClass = EbicsUser.loadClass("com.elronor.collaboration.transport.ebics.users.EbicsUser")), (String)key);
    }

    /** construct a new instance of this object using current tx state.
    *The parameter clear indicates whether we are constructing a pristine
    * object or not.
    */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
    EbicsUser inst = new EbicsUser();
    if (clear)
        inst.pcClearFields();
    inst.pcStateManager = sm;
    return inst;
    }

    protected void pcClearFields() {
        this.certId = null;
            this.enabled = false;
            // This overrides the field initializer, so an instance built with clear=true starts
            // with isTransport false, not true.
            this.isTransport = false;
            this.jpaId = 0L;
            this.jpaVersion = 0;
            this.party = null;
            // Subscriptions become null here, not an empty set, so getSubscriptions() may return
            // null on a cleared instance.
            this.subscriptions = null;
            this.userId = null;
            this.userName = null;
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        this.jpaId = ((LongId)oid).getId();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid){
        LongId o = (LongId)oid;
        // 3 is the index of jpaId in pcFieldNames.
        fc.storeLongField(3+pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        // Both variants always throw InternalException.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException();
    }

    protected static int pcGetManagedFieldCount(){
        // Must equal the length of pcFieldNames.
        return 9;
    }

    public void pcReplaceField(int field) {
    int index = field - pcInheritedFieldCount;
    // A negative index would be a field number belonging to a superclass. None exist here, so it
    // is rejected.
    if (index < 0)
        throw new java.lang.IllegalArgumentException();
    switch (index) {
    case 0:
        certId = pcStateManager.replaceStringField(this, field); return;
    case 1:
        enabled = pcStateManager.replaceBooleanField(this, field); return;
    case 2:
        isTransport = pcStateManager.replaceBooleanField(this, field); return;
    case 3:
        jpaId = pcStateManager.replaceLongField(this, field); return;
    case 4:
        jpaVersion = pcStateManager.replaceIntField(this, field);
        // Marks the version as loaded. pcIsDetached depends on this flag.
        pcVersionInit = true; return;
    case 5:
        party = (com.elronor.collaboration.Party)pcStateManager.replaceObjectField(this, field); return;
    case 6:
        subscriptions = (java.util.Set)pcStateManager.replaceObjectField(this, field); return;
    case 7:
        userId = pcStateManager.replaceStringField(this, field); return;
    case 8:
        userName = pcStateManager.replaceStringField(this, field); return;
    default:
        throw new java.lang.IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] fields) {
    for (int i = 0; i < fields.length; i++) {
        pcReplaceField(fields[i]);
    }
    }

    public void pcProvideField(int field) {
    int index = field - pcInheritedFieldCount;
    if (index < 0)
        throw new java.lang.IllegalArgumentException();
    switch (index) {
    case 0:
        pcStateManager.providedStringField(this, field, certId); return;
    case 1:
        pcStateManager.providedBooleanField(this, field, enabled); return;
    case 2:
        pcStateManager.providedBooleanField(this, field, isTransport); return;
    case 3:
        pcStateManager.providedLongField(this, field, jpaId); return;
    case 4:
        pcStateManager.providedIntField(this, field, jpaVersion); return;
    case 5:
        pcStateManager.providedObjectField(this, field, party); return;
    case 6:
        pcStateManager.providedObjectField(this, field, subscriptions); return;
    case 7:
        pcStateManager.providedStringField(this, field, userId); return;
    case 8:
        pcStateManager.providedStringField(this, field, userName); return;
    default:
        throw new java.lang.IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fields) {
    for (int i = 0; i < fields.length; i++) {
        pcProvideField(fields[i]);
    }
    }

    protected void pcCopyField(EbicsUser objPC, int field) {
    int index = field - pcInheritedFieldCount;
    if (index < 0)
        throw new java.lang.IllegalArgumentException();
    switch (index) {
    case 0:
        this.certId = objPC.certId; return;
    case 1:
        this.enabled = objPC.enabled; return;
    case 2:
        this.isTransport = objPC.isTransport; return;
    case 3:
        this.jpaId = objPC.jpaId; return;
    case 4:
        this.jpaVersion = objPC.jpaVersion; return;
    case 5:
        this.party = objPC.party; return;
    case 6:
        this.subscriptions = objPC.subscriptions; return;
    case 7:
        this.userId = objPC.userId; return;
    case 8:
        this.userName = objPC.userName; return;
    default:
        throw new java.lang.IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object obj, int[] mask) {
        EbicsUser objPC = (EbicsUser)obj;
        // Both instances must share the same non-null state manager before any field is copied.
        if (objPC.pcStateManager != this.pcStateManager)
            throw new java.lang.IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new java.lang.IllegalStateException();
    for (int i = 0; i < mask.length; i++) {
        pcCopyField(objPC, mask[i]);
    }
    }

    protected void pcReadUnmanaged(java.io.ObjectInput oi) throws java.io.IOException, java.lang.ClassNotFoundException {
    };

    protected void pcWriteUnmanaged(java.io.ObjectOutput oo) throws java.io.IOException {
    };

    @Override
    public void readExternal(java.io.ObjectInput oi) throws java.io.IOException, java.lang.ClassNotFoundException {
        pcReadUnmanaged(oi);
        pcSetDetachedState(oi.readObject());
            pcReplaceStateManager((StateManager)oi.readObject());
            // Reads must follow exactly the order and types that writeExternal writes.
            certId = (java.lang.String)oi.readObject();
            enabled = oi.readBoolean();
            isTransport = oi.readBoolean();
            jpaId = oi.readLong();
            jpaVersion = oi.readInt();
            party = (com.elronor.collaboration.Party)oi.readObject();
            subscriptions = (java.util.Set)oi.readObject();
        // Index 6 is subscriptions. The set is re-proxied right after it is read so that changes
        // after deserialization are tracked.
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(6);
            userId = (java.lang.String)oi.readObject();
            userName = (java.lang.String)oi.readObject();
        }

    @Override
    public void writeExternal(java.io.ObjectOutput oo) throws java.io.IOException {
        pcWriteUnmanaged(oo);
        // A state manager that writes the detached form itself ends serialization here. Without
        // one, the detached state and a null state manager are written, matching the two
        // readObject calls in readExternal.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(oo)) { return; }
        } else {
            oo.writeObject(pcGetDetachedState());
            oo.writeObject(null);
        }
        // Field order here must match readExternal: certId, enabled, isTransport, jpaId,
        // jpaVersion, party, subscriptions, userId, userName.
        oo.writeObject(certId);
            oo.writeBoolean(enabled);
            oo.writeBoolean(isTransport);
            oo.writeLong(jpaId);
            oo.writeInt(jpaVersion);
            oo.writeObject(party);
            oo.writeObject(subscriptions);
            oo.writeObject(userId);
            oo.writeObject(userName);
        }

    /** Returns the generic context of the state manager, or null if there is none. */
    public Object pcGetGenericContext() {
        if (pcStateManager == null)
            return null;
        return pcStateManager.getGenericContext();
    }

	/** Returns the object id fetched from the state manager, or null if there is none. */
    @Override
    public Object pcFetchObjectId() {
        if (pcStateManager == null)
            return null;
        return pcStateManager.fetchObjectId();
    }

	/** Returns true if the state manager reports the object as deleted. */
    @Override
    public boolean pcIsDeleted() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isDeleted();
    }
    
    /**
     * This method returns true if the object is dirty. Returns false when
     * there is no state manager.
     */
    public boolean pcIsDirty() {
        if (pcStateManager == null)
            return false;
        // Asks the helper to compare field values before querying the dirty flag.
        RedefinitionHelper.dirtyCheck(pcStateManager);
    	return pcStateManager.isDirty();
    }
    
    /** This method returns true if the object is new. Returns false when
     * there is no state manager.
     */
    public boolean pcIsNew() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isNew();
    }

    /** This method returns true if the object is persistent. Returns false when
     * there is no state manager.
     */
    public boolean pcIsPersistent() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isPersistent();
    }

    /** This method returns true if the object is transactional. Returns false when
     * there is no state manager.
     */
    public boolean pcIsTransactional() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isTransactional();
    }

    /** This method is invoked internally, it indicates if the object is
     * currently serializing.
     */
    public boolean pcSerializing() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.serializing();
    }

    /** This method is invoked  internally, it merely marks the field identified
     * by the argument as dirty, so that the newly assigned field value is what
     * will be reflected in the database.
     * <B>This is only used internally</B>
     */
    public void pcDirty(String fieldName) {
        if (pcStateManager == null)
            return;
        pcStateManager.dirty(fieldName);
    }

    /** Getter for property StateManager.
    * @return Value of property StateManager.
    */
    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }
    
    /** Returns the version from the state manager, or the version field
    when there is no state manager.
    */
    public Object pcGetVersion() {
        // Without a state manager, the version field is boxed and returned as is.
        if (pcStateManager == null)
            return new Integer(jpaVersion);
        return pcStateManager.getVersion();
    }
    
   /** This method is used internally to swap in a different state manager
    * @param sm  The new state manager to swap in. 
    */
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        // When a state manager is already attached, it decides what replaces it.
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else
            pcStateManager = sm;
    }

    /** This field is used internally only. */
    private transient Object pcDetachedState;

    /** This field is used internally only. */
    protected transient StateManager pcStateManager;

    /** This method returns the detached state of the instance (if one exists)
    */
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    /** This method is used internally to swap in a different detached state
     */
    public void pcSetDetachedState(Object o) {
        pcDetachedState = o;
    }

    /**
     * This version related data is used internally
    */
    protected transient boolean pcVersionInit;

    public Boolean pcIsDetached() {
        if (pcStateManager != null)
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        // Without a state manager, this returns null (undetermined) when there is no real detached
        // state, the version is 0 and was never initialized. Otherwise it returns TRUE. It never
        // returns FALSE in this case.
        return (pcDetachedState == null || pcDetachedState ==
        PersistenceCapable.DESERIALIZED)
            && jpaVersion == 0
            && !pcVersionInit
            ? null : Boolean.TRUE;
    }

    private static final String pcGetcertId(EbicsUser user) {
        // Without a state manager the raw field is used. Otherwise accessingField lets the manager
        // load a lazy or unloaded value before it is read.
        if (user.pcStateManager == null)
            return user.certId;
        user.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return user.certId;
    }

    private static final void pcSetcertId(EbicsUser user, String value) {
        // Without a state manager the field is written directly. Otherwise the change goes through
        // the manager so it is tracked and flushed.
        if (user.pcStateManager == null) {
            user.certId = value;
            return;
        }
        user.pcStateManager.settingStringField(user, pcInheritedFieldCount + 0, user.certId, value, 0);
    }

    private static final boolean pcGetenabled(EbicsUser user) {
        if (user.pcStateManager == null)
            return user.enabled;
        user.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return user.enabled;
    }

    private static final void pcSetenabled(EbicsUser user, boolean value) {
        if (user.pcStateManager == null) {
            user.enabled = value;
            return;
        }
        user.pcStateManager.settingBooleanField(user, pcInheritedFieldCount + 1, user.enabled, value, 0);
    }

    protected static final boolean pcGetisTransport(EbicsUser user) {
        if (user.pcStateManager == null)
            return user.isTransport;
        user.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return user.isTransport;
    }

    protected static final void pcSetisTransport(EbicsUser user, boolean value) {
        if (user.pcStateManager == null) {
            user.isTransport = value;
            return;
        }
        user.pcStateManager.settingBooleanField(user, pcInheritedFieldCount + 2, user.isTransport, value, 0);
    }

    private static final long pcGetjpaId(EbicsUser user) {
        if (user.pcStateManager == null)
            return user.jpaId;
        user.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return user.jpaId;
    }

    private static final void pcSetjpaId(EbicsUser user, long value) {
        if (user.pcStateManager == null) {
            user.jpaId = value;
            return;
        }
        user.pcStateManager.settingLongField(user, pcInheritedFieldCount + 3, user.jpaId, value, 0);
    }

    private static final int pcGetjpaVersion(EbicsUser user) {
        if (user.pcStateManager == null)
            return user.jpaVersion;
        user.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return user.jpaVersion;
    }

    private static final void pcSetjpaVersion(EbicsUser user, int value) {
        if (user.pcStateManager == null) {
            user.jpaVersion = value;
            // A version set while unmanaged also counts as initialized for pcIsDetached.
            user.pcVersionInit = true;
            return;
        }
        user.pcStateManager.settingIntField(user, pcInheritedFieldCount + 4, user.jpaVersion, value, 0);
    }

    private static final Party pcGetparty(EbicsUser user) {
        if (user.pcStateManager == null)
            return user.party;
        user.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return user.party;
    }

    private static final void pcSetparty(EbicsUser user, Party value) {
        if (user.pcStateManager == null) {
            user.party = value;
            return;
        }
        user.pcStateManager.settingObjectField(user, pcInheritedFieldCount + 5, user.party, value, 0);
    }

    private static final Set pcGetsubscriptions(EbicsUser user) {
        if (user.pcStateManager == null)
            return user.subscriptions;
        user.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return user.subscriptions;
    }

    private static final void pcSetsubscriptions(EbicsUser user, Set value) {
        if (user.pcStateManager == null) {
            user.subscriptions = value;
            return;
        }
        user.pcStateManager.settingObjectField(user, pcInheritedFieldCount + 6, user.subscriptions, value, 0);
    }

    private static final String pcGetuserId(EbicsUser user) {
        if (user.pcStateManager == null)
            return user.userId;
        user.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return user.userId;
    }

    private static final void pcSetuserId(EbicsUser user, String value) {
        if (user.pcStateManager == null) {
            user.userId = value;
            return;
        }
        user.pcStateManager.settingStringField(user, pcInheritedFieldCount + 7, user.userId, value, 0);
    }

    private static final String pcGetuserName(EbicsUser user) {
        if (user.pcStateManager == null)
            return user.userName;
        user.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return user.userName;
    }

    private static final void pcSetuserName(EbicsUser user, String value) {
        if (user.pcStateManager == null) {
            user.userName = value;
            return;
        }
        user.pcStateManager.settingStringField(user, pcInheritedFieldCount + 8, user.userName, value, 0);
    }

// </jpa block>
}
