/*
 * Maps one integration delivery row to a JPA entity that ties an owning party to a business
 * protocol, with an optional dependent criteria row, an enabled flag and a sequence number. Public
 * accessors go through private static pc-prefixed readers and writers. These touch the raw field
 * when no StateManager is attached, and otherwise report each read or write to it by managed field
 * index. The indices run from 0 (businessProtocol) to 6 (sequence) in the order of pcFieldNames,
 * which the static block registers with PCRegistry, and the switch methods and key-field copiers
 * depend on that order. copy and copyInto build a duplicate that shares the party and protocol but
 * holds its own criteria copy.
 */
package com.elronor.collaboration.transport;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.LongId;

/**
 * <p>
 * The IntegrationDelivery represents a delivery destination for Integration.
 * It links a <code>LocalParty</code> and a <code>BusinessProtocol</code>,
 * optionally with <code>IntegrationDeliveryCriteria</code>.
 * </p>
 */
@Entity @Table(name="IntegrationDeliveries") @DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class IntegrationDelivery extends AbstractPersistableObject implements Copyable, PersistenceCapable,
        Externalizable {

    // Primary key, managed index 3; pcNewObjectIdInstance wraps it in a LongId and
    // pcCopyKeyFieldsFromObjectId sets it back from one.
    @Id
    @GeneratedValue
    @Column(name="OID")
    public long jpaId;

    // Optimistic-lock version, managed index 4; with no state manager, a nonzero value makes
    // pcIsDetached answer TRUE.
    @Version
    @Column(name="JdoVersion")
    public int jpaVersion;

    // Starts true for instances made with new, but pcClearFields sets it to false, so a cleared
    // instance from pcNewInstance is disabled until the state manager fills the field.
    @Column(name="Enabled")
    public boolean enabled = true;
    
    // Cascades only persist, so removing this delivery leaves the party row in place.
    @ManyToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="PartyOID")
    public LocalParty owningParty = null;
    
    // Also persist-only; setBusinessProtocol keeps the protocol side informed through
    // addIntegrationDelivery.
    @ManyToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="BusinessProtocolOID")
    public BusinessProtocol businessProtocol = null;
    
    // Persist and remove both cascade and the field is @Dependent, so the criteria row follows
    // this delivery's lifecycle; setEnabled also pushes the flag down to it.
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch=FetchType.LAZY)
    @JoinColumn(name = "DeliveryCriteriaOID", nullable = true)
    @Dependent
    public IntegrationDeliveryCriteria criteria = null;

    // No getter or setter wraps this field; reading or writing any of these public fields directly
    // skips the state-manager notification that the pc accessors give.
    @Column(name="Sequence")
    public int sequence;
    
    // The party is assigned as a plain field because no state manager exists yet;
    // setBusinessProtocol then registers this delivery with bp, so a null bp throws
    // NullPointerException.
    public IntegrationDelivery(LocalParty owningParty, BusinessProtocol bp) {
        this.owningParty = owningParty;
        setBusinessProtocol(bp);
    }
	
    // Used by copy, by both pcNewInstance methods, by the PCRegistry prototype and by
    // Externalizable deserialization, all of which need an argument-free instance.
    public IntegrationDelivery() { }

    // Reading through pcGetjpaId lets an attached state manager see the access to index 3 before
    // the value is returned.
    public long getJpaId() {
        return pcGetjpaId(this);
    }
	
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

    public BusinessProtocol getBusinessProtocol() {
        return pcGetbusinessProtocol(this);
    }

    // The field is written first and the protocol is told second; with a null bp the field becomes
    // null and then the call to addIntegrationDelivery throws NullPointerException.
    public void setBusinessProtocol(BusinessProtocol bp) {
        pcSetbusinessProtocol(this, bp);
        bp.addIntegrationDelivery(this);
    }

    public LocalParty getOwningParty() {
        return pcGetowningParty(this);
    }

    // Unlike setBusinessProtocol, this does not call back into the party, so the party side is not
    // updated here.
    public void setOwningParty(LocalParty party) {
        pcSetowningParty(this, party);
    }

    public IntegrationDeliveryCriteria getCriteria() {
        return pcGetcriteria(this);
    }

    public void setCriteria(IntegrationDeliveryCriteria crit) {
        pcSetcriteria(this, crit);
    }

    /**
     * Always returns true.
     *
     * @return true
     */
    public boolean removeBusinessProtocol() {
        return true;
    }
    
    /**
     * Returns true if this integration delivery is enabled.
     *
     * @return The state of this integration delivery.
     */
    public boolean isEnabled() {
    	return pcGetenabled(this);
    }

    /**
     * Sets the enabled state of this integration delivery and of its criteria, if any.
     *
     * @param enabled boolean
     */
    public void setEnabled(boolean enabled) {
    	// With no criteria only this delivery's flag changes; otherwise the criteria gets the same
    	// value, e.g. setEnabled(false) disables both.
    	pcSetenabled(this, enabled);
    	if (pcGetcriteria(this) != null)
    		pcGetcriteria(this).setEnabled(enabled);
    }
    
    /**
     * Populates fields of a copy IntegrationDelivery object (parameter theObject)
     * using the internal state of this object.
     *
     * @param theObject The object in which to copy into
     */
    @Override
    public void copyInto(Object theObject) {

        // A null target is ignored silently; a target that is not an IntegrationDelivery fails
        // with ClassCastException on the cast below.
        if (theObject == null) {
            return;
        }

        IntegrationDelivery theCopy = (IntegrationDelivery) theObject;

        // Copy the easy stuff
        pcSetenabled(theCopy, true);		//when copied, get def enablement
        // The copy shares the same party and protocol objects. Because they are written with the
        // pc writers rather than setBusinessProtocol, addIntegrationDelivery is not called for the
        // copy, and jpaId, jpaVersion and sequence keep whatever the target already held.
        pcSetowningParty(theCopy, pcGetowningParty(this));
        pcSetbusinessProtocol(theCopy, pcGetbusinessProtocol(this));
        // The criteria is duplicated rather than shared because removal cascades to it; one shared
        // instance would go away with either owner.
        if (pcGetcriteria(this) != null)
        	pcSetcriteria(theCopy, (IntegrationDeliveryCriteria) pcGetcriteria(this).copy());
    }

    /**
     * Creates a new IntegrationDelivery and copies the state of this object into it.
     *
     * @return A copy of this object.
     */
    @Override
    public Object copy() {
        // The no-arg constructor leaves no state manager attached, so copyInto writes the copy's
        // raw fields directly.
        Object theCopy = new IntegrationDelivery();
        copyInto(theCopy);
        return theCopy;
    }
    
    //enhanced fields
    private static Class pcPCSuperclass = null;
    
    // Zero because pcPCSuperclass is null; every index sum adds it, so a managed index equals the
    // field's position in pcFieldNames.
    private static int pcInheritedFieldCount = 0;
    
    // Names sorted alphabetically; a name's position is its managed index, shared with
    // pcFieldTypes, pcFieldFlags and every switch below.
    private static String[] pcFieldNames = new String[] { 
        "businessProtocol", 
        "criteria", 
        "enabled", 
        "jpaId", 
        "jpaVersion", 
        "owningParty", 
        "sequence" 
    };
    
    // Parallel to pcFieldNames; entries 0, 1 and 5 are reassigned in the static block from the
    // loaded classes.
    private static Class[] pcFieldTypes = new Class[] { 
        BusinessProtocol.class, 
        IntegrationDeliveryCriteria.class, 
        Boolean.TYPE, 
        Long.TYPE, 
        Integer.TYPE, 
        LocalParty.class, 
        Integer.TYPE 
    }; 
    
    // One flag byte per managed field, in pcFieldNames order, handed unchanged to
    // PCRegistry.register.
    private static byte[] pcFieldFlags = new byte[] { 
        21, 5, 26, 26, 21, 21, 26
    };
    
    static { 
        // The Class caches are declared without initializers at the end of the class, so what this
        // block assigns stays; adding "= null" to them would wipe these values, since static
        // initializers run in textual order.
        if ( IntegrationDelivery.businessProtocolClass == null )
            businessProtocolClass = pcFieldTypes[0] = classForName(
                "com.elronor.collaboration.BusinessProtocol" );
        if ( IntegrationDelivery.integrationDeliveryCriteriaClass == null )
            integrationDeliveryCriteriaClass = pcFieldTypes[1] = classForName( 
                "com.elronor.collaboration.transport.IntegrationDeliveryCriteria" );
        if ( IntegrationDelivery.localPartyClass == null )
            localPartyClass = pcFieldTypes[5] = classForName(
                "com.elronor.collaboration.LocalParty" );
        // Registration hands over the metadata arrays, the alias "IntegrationDelivery" and a
        // prototype built during class initialization, which pcNewInstance-style factories can
        // copy from.
        PCRegistry.register( IntegrationDelivery.integrationDeliveryClass != null ? IntegrationDelivery.integrationDeliveryClass : (integrationDeliveryClass = classForName( 
                "com.elronor.collaboration.transport.IntegrationDelivery" )), 
            pcFieldNames, 
            pcFieldTypes, 
            pcFieldFlags, 
            pcPCSuperclass,
            "IntegrationDelivery", 
            new IntegrationDelivery() ); 
    }
    
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    
    // A missing class becomes NoClassDefFoundError, an unchecked Error, so failure inside the
    // static block aborts class initialization instead of needing a checked handler.
    static Class classForName( String className ) { 
        try { 
            return Class.forName( className ); 
        } 
        catch ( ClassNotFoundException e ) { 
            throw new NoClassDefFoundError( e.getMessage() ); 
        } 
    }
    
    // Resets every managed field to its Java default, including enabled, which overrides the field
    // initializer's true.
    protected void pcClearFields() { 
        businessProtocol = null;
        criteria = null;
        enabled = false;
        jpaId = 0; 
        jpaVersion = 0;
        owningParty = null;
        sequence = 0;
    } 
    
    // The oid must be a LongId, because pcCopyKeyFieldsFromObjectId casts it; its id becomes jpaId
    // after the optional clear, so the key survives clearing.
    public PersistenceCapable pcNewInstance( StateManager objSM, Object oid, boolean clear ) { 
        IntegrationDelivery o = new IntegrationDelivery(); 
        if ( clear ) { 
            o.pcClearFields(); 
        } 
        o.pcStateManager = objSM; 
        o.pcCopyKeyFieldsFromObjectId( oid ); 
        return o; 
    } 
    
    // Without an oid the key stays at its initial value, 0 when cleared.
    public PersistenceCapable pcNewInstance( StateManager objSM, boolean clear ) { 
        IntegrationDelivery o = new IntegrationDelivery(); 
        if ( clear ) { 
            o.pcClearFields(); 
        } 
        o.pcStateManager = objSM; 
        return o; 
    } 
    
    // Seven matches the length of the three metadata arrays and the switch cases 0 to 6.
    protected static int pcGetManagedFieldCount() { 
        return 7; 
    } 
    
    // The state manager supplies the value for an absolute index; subtracting the inherited count
    // gives the local case. Anything negative or above 6 throws IllegalArgumentException, e.g.
    // index 4 loads jpaVersion.
    public void pcReplaceField( int index ) { 
        index -= pcInheritedFieldCount; 
        if ( index < 0 ) 
            throw new IllegalArgumentException(); 
        switch ( index ) { 
            case 0: this.businessProtocol = (BusinessProtocol) pcStateManager.replaceObjectField( this, index + pcInheritedFieldCount ); return; 
            case 1: this.criteria = (IntegrationDeliveryCriteria) pcStateManager.replaceObjectField( this, index + pcInheritedFieldCount ); return; 
            case 2: this.enabled = pcStateManager.replaceBooleanField( this, index + pcInheritedFieldCount ); return; 
            case 3: this.jpaId = pcStateManager.replaceLongField( this, index + pcInheritedFieldCount ); return; 
            // Marking the version as initialized lets pcIsDetached answer TRUE even when the
            // loaded version is 0.
            case 4: this.jpaVersion = pcStateManager.replaceIntField( this, index + pcInheritedFieldCount ); this.pcVersionInit = true; return; 
            case 5: this.owningParty = (LocalParty) pcStateManager.replaceObjectField( this, index + pcInheritedFieldCount ); return; 
            case 6: this.sequence = pcStateManager.replaceIntField( this, index + pcInheritedFieldCount ); return; 
        } 
        throw new IllegalArgumentException();
    } 
    
    // Each index is handled in turn; if one is invalid, the fields before it have already been
    // replaced.
    public void pcReplaceFields( int[] indices ) { 
        for ( int i = 0; i < indices.length; i++ ) {
            pcReplaceField( indices[i] ); 
        }
    } 
    
    // The reverse of pcReplaceField: the current raw value is handed to the state manager under
    // the original absolute index.
    public void pcProvideField( int index ) { 
        int o = index - pcInheritedFieldCount; 
        if ( o < 0 ) 
            throw new IllegalArgumentException(); 
        switch ( o ) { 
            case 0: pcStateManager.providedObjectField( this, index, this.businessProtocol ); return; 
            case 1: pcStateManager.providedObjectField( this, index, this.criteria ); return; 
            case 2: pcStateManager.providedBooleanField( this, index, this.enabled ); return; 
            case 3: pcStateManager.providedLongField( this, index, this.jpaId ); return; 
            case 4: pcStateManager.providedIntField( this, index, this.jpaVersion ); return; 
            case 5: pcStateManager.providedObjectField( this, index, this.owningParty ); return; 
            case 6: pcStateManager.providedIntField( this, index, this.sequence ); return; 
        } 
        throw new IllegalArgumentException();
    } 
    
    public void pcProvideFields( int[] fieldIndices ) { 
        for ( int i = 0; i < fieldIndices.length; i++ ) {
            pcProvideField( fieldIndices[i] ); 
        }
    } 
    
    // Plain field copy with no notification; pcCopyFields guards the conditions before calling it.
    protected void pcCopyField( IntegrationDelivery that, int index ) { 
        int o = index - pcInheritedFieldCount; 
        if ( o < 0 ) 
            throw new IllegalArgumentException(); 
        switch ( o ) { 
            case 0: this.businessProtocol = that.businessProtocol; return; 
            case 1: this.criteria = that.criteria; return; 
            case 2: this.enabled = that.enabled; return; 
            case 3: this.jpaId = that.jpaId; return; 
            case 4: this.jpaVersion = that.jpaVersion; return; 
            case 5: this.owningParty = that.owningParty; return; 
            case 6: this.sequence = that.sequence; return; 
        } 
        throw new IllegalArgumentException();
    } 
    
    // Both instances must share one state manager: different managers throw
    // IllegalArgumentException, and both null throws IllegalStateException.
    public void pcCopyFields( Object fromObject, int[] fields ) { 
        IntegrationDelivery that = (IntegrationDelivery) fromObject; 
        if ( that.pcStateManager != this.pcStateManager ) 
            throw new IllegalArgumentException(); 
        if ( this.pcStateManager == null )
            throw new IllegalStateException();
        for ( int i = 0; i < fields.length; i++ ) {
            this.pcCopyField( that, fields[i] );
        }
    } 
    
    public Object pcGetGenericContext() { 
        if (this.pcStateManager == null) 
            return null; 
        return this.pcStateManager.getGenericContext();
    } 
    
    @Override
    public Object pcFetchObjectId() {
        // Like the status queries below, an instance with no state manager gets a fixed answer
        // here instead of asking a manager.
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.fetchObjectId();
    }
    
    @Override
    public boolean pcIsDeleted() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isDeleted();
    }
    
    public boolean pcIsDirty() {
        if (this.pcStateManager == null)
            return false;
        StateManager sm = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }
    
    public boolean pcIsNew() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isNew();
    }
    
    public boolean pcIsPersistent() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isPersistent();
    }
    
    public boolean pcIsTransactional() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isTransactional();
    }
    
    public boolean pcSerializing() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.serializing();
    }
    
    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }
    
    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }
    
    // With no manager the raw version is boxed, e.g. 3 yields Integer 3; otherwise the manager's
    // version object is returned.
    public Object pcGetVersion() {
        if (this.pcStateManager == null)
            return new Integer(this.jpaVersion);
        return this.pcStateManager.getVersion();
    }
    
    /** Replaces a StateManager appropriate for this PersistenceCapable */ 
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        // An existing manager decides what becomes current through replaceStateManager; the method
        // is synchronized so concurrent replacements on one instance run one at a time.
        if ( pcStateManager != null ) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        }
        else {
            pcStateManager = sm;
        }
    }
    
    // Both copies from fields into an object id throw InternalException, so keys only flow from an
    // id into the fields.
    public void pcCopyKeyFieldsToObjectId( FieldSupplier supplier, Object oid ) { 
        throw new org.apache.openjpa.util.InternalException(); 
    }

    public void pcCopyKeyFieldsToObjectId( Object oid ) { 
        throw new org.apache.openjpa.util.InternalException(); 
    }
    
    /** Copy field data from the LongId to the field(s). */
    public void pcCopyKeyFieldsFromObjectId( FieldConsumer consumer, Object oid ) { 
        LongId o = (LongId) oid;
        // Local index 3 is jpaId, so the consumer receives the LongId's value for that field.
        consumer.storeLongField( 3 + pcInheritedFieldCount, o.getId() );
    } 
    
    public void pcCopyKeyFieldsFromObjectId( Object oid ) { 
        LongId o = (LongId) oid;
        this.jpaId = o.getId();
    } 
    
    // The oid must be a String, or the cast throws ClassCastException.
    public Object pcNewObjectIdInstance(Object oid) { 
        return new LongId( integrationDeliveryClass != null ? integrationDeliveryClass : (integrationDeliveryClass = classForName( 
            "com.elronor.collaboration.transport.IntegrationDelivery" )), (String) oid ); 
    }
    
    // Built from the current jpaId, so an instance whose key was never set yields an id of 0.
    public Object pcNewObjectIdInstance() { 
        return new LongId( integrationDeliveryClass != null ? integrationDeliveryClass : (integrationDeliveryClass = classForName( 
            "com.elronor.collaboration.transport.IntegrationDelivery" )), this.jpaId ); 
    } 
    
    /* Field accessors that notify the state manager, if any, of reads and writes. */
    private static final BusinessProtocol pcGetbusinessProtocol( IntegrationDelivery that ) {
        // Without a manager the raw field is returned; with one, accessingField runs first so the
        // manager can act before the value is read.
        if ( that.pcStateManager == null )
            return that.businessProtocol; 
        int i = pcInheritedFieldCount + 0;
        that.pcStateManager.accessingField( i );
        return that.businessProtocol; 
    } 
    
    private static final void pcSetbusinessProtocol( IntegrationDelivery that, BusinessProtocol value ) {
        if ( that.pcStateManager == null )
        {
            that.businessProtocol = value;
            return;
        }
        // The field is not assigned here; the new value reaches it only through the state manager,
        // which receives the old value, the new value and the index.
        that.pcStateManager.settingObjectField( that, pcInheritedFieldCount + 0, that.businessProtocol, value, 0 );
    } 

    private static final IntegrationDeliveryCriteria pcGetcriteria( IntegrationDelivery that ) {
        if ( that.pcStateManager == null )
            return that.criteria; 
        int i = pcInheritedFieldCount + 1;
        that.pcStateManager.accessingField( i );
        return that.criteria; 
    } 
    
    private static final void pcSetcriteria( IntegrationDelivery that, IntegrationDeliveryCriteria value ) {
        if ( that.pcStateManager == null )
        {
            that.criteria = value;
            return;
        }
        that.pcStateManager.settingObjectField( that, pcInheritedFieldCount + 1, that.criteria, value, 0 );
    } 
    
    private static final boolean pcGetenabled( IntegrationDelivery that ) {
        if ( that.pcStateManager == null )
            return that.enabled; 
        int i = pcInheritedFieldCount + 2;
        that.pcStateManager.accessingField( i );
        return that.enabled; 
    } 
    
    private static final void pcSetenabled( IntegrationDelivery that, boolean value ) {
        if ( that.pcStateManager == null )
        {
            that.enabled = value;
            return;
        }
        that.pcStateManager.settingBooleanField( that, pcInheritedFieldCount + 2, that.enabled, value, 0 );
    } 
    
    private static final long pcGetjpaId( IntegrationDelivery that ) {
        if ( that.pcStateManager == null )
            return that.jpaId; 
        int i = pcInheritedFieldCount + 3;
        that.pcStateManager.accessingField( i );
        return that.jpaId; 
    } 
    
    private static final void pcSetjpaId( IntegrationDelivery that, long value ) {
        if ( that.pcStateManager == null )
        {
            that.jpaId = value;
            return;
        }
        that.pcStateManager.settingLongField( that, pcInheritedFieldCount + 3, that.jpaId, value, 0 );
    } 
    
    private static final int pcGetjpaVersion( IntegrationDelivery that ) {
        if ( that.pcStateManager == null )
            return that.jpaVersion; 
        int i = pcInheritedFieldCount + 4;
        that.pcStateManager.accessingField( i );
        return that.jpaVersion; 
    } 
    
    // The unmanaged path also marks the version as initialized, like case 4 in pcReplaceField.
    private static final void pcSetjpaVersion( IntegrationDelivery that, int value ) {
        if ( that.pcStateManager == null )
        {
            that.jpaVersion = value;
            that.pcVersionInit = true;
            return;
        }
        that.pcStateManager.settingIntField( that, pcInheritedFieldCount + 4, that.jpaVersion, value, 0 );
    } 

    private static final LocalParty pcGetowningParty( IntegrationDelivery that ) {
        if ( that.pcStateManager == null )
            return that.owningParty; 
        int i = pcInheritedFieldCount + 5;
        that.pcStateManager.accessingField( i );
        return that.owningParty; 
    } 
    
    private static final void pcSetowningParty( IntegrationDelivery that, LocalParty value ) {
        if ( that.pcStateManager == null )
        {
            that.owningParty = value;
            return;
        }
        that.pcStateManager.settingObjectField( that, pcInheritedFieldCount + 5, that.owningParty, value, 0 );
    } 

    private static final int pcGetsequence( IntegrationDelivery that ) {
        if ( that.pcStateManager == null )
            return that.sequence; 
        int i = pcInheritedFieldCount + 6;
        that.pcStateManager.accessingField( i );
        return that.sequence; 
    } 
    
    private static final void pcSetsequence( IntegrationDelivery that, int value ) {
        if ( that.pcStateManager == null )
        {
            that.sequence = value;
            return;
        }
        that.pcStateManager.settingIntField( that, pcInheritedFieldCount + 6, that.sequence, value, 0 );
    } 
    
    // Transient flag set whenever a version is assigned without notification; pcIsDetached reads
    // it.
    protected transient boolean pcVersionInit;

    protected transient StateManager pcStateManager;

    // Transient, so default serialization skips it; writeExternal writes it explicitly instead.
    private transient Object pcDetachedState;

    // Three answers: with a manager its isDetached decides; otherwise TRUE if a detached state
    // other than DESERIALIZED exists, the version is nonzero or the version was initialized, and
    // null when none holds. For example, a fresh new IntegrationDelivery() yields null, while one
    // read back with version 2 yields TRUE.
    public Boolean pcIsDetached() { 
        if ( pcStateManager != null ) { 
            if ( this.pcStateManager.isDetached() ) { 
                return Boolean.TRUE; 
            } 
            else { 
                return Boolean.FALSE; 
            } 
        } 
        if ( (pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED) ) { 
            return Boolean.TRUE; 
        } 
        if ( jpaVersion != 0 ) { 
            return Boolean.TRUE; 
        } 
        if ( pcVersionInit ) { 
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
    
    /** Write-external extension point for subclasses to write additional
     * values before the managed fields.
     */
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException { 
    } 
    
    /**
     * Writes the unmanaged values, then either lets the state manager write
     * the detached state or writes the detached state and the managed fields.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException { 
        // Subclass values come first, so pcReadUnmanaged must consume exactly what
        // pcWriteUnmanaged wrote.
        pcWriteUnmanaged(out); 
        if (pcStateManager != null)
        {
            // A true result means the manager wrote the whole instance, so nothing more is written
            // here.
            if (pcStateManager.writeDetached(out))
                // the state manager has written the instance itself
                return;
        }
        else
        {
            // The detached state and a null placeholder for the manager are written so that
            // readExternal can always read those two objects before the fields.
            out.writeObject(this.pcGetDetachedState());
            out.writeObject(null); // no state manager
        }
 
        // Fields are written in pcFieldNames order; readExternal reads them in this same order and
        // with the same primitive types.
        out.writeObject( this.businessProtocol );
        out.writeObject( this.criteria );
        out.writeBoolean( this.enabled );
        out.writeLong( this.jpaId );
        out.writeInt( this.jpaVersion );
        out.writeObject( this.owningParty );
        out.writeInt( this.sequence );
    } 
    
    /** Read-external extension point for subclasses to read additional
     * values before the managed fields.
     */
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException { 
    } 
    
    /** Reads the unmanaged values, the detached state, the state manager
     * and the managed fields.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException { 
        pcReadUnmanaged(in); 
        
        // The fields are assigned directly without notification, while the state manager read from
        // the stream goes through pcReplaceStateManager, which installs it as is when none is
        // attached yet.
        this.pcSetDetachedState(in.readObject());
        this.pcReplaceStateManager((StateManager) in.readObject()); 
        this.businessProtocol = (BusinessProtocol) in.readObject();
        this.criteria = (IntegrationDeliveryCriteria) in.readObject();
        this.enabled = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.owningParty = (LocalParty) in.readObject();
        this.sequence = in.readInt();
    } 

    // class information
    static Class businessProtocolClass;
    // Class caches filled lazily by the static block and by pcNewObjectIdInstance; they must keep
    // having no initializers.
    static Class integrationDeliveryCriteriaClass;
    static Class localPartyClass;
    static Class integrationDeliveryClass;
}
