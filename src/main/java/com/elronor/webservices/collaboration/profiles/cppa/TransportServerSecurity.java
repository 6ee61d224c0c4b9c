/*
 * Maps a CPA transport server security element onto a JPA entity with its own joined table, linked
 * one-to-one to a Certificate and a SecurityDetails row. The parsing constructor first lets the
 * superclass copy the inherited settings from a v20b element, then resolves the two string
 * references through a CpaObjectRepository, throwing CpaException when a non-blank reference has
 * no match. The public accessors and the parsing step go through static helpers that touch the
 * field directly when no OpenJPA StateManager is attached and otherwise notify it. The index-based
 * methods let that manager provide, replace and copy the two fields by number, offset past the
 * fields the superclass manages, and externalization writes and reads inherited and own fields in
 * one fixed order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.dalrolia.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * With JOINED inheritance the columns of this class live in the TransportServerSecurity table, and
 * its OID column joins each row to the matching row of the parent's table.
 */
@Entity
@Table(name="TransportServerSecurity")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class TransportServerSecurity extends AbstractTransportSecurity implements PersistenceCapable, Externalizable {


    private final static Logger logger = Logger.getLogger(TransportServerSecurity.class.getName());

    /**
     * Loaded lazily, so the getter must pass through the state manager before the value is usable.
     * Only PERSIST cascades: persisting this entity also persists a new certificate, but removing
     * or merging does not reach it.
     */
    @OneToOne(cascade={javax.persistence.CascadeType.PERSIST}, fetch=javax.persistence.FetchType.LAZY)
    @JoinColumn(name="CertificateOID")
    private Certificate serverCertificateRef;

    /**
     * Same lazy, persist-only mapping as the certificate, joined through the SecurityDetailsOID
     * column.
     */
    @OneToOne(cascade={javax.persistence.CascadeType.PERSIST}, fetch=javax.persistence.FetchType.LAZY)
    @JoinColumn(name="SecurityDetailsOID")
    private SecurityDetails clientSecurityDetailsRef;

    public Certificate getServerCertificateRef() {
        // Goes through the helper so an attached state manager can load the lazy field before it
        // is returned.
        return pcGetserverCertificateRef(this);
    }

    public void setClientCertificateRef(final Certificate val) {
        // Writes val into the server certificate reference via the helper, so a managed instance
        // records the change instead of assigning silently.
        pcSetserverCertificateRef(this, val);
    }

    public SecurityDetails getClientSecurityDetailsRef() {
        // Like the certificate getter, this lets an attached state manager load the lazy reference
        // first.
        return pcGetclientSecurityDetailsRef(this);
    }

    public void setServerSecurityDetailsRef(final SecurityDetails val) {
        // Writes val into the client security details reference through the state-manager-aware
        // setter.
        pcSetclientSecurityDetailsRef(this, val);
    }

    protected void parseTransportServerSecurity(CpaObjectRepository repository
            , com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportServerSecurity ts) throws CpaException {

        // A null, empty or blank reference is skipped and leaves the field as it was, which is
        // null on a freshly built instance.
        final String certId = ts.getServerCertificateRef();
        if(!StringUtil.isNullEmptyOrBlank(certId)) {
            // The repository lookup is stored first and checked afterwards; a non-blank id with no
            // match throws, so the security details lookup below never runs in that case.
            pcSetserverCertificateRef(this, repository.getCertificate(certId));
            if(pcGetserverCertificateRef(this) == null)
                throw new CpaException("No certificate found for ServerCertificateRef: " + certId);
        }

        final String secRef = ts.getClientSecurityDetailsRef();
        if(!StringUtil.isNullEmptyOrBlank(secRef)) {
            // Same rule as the certificate: the reference is optional, but a non-blank one must
            // resolve, otherwise CpaException names the missing id.
            pcSetclientSecurityDetailsRef(this, repository.getSecurityDetails(secRef));
            if(pcGetclientSecurityDetailsRef(this) == null)
                throw new CpaException("No SecurityDetails found for clientSecurityDetailsRef: " + secRef);
        }
    }


    /**
     * Also used by the static initializer and by pcNewInstance, which build empty instances before
     * the state manager fills them.
     */
    public TransportServerSecurity() {
    }

    public TransportServerSecurity(CpaObjectRepository repository
            , com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportServerSecurity ts) throws CpaException {
        // The superclass must read the inherited fields from ts before the references are
        // resolved.
        super(ts);



        parseTransportServerSecurity(repository, ts);
    }


    // enhanced by OpenJPA
    private static java.lang.Class pcFieldTypes[];

    // enhanced by OpenJPA
    private static java.lang.Class pcPCSuperclass = (TransportServerSecurity.abstractTransportSecurityClass != null) ? TransportServerSecurity.abstractTransportSecurityClass : (TransportServerSecurity.abstractTransportSecurityClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractTransportSecurity"));

    // enhanced by OpenJPA
    private static java.lang.String pcFieldNames[];

    // enhanced by OpenJPA
    private static byte pcFieldFlags[];

    // enhanced by OpenJPA
    private static int pcInheritedFieldCount = AbstractTransportSecurity.pcGetManagedFieldCount();


    // enhanced by OpenJPA
    transient protected boolean pcVersionInit;

    /**
     * Returns the enhancement contract version.
     */
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }


    /**
     * Lazily filled caches of Class objects, each set the first time classForName resolves that
     * name, so later lookups reuse the cached value.
     */
    static java.lang.Class abstractTransportSecurityClass; // enhanced by OpenJPA
    static java.lang.Class securityDetailsClass; // enhanced by OpenJPA
    static java.lang.Class certificateClass; // enhanced by OpenJPA
    static java.lang.Class transportServerSecurityClass; // enhanced by OpenJPA


    static
    {
        // Names, types and flags share one index order, clientSecurityDetailsRef at 0 and
        // serverCertificateRef at 1, and the switch cases in pcReplaceField, pcProvideField and
        // pcCopyField use the same local numbering.
        pcFieldNames = new java.lang.String[2];
        pcFieldNames[0] = "clientSecurityDetailsRef";
        pcFieldNames[1] = "serverCertificateRef";
        pcFieldTypes = new java.lang.Class[2];
        pcFieldTypes[0] = (securityDetailsClass != null) ? securityDetailsClass : (securityDetailsClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails"));
        pcFieldTypes[1] = (certificateClass != null) ? certificateClass : (certificateClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.Certificate"));
        pcFieldFlags = new byte[2];
        pcFieldFlags[0] = (byte) 21;
        pcFieldFlags[1] = (byte) 21;
        // Registers the field metadata, the superclass, the alias "TransportServerSecurity" and a
        // blank instance with the OpenJPA registry; the instance serves as a factory through
        // pcNewInstance.
        org.apache.openjpa.enhance.PCRegistry.register( (transportServerSecurityClass != null) ? transportServerSecurityClass : (transportServerSecurityClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity")),pcFieldNames,pcFieldTypes,pcFieldFlags,pcPCSuperclass,"TransportServerSecurity",new com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity());
    }


    /** Returns associated Class Object */
    static Class classForName(String className) {
        try {
            return java.lang.Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrown as an unchecked error so the method can be called from static field
            // initializers and the static block, which cannot throw ClassNotFoundException.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** Generated by OpenJPA. */
    protected void pcClearFields()
    {
        // Inherited fields are cleared before this class's two references, so a cleared instance
        // holds no state from either level.
        super.pcClearFields(); //clearing inherited fields


        clientSecurityDetailsRef = null;

        serverCertificateRef = null;
    }


    /** Generated by OpenJPA. */
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, java.lang.Object objectId, boolean clear)
    {
        com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity result = new com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity();
        // With clear set, the fields are reset before the state manager is attached; the key
        // fields are then filled from objectId.
        if (clear) result.pcClearFields();
        result.pcStateManager = stateManager;
        result.pcCopyKeyFieldsFromObjectId(objectId);
        return result;
    }

    /** Generated by OpenJPA. */
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, boolean clear)
    {
        com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity result = new com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity();
        if (clear) result.pcClearFields();
        result.pcStateManager = stateManager;
        return result;
    }

    /** Generated by OpenJPA. */
    protected static int pcGetManagedFieldCount()
    {
        // Own fields are counted after the inherited ones, so a subclass would start its numbering
        // past this total.
        return 2 + AbstractTransportSecurity.pcGetManagedFieldCount();
    }

    /** Generated by OpenJPA. */
    public void pcReplaceField(int fieldIndex)
    {
        // Converts the absolute field index into a local one; for example, if the superclass
        // managed 4 fields, index 5 gives i = 1, the server certificate, while index 3 goes to the
        // superclass.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcReplaceField(fieldIndex);
            return;
        }

        switch (i)
        {
            case 0:
                // Takes the new value from the state manager, which is required to be attached
                // here; an index past the two local fields throws IllegalArgumentException.
                this.clientSecurityDetailsRef = (com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails) this.pcStateManager.replaceObjectField(this, fieldIndex);
                break;

            case 1:
                this.serverCertificateRef = (com.elronor.webservices.collaboration.profiles.cppa.Certificate) this.pcStateManager.replaceObjectField(this, fieldIndex);
                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    /** Generated by OpenJPA. */
    public void pcReplaceFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
            this.pcReplaceField(fieldIndices[i]);
    }

    /** Generated by OpenJPA. */
    public void pcProvideField(int fieldIndex)
    {
        // Reads the static offset through this, but it is the same class-wide value used in
        // pcReplaceField.
        int i = fieldIndex - this.pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcProvideField(fieldIndex);
            return;
        }

        switch (i)
        {
            case 0:
                // Hands the current value to the state manager without notifying it of access,
                // unlike the public getter.
                this.pcStateManager.providedObjectField(this, fieldIndex, this.clientSecurityDetailsRef);
                break;

            case 1:
                this.pcStateManager.providedObjectField(this, fieldIndex, this.serverCertificateRef);
                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    /** Generated by OpenJPA. */
    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
            this.pcProvideField(fieldIndices[i]);
    }

    /** Generated by OpenJPA. */
    protected void pcCopyField(com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity source, int fieldIndex)
    {
        int i = fieldIndex - this.pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcCopyField(source, fieldIndex);
            return;
        }

        switch (i)
        {
            case 0:
                // Plain reference copy: both instances end up pointing at the same SecurityDetails
                // object.
                this.clientSecurityDetailsRef = source.clientSecurityDetailsRef;

                break;

            case 1:
                this.serverCertificateRef = source.serverCertificateRef;

                break;

            default:
                throw new IllegalArgumentException();
        }

    }

    /** Generated by OpenJPA. */
    public void pcCopyFields(java.lang.Object source, int[] fieldIndices)
    {
        com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity other = (com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity) source;
        // Both instances must share the same state manager, and it must be non-null; two unmanaged
        // instances pass this check but fail the next one with IllegalStateException.
        if (other.pcStateManager != this.pcStateManager) throw new IllegalArgumentException();
        if (this.pcStateManager == null) throw new IllegalStateException();
        for (int i = 0; i < fieldIndices.length; i++)
            this.pcCopyField(other, fieldIndices[i]);
    }

    /** Generated by OpenJPA. */
    private static final com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails pcGetclientSecurityDetailsRef(TransportServerSecurity instance)
    {
        // Without a state manager the field is returned as stored, so a detached or new instance
        // never triggers loading.
        if (instance.pcStateManager == null)
            return instance.clientSecurityDetailsRef;
        int i = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(i);
        return instance.clientSecurityDetailsRef;
    }

    /** Generated by OpenJPA. */
    private static final void pcSetclientSecurityDetailsRef(TransportServerSecurity instance, com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails value)
    {
        if (instance.pcStateManager == null)
        {
            instance.clientSecurityDetailsRef = value;
            return;
        }

        // The field is not assigned here; the state manager receives the old and new values and is
        // left to apply the change.
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.clientSecurityDetailsRef, value, 0);
    }

    /** Generated by OpenJPA. */
    private static final com.elronor.webservices.collaboration.profiles.cppa.Certificate pcGetserverCertificateRef(TransportServerSecurity instance)
    {
        if (instance.pcStateManager == null)
            return instance.serverCertificateRef;
        int i = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.serverCertificateRef;
    }

    /** Generated by OpenJPA. */
    private static final void pcSetserverCertificateRef(TransportServerSecurity instance, com.elronor.webservices.collaboration.profiles.cppa.Certificate value)
    {
        if (instance.pcStateManager == null)
        {
            instance.serverCertificateRef = value;
            return;
        }

        // Index pcInheritedFieldCount + 1 matches the position of serverCertificateRef in
        // pcFieldNames.
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.serverCertificateRef, value, 0);
    }

    /** Generated by OpenJPA. */
    public void readExternal(ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException
    {
        this.pcReadUnmanaged(in); //reading unmanaged fields


        // The detached state and the state manager are read in the order writeExternal emits them
        // when no manager was attached, where the second object is the null it wrote.
        this.pcSetDetachedState(in.readObject());
        this.pcReplaceStateManager((StateManager) in.readObject());
        this.encryptionAlgorithms = (java.util.List) in.readObject();
        StateManager pcsm = this.pcStateManager;

        if (pcsm != null)
            pcsm.proxyDetachedDeserialized(0);


        // The remaining reads must follow the write order in writeExternal exactly, since
        // ObjectInput has no field names.
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.transportSecProtocol = (java.lang.String) in.readObject();
        this.transportSecProtocolVersion = (java.lang.String) in.readObject();
        this.clientSecurityDetailsRef = (com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails) in.readObject();
        this.serverCertificateRef = (com.elronor.webservices.collaboration.profiles.cppa.Certificate) in.readObject();
    }

    /** Generated by OpenJPA. */
    protected void pcReadUnmanaged(java.io.ObjectInput in)
            throws java.io.IOException, java.lang.ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }

    /** Generated by OpenJPA. */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        this.pcWriteUnmanaged(out); //writing unmanaged fields

        // When an attached manager writes the detached form itself and returns true, nothing else
        // is written by this method.
        if (this.pcStateManager != null)
        {
            // the state manager may write the detached form itself
            if (this.pcStateManager.writeDetached(out))
                return;
        }
        else
        {
            out.writeObject(this.pcGetDetachedState());
            // A null placeholder keeps the stream layout equal to the managed case, so
            // readExternal can always read a state manager object at this position.
            out.writeObject(null);
        }

        // Inherited and own fields are written directly, bypassing the state manager, in the order
        // readExternal reads them back.
        out.writeObject(this.encryptionAlgorithms);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.transportSecProtocol);
        out.writeObject(this.transportSecProtocolVersion);
        out.writeObject(this.clientSecurityDetailsRef);
        out.writeObject(this.serverCertificateRef);
    }

    /** Generated by OpenJPA. */
    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException
    {
        super.pcWriteUnmanaged(out);
    }




}
