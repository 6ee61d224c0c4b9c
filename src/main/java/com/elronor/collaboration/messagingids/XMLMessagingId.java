/*
 * Represents a messaging id of type "XML" whose one persisted value of its own is a string id,
 * kept in table MessagingIdsXml and joined to the parent row by OID. The id decides two things:
 * whether the object is complete (the id must be non-blank) and what its routing id is (built from
 * the id through MessagingIdApi). All reads and writes of id go through pcGetid and pcSetid. When
 * a StateManager is attached, these accessors report each access to it. Field indexes count from
 * the first managed field of MessagingId, so each pc* method subtracts pcInheritedFieldCount and
 * passes negative results to the superclass.
 */
package com.elronor.collaboration.messagingids;

import com.dalrolia.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Table(name = "MessagingIdsXml")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance (strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "OpenJpa findbug error")
public class XMLMessagingId extends MessagingId implements PersistenceCapable, Externalizable
{
	// Returned by getType, matched case-insensitively by typeEquals, and passed as the type to
	// MessagingIdApi.buildRoutingId.
	public static final String TYPE = "XML";

	@Column(name="Id")
	protected String id;

	/**Default constructor**/
	public XMLMessagingId() {}

	/**constructor**/
	public XMLMessagingId(String name, MessagingIdExtension mie)
	{
		super(name, mie);
	}

	/**
	 * @see com.elronor.collaboration.messagingids.MessagingId#getType()
	 */
	@Override
	public String getType()
	{
		return TYPE;
	}
	
	/**
	 * @see com.elronor.collaboration.messagingids.MessagingId#typeEquals(java.lang.String)
	 */
	@Override
	public boolean typeEquals(String t)
	{
		// A null type gives false. Any casing matches, so "xml" and "Xml" both give true.
		return (t != null && TYPE.equalsIgnoreCase(t));
	}

	/**
	* This method is used to determine if the owning <code>MessagingId</code>
	* object has had all of the necessary elements set in order to proceed
	* with a save operation (ie. to catch missing values early in the 
	* processing).  
	*/
	@Override
	public boolean isComplete()
	{
		// Reads through pcGetid so an attached StateManager is told of the access before the value
		// is used. A null, empty or blank id all count as incomplete.
		return !StringUtil.isNullEmptyOrBlank(pcGetid(this));
	}

	/** 
	* This method will build the appropriate routing id value for the specific
	* Messagingid type this object represents.
	*/
	@Override
	public void buildRoutingId()
	{
		// The routing parameters are exactly one element, the current id, which may still be null
		// if it was never set.
		String[] params = new String[] { pcGetid(this) };
		setRoutingId(MessagingIdApi.buildRoutingId(TYPE, params));
	}
	
	/** Get the id */
	public String getId() { return pcGetid(this); }
	/** Set the id */
	public void setId(String id) { pcSetid(this, id); }

	// PROGRAMMATICALLY MODIFIED BEFORE HERE - open-jpa-generated from here on

	private static int pcInheritedFieldCount = MessagingId.pcGetManagedFieldCount( );
	// Parallel to pcFieldTypes and pcFieldFlags; position 0 in each describes id, the only field
	// this class adds.
	private static String[] pcFieldNames = new String[] { "id" };
	private static Class[] pcFieldTypes = new Class[] { (XMLMessagingId.stringClass != null) ? XMLMessagingId.stringClass : (XMLMessagingId.stringClass = classForName( "java.lang.String" )) };
	private static byte[] pcFieldFlags = new byte[] { 26 };
	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;
	static Class messagingIdClass;
	static Class stringClass;
	static Class xmlMessagingIdClass;
	static {
		pcPCSuperclass = (messagingIdClass != null) ? messagingIdClass : (messagingIdClass = classForName( "com.elronor.collaboration.messagingids.MessagingId" ));
		// Registers this class's field metadata and superclass with PCRegistry, along with a blank
		// instance that can create others through pcNewInstance.
		PCRegistry.register((xmlMessagingIdClass != null) ? xmlMessagingIdClass : (xmlMessagingIdClass = classForName( "com.elronor.collaboration.messagingids.XMLMessagingId" )), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "XMLMessagingId", new XMLMessagingId( ));
	}

	@Override
	public int pcGetEnhancementContractVersion( ) {
		return 2;
	}

