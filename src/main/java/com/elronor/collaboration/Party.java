package com.elronor.collaboration;

import b2bx.server.B2BXException;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.collaboration.messagingids.MessagingIdExtension;
import com.elronor.collaboration.messagingprofile.ApplicationConnection;
import com.elronor.collaboration.messagingprofile.ApplicationConnectionManager;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.partyconfiguration.CategoryManagerException;
import com.elronor.collaboration.partyconfiguration.CategoryManagerFactory;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.Brick;
import com.elronor.collaboration.transport.BrickController;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.IsdnNetworkSettings;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.X25NetworkSettings;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PublicKey;
import com.elronor.crossworks.certmgmt.certificatebag.CertificateBag;
import com.elronor.crossworks.pgp.ManagedPGPCertificate;
import com.elronor.crossworks.pgp.PGPCertificateId;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.fortify.annotations.FortifyNotPrivate;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Represents a party in the system. A party could be a {@link LocalParty} or a {@link RemoteParty}.
 * Business procurement, financial, and message exchanges take place between "parties".
 *
 */
@Entity
@Table(name = "Parties")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class Party extends AbstractPersistableObject implements IAttributesHolder, PersistenceCapable,
        Externalizable {

    /**
     * For logging errors, info messages, etc
     */
    private static final Logger logger = Logger.getLogger(Party.class);

    // This is 0 until the database assigns it. The LongId object id is built from this field.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    long jpaId;

    // This is the version used for optimistic locking. A non-zero value also marks the object as
    // detached in pcIsDetached.
    @Version
    @Column(name = "JdoVersion")
    int jpaVersion;

    /**
     * The party id uniquely identifies a party
     */
    @Persistent
    @Column(name = "ID")
    @Externalizer("toString")
    @FortifyNotPrivate
    PartyId id;

    /**
     * Name of the party.
     */
    @Column(name = "Name")
    @FortifyNotPrivate
    String partyName;

    @Column(name = "CountryCode")
    String countryCode;

    /**
     * The name of the party, transformed to be all lower case.
     */
    @Column(name = "NameLowercased")
    String partyNameLowercased;

    // The constructors do not set this, so a new party starts disabled.
    @Column(name = "Enabled")
    boolean enabled;

    // getExchangePointNames casts this party to LocalParty when the flag is true, so only
    // LocalParty instances may carry true.
    @Column(name = "IsLocal")
    boolean isLocal;

    @Column(name = "IsBroker")
    boolean isBroker;

    /**
     * is this party cloneable?
     */
    @Column(name = "Cloneable")
    boolean cloneable;

    @Column(name = "IsPeer")
    boolean isPeer;

    /**
     * An ordered list of alias names for this party. The first RoutingId in the list is the default
     * preferred id that should be used in most situations.
     */
    @JoinTable(name = "PartyRoutingIds", joinColumns = @JoinColumn(name = "PartyOID"), inverseJoinColumns = @JoinColumn(name = "RoutingIdOID"))
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    List<RoutingId> aliases;

    // This mirrors getId() of the first entry in aliases. It is set by addRoutingId at index 0,
    // by setDefaultRoutingId and moveRoutingId, moved to the new head by removeRoutingId, and set
    // to null when the list empties.
    @Column(name = "DefaultRoutingIdName")
    String defaultRoutingIdName;

    // The primary contact is also added to contacts by setContact. Only contacts cascades removal.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "ContactOID", nullable = false)
    Contact contact;

    // The inverse side is Contact.owningParty, which addContact sets before adding.
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "owningParty")
    @ElementDependent(true)
    Set<Contact> contacts;

    /**
     * @see com.elronor.collaboration.partyconfiguration.CategoryManager
     */
    @JoinTable(name = "PartyCategories", joinColumns = @JoinColumn(name = "PartyOID"), inverseJoinColumns = @JoinColumn(name = "CategoryOID"))
    @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    Set<Category> categories;

    // This holds the type of the first business protocol, not its name, since every caller passes
    // getType(). It is null when no protocol is left.
    @Column(name = "DefaultBusinessProtocolName")
    String defaultBusinessProtocolName;

    // Certificate ids are stored as text from toString() and rebuilt with getInstance in the
    // getters. A null argument stores null.
    @Column(name = "DefaultSigningCertId")
    String defaultSigningCertId;

    @Column(name = "DefaultPedigreeSigningCertId")
    String defaultPedigreeSigningCertId;

    @Column(name = "DefaultEncryptionCertId")
    String defaultEncryptionCertId;

    @Column(name = "DefaultSslCertId")
    String defaultSslCertId;

    @Column(name = "DefaultPgpCertId")
    String defaultPgpCertId;

    /**
     * Corresponds to the EBICS Reference String
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "EBICSReferenceOID", nullable = false)
    @Dependent(true)
    EBICSReference ebicsReference;

    /**
     * does the decrypting and verification activity need additional certificates to look at? If so,
     * they are listed here.
     */
    @ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
    @Column(name = "CertificateId")
    @CollectionTable(name = "PartyPGPCertificateIds", joinColumns = @JoinColumn(name = "PartyOID"))
    @ElementDependent(true)
    Set<String> pgpCertificateRefs;

    // reset clears these references without deleting the certificates they name.
    @ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
    @Column(name = "CertificateId")
    @CollectionTable(name = "PartyCertificateIds", joinColumns = @JoinColumn(name = "PartyOID"))
    @ElementDependent(true)
    Set<String> certificateRefs;

    /**
     * does the decrypting and verification activity need additional certificates to look at? If so,
     * they are listed here.
     */
    @JoinTable(name = "PartyPublicKeyIds", joinColumns = @JoinColumn(name = "PartyOID"), inverseJoinColumns = @JoinColumn(name = "PublicKeyOID"))
    @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    Set<PublicKey> publicKeyRefs;

    // A dependent object, deleted with the party. The constructors create an empty bag, so the bag
    // helpers skip a null check.
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "CertificateBagOID", nullable = false)
    @Dependent(true)
    CertificateBag certificateBag;

    @Column(name = "Notes")
    String notes;

    /**
     * LocalParty table IIDs that this party is authorized to use (i.e. pass, or act, as).
     */
    @JoinTable(name = "AuthorizationParties", joinColumns = @JoinColumn(name = "AuthorizedPartyOID"), inverseJoinColumns = @JoinColumn(name = "LocalPartyOID"))
    @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    Set<LocalParty> authorizationParties;

    // -1 means "now" to setLastModified and preStore. Every addChange also sets this to the
    // current time.
    @Column(name = "LastModified")
    long lastModified;

    /**
     * What was modified (and the old value).
     */
    private transient ExtendedEventContent changes;

    /**
     * The original party name
     */
    private transient String originalPartyName;

    // The inverse side is PartyPropertyFieldValue.owningParent. addAttribute persists new values
    // only inside an active transaction.
    @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "owningParent")
    @ElementDependent(true)
    List<PropertyFieldValue.PartyPropertyFieldValue> attributes;

    /**
     * This is used only by JPA/JDO, never set to anything, only read.
     */
    @Column(name = "Class", insertable = false, updatable = false)
    String className;

    /**
     * The key used in cached objects
     */
    public static final String ID_ATTR = "id";

    /**
     * The attribute that holds the PartyName property of business objects
     */
    public static final String PARTY_NAME_ATTR = "partyName";

    /**
     * The attribute that holds the name of the party, transformed to be lowercase.
     */
    public static final String PARTY_NAME_LOWERCASED_ATTR = "partyNameLowercased";

    /**
     * The attribute that holds the categories attached to this party
     */
    public static final String CATEGORIES_ATTR = "categories";

    public static final String CATEGORY_ATTR = "category";

    public static final String CATEGORY_NAME_ATTR = "category.name";

    /**
     * The attribute used to specify a query criterion
     */
    public static final String IS_LOCAL_ATTR = "isLocal";

    /**
     * The attribute used to specify a query criterion
     */
    public static final String IS_BROKER_ATTR = "isBroker";

    /**
     * The attribute that hold the routing IDs (aka party IDs, or aliases) of this party
     */
    public static final String ALIASES_ATTR = "aliases";

    /**
     * The attribute used to specify the source of the authorization (the authorizing id)
     */
    public static final String AUTHORIZATION_PARTIES_ATTR = "authorizationParties";

    /**
     * The attribute used to specify the source of the authorization (the authorizing id)
     */
    public static final String AUTHORIZED_PARTY_ID_ATTR = "authParty" + '.' + ID_ATTR;

    /**
     * The attribute used to specify the authorizer of another party
     */
    public static final String UNAUTHORIZED_PARTY_ID_ATTR = "unauthParty" + '.' + ID_ATTR;

    /**
     * The attribute used to specify that the type of Party being queried, either Local, Foreign
     * Community, Foreign Partner or all. Priorely known as function.
     */
    public static final String TYPE_ATTR = "type";

    /**
     * The attribute used to query on the enabled flag of a party.
     */
    public static final String ENABLED_ATTR = "enabled";

    /**
     * The attribute used for indicating it should query the routing id subclass
     */
    public static final String ROUTING_ID_ATTR = "routingId";

    /**
     * The attribute used for quering on routing ids
     */
    public static final String ROUTING_ID_ID_ATTR = "routingId.id";

    /**
     * The attribute used for quering on routing ids, the lowercase version
     */
    public static final String ROUTING_ID_ID_LOWERCASE_ATTR = "routingId.idLowercased";

    /**
     * The attribute used to query by routing id type
     */
    public static final String ROUTING_ID_TYPE_ATTR = "routingId.type";

    /**
     * The attribute used to filter only installed parties. Original intent was for installed remote
     * parties to indicate LocalParty equivalence.
     */
    public static final String IS_PEER_ATTR = "isPeer";

    // The value equals the field name certificateRefs, so renaming the field breaks queries that
    // use this constant.
    public static final String CERTIFICATE_REFS = "certificateRefs";

    // The value equals the field name pgpCertificateRefs, with the same rename rule.
    public static final String PGP_REFS = "pgpCertificateRefs";

    /**
     * Attribute name for attributes (properties).
     */
    public static final String PARTY_PROPERTIES_ATTR = "attributes";

    // className is mapped read-only onto the discriminator column.
    public static final String CLASSNAME_ATTR = "className";

    // The value matches the field name, so renaming either one breaks queries.
    public static final String DEFAULT_ROUTING_ID_NAME_ATTR = "defaultRoutingIdName";

    // The value matches the field name, so renaming either one breaks queries.
    public static final String DEFAULT_BUSINESS_PROTOCOL_NAME_ATTR = "defaultBusinessProtocolName";

    /**
     * Gets a new instance of a party by the id or null if none match in the system.
     *
     * @param id the party id
     * @return the party by id
     */
    public static Party getInstance(PartyId id) {
        try {
            // The checked manager exception is rethrown as an unchecked UserException.
            return PartyManagerFactory.getPartyManager().getPartyById(id);
        } catch (PartyManagerException pme) {
            throw new UserException("Error getting party", pme);
        }
    }

    /**
     * Get the party associated with this consumption exchange point.
     * @param consumptionExchangePoint The exchange point consumed by this party.
     * @return The Party that this exchange point connects to
     */
    public static Party getInstance(ExchangePoint consumptionExchangePoint) {
        // A null exchange point gives null rather than an exception.
        if (consumptionExchangePoint == null) {
            return null;
        }

        BusinessProtocol bp = BusinessProtocol.getInstance(consumptionExchangePoint);

        // An exchange point with no business protocol has no owning party.
        if (bp == null) {
            return null;
        }

        return bp.getOwningParty();
    }

    /**
     * Creates a party.
     *
     * @param isLocal flag telling this to be a local (community) or not local(partner)
     * @param isBroker flag telling this to be a partner only in the B2Bi world, or a broker who handles purchasing
     *        for a group of partners.
     */
    public Party(boolean isLocal, boolean isBroker) {
        // New parties can be cloned by default.
        this.cloneable = true;

        // Every collection starts empty and non-null, so the add methods need no null checks.
        // aliases keeps order because its head is the default.
        this.aliases = new LinkedList<RoutingId>();

        contacts = new HashSet<Contact>();

        this.categories = new HashSet<Category>();

        this.pgpCertificateRefs = new HashSet<String>();

        this.certificateRefs = new HashSet<String>();

        this.publicKeyRefs = new HashSet<PublicKey>();

        this.certificateBag = new CertificateBag();

        this.authorizationParties = new HashSet<LocalParty>();

        // 0 is not the -1 marker that preStore replaces. Any addChange sets the current time.
        this.lastModified = 0L;

        this.attributes = new LinkedList<PropertyFieldValue.PartyPropertyFieldValue>();

        this.isLocal = isLocal;
        // The kind is fixed at construction; setLocal is protected.
        this.isBroker = isBroker;
    }

    /**
     * Alternate Constructor with partner name.
     *
     * @param partyName The party's business name
     * @param isLocal flag telling this to be a local (community) or not local(partner)
     * @param isBroker flag telling this to be a partner only in the B2Bi world, or a broker who handles purchasing for a
     *        group of partners.
     */
    public Party(String partyName, boolean isLocal, boolean isBroker) {
        this(isLocal, isBroker);

        this.partyName = partyName;
        // A null name leaves the lowercased copy null.
        if (partyName != null) {
            this.partyNameLowercased = partyName.toLowerCase();
        }
    }

    /**
     * For JPA, this is the object id.
     *
     * @return The id.
     */
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    /**
     * JPA version.
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Is this a Local (community) or Remote (partner) party. This is necessary as the B2Bi model does
     * not allow for a Community to perform certain functions, such as distribute goods. This is in
     * contrast to the EDI model, where communities ALWAYS did such functions.
     *
     * @return true if this is a party directly managed by this installation (community), and false if
     *         a remote party (partner or broker).
     */
    public boolean isLocal() {
        return pcGetisLocal(this);
    }

    /**
     * Sets the identification of the party as a local or not local.
     *
     * @param local true if this is a party directly managed by this installation (community), and
     *        false if a remote party(partner or broker).
     */
    protected void setLocal(final boolean local) {
        pcSetisLocal(this, local);
    }

    /**
     * Does this Party act as a broker, or only as a partner to brokers? This flag has place in the
     * B2Bi world, where anyone who does purchasing for another party is considered a "broker". This
     * is in contrast to EBPP, where this can be considered a community A. The L3 engine treats
     * "brokers" as a customer and does not allow them to be sent inbound documents. Those documents
     * are consumed by the "brokered-for" party.
     * <p>
     * In other cases (such as C2) this has no use, and can be true or false.
     *
     * @return true if this is a never any customer or supplier, but always buys for them.
     */
    public boolean isBroker() {
        return pcGetisBroker(this);
    }

    /**
     * Is this a Sponsored Party or not.
     *
     * @return False by default, overridden by {@link RemoteParty}
     */
    public boolean isSponsored() {
        return false;
    }

    /**
     * Is this party a Broker or not.
     *
     * @param isBroker the actual value for the field isBroker.
     * @see #isBroker()
     */
    public void setBroker(boolean isBroker) {
        pcSetisBroker(this, isBroker);
    }

    /**
     * Equivalence of Local Party. This is essentially for remote system local parties. Before B2Bi,
     * if you wanted two parties to be consider peers of the same type (L1<->R1, L1<->P1, P1<->P2), you
     * would install the partner party. Thus when evaluating if two parties were the same community,
     * you asked if they were installed remote parties. In B2Bi, both partner and community parties
     * can act as peers to the Local Party.
     *
     * @return true if the party is a peer replicaton of the local party, and thus has similar
     *         exchanges with partners.
     */
    public boolean isPeer() {
        return pcGetisPeer(this);
    }

    /**
     * Set the peering flags.
     *
     * @see #isPeer()
     * @param isPeer flag telling this matches the local party
     */
    public void setPeer(boolean isPeer) {
        pcSetisPeer(this, isPeer);
    }

    /**
     * Party id. One routing id can match many other Party IDs.
     *
     * @see PartyIdentityExtension
     * @return the party id
     */
    public PartyId getId() {
        //
        // If this is a new party without an ID, create it right now.
        //
        if ((pcGetid(this) == null) || (pcGetid(this).idString == null)) {
            // Reading the id of a party without one creates and stores it. On a managed party this
            // marks the id field dirty.
            pcSetid(this, new PartyId(getIdentity()));
        }

        return pcGetid(this);
    }

    /**
     * The full name of the party. This is equivalent to EDI Contractor name.
     *
     * @return the party name
     */
    public String getPartyName() {
        return pcGetpartyName(this);
    }

    /**
     * Party Name.
     *
     * @see #getPartyName()
     * @param partyName The full legal name of the party.
     */
    public void setPartyName(String partyName) {
        pcSetpartyName(this, partyName);

        if (partyName != null) {
            // The lowercased copy is kept in step for case-insensitive lookups on
            // PARTY_NAME_LOWERCASED_ATTR.
            pcSetpartyNameLowercased(this, partyName.toLowerCase());
        }

        addChange("SetPartyName", partyName);
    }

    public String getOriginalPartyName() {
        // This is only set by reset, so it is null until the party has been reset. It is transient
        // and not written by writeExternal.
        return originalPartyName;
    }

    /**
     * This uses the ISO2 two-letter ISO-3166 codes.
     *
     * @return The ISO 3166 two letter country code
     */
    public String getCountryCode() {
        return pcGetcountryCode(this);
    }

    /**
     * Sets the ISO3166 country code.
     *
     * @param countryCode ISO3166-2 country code
     * @see #getCountryCode()
     */
    public void setCountryCode(String countryCode) {
        pcSetcountryCode(this, countryCode);
    }

    /**
     * Party IDs. This replaces the functionality of EDI contractor and duns codes. A party can have
     * many different aliases, and documents could arrive from them any one of those.
     *
     * @see com.elronor.collaboration.messagingids.PartyIdentityExtension#getIdentity
     * @return All of the Party's Id's
     */
    public Collection<RoutingId> getRoutingIds() {
        // This is a read-only view backed by aliases. Changes go through the add and remove
        // methods so that the owner and the default name stay in step.
        return Collections.unmodifiableCollection(pcGetaliases(this));
    }

    /**
     * Gets this routing Ids in a sorted order.
     *
     * @return The sorted ids
     */
    public Collection<RoutingId> getSortedRoutingIds() {
        // Ids are ordered by getId() ignoring case, with nulls first. The TreeSet drops ids that
        // compare equal, so "ABC" and "abc" yield one entry, the first one added.
        final Set<RoutingId> sortedIds = new TreeSet<RoutingId>(new Comparator<RoutingId>() {
            public int compare(final RoutingId id1, final RoutingId id2) {
                if (id1 == id2) {
                    return 0;
                } else if (id1 == null) {
                    return -1;
                } else if (id2 == null) {
                    return 1;
                }

                return id1.getId().compareToIgnoreCase(id2.getId());
            }
        });

        // A new set is built on every call, so changes to it do not reach aliases.
        sortedIds.addAll(pcGetaliases(this));
        return sortedIds;
    }

    /**
     * Get a routing id by index.
     *
     * @param index The numerical index of the routing id
     * @return RoutingId
     */
    public RoutingId getRoutingId(int index) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        return (RoutingId) pcGetaliases(this).get(index);
    }

    /**
     * Get the default routing id that is to be used, which is the first routing id in the list.
     *
     * @return RoutingId
     */
    public RoutingId getDefaultRoutingId() {
        // An empty list gives null.
        return pcGetaliases(this).isEmpty() ? null : (RoutingId) pcGetaliases(this).get(0);
    }

    /**
     * Sets a the default routing id. It will move it to the beginning of the list.
     *
     * @see #getDefaultRoutingId()
     * @param id The routing id which is to be the default one signed for any outbounds
     */
    public void setDefaultRoutingId(RoutingId id) {
        // id must not be null, since id.getId() is called on both paths. contains matches by
        // equals.
        if (pcGetaliases(this).contains(id)) {
            pcGetaliases(this).remove(id);
            pcGetaliases(this).add(0, id);
            pcSetdefaultRoutingIdName(this, id.getId());
        } else {
            // An id that is not yet present is inserted at 0 through addRoutingId, with duplicate
            // checking on.
            pcSetdefaultRoutingIdName(this, id.getId());
            addRoutingId(id, 0);
        }

        addChange("SetDefaultRoutingId", id);
    }

    /**
     * Whether a routing id is the default one. Used in the webapp to show which one is the default
     * one.
     *
     * @param id The routing id in question.
     * @return true if a routing id is the first (default) routing id
     */
    public boolean isDefaultRoutingId(RoutingId id) {
        // This uses equals; an absent id has index -1 and gives false.
        return (pcGetaliases(this).indexOf(id) == 0);
    }

    /**
     * Add an id to this party.
     *
     * @param routingId The id to add
     * @param checkForDuplicate true to refuse a routing id that is a duplicate
     * @return true if added, false otherwise
     */
    public boolean addRoutingId(RoutingId routingId, boolean checkForDuplicate) {
        // This appends at the end, so the default stays unchanged unless the list was empty.
        return addRoutingId(routingId, pcGetaliases(this).size(), checkForDuplicate);
    }

    /**
     * Add an id, refusing it if the value is a duplicate.
     *
     * @param routingId The id to add
     * @return true if added, false otherwise
     */
    public boolean addRoutingId(RoutingId routingId) {
        return addRoutingId(routingId, pcGetaliases(this).size(), true);
    }

    /**
     * Add an alias.
     *
     * @param routingId The id to add
     * @param index Index in the list of routing ids
     * @param checkForDuplicate true to refuse a routing id that is a duplicate
     * @return true if added, false otherwise
     */
    public boolean addRoutingId(RoutingId routingId, int index, boolean checkForDuplicate) {
        // A null routing id is refused without any change.
        if (routingId == null) {
            return false;
        }

        // When duplicate checking is on, a duplicate is refused before the list or the owner is
        // touched.
        if (checkForDuplicate && routingId.isDuplicateID()) {
            return false;
        }

        // Inserting at index 0 makes this the default, so its id is mirrored into
        // defaultRoutingIdName.
        if (index == 0) {
            pcSetdefaultRoutingIdName(this, routingId.getId());
        }

        // The owner is set before insertion. index must be 0..size, or List.add throws with the
        // owner already set.
        routingId.setOwningParty(this);

        pcGetaliases(this).add(index, routingId);

        addChange("AddedRoutingId", routingId);

        return true;
    }

    /**
     * Add an alias, if the routing id does not yet exist.
     *
     * @param routingId The alias to add.
     * @param index Index in the list of routing ids.
     * @return true if added, false otherwise
     */
    public boolean addRoutingId(RoutingId routingId, int index) {
        return addRoutingId(routingId, index, true);
    }

    /**
     * Remove an id from this party.
     *
     * @param routingId The id to remove.
     * @return true if removed, false otherwise
     */
    public boolean removeRoutingId(final RoutingId routingId) {
        if (routingId != null) {
            // The description is taken before removal so the recorded change names the id even
            // after the entity is gone.
            final String idDescription = routingId.getId();

            final int index = pcGetaliases(this).indexOf(routingId);

            if (index > -1) {
                // The element taken from the list, not the argument, is broadcast and deleted.
                // indexOf matches by equals, so the argument may be a different instance.
                final RoutingId managedRoutingId = (RoutingId) pcGetaliases(this).remove(index);

                // Only removing the head changes the default. The new head's id is copied, or null
                // is stored when the list is now empty.
                if (index == 0) {
                    if (pcGetaliases(this).size() > 0) {
                        pcSetdefaultRoutingIdName(this, ((RoutingId) pcGetaliases(this).get(0)).getId());
                    } else {
                        pcSetdefaultRoutingIdName(this, null);
                    }
                }

                final RemovePartyFromCacheMessage removeFromCacheMessage = new RemovePartyFromCacheMessage(
                        managedRoutingId);

                try {
                    Messenger.getInstance().broadcast(removeFromCacheMessage,
                            new String[] { "TE", "CN" });
                } catch (BroadcastException broadcastEx) {
                    // A broadcast failure is only logged, and the routing id is still removed and
                    // deleted.
                    logger.warn("Error while broadcasting removal of routing id " + routingId + " from party " + pcGetpartyName(this), broadcastEx);
                }

                // The routing id entity is removed explicitly in the current entity manager as
                // well as being unlinked.
                PersistenceUtil.currentEntityManager().remove(managedRoutingId);

                addChange("RemovedRoutingId", idDescription);

                return true;
            }
        }

        return false;
    }

    /**
     * Remove all routing ids from this party.
     */
    public void removeAllRoutingIds() {
        // A copy is iterated because removeRoutingId changes aliases. Each removal broadcasts and
        // deletes on its own.
        List<RoutingId> routingIds = new LinkedList<RoutingId>(pcGetaliases(this));
        for (RoutingId routingId : routingIds) {
            removeRoutingId(routingId);
        }

        pcSetdefaultRoutingIdName(this, null);

        addChange("RemovedAllRoutingIds");
    }

    /**
     * Move the placement order in the collection. This is used in the web application when one does
     * an up/down sort.
     *
     * @param routingId The id to be moved
     * @param newIndex The destination new index
     */
    public void moveRoutingId(RoutingId routingId, int newIndex) {
        // Need to remove, then add to the new position
        if (pcGetaliases(this).contains(routingId)) {
            // newIndex counts positions after the removal. For example, moving A to 2 in [A,B,C]
            // gives [B,C,A]. An absent id is ignored.
            pcGetaliases(this).remove(routingId);
            pcGetaliases(this).add(newIndex, routingId);
            pcSetdefaultRoutingIdName(this, ((RoutingId) pcGetaliases(this).get(0)).getId());
            addChange("MovedRoutingId", routingId.getId());
        }
    }

    /**
     * Checks if the contact exists.
     *
     * @param name the contact name
     * @return true if the contact exists, false otherwise
     */
    public boolean hasContact(String name) {
        // name must not be null; getContact(String) throws for null.
        return getContact(name) != null;
    }

    /**
     * Returns the primary contact.
     *
     * @return the primary contact, or null
     */
    public Contact getContact() {
        return pcGetcontact(this);
    }

    /**
     * Set the One-to-One contact.
     *
     * @param contact the contact
     */
    public void setContact(Contact contact) {
        // addContact runs first, so the contact joins the set unless one with the same name
        // already exists. It becomes primary either way, and null throws IllegalArgumentException.
        addContact(contact);

        pcSetcontact(this, contact);

        addChange("SetContact", contact);
    }

    /**
     * Retrieve a list of the Contact shelved in the party.
     *
     * @return a list of Contacts
     */
    public List<Contact> getContacts() {
        List<Contact> contactList = new ArrayList<Contact>();

        // An empty contacts set gives an empty list even when a primary contact is set.
        if (!pcGetcontacts(this).isEmpty()) {
            // The primary contact always comes first; the rest follow in set iteration order.
            contactList.add(getContact());

            for (Contact c : (Set<Contact>) pcGetcontacts(this)) {
                // The contains check keeps the primary contact from appearing twice.
                if (!contactList.contains(c)) {
                    contactList.add(c);
                }
            }
        }

        return contactList;
    }

    /**
     * Get the contact by name. This name must be unique.
     *
     * @param name The contact's name.
     * @return The contact, or null if none exist by that name.
     */
    public Contact getContact(String name) {
        if (name == null) {
            throw new IllegalArgumentException("A contact can't have a name of null");
        }

        Contact match = null;

        if (!pcGetcontacts(this).isEmpty()) {
            for (Contact c : (Set<Contact>) pcGetcontacts(this)) {
                // Names match ignoring case, and the first match in set iteration order is
                // returned.
                if (c.getName().equalsIgnoreCase(name)) {
                    // a contact with that name exists. quit
                    match = c;
                    break;
                }
            }
        }

        return match;
    }

    /**
     * Set a complete list of the contact names for this party. If one already exists with this name,
     * it will not be added.
     *
     * @param contacts A list of Contact objects.
     */
    public void setContacts(List<Contact> contacts) {
        if (!pcGetcontacts(this).isEmpty()) {
            // The existing contacts are deleted, not just unlinked.
            removeAllContacts();
        }

        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);

            if (i == 0) {
                // The first entry becomes the primary contact.
                setContact(contact);
            }

            addContact(contact);
        }
    }

    /**
     * Add another contact.
     *
     * @param contact The Contact
     * @return true if the contact was added
     */
    public boolean addContact(Contact contact) {
        if (contact == null) {
            throw new IllegalArgumentException("Can't add a null contact");
        }

        boolean success = false;

        // Contact names are unique ignoring case. A second contact with an existing name is
        // refused and its owner is left unset.
        if (!hasContact(contact.getName())) {
            contact.setOwningParty(this);
            success = pcGetcontacts(this).add(contact);
        }

        return success;
    }

    /**
     * Removes the specified contact.
     *
     * @param contact the contact to remove
     */
    public void removeContact(final Contact contact) {
        if (pcGetcontacts(this).contains(contact)) {
            pcGetcontacts(this).remove(contact);
        }

        // contact.remove() runs even when the contact was not in this party's set. contact must
        // not be null.
        contact.remove();
    }

    /**
     * Removes all contacts.
     */
    public void removeAllContacts() {
        for (Contact c : (Set<Contact>) pcGetcontacts(this)) {
            // Each contact is deleted before the set is emptied. The primary contact field is
            // cleared only by reset.
            c.remove();
        }

        pcGetcontacts(this).clear();

        addChange("RemovedAllContacts");
    }

    /**
     * Get the default signing certificate.
     *
     * @return The default signing certificate.
     */
    public CertificateId getDefaultSigningCert() {
        // The stored text, which may be null, is passed unchanged to CertificateId.getInstance.
        return CertificateId.getInstance(pcGetdefaultSigningCertId(this));
    }

    /**
     * Set the default signing certificate.
     *
     * @param defaultSigningCert The default signing certificate.
     */
    public void setDefaultSigningCert(CertificateId defaultSigningCert) {
        pcSetdefaultSigningCertId(this, (defaultSigningCert != null) ? defaultSigningCert.toString() : null);

        addChange("SetDefaultSigningCert", defaultSigningCert);
    }

    /**
     * Default Pedigree Signing Certificate is different from Party Signing Certificate.
     *
     * @return defaultPedigreeSigningCert
     */
    public CertificateId getDefaultPedigreeSigningCert() {
        return CertificateId.getInstance(pcGetdefaultPedigreeSigningCertId(this));
    }

    /**
     * Set the default pedigree signing certificate.
     *
     * @param defaultPedigreeSigningCertId The default pedigree signing certificate.
     */
    public void setDefaultPedigreeSigningCert(CertificateId defaultPedigreeSigningCertId) {
        pcSetdefaultPedigreeSigningCertId(this, (defaultPedigreeSigningCertId != null) ? defaultPedigreeSigningCertId
                .toString() : null);
        addChange("setDefaultPedigreeSigningCert", defaultPedigreeSigningCertId);
    }

    /**
     * Get the default encryption certificate.
     *
     * @return The default encryption certificate.
     */
    public CertificateId getDefaultEncryptionCert() {
        return CertificateId.getInstance(pcGetdefaultEncryptionCertId(this));
    }

    /**
     * Set the default encryption certificate.
     *
     * @param defaultEncryptionCert The default encryption certificate.
     */
    public void setDefaultEncryptionCert(CertificateId defaultEncryptionCert) {
        pcSetdefaultEncryptionCertId(this, (defaultEncryptionCert != null) ? defaultEncryptionCert.toString() : null);

        addChange("SetDefaultEncryptionCert", defaultEncryptionCert);
    }

    /**
     * The EBICS Reference String.
     *
     * @return The EBICS Reference String.
     */
    public EBICSReference getEbicsReference() {
        return pcGetebicsReference(this);
    }

    /**
     * Set the EBICS reference for this party.
     *
     * @param ebicsReference The EBICS reference
     */
    public void setEbicsReference(EBICSReference ebicsReference) {
        pcSetebicsReference(this, ebicsReference);
    }

    /**
     * Get the default ssl certificate.
     *
     * @return The default ssl certificate.
     */
    public CertificateId getDefaultSslCert() {
        return CertificateId.getInstance(pcGetdefaultSslCertId(this));
    }

    /**
     * Set the default ssl certificate.
     *
     * @param defaultSslCert The default ssl certificate.
     */
    public void setDefaultSslCert(CertificateId defaultSslCert) {
        pcSetdefaultSslCertId(this, (defaultSslCert != null) ? defaultSslCert.toString() : null);

        addChange("SetDefaultSslCert", defaultSslCert);
    }

    /**
     * get the default pgp certificate.
     *
     * @return The default pgp certificate.
     */
    public PGPCertificateId getDefaultPgpCert() {
        return PGPCertificateId.getInstance(pcGetdefaultPgpCertId(this));
    }

    /**
     * Set the default pgp certificate.
     *
     * @param defaultPgpCertId specifies the default pgp certificate.
     */
    public void setDefaultPgpCert(PGPCertificateId defaultPgpCertId) {
        pcSetdefaultPgpCertId(this, (defaultPgpCertId != null) ? defaultPgpCertId.toString() : null);
    }

    /**
     * Adds an accepted PGP certificate.
     *
     * @param cert the accepted certificate
     */
    public void addPgpCertificate(ManagedPGPCertificate cert) {
        if (cert != null) {
            // The certificate is stored by its id text, so the set keeps one entry per id.
            pcGetpgpCertificateRefs(this).add(cert.getId().toString());
        }
    }

    /**
     * Removes a PGP certificate.
     *
     * @param id the certificate id
     */
    public void removePgpCertificate(PGPCertificateId id) {
        if (id != null) {
            pcGetpgpCertificateRefs(this).remove(id.toString());
        }
    }

    /**
     * Retrieves the accepted certificates.
     *
     * @return the accepted certificates
     */
    public Collection<ManagedPGPCertificate> getPgpCertificates() {
        Set<ManagedPGPCertificate> newset = new HashSet<ManagedPGPCertificate>();
        for (String certificateRef : (Set<String>) pcGetpgpCertificateRefs(this)) {
            try {
                newset.add(ManagedPGPCertificate.getInstance(PGPCertificateId.getInstance(certificateRef)));
            } catch (CertificateManagementException cme) {
                // A certificate that cannot be loaded is logged and skipped, so the result may
                // hold fewer entries than pgpCertificateRefs.
                logger.error("Error getting PGP certificate: " + certificateRef, cme);
            }
        }

        return newset;
    }

    /**
     * Add a public key.
     *
     * @param publicKey The public key
     */
    public void addPublicKey(PublicKey publicKey) {
        if (publicKey != null) {
            pcGetpublicKeyRefs(this).add(publicKey);
        }
    }

    /**
     * Removes a public key.
     *
     * @param publicKey the public key
     */
    public void removePublicKey(PublicKey publicKey) {
        if (publicKey != null) {
            pcGetpublicKeyRefs(this).remove(publicKey);
        }
    }

    /**
     * Get the public keys.
     *
     * @return All of the Party's public keys
     */
    public Collection<PublicKey> getPubicKeys() {
        return Collections.unmodifiableCollection(pcGetpublicKeyRefs(this));
    }

    /**
     * Find a public key by friendly name.
     *
     * @param string The friendly name.
     * @return PublicKey
     */
    public PublicKey publicKeyByFriendlyName(String string) {
        for (PublicKey publicKey : (Set<PublicKey>) pcGetpublicKeyRefs(this)) {
            // Friendly names match exactly, with case counted. The first match in set order is
            // returned.
            if (publicKey.getFriendlyName().equals(string)) {
                return publicKey;
            }
        }

        return null;
    }

    /**
     * Whether this party has the specified PGP certificate.
     *
     * @param certificateId certificate id
     * @return true if this party has the certificate
     */
    public boolean hasPGPCertificate(PGPCertificateId certificateId) {
        // certificateId must not be null.
        return pcGetpgpCertificateRefs(this).contains(certificateId.toString());
    }

    /**
     *
     * @return A list of all PGP Certificate IDs in this party.
     */
    public Collection<PGPCertificateId> getPgpCertificateIds() {
        Set<PGPCertificateId> newset = new HashSet<PGPCertificateId>();
        for (String certificateRef : (Set<String>) pcGetpgpCertificateRefs(this)) {
            newset.add(PGPCertificateId.getInstance(certificateRef));
        }

        return newset;
    }

    /**
     * Gets a list of certificate Ids for this Party
     *
     * @return list of certificate ids
     */
    public Collection<CertificateId> getCertificateIds() {
        Set<CertificateId> newset = new HashSet<CertificateId>();
        for (String certificateRef : (Set<String>) pcGetcertificateRefs(this)) {
            newset.add(CertificateId.getInstance(certificateRef));
        }

        return newset;
    }

    /**
     * Is the cert ID among the party's certs, (or authorized by one).
     *
     * @param certificateId The certificate id to match
     * @return true if the specified cert is owned by the party
     */
    public boolean hasVerificationCertificate(CertificateId certificateId) {
        // The id set is rebuilt from the stored text on every call.
        return getCertificateIds().contains(certificateId);
    }

    /**
     * Add a certificate ID to this party.
     *
     * @param certificateId The certificate id
     */
    public void addCertificateId(CertificateId certificateId) {
        if (certificateId != null) {
            pcGetcertificateRefs(this).add(certificateId.toString());
        }

        // The change is recorded even for a null id, with the value "null".
        addChange("AddedCertificateId", certificateId);
    }

    /**
     * Records a change of the certificate friendly name for the specified Certificate ID.
     *
     * @param id the certificate ID
     */
    public void setCertFriendlyName(CertificateId id) {
        // This only records a change; id must not be null.
        addChange("ModifiedCertFriendlyName", id.toString());
    }

    /**
     * Remove a certificate ID from this party.
     *
     * @param certificateId The certificate id.
     */
    public void removeCertificateId(CertificateId certificateId) {
        if (certificateId != null) {
            pcGetcertificateRefs(this).remove(certificateId.toString());
        }

        addChange("RemovedCertificateId", certificateId);
    }

    //----------------- Persist the CertificateBag for CEM/OFTP-SCX -----------------
    /**
     * Get the certificate certificate bag.
     *
     * @return the certificateBag
     */
    public CertificateBag getCertificateBag() {
        return pcGetcertificateBag(this);
    }

    /**
     * Store the provided certificateBag.
     *
     * @param certificateBag the certificateBag to set
     */
    public void setCertificateBag(CertificateBag certificateBag) {
        pcSetcertificateBag(this, certificateBag);
        addChange("AddedCertificateBagToParty");
    }

    /**
     * Add a certificate ID to the certificate bag.
     *
     * @param newNamespace name for a searchable grouping of cert ids.
     * @param newKey string for a key within a searchable grouping of cert ids.
     * @param certId the certificate to add to the bag.
     */
    public void addCertificateIdToBag(String newNamespace, String newKey, CertificateId certId) {

        // This assumes a bag is present, which the public constructors ensure.
        pcGetcertificateBag(this).addCertificateIdToBag(newNamespace, newKey, certId);

        addChange("AddedCertificateIdToBag", certId);
    }

    /**
     * Remove a certificate ID to the certificate bag.
     *
     * @param certId the certificate to remove from the bag.
     */
    public void removeCertificateIdFromBag(CertificateId certId) {

        pcGetcertificateBag(this).removeCertificateIdFromBag(certId);

        addChange("RemovedCertificateIdToBag", certId);
    }

    /**
     * Returns the categories of this party.
     *
     * @return the categories in which this party is a member
     */
    public Collection<Category> getCategories() {
        return Collections.unmodifiableCollection(pcGetcategories(this));
    }

    /**
     * Adds this party to the specified category.
     *
     * @param category the category
     *
     * @return true if the category was added
     */
    public boolean addCategory(Category category) {
        boolean added = false;
        if (category != null) {
            // A category already in the set is not added again, and no change is recorded for it.
            added = pcGetcategories(this).add(category);
        }

        if (added) {
            addChange("AddedCategory", category);
        }

        return added;
    }

    /**
     * Removes all categories.
     */
    public void removeAllCategories() {
        pcGetcategories(this).clear();
        addChange("RemovedAllCategories");
    }

    /**
     * Removes the specified category if it exists, null safe.
     * @param category the category to remove
     * @return True if this collection contained the specified element
     */
    public boolean removeCategory(Category category) {
        boolean removed = false;
        if (category != null) {
            removed = pcGetcategories(this).remove(category);
        }

        if (removed) {
            addChange("RemovedCategory", category);
        }

        return removed;
    }

    /**
     * Removes the category with the specific category id if id exists.
     *
     * @param category the category id to remove
     * @return the category that was removed
     */
    public Category removeCategory(CategoryId category) {
        Category cat = null;
        if (category != null) {
            Iterator<Category> it = pcGetcategories(this).iterator();
            while (it.hasNext()) {
                Category tmpCat = it.next();
                if (category.equals(tmpCat.getId())) {
                    // Removing through the iterator avoids ConcurrentModificationException. Every
                    // category with this id is removed, and the last one is returned.
                    it.remove();
                    cat = tmpCat;
                }
            }
        }

        if (cat != null) {
            addChange("RemovedCategory", cat);
        }

        return cat;
    }

    /**
     * Checks to see if the party is directly, or indirectly, associated to the specified category.
     *
     * @param categoryId the category Id to check
     *
     * @return true if the party is in the category, false otherwise
     */
    public boolean isInCategory(CategoryId categoryId) {
        if (categoryId == null) {
            return false;
        }

        try {
            return isInCategory(CategoryManagerFactory.getCategoryManager().getCategory(categoryId));
        } catch (CategoryManagerException cme) {
            // A lookup failure is logged and reported as not in the category.
            logger.error("Unable to find category with id=" + categoryId, cme);
            return false;
        }
    }

    /**
     * Checks to see if the party is directly, or indirectly, associated to the specified category.
     *
     * @param searchCategory the category to check
     *
     * @return true if the party is in the category, false otherwise
     */
    public boolean isInCategory(Category searchCategory) {
        if (searchCategory == null) {
            return false;
        }

        for (Category memberCategory : (Set<Category>) pcGetcategories(this)) {
            // The party matches if it holds the category itself or any descendant of it. For
            // example, searching for A matches a member category B whose ancestor is A.
            if (searchCategory.getId().equals(memberCategory.getId())
                    || searchCategory.isAncestorOf(memberCategory)) {
                return true;
            }
        }

        return false;
    }

    /**
     * When this party was last changed.
     *
     * @return the time of the last change in milliseconds
     */
    public long getLastModified() {
        return pcGetlastModified(this);
    }

    /**
     * When this party was last changed. See {@link #getLastModified()}.
     *
     * @param lastModifiedMillis date this party was last modified in only milliseconds, or -1 for now
     */
    public void setLastModified(long lastModifiedMillis) {
        // For example, -1 stores System.currentTimeMillis(); 0 or any other value is stored as
        // given.
        pcSetlastModified(this, (lastModifiedMillis == -1) ? System.currentTimeMillis() : lastModifiedMillis);
    }

    /**
     * When this party was last changed. See {@link #getLastModified()}.
     */
    public void setLastModified() {
        setLastModified(-1);
    }

    /**
     * @return All cloneable parties can be the basis of a copy.
     */
    public boolean isCloneable() {
        return pcGetcloneable(this);
    }

    /**
     * Can other Parties clone this party to form a Remote Party entry?
     *
     * @param cloneable true to allow others to copy the values of this party into their own.
     */
    public void setCloneable(boolean cloneable) {
        pcSetcloneable(this, cloneable);
    }

    /**
     * Returns a collection of business protocols.
     *
     * @return the collection of business protocols of this party.
     */
    public abstract Collection<BusinessProtocol> getBusinessProtocols();

    /**
     * Returns a list of business protocol names and their types.
     *
     * @return the collection of business protocol names and types
     */
    public Collection<String> getBusinessProtocolNamesAndTypes() {
        Collection<String> bpNames = new ArrayList<String>();
        Collection<BusinessProtocol> bps = getBusinessProtocols();
        for (BusinessProtocol bp : bps) {
            if (bp != null) {
                // Each entry has the form "name:type"; null protocols are skipped.
                bpNames.add(bp.getName() + ":" + bp.getType());
            }
        }
        return bpNames;
    }

    public Collection<String> getExchangePointNames() {
        Collection<String> epNames = new ArrayList<String>();
        Collection<BusinessProtocol> bps;

        if (this.isLocal()) {
            // Local parties list only their public protocols here.
            bps = ((LocalParty)this).getPublicBusinessProtocols();
        } else {
            bps = getBusinessProtocols();
        }

        for (BusinessProtocol bp : bps) {
            if (bp != null) {
                ExchangePoint ep = bp.getExchangePoint();
                if (ep != null) {
                    epNames.add(ep.getFriendlyName());
                }
            }
        }
        return epNames;
    }

    /**
     * Returns the default business protocol of this party.
     *
     * @return the default business protocol
     */
    public abstract BusinessProtocol getDefaultBusinessProtocol();

    /**
     * Returns the default business protocol of this party. The specified default business protocol is
     * the first in the list.
     *
     * @param businessProtocols list of the party's business protocols.
     * @return the default business protocol
     */
    protected BusinessProtocol getDefaultBusinessProtocol(List<BusinessProtocol> businessProtocols) {
        // An empty list gives null.
        return businessProtocols.isEmpty() ? null : businessProtocols.get(0);
    }

    /**
     * Sets the default business protocol of this party.
     *
     * @param businessProtocol the default {@link BusinessProtocol}
     */
    public abstract void setDefaultBusinessProtocol(BusinessProtocol businessProtocol);

    /**
     * Sets the default business protocol of this party.
     *
     * @param businessProtocols list of the party's business protocols.
     * @param businessProtocol the default {@link BusinessProtocol}
     */
    protected void setDefaultBusinessProtocol(List<BusinessProtocol> businessProtocols, BusinessProtocol businessProtocol) {
        // The protocol is taken out first so that re-adding it at 0 does not leave a second entry.
        int index = businessProtocols.indexOf(businessProtocol);
        if (index != -1) {
            businessProtocols.remove(index);
        }
        // This goes through the overridable addBusinessProtocol, which for the list helper also
        // refreshes the default name at index 0.
        this.addBusinessProtocol(businessProtocol, 0);
        addChange("SetDefaultBusinessProtocol", businessProtocol);
    }

    /**
     * Party integration requirements. The distribute facility needs to understand how transporting
     * documents for a target party is to take place, and it needs a binding to a persistent channel
     * in order to do that.
     *
     * @param businessProtocol The persistent business channel.
     * @return true if the integration was added.
     */
    public boolean addBusinessProtocol(BusinessProtocol businessProtocol) {
        // -1 means append.
        return addBusinessProtocol(businessProtocol, -1);
    }

    /**
     * Adds a business protocol at the specified index.
     *
     * @param businessProtocol business protocol to add
     * @param index index to add business protocol at
     * @return true if successfully added
     */
    public abstract boolean addBusinessProtocol(BusinessProtocol businessProtocol, int index);

    /**
     * Adds a business protocol at the specified index.
     *
     * @param businessProtocols list of the party's business protocols.
     * @param businessProtocol business protocol to add
     * @param index index to add business protocol at
     * @return true if successfully added
     */
    protected boolean addBusinessProtocol(List<BusinessProtocol> businessProtocols, BusinessProtocol businessProtocol, int index) {
        boolean added = false;
        if (businessProtocol != null) {
            // The owning party is set before the protocol is added, and it is set even when the
            // add later fails.
            businessProtocol.addOwningParty(this);

            // Any index from 0 to size inserts at that position. Outside that range List.add
            // throws, after addOwningParty has already run.
            if (index >= 0) {
                businessProtocols.add(index, businessProtocol);
                added = true;
            } else {
                // Any negative index, not only -1, appends. The result then comes from List.add.
                added = businessProtocols.add(businessProtocol);
            }

            // The default name is refreshed only when this protocol is appended as the first one
            // or inserted at index 0. For example, appending to an empty list stores that
            // protocol's type; appending to [P1] leaves it alone.
            if ((index == -1 && businessProtocols.size() == 1) || (index == 0)) {
                setDefaultBusinessProtocolName(businessProtocols.get(0).getType());
            }
        }

        if (added) {
            addChange("AddedBusinessProtocol", businessProtocol);
        }

        return added;
    }

    /**
     * Returns the business protocol at the specified index, or throws an IndexOutOfBounds exception.
     *
     * @param index the business protocol index number.
     *
     * @return the {@link BusinessProtocol}
     */
    public abstract BusinessProtocol getBusinessProtocol(int index);

    /**
     * Returns the business protocol at the specified index, or throws an IndexOutOfBounds exception.
     *
     * @param businessProtocols list of the party's business protocols.
     * @param index the business protocol index number.
     * @return the {@link BusinessProtocol}
     */
    protected BusinessProtocol getBusinessProtocol(List<BusinessProtocol> businessProtocols, int index) {
        return businessProtocols.get(index);
    }

    /**
     * Removes the business protocol at the specified index, or throws an IndexOutOfBounds.
     *
     * @param index the index of the business protocol to be removed.
     *
     * @return true if the specified business protocol was removed, or false.
     */
    public boolean removeBusinessProtocol(int index) {
        // The protocol at index must exist, or the lookup throws.
        return removeBusinessProtocol(getBusinessProtocol(index));
    }

    /**
     * Removes the specified business protocol if it exists.
     *
     * @param bp the business protocol to remove
     * @return true if removed, false otherwise
     */
    public abstract boolean removeBusinessProtocol(BusinessProtocol bp);

    /**
     * Removes the specified business protocol if it exists.
     *
     * @param businessProtocols list of the party's business protocols.
     * @param bp the business protocol to remove
     * @return true if removed, false otherwise
     */
    protected boolean removeBusinessProtocol(List<BusinessProtocol> businessProtocols, BusinessProtocol bp) {
        boolean removed = false;
        if (bp != null) {
            // A null protocol, or one not in the list, gives false and records nothing.
            removed = businessProtocols.remove(bp);
        }

        if (removed) {
            addChange("RemovedBusinessProtocol", bp.toString());

            // Integration protocols of a local party are only unlinked, not deleted.
            if ((!isLocal() || !bp.isIntegration()) && PersistenceUtil.isPersistent(bp)) {
                // Only persistent protocols are deleted from the database. Transient ones are just
                // dropped from the list.
                getEntityManager().remove(bp);
            }
        }

        return removed;
    }

    /**
     * Removes all business protocols for this party.
     */
    public abstract void removeAllBusinessProtocols();

    /**
     * Removes all business protocols for this party.
     *
     * @param businessProtocols list of the party's business protocols.
     */
    protected void removeAllBusinessProtocols(List<BusinessProtocol> businessProtocols) {
        // The loop works on a copy because each removal changes the backing list. Iterating the
        // original would throw ConcurrentModificationException.
        List<BusinessProtocol> protocols = new LinkedList<BusinessProtocol>(businessProtocols);
        for (BusinessProtocol businessProtocol : protocols) {
            removeBusinessProtocol(businessProtocol);
        }
        addChange("RemovedAllBusinessProtocols");
    }

    /**
     * Remove the specified BusinessProtocol.
     *
     * @param businessProtocolId the busines sprotocol ID
     * @return whether the protocol was removed.
     */
    public boolean removeBusinessProtocol(BusinessProtocolId businessProtocolId) {
        return removeBusinessProtocol(businessProtocolId, null);
    }

    /**
     * Remove the specified BusinessProtocol.
     *
     * @param businessProtocolId the busines sprotocol ID
     * @param userid The userid from B2Bx Admin
     * @return whether the protocol was removed.
     */
    public abstract boolean removeBusinessProtocol(BusinessProtocolId businessProtocolId, String userid);

    /**
     * Remove the specified BusinessProtocol.
     *
     * @param businessProtocols list of the party's business protocols.
     * @param businessProtocolId the business protocol ID
     * @param userid The userid from B2Bx Admin
     * @return whether the protocol was removed.
     */
    protected boolean removeBusinessProtocol(List<BusinessProtocol> businessProtocols, BusinessProtocolId businessProtocolId, String userid) {
        if (businessProtocolId == null) {
            return false;
        }

        int index = 0;
        List<BusinessProtocol> listCopy = new LinkedList<BusinessProtocol>(businessProtocols);
        for (BusinessProtocol businessProtocol : listCopy) {
            if (businessProtocolId.equals(businessProtocol.getId())) {
                // The default name is updated before the removal. When the head is removed, the
                // protocol at index 1 becomes the new head; a lone protocol leaves null.
                if (index == 0) {
                    if (businessProtocols.size() > 1) {
                        setDefaultBusinessProtocolName(businessProtocols.get(1).getType());
                    } else {
                        setDefaultBusinessProtocolName(null);
                    }
                }
                // The removal goes through the overridable single-argument removeBusinessProtocol,
                // so subclass bookkeeping applies. The copy keeps the iteration valid while the
                // list changes.
                return removeBusinessProtocol(businessProtocol);
            }
            index++;
        }

        return false;
    }

    /**
     * Move the placement order in the collection. This is used in the web application when one does
     * an up/down sort.
     *
     * @param bp The business protocol to move.
     * @param newIndex The index to move the business protcol to.
     */
    public abstract void moveBusinessProtocol(BusinessProtocol bp, int newIndex);

    /**
     * Move the placement order in the collection. This is used in the web application when one does
     * an up/down sort.
     *
     * @param businessProtocols list of the party's business protocols.
     * @param bp The business protocol to move.
     * @param newIndex The index to move the business protcol to.
     */
    public  void moveBusinessProtocol(List<BusinessProtocol> businessProtocols, BusinessProtocol bp, int newIndex) {
        int index = businessProtocols.indexOf(bp);
        if (index >= 0) {
            businessProtocols.remove(bp);
            businessProtocols.add(newIndex, bp);
            //recalculate default
            if (index == 0 || newIndex == 0 || newIndex == 1 || newIndex == businessProtocols.size() - 1) {
                // The default is recomputed when the protocol leaves the head, lands at index 0, at
                // index 1, or at the end. For example, moving the head of [A,B,C,D] to index 2 gives
                // [B,C,A,D] and default B.
                setDefaultBusinessProtocolName(businessProtocols.get(0).getType());
            }

            addChange("MovedBusinessProtocol", bp);
        }
    }

    /**
     * Moves a business protocol, specified by ID, to the specified index.
     *
     * @param businessProtocolId the ID of the business protocol to move
     * @param newIndex the index to move the busienss protocol to
     */
    public void moveBusinessProtocol(BusinessProtocolId businessProtocolId, int newIndex) {
        // An unknown id gives a null protocol to the subclass move.
        moveBusinessProtocol(getBusinessProtocol(businessProtocolId), newIndex);
    }

    /**
     * Returns the business protocol for the specified business protocol id, or null if no protocol is
     * found.
     *
     * @param businessProtocolId the busines protocol id
     *
     * @return the BusinessProtocol or null
     */
    public abstract BusinessProtocol getBusinessProtocol(BusinessProtocolId businessProtocolId);

    /**
     * Returns the business protocol for the specified business protocol id, or null if no protocol is
     * found.
     *
     * @param businessProtocols list of the party's business protocols.
     * @param businessProtocolId the business protocol id
     *
     * @return the BusinessProtocol or null
     */
    protected BusinessProtocol getBusinessProtocol(List<BusinessProtocol> businessProtocols, BusinessProtocolId businessProtocolId) {
        BusinessProtocol bp = null;
        if (businessProtocolId != null) {
            // There is no early exit, so if several protocols share the id, the last one wins.
            for (Iterator it = businessProtocols.iterator(); it.hasNext();) {
                BusinessProtocol tmpBp = (BusinessProtocol) it.next();
                if (businessProtocolId.equals(tmpBp.getId())) {
                    bp = tmpBp;
                }
            }
        }
        return bp;
    }

    /**
     * Gets the first enabled business protocol associated with this party that matches the given type.
     *
     * @param type The type to search for
     * @return The bp if found, null otherwise
     */
    public BusinessProtocol getFirstEnabledBusinessProtocol(String type) {
        for (BusinessProtocol bp : getBusinessProtocols()) {
            // type must not be null. Protocols are checked in getBusinessProtocols order, and only
            // one with an enabled, complete exchange point is returned.
            if (type.equals(bp.getType())) {
                if (bp.getExchangePointIfEnabledAndComplete() != null) {
                    return bp;
                }
            }
        }
        return null;
    }

    /**
     * Has this party been disabled for processing?
     *
     * @return true if the party is enabled, false otherwise
     */
    public boolean isEnabled() {
        return pcGetenabled(this);
    }

    /**
     * Sets this party enabled or disabled for processing.
     *
     * @param flag true if the party is enabled, false otherwise
     */
    public void setEnabled(boolean flag) {
        pcSetenabled(this, flag);
        addChange("SetEnabled", String.valueOf(flag));
    }

    /**
     * Get the notes from the party. Notes should be stored on the Contact entity.
     *
     * @return The notes
     * @see #getPartyName()
     * @see #getContacts
     */
    @Deprecated
    public String getNotes() {
        return pcGetnotes(this);
    }

    /**
     * Set the notes on this party. Notes should be stored on the Contact entity.
     *
     * @param string The new notes.
     * @see #setPartyName(String)
     * @see #getContacts()
     * @see #setContacts(List)
     */
    @Deprecated
    public void setNotes(String string) {
        // A change is recorded only when the trimmed values differ. The untrimmed value is what
        // gets stored.
        if (valueChanged(pcGetnotes(this), string)) {
            addChange("SetNotes", string);
        }
        pcSetnotes(this, string);
    }

    /**
     * Sets the contact email. This assumes the contact collection is already set. If it's not, then
     * you're hooped.
     *
     * @param email the email address
     */
    public void setContactEmail(String email) {
        if (valueChanged(getContact().getEmail(), email)) {
            addChange("SetContactEmail", email);
        }
        getContact().setEmail(email);
    }

    /**
     * Sets the contact name. This assumes the contact collection is already set. If it's not, then
     * you're hooped.
     *
     * @param name the contact name
     */
    public void setContactName(String name) {
        if (valueChanged(getContact().getName(), name)) {
            addChange("SetContactName", name);
        }
        getContact().setName(name);
    }

    /**
     * Sets the contact Phone number. This assumes the contact collection is already set. If it's not,
     * then you're hooped.
     *
     * @param phone the phone number
     */
    public void setContactPhone(String phone) {
        if (valueChanged(getContact().getPhone(), phone)) {
            addChange("SetContactPhone", phone);
        }
        getContact().setPhone(phone);
    }

    /**
     * Sets the notes for a contact. This assumes the contact collection is already set. If it's not,
     * then you're hooped.
     *
     * @param notes the notes for the contact
     */
    public void setContactNotes(String notes) {
        if (valueChanged(getContact().getNotes(), notes)) {
            addChange("SetContactNotes", notes);
        }
        getContact().setNotes(notes);
    }

    /**
     * Returns true if a value has changed. Takes in account null values and trims the values before
     * compare.
     *
     * @param oldValue the old value
     * @param newValue the new value
     * @return true if the value has changed
     */
    private boolean valueChanged(String oldValue, String newValue) {
        // The same reference, including both null, means no change.
        if (oldValue == newValue) {
            // this covers null also
            return false;
        }

        // Exactly one null side counts as a change, so null to "" is a change.
        if (newValue == null || oldValue == null) {
            return true;
        }

        // Surrounding whitespace is ignored, so " a" against "a " is no change.
        newValue = newValue.trim();
        oldValue = oldValue.trim();
        return !newValue.equals(oldValue);
    }

    /**
     * @return gets the IIDs of the party this local party is authorized to act on behalf of.
     */
    public Collection<String> getAuthorizationPartyIds() {
        // A snapshot is built each call, so later changes to the set do not show in it.
        List<String> authPartyIds = new ArrayList<String>();
        for (LocalParty authorizationParty : (Set<LocalParty>) pcGetauthorizationParties(this)) {
            authPartyIds.add(authorizationParty.getId().toString());
        }

        return Collections.unmodifiableCollection(authPartyIds);
    }

    /**
     * @return gets the names of the party this local party is authorized to act on behalf of.
     */
    public Collection<String> getAuthorizationPartyNames() {
        List<String> authPartyNames = new ArrayList<String>();
        for (LocalParty authorizationParty : (Set<LocalParty>) pcGetauthorizationParties(this)) {
            authPartyNames.add(authorizationParty.getPartyName());
        }

        return Collections.unmodifiableCollection(authPartyNames);
    }

    public Collection<LocalParty> getAuthorizationLocalParties() {
        List<LocalParty> localParties = new ArrayList<LocalParty>();
        for (LocalParty authorizationParty : (Set<LocalParty>) pcGetauthorizationParties(this)) {
            localParties.add(authorizationParty);
        }

        return Collections.unmodifiableCollection(localParties);
    }

    /**
     * Returns true if this party has a Name, Routing Id, Business Protocol and Contact.
     *
     * @return true if this party has a Name, Routing Id, Business Protocol and Contact
     */
    public boolean isComplete() {
        // The cheap field checks run before the protocol scan. Every protocol must report
        // complete.
        if (pcGetpartyName(this) == null) {
            return false;
        }

        if (pcGetaliases(this).size() == 0) {
            return false;
        }

        if (pcGetcontact(this) == null) {
            return false;
        }

        final Collection<BusinessProtocol> bps = getBusinessProtocols();
        if (bps.size() == 0) {
            return false;
        }

        for (BusinessProtocol bp : bps) {
            if (!bp.isComplete()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Called prior to store. This is the transformation stage as defined by the PersistenceLink. Add
     * all ID generation (Globally Unique) stuff in here.
     */
    @Override
    protected void preStore() {
        // The superclass preStore runs before the id is rewritten.
        super.preStore();

        // The id is reassigned from getIdentity() on every store, not only the first one. equals
        // and hashCode depend on it.
        pcSetid(this, new PartyId(getIdentity()));

        // Default the lastModified field to now, if not set
        if (pcGetlastModified(this) == -1) {
            // Only the -1 marker is replaced with the current time.
            setLastModified();
        }

        // NotifyStore reads getExtendedEventContent() while it is being built, which empties
        // changes. Changes made after this point go into the next event, and the event itself is
        // published only after commit.
        PersistenceUtil.registerTransactionAction(getEntityManager(), new NotifyStore(this));
    }

    /**
     * Send an event when a Party is removed (in the B2Bx Admin UI).
     */
    @Override
    protected void preRemove() {
        // Order matters here. reset clears routing ids, protocols, categories and contacts while
        // the party still has its id, and the extension hooks and the integrator update run before
        // the superclass removal.
        reset(true);
        MessagingExtension.onPartyPreDelete(this);
        MessagingIdExtension.onPartyPreDelete(this);
        sendUpdateToIntegrator();
        super.preRemove();
        // This event content is captured after reset has set the name to "", so the event carries
        // an empty Name. The old name is kept in originalPartyName and can be read with
        // getOriginalPartyName().
        PersistenceUtil.registerTransactionAction(getEntityManager(), new NotifyDelete(this));
    }

    private void sendUpdateToIntegrator() {
        // Nothing is sent unless messaging profiles are enabled.
        if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
            return;
        }

        try {
            Collection<ApplicationConnection> allWebServicesApplicationConnections = ApplicationConnectionManager
                    .getApplicationConnectionsOfTypesSortedBy(Arrays.asList(new String[] { "Web Services Connection" }), "name");

            for (ApplicationConnection applicationConnection : allWebServicesApplicationConnections) {
                for (ApplicationConnection.ApplicationConnectionParameter applicationParameter : applicationConnection.getParameters()) {
                    if (("SenderPartyId".equalsIgnoreCase((applicationParameter.getName())))
                            || ("ReceiverPartyId".equalsIgnoreCase((applicationParameter.getName())))) {

                        // Each Web Services Connection whose SenderPartyId or ReceiverPartyId
                        // parameter equals this party's id string, ignoring case, is re-broadcast
                        // as a modify.
                        if (applicationParameter.getValue().equalsIgnoreCase(pcGetid(this).idString)) {
                            IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(IntegratorHostController.ApplicationAction.modify, false,
                                    applicationConnection.getType(), applicationConnection.getName(), applicationConnection.getTags(),
                                    applicationConnection.getValues());
                        }
                    }
                }
            }
        } catch (B2BXException b2bxe) {
            // A failure to notify is only logged, so the party removal carries on.
            logger.error("Unable to send update to Integrator", b2bxe);
        }
    }

    /**
     * Reset the party. This removes all aliases, delivery channels, certificates, export points and
     * subscriptions. The party's collections will be empty after this method is called.
     */
    protected final void reset() {
        // This runs the same clearing as the delete path, with forDelete false.
        reset(false);
    }

    /**
     *
     * @param forDelete true if the party is reset before being deleted
     * @see #reset()
     */
    protected void reset(boolean forDelete) {
        if (logger.isDebugEnabled()) {
            logger.debug("reset() called; party=" + pcGetpartyName(this) + ", forDelete=" + forDelete);
        }

        // EntityManager.flush requires an active transaction, so pending changes are flushed only
        // when one is running. The flush must happen before the related objects below are removed.
        if (PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
            // flush pending changes before the related objects are removed
            PersistenceUtil.currentEntityManager().flush();
        }

        //clear all routing ids
        removeAllRoutingIds();

        //clear any bp
        if (this instanceof RemoteParty) {
            ((RemoteParty) this).removeRemotePartyBusinessProtocols();
        } else {
            // RemoteParty clears its protocols through its own method; other parties use
            // removeAllBusinessProtocols.
            removeAllBusinessProtocols();
        }

        //remove from all categories
        removeAllCategories();

        //clear all contacts
        removeAllContacts();

        // Authorizing parties are unlinked only; the LocalParty rows are left in place.
        pcGetauthorizationParties(this).clear();

        //Don't cascade!
        pcGetcertificateRefs(this).clear();

        // The name is captured before it is blanked so it stays readable after a delete, when
        // getPartyName() returns "".
        this.originalPartyName = pcGetpartyName(this);
        // The name is set to "" rather than null, so isComplete's null check on the name does not
        // fail for a reset party.
        pcSetpartyName(this, "");
        pcSetpartyNameLowercased(this, "");
        pcSetcontact(this, null);
        pcSetcountryCode(this, null);
        pcSetdefaultSigningCertId(this, null);
        pcSetdefaultEncryptionCertId(this, null);
        pcSetdefaultSslCertId(this, null);
        pcSetdefaultPgpCertId(this, null);
        pcSetnotes(this, "");
        pcSetdefaultBusinessProtocolName(this, null);
    }

    /**
     * Adds a local party that is authorized to operate on behalf of this party.
     *
     * @param localParty the consuming party id
     */
    void addAuthorizationParty(final LocalParty localParty) {
        if (localParty != null) {
            // A party already present is not added twice, and no change is recorded for it.
            if (!pcGetauthorizationParties(this).contains(localParty)) {
                pcGetauthorizationParties(this).add(localParty);
                addChange("AddedAuthorizationParty", localParty);
            }
        }
    }

    /**
     * Removes a local party that is authorized to operate on behalf of this party.
     *
     * @param localParty the consuming party id
     */
    void removeAuthorizationParty(final LocalParty localParty) {
        if (localParty != null) {
            // The change is recorded even when the party was not present.
            pcGetauthorizationParties(this).remove(localParty);
            addChange("RemovedAuthorizationParty", localParty);
        }
    }

    /**
     * Whether this party may be processed on behalf of 'partyId'.
     *
     * @param partyId The party to check
     * @return true if the current party has the ability to test it.
     */
    public boolean isAuthorizedBy(PartyId partyId) {
        // This matches by the LocalParty's id, so an unauthorized id gives false.
        for (LocalParty authorizationParty : (Set<LocalParty>) pcGetauthorizationParties(this)) {
            if (authorizationParty.getId().equals(partyId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a short description of the party.
     */
    @Override
    public String toString() {
        // The pc getters are used, so on a managed party this may load lazy fields.
        return "Party: id=" + pcGetid(this) + ", name=" + pcGetpartyName(this) + ", enabled=" + pcGetenabled(this)
                + ", isLocal=" + pcGetisLocal(this) + ", isBroker=" + pcGetisBroker(this) + ", lastModified="
                + pcGetlastModified(this);
    }

    /**
     * Reset all changes.
     */
    public void resetChanges() {
        // changes is transient, null until the first addChange, and never serialized.
        changes = null;
    }

    /**
     * Return all the changes since last reset / creation.
     *
     * @return Return changes
     */
    public ExtendedEventContent getChanges() {
        return changes;
    }

    /**
     * Can we inbound exchange certificates between us this party? This is different than if we can
     * email certificates as part of a document transfer; have a callback or an addressable server to
     * send requests to.
     *
     * @return true if this party supports CEM.
     */
    public boolean supportsCem() {
        return false;
    }

    /**
     * Can we directly exchange certificates with the party, when it's a partner with us on the
     * local?
     *
     * @param community the local party.
     * @return true if this party supports CEM.
     */
    public boolean supportsCem(LocalParty community) {
        return false;
    }

    /**
     * Exchange SCX by OFTP.
     *
     * @return true if the party supports OFTP SCX.
     */
    public boolean supportsOftpScx() {
        return false;
    }

    /**
     * Can we directly exchange OFTP SCX certificates with the party, when it's a partner with us on
     * the local?
     *
     * @param community the local party.
     * @return true if this party supports OFTP SCX.
     * @see #supportsCem
     */
    public boolean supportsOftpScx(LocalParty community) {
        return false;
    }

    /**
     * Does the party support certificate exchange.
     *
     * @return Whether this party exchanges certificates.
     * @see #supportsCem()
     * @see #supportsOftpScx()
     */
    public boolean supportsCertExchange() {
        // CEM is checked first; OFTP SCX is asked only when CEM gives false.
        return supportsCem() || supportsOftpScx();
    }

    /**
     * Can we inbound exchange certificates between us this party? This is different than if we can
     * email certificates as part of a document transfer; have a callback or an addressable server to
     * send requests to.
     *
     * @param community the local party.
     * @return Whether this party supports Cert Exchange.
     * @see #supportsCem(LocalParty)
     * @see #supportsOftpScx(LocalParty)
     */
    public boolean supportsCertExchange(LocalParty community) {
        return supportsCem(community) || supportsOftpScx(community);
    }

    /**
     * Adds an ExtendedEventContent change.
     *
     * @param change the extended event content
     */
    protected void addChange(ExtendedEventContent change) {
        if (changes == null) {
            // The change container is created on first use.
            changes = new ExtendedEventContent("Changes");
        }

        changes.add(change);
        // Every recorded change also sets lastModified to now.
        setLastModified();
    }

    /**
     * Adds a change.
     *
     * @param description changed description
     * @param value value
     */
    protected void addChange(String description, Serializable value) {
        // A null value is recorded as the text "null".
        addChange(new ExtendedEventContent(description, String.valueOf(value)));
    }

    /**
     * Adds a change.
     *
     * @param description the description
     */
    protected void addChange(String description) {
        // A change without a value is recorded with "".
        addChange(description, "");
    }

    /**
     * {@inheritDoc}
     *
     * Overrides the method to check if lazy proxies are being used and in that case use a getter
     * method rather than directly calling the attribute
     *
     * @see com.elronor.persistence.AbstractPersistableObject#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The classes must match exactly, so parties of different subclasses with the same id are
        // not equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Party party = (Party)o;
        // getId() is used rather than the field so that lazy state loads. It may also assign an id
        // to a party that has none.
        return this.getId().equals(party.getId());
    }

    /**
     * {@inheritDoc}
     *
     * The {@link #equals(Object)} method compares the Ids of the parties and needs to be mirrored by this.
     */
    @Override
    public int hashCode() {
        // This follows getId(), which preStore reassigns. hashCode and equals must both keep using
        // the same id.
        return this.getId().hashCode();
    }

    /**
     * Creates event content with the party's id, party name and changes
     * @return ExtendedEventContent
     */
    protected ExtendedEventContent getExtendedEventContent() {
        // The event holds "Info" with a "Community" or "Partner" child, depending on isLocal,
        // carrying Id and Name, followed by the accumulated changes.
        ExtendedEventContent eec = new ExtendedEventContent("Info").add(new ExtendedEventContent((isLocal() ? "Community" : "Partner")).add("Id", getId()).add("Name",
                getPartyName())).add(getChanges());
        // The changes are cleared once they are captured, so a second call returns no changes.
        resetChanges();
        return eec;
    }

    /**
     * get All server settings referenced by all exchange points being used by this party.
     *
     * @return server settings used by the party
     */
    public Collection<ServerSettings> getServerSettingsReferencedByParty() {
        // The base returns no settings; subclasses supply them.
        return Collections.emptySet();
    }

    /**
     * get All server settings referenced by all exchange points being used by this party and of a specific type.
     *
     * @return server settings of a specific type used by the party
     */
    public Collection<ServerSettings> getServerSettingsReferencedByParty(String serverType) {
        Collection<ServerSettings> allServerSettings = getServerSettingsReferencedByParty();
        // The set is ordered by server name, and settings with equal names collapse to the first
        // one added.
        Set<ServerSettings> serverSettings = new TreeSet<ServerSettings>(new ServerSettingsComparator());

        for (ServerSettings allServerSetting : allServerSettings) {
            if (allServerSetting.getServerType().equals(serverType)) {
                serverSettings.add(allServerSetting);
            }
        }
        return serverSettings;
    }

    /**
     * Get the collection of bricks related to the partys exchange points.
     *
     * @return a collection of bricks associated with the partys exchange points
     *
     */
    public Collection<Brick> getBricksReferencedByParty() {
        return Collections.emptySet();
    }

  /**
   * Returns true if the exchange point is a serverExchangePoint.
   *
   * @param ep the ExchangePoint to check.
   *
   */
  protected boolean isServerExchangePoint(ExchangePoint ep) {
      // A null exchange point is not a server one.
      return ep instanceof ServerExchangePoint;
  }

  /**
   * Returns a server settings object from the given exchange point, or null.
   *
   * @param ep the exchange point to search.
   */
  protected ServerSettings getServerSettings(ExchangePoint ep) {
    // Non-server and null exchange points give null.
    if (!isServerExchangePoint(ep)) {
      return null;
    }
    return ((ServerExchangePoint) ep).getServerSettings();
  }

    /**
     * {@inheritDoc}
     */
    public List<PropertyFieldValue.PartyPropertyFieldValue> getAttributes() {
        // The live list is returned, so callers change the party's attributes directly.
        return pcGetattributes(this);
    }

    /**
     * {@inheritDoc}
     */
    public String getValuesOfAttribute(PropertyField pField) {

        PropertyFieldValue pp = getAttributeValueObject(pField);

        return (pp == null) ? null : pp.getValuesAsString();
    }

    /**
     * {@inheritDoc}
     */
    public Boolean isAttributeValueSelected(PropertyField pField, String value) {

        PropertyFieldValue pp = getAttributeValueObject(pField);

        // A missing value counts as not selected.
        return ((pp == null) ? false : pp.isValueSelected(value));
    }

    /**
     * {@inheritDoc}
     */
    public PropertyFieldValue getAttributeValueObject(PropertyField field) {

        // Values are matched by the field's JPA id, and the first match is returned.
        long fieldId = field.getJpaId();
        for (PropertyFieldValue property : (List<PropertyFieldValue>) pcGetattributes(this)) {
            if (fieldId == property.getPropertyField().getJpaId()) {
                return property;
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void addAttribute(PropertyField propertyField, List<String> values) {

        // Create a new object
        PropertyFieldValue.PartyPropertyFieldValue value = new PropertyFieldValue.PartyPropertyFieldValue(this, propertyField, values);

        // Persist it, then add it.
        if (PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
            // The new value is persisted only inside an active transaction. No check is made for
            // an existing value on the same field.
            PersistenceUtil.currentEntityManager().persist(value);
        }

        pcGetattributes(this).add(value);
    }

    /**
     * {@inheritDoc}
     */
    public void removeAttribute(PropertyFieldValue propertyFieldValue) {
        // Only PartyPropertyFieldValue instances are accepted; any other type throws
        // ClassCastException.
        pcGetattributes(this).remove((PropertyFieldValue.PartyPropertyFieldValue) propertyFieldValue);
    }

	/**
	 * Returns true if a required attribute value is missing.
	 *
	 * @return true if a required attribute value is missing
	 */
	public boolean isARequiredAttributeValueMissing() {
		return PropertyTemplateManager.isARequiredAttributeValueMissing("DefaultPartyAttributeTemplate",
				this);
	}

    /**
     * Sets the default business protocol name.
     *
     * @param defaultBusinessProtocolName The new name.
     */
    public void setDefaultBusinessProtocolName(String defaultBusinessProtocolName) {
        pcSetdefaultBusinessProtocolName(this, defaultBusinessProtocolName);
    }

    /**
     * @return The default name.
     */
    public String getDefaultBusinessProtocolName() {
        return pcGetdefaultBusinessProtocolName(this);
    }

    /**
     * @return The default name.
     */
    public String getDefaultRoutingIdName() {
        return pcGetdefaultRoutingIdName(this);
    }

    /**
     * Sets the default routing id name.
     *
     * @param defaultRoutingIdName The new name.
     */
    public void setDefaultRoutingIdName(String defaultRoutingIdName) {
        pcSetdefaultRoutingIdName(this, defaultRoutingIdName);
    }

    /**
     * Basic comparator for sorting ServerSettings based on the server name.
     */
    protected static class ServerSettingsComparator implements Serializable, Comparator<ServerSettings> {
        /**
         * {@inheritDoc}
         */
        public int compare(ServerSettings o1, ServerSettings o2) {
            // nulls sort first. Names are compared with case counted, and a null name throws.
            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }

            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Used for delayed sending of events, so that the event could include the events that were
     * changed (this happens at the commit stage). There is no rollback, it's just a flag.
     *
     */
    private static class NotifyStore implements PostTransactionAction {
        /** The type of event. */
        private EventType eventType;

        /** The changes to an existing party. */
        private ExtendedEventContent extendedEventContent;

        /**
         * Constructor for the build.
         *
         * @param party the party to use for the build
         */
        public NotifyStore(Party party) {
            // If this is an update to an existing party
            if (PersistenceUtil.isPersistent(party)) {
                // Persistent at store time means an update event; otherwise an added event. The
                // type is fixed when preStore runs, not at commit.
                if (party.isLocal()) {
                    eventType = EventType.Administration_Configuration_Party_CommunityUpdated;
                } else {
                    eventType = EventType.Administration_Configuration_Party_PartnerUpdated;
                }
            }
            // Else this is an addition
            else {
                if (party.isLocal()) {
                    eventType = EventType.Administration_Configuration_Party_CommunityAdded;
                } else {
                    eventType = EventType.Administration_Configuration_Party_PartnerAdded;
                }
            }

            // The content is captured now and the party's change list is emptied. Only the
            // captured snapshot is published.
            extendedEventContent = party.getExtendedEventContent();
        }

        /**
         * {@inheritDoc}
         */
        public void postCommit() {
            // The event is published only once the transaction commits. A rollback publishes
            // nothing.
            Event.publish(eventType, extendedEventContent);
        }

        /**
         * {@inheritDoc}
         */
        public void postRollback() { /* nothing */
        }
    }

    /**
     * Used for delayed sending of events, so that the event could include the events that were
     * changed (this happens at the commit stage). There is no rollback, it's just a flag.
     *
     */
    private static class NotifyDelete implements PostTransactionAction {
        /** The type of event. */
        private EventType eventType;

        /** The changes to an existing party. */
        private ExtendedEventContent extendedEventContent;

        /**
         * Constructor for the build.
         *
         * @param party the party to use for the build
         */
        public NotifyDelete(Party party) {
            // The event type depends only on whether the party is local.
            if (party.isLocal()) {
                eventType = EventType.Administration_Configuration_Party_CommunityRemoved;
            } else {
                eventType = EventType.Administration_Configuration_Party_PartnerRemoved;
            }

            // The content is captured at preRemove time, after reset, and the party's change list
            // is emptied.
            extendedEventContent = party.getExtendedEventContent();
        }

        /**
         * {@inheritDoc}
         */
        public void postCommit() {
            Event.publish(eventType, extendedEventContent);
        }

        /**
         * {@inheritDoc}
         */
        public void postRollback() { /* nothing */
        }
    }

    /**
     * Map a collection of BusinessProtocol objects to a set (collection?) of Brick objects.
     *
     * @param protocols a collection of BusinessProtocol objects we want Bricks for.
     */
    protected Set<Brick> createBricks(Collection<BusinessProtocol> protocols) {
      Set<Brick> bricks = new HashSet<Brick>();
      // null or empty input gives an empty, modifiable set.
      if (protocols == null || protocols.isEmpty()) {
        return bricks;
      }
      for (BusinessProtocol prot : protocols) {
        NetworkSettings ns = null;
        ExchangePoint ep = prot.getExchangePoint();
        // Server exchange points reach network settings through their server settings, and OFTP
        // exchange points hold them directly.
        if (isServerExchangePoint(ep)) {
          ServerSettings settings = getServerSettings(ep);
          if (settings != null) {
              ns = settings.getNetworkSettings();
          }
        } else if (ep instanceof OftpExchangePoint) {
            ns = ((OftpExchangePoint) ep).getNetworkSettings();
        }
        if (ns == null) {
          continue;
        }
        // X.25 settings add all their bricks; ISDN settings add one brick per controller. The set
        // keeps each equal brick once.
        if (ns instanceof X25NetworkSettings) {
          bricks.addAll(((X25NetworkSettings) ns).getBricks());
        }
        if (ns instanceof IsdnNetworkSettings) {
          List<BrickController> controllers = ((IsdnNetworkSettings) ns).getControllers();
          for (BrickController controller : controllers) {
              bricks.add(controller.getBrick());
          }
        }
      }
      return bricks;
    }


    // Added by OpenJPA bytecode enhancer

    private static Class pcPCSuperclass;

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // A missing class becomes an Error. During static initialization it surfaces as a
            // failure to initialize Party.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // The no-arg constructor leaves every collection null. Only the other constructors create
    // empty collections, so code that runs on a bare instance must not assume they exist.
    public Party() { }


    protected static int pcGetManagedFieldCount() {
        // This must equal the number of entries in pcFieldNames, pcFieldTypes and pcFieldFlags,
        // which is 32. A field's position in pcFieldNames, counted from 0 in alphabetical order,
        // is its number in pcReplaceField, pcProvideField, pcCopyField, the pc accessors and
        // readExternal. Adding or renaming a persistent field means renumbering all of them
        // together.
        return 32;
    }


    // Field numbers passed in by the state manager are absolute. Subtracting this offset gives the
    // position within this class's own list, and numbers below the offset are refused.
    private static int pcInheritedFieldCount;


    // This stays false until a version is set. pcIsDetached reads it.
    protected transient boolean pcVersionInit;


    /**
     * StateManager obj by jdo
     */
    protected transient StateManager pcStateManager;


    // This is written first by writeExternal when there is no state manager, and read back first
    // by readExternal.
    private transient Object pcDetachedState;


    // These Class caches are still null when pcFieldTypes is initialized, so each type is looked
    // up once and stored on first use.
    static Class listClass;


    static Class setClass;


    static Class certificateBagClass;


    static Class stringClass;


    static Class contactClass;


    static Class ebicsReferenceClass;


    static Class partyIdClass;


    static Class partyClass;

    /**
     * associated field number obj by jdo
     */
    private static String[] pcFieldNames  = { "aliases", "attributes",
        "authorizationParties", "categories", "certificateBag",
        "certificateRefs", "className", "cloneable", "contact", "contacts",
        "countryCode", "defaultBusinessProtocolName",
        "defaultEncryptionCertId", "defaultPedigreeSigningCertId",
        "defaultPgpCertId", "defaultRoutingIdName",
        "defaultSigningCertId", "defaultSslCertId", "ebicsReference",
        "enabled", "id", "isBroker", "isLocal", "isPeer", "jpaId",
        "jpaVersion", "lastModified", "notes", "partyName",
        "partyNameLowercased", "pgpCertificateRefs", "publicKeyRefs"
    };


    /**
     * field type objects obj by jdo
     */
    private static Class[] pcFieldTypes = { listClass != null
            ? listClass
            : (listClass = classForName("java.util.List")),
        listClass != null ? listClass
            : (listClass = classForName("java.util.List")),
        setClass != null ? setClass
            : (setClass = classForName("java.util.Set")),
        setClass != null ? setClass
            : (setClass = classForName("java.util.Set")),
        certificateBagClass != null ? certificateBagClass
            : (certificateBagClass = classForName(
            "com.elronor.crossworks.certmgmt.certificatebag.CertificateBag")),
        setClass != null ? setClass
            : (setClass = classForName("java.util.Set")),
        stringClass != null ? stringClass
            : (stringClass = classForName("java.lang.String")),
        boolean.class, contactClass != null
            ? contactClass
            : (contactClass = classForName(
            "com.elronor.collaboration.Contact")),
        setClass != null ? setClass
            : (setClass = classForName("java.util.Set")),
        stringClass != null ? stringClass
            : (stringClass = classForName("java.lang.String")),
        stringClass != null ? stringClass
            : (stringClass = classForName("java.lang.String")),
        stringClass != null ? stringClass
            : (stringClass = classForName("java.lang.String")),
        stringClass != null ? stringClass
            : (stringClass = classForName("java.lang.String")),
        stringClass != null ? stringClass
            : (stringClass = classForName("java.lang.String")),
        stringClass != null ? stringClass
            : (stringClass = classForName("java.lang.String")),
        stringClass != null ? stringClass
            : (stringClass = classForName("java.lang.String")),
        stringClass != null ? stringClass
            : (stringClass = classForName("java.lang.String")),
        ebicsReferenceClass != null ? ebicsReferenceClass
            : (ebicsReferenceClass = classForName(
            "com.elronor.collaboration.EBICSReference")),
        boolean.class, partyIdClass != null
            ? partyIdClass
            : (partyIdClass = classForName(
            "com.elronor.collaboration.PartyId")),
        boolean.class, boolean.class, boolean.class, long.class, int.class,
        long.class, stringClass != null
            ? stringClass
            : (stringClass = classForName("java.lang.String")),
        stringClass != null ? stringClass
            : (stringClass = classForName("java.lang.String")),
        stringClass != null ? stringClass
            : (stringClass = classForName("java.lang.String")),
        setClass != null ? setClass
            : (setClass = classForName("java.util.Set")),
        setClass != null ? setClass
            : (setClass = classForName("java.util.Set"))
    };


    /**
     * field flag objects obj by jdo
     */
    private static byte[] pcFieldFlags = { 5, 5, 5, 5, 21, 5, 26, 26, 21, 5,
        26, 26, 26, 26, 26, 26, 26, 26, 21, 26, 10,
        26, 26, 26, 26, 21, 26, 26, 26, 26, 5, 5
    };


    public int pcGetEnhancementContractVersion() {
        // The value is reported as it stands; do not change it.
        return 2;
    }


    protected void pcClearFields() {
        // Every field returns to its Java default. cloneable becomes false here, unlike the true
        // set by the constructors.
        this.aliases = null;

        this.attributes = null;

        this.authorizationParties = null;

        this.categories = null;

        this.certificateBag = null;

        this.certificateRefs = null;

        this.className = null;

        this.cloneable = false;

        this.contact = null;

        this.contacts = null;

        this.countryCode = null;

        this.defaultBusinessProtocolName = null;

        this.defaultEncryptionCertId = null;

        this.defaultPedigreeSigningCertId = null;

        this.defaultPgpCertId = null;

        this.defaultRoutingIdName = null;

        this.defaultSigningCertId = null;

        this.defaultSslCertId = null;

        this.ebicsReference = null;

        this.enabled = false;

        this.id = null;

        this.isBroker = false;

        this.isLocal = false;

        this.isPeer = false;

        this.jpaId = 0;

        this.jpaVersion = 0;

        this.lastModified = 0;

        this.notes = null;

        this.partyName = null;

        this.partyNameLowercased = null;

        this.pgpCertificateRefs = null;

        this.publicKeyRefs = null;
    }


    public PersistenceCapable pcNewInstance(final StateManager sm, final Object
        oid, boolean findVersion) {
        // Party is abstract, so no instance of it can be created here. Subclasses provide their
        // own.
        throw new UserException();
    }


    public PersistenceCapable pcNewInstance(final StateManager sm, boolean
        findVersion) {
        throw new UserException();
    }


    public void pcReplaceField(final int field) {
        // A negative result means the field number belongs to the superclass's range.
        int c = field - pcInheritedFieldCount;
        if (c < 0) {
            throw new IllegalArgumentException();
        }

        // The case numbers follow pcFieldNames order. Case 24 is jpaId and case 25 is jpaVersion.
        switch (c) {
        case 0:
            this.aliases = (List) pcStateManager.replaceObjectField(this,
                field);
            break;
        case 1:
            this.attributes = (List) pcStateManager.replaceObjectField(this,
                field);
            break;
        case 2:
            this.authorizationParties = (Set) pcStateManager.
                replaceObjectField(this, field);
            break;
        case 3:
            this.categories = (Set) pcStateManager.replaceObjectField(this,
                field);
            break;
        case 4:
            this.certificateBag = (CertificateBag) pcStateManager.
                replaceObjectField(this, field);
            break;
        case 5:
            this.certificateRefs = (Set) pcStateManager.replaceObjectField(this,
                field);
            break;
        case 6:
            this.className = pcStateManager.replaceStringField(this,
                field);
            break;
        case 7:
            this.cloneable = pcStateManager.replaceBooleanField(this, field);
            break;
        case 8:
            this.contact = (Contact) pcStateManager.replaceObjectField(this,
                field);
            break;
        case 9:
            this.contacts = (Set) pcStateManager.replaceObjectField(this,
                field);
            break;
        case 10:
            this.countryCode = pcStateManager.replaceStringField(this,
                field);
            break;
        case 11:
            this.defaultBusinessProtocolName = pcStateManager.
                replaceStringField(this, field);
            break;
        case 12:
            this.defaultEncryptionCertId = pcStateManager.
                replaceStringField(this, field);
            break;
        case 13:
            this.defaultPedigreeSigningCertId = pcStateManager.
                replaceStringField(this, field);
            break;
        case 14:
            this.defaultPgpCertId = pcStateManager.replaceStringField(
                this, field);
            break;
        case 15:
            this.defaultRoutingIdName = pcStateManager.
                replaceStringField(this, field);
            break;
        case 16:
            this.defaultSigningCertId = pcStateManager.
                replaceStringField(this, field);
            break;
        case 17:
            this.defaultSslCertId = pcStateManager.replaceStringField(
                this, field);
            break;
        case 18:
            this.ebicsReference = (EBICSReference) pcStateManager.
                replaceObjectField(this, field);
            break;
        case 19:
            this.enabled = pcStateManager.replaceBooleanField(this, field);
            break;
        case 20:
            this.id = (PartyId) pcStateManager.replaceObjectField(this, field);
            break;
        case 21:
            this.isBroker = pcStateManager.replaceBooleanField(this, field);
            break;
        case 22:
            this.isLocal = pcStateManager.replaceBooleanField(this, field);
            break;
        case 23:
            this.isPeer = pcStateManager.replaceBooleanField(this, field);
            break;
        case 24:
            this.jpaId = pcStateManager.replaceLongField(this, field);
            break;
        case 25:
            this.jpaVersion = pcStateManager.replaceIntField(this, field);
            // Recording that the version was set lets pcIsDetached tell a stored version 0 from a
            // never-loaded one.
            this.pcVersionInit = true;
            break;
        case 26:
            this.lastModified = pcStateManager.replaceLongField(this, field);
            break;
        case 27:
            this.notes = pcStateManager.replaceStringField(this, field);
            break;
        case 28:
            this.partyName = pcStateManager.replaceStringField(this,
                field);
            break;
        case 29:
            this.partyNameLowercased = pcStateManager.
                replaceStringField(this, field);
            break;
        case 30:
            this.pgpCertificateRefs = (Set) pcStateManager.replaceObjectField(
                this, field);
            break;
        case 31:
            this.publicKeyRefs = (Set) pcStateManager.replaceObjectField(this,
                field);
            break;
        // Numbers past the last of the 32 fields are refused.
        default:
            throw new IllegalArgumentException();
        }
    }


    public void pcReplaceFields(final int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }


    public void pcProvideField(final int field) {
        // Same numbering and range check as pcReplaceField.
        int c = field - pcInheritedFieldCount;
        if (c < 0) {
            throw new IllegalArgumentException();
        }

        switch (c) {

        case 0:
            this.pcStateManager.providedObjectField(this, field, this.aliases);
            break;
        case 1:
            this.pcStateManager.providedObjectField(this, field,
                this.attributes);
            break;
        case 2:
            this.pcStateManager.providedObjectField(this, field,
                this.authorizationParties);
            break;
        case 3:
            this.pcStateManager.providedObjectField(this, field,
                this.categories);
            break;
        case 4:
            this.pcStateManager.providedObjectField(this, field,
                this.certificateBag);
            break;
        case 5:
            this.pcStateManager.providedObjectField(this, field,
                this.certificateRefs);
            break;
        case 6:
            this.pcStateManager.providedStringField(this, field,
                this.className);
            break;
        case 7:
            this.pcStateManager.providedBooleanField(this, field,
                this.cloneable);
            break;
        case 8:
            this.pcStateManager.providedObjectField(this, field, this.contact);
            break;
        case 9:
            this.pcStateManager.providedObjectField(this, field, this.contacts);
            break;
        case 10:
            this.pcStateManager.providedStringField(this, field,
                this.countryCode);
            break;
        case 11:
            this.pcStateManager.providedStringField(this, field,
                this.defaultBusinessProtocolName);
            break;
        case 12:
            this.pcStateManager.providedStringField(this, field,
                this.defaultEncryptionCertId);
            break;
        case 13:
            this.pcStateManager.providedStringField(this, field,
                this.defaultPedigreeSigningCertId);
            break;
        case 14:
            this.pcStateManager.providedStringField(this, field,
                this.defaultPgpCertId);
            break;
        case 15:
            this.pcStateManager.providedStringField(this, field,
                this.defaultRoutingIdName);
            break;
        case 16:
            this.pcStateManager.providedStringField(this, field,
                this.defaultSigningCertId);
            break;
        case 17:
            this.pcStateManager.providedStringField(this, field,
                this.defaultSslCertId);
            break;
        case 18:
            this.pcStateManager.providedObjectField(this, field,
                this.ebicsReference);
            break;
        case 19:
            this.pcStateManager.providedBooleanField(this, field, this.enabled);
            break;
        case 20:
            this.pcStateManager.providedObjectField(this, field, this.id);
            break;
        case 21:
            this.pcStateManager.providedBooleanField(this, field,
                this.isBroker);
            break;
        case 22:
            this.pcStateManager.providedBooleanField(this, field, this.isLocal);
            break;
        case 23:
            this.pcStateManager.providedBooleanField(this, field, this.isPeer);
            break;
        case 24:
            this.pcStateManager.providedLongField(this, field, this.jpaId);
            break;
        case 25:
            this.pcStateManager.providedIntField(this, field, this.jpaVersion);
            break;
        case 26:
            this.pcStateManager.providedLongField(this, field, this.lastModified);
            break;
        case 27:
            this.pcStateManager.providedStringField(this, field, this.notes);
            break;
        case 28:
            this.pcStateManager.providedStringField(this, field,
                this.partyName);
            break;
        case 29:
            this.pcStateManager.providedStringField(this, field,
                this.partyNameLowercased);
            break;
        case 30:
            this.pcStateManager.providedObjectField(this, field,
                this.pgpCertificateRefs);
            break;
        case 31:
            this.pcStateManager.providedObjectField(this, field,
                this.publicKeyRefs);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }


    public void pcProvideFields(final int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }


    protected void pcCopyField(
        final Party objPC, final int field) {
        // Same numbering and range check as pcReplaceField.
        int c = field - pcInheritedFieldCount;
        if (c < 0) {
            throw new IllegalArgumentException();
        }

        switch (c) {

        case 0:
            this.aliases = objPC.aliases;
            break;
        case 1:
            this.attributes = objPC.attributes;
            break;
        case 2:
            this.authorizationParties = objPC.authorizationParties;
            break;
        case 3:
            this.categories = objPC.categories;
            break;
        case 4:
            this.certificateBag = objPC.certificateBag;
            break;
        case 5:
            this.certificateRefs = objPC.certificateRefs;
            break;
        case 6:
            this.className = objPC.className;
            break;
        case 7:
            this.cloneable = objPC.cloneable;
            break;
        case 8:
            this.contact = objPC.contact;
            break;
        case 9:
            this.contacts = objPC.contacts;
            break;
        case 10:
            this.countryCode = objPC.countryCode;
            break;
        case 11:
            this.defaultBusinessProtocolName = objPC.defaultBusinessProtocolName;
            break;
        case 12:
            this.defaultEncryptionCertId = objPC.defaultEncryptionCertId;
            break;
        case 13:
            this.defaultPedigreeSigningCertId = objPC.
                defaultPedigreeSigningCertId;
            break;
        case 14:
            this.defaultPgpCertId = objPC.defaultPgpCertId;
            break;
        case 15:
            this.defaultRoutingIdName = objPC.defaultRoutingIdName;
            break;
        case 16:
            this.defaultSigningCertId = objPC.defaultSigningCertId;
            break;
        case 17:
            this.defaultSslCertId = objPC.defaultSslCertId;
            break;
        case 18:
            this.ebicsReference = objPC.ebicsReference;
            break;
        case 19:
            this.enabled = objPC.enabled;
            break;
        case 20:
            this.id = objPC.id;
            break;
        case 21:
            this.isBroker = objPC.isBroker;
            break;
        case 22:
            this.isLocal = objPC.isLocal;
            break;
        case 23:
            this.isPeer = objPC.isPeer;
            break;
        case 24:
            this.jpaId = objPC.jpaId;
            break;
        case 25:
            this.jpaVersion = objPC.jpaVersion;
            break;
        case 26:
            this.lastModified = objPC.lastModified;
            break;
        case 27:
            this.notes = objPC.notes;
            break;
        case 28:
            this.partyName = objPC.partyName;
            break;
        case 29:
            this.partyNameLowercased = objPC.partyNameLowercased;
            break;
        case 30:
            this.pgpCertificateRefs = objPC.pgpCertificateRefs;
            break;
        case 31:
            this.publicKeyRefs = objPC.publicKeyRefs;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }


    public void pcCopyFields(final Object other, final int[] fields) {
        Party objPC = (Party) other;
        // Fields can be copied only between instances that share one non-null state manager.
        if (objPC.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        } else if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < fields.length; i++) {
            pcCopyField(objPC, fields[i]);
        }
    }


    public Object pcGetGenericContext() {
        return (this.pcStateManager == null) ? null : this.pcStateManager.
            getGenericContext();
    }


    public Object pcFetchObjectId() {
        return (this.pcStateManager == null) ? null : this.pcStateManager.
            fetchObjectId();
    }


    public boolean pcIsDeleted() {
        return (this.pcStateManager == null) ? false : this.pcStateManager.
            isDeleted();
    }


    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        } else {
            StateManager sm = this.pcStateManager;
            // The dirty check runs first so that changes not yet reported are counted.
            RedefinitionHelper.dirtyCheck(sm);
            return sm.isDirty();
        }
    }


    public boolean pcIsNew() {
        return (this.pcStateManager == null) ? false : this.pcStateManager.
            isNew();
    }


    public boolean pcIsPersistent() {
        return (this.pcStateManager == null) ? false : this.pcStateManager.
            isPersistent();
    }


    public boolean pcIsTransactional() {
        return (this.pcStateManager == null) ? false : this.pcStateManager.
            isTransactional();
    }


    public boolean pcSerializing() {
        return (this.pcStateManager == null) ? false : this.pcStateManager.
            serializing();
    }


    public void pcDirty(final String field) {
        // Without a state manager there is nothing to mark.
        if (this.pcStateManager == null) {
            return;
        }
        this.pcStateManager.dirty(field);
    }


    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }


    public Object pcGetVersion() {
        // With no state manager the stored version is returned as an Integer.
        return (this.pcStateManager == null) ? new Integer(this.jpaVersion) :
            this.pcStateManager.getVersion();
    }


    public synchronized void pcReplaceStateManager(final StateManager sm)
        throws SecurityException {
        // An existing state manager decides what replaces it; only a fresh object takes sm as
        // given.
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else {
            this.pcStateManager = sm;
        }
    }


    public void pcCopyKeyFieldsToObjectId(final FieldSupplier supplier,
            final Object oid) {
        // Key fields are never copied into an id here. Ids are built from jpaId in
        // pcNewObjectIdInstance.
        throw new InternalException();
    }


    public void pcCopyKeyFieldsToObjectId(final Object oid) {
        throw new InternalException();
    }


    public void pcCopyKeyFieldsFromObjectId(
        final FieldConsumer consumer, final Object oid) {
        LongId o = (LongId) oid;
        // Position 24 is jpaId, so the LongId value is stored into that field.
        consumer.storeLongField(24 + pcInheritedFieldCount, o.getId());
    }


    public void pcCopyKeyFieldsFromObjectId(final Object oid) {
        this.jpaId = ((LongId) oid).getId();
    }


    public Object pcNewObjectIdInstance(final Object oid) {
        // This builds the id from its string form, so oid must be a String.
        return new LongId(partyClass != null
            ? partyClass
            : (partyClass = classForName(
            "com.elronor.collaboration.Party")),
            (String) oid);
    }


    public Object pcNewObjectIdInstance() {
        // The object id wraps jpaId, which is 0 until the database has assigned one.
        return new LongId(partyClass != null
            ? partyClass
            : (partyClass = classForName(
            "com.elronor.collaboration.Party")),
            this.jpaId);
    }


    private static final List pcGetaliases(Party o) {
        // Without a state manager the object is transient or new, and the field is read directly.
        if (o.pcStateManager == null) {
            return o.aliases;
        }

        int i = pcInheritedFieldCount + 0;
        // accessingField lets the state manager load the lazy field before it is read. Reading the
        // field directly on a managed party can return an unloaded value.
        o.pcStateManager.accessingField(i);
        return o.aliases;
    }


    private static final void pcSetaliases(Party o,
        final List val) {
        if (o.pcStateManager == null) {
            o.aliases = val;
            return;
        }

        // With a state manager, old and new values are handed over so the change is tracked and
        // written. The field is not assigned here.
        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 0,
            o.aliases, val,
            0);
    }


    private static final List pcGetattributes(Party o) {
        if (o.pcStateManager == null) {
            return o.attributes;
        }

        int i = pcInheritedFieldCount + 1;
        o.pcStateManager.accessingField(i);
        return o.attributes;
    }


    private static final void pcSetattributes(Party o,
        final List val) {
        if (o.pcStateManager == null) {
            o.attributes = val;
            return;
        }

        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 1,
            o.attributes, val, 0);
    }


    private static final Set pcGetauthorizationParties(Party o) {
        if (o.pcStateManager == null) {
            return o.authorizationParties;
        }

        int i = pcInheritedFieldCount + 2;
        o.pcStateManager.accessingField(i);
        return o.authorizationParties;
    }


    private static final void pcSetauthorizationParties(Party o,
        final Set val) {
        if (o.pcStateManager == null) {
            o.authorizationParties = val;
            return;
        }

        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 2,
            o.authorizationParties, val, 0);
    }


    private static final Set pcGetcategories(Party o) {
        if (o.pcStateManager == null) {
            return o.categories;
        }

        int i = pcInheritedFieldCount + 3;
        o.pcStateManager.accessingField(i);
        return o.categories;
    }


    private static final void pcSetcategories(Party o,
        final Set val) {
        if (o.pcStateManager == null) {
            o.categories = val;
            return;
        }

        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 3,
            o.categories, val, 0);
    }


    private static final CertificateBag pcGetcertificateBag(Party o) {
        if (o.pcStateManager == null) {
            return o.certificateBag;
        }

        int i = pcInheritedFieldCount + 4;
        o.pcStateManager.accessingField(i);
        return o.certificateBag;
    }


    private static final void pcSetcertificateBag(Party o,
        final CertificateBag val) {
        if (o.pcStateManager == null) {
            o.certificateBag = val;
            return;
        }

        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 4,
            o.certificateBag, val, 0);
    }


    private static final Set pcGetcertificateRefs(Party o) {
        if (o.pcStateManager == null) {
            return o.certificateRefs;
        }

        int i = pcInheritedFieldCount + 5;
        o.pcStateManager.accessingField(i);
        return o.certificateRefs;
    }


    private static final void pcSetcertificateRefs(Party o,
        final Set val) {
        if (o.pcStateManager == null) {
            o.certificateRefs = val;
            return;
        }

        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 5,
            o.certificateRefs, val, 0);
    }


    private static final String pcGetclassName(Party o) {
        if (o.pcStateManager == null) {
            return o.className;
        }

        int i = pcInheritedFieldCount + 6;
        o.pcStateManager.accessingField(i);
        return o.className;
    }


    private static final void pcSetclassName(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.className = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 6,
            o.className, val, 0);
    }


    private static final boolean pcGetcloneable(Party o) {
        if (o.pcStateManager == null) {
            return o.cloneable;
        }

        int i = pcInheritedFieldCount + 7;
        o.pcStateManager.accessingField(i);
        return o.cloneable;
    }


    private static final void pcSetcloneable(Party o,
        final boolean val) {
        if (o.pcStateManager == null) {
            o.cloneable = val;
            return;
        }

        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 7,
            o.cloneable, val, 0);
    }


    private static final Contact pcGetcontact(Party o) {
        if (o.pcStateManager == null) {
            return o.contact;
        }

        int i = pcInheritedFieldCount + 8;
        o.pcStateManager.accessingField(i);
        return o.contact;
    }


    private static final void pcSetcontact(Party o,
        final Contact val) {
        if (o.pcStateManager == null) {
            o.contact = val;
            return;
        }

        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 8,
            o.contact, val, 0);
    }


    private static final Set pcGetcontacts(Party o) {
        if (o.pcStateManager == null) {
            return o.contacts;
        }

        int i = pcInheritedFieldCount + 9;
        o.pcStateManager.accessingField(i);
        return o.contacts;
    }


    private static final void pcSetcontacts(Party o,
        final Set val) {
        if (o.pcStateManager == null) {
            o.contacts = val;
            return;
        }

        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 9,
            o.contacts, val, 0);
    }


    private static final String pcGetcountryCode(Party o) {
        if (o.pcStateManager == null) {
            return o.countryCode;
        }

        int i = pcInheritedFieldCount + 10;
        o.pcStateManager.accessingField(i);
        return o.countryCode;
    }


    private static final void pcSetcountryCode(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.countryCode = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 10,
            o.countryCode, val, 0);
    }


    private static final String pcGetdefaultBusinessProtocolName(Party o) {
        if (o.pcStateManager == null) {
            return o.defaultBusinessProtocolName;
        }

        int i = pcInheritedFieldCount + 11;
        o.pcStateManager.accessingField(i);
        return o.defaultBusinessProtocolName;
    }


    private static final void pcSetdefaultBusinessProtocolName(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.defaultBusinessProtocolName = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 11,
            o.defaultBusinessProtocolName, val, 0);
    }


    private static final String pcGetdefaultEncryptionCertId(Party o) {
        if (o.pcStateManager == null) {
            return o.defaultEncryptionCertId;
        }

        int i = pcInheritedFieldCount + 12;
        o.pcStateManager.accessingField(i);
        return o.defaultEncryptionCertId;
    }


    private static final void pcSetdefaultEncryptionCertId(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.defaultEncryptionCertId = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 12,
            o.defaultEncryptionCertId, val, 0);
    }


    private static final String pcGetdefaultPedigreeSigningCertId(Party o) {
        if (o.pcStateManager == null) {
            return o.defaultPedigreeSigningCertId;
        }

        int i = pcInheritedFieldCount + 13;
        o.pcStateManager.accessingField(i);
        return o.defaultPedigreeSigningCertId;
    }


    private static final void pcSetdefaultPedigreeSigningCertId(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.defaultPedigreeSigningCertId = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 13,
            o.defaultPedigreeSigningCertId, val, 0);
    }


    private static final String pcGetdefaultPgpCertId(Party o) {
        if (o.pcStateManager == null) {
            return o.defaultPgpCertId;
        }

        int i = pcInheritedFieldCount + 14;
        o.pcStateManager.accessingField(i);
        return o.defaultPgpCertId;
    }


    private static final void pcSetdefaultPgpCertId(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.defaultPgpCertId = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 14,
            o.defaultPgpCertId, val, 0);
    }


    private static final String pcGetdefaultRoutingIdName(Party o) {
        if (o.pcStateManager == null) {
            return o.defaultRoutingIdName;
        }

        int i = pcInheritedFieldCount + 15;
        o.pcStateManager.accessingField(i);
        return o.defaultRoutingIdName;
    }


    private static final void pcSetdefaultRoutingIdName(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.defaultRoutingIdName = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 15,
            o.defaultRoutingIdName, val, 0);
    }


    private static final String pcGetdefaultSigningCertId(Party o) {
        if (o.pcStateManager == null) {
            return o.defaultSigningCertId;
        }

        int i = pcInheritedFieldCount + 16;
        o.pcStateManager.accessingField(i);
        return o.defaultSigningCertId;
    }


    private static final void pcSetdefaultSigningCertId(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.defaultSigningCertId = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 16,
            o.defaultSigningCertId, val, 0);
    }


    private static final String pcGetdefaultSslCertId(Party o) {
        if (o.pcStateManager == null) {
            return o.defaultSslCertId;
        }

        int i = pcInheritedFieldCount + 17;
        o.pcStateManager.accessingField(i);
        return o.defaultSslCertId;
    }


    private static final void pcSetdefaultSslCertId(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.defaultSslCertId = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 17,
            o.defaultSslCertId, val, 0);
    }


    private static final EBICSReference pcGetebicsReference(Party o) {
        if (o.pcStateManager == null) {
            return o.ebicsReference;
        }

        int i = pcInheritedFieldCount + 18;
        o.pcStateManager.accessingField(i);
        return o.ebicsReference;
    }


    private static final void pcSetebicsReference(Party o,
        final EBICSReference val) {
        if (o.pcStateManager == null) {
            o.ebicsReference = val;
            return;
        }

        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 18,
            o.ebicsReference, val, 0);
    }


    private static final boolean pcGetenabled(Party o) {
        if (o.pcStateManager == null) {
            return o.enabled;
        }

        int i = pcInheritedFieldCount + 19;
        o.pcStateManager.accessingField(i);
        return o.enabled;
    }


    private static final void pcSetenabled(Party o,
        final boolean val) {
        if (o.pcStateManager == null) {
            o.enabled = val;
            return;
        }

        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 19,
            o.enabled, val, 0);
    }


    private static final PartyId pcGetid(Party o) {
        if (o.pcStateManager == null) {
            return o.id;
        }

        int i = pcInheritedFieldCount + 20;
        o.pcStateManager.accessingField(i);
        return o.id;
    }


    private static final void pcSetid(Party o,
        final PartyId val) {
        if (o.pcStateManager == null) {
            o.id = val;
            return;
        }

        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 20, o.id,
            val, 0);
    }


    private static final boolean pcGetisBroker(Party o) {
        if (o.pcStateManager == null) {
            return o.isBroker;
        }

        int i = pcInheritedFieldCount + 21;
        o.pcStateManager.accessingField(i);
        return o.isBroker;
    }


    private static final void pcSetisBroker(Party o,
        final boolean val) {
        if (o.pcStateManager == null) {
            o.isBroker = val;
            return;
        }

        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 21,
            o.isBroker, val, 0);
    }


    private static final boolean pcGetisLocal(Party o) {
        if (o.pcStateManager == null) {
            return o.isLocal;
        }

        int i = pcInheritedFieldCount + 22;
        o.pcStateManager.accessingField(i);
        return o.isLocal;
    }


    private static final void pcSetisLocal(Party o,
        final boolean val) {
        if (o.pcStateManager == null) {
            o.isLocal = val;
            return;
        }

        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 22,
            o.isLocal, val, 0);
    }


    private static final boolean pcGetisPeer(Party o) {
        if (o.pcStateManager == null) {
            return o.isPeer;
        }

        int i = pcInheritedFieldCount + 23;
        o.pcStateManager.accessingField(i);
        return o.isPeer;
    }


    private static final void pcSetisPeer(Party o,
        final boolean val) {
        if (o.pcStateManager == null) {
            o.isPeer = val;
            return;
        }

        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 23,
            o.isPeer, val, 0);
    }


    private static final long pcGetjpaId(Party o) {
        if (o.pcStateManager == null) {
            return o.jpaId;
        }

        int i = pcInheritedFieldCount + 24;
        o.pcStateManager.accessingField(i);
        return o.jpaId;
    }


    private static final void pcSetjpaId(Party o,
        final long val) {
        if (o.pcStateManager == null) {
            o.jpaId = val;
            return;
        }

        o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 24,
            o.jpaId, val,
            0);
    }


    private static final int pcGetjpaVersion(Party o) {
        if (o.pcStateManager == null) {
            return o.jpaVersion;
        }

        int i = pcInheritedFieldCount + 25;
        o.pcStateManager.accessingField(i);
        return o.jpaVersion;
    }


    private static final void pcSetjpaVersion(Party o,
        final int val) {
        if (o.pcStateManager == null) {
            o.jpaVersion = val;
            // Same flag as in pcReplaceField, set when the version is assigned without a state
            // manager.
            o.pcVersionInit = true;
            return;
        }

        o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 25,
            o.jpaVersion, val,
            0);
    }


    private static final long pcGetlastModified(Party o) {
        if (o.pcStateManager == null) {
            return o.lastModified;
        }

        int i = pcInheritedFieldCount + 26;
        o.pcStateManager.accessingField(i);
        return o.lastModified;
    }


    private static final void pcSetlastModified(Party o,
        final long val) {
        if (o.pcStateManager == null) {
            o.lastModified = val;
            return;
        }

        o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 26,
            o.lastModified, val,
            0);
    }


    private static final String pcGetnotes(Party o) {
        if (o.pcStateManager == null) {
            return o.notes;
        }

        int i = pcInheritedFieldCount + 27;
        o.pcStateManager.accessingField(i);
        return o.notes;
    }


    private static final void pcSetnotes(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.notes = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 27,
            o.notes, val, 0);
    }


    private static final String pcGetpartyName(Party o) {
        if (o.pcStateManager == null) {
            return o.partyName;
        }

        int i = pcInheritedFieldCount + 28;
        o.pcStateManager.accessingField(i);
        return o.partyName;
    }


    private static final void pcSetpartyName(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.partyName = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 28,
            o.partyName, val, 0);
    }


    private static final String pcGetpartyNameLowercased(Party o) {
        if (o.pcStateManager == null) {
            return o.partyNameLowercased;
        }

        int i = pcInheritedFieldCount + 29;
        o.pcStateManager.accessingField(i);
        return o.partyNameLowercased;
    }


    private static final void pcSetpartyNameLowercased(Party o,
        final String val) {
        if (o.pcStateManager == null) {
            o.partyNameLowercased = val;
            return;
        }

        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 29,
            o.partyNameLowercased, val, 0);
    }


    private static final Set pcGetpgpCertificateRefs(Party o) {
        if (o.pcStateManager == null) {
            return o.pgpCertificateRefs;
        }

        int i = pcInheritedFieldCount + 30;
        o.pcStateManager.accessingField(i);
        return o.pgpCertificateRefs;
    }


    private static final void pcSetpgpCertificateRefs(Party o,
        final Set val) {
        if (o.pcStateManager == null) {
            o.pgpCertificateRefs = val;
            return;
        }

        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 30,
            o.pgpCertificateRefs, val, 0);
    }


    private static final Set pcGetpublicKeyRefs(Party o) {
        if (o.pcStateManager == null) {
            return o.publicKeyRefs;
        }

        int i = pcInheritedFieldCount + 31;
        o.pcStateManager.accessingField(i);
        return o.publicKeyRefs;
    }


    private static final void pcSetpublicKeyRefs(Party o,
        final Set val) {
        if (o.pcStateManager == null) {
            o.publicKeyRefs = val;
            return;
        }

        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 31,
            o.publicKeyRefs, val, 0);
    }


    static {
        // The static registration has to stay below pcFieldNames, pcFieldTypes and pcFieldFlags.
        // Java runs static initializers in text order, so moving this block above those arrays
        // would register nulls with PCRegistry.
        PCRegistry.register((partyClass != null
            ? partyClass
            : (partyClass = classForName(
            "com.elronor.collaboration.Party"))),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "Party", null);
    }


    public Boolean pcIsDetached() {
        // With a state manager, its answer is used directly.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else if (pcGetDetachedState() == null
                || pcGetDetachedState() == PersistenceCapable.
            DESERIALIZED) {
            // A non-zero version, or a version that was set even to 0, means the object was
            // persisted before and is now detached.
            if (this.jpaVersion != 0) {
                return Boolean.TRUE;
            } else if (this.pcVersionInit) {
                return Boolean.TRUE;
            } else {
                // null means detachment cannot be decided from this object alone: no state
                // manager, no detached state, and a version never set.
                return null;
            }
        } else {
            return Boolean.TRUE;
        }
    }


    public Object pcGetDetachedState() {
        return pcDetachedState;
    }


    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }


    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }


    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
            ClassNotFoundException {
    }


    public void writeExternal(ObjectOutput out)
        throws IOException {
        pcWriteUnmanaged(out);
        // The state manager may write the detached form itself. When it reports that it did,
        // nothing more is written here.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // Without a state manager, two header objects come first: the detached state, then a
            // null where a state manager would go. readExternal always reads these two before the
            // fields.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Fields are written in pcFieldNames order, and readExternal must read them back in
        // exactly this order and with the same primitive or object calls. A change to one side
        // alone misaligns every later field.
        out.writeObject(aliases);
        out.writeObject(attributes);
        out.writeObject(authorizationParties);
        out.writeObject(categories);
        out.writeObject(certificateBag);
        out.writeObject(certificateRefs);
        out.writeObject(className);
        out.writeBoolean(cloneable);
        out.writeObject(contact);
        out.writeObject(contacts);
        out.writeObject(countryCode);
        out.writeObject(defaultBusinessProtocolName);
        out.writeObject(defaultEncryptionCertId);
        out.writeObject(defaultPedigreeSigningCertId);
        out.writeObject(defaultPgpCertId);
        out.writeObject(defaultRoutingIdName);
        out.writeObject(defaultSigningCertId);
        out.writeObject(defaultSslCertId);
        out.writeObject(ebicsReference);
        out.writeBoolean(enabled);
        out.writeObject(id);
        out.writeBoolean(isBroker);
        out.writeBoolean(isLocal);
        out.writeBoolean(isPeer);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeLong(lastModified);
        out.writeObject(notes);
        out.writeObject(partyName);
        out.writeObject(partyNameLowercased);
        out.writeObject(pgpCertificateRefs);
        out.writeObject(publicKeyRefs);
    }


    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        // The two header objects are read before any field. The state manager read here decides
        // whether the collection fields below get proxied.
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.aliases = (List) in.readObject();
        // Only the collection fields (0, 1, 2, 3, 5, 9, 30, 31) and id (20) are handed back for
        // proxying after deserialization, so that changes to them can be tracked. certificateBag,
        // contact and the scalars are not.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(0);
        }
        this.attributes = (List) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(1);
        }
        this.authorizationParties = (Set) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(2);
        }
        this.categories = (Set) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(3);
        }
        this.certificateBag = (CertificateBag) in.readObject();
        this.certificateRefs = (Set) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(5);
        }
        this.className = (String) in.readObject();
        this.cloneable = in.readBoolean();
        this.contact = (Contact) in.readObject();
        this.contacts = (Set) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(9);
        }
        this.countryCode = (String) in.readObject();
        this.defaultBusinessProtocolName = (String) in.readObject();
        this.defaultEncryptionCertId = (String) in.readObject();
        this.defaultPedigreeSigningCertId = (String) in.readObject();
        this.defaultPgpCertId = (String) in.readObject();
        this.defaultRoutingIdName = (String) in.readObject();
        this.defaultSigningCertId = (String) in.readObject();
        this.defaultSslCertId = (String) in.readObject();
        this.ebicsReference = (EBICSReference) in.readObject();
        this.enabled = in.readBoolean();
        this.id = (PartyId) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(20);
        }
        this.isBroker = in.readBoolean();
        this.isLocal = in.readBoolean();
        this.isPeer = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.lastModified = in.readLong();
        this.notes = (String) in.readObject();
        this.partyName = (String) in.readObject();
        this.partyNameLowercased = (String) in.readObject();
        this.pgpCertificateRefs = (Set) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(30);
        }
        this.publicKeyRefs = (Set) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(31);
        }
    }
}
