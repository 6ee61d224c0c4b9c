/*
 * Represents the local peer as a LocalParty whose peer flag is set by both constructors; it
 * reports itself as not cloneable and hands out a new health helper on request. For OpenJPA it
 * implements the PersistenceCapable contract but declares no managed fields of its own, so every
 * field index it receives is shifted by the inherited count and passed up to LocalParty. A static
 * block registers the class and a prototype instance with PCRegistry. As an Externalizable,
 * writeExternal emits unmanaged state, then either a detached form written by the state manager or
 * the detached id, a null state manager and a fixed sequence of 43 field values, and readExternal
 * must read that sequence back in the same order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.peernetwork.LocalPeerPartyHealth;
import com.elronor.collaboration.peernetwork.PeerNetworkException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * A single Party representing the local Peer.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
		value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN",
		justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
@Entity
@Inheritance( strategy=InheritanceType.SINGLE_TABLE ) // default, marked explicitly
public class LocalPeerParty extends LocalParty implements com.elronor.collaboration.HostedParty, PersistenceCapable, java.io.Externalizable
{
    /**
     * Number of managed fields LocalParty declares, used as the offset base: after subtracting it,
     * a negative index belongs to the superclass, and because this class adds no fields, any index
     * at or above it is rejected.
     */
    private static int pcInheritedFieldCount = LocalParty.pcGetManagedFieldCount();
    /**
     * These three empty arrays tell PCRegistry that this class contributes no managed fields of
     * its own.
     */
    private static java.lang.String[] pcFieldNames = {  }; 
    private static java.lang.Class[] pcFieldTypes = {  }; 
    private static byte[] pcFieldFlags = {  }; 
    /**
     * Resolved once and cached in localPartyClass by the assignment inside the ternary; static
     * fields initialize in textual order, so this is set before the static block at the bottom
     * registers it.
     */
    private static Class pcPCSuperclass = com.elronor.collaboration.LocalPeerParty.localPartyClass != null ? com.elronor.collaboration.LocalPeerParty.localPartyClass : (com.elronor.collaboration.LocalPeerParty.localPartyClass = com.elronor.collaboration.LocalPeerParty.classForName("com.elronor.collaboration.LocalParty") ); 
    protected transient boolean pcVersionInit;
    /**
     * Lazily filled caches for the Class objects, assigned by the ternaries the first time they
     * are needed.
     */
    static Class localPartyClass;
    static Class localPeerPartyClass;

    /**
     * Default constructor, required by JPA.  Peers are effectively Local (thus
     * hosted) but the "isPeer" field  tells us to treat them differently.
     */
    public LocalPeerParty() 
    {
    	super();
    	
    	// Set after the superclass constructor runs, so the peer flag holds whatever that
    	// constructor left in place.
    	this.setPeer(true);
    }
    
    /**
     * More typical constructor.
     * @param partyName The party name desired for the LocalParty.
     */
    public LocalPeerParty(String partyName) 
    {
    	super(partyName);

		// Same reason as the default constructor: the flag is applied after the named superclass
		// constructor.
		this.setPeer(true);
    }

	/**
	 * Always reports false, whatever value the inherited cloneable field holds.
	 */
	public boolean isCloneable()
	{
		return false;
	}

    /**
     * Method for getting a new helper object.
     * 
     * @throws PeerNetworkException upon hard error.
     * @return A new helper object.
     */
    public LocalPeerPartyHealth getMyHealth()
    throws PeerNetworkException
    {
    	// Builds a fresh helper around this instance on every call; nothing is cached.
    	return new LocalPeerPartyHealth( this );
    }

    public int pcGetEnhancementContractVersion()
    {
        // The OpenJPA enhancement contract version this class reports.
        return 2 ;
    }

    static Class classForName(java.lang.String name)
    {
        try
        {
            // ClassNotFoundException is checked, so it is rethrown as NoClassDefFoundError, which
            // lets this helper be used in static field initializers and static blocks.
            return Class.forName(name);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    static 
    {
        // Registers the class, its empty field metadata, the superclass and a prototype instance;
        // building that prototype runs the default constructor, which sets the peer flag.
        PCRegistry.register(com.elronor.collaboration.LocalPeerParty.localPeerPartyClass != null ?
              com.elronor.collaboration.LocalPeerParty.localPeerPartyClass : (com.elronor.collaboration.LocalPeerParty.localPeerPartyClass = com.elronor.collaboration.LocalPeerParty.classForName("com.elronor.collaboration.LocalPeerParty") ), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "LocalPeerParty", new com.elronor.collaboration.LocalPeerParty ()); 
    }

    protected void pcClearFields()
    {
        // With no fields of its own to reset, only the superclass reset is needed.
        super.pcClearFields();
    }

    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear)
    {
        // A blank instance is built with the default constructor, optionally cleared, attached to
        // the given state manager, and then given the key fields taken from the object id.
        com.elronor.collaboration.LocalPeerParty result = new com.elronor.collaboration.LocalPeerParty ();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = pcStateManager;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return (PersistenceCapable)result;
    }

    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear)
    {
        // Same as the other overload, but without copying key fields, so identity is left to the
        // caller or state manager.
        com.elronor.collaboration.LocalPeerParty result = new com.elronor.collaboration.LocalPeerParty ();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = pcStateManager;
        return (PersistenceCapable)result;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Zero own fields plus the superclass count, so the total managed count equals
        // LocalParty's.
        return 0 + com.elronor.collaboration.LocalParty.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index)
    {
        // Example: if LocalParty manages 42 fields, index 5 becomes -37 and goes up as 5 again,
        // while index 42 becomes 0 and throws IllegalArgumentException.
        index -= pcInheritedFieldCount;
        if (index < 0)
        {
            super.pcReplaceField(index + pcInheritedFieldCount);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] indices)
    {
        // Indices are handled in array order, so a bad index partway through throws after the
        // earlier fields were already replaced.
        for (int i = 0; i < indices.length; i++)
        {
            pcReplaceField(indices[i]);
        }
    }

    public void pcProvideField(int index)
    {
        index -= pcInheritedFieldCount;
        if (index < 0)
        {
            super.pcProvideField(index + pcInheritedFieldCount);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indices)
    {
        // Provides fields one at a time in array order; a bad index stops the loop after the
        // earlier ones were provided.
        for (int i = 0; i < indices.length; i++)
        {
            pcProvideField(indices[i]);
        }
    }

    protected void pcCopyField(LocalPeerParty other, int index)
    {
        // Same offset scheme as pcReplaceField, with the other instance passed through to the
        // superclass copy.
        index -= pcInheritedFieldCount;
        if (index < 0)
        {
            super.pcCopyField(other, index + pcInheritedFieldCount);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object other, int[] indices)
    {
        // Throws ClassCastException if other is not a LocalPeerParty.
        LocalPeerParty o = (LocalPeerParty)other;
        // Both instances must share one state manager. Two unmanaged instances pass this check
        // because both are null, then fail the next one with IllegalStateException.
        if (o.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++)
        {
            pcCopyField(o, indices[i]);
        }
    }

    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException
    {
        // The reads mirror writeExternal exactly: unmanaged state first, then the detached id and
        // state manager, then the field values in the same order and with the same primitive
        // widths. Reordering either method breaks the stream.
        pcReadUnmanaged(in);
        Object oid;
        oid = in.readObject();
        pcSetDetachedState(oid);
        StateManager stateManager;
        stateManager = (StateManager)in.readObject();
        pcReplaceStateManager(stateManager);
        java.util.List alias;
        alias = (java.util.List)in.readObject();
        aliases = alias;
        // The index passed is the field's zero-based position in the serialized sequence, for
        // example 0 for aliases and 20 for id, the twenty-first value. The call is made only when
        // a state manager was read back.
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(0);
        java.util.List attrib;
        attrib = (java.util.List)in.readObject();
        this.attributes = attrib;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(1);
        java.util.Set authParties;
        authParties = (java.util.Set)in.readObject();
        this.authorizationParties = authParties;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(2);
        java.util.Set categirs;
        categirs = (java.util.Set)in.readObject();
        this.categories = categirs;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(3);
        com.elronor.crossworks.certmgmt.certificatebag.CertificateBag certBag;
        certBag = (com.elronor.crossworks.certmgmt.certificatebag.CertificateBag)in.readObject();
        this.certificateBag = certBag;
        java.util.Set certRefs;
        certRefs = (java.util.Set)in.readObject();
        this.certificateRefs = certRefs;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(5);
        String clazz;
        clazz = (String)in.readObject();
        className = clazz;
        boolean clonable;
        // Booleans are read with readBoolean to match writeBoolean; reading one with readObject
        // would misalign every later value.
        clonable = in.readBoolean();
        this.cloneable = clonable;
        com.elronor.collaboration.Contact cntct;
        cntct = (com.elronor.collaboration.Contact)in.readObject();
        this.contact = cntct;
        java.util.Set cntcts;
        cntcts = (java.util.Set)in.readObject();
        this.contacts = cntcts;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(9);
        String ctryCode;
        ctryCode = (String)in.readObject();
        this.countryCode = ctryCode;
        String dfltBizProtName;
        dfltBizProtName = (String)in.readObject();
        this.defaultBusinessProtocolName = dfltBizProtName;
        String dfltEncrCertId;
        dfltEncrCertId = (String)in.readObject();
        this.defaultEncryptionCertId = dfltEncrCertId;
        String dfltPedigreeSignCertId;
        dfltPedigreeSignCertId = (String)in.readObject();
        this.defaultPedigreeSigningCertId = dfltPedigreeSignCertId;
        String dfltPgpCertId;
        dfltPgpCertId = (String)in.readObject();
        this.defaultPgpCertId = dfltPgpCertId;
        String dfltRtingIdName;
        dfltRtingIdName = (String)in.readObject();
        this.defaultRoutingIdName = dfltRtingIdName;
        String dfltSignCertId;
        dfltSignCertId = (String)in.readObject();
        this.defaultSigningCertId = dfltSignCertId;
        String dfltSslCertId;
        dfltSslCertId = (String)in.readObject();
        this.defaultSslCertId = dfltSslCertId;
        EBICSReference ebicsref;
        ebicsref = (EBICSReference)in.readObject();
        this.ebicsReference = ebicsref;
        boolean enbld;
        enbld = in.readBoolean();
        this.enabled = enbld;
        PartyId iD;
        iD = (PartyId)in.readObject();
        this.id = iD;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(20);
        boolean isBrker;
        isBrker = in.readBoolean();
        this.isBroker = isBrker;
        boolean isLcl;
        isLcl = in.readBoolean();
        this.isLocal = isLcl;
        boolean isPer;
        isPer = in.readBoolean();
        this.isPeer = isPer;
        long jpaKey;
        // jpaId and lastModified are longs and jpaVersion is an int; each width must match the
        // corresponding write call.
        jpaKey = in.readLong();
        this.jpaId = jpaKey;
        int jpaVersion1;
        jpaVersion1 = in.readInt();
        this.jpaVersion = jpaVersion1;
        long lastMod;
        lastMod = in.readLong();
        this.lastModified = lastMod;
        String nots;
        nots = (String)in.readObject();
        this.notes = nots;
        String partyName1;
        partyName1 = (String)in.readObject();
        this.partyName = partyName1;
        String partyNameLowercased1;
        partyNameLowercased1 = (String)in.readObject();
        this.partyNameLowercased = partyNameLowercased1;
        java.util.Set pgpCertRefs;
        pgpCertRefs = (java.util.Set)in.readObject();
        this.pgpCertificateRefs = pgpCertRefs;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(30);
        java.util.Set pubKeyRefs;
        pubKeyRefs = (java.util.Set)in.readObject();
        this.publicKeyRefs = pubKeyRefs;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(31);
        java.util.Set authParties1;
        authParties1 = (java.util.Set)in.readObject();
        this.authorizedParties = authParties1;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(32);
        String dfltSshKeyAls;
        dfltSshKeyAls = (String)in.readObject();
        this.defaultSshKeyAlias = dfltSshKeyAls;
        EInvoice e_Invoice;
        e_Invoice = (EInvoice)in.readObject();
        this.eInvoice = e_Invoice;
        java.util.List integrationDelvry;
        integrationDelvry = (java.util.List)in.readObject();
        this.integrationDeliveries = integrationDelvry;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(35);
        String kyringId;
        kyringId = (String)in.readObject();
        this.keyringId = kyringId;
        java.util.List msngPrflRtingIds;
        msngPrflRtingIds = (java.util.List)in.readObject();
        this.messagingProfileRoutingIds = msngPrflRtingIds;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(37);
        java.util.Set pendingParties1;
        pendingParties1 = (java.util.Set)in.readObject();
        this.pendingParties = pendingParties1;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(38);
        String pseId;
        pseId = (String)in.readObject();
        // The local variable shadows the field of the same name, so the this qualifier is what
        // makes this assign the field.
        this.pseId = pseId;
        java.util.List pubBizProts;
        pubBizProts = (java.util.List)in.readObject();
        this.publicBusinessProtocols = pubBizProts;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(40);
        java.util.List sshKeyPar;
        sshKeyPar = (java.util.List)in.readObject();
        this.sshKeys = sshKeyPar;
        if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(41);
        String transportsPseIdentifier;
        transportsPseIdentifier = (String)in.readObject();
        // The last value in the sequence, position 42; any new field must be added at the same
        // point in both methods.
        this.transportsPseId = transportsPseIdentifier;
    }

    protected void pcReadUnmanaged(ObjectInput in) 
        throws IOException, ClassNotFoundException
    {
        // Nothing unmanaged of its own, so only the superclass data is read, matching
        // pcWriteUnmanaged.
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
    {
        // Written first so that readExternal's first step, pcReadUnmanaged, consumes it.
        pcWriteUnmanaged(out);

        if (pcStateManager != null)
        {
           // When a state manager exists and reports that it wrote the detached form itself, the
           // method returns here and none of the field values below are written.
           if (pcStateManager.writeDetached(out))
           {
               return;
           }
        }
        else
       {
           // With no state manager, the detached id and an explicit null are written so that
           // readExternal's two readObject calls for the id and the state manager line up.
           Object oid;
            oid = pcGetDetachedState();
            out.writeObject(oid);
           StateManager stateManager = null;
            out.writeObject(stateManager);
       }
        // Field values follow in the fixed order readExternal expects; collection fields here are
        // the ones followed by proxyDetachedDeserialized on the read side.
        out.writeObject(this.aliases);
        out.writeObject(this.attributes);
        out.writeObject(this.authorizationParties);
        out.writeObject(this.categories);
        out.writeObject(this.certificateBag);
        out.writeObject(this.certificateRefs);
        out.writeObject(this.className);
        out.writeBoolean(this.cloneable);
        out.writeObject(this.contact);
        out.writeObject(this.contacts);
        out.writeObject(this.countryCode);
        out.writeObject(this.defaultBusinessProtocolName);
        out.writeObject(this.defaultEncryptionCertId);
        out.writeObject(this.defaultPedigreeSigningCertId);
        out.writeObject(this.defaultPgpCertId);
        out.writeObject(this.defaultRoutingIdName);
        out.writeObject(this.defaultSigningCertId);
        out.writeObject(this.defaultSslCertId);
        out.writeObject(this.ebicsReference);
        out.writeBoolean(this.enabled);
        out.writeObject(this.id);
        // The three flags are written as booleans in the order broker, local, peer, which
        // readExternal assumes.
        out.writeBoolean(this.isBroker);
        out.writeBoolean(this.isLocal);
        out.writeBoolean(this.isPeer);
        // Written as long, int and long to match readLong, readInt and readLong when read back.
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeLong(this.lastModified);
        out.writeObject(this.notes);
        out.writeObject(this.partyName);
        out.writeObject(this.partyNameLowercased);
        out.writeObject(this.pgpCertificateRefs);
        out.writeObject(this.publicKeyRefs);
        out.writeObject(this.authorizedParties);
        out.writeObject(this.defaultSshKeyAlias);
        out.writeObject(this.eInvoice);
        out.writeObject(this.integrationDeliveries);
        out.writeObject(this.keyringId);
        out.writeObject(this.messagingProfileRoutingIds);
        out.writeObject(this.pendingParties);
        out.writeObject(this.pseId);
        out.writeObject(this.publicBusinessProtocols);
        out.writeObject(this.sshKeys);
        out.writeObject(this.transportsPseId);
    }

    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException 
    {
        // Nothing unmanaged of its own, so only the superclass data is written.
        super.pcWriteUnmanaged(out);
    }

}