	// Turns the checked ClassNotFoundException into an Error, so static initializers that call it
	// need no try block.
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
		// The inherited fields are cleared first, then the one field declared here.
		id = null;
	}

	@Override
	public PersistenceCapable pcNewInstance(
		StateManager sm, Object oid,
		boolean clear ) {
		XMLMessagingId result = new XMLMessagingId( );
		// Fields are cleared before the StateManager is attached, so clearing triggers no
		// callbacks.
		if( clear )
			result.pcClearFields( );
		result.pcStateManager = sm;
		// Only this overload fills key fields from the object id; the other overload leaves them
		// as constructed.
		result.pcCopyKeyFieldsFromObjectId( oid );
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(
		StateManager sm, boolean clear ) {
		XMLMessagingId result = new XMLMessagingId( );
		if( clear )
			result.pcClearFields( );
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount( ) {
		// For example, if MessagingId manages 7 fields, indexes 0 to 6 are inherited and 7 is id,
		// for a total of 8.
		return 1 + MessagingId.pcGetManagedFieldCount( );
	}

	@Override
	public void pcReplaceField( int index ) {
		// With 7 inherited fields, absolute index 7 becomes 0 and selects id, while index 3
		// becomes -4 and goes to the superclass with 3 restored.
		index -= pcInheritedFieldCount;
		if( index < 0 ) {
			super.pcReplaceField( index + pcInheritedFieldCount );
			return;
		}
		switch( index ) {
			case 0:
				this.id = pcStateManager.replaceStringField( this, index + pcInheritedFieldCount );
				break;
			default:
				// Any index past this class's last field is rejected.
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
				pcStateManager.providedStringField( this, index + pcInheritedFieldCount, this.id );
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

	protected void pcCopyField( XMLMessagingId objectPCsub, int index ) {
		index -= pcInheritedFieldCount;
		if( index < 0 ) {
			super.pcCopyField( objectPCsub, index + pcInheritedFieldCount );
			return;
		}
		switch( index ) {
			case 0:
				// A direct field copy, with no StateManager notification.
				this.id = objectPCsub.id;
				break;
			default:
				throw new IllegalArgumentException( );
		}
	}

	@Override
	public void pcCopyFields( Object other, int[] index ) {
		XMLMessagingId objectPCsub = (XMLMessagingId) other;
		// Both objects must share the same StateManager. A different one throws
		// IllegalArgumentException; if both are null, the next check throws IllegalStateException.
		if( objectPCsub.pcStateManager != this.pcStateManager )
			throw new IllegalArgumentException( );
		if( this.pcStateManager == null )
			throw new IllegalStateException( );
		for( int i = 0; i < index.length; i++ )
			pcCopyField( objectPCsub, index[i] );
	}

	protected static final String pcGetid( XMLMessagingId objectPCsub ) {
		if( objectPCsub.pcStateManager == null )
			return objectPCsub.id;
		// The access is reported by absolute index before the field is read, so the StateManager
		// can load the value first.
		objectPCsub.pcStateManager.accessingField( pcInheritedFieldCount + 0 );
		return objectPCsub.id;
	}

	protected static final void pcSetid( XMLMessagingId objectPCsub, String val ) {
		if( objectPCsub.pcStateManager == null ) {
			objectPCsub.id = val;
			return;
		}
		// The field is not assigned here; the StateManager receives the old and new values
		// together with the absolute index.
		objectPCsub.pcStateManager.settingStringField( objectPCsub, pcInheritedFieldCount + 0, objectPCsub.id, val, 0 );
	}

	@Override
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
		// Reads must follow exactly the order and types that writeExternal uses, or every later
		// value is misread.
		pcReadUnmanaged( in );
		pcSetDetachedState( in.readObject( ) );
		// The second object in the stream is the StateManager, which is null when the object was
		// written while unattached.
		pcReplaceStateManager( (StateManager) in.readObject( ) );
		className = (String) in.readObject( );
		defaultMessagingID = in.readBoolean( );
		enabled = in.readBoolean( );
		jpaId = in.readLong( );
		jpaVersion = in.readInt( );
		name = (String) in.readObject( );
		owningMessagingIdExtension = (MessagingIdExtension) in.readObject( );
		routingId = (String) in.readObject( );
		id = (String) in.readObject( );
	}

	@Override
	protected void pcReadUnmanaged( ObjectInput in ) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged( in );
	}

	@Override
	public void writeExternal( ObjectOutput out ) throws IOException {
		pcWriteUnmanaged( out );
		if( pcStateManager != null ) {
			// When writeDetached returns true, it has handled the output, and none of the field
			// values below are written.
			boolean b = pcStateManager.writeDetached( out );
			if( b )
				return;
		} else {
			out.writeObject( pcGetDetachedState( ) );
			// A null StateManager placeholder keeps the stream in step with the two readObject
			// calls at the start of readExternal.
			out.writeObject( null );
		}
		out.writeObject( className );
		out.writeBoolean( defaultMessagingID );
		out.writeBoolean( enabled );
		out.writeLong( jpaId );
		out.writeInt( jpaVersion );
		out.writeObject( name );
		out.writeObject( owningMessagingIdExtension );
		out.writeObject( routingId );
		out.writeObject( id );
	}

	@Override
	protected void pcWriteUnmanaged( ObjectOutput out ) throws IOException {
		super.pcWriteUnmanaged( out );
	}

}
