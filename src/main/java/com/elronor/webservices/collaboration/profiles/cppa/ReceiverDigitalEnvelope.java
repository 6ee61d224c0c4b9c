/*
 * Maps a receiver digital envelope binding onto a JPA entity that adds one certificate reference
 * to the inherited envelope state; the reference is fetched lazily and cascaded on persist.
 * parseDigitalEnvelope resolves that reference through the object repository and throws if no
 * certificate is found. The getters and setters go through static pc accessors, which defer to the
 * OpenJPA state manager when one is attached. The other pc methods let that manager provide,
 * replace and copy the field by absolute index, and this class's field comes after every field
 * counted by the superclass. writeExternal and readExternal serialize inherited and own state in
 * one fixed order that both sides must share.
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
 * ReceiverDigitalEnvelope represents the required encryption.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ReceiverDigitalEnvelope extends AbstractDigitalEnvelope 
                implements PersistenceCapable, Externalizable
{
	
	/**
	 * Joined through the CertificateOID column; the public getter and setter reach it through the
	 * pc accessors so an attached state manager can load it on first use and track changes.
	 */
	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY) @JoinColumn(name="CertificateOID")
	private Certificate encryptionCertificateRef;

    /**
     * Constructor to create an empty <code>ReceiverDigitalEnvelope</code>.
     */
    public ReceiverDigitalEnvelope()
    {
    	// The static registration block and both pcNewInstance methods create instances through
    	// this no-argument constructor.
    	super();
    }
    
    /**
     * Constructor to create a <code>ReceiverDigitalEnvelope</code> from a
     * binding.
     * @param objectRepository the active object repository
     * @param binding the ReceiverDigitalEnvelope binding
     * @throws CpaException if the ReceiverDigitalEnvelope cannot be built from
     *         the binding
     */
    public ReceiverDigitalEnvelope(CpaObjectRepository objectRepository,
    		com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverDigitalEnvelope binding)
            throws CpaException
    {
        super(objectRepository, binding);
    }
    
    /**
     * @return the certificate used for encryption
     */
	public Certificate getEncryptionCertificateRef()
	{
	    // With a state manager attached, it is told about the access first so a lazily fetched
	    // certificate can be loaded; without one, the field is returned as it stands.
	    return pcGetencryptionCertificateRef(this);
	}

	/**
	 * @param encryptionCertificate the certificate used for encryption
	 */
	public void setEncryptionCertificateRef(Certificate encryptionCertificate)
	{
		pcSetencryptionCertificateRef(this, encryptionCertificate);
	}
    
    /**
     * Parse a ReceiverDigitalEnvelope binding instance and map it to a
     * ReceiverDigitalEnvelope Model instance.
     * 
     * @param objectRepository the active object repository
     * @param digitalEnvelope the digital envelope to parse
     * @throws CpaException if the binding cannot be parsed or no certificate
     *         is found for its encryption certificate reference
     */
    protected void parseDigitalEnvelope(CpaObjectRepository objectRepository, 
    		com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractDigitalEnvelope digitalEnvelope)
    		throws CpaException
    {
    	// Superclass parsing runs before the certificate lookup, so the inherited fields are
    	// already set if the lookup throws.
    	super.parseDigitalEnvelope(objectRepository, digitalEnvelope);
    	
    	// The argument must be the receiver variant of the binding; any other subtype fails here
    	// with ClassCastException.
    	com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverDigitalEnvelope rde =
    		(com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverDigitalEnvelope)digitalEnvelope;
    	
    	// The repository result is stored before it is checked, so after a failed lookup the field
    	// is left null.
    	pcSetencryptionCertificateRef(this, objectRepository.getCertificate(rde.getEncryptionCertificateRef()));

        if (pcGetencryptionCertificateRef(this) == null)
        {
            // The exception message carries the unresolved reference so the missing certificate
            // can be identified.
            throw new CpaException("No certificate found for EncryptionCertificateRef: " + rde.getEncryptionCertificateRef());
        }
    }

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so this can run inside
     * static field initializers.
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
	static java.lang.Class     abstractDigitalEnvelopeClass;
	static java.lang.Class     certificateClass;
	static java.lang.Class     receiverDigitalEnvelopeClass;
	/**
	 * Own field indexes start at this value. For example, with 4 inherited fields the certificate
	 * reference is absolute index 4.
	 */
	private static int     pcInheritedFieldCount = com.elronor.webservices.collaboration.profiles.cppa.AbstractDigitalEnvelope.pcGetManagedFieldCount(); 
    
	/**
	 * Entry 0 in this array and in pcFieldTypes describes the field handled by case 0 in the
	 * switch statements below.
	 */
	private static String[] pcFieldNames = {
		"encryptionCertificateRef"
	};

	private static java.lang.Class[] pcFieldTypes = {
		((certificateClass != null) ?
             certificateClass :
             (certificateClass=com.elronor.webservices.collaboration.profiles.cppa.ReceiverDigitalEnvelope.class$("com.elronor.webservices.collaboration.profiles.cppa.Certificate")))
    };

	private static byte[] pcFieldFlags = {
	 21 
	};
	
	/**
	 * Static fields initialize in textual order, so these must stay above the registration block
	 * that follows, which reads them and also builds a prototype instance.
	 */
	private static Class pcPCSuperclass = (abstractDigitalEnvelopeClass != null) ?
		abstractDigitalEnvelopeClass :
		(abstractDigitalEnvelopeClass = class$("com.elronor.webservices.collaboration.profiles.cppa.AbstractDigitalEnvelope"));
	
	static {PCRegistry.register(((receiverDigitalEnvelopeClass != null) ? receiverDigitalEnvelopeClass : (receiverDigitalEnvelopeClass = class$("com.elronor.webservices.collaboration.profiles.cppa.ReceiverDigitalEnvelope"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,"ReceiverDigitalEnvelope", new ReceiverDigitalEnvelope());}

	protected transient boolean pcVersionInit;

	/**
	 * Inherited fields are cleared first, then this class's reference, so neither level keeps
	 * stale state.
	 */
	protected void pcClearFields(){
	super.pcClearFields();
	  encryptionCertificateRef = null;
	}
	
	/**
	 * The new instance is optionally cleared, then gets the manager by direct assignment, and then
	 * its key fields are filled from the object id.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm,
		Object oid, boolean clear) {
		ReceiverDigitalEnvelope result = new ReceiverDigitalEnvelope();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	/**
	 * Same as the other overload but with no object id, so key fields keep the values left by the
	 * constructor or by clearing.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm,
		boolean clear) {
		ReceiverDigitalEnvelope result = new ReceiverDigitalEnvelope();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	/**
	 * The superclass count plus the single reference declared here.
	 */
	protected static int pcGetManagedFieldCount() {
		return 1+com.elronor.webservices.collaboration.profiles.cppa.AbstractDigitalEnvelope.pcGetManagedFieldCount();
	}

	public void  pcReplaceField(int index) {
		// A negative result means the index belongs to a superclass. With 4 inherited fields,
		// index 2 is passed to super and index 4 becomes case 0.
		int newIndex = index - pcInheritedFieldCount;
		if (newIndex < 0) {
			super.pcReplaceField (index);
		} else {
			switch (newIndex)
			{
			case 0:
				// The value comes from the state manager, and the cast requires it to be a
				// Certificate or null.
				this.encryptionCertificateRef = (com.elronor.webservices.collaboration.profiles.cppa.Certificate) this.pcStateManager.replaceObjectField(this, index);
			break;
			default:
				throw new IllegalArgumentException();
			}
			}
		}

		/**
		 * Replaces the fields in array order; an empty array changes nothing.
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
		// Hands over the raw field value without notifying the manager of an access, so no lazy
		// load is triggered.
		this.pcStateManager.providedObjectField(this, index, this.encryptionCertificateRef);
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
	 * Reads the other instance's field directly, bypassing both state managers.
	 */
	protected void  pcCopyField(ReceiverDigitalEnvelope o, int index) {
		int newIndex = index - pcInheritedFieldCount;
		if (newIndex < 0) {
			super.pcCopyField (o, index);
		} else {
		switch (newIndex)
		{
		case 0:
		this.encryptionCertificateRef = o.encryptionCertificateRef; 
		break;
		
		default:
			throw new IllegalArgumentException();
		}
		}
	}

	public void  pcCopyFields(Object o, int[] indexes) {
		ReceiverDigitalEnvelope objectToCopy = (ReceiverDigitalEnvelope) o;

		// The mismatch check runs first, so two unmanaged instances pass it and then fail with
		// IllegalStateException.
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

	private static final Certificate pcGetencryptionCertificateRef(ReceiverDigitalEnvelope o) {
		if (o.pcStateManager == null) {
			return o.encryptionCertificateRef;
		}
		// Absolute index of the reference: the inherited count plus its local position 0.
		int index = pcInheritedFieldCount + 0;
		o.pcStateManager.accessingField(index);
		return o.encryptionCertificateRef;
	}

	private static final void pcSetencryptionCertificateRef(ReceiverDigitalEnvelope o, Certificate newValue) {
		if (o.pcStateManager == null) {
			o.encryptionCertificateRef = newValue;
			return;
		}
		// Under management the field is not assigned here; the manager receives the index and the
		// old and new values and performs the update itself.
		o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 0,o.encryptionCertificateRef, newValue, 0);
	}

public void readExternal( ObjectInput objectinput )
    throws IOException, ClassNotFoundException
{
    // Reads must match writeExternal exactly: superclass unmanaged data, detached state, state
    // manager, then the inherited fields, and finally the certificate reference.
    this.pcReadUnmanaged(objectinput);
    this.pcSetDetachedState(objectinput.readObject());
    this.pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)objectinput.readObject());
    this.encryptionAlgorithms = (java.util.List)objectinput.readObject();
    // A restored state manager is told that the list just read came from deserialization, so it
    // can wrap it again.
    if ( this.pcStateManager != null )
    this.pcStateManager.proxyDetachedDeserialized( 0 );
    jpaId = objectinput.readLong();
    jpaVersion = objectinput.readInt();
    protocol = (java.lang.String)objectinput.readObject();
    protocolVersion = (java.lang.String)objectinput.readObject();
    // Assigned directly rather than through the setter, because this restores raw state.
    this.encryptionCertificateRef = (com.elronor.webservices.collaboration.profiles.cppa.Certificate)objectinput.readObject();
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
    // If writeDetached reports that it wrote the instance, nothing more is written here.
    if ( this.pcStateManager != null ) {
        if ( this.pcStateManager.writeDetached(objectoutput) )
        return;
    }
    else {
        // Unmanaged instances write their detached state and a null manager, so readExternal
        // always finds these two objects in place.
        objectoutput.writeObject(this.pcGetDetachedState());
        objectoutput.writeObject((org.apache.openjpa.enhance.StateManager)null);
    }
    objectoutput.writeObject(this.encryptionAlgorithms);
    objectoutput.writeLong(jpaId);
    objectoutput.writeInt(jpaVersion);
    objectoutput.writeObject(this.protocol);
    objectoutput.writeObject(this.protocolVersion);
    // Written last to mirror readExternal; any change to this order breaks reading of streams
    // written earlier.
    objectoutput.writeObject(this.encryptionCertificateRef);
}

protected void pcWriteUnmanaged( ObjectOutput objectoutput )
    throws IOException
{
    super.pcWriteUnmanaged(objectoutput);
}
}
