/*
 * Holds a processing-step parameter set whose owner must be an ApplicationExtension; it is stored
 * in the single table of the ProcessingStepParameterSet hierarchy. It adds one managed field, the
 * owner, mapped as a lazily fetched many-to-one on column OwningComponentOID, which may not be
 * null. setOwningComponent rejects any object that is not an ApplicationExtension, and copy builds
 * a fresh instance filled by the superclass's copyInto. Owner access goes through
 * pcGetowningApplicationExtension and pcSetowningApplicationExtension. Whenever a StateManager is
 * attached, these accessors report to it. Field indexes continue after the superclass's managed
 * fields.
 */
package com.elronor.collaboration.messagingprofile;

import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance (strategy = InheritanceType.SINGLE_TABLE)
public class ApplicationExtensionParameterSet extends ProcessingStepParameterSet implements PersistenceCapable,
		Externalizable
{
	/** String representing the type of the owning component */
	public static final String OWNING_TYPE = "ApplicationExtension";
	
	// CascadeType.PERSIST means persisting this set also persists an owner that is not yet stored.
	// The nullable=false column means the owner must be set before the row is written.
	@ManyToOne (cascade = CascadeType.PERSIST, fetch=FetchType.LAZY)
	@JoinColumn(name = "OwningComponentOID", nullable = false)
	private ApplicationExtension owningApplicationExtension;

	/**Constructor - no-arg**/
	public ApplicationExtensionParameterSet(){}

	/**Constructor**/
	public ApplicationExtensionParameterSet(String name, String type, String description)
	{
		super(name, type, description);
	}

	@Override
	public ApplicationExtension getOwningComponent()
	{
		// Goes through the accessor so an attached StateManager can load the lazily fetched owner
		// before it is returned.
		return pcGetowningApplicationExtension(this);
	}

	@Override
	public void setOwningComponent(Object owningComponent)
	{
		// instanceof is false for null, so a null owner is rejected with IllegalArgumentException
		// rather than being stored.
		if (owningComponent instanceof ApplicationExtension)
		{
			pcSetowningApplicationExtension(this, (ApplicationExtension)owningComponent);
		}
		else 
		{
			throw new IllegalArgumentException("Invalid component type.  Owning component must be of type com.elronor.collaboration.messagingprofile.ApplicationExtension");
		}
	}

	@Override
	public String getOwningType()
	{
		return OWNING_TYPE;
	}

	@Override
	public Object copy()
	{
		// copyInto is given a new, unattached instance, so it writes the copy's fields directly
		// and not through any StateManager.
		ApplicationExtensionParameterSet copy = new ApplicationExtensionParameterSet();
		copyInto(copy);
		return copy;
	}
	
	// PROGRAMMATICALLY MODIFIED BEFORE HERE - open-jpa-generated from here on

	private static int pcInheritedFieldCount = ProcessingStepParameterSet.
		pcGetManagedFieldCount( );
	// Position 0 in this array and the two arrays after it describes owningApplicationExtension.
	private static String[] pcFieldNames = new String[] { "owningApplicationExtension" };
	private static Class[] pcFieldTypes = new Class[] { (ApplicationExtensionParameterSet.applicationExtensionClass != null) ? ApplicationExtensionParameterSet.applicationExtensionClass : (ApplicationExtensionParameterSet.applicationExtensionClass = classForName( "com.dalrolia.b2bi.exchangepoint.ApplicationExtension" )) };
	private static byte[] pcFieldFlags = new byte[] { 21 };
	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;
	static Class processingStepParameterSetClass;
	static Class applicationExtensionClass;
	static Class applicationExtensionParameterSetClass;
	static {
		pcPCSuperclass = (processingStepParameterSetClass != null) ? processingStepParameterSetClass : (processingStepParameterSetClass = classForName( "com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet" ));
		PCRegistry.register((applicationExtensionParameterSetClass != null) ? applicationExtensionParameterSetClass : (applicationExtensionParameterSetClass = classForName( "com.elronor.collaboration.messagingprofile.ApplicationExtensionParameterSet" )), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ApplicationExtensionParameterSet", new ApplicationExtensionParameterSet( ));
	}

	@Override
	public int pcGetEnhancementContractVersion( ) {
		return 2;
	}

	static Class classForName( String name ) {
		try {
			return Class.forName( name );
		} catch( ClassNotFoundException cnfe ) {
			throw new NoClassDefFoundError( cnfe.getMessage( ) );
		}
	}

	@Override
	protected void pcClearFields( ) {
		super.pcClearFields( );
		// The inherited fields are cleared first, and the owner reference last.
		this.owningApplicationExtension = null;
	}

	@Override
	public PersistenceCapable pcNewInstance(
		StateManager sm, Object oid,
		boolean clear ) {
		ApplicationExtensionParameterSet result = new ApplicationExtensionParameterSet( );
		if( clear )
			result.pcClearFields( );
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId( oid );
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(
		StateManager sm, boolean clear ) {
		ApplicationExtensionParameterSet result = new ApplicationExtensionParameterSet( );
		if( clear )
			result.pcClearFields( );
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount( ) {
		// For example, if ProcessingStepParameterSet manages 6 fields, indexes 0 to 5 are
		// inherited and 6 is the owner.
		return 1 + ProcessingStepParameterSet.pcGetManagedFieldCount( );
	}

	@Override
	public void pcReplaceField( int index ) {
		// With 6 inherited fields, absolute index 6 becomes 0 and selects the owner, while smaller
		// indexes go back to the superclass unchanged.
		index -= pcInheritedFieldCount;
		if( index < 0 ) {
			super.pcReplaceField( index + pcInheritedFieldCount );
			return;
		}
		switch( index ) {
			case 0:
				// replaceObjectField returns Object, so the value is cast. A value of another type
				// would throw ClassCastException here.
				this.owningApplicationExtension = (ApplicationExtension) pcStateManager.replaceObjectField( this, index + pcInheritedFieldCount );
				break;
			default:
				throw new IllegalArgumentException( );
		}
	}

	@Override
	public void pcReplaceFields( int[] index ) {
		for( int i = 0; i < index.length; i++ )
			pcReplaceField( index[i] );
	}

	@Override
	public void pcProvideField( int index ) {
		index -= pcInheritedFieldCount;
		if( index < 0 ) {
			super.pcProvideField( index + pcInheritedFieldCount );
			return;
		}
		switch( index ) {
			case 0:
				pcStateManager.providedObjectField( this, index + pcInheritedFieldCount, this.owningApplicationExtension );
				break;
			default:
				throw new IllegalArgumentException( );
		}
	}

	@Override
	public void pcProvideFields( int[] index ) {
		for( int i = 0; i < index.length; i++ )
			pcProvideField( index[i] );
	}

	protected void pcCopyField(
		ApplicationExtensionParameterSet objectPCsub, int index ) {
		index -= pcInheritedFieldCount;
		if( index < 0 ) {
			super.pcCopyField( objectPCsub, index + pcInheritedFieldCount );
			return;
		}
		switch( index ) {
			case 0:
				// Copies the reference, so both objects then point to the same
				// ApplicationExtension instance.
				this.owningApplicationExtension = objectPCsub.owningApplicationExtension;
				break;
			default:
				throw new IllegalArgumentException( );
		}
	}

	@Override
	public void pcCopyFields( Object other, int[] index ) {
		ApplicationExtensionParameterSet objectPCsub = (ApplicationExtensionParameterSet) other;
		// Both objects must share the same non-null StateManager. A different one throws
		// IllegalArgumentException, and none at all throws IllegalStateException.
		if( objectPCsub.pcStateManager != this.pcStateManager )
			throw new IllegalArgumentException( );
		if( this.pcStateManager == null )
			throw new IllegalStateException( );
		for( int i = 0; i < index.length; i++ )
			pcCopyField( objectPCsub, index[i] );
	}

	private static final ApplicationExtension pcGetowningApplicationExtension(
		ApplicationExtensionParameterSet objectPCsub ) {
		if( objectPCsub.pcStateManager == null )
			return objectPCsub.owningApplicationExtension;
		// Reporting the access first lets the StateManager load the lazy owner before the field is
		// returned.
		objectPCsub.pcStateManager.accessingField( pcInheritedFieldCount + 0 );
		return objectPCsub.owningApplicationExtension;
	}

	private static final void pcSetowningApplicationExtension(
		ApplicationExtensionParameterSet objectPCsub,
		ApplicationExtension val ) {
		if( objectPCsub.pcStateManager == null ) {
			objectPCsub.owningApplicationExtension = val;
			return;
		}
		// The field is not assigned here; the StateManager receives the old and new owners
		// together with the absolute index.
		objectPCsub.pcStateManager.settingObjectField( objectPCsub, pcInheritedFieldCount + 0, objectPCsub.owningApplicationExtension, val, 0 );
	}

	@Override
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		pcReadUnmanaged( in );
		pcSetDetachedState( in.readObject( ) );
		pcReplaceStateManager( (StateManager) in.readObject( ) );
		// The arguments list is read as a raw ArrayList. When a StateManager was restored, it is
		// then told to handle the detached value at absolute index 0.
		arguments = (ArrayList) in.readObject( );
		if( pcStateManager != null )
			pcStateManager.proxyDetachedDeserialized( 0 );
		description = (String) in.readObject( );
		jpaId = in.readLong( );
		jpaVersion = in.readInt( );
		name = (String) in.readObject( );
		type = (String) in.readObject( );
		// The owner is read last, matching its position at the end of writeExternal.
		owningApplicationExtension = (ApplicationExtension) in.readObject( );
	}

	@Override
	protected void pcReadUnmanaged( ObjectInput in ) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged( in );
	}

	@Override
	public void writeExternal( ObjectOutput out ) throws IOException {
		pcWriteUnmanaged( out );
		if( pcStateManager != null ) {
			// When writeDetached returns true, it has written the output itself, and the field
			// values below are skipped.
			boolean b = pcStateManager.writeDetached( out );
			if( b )
				return;
		} else {
			out.writeObject( pcGetDetachedState( ) );
			// The null written in place of a StateManager matches the second readObject in
			// readExternal.
			out.writeObject( null );
		}
		out.writeObject( arguments );
		out.writeObject( description );
		out.writeLong( jpaId );
		out.writeInt( jpaVersion );
		out.writeObject( name );
		out.writeObject( type );
		out.writeObject( owningApplicationExtension );
	}

	@Override
	protected void pcWriteUnmanaged( ObjectOutput out ) throws IOException {
		super.pcWriteUnmanaged( out );
	}

}
