/*
 * Persists one forwarding rule, with a generated long ID, and uses its from-port alone for
 * equality, hashing and sorting. Getters and setters never touch the fields directly. They go
 * through the static pcGet/pcSet helpers, which use the field at once when no StateManager is
 * attached and otherwise notify the StateManager so OpenJPA can load and track values. The static
 * block registers field names, types and a prototype with PCRegistry when the class loads. The pc*
 * methods then move fields by index, with fromPort at 0 and jpaId at 1. Externalizable
 * serialization writes detached state and the StateManager before the two values, and reads them
 * back in that order.
 */
package com.dalrolia.dmznode;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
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

/**
 * <p>
 * This class is a JPA bean for holding a single forwarding rule relating to the
 * forwarding of a raw DMZ port to a secure port on the Site Protector.
 */
@Entity
@Table(name = "PartialForwardingRules")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL",
		justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class PartialForwardingRule extends AbstractPersistableObject implements Comparable, PersistenceCapable,
		Externalizable {
	/**
	 * Prefix used by toString, so output reads like "PartialForwardingRule; fromPort=8080".
	 */
	private static final String CLASS_NAME = "PartialForwardingRule";

	private static final Logger logger = Logger.getLogger(PartialForwardingRule.class);

	/**
	 * The autoincrementing "real" ID for this rule.
	 */
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	/**
	 * Incoming port from SP Forwarder -- the port the DmzNode is listening on,
	 * which will forward to the SP Forwarder listener on the appliance.
	 */
	@Column(name = "FromPort")
	private int fromPort;

	/**
	 * Cached Class reference, filled the first time a loadClass expression finds it null, and
	 * shared by the registration block and the object ID factories.
	 */
	static Class _pcClass;

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing getClass rather than using instanceof means an instance of a subclass never
		// equals a PartialForwardingRule, even when both have the same port.
		if ((o == null) || PartialForwardingRule.this.getClass() != o.getClass()) {
			return false;
		}

		final PartialForwardingRule forwardingRule = (PartialForwardingRule) o;

		// Reading through pcGetfromPort rather than the field lets a managed instance have its
		// value loaded by its StateManager before the comparison.
		if (this.pcGetfromPort(this) != pcGetfromPort(forwardingRule)) {
			return false;
		}

		// The from port alone is the basis of equality; jpaId is not checked.

		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: two rules on port 8080 with different jpaIds both hash to 8080
		// and are equal, so a HashSet keeps only one of them.
		return pcGetfromPort(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Sort by forward from port number.
	 */
	@Override
	public int compareTo(Object o) {
		if (o instanceof PartialForwardingRule) {
			// Result follows the port difference, e.g. 8080 against 8443 gives -363, so sorted
			// collections order rules by ascending from-port, and rules with equal ports collide
			// in a TreeSet.
			return pcGetfromPort(this) - pcGetfromPort((PartialForwardingRule) o);
		} else {
			// Any other argument raises IllegalStateException instead of ClassCastException, and
			// so does null, since instanceof is false for null.
			throw new IllegalStateException("Can only compare a PartialForwardingRule with another instance of PartialForwardingRule");
		}
	}

	/**
	 * Base constructor required for JPA.
	 */
	public PartialForwardingRule() {
		super();
	}

	/**
	 * Convenience constructor, which requires a fromPort parameter.
	 * 
	 * @param fromPort
	 *            See setFromPort.
	 */
	public PartialForwardingRule(int fromPort) {
		super();
		// Going through the setter runs the positive-port assertion; with assertions disabled, any
		// int is stored.
		setFromPort(fromPort);

		if (logger.isDebugEnabled()) {
			logger.debug("Created: " + this);
		}
	}

	/**
	 * Copy constructor
	 * 
	 * @param forwardingRule
	 *            existing rule.
	 */
	public PartialForwardingRule(PartialForwardingRule forwardingRule) {
		super();
		// Only the from-port is copied, so the new rule has jpaId 0 and no StateManager, like any
		// unstored rule.
		setFromPort(forwardingRule.getFromPort());

		if (logger.isDebugEnabled()) {
			logger.debug("Created " + this);
		}
	}

	/**
	 * Getter for jpaId.
	 * 
	 * @return The overall JPA ID.
	 */
	@SuppressWarnings("unused")
	public long getJpaId() {
		// Returns 0 for a rule that was never stored or loaded, since jpaId is only assigned
		// through the StateManager, object-ID copying or readExternal.
		return pcGetjpaId(this);
	}

	/**
	 * Getter for fromPort.
	 * 
	 * @return See fromPort set method.
	 */
	@SuppressWarnings("unused")
	public int getFromPort() {
		return pcGetfromPort(this);
	}

	/**
	 * Setter for the port this rule forwards from -- the port the DmzNode is
	 * listening on, which will forward to the SP Forwarder listener on the
	 * appliance.
	 * 
	 * @param fromPort
	 *            The port to set; asserted to be positive.
	 */
	public void setFromPort(int fromPort) {
		// Checks only when the JVM runs with assertions enabled, and sets no upper bound on the
		// port.
		assert (fromPort > 0);
		// When managed, the write goes to settingIntField together with the old value, which lets
		// the StateManager record the change.
		pcSetfromPort(this, fromPort);
	}

	// ===========================================================================
	//
	// ToString.
	//
	// ===========================================================================

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(CLASS_NAME);

		builder.append("; fromPort=");
		builder.append(pcGetfromPort(this));

		return builder.toString();
	}
	// OPENJPA BYTECODE ENHANCEMENT BELOW
	
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}
	
	/**
	 * Loads a class by name, rethrowing a missing class as
	 * NoClassDefFoundError.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException cnfe) {
			// Turning the checked exception into an Error lets the static block and the ID
			// factories call this without a throws clause.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
	/**
	 * Zero because pcPCSuperclass is null; every index below is offset by this count, so fromPort
	 * is index 0 and jpaId is index 1.
	 */
	private static int pcInheritedFieldCount = 0;
	/**
	 * The order of names and types must match the switch cases in pcReplaceField, pcProvideField
	 * and pcCopyField.
	 */
	private static String[] pcFieldNames = { "fromPort", "jpaId" };
	private static Class[] pcFieldTypes = new Class[] { int.class, long.class };
	private static byte[] pcFieldFlags = new byte[] { 26, 26 };
	private static Class pcPCSuperclass = null;
	
	protected void pcClearFields()
	{
		fromPort = 0;
		jpaId = 0L;
	}
	
	public PersistenceCapable pcNewInstance(StateManager sm, Object id, boolean clear)
	{
		// Builds a blank rule with the no-arg constructor, attaches sm directly without the
		// replace handshake, then copies the key from id, which must be a LongId.
		PartialForwardingRule result = new PartialForwardingRule();
		if (clear)
		{
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(id);
		return result;
	}
	
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	{
		PartialForwardingRule result = new PartialForwardingRule();
		if(clear)
		{
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;		
	}
	
	protected static int pcGetManagedFieldCount()
	{
		return 2;
	}
	
	public void pcReplaceField(int index)
	{
		// Turns the absolute index into a local one; any result that is negative or above 1
		// belongs to no field here and raises IllegalArgumentException.
		index = index - pcInheritedFieldCount;
		if(index < 0)
		{
			throw new IllegalArgumentException();
		}
		switch(index)
		{
		case 0:
			// The StateManager supplies the value, so this is the route by which loaded data
			// enters the object.
			fromPort = pcStateManager.replaceIntField(this, index + pcInheritedFieldCount);
			return;
		case 1:
			jpaId = pcStateManager.replaceLongField(this, index + pcInheritedFieldCount);
			return;

		}
		throw new IllegalArgumentException();
	}
	
	public void pcReplaceFields(int[] indicies) {
        for( int index = 0; index < indicies.length; index++ ) {
            pcReplaceField( indicies[ index ] );
        }
    }

    public void pcProvideField( int index ) {
        index -= pcInheritedFieldCount;

        if( index < 0 ) {
            throw new IllegalArgumentException();
        }

        switch( index ) {
        case  0:
            // The opposite direction: the current field value is handed to the StateManager.
            pcStateManager.providedIntField( this, index + pcInheritedFieldCount, fromPort ); return;
        case  1:
            pcStateManager.providedLongField( this, index + pcInheritedFieldCount, jpaId ); return;
        }

        throw new IllegalArgumentException();
    }

    public void pcProvideFields( int[] indicies ) {
        for( int index = 0; index < indicies.length; index++ ) {
            pcProvideField( indicies[ index ] );
        }
    }
    
    protected void pcCopyField(PartialForwardingRule sm, int index) {
        index -= pcInheritedFieldCount;

        if( index < 0 ) {
            throw new IllegalArgumentException();
        }

        switch( index ) {
        case  0:
            fromPort = sm.fromPort; return;
        case  1:
            jpaId = sm.jpaId; return;
       
        }

        throw new IllegalArgumentException();
    }

    public void pcCopyFields( Object other, int[] indicies ) {
        PartialForwardingRule sm = ( PartialForwardingRule )other;

        // Copying needs both instances managed by the same non-null StateManager; when both have
        // none, the first check passes and the second raises IllegalStateException.
        if( sm.pcStateManager != this.pcStateManager ) {
            throw new IllegalArgumentException();
        }

        if( this.pcStateManager == null ) {
            throw new IllegalStateException();
        }

        for( int index = 0; index < indicies.length; index++ ) {
            pcCopyField( sm, indicies[ index ] );
        }
    }
    
    public java.lang.Object pcGetGenericContext() {
        if( pcStateManager == null ) {
            return null;
        }

        return pcStateManager.getGenericContext();
    }

    public java.lang.Object pcFetchObjectId() {
        if( pcStateManager == null ) {
            return null;
        }

        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if( pcStateManager == null ) {
            return false;
        }

        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }

            StateManager sm=this.pcStateManager;
            RedefinitionHelper.dirtyCheck(sm);
            return sm.isDirty();
    }

    public boolean pcIsNew() {
        if( pcStateManager == null ) {
            return false;
        }

        return pcStateManager.isNew ();
    }

    public boolean pcIsPersistent() {
        if( pcStateManager == null ) {
            return false;
        }

        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if( pcStateManager == null ) {
            return false;
        }

        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if( pcStateManager == null ) {
            return false;
        }

        return pcStateManager.serializing();
    }

    public void pcDirty( java.lang.String fieldName ) {
        if( pcStateManager == null ) {
            return;
        }

        pcStateManager.dirty( fieldName );
    }
    
    protected transient StateManager pcStateManager;

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public java.lang.Object pcGetVersion() {
        if( pcStateManager == null ) {
            return null;
        }

        return pcStateManager.getVersion();
    }
    
    public synchronized void pcReplaceStateManager(StateManager sm)
    throws SecurityException {
        // An existing StateManager chooses its successor through its own replaceStateManager, and
        // only a rule with none takes sm directly; synchronized keeps two threads from swapping
        // managers at once.
        if(this.pcStateManager!= null) {
            this.pcStateManager= this.pcStateManager.replaceStateManager(sm);
        } else
            this.pcStateManager= sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
        Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer supplier,
        Object oid ) {
        LongId o =
            (LongId)oid;

            // Index 1 is jpaId, so the consumer receives the long key held in the LongId.
            supplier.storeLongField( 1 + pcInheritedFieldCount  , o.getId() );
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o =
            (LongId)oid;
            // Assumes oid is a LongId; any other type raises ClassCastException.
            jpaId=o.getId();
    }

    public java.lang.Object pcNewObjectIdInstance(Object oid) {
        return new LongId(_pcClass = (_pcClass != null) ? _pcClass : (_pcClass = loadClass("com.dalrolia.dmznode.PartialForwardingRule")),(String)oid);
    }

    public java.lang.Object pcNewObjectIdInstance() {
        // Wraps the current jpaId, so a rule that was never stored yields an ID of 0.
        return new LongId(_pcClass=(_pcClass!=null)?_pcClass:(_pcClass = loadClass("com.dalrolia.dmznode.PartialForwardingRule")), jpaId);
    }

     private static final int pcGetfromPort(PartialForwardingRule that) {
        // An unmanaged rule reads the field directly; a managed one first calls accessingField so
        // the StateManager can load the value before it is returned.
        if(that.pcStateManager==null)
            return that.fromPort;
        int field = pcInheritedFieldCount + 0;
        that.pcStateManager.accessingField(field);
        return that.fromPort;

    }
    
    private static final void pcSetfromPort(PartialForwardingRule that, int val) {
        // An unmanaged write skips change tracking entirely.
        if(that.pcStateManager==null)
            that.fromPort = val;
        else
            that.pcStateManager.settingIntField(that,pcInheritedFieldCount + 0,that.fromPort,val,0);      
    }
    
    private static final long pcGetjpaId(PartialForwardingRule that) {
        if(that.pcStateManager==null)
            return that.jpaId;
        int field = pcInheritedFieldCount + 1;
        that.pcStateManager.accessingField(field);
        return that.jpaId;
    }
    
    private static final void pcSetjpaId(PartialForwardingRule that, long val) {
        if(that.pcStateManager==null)
            that.jpaId = val;
        else
            that.pcStateManager.settingLongField(that,pcInheritedFieldCount + 1,that.jpaId,val,0);
    }
    
    static {
        // Runs once when the class loads; the prototype passed last comes from the no-arg
        // constructor, so it has port 0 and no StateManager.
        PCRegistry.register(_pcClass=(_pcClass!=null)?_pcClass:(_pcClass = loadClass("com.dalrolia.dmznode.PartialForwardingRule")),
                pcFieldNames,
                pcFieldTypes,
                pcFieldFlags,
                pcPCSuperclass,
                "PartialForwardingRule",
                new PartialForwardingRule());
    }
    
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            return (pcStateManager.isDetached()) ? Boolean.TRUE : Boolean.FALSE;
        }
        // Detached state counts only when it is not the DESERIALIZED marker, which alone does not
        // show the rule was detached.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        
        // A nonzero ID with no StateManager means the rule was stored earlier and is now detached.
        if (jpaId != 0)
            return Boolean.TRUE;

        // pcisDetachedStateDefinitive always returns false, so a rule with no manager, no detached
        // state and ID 0 gets null, meaning unknown.
        return (pcisDetachedStateDefinitive()) ? Boolean.FALSE : null;
    }
    
    private boolean pcisDetachedStateDefinitive() {
      return false;
    }

    private transient java.lang.Object pcDetachedState;
    
    public java.lang.Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(java.lang.Object detachedState) {
        pcDetachedState = detachedState;
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        
        pcReadUnmanaged(in);
        // Read order must mirror writeExternal: unmanaged data, detached state, StateManager, then
        // fromPort and jpaId.
        pcSetDetachedState(in.readObject());
        // Null when the writer had no StateManager, since writeExternal writes null then; going
        // through pcReplaceStateManager keeps its handover rule.
        pcReplaceStateManager((StateManager)in.readObject());

        // Assigned directly, so these values bypass the StateManager's change tracking.
        fromPort = in.readInt();
        jpaId = in.readLong();
    
    }
    
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    }
    
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if(pcStateManager!=null) {
            // When the StateManager writes the detached form itself and returns true, the two
            // field values are not written here.
            if(pcStateManager.writeDetached(out)) return;        
        } else {
            out.writeObject(pcGetDetachedState());
            // The null placeholder keeps the stream layout that readExternal expects, so it always
            // finds an object where the StateManager goes.
            out.writeObject(null);
        }
        
        out.writeInt(fromPort);
        out.writeLong(jpaId);
    }
    
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }
}
