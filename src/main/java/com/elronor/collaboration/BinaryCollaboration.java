/*
 * Persists a collaboration made of one business protocol and two routing ids, a sender and a
 * receiver, as a JPA entity that also implements the OpenJPA PersistenceCapable contract directly.
 * Every public getter and setter, and the copy, equality and refresh methods, go through private
 * static pcGet/pcSet accessors. These read or write the field directly when no state manager is
 * attached, and otherwise route through the StateManager so lazy loading and change tracking work.
 * OpenJPA drives the object by field index: pcReplaceField, pcProvideField and pcCopyField share
 * one numbering, which must match the order of the static pcFieldNames and pcFieldTypes arrays
 * registered in the static block. readExternal reads a detached state and a state manager before
 * the five fields. With no manager attached, writeExternal writes those same slots and fields in
 * that order.
 */
package com.elronor.collaboration;

import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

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
import org.apache.openjpa.util.LongId;

/**
 * The <code>BinaryCollaboration</code> holds a single <code>BusinessProtocol</code>
 * and pair of <code>RoutingIds</code>. One <code>RoutingId</code> is the sender
 * and the second is the receiver.
 *
 */
@SuppressWarnings("PMD")
@Entity
@Table(name="BinaryCollaborations")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={ "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
    justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class BinaryCollaboration extends AbstractPersistableObject implements
        Copyable, Refreshable, PersistenceCapable, Externalizable {

    /** The field name used to support JavaBean binding to the business protocol type. */
    public static final String BUSINESS_PROTOCOL_TYPE = "businessProtocol.type";
    
	// Database key, managed field index 1; it is filled by @GeneratedValue or from a LongId in
	// pcCopyKeyFieldsFromObjectId, and it is not copied by copyInto.
	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;
	// Optimistic-lock version, field index 2; a non-zero value also makes pcIsDetached report true
	// when no state manager is attached.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;
   
    // Field index 4. Cascading PERSIST and REMOVE means persisting or removing this collaboration
    // does the same to its sender row; nullable=false requires a sender at flush time.
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(nullable=false, name="SenderRoutingOID")
    @Dependent
    private RoutingId sender;
    
    // Field index 3, mapped like sender but to its own join column, so sender and receiver are
    // stored as two separate RoutingId rows.
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(nullable=false, name="ReceiverRoutingOID")
    @Dependent
    private RoutingId receiver;
    
    // Field index 0; lazily fetched, so reads must go through pcGetbusinessProtocol to give the
    // state manager a chance to load it.
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(nullable=false, name="BusinessProtocolOID")
    @Dependent
    private BusinessProtocol businessProtocol;
    
	// Goes through pcGetjpaId rather than the field so a managed instance reports the access to
	// its state manager first.
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}
    /**
     * Copies this object.
     *
     * @return A copy of this object.
     */
    public Object copy() {
        // Starts from a fresh instance, so the copy's jpaId and jpaVersion stay 0 and it is not
        // attached to any state manager.
        Object theCopy = new BinaryCollaboration();
        this.copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copy this object into destination.
     *
     * @param destination The object to copy this object into.
     */
    public void copyInto(Object destination) {
        // A null destination is ignored silently; a destination of another class fails on the cast
        // below with ClassCastException.
        if(destination == null) {
            return;
        }
        BinaryCollaboration theCopy = (BinaryCollaboration)destination;

        // Each association is deep-copied through its own copy(); a null source field leaves the
        // destination's existing value untouched rather than clearing it.
        if(pcGetsender(this) != null) {
            pcSetsender(theCopy, (RoutingId)pcGetsender(this).copy());
        }
        if(pcGetreceiver(this) != null) {
            pcSetreceiver(theCopy, (RoutingId)pcGetreceiver(this).copy());
        }
        if(pcGetbusinessProtocol(this) != null) {
            pcSetbusinessProtocol(theCopy, (BusinessProtocol)pcGetbusinessProtocol(this).copy());
        }
    }

    /**
     * Refreshes all field members of this and deeply (recursively)
     * refreshes all fields that implement Refreshable.
     */
    public void refreshDeep() {
        // Refreshes this object first, then recurses into each non-null association, so child
        // state is refreshed after the parent's references are current.
        this.refresh();
        if(pcGetsender(this) != null) {
            pcGetsender(this).refreshDeep();
        }
        if(pcGetreceiver(this) != null) {
            pcGetreceiver(this).refreshDeep();
        }
        if(pcGetbusinessProtocol(this) != null) {
            pcGetbusinessProtocol(this).refreshDeep();
        }
    }

    public RoutingId getSender() {
		return pcGetsender(this);
	}

	public void setSender(RoutingId sender) {
		pcSetsender(this, sender);
	}

	public RoutingId getReceiver() {
		return pcGetreceiver(this);
	}

	public void setReceiver(RoutingId receiver) {
		pcSetreceiver(this, receiver);
	}

	public BusinessProtocol getBusinessProtocol() {
		return pcGetbusinessProtocol(this);
	}

	public void setBusinessProtocol(BusinessProtocol businessProtocol) {
		pcSetbusinessProtocol(this, businessProtocol);
	}

	/**
     * Test for equality.
     *
     * @param o The object to compare to this one.
     *
     * @return True if the objects are equal, false otherwise.
     */
    public boolean equals(Object o) {
        // Equality covers only the three associations, compared null-safely; jpaId and jpaVersion
        // are ignored, so a persisted row and its unsaved copy compare equal.
        if(this == o) return true;
        // instanceof admits subclasses, so a subclass instance can be equal to a plain
        // BinaryCollaboration with the same associations.
        if(!(o instanceof BinaryCollaboration)) return false;

        final BinaryCollaboration binaryCollaboration = (BinaryCollaboration) o;
        if(pcGetbusinessProtocol(this) != null ? !pcGetbusinessProtocol(this).equals(
                pcGetbusinessProtocol(binaryCollaboration)) : pcGetbusinessProtocol(binaryCollaboration) != null)
            return false;
        if(pcGetreceiver(this) != null ? !pcGetreceiver(this).equals(pcGetreceiver(binaryCollaboration)) : 
        	pcGetreceiver(binaryCollaboration) != null) return false;
        if(pcGetsender(this) != null ? !pcGetsender(this).equals(pcGetsender(binaryCollaboration)) :
        	pcGetsender(binaryCollaboration) != null) return false;
        return true;
    }

    /**
     * Returns the integer hash code for this object.
     *
     * @return The integer hash code for this object.
     */
    public int hashCode() {
        int result;
        // Combines the same three fields that equals compares, keeping hashCode consistent with
        // it. Example: sender hash 1, receiver 2, protocol 3 gives 1, then 29*1+2 = 31, then
        // 29*31+3 = 902.
        result = (pcGetsender(this) != null ? pcGetsender(this).hashCode() : 0);
        result = 29 * result + (pcGetreceiver(this) != null ? pcGetreceiver(this).hashCode() : 0);
        result = 29 * result + (pcGetbusinessProtocol(this) != null ? pcGetbusinessProtocol(this).hashCode() : 0);
        return result;
    }

    /**
     * Returns this object formatted as a human readable string.
     *
     * @return This object formatted as a human readable string.
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        // Missing associations print as NULL instead of throwing; note the output starts with a
        // space.
        String senderString = pcGetsender(this) == null ? "NULL" : pcGetsender(this).toString();
        String receiverString = pcGetreceiver(this) == null ? "NULL" : pcGetreceiver(this).toString();
      	String businessProtocolString = pcGetbusinessProtocol(this) == null ? "NULL" : pcGetbusinessProtocol(this).toString();
        s.append(" Sender(" + senderString + ") "
             + "Receiver(" + receiverString + ") "
             + "Business Protocol(" + businessProtocolString + ")");
        return(s.toString());
    }

    // ==================================================================
	// OpenJPA enhanced code
	// ==================================================================
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Turns the checked ClassNotFoundException into NoClassDefFoundError, so the static
	// initializer and the id factories can call it without declaring the exception.
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	// Resets all five managed fields to their Java defaults; pcNewInstance calls it when asked for
	// a cleared instance.
	protected void pcClearFields() {
		businessProtocol = null;
		jpaId = 0;
		jpaVersion = 0;
		receiver = null;
		sender = null;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean clear) {
		// Builds a new instance, optionally cleared, attaches the given manager and then loads
		// jpaId from the LongId oid; the oid must therefore be a LongId.
		BinaryCollaboration result = new BinaryCollaboration();
        if (clear) {
            result.pcClearFields();
        }

        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
	}

	// Same as the other factory but leaves jpaId untouched, for callers that supply the key later.
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		BinaryCollaboration result = new BinaryCollaboration();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;

	}

	// Five managed fields, matching the five entries of pcFieldNames and cases 0 to 4 in the index
	// switches.
	protected static int pcGetManagedFieldCount() {
		return 5;
	}

	public void pcReplaceField(int fieldIndex) {
		// Subtracting pcInheritedFieldCount turns a global index into this class's local one. With
		// the count at 0, index 3 maps to receiver; a negative result belongs to a superclass and
		// is rejected.
		int i = fieldIndex - pcInheritedFieldCount;
        if(i < 0) {
            throw new IllegalArgumentException();
        }

        switch (i) {
            case 0:
                this.businessProtocol = (BusinessProtocol)
                	this.pcStateManager.replaceObjectField(this, fieldIndex);
                return;
            case 1:
                this.jpaId = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 2:
				this.jpaVersion = pcStateManager.replaceIntField(this,
						fieldIndex);
				// Marks that a version was loaded, which pcIsDetached uses even when the loaded
				// version is 0.
				this.pcVersionInit = true;
				return;
			case 3:
				this.receiver = (RoutingId) pcStateManager.replaceObjectField(
						this, fieldIndex);
				return;
			case 4:
				this.sender = (RoutingId) pcStateManager.replaceObjectField(
						this, fieldIndex);
				return;
			default:
				throw new IllegalArgumentException();

		}

	}

	// Applies pcReplaceField to each index in the order given; any bad index stops the loop with
	// IllegalArgumentException, leaving earlier fields already replaced.
	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcReplaceField(fieldIndices[i]);

		}
	}

	public void pcProvideField(int fieldIndex) {
		// Uses the same index mapping as pcReplaceField; here each field value is handed to the
		// state manager instead of being overwritten.
		int i = fieldIndex - pcInheritedFieldCount;
        if(i < 0) {
            throw new IllegalArgumentException();
        }

        switch (i) {
            case 0:
                this.pcStateManager.providedObjectField(this,
                		fieldIndex, this.businessProtocol);
                return;
            case 1:
                this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
                return;
			case 2:
				this.pcStateManager.providedIntField(this, fieldIndex,
						this.jpaVersion);
				return;
			case 3:
				this.pcStateManager.providedObjectField(this, fieldIndex,
						this.receiver);
				return;
			case 4:
				this.pcStateManager.providedObjectField(this, fieldIndex,
						this.sender);
				return;
			default:
				throw new IllegalArgumentException();
		}

	}

	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++)
        {
            pcProvideField(fieldIndices[i]);
        }

	}

	// Copies one field by direct access from another instance, bypassing the accessors so the
	// state manager is not notified.
	protected void pcCopyField(BinaryCollaboration bc, int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
        if(i < 0) {
            throw new IllegalArgumentException();
        }

        switch (i) {
            case 0:
            	this.businessProtocol = bc.businessProtocol;
                return;
            case 1:
            	this.jpaId = bc.jpaId;
                return;
			case 2:
				this.jpaVersion = bc.jpaVersion;
				return;
			case 3:
				this.receiver = bc.receiver;
				return;
			case 4:
				this.sender = bc.sender;
				return;
			default:
				throw new IllegalArgumentException();

		}

	}

	public void pcCopyFields(Object fromObject, int[] fieldIndices) {
		BinaryCollaboration bc = (BinaryCollaboration) fromObject;
        // Both instances must share one state manager; two unmanaged instances pass this check but
        // then fail the null check below with IllegalStateException.
        if(bc.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }

        if(pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcCopyField(bc, fieldIndices[i]);
        }

	}

	// Each state query below answers a neutral default (null or false) for an unmanaged instance
	// and otherwise delegates to the state manager.
	public Object pcGetGenericContext() 
	{
		if (pcStateManager == null)
        {
            return null;
        }
        return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() 
	{
		if (pcStateManager == null)
        {
            return null;
        }
        return pcStateManager.fetchObjectId();

	}

	public boolean pcIsDeleted() 
	{
		if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() 
	{
		if (pcStateManager == null)
        {
            return false;
        }
        StateManager sm = pcStateManager;
        
        // Runs OpenJPA's dirty check on the manager before its dirty flag is read.
        RedefinitionHelper.dirtyCheck(sm);

            return sm.isDirty();
	}

	public boolean pcIsNew() 
	{
		if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() 
	{
		if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() 
	{
		if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() 
	{
		if (pcStateManager == null)
        {
            return false;
        }
        return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) 
	{
		if (pcStateManager == null) 
		{
			return;
        }
		pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() 
	{
		return pcStateManager;
	}

	// Without a manager the local jpaVersion is boxed; with one, the manager's version object is
	// returned and may differ from the field.
	public Object pcGetVersion() 
	{
		if (pcStateManager == null)
        {
            return new Integer(jpaVersion);
        }

            return pcStateManager.getVersion();
	}

	// Synchronized so two threads cannot swap managers at once. An existing manager decides its
	// own successor through replaceStateManager; only an unmanaged instance takes sm directly.
	public synchronized void pcReplaceStateManager(StateManager sm)
			throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
		} else {
			this.pcStateManager = sm;
		}

	}

	// Set when a version value is assigned through pcReplaceField or pcSetjpaVersion; transient,
	// so it is not carried by default serialization.
	protected transient boolean pcVersionInit;

	// Null while the instance is unmanaged; every pcGet/pcSet accessor branches on it.
	protected transient StateManager pcStateManager;

	// Copying key fields into an id object is not supported here; both overloads always throw
	// InternalException.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
		throw new org.apache.openjpa.util.InternalException();
		
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new org.apache.openjpa.util.InternalException();
		
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
		LongId id = (LongId) oid;

        // Index pcInheritedFieldCount + 1 is the jpaId slot, so the consumer receives the LongId
        // value as the key field.
        fc.storeLongField(pcInheritedFieldCount + 1, id.getId());
		
	}

	// Writes the key straight into the field without notifying any state manager.
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		this.jpaId = ((LongId)oid).getId();
		
	}

	public Object pcNewObjectIdInstance(Object oid) {
		// Lazily caches the Class object in binaryCollaborationClass on first use; the oid
		// argument must be a String, since it is cast before LongId parses it.
		return new LongId((binaryCollaborationClass != null) ? binaryCollaborationClass
                : (binaryCollaborationClass = classForName(
                    "com.elronor.collaboration.BinaryCollaboration")), (String) oid);
	}

	public Object pcNewObjectIdInstance() {
		// Builds the object id from the current in-memory jpaId, read directly rather than through
		// pcGetjpaId.
		return new LongId((binaryCollaborationClass != null) ? binaryCollaborationClass
                : (binaryCollaborationClass = classForName(
                    "com.elronor.collaboration.BinaryCollaboration")), this.jpaId);
	}

	private static final BusinessProtocol pcGetbusinessProtocol(BinaryCollaboration inst)
	{
	    if (inst.pcStateManager == null)
        {
            return inst.businessProtocol;
        }

        int field = pcInheritedFieldCount + 0;
        // Tells the manager which field is being read so a lazily fetched association can be
        // loaded before it is returned.
        inst.pcStateManager.accessingField(field);
        return inst.businessProtocol;
	}

	private static final void pcSetbusinessProtocol(BinaryCollaboration inst, BusinessProtocol val)
	{
		if (inst.pcStateManager == null)
        {
            inst.businessProtocol = val;
            return;
        }
        // The field is not assigned here; the manager receives the old and new values and stores
        // the new one back through pcReplaceField.
        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 0, inst.businessProtocol, val, 0);
	}

	
	private static final long pcGetjpaId(BinaryCollaboration inst)
	{
	    if (inst.pcStateManager == null)
        {
            return inst.jpaId;
        }

        int field = pcInheritedFieldCount + 1;
        inst.pcStateManager.accessingField(field);
        return inst.jpaId;
	}

	private static final void pcSetjpaId(BinaryCollaboration inst, long val)
	{
		if (inst.pcStateManager == null)
        {
            inst.jpaId = val;
            return;
        }
        inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 1, inst.jpaId, val, 0);
	}

	private static final int pcGetjpaVersion(BinaryCollaboration inst)
	{
	    if (inst.pcStateManager == null)
        {
            return inst.jpaVersion;
        }

        int field = pcInheritedFieldCount + 2;
        inst.pcStateManager.accessingField(field);
        return inst.jpaVersion;
	}

	private static final void pcSetjpaVersion(BinaryCollaboration inst, int val)
	{
		if (inst.pcStateManager == null)
        {
            inst.jpaVersion = val;
            // Unmanaged version writes also set pcVersionInit, matching what pcReplaceField does
            // for managed ones.
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 2, inst.jpaVersion, val, 0);
	}

	private static final RoutingId pcGetreceiver(BinaryCollaboration inst)
	{
	    if (inst.pcStateManager == null)
        {
            return inst.receiver;
        }

        int field = pcInheritedFieldCount + 3;
        inst.pcStateManager.accessingField(field);
        return inst.receiver;
	}

	private static final void pcSetreceiver(BinaryCollaboration inst, RoutingId val)
	{
		if (inst.pcStateManager == null)
        {
            inst.receiver = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 3, inst.receiver, val, 0);
	}

	private static final RoutingId pcGetsender(BinaryCollaboration inst)
	{
	    if (inst.pcStateManager == null)
        {
            return inst.sender;
        }

        int field = pcInheritedFieldCount + 4;
        inst.pcStateManager.accessingField(field);
        return inst.sender;
	}

	private static final void pcSetsender(BinaryCollaboration inst, RoutingId val)
	{
		if (inst.pcStateManager == null)
        {
            inst.sender = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 4, inst.sender, val, 0);
	}

	// Returns a three-way answer. A manager gives a definite TRUE or FALSE; without one, a
	// non-DESERIALIZED detached state, a non-zero version or a previously set version gives TRUE;
	// otherwise null means the state cannot be told.
	public Boolean pcIsDetached() {
		if (pcStateManager != null)
		{
		    if (pcStateManager.isDetached())
		    {
		        return Boolean.TRUE;
		    }
		    return Boolean.FALSE;
		}

        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
       
        if (jpaVersion != 0)
        {
            return Boolean.TRUE;
        } 
        if (pcVersionInit) 
        {
            return Boolean.TRUE;
        }
    
        return null;
	}

	public Object pcGetDetachedState() 
	{
		return pcDetachedState;   
	}

	// Holds whatever detached-state object OpenJPA or readExternal supplies; it is transient and
	// is written explicitly by writeExternal.
	public void pcSetDetachedState(Object state) 
	{
		pcDetachedState = state;
	}
	
	//========================================
	// static fields and methods
	//========================================

	
	private static int pcInheritedFieldCount = 0;

	// The order here, then pcFieldTypes and pcFieldFlags, defines the field indices used by every
	// switch in this class; renaming or reordering one without the others breaks the mapping.
	private static String[] pcFieldNames = { "businessProtocol", "jpaId",
			"jpaVersion", "receiver", "sender" };

	private static Class[] pcFieldTypes = {
			BusinessProtocol.class, Long.TYPE, Integer.TYPE, RoutingId.class,
			RoutingId.class, };

	// Per-field flag values passed to OpenJPA at registration, one per entry of pcFieldNames.
	private static byte[] pcFieldFlags = { 21, 26, 21, 21, 21, };

	private static Class pcPCSuperclass = null;

	// This class and routingIdClass are not referenced in the code shown; binaryCollaborationClass
	// is the lazily filled cache used by the id factories.
	static Class businessProtocolClass;

	static Class routingIdClass;

	static Class binaryCollaborationClass;

	// Transient so default serialization skips it; the Externalizable methods carry it instead.
	private transient Object pcDetachedState;

	static {
		// Registers the field metadata and a prototype instance with OpenJPA's PCRegistry when the
		// class is loaded; the prototype serves as the receiver for the pcNewInstance factory
		// calls.
		PCRegistry.register((binaryCollaborationClass != null) ? binaryCollaborationClass
                : (binaryCollaborationClass = classForName(
                    "com.elronor.collaboration.BinaryCollaboration")), pcFieldNames,
				pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"BinaryCollaboration", new BinaryCollaboration());
	}
	// =================================================================================================
	// unmanaged methods
	// =================================================================================================
	protected void pcReadUnmanaged(ObjectInput in) 
	    throws IOException, ClassNotFoundException
    	{
	}

	// No unmanaged state exists, so these hooks read and write nothing, but they keep their place
	// at the head of the stream.
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
	    {
	}
	// =================================================================================================
	// Externalizable implementation
	// =================================================================================================
	public void readExternal(ObjectInput in) throws IOException,
	    ClassNotFoundException{
		// Reads in a fixed order: unmanaged state, detached state, state manager, then
		// businessProtocol, jpaId, jpaVersion, receiver, sender. Any change must be mirrored in
		// writeExternal.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());	

        // Goes through pcReplaceStateManager, so a manager already attached to this instance
        // chooses the result.
        pcReplaceStateManager((StateManager) in.readObject());
		
		// Fields are set directly, without notifying any state manager.
		this.businessProtocol = (BusinessProtocol) in.readObject();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.receiver = (RoutingId) in.readObject();
		this.sender = (RoutingId) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		// With a manager attached, writeDetached may write the whole object itself; when it
		// returns true, the field writes below are skipped.
		if(pcStateManager != null) {
			if (pcStateManager.writeDetached(out))
				return;
		} else {
			// The unmanaged path writes the detached state and a null manager slot, which
			// readExternal reads back in the same order.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);	
		
		}		
		// The field order matches readExternal: object, long, int, object, object.
		out.writeObject(businessProtocol);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(receiver);
		out.writeObject(sender);
		
	}
}
