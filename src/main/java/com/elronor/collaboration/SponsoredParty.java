package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.certmgmt.certificatebag.CertificateBag;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * Represents a remote Party that the LocalParty needs to authorize. It inherits from the Party class.
 */
@Entity
@Table(name = "SponsoredParties")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class SponsoredParty extends Party implements HostedParty, PersistenceCapable, Externalizable {

    /**
     * Externalizable streams still check this value, so changing it makes previously written
     * instances unreadable.
     */
    private static final long serialVersionUID = -1357173482579506221L;

    /**
     * The owner of this SponsoredParty.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "SponsorPartyOID")
    LocalParty sponsor;

    /**
     * A list of the BusinessProtocols hosted by this sponsored party.
     */
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "party")
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    List<BusinessProtocol> businessProtocols = new LinkedList<BusinessProtocol>();

    /**
     * Constructs a new instance.
     */
    public SponsoredParty() {
        // The same two false flags are passed in every constructor, including the one used for the
        // registry's template instance.
        super(false, false);
    }

    /**
     * Constructs a new instance with a sponsor.
     *
     * @param sponsor sponsor
     */
    public SponsoredParty(final LocalParty sponsor) {
        super(false, false);
        this.sponsor = sponsor;
    }

    /**
     * Constructs a new instance with a party name.
     *
     * @param partyName   party name
     * @param sponsor     sponsor
     */
    public SponsoredParty(final String partyName, final LocalParty sponsor) {
        super(partyName, false, false);
        this.sponsor = sponsor;
    }

    /**
     * @return Whether this SponsoredParty is actually sponsored by another Party (always true)
     */
    @Override
    public boolean isSponsored() {
        return true;
    }

    /**
     * Returns the party that owns this SponsoredParty.
     *
     * @return the party responsible for the protocols associated with this SponsoredParty
     * @see #setSponsor(LocalParty)
     */
    public LocalParty getSponsor() {
        return pcGetsponsor(this);
    }

    /**
     * Sets the party that owns this SponsoredParty.
     *
     * @param sponsor LocalParty, the party responsible for the protocols associated with this SponsoredParty
     * @see #getSponsor()
     */
    public void setSponsor(final LocalParty sponsor) {
        // The sponsor only gets an authorization entry if it has none yet and this party's id
        // string is not already pending. This keeps repeated calls from adding duplicates. getId()
        // is only reached for a non-null sponsor that has not authorized this party. Authorization
        // is added before the field is set, so a failure there leaves the sponsor unchanged.
        if ((sponsor != null) && !sponsor.isAuthorized(this) && !sponsor.getPendingParties().contains(getId().toString())) {
            sponsor.addAuthorizedParty(this);
        }
        // A null sponsor is stored as is, with no change to any previous sponsor's authorizations.
        pcSetsponsor(this, sponsor);
    }

    /**
     * For a SponsoredParty, this will be the sponsoring LocalParty's default signing certificate, to avoid having to
     * assign certs to all sponsored parties and then have to worry about keeping them in sync.
     *
     * @return CertificateId
     * @see Party#getDefaultSigningCert()
     */
    @Override
    public CertificateId getDefaultSigningCert() {
        // Certificates and PSEs always come from the sponsor. With no sponsor each of these
        // getters returns null rather than throwing.
        return (pcGetsponsor(this) == null) ? null : pcGetsponsor(this).getDefaultSigningCert();
    }

    /**
     * Along with {@link #getDefaultSigningCert()}, this is a way to get all of the protocols owned by the sponsoring
     * LocalParty to use the sponsor's central signing cert.
     *
     * @param defaultSigningCert CertificateId, ignored
     * @see Party#setDefaultSigningCert(CertificateId)
     */
    @Override
    public void setDefaultSigningCert(final CertificateId defaultSigningCert) {
        // Sponsored parties hold no certificates of their own, so every setter in this group
        // throws instead of storing a value that the getters would ignore.
        throw new UnsupportedOperationException("Signing certificates cannot be set on sponsored parties.");
    }

    /**
     * @param defaultPedigreeSigningCert CertificateId, ignored
     * @see Party#setDefaultPedigreeSigningCert
     */
    @Override
    public void setDefaultPedigreeSigningCert(final CertificateId defaultPedigreeSigningCert) {
        throw new UnsupportedOperationException("Pedigree signing certificates cannot be set on sponsored parties.");
    }

    /**
     * {@inheritDoc}
     *
     * @return CertificateId
     */
    @Override
    public CertificateId getDefaultEncryptionCert() {
        return (pcGetsponsor(this) == null) ? null : pcGetsponsor(this).getDefaultEncryptionCert();
    }

    /**
     * @param defaultEncryptionCert CertificateId, ignored
     * @see Party#setDefaultEncryptionCert(CertificateId)
     */
    @Override
    public void setDefaultEncryptionCert(final CertificateId defaultEncryptionCert) {
        throw new UnsupportedOperationException("Encryption certificates cannot be set on sponsored parties.");
    }

    /**
     * {@inheritDoc}
     *
     * @return CertificateId
     */
    @Override
    public CertificateId getDefaultSslCert() {
        return (pcGetsponsor(this) == null) ? null : pcGetsponsor(this).getDefaultSslCert();
    }

    /**
     * @param defaultSslCert CertificateId, ignored
     * @see Party#setDefaultSslCert(CertificateId)
     */
    @Override
    public void setDefaultSslCert(final CertificateId defaultSslCert) {
        throw new UnsupportedOperationException("SSL certificates cannot be set on sponsored parties.");
    }

    /**
     * {@inheritDoc}
     *
     * @param certificateId CertificateId
     * @return boolean
     */
    @Override
    public boolean hasVerificationCertificate(final CertificateId certificateId) {
        return (pcGetsponsor(this) != null) && pcGetsponsor(this).hasVerificationCertificate(certificateId);
    }

    /**
     * A sponsored party is enabled if it, and it's sponsoring party are enabled.
     *
     * @return true iff this party and it's sponsor are enabled.
     */
    @Override
    public boolean isEnabled() {
        // With no sponsor this is false even if this party's own flag is set. The superclass check
        // runs before the sponsor's own check.
        return (pcGetsponsor(this) != null) && super.isEnabled() && pcGetsponsor(this).isEnabled();
    }

    /**
     * A sponsored party is complete if the party itself is complete and it has a sponsor.
     *
     * @return true iff this SponsoredParty is complete according to {@link Party#isComplete()} and has a sponsor
     */
    @Override
    public boolean isComplete() {
        boolean complete = super.isComplete();
        if (complete) {
            // The sponsor is only checked when the superclass already reports completeness, so a
            // missing sponsor never makes an incomplete party complete.
            complete = pcGetsponsor(this) != null;
        }
        return complete;
    }

    @Override
    void removeAuthorizationParty(final LocalParty localParty) {
        // A null party is ignored, and the superclass is not called either.
        if (localParty == null) {
            return;
        }
        // Matches by id rather than by reference, so a separately loaded copy of the sponsor still
        // clears the link. The sponsor is dropped before the superclass removes the authorization.
        if ((pcGetsponsor(this) != null) && localParty.getId().equals(pcGetsponsor(this).getId())) {
            pcSetsponsor(this, null);
        }
        super.removeAuthorizationParty(localParty);
    }

    @Override
    public PSE getPse() {
        return (pcGetsponsor(this) == null) ? null : pcGetsponsor(this).getPse();
    }

    @Override
    public PSEId getPseId() {
        return (pcGetsponsor(this) == null) ? null : pcGetsponsor(this).getPseId();
    }

    @Override
    public PSE getTransportsPse() {
        return (pcGetsponsor(this) == null) ? null : pcGetsponsor(this).getTransportsPse();
    }

    @Override
    public PSEId getTransportsPseId() {
        return (pcGetsponsor(this) == null) ? null : pcGetsponsor(this).getTransportsPseId();
    }

    @Override
    public void setPseId(final PSEId pseId) {
        throw new UnsupportedOperationException("PSEs cannot be added to sponsored parties.");
    }

    @Override
    public void setTransportsPseId(final PSEId pseId) {
        throw new UnsupportedOperationException("PSEs cannot be added to sponsored parties.");
    }

    /**
     * {@inheritDoc}
     *
     * @return the sponsor's public BusinessProtocols, empty if the sponsor is null.
     */
    public Collection<BusinessProtocol> getPublicBusinessProtocols() {
        if (pcGetsponsor(this) == null) {
            return Collections.emptyList();
        }
        return pcGetsponsor(this).getPublicBusinessProtocols();
    }

    /**
     * {@inheritDoc}
     */
    public BusinessProtocol getDefaultPublicBusinessProtocol() {
        BusinessProtocol bp = null;
        // Uses the first of the sponsor's public protocols as the default. Returns null when there
        // is no sponsor or the list is empty, rather than indexing into an empty list.
        if (pcGetsponsor(this) != null && !(pcGetsponsor(this).getPublicBusinessProtocols().isEmpty())) {
            bp = pcGetsponsor(this).getPublicBusinessProtocol(0);
        }
        return bp;
    }

    /**
     * {@inheritDoc}
     *
     * @return String
     */
    public String getDefaultAppletUploadURL() {
        if (pcGetsponsor(this) == null) {
            return null;
        }
        ExchangePoint ep = pcGetsponsor(this).getFirstASx_HTTPS_or_HTTP_ServerExchangePoint();
        return (ep == null) ? null : ep.getRemoteUrl();
    }

    /**
     * @return true if the uploadURL's SSL channel should use "client-auth" to authenticate
     * the client prior to allowing the PIP data to be sent by the user's browser.
     */
    public boolean isAppletUploadClientAuthSSL() {
        if (pcGetsponsor(this) == null) {
            return false;
        }
        ExchangePoint ep = pcGetsponsor(this).getFirstASx_HTTPS_or_HTTP_ServerExchangePoint();
        if (ep != null && ep instanceof HttpsServerExchangePoint) {
            HttpsServerExchangePoint serverExchangePoint = (HttpsServerExchangePoint) ep;
            // Client authentication is only reported for an HTTPS server exchange point whose
            // credentials carry X.509 settings. A plain HTTP point or missing X.509 credentials
            // gives false.
            X509CertificateCredentials x509 = serverExchangePoint.getServerSettings().getCredentials().getX509CertificateCredentials();
            if (x509 != null) {
                return x509.shouldAuthenticate();
            }
        }
        return false;
    }

    @Override
    public boolean addBusinessProtocol(final BusinessProtocol businessProtocol, final int index) {
        // Every protocol operation hands the superclass this class's own list, read through
        // pcGetbusinessProtocols so that a lazily loaded list is fetched first.
        return super.addBusinessProtocol(pcGetbusinessProtocols(this), businessProtocol, index);
    }

    @Override
    public BusinessProtocol getBusinessProtocol(final int index) {
        return super.getBusinessProtocol(pcGetbusinessProtocols(this), index);
    }

    @Override
    public BusinessProtocol getBusinessProtocol(final BusinessProtocolId businessProtocol) {
        return super.getBusinessProtocol(pcGetbusinessProtocols(this), businessProtocol);
    }

    @Override
    public Collection<BusinessProtocol> getBusinessProtocols() {
        // A read-only view, so callers must go through the add, move and remove methods that pass
        // the live list to the superclass.
        return Collections.unmodifiableCollection(pcGetbusinessProtocols(this));
    }

    @Override
    public BusinessProtocol getDefaultBusinessProtocol() {
        return super.getDefaultBusinessProtocol(pcGetbusinessProtocols(this));
    }

    @Override
    public void setDefaultBusinessProtocol(final BusinessProtocol businessProtocol) {
        super.setDefaultBusinessProtocol(pcGetbusinessProtocols(this), businessProtocol);
    }

    @Override
    public void moveBusinessProtocol(final BusinessProtocol businessProtocol, final int newIndex) {
        super.moveBusinessProtocol(pcGetbusinessProtocols(this), businessProtocol, newIndex);
    }

    @Override
    public void removeAllBusinessProtocols() {
        super.removeAllBusinessProtocols(pcGetbusinessProtocols(this));
    }

    @Override
    public boolean removeBusinessProtocol(final BusinessProtocol businessProtocol) {
        return super.removeBusinessProtocol(pcGetbusinessProtocols(this), businessProtocol);
    }

    @Override
    public boolean removeBusinessProtocol(final BusinessProtocolId businessProtocolId, final String userid) {
        return super.removeBusinessProtocol(pcGetbusinessProtocols(this), businessProtocolId, userid);
    }

    /*
     * Reads a SponsoredParty from an ObjectInput.
     * @param input ObjectInput
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads the unmanaged part first because writeExternal writes it first. The stream carries
        // no field tags, so any change to one order must be made in the other.
        pcReadUnmanaged(input);
        // These two objects pair with either the detached state and null written at 476-477, or
        // what the state manager writes in writeDetached.
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        // From here on, read order is the managed field index order, and each index passed to
        // proxyDetachedDeserialized is that field's position in this sequence. For example,
        // aliases is 0, attributes 1, authorizationParties 2, categories 3, certificateBag 4 (no
        // proxy call), certificateRefs 5. Inserting, removing or reordering a field shifts every
        // later index and must be mirrored in writeExternal.
        aliases = (java.util.List) input.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(0);
        }
        attributes = (java.util.List) input.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(1);
        }
        authorizationParties = (java.util.Set) input.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(2);
        }
        categories = (java.util.Set) input.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(3);
        }
        certificateBag = (CertificateBag) input.readObject();
        certificateRefs = (java.util.Set) input.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(5);
        }
        className = (String) input.readObject();
        cloneable = input.readBoolean();
        contact = (Contact) input.readObject();
        contacts = (java.util.Set) input.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(9);
        }
        countryCode = (String) input.readObject();
        defaultBusinessProtocolName = (String) input.readObject();
        defaultEncryptionCertId = (String) input.readObject();
        defaultPedigreeSigningCertId = (String) input.readObject();
        defaultPgpCertId = (String) input.readObject();
        defaultRoutingIdName = (String) input.readObject();
        defaultSigningCertId = (String) input.readObject();
        defaultSslCertId = (String) input.readObject();
        ebicsReference = (EBICSReference) input.readObject();
        enabled = input.readBoolean();
        id = (PartyId) input.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(20);
        }
        isBroker = input.readBoolean();
        isLocal = input.readBoolean();
        isPeer = input.readBoolean();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        lastModified = input.readLong();
        notes = (String) input.readObject();
        partyName = (String) input.readObject();
        partyNameLowercased = (String) input.readObject();
        pgpCertificateRefs = (java.util.Set) input.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(30);
        }
        publicKeyRefs = (java.util.Set) input.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(31);
        }
        // Index 32 here must equal pcInheritedFieldCount + 0, the index pcGetbusinessProtocols
        // reports for this field. sponsor follows as 33, matching pcInheritedFieldCount + 1.
        businessProtocols = (java.util.List) input.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(32);
        }
        sponsor = (com.elronor.collaboration.LocalParty) input.readObject();
    }

    /**
     * @param in ObjectInput
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    protected void pcReadUnmanaged(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    /**
     * Writes a SponsoredParty into an ObjectOutput
     *
     * @param output ObjectOutput
     * @throws IOException
     */
    @Override
    public void writeExternal(final ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            // A true return means the state manager wrote the whole instance itself, so the field
            // list below must be skipped. Otherwise the fields follow as usual.
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            output.writeObject(pcGetDetachedState());
            // A null placeholder stands in for the state manager, so readExternal's second
            // readObject still lines up and installs no state manager.
            output.writeObject(null);
        }
        // Same order as readExternal, field for field. Booleans, longs and the int use primitive
        // writes, and the reader must use the matching read calls.
        output.writeObject(aliases);
        output.writeObject(attributes);
        output.writeObject(authorizationParties);
        output.writeObject(categories);
        output.writeObject(certificateBag);
        output.writeObject(certificateRefs);
        output.writeObject(className);
        output.writeBoolean(cloneable);
        output.writeObject(contact);
        output.writeObject(contacts);
        output.writeObject(countryCode);
        output.writeObject(defaultBusinessProtocolName);
        output.writeObject(defaultEncryptionCertId);
        output.writeObject(defaultPedigreeSigningCertId);
        output.writeObject(defaultPgpCertId);
        output.writeObject(defaultRoutingIdName);
        output.writeObject(defaultSigningCertId);
        output.writeObject(defaultSslCertId);
        output.writeObject(ebicsReference);
        output.writeBoolean(enabled);
        output.writeObject(id);
        output.writeBoolean(isBroker);
        output.writeBoolean(isLocal);
        output.writeBoolean(isPeer);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeLong(lastModified);
        output.writeObject(notes);
        output.writeObject(partyName);
        output.writeObject(partyNameLowercased);
        output.writeObject(pgpCertificateRefs);
        output.writeObject(publicKeyRefs);
        output.writeObject(businessProtocols);
        output.writeObject(sponsor);
    }

    /**
     * @param out ObjectOutput
     * @throws IOException
     */
    @Override
    protected void pcWriteUnmanaged(final ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }

    /*
     * OpenJPA methods
     */

    /**
     * Inherited Fields Count
     */
    private static int pcInheritedFieldCount = Party.pcGetManagedFieldCount();

    /**
     * Cached class instances.
     */
    static java.lang.Class partyClass;
    static java.lang.Class listClass;
    static java.lang.Class localPartyClass;
    static java.lang.Class sponsoredPartyClass;

    /**
     * Array of names of persistent and transactional fields.
     */
    private static String[] pcFieldNames = new String[]{
            "businessProtocols",
            "sponsor"
    };
    /**
     * Kept in the same order as pcFieldNames and pcFieldFlags, and as the cases in pcReplaceField,
     * pcProvideField and pcCopyField: businessProtocols is 0, sponsor is 1.
     */
    private static java.lang.Class[] pcFieldTypes = new java.lang.Class[]{
            (listClass != null) ? listClass : (listClass = (classForName("java.util.List"))),
            (localPartyClass != null) ? localPartyClass : (localPartyClass = (classForName("com.elronor.collaboration.LocalParty")))
    };
    private static byte[] pcFieldFlags = new byte[]{
            5,
            21
    };

    /**
     * Meta data and settings
     */
    private static java.lang.Class pcPCSuperclass = (partyClass != null) ? partyClass : (partyClass = classForName("com.elronor.collaboration.Party"));

    /**
     * Registers the persistence metadata of this class.
     */
    static {
        // Static initialisers run in source order, so the field arrays and superclass above are
        // already filled when the class is registered. A new SponsoredParty is built here as the
        // registry's template instance.
        sponsoredPartyClass = (sponsoredPartyClass != null) ? sponsoredPartyClass : (sponsoredPartyClass = (classForName("com.elronor.collaboration.SponsoredParty")));
        PCRegistry.register(
                sponsoredPartyClass,
                pcFieldNames,
                pcFieldTypes,
                pcFieldFlags,
                pcPCSuperclass,
                "SponsoredParty",
                (new SponsoredParty()));
    }

    protected transient boolean pcVersionInit;

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Implementation for: java.lang.Class.forName
     */
    static java.lang.Class classForName(final java.lang.String className) {
        // Turns a missing class into an Error, so a failed lookup during static initialisation
        // makes this class fail to initialise.
        try {
            return (java.lang.Class.forName(className));
        } catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }

    /**
     * Clears fields.
     */
    @Override
    protected void pcClearFields() {
        super.pcClearFields();
        // Also drops the LinkedList created by the field initialiser, so a cleared instance has a
        // null list until the state manager supplies one.
        businessProtocols = null;
        sponsor = null;
    }

    /**
     * Creates a new instance of this class and sets the
     * {@link StateManager}.
     *
     * @param pcStateManager StateManager
     * @param oid            Object id
     * @param clear          whether to clear the fields of the new instance
     * @return New instance.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear) {
        SponsoredParty persistenceCapable = new SponsoredParty();
        if (clear) {
            persistenceCapable.pcClearFields();
        }
        persistenceCapable.pcStateManager = pcStateManager;
        // Only this variant fills key fields, taken from the given object id.
        persistenceCapable.pcCopyKeyFieldsFromObjectId(oid);
        return persistenceCapable;
    }

    /**
     * Creates a new instance of this class and sets the
     * {@link StateManager}.
     *
     * @param pcStateManager StateManager
     * @param clear          whether to clear the fields of the new instance
     * @return New instance.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear) {
        SponsoredParty persistenceCapable = new SponsoredParty();
        if (clear) {
            persistenceCapable.pcClearFields();
        }
        persistenceCapable.pcStateManager = pcStateManager;
        return persistenceCapable;
    }

    /**
     * Returns count of persistent and transactional fields.
     *
     * @return Count of persistent and transactional fields.
     */
    protected static int pcGetManagedFieldCount() {
        // The 2 must equal the length of pcFieldNames.
        return 2 + Party.pcGetManagedFieldCount();
    }

    /**
     * Replaces field by index.
     *
     * @param index Index of field to replace.
     */
    @Override
    public void pcReplaceField(int index) {
        // Negative offsets belong to Party's fields. Offsets past this class's two fields throw.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        {
            switch (i) {
                case 0:
                    businessProtocols = (java.util.List) pcStateManager.replaceObjectField(this, index);
                    return;
                case 1:
                    sponsor = (com.elronor.collaboration.LocalParty) pcStateManager.replaceObjectField(this, index);
                    return;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Replaces fields by indexes.
     *
     * @param indexes Indexes of fields to replace.
     */
    @Override
    public void pcReplaceFields(int[] indexes) {
        for (int i = 0; i < indexes.length; i++) 
            pcReplaceField(indexes[i]);
        
    }

    /**
     * Provides field by index.
     *
     * @param index Index of field to provide.
     * @see #pcProvideField
     */
    @Override
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        {
            switch (i) {
                case 0:
                    pcStateManager.providedObjectField(this, index, businessProtocols);
                    return;
                case 1:
                    pcStateManager.providedObjectField(this, index, sponsor);
                    return;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Provides fields by indexes to the state manager.
     *
     * @param indexes Indexes of fields to provide.
     * @see #pcReplaceFields
     */
    @Override
    public void pcProvideFields(int[] indexes) {
        for (int i = 0; i < indexes.length; i++) 
            pcProvideField(indexes[i]);
        
    }

    /**
     * Copies field by index.
     *
     * @param index Index of field to copy.
     */
    protected void pcCopyField(SponsoredParty persistenceCapable, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(persistenceCapable, index);
            return;
        }
        {
            switch (i) {
                case 0:
                    businessProtocols = persistenceCapable.businessProtocols;
                    return;
                case 1:
                    sponsor = persistenceCapable.sponsor;
                    return;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Copies fields by indexes.
     *
     * @param persistenceCapable the persistent instance containing fields to copy
     * @param indexes            Indexes of fields to copy.
     */
    @Override
    public void pcCopyFields(Object persistenceCapable, int[] indexes) {
        SponsoredParty pc = (SponsoredParty) persistenceCapable;
        // Copying is only allowed between instances managed by the same, non-null state manager.
        if (pc.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indexes.length; i++) 
            pcCopyField(pc, indexes[i]);
        
    }

    /**
     * Getter method for businessProtocols
     *
     * @return Value of businessProtocols
     */
    private static final java.util.List pcGetbusinessProtocols(SponsoredParty persistenceCapable) {
        if (persistenceCapable.pcStateManager == null) {
            return persistenceCapable.businessProtocols;
        }
        {
            int n = pcInheritedFieldCount + 0;
            // Tells the state manager before returning the field, which lets it load a lazy value
            // first. Each pcGetsponsor call repeats this, so methods that call it twice notify
            // twice.
            persistenceCapable.pcStateManager.accessingField(n);
            return persistenceCapable.businessProtocols;
        }
    }

    /**
     * Setter method for businessProtocols
     *
     * @param businessProtocols Value of businessProtocols
     */
    private static final void pcSetbusinessProtocols(SponsoredParty persistenceCapable, java.util.List businessProtocols) {
        if (persistenceCapable.pcStateManager == null) {
            persistenceCapable.businessProtocols = businessProtocols;
            return;
        }
        // When managed, the change goes through the state manager with the old and new values, and
        // the field is not assigned directly here.
        persistenceCapable.pcStateManager.settingObjectField(
                persistenceCapable,
                pcInheritedFieldCount + 0,
                persistenceCapable.businessProtocols,
                businessProtocols,
                0);
    }

    /**
     * Getter method for sponsor
     *
     * @return Value of sponsor
     */
    private static final com.elronor.collaboration.LocalParty pcGetsponsor(SponsoredParty persistenceCapable) {
        if (persistenceCapable.pcStateManager == null) {
            return persistenceCapable.sponsor;
        }
        {
            int n = pcInheritedFieldCount + 1;
            persistenceCapable.pcStateManager.accessingField(n);
            return persistenceCapable.sponsor;
        }
    }

    /**
     * Setter method for sponsor
     *
     * @param sponsor Value of sponsor
     */
    private static final void pcSetsponsor(SponsoredParty persistenceCapable, com.elronor.collaboration.LocalParty sponsor) {
        if (persistenceCapable.pcStateManager == null) {
            persistenceCapable.sponsor = sponsor;
            return;
        }
        persistenceCapable.pcStateManager.settingObjectField(
                persistenceCapable,
                pcInheritedFieldCount + 1,
                persistenceCapable.sponsor,
                sponsor,
                0);
    }
}
