/*
 * Maps a receiver non-repudiation binding onto a JPA entity that adds one security details
 * reference, used for signing, to the inherited non-repudiation state. parseNonRepudiation
 * resolves that reference through the object repository after superclass parsing. The reference is
 * fetched lazily and cascaded on persist. Its getter and setter defer to an attached OpenJPA state
 * manager, and the pc methods expose it to that manager at the absolute index that follows the
 * superclass's managed fields. Externalization writes and reads inherited and own state in one
 * fixed order that both methods must keep identical.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * ReceiverNonRepudiation represents the non-repudiation required by the
 * receiver.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ReceiverNonRepudiation extends AbstractNonRepudiation 
                implements PersistenceCapable, Externalizable
{
	
	/**
	 * Joined through the SecurityDetailsOID column; the public accessors route through the pc
	 * methods so an attached state manager can load it when first used and record changes.
	 */
	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY) @JoinColumn(name="SecurityDetailsOID")
	private SecurityDetails signingSecurityDetailsRef;
	
    /**
     * Constructor to create an empty <code>ReceiverNonRepudiation</code>.
     */
    public ReceiverNonRepudiation()
    {
    	// The static registration block and pcNewInstance instantiate this class through this
    	// constructor.
    	super();
    }
    
    /**
     * Constructor to create a <code>ReceiverNonRepudiation</code> from a
     * binding.
     * @param objectRepository the active object repository
     * @param binding the ReceiverNonRepudiation binding
     * @throws CpaException if the ReceiverNonRepudiation cannot be built from
     *         the binding
     */
    public ReceiverNonRepudiation(CpaObjectRepository objectRepository,
    		com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverNonRepudiation binding)
            throws CpaException
    {
        super(objectRepository, binding);
    }
    
    /**
     * @return the security details used for signing
     */
	public SecurityDetails getSigningSecurityDetailsRef()
	{
	    // An attached state manager is notified before the read so it can fetch the lazily loaded
	    // details; otherwise the raw field is returned.
	    return pcGetsigningSecurityDetailsRef(this);
	}

	/**
	 * @param signingSecurityDetails the security details used for signing
	 */
	public void setSigningSecurityDetailsRef(SecurityDetails signingSecurityDetails)
	{
		// When managed, the change is reported to the state manager instead of being assigned
		// directly.
		pcSetsigningSecurityDetailsRef(this, signingSecurityDetails);
	}
    
    /**
     * Parse a NonRepudiation binding instance and map it to a ReceiverNonRepudiation
     * instance.
     * @param objectRepository the active object repository
     * @param nonRepudiation the non repudiation binding object to parse
     * @throws CpaException if the binding cannot be parsed
     */
    protected void parseNonRepudiation(CpaObjectRepository objectRepository, 
    		com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractNonRepudiation nonRepudiation)
    		throws CpaException
    {
    	// Inherited fields are parsed before this class's own reference is resolved.
    	super.parseNonRepudiation(objectRepository, nonRepudiation);

    	// Only the receiver variant of the binding is accepted; any other subtype throws
    	// ClassCastException at this cast.
    	com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverNonRepudiation rnr = 
    		(com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverNonRepudiation)nonRepudiation;
    	

		// Whatever the repository returns for the reference is stored as is; this method adds no
		// check of its own.
		pcSetsigningSecurityDetailsRef(this,
                objectRepository.getSecurityDetails(rnr.getSigningSecurityDetailsRef()));
    }

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

    /**
     * Wraps ClassNotFoundException as the unchecked NoClassDefFoundError so it can be called from
     * static initializers.
     */
    static java.lang.Class class$(java.lang.String className) 
	{
	    try { 
	        return java.lang.Class.forName(className); 
	    } catch (java.lang.ClassNotFoundException e) { 
	        throw new java.lang.NoClassDefFoundError(e.getMessage()); 
	    } 
    }
		
	// Lazily resolved class references
	static java.lang.Class     abstractNonRepudiationClass;
	static java.lang.Class     securityDetailsClass;
	static java.lang.Class     receiverNonRepudiationClass;
	/**
	 * Offset of this class's own field indexes. If the superclass manages 6 fields, the signing
	 * reference is index 6.
	 */
	private static int     pcInheritedFieldCount = com.elronor.webservices.collaboration.profiles.cppa.AbstractNonRepudiation.pcGetManagedFieldCount(); 
    
	/**
	 * Position 0 in these metadata arrays matches case 0 in the index switches below.
	 */
	private static String[] pcFieldNames = {
		"signingSecurityDetailsRef"
	};

	private static java.lang.Class[] pcFieldTypes = {
		((securityDetailsClass != null) ?
             securityDetailsClass :
             (securityDetailsClass=com.elronor.webservices.collaboration.profiles.cppa.ReceiverNonRepudiation.class$("com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails")))
    };

	private static byte[] pcFieldFlags = {
	 21 
	};
	
	/**
	 * Declared before the static block because that block passes these arrays and this superclass
	 * to PCRegistry.register and builds a prototype instance.
	 */
	private static Class pcPCSuperclass = (abstractNonRepudiationClass != null) ?
		abstractNonRepudiationClass :
		(abstractNonRepudiationClass = class$("com.elronor.webservices.collaboration.profiles.cppa.AbstractNonRepudiation"));
	
	static {PCRegistry.register(((receiverNonRepudiationClass != null) ? receiverNonRepudiationClass : (receiverNonRepudiationClass = class$("com.elronor.webservices.collaboration.profiles.cppa.ReceiverNonRepudiation"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,"ReceiverNonRepudiation", new ReceiverNonRepudiation());}

	protected transient boolean pcVersionInit;

	/**
	 * Superclass fields are reset first, then the signing reference.
	 */
	protected void pcClearFields(){
	super.pcClearFields();
	  signingSecurityDetailsRef = null;
	}
	
	/**
	 * Clears the new instance on request, attaches the manager by direct assignment and copies key
	 * values from the object id.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm,
		Object oid, boolean clear) {
		ReceiverNonRepudiation result = new ReceiverNonRepudiation();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	/**
	 * Variant without an object id; key fields are not touched.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm,
		boolean clear) {
		ReceiverNonRepudiation result = new ReceiverNonRepudiation();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	/**
	 * One more than the superclass count, for the reference declared here.
	 */
	protected static int pcGetManagedFieldCount() {
		return 1+com.elronor.webservices.collaboration.profiles.cppa.AbstractNonRepudiation.pcGetManagedFieldCount();
	}

	public void  pcReplaceField(int index) {
		// Indexes below the inherited count go to the superclass. With 6 inherited fields, index 6
		// maps to case 0 and index 7 is rejected.
		int newIndex = index - pcInheritedFieldCount;
		if (newIndex < 0) {
			super.pcReplaceField (index);
		} else {
			switch (newIndex)
			{
			case 0:
				// The cast requires the manager to supply SecurityDetails or null.
				this.signingSecurityDetailsRef = (com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails) this.pcStateManager.replaceObjectField(this, index);
			break;
			default:
				throw new IllegalArgumentException();
			}
			}
		}

		/**
		 * Processes the indexes in array order; an empty array is a no-op.
		 */
		public void  pcReplaceFields(int[] indexes) {
			for( int i = 0; i < indexes.length; i++){
			pcReplaceField( indexes[i]);
		}
	}

	public void  pcProvideField(int index) {
		int newIndex = index - pcInheritedFieldCount;
		if (newIndex < 0) {
			super.pcProvideField (index);
		} else {
		switch (newIndex)
		{
		case 0:
		// Gives the current raw value to the manager without registering an access.
		this.pcStateManager.providedObjectField(this, index, this.signingSecurityDetailsRef);
		break;
		default:
			throw new IllegalArgumentException();
		}
		}
	}

	public void  pcProvideFields(int[] indexes) {
		for( int i = 0; i < indexes.length; i++){
			pcProvideField( indexes[i]);
		}
	}

	/**
	 * Direct field copy from the other instance; neither state manager is involved.
	 */
	protected void  pcCopyField(ReceiverNonRepudiation o, int index) {
		int newIndex = index - pcInheritedFieldCount;
		if (newIndex < 0) {
			super.pcCopyField (o, index);
		} else {
		switch (newIndex)
		{
		case 0:
		this.signingSecurityDetailsRef = o.signingSecurityDetailsRef; 
		break;
		
		default:
			throw new IllegalArgumentException();
		}
		}
	}

	public void  pcCopyFields(Object o, int[] indexes) {
		ReceiverNonRepudiation objectToCopy = (ReceiverNonRepudiation) o;

		// Both instances must share the same state manager. Two unmanaged instances pass this
		// check but then fail the null check with IllegalStateException.
		if (objectToCopy.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for( int i = 0; i < indexes.length; i++){
			pcCopyField( objectToCopy, indexes[i]);
		}
	}

	private static final SecurityDetails pcGetsigningSecurityDetailsRef(ReceiverNonRepudiation o) {
		if (o.pcStateManager == null) {
			return o.signingSecurityDetailsRef;
		}
		// Local position 0 shifted past the inherited fields.
		int index = pcInheritedFieldCount + 0;
		o.pcStateManager.accessingField(index);
		return o.signingSecurityDetailsRef;
	}

	private static final void pcSetsigningSecurityDetailsRef(ReceiverNonRepudiation o, SecurityDetails newValue) {
		if (o.pcStateManager == null) {
			o.signingSecurityDetailsRef = newValue;
			return;
		}
		// The manager gets the index plus old and new values and applies the update, so the field
		// is not written here.
		o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 0,o.signingSecurityDetailsRef, newValue, 0);
	}

public void readExternal( ObjectInput objectinput )
    throws IOException, ClassNotFoundException
{
    // This sequence must mirror writeExternal: unmanaged superclass data, detached state, manager,
    // the inherited fields in order, then the signing reference.
    this.pcReadUnmanaged(objectinput);
    this.pcSetDetachedState(objectinput.readObject());
    this.pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)objectinput.readObject());
    this.hashFunction = (java.lang.String)objectinput.readObject();
    jpaId = objectinput.readLong();
    jpaVersion = objectinput.readInt();
    protocol = (java.lang.String)objectinput.readObject();
    protocolVersion = (java.lang.String)objectinput.readObject();
    this.signatureAlgorithms = (java.util.List)objectinput.readObject();
    // If a manager was restored, it is told the signature algorithm list was just deserialized so
    // it can proxy it again.
    if ( this.pcStateManager != null )
    this.pcStateManager.proxyDetachedDeserialized( 5 );
    // Restored by direct assignment, not through the setter, because this is raw state
    // reconstruction.
    this.signingSecurityDetailsRef = (com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails)objectinput.readObject();
}

protected void pcReadUnmanaged( ObjectInput objectinput )
    throws IOException, ClassNotFoundException
{
    super.pcReadUnmanaged(objectinput);
}

public void writeExternal( ObjectOutput objectoutput )
    throws IOException
{
    this.pcWriteUnmanaged(objectoutput);
    // When writeDetached reports that it has written the instance, this method stops here.
    if ( this.pcStateManager != null ) {
        if ( this.pcStateManager.writeDetached(objectoutput) )
        return;
    }
    else {
        // Without a manager, the detached state and a null manager are written so the reader
        // always finds these two objects first.
        objectoutput.writeObject(this.pcGetDetachedState());
        objectoutput.writeObject((org.apache.openjpa.enhance.StateManager)null);
    }
    objectoutput.writeObject(this.hashFunction);
    objectoutput.writeLong(jpaId);
    objectoutput.writeInt(jpaVersion);
    objectoutput.writeObject(this.protocol);
    objectoutput.writeObject(this.protocolVersion);
    objectoutput.writeObject(this.signatureAlgorithms);
    // The final entry, matching the last read in readExternal; reordering any of these writes
    // breaks previously serialized data.
    objectoutput.writeObject(this.signingSecurityDetailsRef);
}

protected void pcWriteUnmanaged( ObjectOutput objectoutput )
    throws IOException
{
    super.pcWriteUnmanaged(objectoutput);
}
}
