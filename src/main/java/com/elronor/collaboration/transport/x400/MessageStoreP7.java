/*
 * Holds the persisted settings of one MS P7 delivery queue: presentation, session and transport
 * access points, the credentials of both sides, a network address, retry and inactivity timings,
 * pooling and alert flags, and its schedules. The public getters and setters never touch fields
 * directly. Each goes through a static pcGet or pcSet helper. With no OpenJPA StateManager
 * attached, the helper reads or writes the field. Once a state manager is attached, the helper
 * reports each read and write so lazy fields get loaded and changes get tracked. The 18 managed
 * fields are addressed by an index in alphabetical order (autoAlert is 0, tsap is 17), and the
 * name and type tables, the replace/provide/copy switches and the Externalizable stream all use
 * that order. copyInto, equals and hashCode cover the same fourteen settings and leave out the id,
 * the version, the schedules and the owning subsystem settings.
 */
package com.elronor.collaboration.transport.x400;

import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * Defines the settings for the foot print of an MS P7 (i.e. a delivery queue).
 */
@Entity
@Table(name = "X400MessageStoreP7s")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageStoreP7 extends AbstractPersistableObject
    implements Copyable, org.apache.openjpa.enhance.PersistenceCapable,
        java.io.Externalizable {
    /** The jpa id column for the ms p7 itself. */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    /** The jpa version column for the ms p7 itself, used to handle concurrency. */
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    
    /** Foreign key to network address used by the ms p7 instance. */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "NetworkAddressOID", nullable = false)
    @Dependent(true)
    protected NetworkAddress networkAddress;
    
    /** Foreign key to the user name password credentials for this MS P7 instance. */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "OwnUserPwdCredentialsOID", nullable = false)
    @Dependent(true)
    protected UsernamePasswordCredentials ownPassword;
    
    /** Foreign key to the user name password credentials for the partner for this MS P7 instance. */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "PartnerUserPwCredentialsOID", nullable = false)
    @Dependent(true)
    protected UsernamePasswordCredentials partnerPassword;
    
    /** The Presentation Service Access Point. */
    @Column(name = "PSAP")
    protected String psap;
    
    /** The Session Service Access Point (for connecting). */
    @Column(name = "SSAP")
    protected String ssap;
    
    /** The Transport Service Access Point. */
    @Column(name = "TSAP")
    protected String tsap;
    
    /**
     * The time between each submission attempt for the same active (or lazy)
     * association.
     */
    @Column(name = "TimeBetweenSubmissions")
    protected long timeBetweenSubmissions;
    
    /**
     * The time allowed before terminating an inactive connection.
     */
    @Column(name = "MaxInactivityTime")
    protected long maxInactivityTime;
    
    /**
     * Number of connection attempts before terminating the connection.
     */
    @Column(name = "MaxConnectionAttempts")
    protected long maxConnectionAttempts;
    
    /**
     * Time between connection attempts.
     */
    @Column(name = "TimeBetweenConnectionAttempts")
    protected long timeBetweenConnectionAttempts;
    
    /** The local Transport Service Access Point. */
    @Column(name = "LocalTSAP")
    protected String localTSAP = "P7";
    
    /**
     * Should the file be sent to the pool at submission or upon completion
     * of the submission thread? The default value for this is true, send
     * at submission.
     */
    @Column(name = "PoolAtSubmissions")
    protected boolean poolAtSubmissions = true;
    
    /** Should the pool perform the submission thread immediately after delivery?*/
    @Column(name = "SubmitAtPool")
    protected boolean submitAtPool = true;
    
    /**
     * If this flag is set, the MS will automatically send alerts in the case
     * of failures. Otherwise, the application should do the reporting itself.
     */
    @Column(name = "AutoAlert")
    protected boolean autoAlert;
    
    /**
     * One-to-many relationship with the delivery queue schedules.
     */
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY,
        mappedBy = "owningMSP7")
    @ElementDependent(true)
    protected List<MSP7Schedule> msp7Schedules = new ArrayList<MSP7Schedule>();
    
    /** Reference to the x 400 subsystem settings. */
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "OwningX400SubsystemSettingsOID")
    protected X400SubsystemSettings owningX400SubsystemSettings;
    
    /** 
     * Construct the ms p7 by initializing the network address, the
     * max connection attempts and time between connection attempts.
     **/
    public MessageStoreP7() {
        // Each instance gets its own address object, because the address is a dependent relation
        // cascaded for both persist and remove along with this owner.
        this.networkAddress = new NetworkAddress();
        // Defaults of 8 attempts with 60 between them. pcNewInstance with clear set to true resets
        // both to 0 through pcClearFields.
        this.maxConnectionAttempts = 8;
        this.timeBetweenConnectionAttempts = 60;
    }

    /** @return Returns the jpaId. */
    public long getJpaId() {
        // Read through pcGetjpaId so an attached state manager is told of the access first. An
        // instance that has never been given an id reports 0.
        return (pcGetjpaId(this));
    }

    /** @return Returns the jpaVersion. */
    public int getJpaVersion() {
        // Read through pcGetjpaVersion for the same reason. The value is 0 on an instance that has
        // not been versioned yet.
        return (pcGetjpaVersion(this));
    }

    /**
     * {@inheritDoc}
     */
    public Object copy() {
        // Built through the constructor, so the copy starts with an empty schedule list of its
        // own, no owning settings, and id and version 0. copyInto carries none of those four
        // fields.
        final MessageStoreP7 theCopy = new MessageStoreP7();

        this.copyInto(theCopy);

        return (theCopy);
    }

    /**
     * {@inheritDoc}
     */
    public void copyInto(final Object destination) {
        // A null destination is silently ignored. Any object that is not a MessageStoreP7 fails
        // the cast below with ClassCastException.
        if (destination == null) {
            return;
        }

        final MessageStoreP7 theCopy = (MessageStoreP7)destination;
        // Every value moves through the pc helpers. A managed source reports each read, and a
        // managed destination hands each new value to its state manager, so the change is tracked
        // there.
        pcSettimeBetweenSubmissions(theCopy, pcGettimeBetweenSubmissions(this));
        pcSetmaxInactivityTime(theCopy, pcGetmaxInactivityTime(this));
        pcSetmaxConnectionAttempts(theCopy, pcGetmaxConnectionAttempts(this));
        pcSettimeBetweenConnectionAttempts(theCopy, pcGettimeBetweenConnectionAttempts(this));
        pcSetlocalTSAP(theCopy, pcGetlocalTSAP(this));
        pcSetpoolAtSubmissions(theCopy, pcGetpoolAtSubmissions(this));
        pcSetsubmitAtPool(theCopy, pcGetsubmitAtPool(this));
        pcSetautoAlert(theCopy, pcGetautoAlert(this));
        pcSetpsap(theCopy, pcGetpsap(this));
        pcSetssap(theCopy, pcGetssap(this));
        pcSettsap(theCopy, pcGettsap(this));
        // The credentials and the address are copied through their own copy, so the two entities
        // never share a dependent object, which would be deleted along with either owner. A null
        // value stays null.
        pcSetownPassword(theCopy,
            (UsernamePasswordCredentials)(pcGetownPassword(this) == null ? null : pcGetownPassword(this).copy()));
        // copy() returns Object, hence the casts. They also fail with ClassCastException if a
        // credentials or address copy returns another type.
        pcSetpartnerPassword(theCopy,
            (UsernamePasswordCredentials)(pcGetpartnerPassword(this) == null ? null : pcGetpartnerPassword(this).copy()));
        pcSetnetworkAddress(theCopy,
            (NetworkAddress)(pcGetnetworkAddress(this) == null ? null : pcGetnetworkAddress(this).copy()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        // The same reference is equal without reading any field, so no lazy relation gets loaded
        // for this case.
        if (this == o) {
            return true;
        }
        
        // instanceof also rejects null, so equals(null) is false. A subclass instance with the
        // same settings can compare equal.
        if (!(o instanceof MessageStoreP7)) {
            return false;
        }

        final MessageStoreP7 that = (MessageStoreP7)o;

        // Primitive settings are compared first and the strings and related objects after them.
        // The id, version, schedules and owning settings are never compared, so two rows with
        // different ids can be equal.
        if (pcGetautoAlert(this) != pcGetautoAlert(that)) {
            return false;
        }

        if (pcGetmaxConnectionAttempts(this) != (pcGetmaxConnectionAttempts(that))) {
            return false;
        }

        if (pcGetmaxInactivityTime(this) != pcGetmaxInactivityTime(that)) {
            return false;
        }

        if (pcGetpoolAtSubmissions(this) != pcGetpoolAtSubmissions(that)) {
            return false;
        }

        if (pcGetsubmitAtPool(this) != pcGetsubmitAtPool(that)) {
            return false;
        }

        if ((pcGettimeBetweenConnectionAttempts(this)) != pcGettimeBetweenConnectionAttempts(that)) {
            return false;
        }

        if ((pcGettimeBetweenSubmissions(this)) != pcGettimeBetweenSubmissions(that)) {
            return false;
        }

        // Null-safe pattern used for every object field below. When this side is null, the two are
        // equal only if the other side is null too. Otherwise the comparison goes to the value's
        // own equals.
        if (pcGetlocalTSAP(this) != null ? !pcGetlocalTSAP(this).equals(pcGetlocalTSAP(that)) : pcGetlocalTSAP(that) != null) {
            return false;
        }

        // Reading the address through the accessor lets the state manager load the lazily fetched
        // relation before NetworkAddress.equals runs.
        if (pcGetnetworkAddress(this) != null
                ? !pcGetnetworkAddress(this).equals(pcGetnetworkAddress(that)) : pcGetnetworkAddress(that) != null) {
            return false;
        }

        if (pcGetownPassword(this) != null
                ? !pcGetownPassword(this).equals(pcGetownPassword(that)) : pcGetownPassword(that) != null) {
            return false;
        }

        if (pcGetpartnerPassword(this) != null
                ? !pcGetpartnerPassword(this).equals(pcGetpartnerPassword(that))
                    : pcGetpartnerPassword(that) != null) {
            return false;
        }

        if (pcGetpsap(this) != null ? !pcGetpsap(this).equals(pcGetpsap(that)) : pcGetpsap(that) != null) {
            return false;
        }

        if (pcGetssap(this) != null ? !pcGetssap(this).equals(pcGetssap(that)) : pcGetssap(that) != null) {
            return false;
        }

        if (pcGettsap(this) != null ? !pcGettsap(this).equals(pcGettsap(that)) : pcGettsap(that) != null) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        int result;

        // Standard 31-multiplier combination over exactly the fourteen fields equals compares.
        // Equal objects therefore get equal hashes as long as the related objects' hashCode agrees
        // with their equals. Int overflow wraps, as usual for hash values.
        result = (pcGetnetworkAddress(this) != null ? pcGetnetworkAddress(this).hashCode() : 0);
        result = 31 * result + (pcGetownPassword(this) != null ? pcGetownPassword(this).hashCode() : 0);
        result = 31 * result + (pcGetpartnerPassword(this) != null ? pcGetpartnerPassword(this).hashCode() : 0);
        result = 31 * result + (pcGetpsap(this) != null ? pcGetpsap(this).hashCode() : 0);
        result = 31 * result + (pcGetssap(this) != null ? pcGetssap(this).hashCode() : 0);
        result = 31 * result + (pcGettsap(this) != null ? pcGettsap(this).hashCode() : 0);
        // A long is folded to an int by XOR of its high and low halves. For example, 60 has zero
        // high bits and contributes 60, while -1 gives 0xFFFFFFFF00000000, which casts to 0.
        result = 31 * result + (int)(pcGettimeBetweenSubmissions(this) ^ (pcGettimeBetweenSubmissions(this) >>> 32));
        result = 31 * result + (int)(pcGetmaxInactivityTime(this) ^ (pcGetmaxInactivityTime(this) >>> 32));
        result = 31 * result + (int)(pcGetmaxConnectionAttempts(this) ^ (pcGetmaxConnectionAttempts(this) >>> 32));
        result = 31 * result 
            + (int)(pcGettimeBetweenConnectionAttempts(this) ^ (pcGettimeBetweenConnectionAttempts(this) >>> 32));
        result = 31 * result + (pcGetlocalTSAP(this) != null ? pcGetlocalTSAP(this).hashCode() : 0);
        // Each boolean adds 1 when true and 0 when false, after the running value is multiplied by
        // 31.
        result = 31 * result + (pcGetpoolAtSubmissions(this) ? 1 : 0);
        result = 31 * result + (pcGetsubmitAtPool(this) ? 1 : 0);
        result = 31 * result + (pcGetautoAlert(this) ? 1 : 0);

        return (result);
    }

    /** @return Returns the msp7Schedules. */
    public List<MSP7Schedule> getMsp7Schedules() {
        // Returns the entity's live list, not a copy, so adding or removing through it changes
        // this entity's schedules directly. The list is null after pcClearFields or
        // setMsp7Schedules(null).
        return (pcGetmsp7Schedules(this));
    }
    
    /**
     * Convenience method for returning schedule by id.
     * 
     * @param id
     *            the id of the entity to retrieve
     * @return An MSP7Schedule or null if none exists with that id.
     */
    public MSP7Schedule getScheduleById(final String id) {
        // Linear scan that returns the first schedule whose id string equals the argument, or null
        // when none matches. A null list throws NullPointerException here.
        for (MSP7Schedule msp7Schedule : (List<MSP7Schedule>) pcGetmsp7Schedules(this)) {
            if (msp7Schedule.getObjectIdAsString().equals(id)) {
                return (msp7Schedule);
            }
        }
        
        return (null);
    }
    
    /**
     * Convenience method for adding a new schedule.
     * @param msp7Schedule the schedule to add.
     */
    public void addMSP7Schedule(final MSP7Schedule msp7Schedule) {
        // Only the in-memory list changes. The relation is mappedBy owningMSP7, so JPA stores the
        // link from the schedule's side, and that field on the schedule decides which row the
        // stored schedule points to.
        pcGetmsp7Schedules(this).add(msp7Schedule);
    }
    
    /** @param msp7Schedules The msp7Schedules to set. */
    @SuppressWarnings("unchecked")
    public void setMsp7Schedules(final List<MSP7Schedule> msp7Schedules) {
        // Replaces the list reference itself. The given list is used as it is, without copying or
        // checking its elements, and null is accepted.
        pcSetmsp7Schedules(this, msp7Schedules);
    }
    
    /**
     * Removes a schedule by id.
     * @param id the id of the schedule to remove
     */
    public void removeSchedule(final String id) {        
        // Unlike getScheduleById, this removes every matching schedule, not just the first.
        // Removal goes through the iterator, because removing from the list during a for-each loop
        // would throw ConcurrentModificationException. An id with no match leaves the list
        // unchanged.
        for (Iterator<MSP7Schedule> msp7ScheduleIt = pcGetmsp7Schedules(this).iterator(); msp7ScheduleIt.hasNext();) {
            MSP7Schedule msp7Schedule = msp7ScheduleIt.next();
            if (msp7Schedule.getObjectIdAsString().equals(id)) {
                msp7ScheduleIt.remove();
            }
        }
    }
    
    /** @return Returns the networkAddress. */
    public NetworkAddress getNetworkAddress() {
        return (pcGetnetworkAddress(this));
    }

    /** @param networkAddress The networkAddress to set. */
    public void setNetworkAddress(final NetworkAddress networkAddress) {
        // Replaces the reference rather than updating the existing address object. The new value
        // reaches the state manager through pcSetnetworkAddress when the entity is managed.
        pcSetnetworkAddress(this, networkAddress);
    }

    /** @return Returns the ownPassword. */
    public UsernamePasswordCredentials getOwnPassword() {
        return (pcGetownPassword(this));
    }

    /** @param ownPassword The ownPassword to set. */
    public void setOwnPassword(final UsernamePasswordCredentials ownPassword) {
        pcSetownPassword(this, ownPassword);
    }

    /** @return Returns the partnerPassword. */
    public UsernamePasswordCredentials getPartnerPassword() {
        return (pcGetpartnerPassword(this));
    }

    /** @param partnerPassword The partnerPassword to set. */
    public void setPartnerPassword(final UsernamePasswordCredentials partnerPassword) {
        pcSetpartnerPassword(this, partnerPassword);
    }

    /** @return Returns the psap. */
    public String getPsap() {
        return (pcGetpsap(this));
    }

    /** @param psap The psap to set. */
    public void setPsap(final String psap) {
        pcSetpsap(this, psap);
    }

    /** @return Returns the ssap. */
    public String getSsap() {
        return (pcGetssap(this));
    }

    /** @param ssap The ssap to set. */
    public void setSsap(final String ssap) {
        pcSetssap(this, ssap);
    }

    /** @return Returns the tsap. */
    public String getTsap() {
        return (pcGettsap(this));
    }

    /** @param tsap The tsap to set. */
    public void setTsap(final String tsap) {
        pcSettsap(this, tsap);
    }

    /** @return Returns the timeBetweenSubmissions. */
    public long getTimeBetweenSubmissions() {
        return (pcGettimeBetweenSubmissions(this));
    }

    /** @param timeBetweenSubmissions The timeBetweenSubmissions to set. */
    public void setTimeBetweenSubmissions(final long timeBetweenSubmissions) {
        pcSettimeBetweenSubmissions(this, timeBetweenSubmissions);
    }

    /** @return Returns the maxInactivityTime. */
    public long getMaxInactivityTime() {
        return (pcGetmaxInactivityTime(this));
    }

    /** @param maxInactivityTime The maxInactivityTime to set. */
    public void setMaxInactivityTime(final long maxInactivityTime) {
        pcSetmaxInactivityTime(this, maxInactivityTime);
    }

    /** @return Returns the maxConnectionAttempts. */
    public long getMaxConnectionAttempts() {
        return (pcGetmaxConnectionAttempts(this));
    }

    /** @param maxConnectionAttempts The maxConnectionAttempts to set. */
    public void setMaxConnectionAttempts(final long maxConnectionAttempts) {
        pcSetmaxConnectionAttempts(this, maxConnectionAttempts);
    }

    /** @return Returns the timeBetweenConnectionAttempts. */
    public long getTimeBetweenConnectionAttempts() {
        return (pcGettimeBetweenConnectionAttempts(this));
    }

    /** @param timeBetweenConnectionAttempts The timeBetweenConnectionAttempts to set. */
    public void setTimeBetweenConnectionAttempts(final long timeBetweenConnectionAttempts) {
        pcSettimeBetweenConnectionAttempts(this, timeBetweenConnectionAttempts);
    }

    /** @return Returns the localTSAP. */
    public String getLocalTSAP() {
        return (pcGetlocalTSAP(this));
    }

    /** @param localTSAP The localTSAP to set. */
    public void setLocalTSAP(final String localTSAP) {
        pcSetlocalTSAP(this, localTSAP);
    }

    /** @return Returns the poolAtSubmissions. */
    public boolean isPoolAtSubmissions() {
        return (pcGetpoolAtSubmissions(this));
    }

    /**
     * @param poolAtSubmissions The poolAtSubmissions to set.
     */
    public void setPoolAtSubmissions(final boolean poolAtSubmissions) {
        pcSetpoolAtSubmissions(this, poolAtSubmissions);
    }

    /** @return Returns the submitAtPool. */
    public boolean isSubmitAtPool() {
        return (pcGetsubmitAtPool(this));
    }

    /** @param submitAtPool The submitAtPool to set. */
    public void setSubmitAtPool(final boolean submitAtPool) {
        pcSetsubmitAtPool(this, submitAtPool);
    }

    /** @return Returns the autoAlert. */
    public boolean isAutoAlert() {
        return (pcGetautoAlert(this));
    }

    /** @param autoAlert The autoAlert to set. */
    public void setAutoAlert(final boolean autoAlert) {
        pcSetautoAlert(this, autoAlert);
    }

    /** @return Returns the owningX400SubsystemSettings. */
    public X400SubsystemSettings getOwningX400SubsystemSettings() {
        return (pcGetowningX400SubsystemSettings(this));
    }

    /** @param owningX400SubsystemSettings The owningX400SubsystemSettings to set. */
    public void setOwningX400SubsystemSettings(final X400SubsystemSettings owningX400SubsystemSettings) {
        // The relation cascades persist only. A new settings object is persisted together with
        // this one, but removing this entity leaves the settings in place.
        pcSetowningX400SubsystemSettings(this, owningX400SubsystemSettings);
    }
    // Tells OpenJPA which revision of the PersistenceCapable contract the pc members of this class
    // follow.
    public int pcGetEnhancementContractVersion(){
    	return 2;
     }
    // Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error. That
    // lets it be called from the static field initializers and the static block, where checked
    // exceptions cannot be thrown.
    static Class loadClass(String className)  {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    protected void pcClearFields(){
    	// Resets every managed field to its Java default. This overrides the constructor's new
    	// address, 8 and 60, and the initializers' P7, true, true and empty list, so a state
    	// manager can fill the fields from stored data without leftovers. pcVersionInit is not
    	// reset here.
    	this.autoAlert = false;
    	this.jpaId = 0L;
    	this.jpaVersion = 0;
    	this.localTSAP = null;
    	this.maxConnectionAttempts = 0L;
    	this.maxInactivityTime = 0L;
    	this.msp7Schedules = null;
    	this.networkAddress = null;
    	this.ownPassword = null;
    	this.owningX400SubsystemSettings = null;
    	this.partnerPassword = null;
    	this.poolAtSubmissions = false;
    	this.psap = null;
    	this.ssap = null;
    	this.submitAtPool = false;
    	this.timeBetweenConnectionAttempts = 0L;
    	this.timeBetweenSubmissions = 0L;
    	this.tsap = null;
    }
    
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, java.lang.Object oid, boolean clear){
    	// Goes through the public constructor, so its defaults exist until clear removes them. The
    	// state manager is assigned directly, because the new object has none to replace yet.
    	MessageStoreP7 result = new MessageStoreP7();
    	if(clear){
    		result.pcClearFields();
    	}
    	result.pcStateManager = sm;
    	// Copies the key of oid into jpaId. oid must be an OpenJPA LongId, or the cast fails.
    	result.pcCopyKeyFieldsFromObjectId(oid);
    	return result;
    }
    
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear){
    	MessageStoreP7 result = new MessageStoreP7();
    	if(clear){
    		result.pcClearFields();
    	}
    	result.pcStateManager = sm;
    	return result;
    }
    
    protected static int pcGetManagedFieldCount(){
    	// Must match the 18 entries of pcFieldNames, pcFieldTypes and pcFieldFlags and the 18
    	// cases in each switch below.
    	return 18;
    }
    
    public void pcReplaceField(int index){
    	// Global indices are offset by pcInheritedFieldCount. That count is 0 here, so global
    	// index 7 is local case 7, networkAddress. A negative result means an index of a
    	// superclass field this class does not own.
    	int i = index - pcInheritedFieldCount;
    	if(i < 0) {
    		throw new java.lang.IllegalArgumentException();
    	}
    	switch(i){
    	case 0:
    		// The state manager supplies each new value. The case numbers follow the alphabetical
    		// order of pcFieldNames, so inserting a field shifts every later case, helper index
    		// and table entry.
    		this.autoAlert = pcStateManager.replaceBooleanField(this, index);
    		return;
    	case 1:
    		this.jpaId = pcStateManager.replaceLongField(this, index);
    		return;
    	case 2:
    		this.jpaVersion = pcStateManager.replaceIntField(this, index);
    		// Records that a version has been loaded. pcIsDetached later treats this as evidence
    		// even when the loaded version is 0.
    		pcVersionInit = true;
    		return;
    	case 3:
    		this.localTSAP = pcStateManager.replaceStringField(this, index);
    		return;
    	case 4:
    		this.maxConnectionAttempts = pcStateManager.replaceLongField(this, index);
    		return;
    	case 5:
    		this.maxInactivityTime = pcStateManager.replaceLongField(this, index);
    		return;
    	case 6:
    		this.msp7Schedules = (java.util.List) pcStateManager.replaceObjectField(this, index);
    		return;
    	case 7:
    		this.networkAddress = (com.elronor.collaboration.transport.x400.NetworkAddress) pcStateManager.replaceObjectField(this, index);
    		return;
    	case 8:
    		this.ownPassword = (com.elronor.collaboration.UsernamePasswordCredentials) pcStateManager.replaceObjectField(this, index);
    		return;
    	case 9:
    		this.owningX400SubsystemSettings = (com.elronor.collaboration.transport.x400.X400SubsystemSettings) pcStateManager.replaceObjectField(this, index);
    		return;
    	case 10:
    		this.partnerPassword = (com.elronor.collaboration.UsernamePasswordCredentials) pcStateManager.replaceObjectField(this, index);
    		return;
    	case 11:
    		this.poolAtSubmissions = pcStateManager.replaceBooleanField(this, index);
    		return;
    	case 12:
    		this.psap = pcStateManager.replaceStringField(this, index);
    		return;
    	case 13:
    		this.ssap = pcStateManager.replaceStringField(this, index);
    		return;
    	case 14:
    		this.submitAtPool = pcStateManager.replaceBooleanField(this, index);
    		return;
    	case 15:
    		this.timeBetweenConnectionAttempts = pcStateManager.replaceLongField(this, index);
    		return;
    	case 16:
    		this.timeBetweenSubmissions = pcStateManager.replaceLongField(this, index);
    		return;
    	case 17:
    		this.tsap = pcStateManager.replaceStringField(this, index);
    		return;
    	default:
    		throw new java.lang.IllegalArgumentException();
    	}
    }
    
    public void pcReplaceFields(int[] fields){
    	// Replaces the fields in array order. An unknown index throws IllegalArgumentException
    	// partway through, after the earlier fields have already been replaced.
    	for(int i=0; i<fields.length; i++){
    		pcReplaceField(fields[i]);
    	}
    }
    
    public void pcProvideField(int index){
    	// The reverse of pcReplaceField: the raw field value goes to the state manager without any
    	// access notification, so no lazy load is triggered.
    	int i = index - pcInheritedFieldCount;
    	if(i<0){
    		throw new java.lang.IllegalArgumentException();
    	}
    	switch(i){
    	case 0:
    		pcStateManager.providedBooleanField(this, index, this.autoAlert);
    		return;
    	case 1:
    		pcStateManager.providedLongField(this, index, this.jpaId);
    		return;
    	case 2:
    		pcStateManager.providedIntField(this, index, this.jpaVersion);
    		return;
    	case 3:
    		pcStateManager.providedStringField(this, index, this.localTSAP);
    		return;
    	case 4:
    		pcStateManager.providedLongField(this, index, this.maxConnectionAttempts);
    		return;
    	case 5:
    		pcStateManager.providedLongField(this, index, this.maxInactivityTime);
    		return;
    	case 6:
    		pcStateManager.providedObjectField(this, index, this.msp7Schedules);
    		return;
    	case 7:
    		pcStateManager.providedObjectField(this, index, this.networkAddress);
    		return;
    	case 8:
    		pcStateManager.providedObjectField(this, index, this.ownPassword);
    		return;
    	case 9:
    		pcStateManager.providedObjectField(this, index, this.owningX400SubsystemSettings);
    		return;
    	case 10:
    		pcStateManager.providedObjectField(this, index, this.partnerPassword);
    		return;
    	case 11:
    		pcStateManager.providedBooleanField(this, index, this.poolAtSubmissions);
    		return;
    	case 12:
    		pcStateManager.providedStringField(this, index, this.psap);
    		return;
    	case 13:
    		pcStateManager.providedStringField(this, index, this.ssap);
    		return;
    	case 14:
    		pcStateManager.providedBooleanField(this, index, this.submitAtPool);
    		return;
    	case 15:
    		pcStateManager.providedLongField(this, index, this.timeBetweenConnectionAttempts);
    		return;
    	case 16:
    		pcStateManager.providedLongField(this, index, this.timeBetweenSubmissions);
    		return;
    	case 17:
    		pcStateManager.providedStringField(this, index, this.tsap);
    		return;
    	default:
    		throw new java.lang.IllegalArgumentException();
    	}
    }
    
    public void pcProvideFields(int[] fields){
    	// Provides the fields in array order. An invalid index stops the loop with
    	// IllegalArgumentException after the earlier ones have been provided.
    	for(int i=0; i<fields.length; i++){
    		pcProvideField(fields[i]);
    	}
    }
    
    protected void pcCopyField(MessageStoreP7 from, int index){
    	// Copies raw references, so both instances share mutable objects such as the schedule list
    	// and the address afterwards.
    	int i = index - pcInheritedFieldCount;
    	if(i < 0){
    		throw new java.lang.IllegalArgumentException();
    	}
    	switch(i){
    	case 0:
    		this.autoAlert = from.autoAlert;
    		return;
    	case 1:
    		this.jpaId = from.jpaId;
    		return;
    	case 2:
    		this.jpaVersion = from.jpaVersion;
    		return;
    	case 3:
    		this.localTSAP = from.localTSAP;
    		return;
    	case 4:
    		this.maxConnectionAttempts = from.maxConnectionAttempts;
    		return;
    	case 5:
    		this.maxInactivityTime = from.maxInactivityTime;
    		return;
    	case 6:
    		this.msp7Schedules = from.msp7Schedules;
    		return;
    	case 7:
    		this.networkAddress = from.networkAddress;
    		return;
    	case 8:
    		this.ownPassword = from.ownPassword;
    		return;
    	case 9:
    		this.owningX400SubsystemSettings = from.owningX400SubsystemSettings;
    		return;
    	case 10:
    		this.partnerPassword = from.partnerPassword;
    		return;
    	case 11:
    		this.poolAtSubmissions = from.poolAtSubmissions;
    		return;
    	case 12:
    		this.psap = from.psap;
    		return;
    	case 13:
    		this.ssap = from.ssap;
    		return;
    	case 14:
    		this.submitAtPool = from.submitAtPool;
    		return;
    	case 15:
    		this.timeBetweenConnectionAttempts = from.timeBetweenConnectionAttempts;
    		return;
    	case 16:
    		this.timeBetweenSubmissions = from.timeBetweenSubmissions;
    		return;
    	case 17:
    		this.tsap = from.tsap;
    		return;
    	default:
    		throw new java.lang.IllegalArgumentException();
    	}
    }
    
    public void pcCopyFields(Object obj, int[] fields){
    	MessageStoreP7 other = (MessageStoreP7) obj;
    	// Both instances must have the very same state manager. A mismatch throws
    	// IllegalArgumentException before any field is copied. Two unmanaged instances pass this
    	// test because both are null, then fail the next check with IllegalStateException.
    	if(other.pcStateManager != pcStateManager){
    		throw new java.lang.IllegalArgumentException();
    	}
    	if(pcStateManager == null){
    		throw new java.lang.IllegalStateException();
    	}
    	for(int i=0; i<fields.length; i++){
    		pcCopyField(other, fields[i]);
    	}
    }
    
    public java.lang.Object pcGetGenericContext(){
    	// With no state manager, these queries answer as for a transient object: no context, no
    	// object id, and false for deleted, dirty, new, persistent, transactional and serializing.
    	if(pcStateManager == null){
    		return null;
    	}
    	return pcStateManager.getGenericContext();
    }
    
    public java.lang.Object pcFetchObjectId(){
    	if(pcStateManager == null){
    		return null;
    	}
    	return pcStateManager.fetchObjectId();
    }
    
    public boolean pcIsDeleted(){
    	if(pcStateManager == null){
    		return false;
    	}
    	return pcStateManager.isDeleted();
    }
    
    public boolean pcIsDirty(){
    	if(pcStateManager == null){
    		return false;
    	}
    	org.apache.openjpa.enhance.StateManager sm = pcStateManager;
    	RedefinitionHelper.dirtyCheck(sm);
    	return sm.isDirty();
    }
    
    public boolean pcIsNew(){
    	if(pcStateManager == null){
    		return false;
    	}
    	return pcStateManager.isNew();
    }
    
    public boolean pcIsPersistent(){
    	if(pcStateManager == null){
    		return false;
    	}
    	return pcStateManager.isPersistent();
    }
    
    public boolean pcIsTransactional(){
    	if(pcStateManager == null){
    		return false;
    	}
    	return pcStateManager.isTransactional();
    }
    
    public boolean pcSerializing(){
    	if(pcStateManager == null){
    		return false;
    	}
    	return pcStateManager.serializing();
    }
    
    public void pcDirty(String fieldName){
    	// An unmanaged instance ignores the call, so a field can only be marked dirty once a state
    	// manager is attached.
    	if(pcStateManager == null){
    		return;
    	}
    	pcStateManager.dirty(fieldName);
    }
    
    public org.apache.openjpa.enhance.StateManager pcGetStateManager(){
    	return pcStateManager;
    }
    
    public java.lang.Object pcGetVersion(){
    	if(pcStateManager == null){
    		// When unmanaged, the raw field is boxed, so a detached instance still reports the
    		// version it carried. For example, jpaVersion 3 gives Integer 3.
    		return new Integer(jpaVersion);
    	}
    	return pcStateManager.getVersion();
    }
    
    public synchronized void pcReplaceStateManager(org.apache.openjpa.enhance.StateManager sm) throws java.lang.SecurityException{
    	// Synchronized so two threads attaching at once cannot both see null. An existing manager
    	// decides what replaces it, and its answer is stored.
    	if(pcStateManager != null){
    		pcStateManager = pcStateManager.replaceStateManager(sm);
    		return;
    	}
    	pcStateManager = sm;
    }
    
    public void pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier fs, java.lang.Object oid){
    	// Always throws InternalException. Ids flow only the other way, from a LongId into jpaId.
    	throw new org.apache.openjpa.util.InternalException();
    }
    
    public void pcCopyKeyFieldsToObjectId(Object obj){
    	throw new org.apache.openjpa.util.InternalException();
    }
    
    public void pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer fc, java.lang.Object oid){
    	org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId)oid;
    	// Passes the id to the field consumer at global index 1 plus the offset 0, which is the
    	// jpaId slot.
    	fc.storeLongField(1 + pcInheritedFieldCount, o.getId());
    }
    
    public void pcCopyKeyFieldsFromObjectId(Object obj){
    	org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId) obj;
    	// Writes jpaId directly instead of through pcSetjpaId, so no state manager is told of this
    	// change.
    	this.jpaId = o.getId();
    }
    
    public Object pcNewObjectIdInstance(Object obj){
    	// Builds an id from its string form. The argument must be a String, and the class cache is
    	// filled on first use through loadClass.
    	return new org.apache.openjpa.util.LongId(messageStoreP7Class == null ? messageStoreP7Class = loadClass("com.elronor.collaboration.transport.x400.MessageStoreP7") : messageStoreP7Class, (java.lang.String)obj);
    }
    
    public Object pcNewObjectIdInstance(){
    	// Wraps the current jpaId, read directly, in a LongId for this class. An instance with no
    	// assigned id gives a LongId of 0.
    	return new org.apache.openjpa.util.LongId(messageStoreP7Class == null ? messageStoreP7Class = loadClass("com.elronor.collaboration.transport.x400.MessageStoreP7") : messageStoreP7Class, this.jpaId);
    }
    
    private static final long pcGetjpaId(MessageStoreP7 instance) {
        // Unmanaged: a plain field read. Managed: accessingField lets the state manager load the
        // field first, and the current field value is returned afterwards.
        if(instance.pcStateManager == null){
    		return instance.jpaId;
    	}
    	int globalIndex = pcInheritedFieldCount + 1;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.jpaId;
    }
	
	private static final void pcSetjpaId(MessageStoreP7 instance, long value) {
    	if(instance.pcStateManager == null){
    		instance.jpaId = value;
    		return;
    	}
    	// Managed: the field is not assigned in this method. The old and new values go to the
    	// state manager, which stores the new value and tracks the change.
    	instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1, instance.jpaId, value, 0);
    }
	
	private static final int pcGetjpaVersion(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.jpaVersion;
    	}
    	int globalIndex = pcInheritedFieldCount + 2;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.jpaVersion;
    }
	
	private static final void pcSetjpaVersion(MessageStoreP7 instance, int value) {
    	if(instance.pcStateManager == null){
    		instance.jpaVersion = value;
    		// Also marks the version as initialised, matching case 2 of pcReplaceField, so
    		// pcIsDetached can see it later.
    		instance.pcVersionInit = true;
    		return;
    	}
    	instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.jpaVersion, value, 0);
    }
	
	protected static final boolean pcGetautoAlert(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.autoAlert;
    	}
    	// Global index 0, autoAlert, the first name in the alphabetical table.
    	int globalIndex = pcInheritedFieldCount + 0;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.autoAlert;
    }
	
	protected static final void pcSetautoAlert(MessageStoreP7 instance, boolean value) {
    	if(instance.pcStateManager == null){
    		instance.autoAlert = value;
    		return;
    	}
    	instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 0, instance.autoAlert, value, 0);
    }
	
	protected static final java.lang.String pcGetlocalTSAP(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.localTSAP;
    	}
    	int globalIndex = pcInheritedFieldCount + 3;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.localTSAP;
    }
	
	protected static final void pcSetlocalTSAP(MessageStoreP7 instance, java.lang.String value) {
    	if(instance.pcStateManager == null){
    		instance.localTSAP = value;
    		return;
    	}
    	// Index 3. Nothing here applies the P7 default, so passing null stores null.
    	instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.localTSAP, value, 0);
    }
	
	protected static final long pcGetmaxConnectionAttempts(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.maxConnectionAttempts;
    	}
    	int globalIndex = pcInheritedFieldCount + 4;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.maxConnectionAttempts;
    }
	
	protected static final void pcSetmaxConnectionAttempts(MessageStoreP7 instance, long value) {
    	if(instance.pcStateManager == null){
    		instance.maxConnectionAttempts = value;
    		return;
    	}
    	instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 4, instance.maxConnectionAttempts, value, 0);
    }
	
	protected static final long pcGetmaxInactivityTime(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.maxInactivityTime;
    	}
    	int globalIndex = pcInheritedFieldCount + 5;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.maxInactivityTime;
    }
	
	protected static final void pcSetmaxInactivityTime(MessageStoreP7 instance, long value) {
    	if(instance.pcStateManager == null){
    		instance.maxInactivityTime = value;
    		return;
    	}
    	instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 5, instance.maxInactivityTime, value, 0);
    }
	
	protected static final java.util.List pcGetmsp7Schedules(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.msp7Schedules;
    	}
    	// Index 6. Reading the lazily fetched schedule list through this helper lets the state
    	// manager load it before the list is returned.
    	int globalIndex = pcInheritedFieldCount + 6;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.msp7Schedules;
    }
	
	protected static final void pcSetmsp7Schedules(MessageStoreP7 instance, java.util.List value) {
    	if(instance.pcStateManager == null){
    		instance.msp7Schedules = value;
    		return;
    	}
    	// The list reference itself is handed over, so later changes made through the new list
    	// object are changes to this field's value.
    	instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 6, instance.msp7Schedules, value, 0);
    }
	
	protected static final com.elronor.collaboration.transport.x400.NetworkAddress pcGetnetworkAddress(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.networkAddress;
    	}
    	// Index 7. Used by equals, hashCode and copyInto, so each of them lets a managed instance
    	// load the lazy address first.
    	int globalIndex = pcInheritedFieldCount + 7;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.networkAddress;
    }
	
	protected static final void pcSetnetworkAddress(MessageStoreP7 instance, com.elronor.collaboration.transport.x400.NetworkAddress value) {
    	if(instance.pcStateManager == null){
    		instance.networkAddress = value;
    		return;
    	}
    	instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 7, instance.networkAddress, value, 0);
    }
	
	protected static final com.elronor.collaboration.UsernamePasswordCredentials pcGetownPassword(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.ownPassword;
    	}
    	int globalIndex = pcInheritedFieldCount + 8;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.ownPassword;
    }
	
	protected static final void pcSetownPassword(MessageStoreP7 instance, com.elronor.collaboration.UsernamePasswordCredentials value) {
    	if(instance.pcStateManager == null){
    		instance.ownPassword = value;
    		return;
    	}
    	instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 8, instance.ownPassword, value, 0);
    }
	
	protected static final com.elronor.collaboration.transport.x400.X400SubsystemSettings pcGetowningX400SubsystemSettings(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.owningX400SubsystemSettings;
    	}
    	// Index 9. The only helper for a field that copyInto, equals and hashCode all skip.
    	int globalIndex = pcInheritedFieldCount + 9;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.owningX400SubsystemSettings;
    }
	
	protected static final void pcSetowningX400SubsystemSettings(MessageStoreP7 instance, com.elronor.collaboration.transport.x400.X400SubsystemSettings value) {
    	if(instance.pcStateManager == null){
    		instance.owningX400SubsystemSettings = value;
    		return;
    	}
    	instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 9, instance.owningX400SubsystemSettings, value, 0);
    }
	
	protected static final com.elronor.collaboration.UsernamePasswordCredentials pcGetpartnerPassword(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.partnerPassword;
    	}
    	int globalIndex = pcInheritedFieldCount + 10;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.partnerPassword;
    }
	
	protected static final void pcSetpartnerPassword(MessageStoreP7 instance, com.elronor.collaboration.UsernamePasswordCredentials value) {
    	if(instance.pcStateManager == null){
    		instance.partnerPassword = value;
    		return;
    	}
    	instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 10, instance.partnerPassword, value, 0);
    }
	
	protected static final boolean pcGetpoolAtSubmissions(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.poolAtSubmissions;
    	}
    	int globalIndex = pcInheritedFieldCount + 11;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.poolAtSubmissions;
    }
	
	protected static final void pcSetpoolAtSubmissions(MessageStoreP7 instance, boolean value) {
    	if(instance.pcStateManager == null){
    		instance.poolAtSubmissions = value;
    		return;
    	}
    	instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 11, instance.poolAtSubmissions, value, 0);
    }
	
	protected static final java.lang.String pcGetpsap(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.psap;
    	}
    	int globalIndex = pcInheritedFieldCount + 12;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.psap;
    }
	
	protected static final void pcSetpsap(MessageStoreP7 instance, java.lang.String value) {
    	if(instance.pcStateManager == null){
    		instance.psap = value;
    		return;
    	}
    	instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 12, instance.psap, value, 0);
    }
	
	protected static final java.lang.String pcGetssap(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.ssap;
    	}
    	int globalIndex = pcInheritedFieldCount + 13;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.ssap;
    }
	
	protected static final void pcSetssap(MessageStoreP7 instance, java.lang.String value) {
    	if(instance.pcStateManager == null){
    		instance.ssap = value;
    		return;
    	}
    	instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 13, instance.ssap, value, 0);
    }
	
	protected static final boolean pcGetsubmitAtPool(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.submitAtPool;
    	}
    	int globalIndex = pcInheritedFieldCount + 14;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.submitAtPool;
    }
	
	protected static final void pcSetsubmitAtPool(MessageStoreP7 instance, boolean value) {
    	if(instance.pcStateManager == null){
    		instance.submitAtPool = value;
    		return;
    	}
    	instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 14, instance.submitAtPool, value, 0);
    }
	
	protected static final long pcGettimeBetweenConnectionAttempts(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.timeBetweenConnectionAttempts;
    	}
    	int globalIndex = pcInheritedFieldCount + 15;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.timeBetweenConnectionAttempts;
    }
	
	protected static final void pcSettimeBetweenConnectionAttempts(MessageStoreP7 instance, long value) {
    	if(instance.pcStateManager == null){
    		instance.timeBetweenConnectionAttempts = value;
    		return;
    	}
    	instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 15, instance.timeBetweenConnectionAttempts, value, 0);
    }
	
	protected static final long pcGettimeBetweenSubmissions(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.timeBetweenSubmissions;
    	}
    	int globalIndex = pcInheritedFieldCount + 16;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.timeBetweenSubmissions;
    }
	
	protected static final void pcSettimeBetweenSubmissions(MessageStoreP7 instance, long value) {
    	if(instance.pcStateManager == null){
    		instance.timeBetweenSubmissions = value;
    		return;
    	}
    	instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 16, instance.timeBetweenSubmissions, value, 0);
    }
	
	protected static final java.lang.String pcGettsap(MessageStoreP7 instance) {
        if(instance.pcStateManager == null){
    		return instance.tsap;
    	}
    	// Index 17, the last managed field. It must stay below pcGetManagedFieldCount.
    	int globalIndex = pcInheritedFieldCount + 17;
    	instance.pcStateManager.accessingField(globalIndex);
    	return instance.tsap;
    }
	
	protected static final void pcSettsap(MessageStoreP7 instance, java.lang.String value) {
    	if(instance.pcStateManager == null){
    		instance.tsap = value;
    		return;
    	}
    	instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 17, instance.tsap, value, 0);
    }

    public Boolean pcIsDetached(){
    	// Three-way answer. A state manager settles it as TRUE or FALSE. An unmanaged object gives
    	// TRUE when there is evidence it was persisted before, and null when nothing shows either
    	// way.
    	if(pcStateManager != null){
    		if(pcStateManager.isDetached()){
    			return Boolean.TRUE;
    		}
    		return Boolean.FALSE;
    	}
    	
    	// A detached-state object other than the DESERIALIZED marker means the instance left a
    	// persistence context.
    	if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED){
    		return Boolean.TRUE;
    	}
    	
    	// A non-zero version means the instance was loaded or stored at some point.
    	if(jpaVersion != 0){
    		return Boolean.TRUE;
    	}
    	
    	// Covers a version that was loaded or set even though its value is 0.
    	if(pcVersionInit){
    		return Boolean.TRUE;
    	}
    	
    	// For example, a fresh new MessageStoreP7() has no manager, no detached state, version 0
    	// and the flag false, so the answer is null.
    	return null;
    }
    
    // 0 because pcPCSuperclass is null, so every global field index equals the local index.
    private static int pcInheritedFieldCount = 0;
    
    // Kept in alphabetical order. A name's position here is its index in every switch, every pc
    // helper, pcFieldTypes, pcFieldFlags and the external stream.
    private static String[] pcFieldNames = {"autoAlert", "jpaId", "jpaVersion", "localTSAP", "maxConnectionAttempts", "maxInactivityTime", "msp7Schedules", "networkAddress", "ownPassword", "owningX400SubsystemSettings", "partnerPassword", "poolAtSubmissions", "psap", "ssap", "submitAtPool", "timeBetweenConnectionAttempts", "timeBetweenSubmissions", "tsap"};
    
    // The class caches are declared below, so they are read here through the class name.
    private static Class[] pcFieldTypes = new Class[]{Boolean.TYPE, Long.TYPE, Integer.TYPE, MessageStoreP7.stringClass == null ? MessageStoreP7.stringClass = loadClass("java.lang.String") : MessageStoreP7.stringClass, Long.TYPE, Long.TYPE, MessageStoreP7.listClass == null ? MessageStoreP7.listClass = loadClass("java.util.List") : MessageStoreP7.listClass, MessageStoreP7.networkAddressClass == null ? MessageStoreP7.networkAddressClass = loadClass("com.elronor.collaboration.transport.x400.NetworkAddress") : MessageStoreP7.networkAddressClass, MessageStoreP7.usernamePasswordCredentialsClass == null ? MessageStoreP7.usernamePasswordCredentialsClass = loadClass("com.elronor.collaboration.UsernamePasswordCredentials") : MessageStoreP7.usernamePasswordCredentialsClass, MessageStoreP7.x400SubsystemSettingsClass == null ? MessageStoreP7.x400SubsystemSettingsClass = loadClass("com.elronor.collaboration.transport.x400.X400SubsystemSettings") : MessageStoreP7.x400SubsystemSettingsClass, MessageStoreP7.usernamePasswordCredentialsClass == null ? MessageStoreP7.usernamePasswordCredentialsClass = loadClass("com.elronor.collaboration.UsernamePasswordCredentials") : MessageStoreP7.usernamePasswordCredentialsClass, Boolean.TYPE, MessageStoreP7.stringClass == null ? MessageStoreP7.stringClass = loadClass("java.lang.String") : MessageStoreP7.stringClass, MessageStoreP7.stringClass == null ? MessageStoreP7.stringClass = loadClass("java.lang.String") : MessageStoreP7.stringClass, Boolean.TYPE, Long.TYPE, Long.TYPE, MessageStoreP7.stringClass == null ? MessageStoreP7.stringClass = loadClass("java.lang.String") : MessageStoreP7.stringClass};
    
    // One entry per field, in the same order as pcFieldNames.
    private static byte[] pcFieldFlags = {26, 26, 21, 26, 26, 26, 5, 21, 21, 21, 21, 26, 26, 26, 26, 26, 26, 26};
    
    // Passed to PCRegistry as the persistent superclass, and null here.
    private static Class pcPCSuperclass = null;
    
    // Transient, so Java serialization skips it, and it is not among the 18 managed fields. It is
    // set when a version is replaced in or set while unmanaged.
    protected transient boolean pcVersionInit;
    
    // Null while the object is unmanaged. Each pc helper tests it first and falls back to direct
    // field access.
    protected transient org.apache.openjpa.enhance.StateManager pcStateManager;
    
    // These caches have no initializer on purpose. pcFieldTypes, declared earlier, fills some of
    // them during class initialisation, and an explicit = null here would run afterwards and reset
    // them.
    static Class stringClass;
    
    static Class listClass;
    
    static Class networkAddressClass;
    
    static Class usernamePasswordCredentialsClass;
    
    static Class x400SubsystemSettingsClass;
    
    // Filled lazily by the static block and pcNewObjectIdInstance.
    static Class messageStoreP7Class;
    
    static {
    	// Runs after the arrays above, in textual order, so it registers fully built tables. It
    	// passes a sample instance from the constructor, which OpenJPA can use through
    	// pcNewInstance.
    	PCRegistry.register(messageStoreP7Class == null ? messageStoreP7Class = loadClass("com.elronor.collaboration.transport.x400.MessageStoreP7") : messageStoreP7Class,
    			pcFieldNames,
    			pcFieldTypes,
    			pcFieldFlags,
    			pcPCSuperclass,
    			"MessageStoreP7",
    			new MessageStoreP7());
    }
    
    // Transient, so it travels through writeExternal and readExternal explicitly.
    private transient Object pcDetachedState;
    
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException{
    	// Must read in exactly the order writeExternal writes: unmanaged data, detached state,
    	// state manager, then the 18 fields alphabetically.
    	pcReadUnmanaged(in);
    	pcSetDetachedState(in.readObject());
    	// Goes through pcReplaceStateManager, so a null read from the stream leaves the object
    	// unmanaged.
    	pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
    	this.autoAlert = in.readBoolean();
    	this.jpaId = in.readLong();
    	this.jpaVersion = in.readInt();
    	this.localTSAP = (java.lang.String) in.readObject();
    	this.maxConnectionAttempts = in.readLong();
    	this.maxInactivityTime = in.readLong();
    	this.msp7Schedules = (java.util.List) in.readObject();
    	// Passes local index 6, the schedule list, to a state manager read from the stream. The
    	// step is skipped when none was read.
    	if(pcStateManager != null){
    		pcStateManager.proxyDetachedDeserialized(6);
    	}
    	this.networkAddress = (com.elronor.collaboration.transport.x400.NetworkAddress) in.readObject();
    	this.ownPassword = (com.elronor.collaboration.UsernamePasswordCredentials) in.readObject();
    	this.owningX400SubsystemSettings = (com.elronor.collaboration.transport.x400.X400SubsystemSettings) in.readObject();
    	this.partnerPassword = (com.elronor.collaboration.UsernamePasswordCredentials) in.readObject();
    	this.poolAtSubmissions = in.readBoolean();
    	this.psap = (java.lang.String) in.readObject();
    	this.ssap = (java.lang.String) in.readObject();
    	this.submitAtPool = in.readBoolean();
    	this.timeBetweenConnectionAttempts = in.readLong();
    	this.timeBetweenSubmissions = in.readLong();
    	this.tsap = (java.lang.String) in.readObject();
    }
    
    // Empty, so nothing precedes the detached state in the stream. An override in a subclass must
    // be mirrored by pcWriteUnmanaged.
    protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException{}
    
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException{
    	pcWriteUnmanaged(out);
    	// When a state manager exists and writeDetached returns true, nothing more is written by
    	// this method.
    	if(pcStateManager != null){
    		if(pcStateManager.writeDetached(out)){
    			return;
    		}
    	}else{
    		// Unmanaged: the detached state and a null state-manager placeholder are written,
    		// matching the two readObject calls at the start of readExternal.
    		out.writeObject(pcGetDetachedState());
    		out.writeObject(null);
    	}
    	// Fields are written raw, without access notifications, in the order readExternal expects.
    	// Changing the order on one side alone shifts every later value read.
    	out.writeBoolean(this.autoAlert);
    	out.writeLong(this.jpaId);
    	out.writeInt(this.jpaVersion);
    	out.writeObject(this.localTSAP);
    	out.writeLong(this.maxConnectionAttempts);
    	out.writeLong(this.maxInactivityTime);
    	out.writeObject(this.msp7Schedules);
    	out.writeObject(this.networkAddress);
    	out.writeObject(this.ownPassword);
    	out.writeObject(this.owningX400SubsystemSettings);
    	out.writeObject(this.partnerPassword);
    	out.writeBoolean(this.poolAtSubmissions);
    	out.writeObject(this.psap);
    	out.writeObject(this.ssap);
    	out.writeBoolean(this.submitAtPool);
    	out.writeLong(this.timeBetweenConnectionAttempts);
    	out.writeLong(this.timeBetweenSubmissions);
    	out.writeObject(this.tsap);
    }
    
    // Empty counterpart of pcReadUnmanaged.
    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException{}
    
    public Object pcGetDetachedState(){
    	return pcDetachedState;
    }
    
    public void pcSetDetachedState(Object obj){
    	// Stored as given. pcIsDetached reads it back and excludes the DESERIALIZED marker.
    	pcDetachedState = obj;
    }
}
