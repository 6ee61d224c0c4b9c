/*
 * Persists a certificate-exchange trust response as an entity whose own table row only links,
 * through the DocumentOID column, to an EdiintCemTrustResponseDoc that holds the actual values.
 * Each issuer-name, serial-number, status, rejection-reason and event-content accessor reads the
 * document reference through pcGetdocument and forwards the call to it. The pc* members implement
 * OpenJPA's PersistenceCapable contract for the single managed field. That field is numbered after
 * the superclass's managed fields, so a state manager can load, provide, copy and clear it by
 * index. readExternal and writeExternal serialize the same state in one fixed order, including
 * detached state and the document.
 */
package com.elronor.ediintmsg.cem;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse;

import java.io.Externalizable;
import java.math.BigInteger;

import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * Implementation of a CemTrustResponse.  Delegates all
 * data-fetch methods to the underlying EdiintCemTrustResponseDoc.
 */
@javax.persistence.Entity
@javax.persistence.Table(name = "ediintcemTrustResponses")
@javax.persistence.PrimaryKeyJoinColumn(name = "OID")
@javax.persistence.Inheritance( strategy = javax.persistence.InheritanceType.JOINED )
public class EdiintCemTrustResponse extends CertExchangeTrustResponse implements PersistenceCapable, Externalizable
{
	/*
     * Ties us to the appropriate db row which contains the actual fields.
     */
	@javax.persistence.OneToOne ( cascade = { javax.persistence.CascadeType.PERSIST, javax.persistence.CascadeType.REMOVE }, fetch = javax.persistence.FetchType.LAZY )
	@javax.persistence.JoinColumn( nullable = false, name = "DocumentOID" )
	@org.apache.openjpa.persistence.Dependent(true) 
	private EdiintCemTrustResponseDoc document;

	
    /**
     * Required by JPA
     */
    public EdiintCemTrustResponse()
    {
        // The document column is non-nullable, so even a JPA-created instance starts with an empty
        // document; pcNewInstance may null it again when asked to clear fields.
        document = new EdiintCemTrustResponseDoc();
    }

    public EdiintCemTrustResponse( EdiintCemTrustResponseDoc theDoc )
    {
        // The given document becomes the one every delegating accessor uses, and the cascade
        // settings persist and remove it along with this response.
        document = theDoc;
    }
    
    /**
     * @return Returns the document.
     */
    protected EdiintCemTrustResponseDoc getDocument()
    {
        // Goes through pcGetdocument rather than the field, so that on a managed instance the
        // state manager is told of the access and can fetch the lazily loaded document first.
        return pcGetdocument( this );
    }

    /**
     * @see com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse#getExtendedEventContent()
     */
    public com.elronor.events2.event.ExtendedEventContent getExtendedEventContent()
    {
        return pcGetdocument( this ).getExtendedEventContent();
    }

    /**
     * @see com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse#getCertificateIssuerName()
     */
    public String getCertificateIssuerName()
    {
        return pcGetdocument( this ).getCertificateIssuerName();
    }

    /**
     * @param theCertificateIssuerName the issuer name to store in the document
     */
    public void setCertificateIssuerName( String theCertificateIssuerName )
    {
        // Writes land in the document, not in this row; the document reference itself is
        // unchanged, so no field-write notification is made here.
        pcGetdocument( this ).setCertificateIssuerName( theCertificateIssuerName );
    }

    /**
     * @see com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse#getCertificateSerialNumber()
     */
    public BigInteger getCertificateSerialNumber()
    {
        return pcGetdocument( this ).getCertificateSerialNumber();
    }

    /**
     * @param theCertificateSerialNumber the serial number to store in the document
     */
    public void setCertificateSerialNumber( BigInteger theCertificateSerialNumber )
    {
        pcGetdocument( this ).setCertificateSerialNumber( theCertificateSerialNumber );
    }

    /**
     * @see com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse#getCertificateStatus()
     */
    public CertExchangeCertificateStatus getCertificateStatus()
    {
        return pcGetdocument( this ).getCertificateStatus();
    }

    /**
     * @param theStatus the certificate status to store in the document
     */
    public void setCertificateStatus( CertExchangeCertificateStatus theStatus )
    {
        pcGetdocument( this ).setCertificateStatus( theStatus );
    }

    /**
     * @see com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse#getReasonForRejection()
     */
    public String getReasonForRejection()
    {
        return pcGetdocument( this ).getReasonForRejection();
    }

    /**
     * @param theReasonForRejection the rejection reason to store in the document
     */
    public void setReasonForRejection( String theReasonForRejection )
    {
        pcGetdocument( this ).setReasonForRejection( theReasonForRejection );
    }

    /**
     * Display
     * 
     * @return display string.
     */
    public String toString()
    {
        StringBuffer theBuf = new StringBuffer();

        theBuf.append( "EdiintCemTrustResponse wrapping " );
        // Reading the document here may trigger its lazy load when the object is managed.
        theBuf.append( pcGetdocument( this ).toString() );

        return theBuf.toString();
    }

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError so it can be called
	 * from static field initializers and the static block, where checked exceptions cannot escape.
	 */
	static Class loadClassByName( String theClassName ) {
		Class aClass = null;
		try {
			aClass = Class.forName(theClassName);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError( e.getMessage() );
		}
		return aClass;
	}

