/*
 * Persists the transport-level client security settings of a collaboration profile: a link to the
 * client certificate and a link to the server's security details, stacked on the fields kept by
 * AbstractTransportSecurity in a table joined to its parent by OID. An instance is built from a
 * parsed XML (JAXB) object, with each reference name resolved through a CpaObjectRepository. All
 * reads and writes of the two links go through static helpers that notify an attached OpenJPA
 * StateManager, which in turn pulls and pushes values by absolute field index through
 * pcProvideField and pcReplaceField. The static initializer registers the field metadata with
 * PCRegistry, and writeExternal and readExternal must keep the same field order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.dalrolia.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * EJB object for TransportClientSecurity.
 */
@Entity
@Table(name = "TransportClientSecurity")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class TransportClientSecurity extends AbstractTransportSecurity implements PersistenceCapable, Externalizable {

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(TransportClientSecurity.class.getName());

	/**
	 * Lazy one-to-one link whose persist cascades, so a new Certificate found in the repository is
	 * stored together with this row.
	 */
	@OneToOne(fetch=FetchType.LAZY, cascade=CascadeType.PERSIST)
	@JoinColumn(name = "CertificateOID")
	private Certificate clientCertificateRef;	// pk to Certificate for client cert

	@OneToOne(fetch=FetchType.LAZY, cascade=CascadeType.PERSIST)
	@JoinColumn(name = "SecurityDetailsOID")
	private SecurityDetails serverSecurityDetailsRef;	// pk to SecurityDetails for server cert

	/**
	 * No-argument form used by pcNewInstance and by the prototype handed to PCRegistry; it sets
	 * neither link.
	 */
	public TransportClientSecurity() {
		super();
	}

	/**
	 * Constructor
	 * @param cpaRep
	 * @param jaxbObj
	 */
	public TransportClientSecurity(CpaObjectRepository cpaRep, com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportClientSecurity jaxbObj) throws CpaException {
		// The superclass consumes the shared JAXB fields first, so parsing below only fills this
		// class's two links.
		super(jaxbObj);

		// Get all the fields and sub-object of the object parameter & set them on this.
		parseTransportClientSecurity(cpaRep, jaxbObj);
	}

	/**
	 * Get Client Certificate Ref
	 * @return clientCertificateRef
	 */
	public Certificate getClientCertificateRef() { return pcGetclientCertificateRef(this); }
	/**
	 * With a StateManager attached, this call does not assign the field itself; the manager is
	 * handed the old and new value and decides when the field is written.
	 */
	public void setClientCertificateRef(Certificate cert) { pcSetclientCertificateRef(this, cert); }

	/**
	 * Get Server Security Details Ref
	 * @return the serverSecurityDetailsRef
	 */
	public SecurityDetails getServerSecurityDetailsRef() { return pcGetserverSecurityDetailsRef(this); }
	public void setServerSecurityDetailsRef(SecurityDetails secDet) { pcSetserverSecurityDetailsRef(this, secDet); }

	/**
	 * Parse the JAXB XML object for use by this EJB object.
	 *
	 * @param cpaRep
	 * @param jaxbObj
	 * @throws CpaException
	 */
	protected void parseTransportClientSecurity(CpaObjectRepository cpaRep, com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportClientSecurity jaxbObj)throws CpaException {
		// get the certificate for this client
		String jaxbCert = jaxbObj.getClientCertificateRef();
		// A null, empty or blank name leaves the link untouched rather than clearing it.
		if(!StringUtil.isNullEmptyOrBlank(jaxbCert)) {
			pcSetclientCertificateRef(this, cpaRep.getCertificate(jaxbCert));
			// A name that the repository cannot resolve is an error for the certificate, e.g. a
			// ref "clientCert" with no matching entry throws CpaException.
			if ( pcGetclientCertificateRef(this)==null)
				throw new CpaException("No certificate found for ClientCertificateRef: "+jaxbCert);
		}

		// get the security details for the server
		String detailsInfo = jaxbObj.getServerSecurityDetailsRef();
		if(!StringUtil.isNullEmptyOrBlank(detailsInfo)) {
			// Unlike the certificate, an unresolved details name is not checked, so the link
			// simply ends up null.
			pcSetserverSecurityDetailsRef(this, cpaRep.getSecurityDetails(detailsInfo));
		}

	}

	public int pcGetEnhancementContractVersion()
	    {
	        return 2;
	    }

	    /**
	     * Turns the checked ClassNotFoundException into an unchecked error so it can be thrown
	     * from the static initializer.
	     */
	    static Class loadClass(String name) {
	    	try {
	    		 return Class.forName(name);
	    	}
	    	catch (ClassNotFoundException cnfe) {
	    		 throw new NoClassDefFoundError(cnfe.getMessage());
	    	}
	    }

	    /**
	     * Superclass fields are cleared before this class's two links, matching the
	     * inherited-first index layout.
	     */
	    protected void pcClearFields()
	    {
	        super.pcClearFields();
	        clientCertificateRef = null;
	        serverSecurityDetailsRef = null;
	    }

	    /**
	     * The manager is set directly on the fresh object without any notification; the oid
	     * variant then copies key fields from the object id.
	     */
	    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
	    {
	        TransportClientSecurity result = new TransportClientSecurity();
	        if(clear)
	        {
	            result.pcClearFields();
	        }
	        result.pcStateManager = sm;
	        result.pcCopyKeyFieldsFromObjectId(oid);
	        return result;
	    }

	    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	    {
	        TransportClientSecurity result = new TransportClientSecurity();
	        if(clear)
	        {
	            result.pcClearFields();
	        }
	        result.pcStateManager = sm;
	        return result;
	    }

	    /**
	     * Own two links plus every field managed by the superclass; the static block takes the
	     * superclass figure the same way as its index offset.
	     */
	    protected static int pcGetManagedFieldCount()
	    {
	        return 2 + AbstractTransportSecurity.pcGetManagedFieldCount();
	    }

	    public void pcReplaceField(int index)
	    {
	        // Absolute indexes below the inherited count belong to the superclass. Example: with 5
	        // inherited fields, index 5 is clientCertificateRef, 6 is serverSecurityDetailsRef, 3
	        // goes to super, and 7 throws IllegalArgumentException.
	        int i = index - pcInheritedFieldCount;
	        if(i < 0)
	        {
	            super.pcReplaceField(index);
	            return;
	        }
	        switch(i)
	        {
	        case 0:
	            clientCertificateRef = (Certificate)pcStateManager.replaceObjectField(this, index);
	            return;

	        case 1:
	            serverSecurityDetailsRef = (SecurityDetails)pcStateManager.replaceObjectField(this, index);
	            return;
	        }
	        throw new IllegalArgumentException();
	    }

	    /**
	     * Replaces each listed index in array order; an empty array does nothing and a null array
	     * fails with NullPointerException on length.
	     */
	    public void pcReplaceFields(int argIndices[])
	    {
	        int i = 0;
	        do
	        {
	            if(i >= argIndices.length)
	            {
	                break;
	            }
	            pcReplaceField(argIndices[i]);
	            i++;
	        } while(true);
	    }

	    public void pcProvideField(int index)
	    {
	        // Same index split as pcReplaceField, but here the current value is handed to the
	        // manager instead of taken from it.
	        int i = index - pcInheritedFieldCount;
	        if(i < 0)
	        {
	            super.pcProvideField(index);
	            return;
	        }
	        switch(i)
	        {
	        case 0:
	            pcStateManager.providedObjectField(this, index, clientCertificateRef);
	            return;

	        case 1:
	            pcStateManager.providedObjectField(this, index, serverSecurityDetailsRef);
	            return;
	        }
	        throw new IllegalArgumentException();
	    }

	    public void pcProvideFields(int argIndices[])
	    {
	        int i = 0;
	        do
	        {
	            if(i >= argIndices.length)
	            {
	                break;
	            }
	            pcProvideField(argIndices[i]);
	            i++;
	        } while(true);
	    }

	    /**
	     * Copies the raw reference from the source, so both instances then point at the same
	     * Certificate and SecurityDetails objects, without telling the manager.
	     */
	    protected void pcCopyField(TransportClientSecurity sourceSec, int index)
	    {
	        int i = index - pcInheritedFieldCount;
	        if(i < 0)
	        {
	            super.pcCopyField(sourceSec, index);
	            return;
	        }
	        switch(i)
	        {
	        case 0:
	            clientCertificateRef = sourceSec.clientCertificateRef;
	            return;

	        case 1:
	            serverSecurityDetailsRef = sourceSec.serverSecurityDetailsRef;
	            return;
	        }
	        throw new IllegalArgumentException();
	    }

	    public void pcCopyFields(Object fromObject, int argIndices[])
	    {
	        // A fromObject of another type fails the cast with ClassCastException before any
	        // check.
	        TransportClientSecurity sourceSec = (TransportClientSecurity)fromObject;
	        // Both instances must share one manager; if both have none, this check passes and the
	        // next one throws IllegalStateException instead.
	        if(sourceSec.pcStateManager != pcStateManager)
	        {
	            throw new IllegalArgumentException();
	        }
	        if(pcStateManager == null)
	        {
	            throw new IllegalStateException();
	        }
	        int i = 0;
	        do
	        {
	            if(i >= argIndices.length)
	            {
	                break;
	            }
	            pcCopyField(sourceSec, argIndices[i]);
	            i++;
	        } while(true);
	    }

	    private static final Certificate pcGetclientCertificateRef(TransportClientSecurity instance)
	    {
	        if(instance.pcStateManager == null)
	        {
	            return instance.clientCertificateRef;
	        } else
	        {
	            // The manager is told first so it can load the lazy link before the field is read;
	            // detached or new instances skip this.
	            instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
	            return instance.clientCertificateRef;
	        }
	    }

	    private static final void pcSetclientCertificateRef(TransportClientSecurity instance, Certificate certificate)
	    {
	        if(instance.pcStateManager == null)
	        {
	            instance.clientCertificateRef = certificate;
	        } else
	        {
	            // The last argument is passed as 0 for both links.
	            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.clientCertificateRef, certificate, 0);
	        }
	    }

	    private static final SecurityDetails pcGetserverSecurityDetailsRef(TransportClientSecurity instance)
	    {
	        if(instance.pcStateManager == null)
	        {
	            return instance.serverSecurityDetailsRef;
	        } else
	        {
	            // Local index 1 matches position 1 in pcFieldNames and case 1 in the switch
	            // statements.
	            instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
	            return instance.serverSecurityDetailsRef;
	        }
	    }

	    private static final void pcSetserverSecurityDetailsRef(TransportClientSecurity instance, SecurityDetails securityDetails)
	    {
	        if(instance.pcStateManager == null)
	        {
	            instance.serverSecurityDetailsRef = securityDetails;
	        } else
	        {
	            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.serverSecurityDetailsRef, securityDetails, 0);
	        }
	    }

	    protected transient boolean pcVersionInit;
	    /**
	     * Set once by the static block to the superclass's managed field count; every absolute
	     * index in this class is this value plus 0 or 1.
	     */
	    private static int pcInheritedFieldCount;
	    /**
	     * Order of names, types and flags must stay aligned with the case numbers used in the
	     * provide, replace and copy switches.
	     */
	    private static String pcFieldNames[];
	    private static Class pcFieldTypes[];
	    private static byte pcFieldFlags[];
	    private static Class pcPCSuperclass;
	    /**
	     * Class references cached by loadClass so each class name is looked up only once.
	     */
	    static Class abstractTransportSecurityClass;
	    static Class certificateClass;
	    static Class securityDetailsClass;
	    static Class transportClientSecurityClass;

	    public void readExternal(ObjectInput in)
	        throws IOException, ClassNotFoundException
	    {
	        // Reads must follow writeExternal's order exactly: unmanaged data, detached state,
	        // state manager, algorithm list, id, version, protocol, protocol version, then the two
	        // links.
	        pcReadUnmanaged(in);
	      pcSetDetachedState(in.readObject());
	      // When the writer had no manager, this reads the null that writeExternal wrote in its
	      // place.
	      this.pcReplaceStateManager((StateManager)in.readObject());
	                this.encryptionAlgorithms = (List)in.readObject();
	      // Only an instance that came back with a manager has its detached proxies rebuilt.
	      if (pcStateManager!=null)
	      pcStateManager.proxyDetachedDeserialized(0);

	      jpaId = in.readLong();
	      jpaVersion = in.readInt();
	      transportSecProtocol = (String)in.readObject();
	      transportSecProtocolVersion = (String)in.readObject();
	        clientCertificateRef = (Certificate)in.readObject();
	        serverSecurityDetailsRef = (SecurityDetails)in.readObject();
	    }

	    protected void pcReadUnmanaged(ObjectInput in)
	        throws IOException, ClassNotFoundException
	    {
	      super.pcReadUnmanaged(in);
	    }

	    public void writeExternal(ObjectOutput out)
	        throws IOException
	    {
	        pcWriteUnmanaged(out);
	        // With a manager, the manager may write the whole detached form itself; a true result
	        // means nothing more follows in the stream.
	        if(pcStateManager != null)
	        {
	            if(pcStateManager.writeDetached(out))
	            {
	                return;
	            }
	        } else
	        {
	            // Without a manager, detached state plus a null placeholder are written so
	            // readExternal's two readObject calls stay in step.
	            out.writeObject(pcGetDetachedState());
	            out.writeObject(null);
	        }

	           out.writeObject(this.encryptionAlgorithms);
	        out.writeLong(jpaId);
	        out.writeInt(jpaVersion);
	        out.writeObject(transportSecProtocol);
	        out.writeObject(transportSecProtocolVersion);
	        out.writeObject(clientCertificateRef);
	        out.writeObject(serverSecurityDetailsRef);
	    }

	    protected void pcWriteUnmanaged(ObjectOutput out)
	        throws IOException
	    {
	        super.pcWriteUnmanaged(out);
	    }

	    static 
	    {
	        // Must run before registration, since the field indexes of the two links depend on
	        // this offset.
	        pcInheritedFieldCount = AbstractTransportSecurity.pcGetManagedFieldCount();
	        pcFieldNames = (new String[] {
	            "clientCertificateRef", "serverSecurityDetailsRef"
	        });
	        pcFieldTypes = (new Class[] {
	            certificateClass != null ? certificateClass : (certificateClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.Certificate")), securityDetailsClass != null ? securityDetailsClass : (securityDetailsClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails"))
	        });
	        pcFieldFlags = (new byte[] {
	            21, 21
	        });
	        pcPCSuperclass = com.elronor.webservices.collaboration.profiles.cppa.TransportClientSecurity.abstractTransportSecurityClass != null ? com.elronor.webservices.collaboration.profiles.cppa.TransportClientSecurity.abstractTransportSecurityClass : (com.elronor.webservices.collaboration.profiles.cppa.TransportClientSecurity.abstractTransportSecurityClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.AbstractTransportSecurity"));
	        // Registers the class under the alias "TransportClientSecurity" with a prototype
	        // instance, linking it to AbstractTransportSecurity as its persistent superclass.
	        PCRegistry.register(transportClientSecurityClass != null ? transportClientSecurityClass : (transportClientSecurityClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.TransportClientSecurity")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "TransportClientSecurity", new TransportClientSecurity());
	    }
}
