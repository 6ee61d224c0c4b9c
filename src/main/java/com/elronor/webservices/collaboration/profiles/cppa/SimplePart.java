package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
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
 * This class represents the <SimplePart/> element in the <PartList/> element in CPA documents.  It extends the
 * <AbstractPersistableObject/> class, and maps to the CpaSimpleParts table in the database.
 */
@Entity
@Table( name = "CpaSimpleParts" )
@edu.umd.cs.findbugs.annotations.SuppressWarnings( value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code." )
public class SimplePart extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
	
	// Generated OID key, also carried by the LongId object id. Distinct from id, the CPA's
	// SimplePartId.
	@Id
	@Column( name = "OID" )
	@GeneratedValue
	private long jpaId;
	
	// Optimistic-lock version column. A value of 0 with pcVersionInit false means it was never
	// loaded or assigned.
	@Version
	@Column( name = "JdoVersion" )
	private int jpaVersion;

	// Note that jpaId and jpaVersion are populated by JDO -- do not try to update them simply by changing our Java
	// object.
	@Column( name = "SimplePartId" )
	private String id;
	
	@Column( name = "MimeType" )
	private String mimeType;
	
	@Column( name = "MimeParameters" )
	private String mimeParameters;
	
	@Column( name = "XlinkRole" )
	private String xlinkRole;
	
	// Persisting or removing this part cascades to its namespaces. With @ElementDependent, an
	// element taken out of the set is deleted rather than only unlinked.
	@JoinTable( name = "SimplePartNamespaces", joinColumns = @JoinColumn( name = "SimplePartOID" ), inverseJoinColumns = @JoinColumn( name = "NamespaceSupportedOID" ) )
	@OneToMany( cascade = { CascadeType.PERSIST, CascadeType.REMOVE } )
	@OrderColumn( name = "Sequence" )
	@ElementDependent( true )
	private Set<NamespaceSupported> namespacesSupported = new HashSet<NamespaceSupported>();
	
	/**
	 * Default 0-args constructor, required by JPA.
	 */
	public SimplePart( ) {
	}
	
	/**
	 * Creates a new <SimplePart/> entity object from a JAXB object.
	 * @param simplePart The JAXB object to create the entity from.  Cannot be null.
	 */
	public SimplePart( final com.elronor.webservices.collaboration.profiles.cppa.v20b.SimplePart simplePart ) {
		this( );
		// simplePart must not be null; its getters are called without a check.
		parseSimplePart( simplePart );
	}

	/**
	 * Gets the system-controlled and maintained unique identifier for this object (not the same as the <SimplePartId/>
	 * tied to a CPA).  This is a thin wrapper, simply to keep to a standard.
	 * @return the system-controlled unique id (not the CPA's <SimplePartId/>).
	 */
	public long getJpaId( ) {
		return pcGetjpaId( this );
	}
	
	/**
	 * Gets the system-controlled and maintained version.
	 * @return the system-controlled version.
	 */
	public int getJpaVersion( ) {
		return pcGetjpaVersion( this );
	}

	/**
	 * Gets the unique identifier for this part in the <SimpleParts/> element of the parent CPA.
	 * @return the SimplePartId.
	 */
	public String getId( ) {
		return pcGetid( this );
	}

	/**
	 * Sets the unique identifier for this part in the <SimpleParts/> element of the parent CPA.
	 * @param id the SimplePartId.
	 */
	public void setId( final String id ) {
		pcSetid( this, id );
	}

	/**
	 * Gets the MIME type of the part, e.g. "text/xml".
	 * @return the MIME type.
	 */
	public String getMimeType( ) {
		return pcGetmimeType( this );
	}

	/**
	 * Sets the MIME type of the part, e.g. "text/xml".
	 * @param mimeType The MIME type.
	 */
	public void setMimeType( final String mimeType ) {
		pcSetmimeType( this, mimeType );
	}

	/**
	 * Gets the MIME parameters of the part.
	 * @return the MIME parameters.
	 */
	public String getMimeParameters( ) {
		return pcGetmimeParameters( this );
	}

	/**
	 * Sets the MIME parameters of the part.
	 * @param mimeParameters The MIME parameters.
	 */
	public void setMimeParameters( final String mimeParameters ) {
		pcSetmimeParameters( this, mimeParameters );
	}

	/**
	 * Gets the XLink role of the part.
	 * @return the role.
	 */
	public String getXlinkRole( ) {
		return pcGetxlinkRole( this );
	}

	/**
	 * Sets the XLink role of the part.
	 * @param xlinkRole The role.
	 */
	public void setXlinkRole( final String xlinkRole ) {
		pcSetxlinkRole( this, xlinkRole );
	}

	/**
	 * Gets an unmodifiable collection of the namespace supported items.
	 * @return an unmodifiable collection of {@link NamespaceSupported} objects.  Will not be null.
	 */
	public Collection getNamespacesSupported( ) {
		// Read-only view of the live set, so later adds and removes show through it. Changes must
		// go through addNamespaceSupported and removeNamespaceSupported.
		return Collections.unmodifiableCollection( pcGetnamespacesSupported( this ) );
	}

	/**
	 * Adds a single new namespace supported object to the list.
	 * @param namespaceSupported The namespace supported object to add.  Can be null.
	 * @return true if the collection changed because of the add.  False otherwise.  Will be false if <code>namespaceSupported</code>
	 *         is null.
	 */
	public boolean addNamespaceSupported( final NamespaceSupported namespaceSupported ) {
		
		boolean changed = false;
		
		if ( null != namespaceSupported ) {
			// Goes through the accessor so a managed instance loads the set before it is changed.
			// Adding an element equal to one already present leaves the set unchanged and returns
			// false.
			changed = pcGetnamespacesSupported( this ).add( namespaceSupported );
		}
		
		return changed;
	}

	/**
	 * Removes all namespace supported objects from the list.
	 */
	public void removeAllNamespacesSupported( ) {
		pcGetnamespacesSupported( this ).clear( );
	}

	/**
	 * Removes a single namespace supported object from the list.
	 * @param namespaceSupported The namespace supported object to remove from the list.  Can be null.
	 * @return true if the collection changed because of the removal.  False otherwise.  Will be false if <code>namespaceSupported</code>
	 *         is null.
	 */
	public boolean removeNamespaceSupported( final NamespaceSupported namespaceSupported ) {
		
		boolean changed = false;
		
		if ( null != namespaceSupported ) {
			changed = pcGetnamespacesSupported( this ).remove( namespaceSupported );
		}
		
		return changed;
	}
	
	/**
	 * Parses a JAXB object, turning it into this object.
	 * @param simplePart The JAXB object to parse.
	 */
	protected void parseSimplePart( final com.elronor.webservices.collaboration.profiles.cppa.v20b.SimplePart simplePart ) {
		
		// Uses the pc setters so the values are recorded whether or not the instance is managed.
		pcSetid( this, simplePart.getId( ) );
		pcSetmimeParameters( this, simplePart.getMimeparameters( ) );
		pcSetmimeType( this, simplePart.getMimetype( ) );
		pcSetxlinkRole( this, simplePart.getXlinkRole( ) );

		// Adds to the existing set without clearing it; when called from the constructor the set
		// is still empty. Each element must be the v20b NamespaceSupported type or the cast throws
		// ClassCastException.
		for ( final Object element : simplePart.getNamespacesSupported( ) ) {
			pcGetnamespacesSupported( this ).add( new NamespaceSupported( ( com.elronor.webservices.collaboration.profiles.cppa.v20b.NamespaceSupported )element) );
		}
	}

	///////////////////////////////// NOTHING ELSE IN THIS CLASS CAN BE TOUCHED BY HIBERNATE, OR JDO TOOLS /////////////////////////////////
	
	/******************************************************************************
	 * JDO Enhanced
	 *****************************************************************************/
	 
	public int pcGetEnhancementContractVersion () {
		return 2;
	}
	 
	/**
	 * PC Inherited Fields Count
	 */
	private static int pcInheritedFieldCount;
	
	
	/**
	 * PC Field Names
	 */
	private static String[] pcFieldNames;
	
	/**
	 * PC Field Types
	 */
	private static Class[] pcFieldTypes;
	
	/**
	 * PC Field Flags
	 */
	private static byte[] pcFieldFlags;
	
	/**
	 * PC PC Superclass
	 */
	private static Class pcPCSuperclass;
	
	// Needed by PC Enhancement
	static Class stringClass;
	static Class setClass;
	static Class simplePartClass;
	
	/**
	 * Class Initialization
	 *
	 * Register field declarations.
	 */
	static { 
		// Field indexes come from this array's order, which is alphabetical by name: id 0, jpaId
		// 1, jpaVersion 2, mimeParameters 3, mimeType 4, namespacesSupported 5, xlinkRole 6.
		// pcFieldTypes, pcFieldFlags, the switch statements, the pc accessors, the key-field copy
		// and readExternal all use these same positions. A new or renamed field has to be placed
		// consistently in every one of them, and pcGetManagedFieldCount raised to match.
		pcFieldNames = new String[]{"id","jpaId","jpaVersion","mimeParameters","mimeType","namespacesSupported","xlinkRole",};
		pcFieldTypes = new Class[]{
				stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass		// 0: id
				, Long.TYPE 																			// 1: jpaId
				, Integer.TYPE 																			// 2: jpaVersion
				, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass	// 3: mimeParameters
				, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass	// 4: mimeType
				, setClass == null ? (setClass = classForName("java.util.Set")) : setClass				// 5: namespacesSupported
				, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass	// 6: xlinkRole
				};
		pcFieldFlags = new byte[]{
				26, 	// id
				26, 	// jpaId
				21, 	// jpaVersion
				26, 	// mimeParameters
				26, 	// mimeType
				5, 		// namespacesSupported
				26	 	// xlinkRole
				};
		pcPCSuperclass = null;
		// The constructor runs here, during class initialization. The static Class fields are
		// still null at this point, so each ternary above loads its class through classForName.
		PCRegistry.register(simplePartClass == null ? (simplePartClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.SimplePart")) : simplePartClass, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SimplePart", new SimplePart());
	}
	
	// PC Transient Fields and Methods
	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;
	
	// Leaves namespacesSupported null as well as the scalars, so a cleared instance depends on the
	// state manager to supply every field before use.
	protected void pcClearFields () {
		this.id = null;
		this.jpaId = 0;
		this.jpaVersion = 0;
		this.mimeParameters = null;
		this.mimeType = null;
		this.namespacesSupported = null;
		this.xlinkRole = null;
	}
	
	
	// oid must be a LongId; its value becomes jpaId. Any other type throws ClassCastException.
	public PersistenceCapable pcNewInstance( final StateManager sm, final Object oid, final boolean clear ) {
		final SimplePart instance = new SimplePart();
		if ( clear ) { instance.pcClearFields(); }
		instance.pcStateManager = sm;

		// copy key fields
		instance.pcCopyKeyFieldsFromObjectId( oid );
		return instance;
	}

	public PersistenceCapable pcNewInstance( final StateManager sm, final boolean clear ) {
		final SimplePart instance = new SimplePart();
		if ( clear ) { instance.pcClearFields(); }
		instance.pcStateManager = sm;
		return instance;
	}
	
	protected static int pcGetManagedFieldCount () {
		// Must equal the number of entries in pcFieldNames.
		return 7;
	}
	
	public void pcReplaceField( final int index ) {
		// pcInheritedFieldCount is never assigned in this class, so it stays 0 and the absolute
		// index equals the local one; e.g. index 5 reaches namespacesSupported. A negative or
		// out-of-range index throws IllegalArgumentException.
		final int i = index - pcInheritedFieldCount;
		if (i < 0)	throw new IllegalArgumentException();

		switch(i) {
		    case 0: this.id = this.pcStateManager.replaceStringField( this, index ); break;
			case 1: this.jpaId = this.pcStateManager.replaceLongField( this, index );   break;
			case 2: this.jpaVersion = this.pcStateManager.replaceIntField( this, index ); this.pcVersionInit = true; break;
		    case 3: this.mimeParameters = this.pcStateManager.replaceStringField( this, index ); break;
		    case 4: this.mimeType = this.pcStateManager.replaceStringField( this, index ); break;
		    case 5: this.namespacesSupported = (Set) this.pcStateManager.replaceObjectField( this, index ); break;
		    case 6: this.xlinkRole = this.pcStateManager.replaceStringField( this, index ); break;
			default:
			    throw new IllegalArgumentException();
		}
	}
	
	public void pcReplaceFields( final int[] indexes ) {
		for ( int i = 0; i < indexes.length; i++ ) {
			this.pcReplaceField( indexes[i] );
		}
	}
	
	public void pcProvideField( final int index ) {
		final int i = index - pcInheritedFieldCount;
		if (i < 0)	throw new IllegalArgumentException();

		switch(i) {
		    case 0: this.pcStateManager.providedStringField( this, index, this.id ); break;
			case 1: this.pcStateManager.providedLongField( this, index, this.jpaId );     break;
			case 2: this.pcStateManager.providedIntField( this, index, this.jpaVersion );     break;
		    case 3: this.pcStateManager.providedStringField( this, index, this.mimeParameters ); break;
		    case 4: this.pcStateManager.providedStringField( this, index, this.mimeType ); break;
		    case 5: this.pcStateManager.providedObjectField( this, index, this.namespacesSupported ); break;
		    case 6: this.pcStateManager.providedStringField( this, index, this.xlinkRole ); break;
		    default:
		    	throw new IllegalArgumentException();
		}
	}
		
	
	public void pcProvideFields( final int[] indexes ) {
		for ( int i = 0; i < indexes.length; i++ ) {
			this.pcProvideField( indexes[i] );
		}
	}

	
	protected void pcCopyField( final SimplePart obj, final int index ) {
		final int i = index - pcInheritedFieldCount;
		if ( i < 0 ) throw new IllegalArgumentException();

		switch(i) {
		    case 0: this.id = obj.id; break;
			case 1: this.jpaId = obj.jpaId;     break;
			case 2: this.jpaVersion = obj.jpaVersion;     break;
			case 3: this.mimeParameters = obj.mimeParameters; break;
			case 4: this.mimeType = obj.mimeType; break;
			// Copies the reference, so both instances then share one Set.
			case 5: this.namespacesSupported = obj.namespacesSupported; break;
		    case 6: this.xlinkRole = obj.xlinkRole; break;
			default:
			    throw new IllegalArgumentException();
		}
	}
	
	public void pcCopyFields( final Object obj, final int[] indexes ) {
		final SimplePart other = ( SimplePart ) obj;
		// Both instances must share the same state manager, and that is checked before null; if
		// both are null the first check passes and IllegalStateException follows.
		if ( other.pcStateManager != this.pcStateManager ) { throw new IllegalArgumentException( ); }
		if ( this.pcStateManager == null ) { throw new IllegalStateException( ); }

		for ( int i = 0; i < indexes.length; i++ ) {
			this.pcCopyField( other, indexes[i] );
		}
	}
	
	// Wraps ClassNotFoundException in an unchecked Error so it can be called from the static
	// initializer.
	static Class classForName(final String name) {
		try {
			return ( Class.forName( name ) );
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
	
	public Object pcGetGenericContext() {
		return( (this.pcStateManager == null) ? null : this.pcStateManager.getGenericContext() );
	}
	
	public Object pcFetchObjectId() {
			return( (this.pcStateManager == null) ? null : this.pcStateManager.fetchObjectId() );
	}
	
	public boolean pcIsDeleted() {
		return( (this.pcStateManager == null) ? false : this.pcStateManager.isDeleted() );
	}
	
	public boolean pcIsDirty() {
		if (this.pcStateManager == null) return false;
		final StateManager sm = this.pcStateManager;
		RedefinitionHelper.dirtyCheck( sm );
		return( sm.isDirty() );
	}
	
	public boolean pcIsNew() {
		return( (this.pcStateManager == null) ? false : this.pcStateManager.isNew() );
	}
	
	public boolean pcIsPersistent() {
		return( (this.pcStateManager == null) ? false : this.pcStateManager.isPersistent() );
	}
	
	public boolean pcIsTransactional() {
		return( (this.pcStateManager == null) ? false : this.pcStateManager.isTransactional() );
	}
	
	public boolean pcSerializing() {
		return( (this.pcStateManager == null) ? false : this.pcStateManager.serializing() );
	}
	 
	public void pcDirty( final String fieldName ) {
	    if ( this.pcStateManager == null ) return;
		this.pcStateManager.dirty( fieldName );
	}
	
	public StateManager pcGetStateManager() {
	    return this.pcStateManager;
	}
	
	public Object pcGetVersion() {
	    // With no state manager the raw field is boxed, e.g. 0 for an object never stored.
	    return( (this.pcStateManager == null) ? new Integer(this.jpaVersion) : this.pcStateManager.getVersion() );
	}
	
	// An existing state manager decides its own replacement; only a null one is overwritten
	// directly. Synchronized so concurrent replacements do not interleave.
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
		}
		else {
			this.pcStateManager = sm;
		}
	}
	
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object o) {
		throw new InternalException ();
	}
	
	public void pcCopyKeyFieldsToObjectId(Object o) {
		throw new InternalException ();
	}
	
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object o) {
		LongId oid = (LongId)o;
		// pcInheritedFieldCount + 1 is the jpaId slot.
		fc.storeLongField (pcInheritedFieldCount + 1, oid.getId ());
	}
	
	public void pcCopyKeyFieldsFromObjectId(Object o) {
		LongId oid = (LongId)o;
		this.jpaId = oid.getId ();
	}
	
	public Object pcNewObjectIdInstance(Object o) {
		// o must be a String; any other type throws ClassCastException.
		return new LongId( simplePartClass == null ? (simplePartClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.SimplePart")) : simplePartClass, (String)o);
	}
	
	public Object pcNewObjectIdInstance() {
		return new LongId( simplePartClass == null ? (simplePartClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.SimplePart")) : simplePartClass, this.jpaId);
	}
	
	
	

	/******************************************************************************
	 * PC Setters and Getters
	 *****************************************************************************/
	private final static String pcGetid(SimplePart inst) { if (inst.pcStateManager == null) return inst.id; int i = pcInheritedFieldCount + 0; inst.pcStateManager.accessingField( i ); return inst.id; }
	// Each pc accessor touches the field directly when there is no state manager. Otherwise it
	// reports the access, or the old and new values, to the state manager under the field's index,
	// so accessor and index must agree.
	private final static void pcSetid(SimplePart inst, String val) { if (inst.pcStateManager == null) { inst.id = val; return; } inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 0, inst.id, val, 0); }
	private final static long pcGetjpaId(SimplePart inst) { if (inst.pcStateManager == null) return inst.jpaId; int i = pcInheritedFieldCount + 1; inst.pcStateManager.accessingField( i ); return inst.jpaId; }
	private final static void pcSetjpaId(SimplePart inst, long val) { if (inst.pcStateManager == null) { inst.jpaId = val; return; } inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 1, inst.jpaId, val, 0); }
	private final static int pcGetjpaVersion(SimplePart inst) { if (inst.pcStateManager == null) return inst.jpaVersion; int i = pcInheritedFieldCount + 2; inst.pcStateManager.accessingField( i ); return inst.jpaVersion; }
	// Marks the version as assigned even when the value is 0; pcIsDetached relies on this.
	private final static void pcSetjpaVersion(SimplePart inst, int val) { if (inst.pcStateManager == null) { inst.jpaVersion = val; inst.pcVersionInit = true; return; } inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 2, inst.jpaVersion, val, 0); }
	private final static String pcGetmimeParameters(SimplePart inst) { if (inst.pcStateManager == null) return inst.mimeParameters; int i = pcInheritedFieldCount + 3; inst.pcStateManager.accessingField( i ); return inst.mimeParameters; }
	private final static void pcSetmimeParameters(SimplePart inst, String val) { if (inst.pcStateManager == null) { inst.mimeParameters = val; return; } inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 3, inst.mimeParameters, val, 0); }
	private final static String pcGetmimeType(SimplePart inst) { if (inst.pcStateManager == null) return inst.mimeType; int i = pcInheritedFieldCount + 4; inst.pcStateManager.accessingField( i ); return inst.mimeType; }
	private final static void pcSetmimeType(SimplePart inst, String val) { if (inst.pcStateManager == null) { inst.mimeType = val; return; } inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 4, inst.mimeType, val, 0); }
	private final static Set pcGetnamespacesSupported(SimplePart inst) { if (inst.pcStateManager == null) return inst.namespacesSupported; int i = pcInheritedFieldCount + 5; inst.pcStateManager.accessingField( i ); return inst.namespacesSupported; }
	private final static void pcSetnamespacesSupported(SimplePart inst, Set val) { if (inst.pcStateManager == null) { inst.namespacesSupported = val; return; } inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 5, inst.namespacesSupported, val, 0); }
	private final static String pcGetxlinkRole(SimplePart inst) { if (inst.pcStateManager == null) return inst.xlinkRole; int i = pcInheritedFieldCount + 6; inst.pcStateManager.accessingField( i ); return inst.xlinkRole; }
	private final static void pcSetxlinkRole(SimplePart inst, String val) { if (inst.pcStateManager == null) { inst.xlinkRole = val; return; } inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 6, inst.xlinkRole, val, 0); }

	/**
	 * PC Detached State
	 */
	private transient Object pcDetachedState;
	
	
	
	// Returns null, not false, when detachment cannot be told: no state manager, no usable
	// detached state, version 0 and the version never assigned. A version set to 0 through
	// pcSetjpaVersion or pcReplaceField still counts, through pcVersionInit.
	public Boolean pcIsDetached () {
		if (this.pcStateManager != null) {
			return (this.pcStateManager.isDetached()) ? Boolean.TRUE : Boolean.FALSE;
		}
		else if ((this.pcGetDetachedState() != null) && (this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
			return Boolean.TRUE;
		}
		else if (this.jpaVersion != 0) { return Boolean.TRUE; }
		else if (this.pcVersionInit) { return Boolean.TRUE; }
		else { return null; }
	}
	
	
	public Object pcGetDetachedState () {
		return this.pcDetachedState;
	}
	
	
	public void pcSetDetachedState (Object state) {
		this.pcDetachedState = state;
	}
	
	
	/******************************************************************************
	 * Externalizable
	 *****************************************************************************/
	 
	 public void readExternal (ObjectInput oi) throws IOException, ClassNotFoundException {
		// The read order must match writeExternal exactly: unmanaged data, detached state, state
		// manager, then the fields by index, with jpaId as a long and jpaVersion as an int.
		pcReadUnmanaged (oi);
		this.pcSetDetachedState (oi.readObject());
		this.pcReplaceStateManager((StateManager)oi.readObject());
		this.id = (String)oi.readObject();
		this.jpaId = oi.readLong();
		this.jpaVersion = oi.readInt();
		this.mimeParameters = (String)oi.readObject();
		this.mimeType = (String)oi.readObject();
		this.namespacesSupported = (Set)oi.readObject();
		// 5 is the namespacesSupported index; the state manager is told about the set right after
		// it is read and before xlinkRole follows.
		if (this.pcStateManager != null)this.pcStateManager.proxyDetachedDeserialized( 5);
		this.xlinkRole = (String)oi.readObject();
	}
	
	protected void pcReadUnmanaged (ObjectInput oi) throws IOException, ClassNotFoundException {
	}
	 
	 public void writeExternal (ObjectOutput oo) throws IOException {
		pcWriteUnmanaged (oo);
		if (this.pcStateManager != null) {
			// When the state manager writes the detached form itself it returns true, and nothing
			// more is written here.
			if (this.pcStateManager.writeDetached (oo)) {
				return;
			}
		}
		else {
			// An unmanaged instance writes its detached state and a null state manager, so
			// readExternal restores it with no state manager.
			oo.writeObject (this.pcGetDetachedState ());
			oo.writeObject (null);
		}
		oo.writeObject (this.id);
		oo.writeLong(this.jpaId);
		oo.writeInt(this.jpaVersion);
		oo.writeObject (this.mimeParameters);
		oo.writeObject (this.mimeType);
		oo.writeObject (this.namespacesSupported);
		oo.writeObject (this.xlinkRole);
	}
		
	protected void pcWriteUnmanaged (ObjectOutput oo) throws IOException {
	}
	
	
	/******************************************************************************
	 * Externalizable End
	 *****************************************************************************/
	
	/******************************************************************************
	 * JDO Enhanced End
	 *****************************************************************************/
}