	/**
	 * Index offset for this class's fields: the superclass's managed fields take indexes 0 to
	 * count-1, and document takes the index equal to this count.
	 */
	private static int pcInheritedFieldCount = CertExchangeTrustResponse.pcGetManagedFieldCount();
	private static String[] pcFieldNames = new String[] { "document" };
	private static Class[] pcFieldTypes = new Class[] { loadClassByName( "com.elronor.ediintmsg.cem.EdiintCemTrustResponseDoc" ) };
	private static byte[] pcFieldFlags = new byte[] { 21 };
	private static Class pcPCSuperclass = null;

	static {
		pcPCSuperclass = loadClassByName("com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse");
		// Must run after the static fields above are set, because registration passes the field
		// names, types and flags along with a prototype instance of this class.
		org.apache.openjpa.enhance.PCRegistry.register( loadClassByName( "com.elronor.ediintmsg.cem.EdiintCemTrustResponse" ), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EdiintCemTrustResponse", new EdiintCemTrustResponse() );
	}

	protected transient boolean pcVersionInit;

	/**
	 * Nulls the superclass fields first, then document, leaving the instance with no field values
	 * of its own.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		document = null;
	}

	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance( org.apache.openjpa.enhance.StateManager sm,
			Object oid, boolean clear ) {
		EdiintCemTrustResponse result = new EdiintCemTrustResponse();
		if ( clear ) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		// The key fields are set from the given object id only after the state manager is
		// attached.
		result.pcCopyKeyFieldsFromObjectId( oid );
		return result;
	}

	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance( org.apache.openjpa.enhance.StateManager sm,
			boolean clear ) {
		EdiintCemTrustResponse result = new EdiintCemTrustResponse();
		if ( clear ) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		// One more than the superclass's total; a subclass would count its own fields on top of
		// this.
		return 1 + CertExchangeTrustResponse.pcGetManagedFieldCount();
	}

	public void pcReplaceField( int idx ) {
		// Example: if the superclass manages 3 fields, idx 2 gives i = -1 and goes to the
		// superclass, idx 3 gives i = 0 and reloads document from the state manager, and idx 4
		// throws IllegalArgumentException.
		int i = idx - pcInheritedFieldCount;
		if ( i < 0 ) {
			super.pcReplaceField( idx );
			return;
		}
		switch ( i ) {
		case 0:
			this.document = (EdiintCemTrustResponseDoc) pcStateManager.replaceObjectField( this, idx );
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields( int[] idxs ) {
		for ( int i = 0; i < idxs.length; i++ ) {
			pcReplaceField( idxs[i] );
		}
	}

	public void pcProvideField( int idx ) {
		int i = idx - pcInheritedFieldCount;
		if ( i < 0 ) {
			super.pcProvideField( idx );
			return;
		}
		switch ( i ) {
		case 0:
			// Hands the current document value to the state manager without the access check that
			// the getters perform.
			pcStateManager.providedObjectField( this, idx, this.document );
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields( int[] idxs ) {
		for ( int i = 0; i < idxs.length; i++ ) {
			pcProvideField( idxs[i] );
		}
	}

	protected void pcCopyField( EdiintCemTrustResponse fromObject, int idx ) {
		int i = idx - pcInheritedFieldCount;
		if ( i < 0 ) {
			super.pcCopyField( fromObject, idx );
			return;
		}

		switch ( i ) {
		case 0:
			// Copies the reference only, so both instances then share the same document object.
			this.document = fromObject.document;
			return;
		}

		throw new IllegalArgumentException();
	}

	public void pcCopyFields( Object fromObject, int[] idxs ) {
		EdiintCemTrustResponse fo = (EdiintCemTrustResponse) fromObject;
		// Copying is allowed only between instances managed by the same non-null state manager; a
		// mismatch throws IllegalArgumentException and an unmanaged pair throws
		// IllegalStateException.
		if ( fo.pcStateManager != this.pcStateManager ) {
			throw new IllegalArgumentException();
		}
		if ( pcStateManager == null )
			throw new IllegalStateException();
		for ( int i = 0; i < idxs.length; i++ ) {
			pcCopyField( fo, idxs[i] );
		}
	}

	private static final EdiintCemTrustResponseDoc pcGetdocument(EdiintCemTrustResponse instance) {
		// Unmanaged instances, such as new or detached ones, read the field directly; managed ones
		// first report the access by index so the lazy field can be loaded.
		if (instance.pcStateManager == null) return instance.document;
		// check read access
		int idx = pcInheritedFieldCount + 0;
		instance.pcStateManager.accessingField(idx);
		return instance.document;
	}

	private static final void pcSetdocument(EdiintCemTrustResponse instance, EdiintCemTrustResponseDoc val) {
		if (instance.pcStateManager == null) {
			instance.document = val;
			return;
		}
		// let the state manager mediate the write
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.document, val, 0);
	}

	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
		// Reads must mirror writeExternal: unmanaged superclass state, detached state, state
		// manager, jpaId, jpaVersion, then the document; any change to one order must be made in
		// the other.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.document = (EdiintCemTrustResponseDoc) in.readObject();
	}

	protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		pcWriteUnmanaged(out);
		// A managed instance lets the state manager write its detached form; if it reports having
		// done so, the id, version and document are not written here.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			// An unmanaged instance writes its detached state followed by a null state manager,
			// matching the two readObject calls in readExternal.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		// Written last because readExternal reads the document last.
		out.writeObject(document);
	}

	protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
		super.pcWriteUnmanaged(out);
	}
}
