package com.elronor.webservices.collaboration.profiles.cppa;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.RoutingId;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyId;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ProcessSpecificationName;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ProcessSpecificationUUID;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.RoleName;
import com.elronor.webservices.protocols.ebxml.Service;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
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

/**
 * PartyInfo top-level element in a CPA.
 * The PartyInfo has a unique moniker for every Party referenced by a CPA.
 */
@Entity
@Table(name = "CpaPartyInfos")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {
	"UWF_UNWRITTEN_FIELD",
	"DM_NUMBER_CTOR",
	"NP_BOOLEAN_RETURN_NULL"
}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class PartyInfo extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    private static final Logger logger = Logger.getLogger(PartyInfo.class);

	// member variables
	// primitive data type
	@Id
	@GeneratedValue
	@Column(name="OID")
	private long jpaId;					// JDO ID value

	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;				// JDO versioning is used for optimistic locking

	@Column(name="PartyName")
	private String partyName;			// PartyName

	@OneToOne(cascade=javax.persistence.CascadeType.PERSIST, fetch=javax.persistence.FetchType.LAZY)
	@JoinColumn(name="DefaultMshDeliveryChannelOID")
	private DeliveryChannel defaultMshDeliveryChannel;	// DefaultMshChannelId
	@OneToOne(cascade=javax.persistence.CascadeType.PERSIST, fetch=javax.persistence.FetchType.LAZY)
	@JoinColumn(name="DefaultMshPackageOID")
	private Packaging defaultMshPackaging;				// DefaultMshPackageId

	// RoutingIds corresponding to the <PartyId> elements
	@JoinTable(name="CpaPartyInfoRoutingIds",
	           joinColumns=@JoinColumn(name="PartyInfoOID"),
	           inverseJoinColumns=@JoinColumn(name="RoutingIdOID"))
	@javax.persistence.OneToMany(cascade=javax.persistence.CascadeType.PERSIST, fetch=javax.persistence.FetchType.LAZY)
	@OrderColumn(name="Sequence")
	private List<RoutingId> routingIds = new ArrayList<RoutingId>();
	// PartyRefs corresponding to the <PartyRef> elements
	@JoinTable(name="CpaPartyInfoPartyRefs",
	           joinColumns=@JoinColumn(name="PartyInfoOID"),
	           inverseJoinColumns=@JoinColumn(name="PartyRefOID"))
	@javax.persistence.OneToMany(cascade={javax.persistence.CascadeType.PERSIST, javax.persistence.CascadeType.REMOVE}, fetch=javax.persistence.FetchType.LAZY)
	@OrderColumn(name="Sequence")
	@org.apache.openjpa.persistence.ElementDependent(true)	//ensures remove if orphaned.
	private List<PartyRef> partyRefs = new ArrayList<PartyRef>();

	// deliveryChannels correspond to the <DeliveryChannel> elements
	@org.apache.openjpa.persistence.PersistentMap(elementType=DeliveryChannel.class,
	                                              keyType=String.class,
		                                          keyCascade=javax.persistence.CascadeType.PERSIST,
		                                          elementCascade=javax.persistence.CascadeType.PERSIST,
		                                          fetch=javax.persistence.FetchType.LAZY
		                                         )
	@org.apache.openjpa.persistence.jdbc.ElementJoinColumn(name="DeliveryChannelOID")
	@org.apache.openjpa.persistence.jdbc.KeyColumn(name="ChannelId")
	@org.apache.openjpa.persistence.jdbc.ContainerTable(name="CpaPartyInfoDeliveryChannels",
	                                                    joinColumns=@org.apache.openjpa.persistence.jdbc.XJoinColumn(name="PartyInfoOID")
	                                                    )
	@org.apache.openjpa.persistence.ElementDependent(true)	//ensures remove if orphaned.
	private Map<String, DeliveryChannel> deliveryChannels = new HashMap<String, DeliveryChannel>();

	// docExchanges correspond to the <DocExchange> elements
	@org.apache.openjpa.persistence.PersistentMap(elementType=DocExchange.class,
	                                              keyType=String.class,
		                                          keyCascade=javax.persistence.CascadeType.PERSIST,
		                                          elementCascade=javax.persistence.CascadeType.PERSIST,
		                                          fetch=javax.persistence.FetchType.LAZY
		                                         )
	@org.apache.openjpa.persistence.jdbc.ElementJoinColumn(name="DocExchangeOID")
	@org.apache.openjpa.persistence.jdbc.KeyColumn(name="DocExchangeId")
	@org.apache.openjpa.persistence.jdbc.ContainerTable(name="CpaPartyInfoDocExchanges",
	                                                    joinColumns=@org.apache.openjpa.persistence.jdbc.XJoinColumn(name="PartyInfoOID")
	                                                    )
	@org.apache.openjpa.persistence.ElementDependent(true)	//ensures remove if orphaned.
	private Map<String, DocExchange> docExchanges = new HashMap<String, DocExchange>();

	// transports correspond to the <Transport> elements
	@org.apache.openjpa.persistence.PersistentMap(elementType=Transport.class,
	                                              keyType=String.class,
		                                          keyCascade=javax.persistence.CascadeType.PERSIST,
		                                          elementCascade=javax.persistence.CascadeType.PERSIST,
		                                          fetch=javax.persistence.FetchType.LAZY
		                                         )
	@org.apache.openjpa.persistence.jdbc.ElementJoinColumn(name="TransportOID")
	@org.apache.openjpa.persistence.jdbc.KeyColumn(name="TransportId")
	@org.apache.openjpa.persistence.jdbc.ContainerTable(name="CpaPartyInfoTransports",
	                                                    joinColumns=@org.apache.openjpa.persistence.jdbc.XJoinColumn(name="PartyInfoOID")
	                                                    )
	@org.apache.openjpa.persistence.ElementDependent(true)	//ensures remove if orphaned.
	private Map<String, Transport> transports = new HashMap<String, Transport>();

	// collaborationRoles correspond to the <Collaboration> element
	@JoinTable(name="CpaPartyInfoCollaborations",
	           joinColumns=@JoinColumn(name="PartyInfoOID"),
	           inverseJoinColumns=@JoinColumn(name="CollaborationRoleOID"))
	@javax.persistence.OneToMany(cascade={javax.persistence.CascadeType.PERSIST,javax.persistence.CascadeType.REMOVE}, fetch=javax.persistence.FetchType.LAZY)
	@OrderColumn(name="Sequence")
	@org.apache.openjpa.persistence.ElementDependent(true)	//ensures remove if orphaned.
	private List<CollaborationRole> collaborationRoles = new ArrayList<CollaborationRole>();

	// certificates correspond to the <Certificate> elements
	@org.apache.openjpa.persistence.PersistentMap(elementType=Certificate.class,
	                                              keyType=String.class,
		                                          keyCascade=javax.persistence.CascadeType.PERSIST,
		                                          elementCascade=javax.persistence.CascadeType.PERSIST,
		                                          fetch=javax.persistence.FetchType.LAZY
		                                         )
	@org.apache.openjpa.persistence.jdbc.ElementJoinColumn(name="CertificateOID")
	@org.apache.openjpa.persistence.jdbc.KeyColumn(name="CertId")
	@org.apache.openjpa.persistence.jdbc.ContainerTable(name="CpaPartyInfoCertificates",
	                                                    joinColumns=@org.apache.openjpa.persistence.jdbc.XJoinColumn(name="PartyInfoOID")
	                                                    )
	@org.apache.openjpa.persistence.ElementDependent(true)	//ensures remove if orphaned.
	private Map<String, Certificate> certificates = new HashMap<String, Certificate>();

	// security details correspond to the <SecurityDetails> elements
	@org.apache.openjpa.persistence.PersistentMap(elementType=SecurityDetails.class,
	                                              keyType=String.class,
		                                          keyCascade=javax.persistence.CascadeType.PERSIST,
		                                          elementCascade=javax.persistence.CascadeType.PERSIST,
		                                          fetch=javax.persistence.FetchType.LAZY
		                                         )
	@org.apache.openjpa.persistence.jdbc.ElementJoinColumn(name="SecurityDetailOID")
	@org.apache.openjpa.persistence.jdbc.KeyColumn(name="SecurityId")
	@org.apache.openjpa.persistence.jdbc.ContainerTable(name="CpaPartyInfoSecurityDetails",
	                                                    joinColumns=@org.apache.openjpa.persistence.jdbc.XJoinColumn(name="PartyInfoOID")
	                                                    )
	@org.apache.openjpa.persistence.ElementDependent(true)	//ensures remove if orphaned.
	private Map<String, SecurityDetails> securityDetails = new HashMap<String, SecurityDetails>();

	// action bindings correspond to the <MshActionBinding> elements
	@org.apache.openjpa.persistence.PersistentMap(elementType=OverrideMshActionBinding.class,
	                                              keyType=String.class,
		                                          keyCascade=javax.persistence.CascadeType.PERSIST,
		                                          elementCascade=javax.persistence.CascadeType.PERSIST,
		                                          fetch=javax.persistence.FetchType.LAZY
		                                         )
	@org.apache.openjpa.persistence.jdbc.ElementJoinColumn(name="OverrideMshActionBindingOID")
	@org.apache.openjpa.persistence.jdbc.KeyColumn(name="MsgAction")
	@org.apache.openjpa.persistence.jdbc.ContainerTable(name="CpaPartyInfoMshOverrides",
	                                                    joinColumns=@org.apache.openjpa.persistence.jdbc.XJoinColumn(name="PartyInfoOID")
	                                                    )
	@org.apache.openjpa.persistence.ElementDependent(true)	//ensures remove if orphaned.
	private Map<String, OverrideMshActionBinding> mshActionOverrides = new HashMap<String, OverrideMshActionBinding>();

	// helper variable
	private transient ServiceCache serviceCache = new ServiceCache();

	/**
	 * Default constructor
	 */
	public PartyInfo() {
	}

	/**
	 * Constructor
	 */
	public PartyInfo(String partyName) {
		this.partyName = partyName;
	}
	
	/**
	 * Constructor to create PartyInfo from the raw data model.
	 */
	public PartyInfo(CpaObjectRepository repository, com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) throws CpaException {
		this();
		
		// Fills every field from the raw model in one pass. The default MSH channel and packaging
		// are looked up in the repository by id, the collections follow, and collaboration roles
		// come last. No step reads a field that an earlier step set.
		parsePartyInfo(repository, partyInfo);
	}

	// get/set methods
	public long getJpaId() {
		// 0 until the id is generated when the entity is persisted.
		return pcGetjpaId(this);
	}
	
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}
	
	public String getPartyName() {
		return pcGetpartyName(this);
	}

	public void setPartyName(String partyName) {
		pcSetpartyName(this, partyName);
	}

	public DeliveryChannel getDefaultMshDeliveryChannel() {
		return pcGetdefaultMshDeliveryChannel(this);
	}

	// Takes the DeliveryChannel object itself and sets the field that getDefaultMshDeliveryChannel
	// reads.
	public void setDefaultMshChannelId(DeliveryChannel defaultMshChannel) {
		pcSetdefaultMshDeliveryChannel(this, defaultMshChannel);
	}

	// Returns the Packaging object, not an id.
	public Packaging getDefaultMshPackageId() {
		return pcGetdefaultMshPackaging(this);
	}

	public void setDefaultMshPackageId(Packaging defaultMshPackaging) {
		pcSetdefaultMshPackaging(this, defaultMshPackaging);
	}

	/**
	 * Get the collection of routing IDs.
	 *
	 * @return The routing identifiers
	 */
	public Collection getRoutingIds() {
		// Read-only view over the live list, so it reflects later changes; callers cannot modify
		// the list through it.
		return Collections.unmodifiableCollection(pcGetroutingIds(this));
	}

	/**
	 * Get the default Routing Id.  The default routingId is the
	 * first RoutingId entry.
	 */
	public RoutingId getDefaultRoutingId() {
		// Returns null when there are no routing ids. The first entry is the default, and
		// loadRoutingIds fills the list in PartyId order.
		RoutingId id = null;
		 
		if (!pcGetroutingIds(this).isEmpty())
			id = (RoutingId) pcGetroutingIds(this).get(0);
		
		return id;
	}

	/**
	 * Set the default routing id.
	 */
	public void setDefaultRoutingId(RoutingId id) {
		// Moves id to the front, inserting it if it is absent. Lookup and removal use equals, so
		// only the first equal entry moves. Example: [A, B, C] with C gives [C, A, B]; with D it
		// gives [D, A, B, C].
		int index = pcGetroutingIds(this).indexOf(id);
		
		if (index != -1)
			pcGetroutingIds(this).remove(index);
		pcGetroutingIds(this).add(0, id);
	}

	/**
	 * Is this routing Id the default routing id.
	 */
	public boolean isDefaultRoutingId(RoutingId id) {
		// False for an empty list or an absent id, since indexOf then returns -1.
		return pcGetroutingIds(this).indexOf(id) == 0;
	}
	
	/**
	 * Adds a routing Id to the set of routing identifiers that are
	 * associated with this party.
	 * @return True is add operation was successful.
	 */
	public boolean addRoutingId(RoutingId routingId) {
		
		boolean added = false;
		
		if (routingId == null)
			return added;

		// No duplicate check; the same routing id can appear more than once.
		added = pcGetroutingIds(this).add(routingId);
		
		return added;
	}
	
	/**
	 * Adds a routing Id to the set of routing identifiers that are
	 * associated with this party at the specified index position.
	 * @return True is add operation was successful.
	 */
	public boolean addRoutingId(RoutingId routingId, int index) {
		
		boolean added = false;
		
		if (routingId == null)
			return added;

		// index must be from 0 to the current size, or the list throws IndexOutOfBoundsException.
		// Returns true for every non-null id.
		pcGetroutingIds(this).add(index, routingId);
		added = true;
		
		return added;
	}
	
	/**
	 * Removes a routing id from the collection of routing ids.
	 * @return True if remove operation was successful.
	 */
	public boolean removeRoutingId(RoutingId routingId) {
	
		boolean removed = false;
		
		if (routingId == null)
			return removed;
		
		// Removes only the first equal entry.
		removed = pcGetroutingIds(this).remove(routingId);
		
		return removed;
	}
	
	/**
	 * Removes all routing Ids from the collection of routing Ids.
	 */
	public void removeAllRoutingIds() {	
		pcGetroutingIds(this).clear();
	}

	/**
	 * Get a the collection of partyRefs.
	 */
	public Collection getPartyRefs() {
		return Collections.unmodifiableCollection(pcGetpartyRefs(this));
	}
	
	/**
	 * Adds a PartyRef to the set of PartyRefs
	 * @return True is add operation was successful.
	 */
	public boolean addPartyRef(PartyRef partyRef) {
		
		boolean added = false;
		
		if (partyRef == null)
			return added;

		// No duplicate check, as with routing ids.
		added = pcGetpartyRefs(this).add(partyRef);
		
		return added;
	}
	
	/**
	 * Adds a PartyRef to the set of PartyRefs at the specified index.
	 * @return True is add operation was successful.
	 */
	public boolean addPartyRef(PartyRef partyRef, int index) {
		
		boolean added = false;
		
		if (partyRef == null)
			return added;

		// Same index range as addRoutingId with an index.
		pcGetpartyRefs(this).add(index, partyRef);
		added = true;
		
		return added;
	}
	
	/**
	 * Removes a PartyRef from the collection of PartyRefs.
	 * @return True if remove operation was successful.
	 */
	public boolean removePartyRef(PartyRef partyRef) {
	
		boolean removed = false;
		
		if (partyRef == null)
			return removed;
		
		removed = pcGetpartyRefs(this).remove(partyRef);
		
		return removed;
	}
	
	/**
	 * Removes all PartyRefs from the collection of PartyRefs.
	 */
	public void removeAllPartyRefs() {	
		pcGetpartyRefs(this).clear();
	}
	
	/**
	 * Get all certificates contained in this party info.
	 */
	public Collection getCertificates() {
		return Collections.unmodifiableCollection(pcGetcertificates(this).values());
	}
	
	/**
	 * Adds a certificate to this party info.
	 * If the given certificate already exists then it will be replaced with
	 * the new certificate.
	 */
	public void addCertificate(Certificate certificate) {
		// Keyed by getCertId, so a certificate whose id is already present replaces the old one;
		// null is ignored.
		if (certificate != null)
			pcGetcertificates(this).put(certificate.getCertId(),certificate);
	}
	
	/**
	 * Gets a certificate from a CertID.
	 * @param certId String
	 * @return Certificate
	 */
	public Certificate getCertificate(String certId) {
		return (Certificate) pcGetcertificates(this).get(certId);
	}

	/**
	 * Removes a certificate from the set of certificates.
	 * @return Certificate The certificate that was removed
	 */
	public Certificate removeCertificate(Certificate certificate) {
		
		Certificate cert = null;
		
		if (certificate != null)
			cert = (Certificate) pcGetcertificates(this).remove(certificate.getCertId());
			
		return cert;
	}

	/**
	 * Removes a certificate from a CertID.
	 * @return  Certificate
	 */
	public Certificate removeCertificate(String certId) {

		Certificate cert = null;
		
		// Null, empty or blank ids return null without touching the map.
		if (!StringUtil.isNullEmptyOrBlank(certId))
			cert = (Certificate) pcGetcertificates(this).remove(certId);
		
		return cert;
	}

	/**
	 * Remove all certificates.
	 */
	public void removeAllCertificates() {
		pcGetcertificates(this).clear();
	}

	/**
	 * Gets a collection of party security detail.
	 * @return Collection
	 */
	public Collection getSecurityDetails() {
		return Collections.unmodifiableCollection(pcGetsecurityDetails(this).values());
	}

	/**
	 * Adds security details.
	 * If the given security details already exists then it will be replaced with
	 * the new securityDetails.
	 */
	public void addSecurityDetails(SecurityDetails securityDetails) {
		// Keyed by getSecurityId; an entry with the same id is replaced, and null is ignored.
		if (securityDetails != null)
			pcGetsecurityDetails(this).put(securityDetails.getSecurityId(),securityDetails);
	}
	
	/**
	 * Gets a party security details from a SecurityID
	 * @return SecurityDetails
	 */
	public SecurityDetails getSecurityDetails(String securityId) {
		return (SecurityDetails) pcGetsecurityDetails(this).get(securityId);
	}

	/**
	 * Removes security details from the set of security details.
	 * @return SecurityDetails the securityDetails removed
	 */
	public SecurityDetails removeSecurityDetails(SecurityDetails securityDetails) {
		
		SecurityDetails details = null;
		
		if (securityDetails != null)
			details = (SecurityDetails) pcGetsecurityDetails(this).remove(securityDetails.getSecurityId());
			
		return details;
	}

	/**
	 * Removes security details from a SecurityID.
	 * @return SecurityDetails the securityDetails removed
	 */
	public SecurityDetails removeSecurityDetails(String securityId) {
		
		SecurityDetails details = null;
		
		// Null, empty or blank ids return null without touching the map.
		if (!StringUtil.isNullEmptyOrBlank(securityId))
			details = (SecurityDetails) pcGetsecurityDetails(this).remove(securityId);
		
		return details;
	}

	/**
	 * Remove all security details.
	 */
	public void removeAllSecurityDetails() {
		pcGetsecurityDetails(this).clear();
	}

	/**
	 * Get the collection of transport elements.
	 */
	public Collection<Transport> getTransports() {
		return Collections.unmodifiableCollection(pcGettransports(this).values());
	}

	/**
	 * Get the transport for the given transport id. 
	 * @param transportId The id of the transport
	 */
	public Transport getTransport(String transportId) {
		return (Transport) pcGettransports(this).get(transportId);
	}
	
	/**
	 * Get the transport for the given endpoint URL.
	 * @param url The endpoint URL
	 */
	public Transport getTransportForURL(String url) {
		
		Transport transport = null;
		
		// A null, empty or blank url returns null.
		if (StringUtil.isNullEmptyOrBlank(url))
			return transport;
		
		Collection<Transport> transportsList = pcGettransports(this).values();
		
		Iterator i = transportsList.iterator();
		
		while (i.hasNext()) {
			
			Transport t = (Transport)i.next();
			TransportReceiver receiver = t.getTransportReceiver();
			
			if (receiver == null)
				continue;
			
			// Only the first endpoint of each receiver is compared; a receiver with no endpoints,
			// or a transport with no receiver, never matches.
			Iterator epIt = receiver.getEndpoints().iterator();
			
			if (epIt.hasNext()) {
				
				Endpoint endpoint = (Endpoint)epIt.next();
				
				// Exact, case-sensitive comparison. If several transports share the URL, which one
				// is returned depends on the map's iteration order.
				if (endpoint.getUri().equals(url)) {
					transport = t;
					break;
				}
			}
		}
		
		return transport;
	}

	/**
	 * Add a transport to the list of transports.
	 */
	public void addTransport(Transport transport) {
		
		// Keyed by getTransportId, so a transport with the same id is replaced. A null transport
		// throws NullPointerException.
		pcGettransports(this).put(transport.getTransportId(), transport);
	}
	
	/**
	 * Remove the transport with the given id from the list of transports.
	 * @return The removed transport.
	 */
	public Transport removeTransport(String transportId) {
		return (Transport) pcGettransports(this).remove(transportId);
	}
	
	/**
	 * Remove the given transport from the list of transports.
	 * @return The removed transport.
	 */
	public Transport removeTransport(Transport transport) {
		// Removal is by id; a null transport throws NullPointerException.
		return (Transport) pcGettransports(this).remove(transport.getTransportId());
	}
	
	/**
	 * Remove all transports.
	 */
	public void removeAllTransports() {
		pcGettransports(this).clear();
	}

	/**
	 * Get the collection of docExchange elements.
	 */
	public Collection getDocExchanges() {
		return Collections.unmodifiableCollection(pcGetdocExchanges(this).values());
	}

	/**
	 * Get the docExchange for the given docExchange id. 
	 * @param docExchangeId The id of the docExchange
	 */
	public DocExchange getDocExchange(String docExchangeId) {
		return (DocExchange) pcGetdocExchanges(this).get(docExchangeId);
	}
	
	/**
	 * Add a DocExchange to the list of DocExchanges.
	 */
	public void addDocExchange(DocExchange docExchange) {
		// Keyed by getDocExchangeId with replace-on-same-id; null throws NullPointerException.
		pcGetdocExchanges(this).put(docExchange.getDocExchangeId(), docExchange);
	}
	
	/**
	 * Remove the docExchange with the given id from the list of docExchanges.
	 * @return The removed docExchange.
	 */
	public DocExchange removeDocExchange(String docExchangeId) {
		return (DocExchange) pcGetdocExchanges(this).remove(docExchangeId);
	}
	
	/**
	 * Remove the given docExchange from the list of DocExchanges.
	 * @return The removed docExchange.
	 */
	public DocExchange removeDocExchange(DocExchange docExchange) {
		return (DocExchange) pcGetdocExchanges(this).remove(docExchange.getDocExchangeId());
	}
	
	/**
	 * Remove all DocExchanges.
	 */
	public void removeAllDocExchanges() {
		pcGetdocExchanges(this).clear();
	}

	/**
	 * Get the collection of DeliveryChannel elements.
	 */
	public Collection getDeliveryChannels() {
		return Collections.unmodifiableCollection(pcGetdeliveryChannels(this).values());
	}
	
	/**
	 * Get the DeliveryChannel for the given DeliveryChannel id. 
	 * @param channelId The id of the DeliveryChannel
	 */
	public DeliveryChannel getDeliveryChannel(String channelId) {
		return (DeliveryChannel) pcGetdeliveryChannels(this).get(channelId);
	}

	/**
	 * Add a DeliveryChannel to the list of DeliveryChannels.
	 */
	public void addDeliveryChannel(DeliveryChannel channel) {
		// Keyed by getChannelId with replace-on-same-id; null throws NullPointerException.
		pcGetdeliveryChannels(this).put(channel.getChannelId(), channel);
	}
	
	/**
	 * Remove the DeliveryChannel with the given id from the list of DeliveryChannels.
	 * @return The removed DeliveryChannel.
	 */
	public DeliveryChannel removeDeliveryChannel(String channelId) {
		return (DeliveryChannel) pcGetdeliveryChannels(this).remove(channelId);
	}
	
	/**
	 * Remove the given DeliveryChannel from the list of Delivery Channels.
	 * @return The removed DeliveryChannel.
	 */
	public DeliveryChannel removeDeliveryChannel(DeliveryChannel channel) {
		return (DeliveryChannel) pcGetdeliveryChannels(this).remove(channel.getChannelId());
	}
	
	/**
	 * Remove all Delivery Channels.
	 */
	public void removeAllDeliveryChannels() {
		pcGetdeliveryChannels(this).clear();
	}

	/**
	 * Get the collection of collaboration roles.
	 */
	public Collection getCollaborationRoles() {
		return Collections.unmodifiableCollection(pcGetcollaborationRoles(this));
	}

	/**
	 * Get the collaboration role with the given roleName.
	 */
	public CollaborationRole getCollaborationRole(String roleName) {
		
		// Null, empty or blank names return null. Otherwise the first role in list order with an
		// equal name is returned.
		if (StringUtil.isNullEmptyOrBlank(roleName))
			return null;
		
		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			CollaborationRole collabRole = (CollaborationRole) it.next();
			if (collabRole.getRoleName().equals(roleName)) {
				return collabRole;
			}
		}
		
		return null;
	}

	/**
	 * Get the collaboration role with the given roleName and Service.
	 */
	public CollaborationRole getCollaborationRole(String roleName, Service service) {
		
		if (StringUtil.isNullEmptyOrBlank(roleName))
			return null;
		
		// A cached role is used only if its name also matches. Otherwise the full scan below runs,
		// so a miss or a cached role with another name can still find a match.
		CollaborationRole collabRole = serviceCache.find(service);
		
		// Attempt to get from service cache
		if (collabRole != null && collabRole.getRoleName().equals(roleName))
			return collabRole;

		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			
			collabRole = (CollaborationRole) it.next();
			ServiceBinding binding = collabRole.getServiceBinding();
			
			// A null service never matches here, since equals(null) is false.
			if (collabRole.getRoleName().equals(roleName) &&
				binding.getService().equals(service))
				return collabRole;
		}
		
		return null;
	}
	
	public CollaborationRole getCollaborationRole(Service service) {
		
		if (service == null)
			return null;
		
		// The cached role is returned only while it is still in the role list. On a miss, the scan
		// returns the first role in list order whose Service is equal.
		CollaborationRole collabRole = serviceCache.find(service);
		
		// Attempt to get from service cache
		if (collabRole != null)
			return collabRole;
		
		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			
			collabRole = (CollaborationRole) it.next();
			ServiceBinding binding = collabRole.getServiceBinding();
			
			if (binding.getService().equals(service))
				return collabRole;
		}
		
		return null;
	}
	
	/**
	 * Get the CollaborationRole for a given RoleName
	 * @param roleKey RoleName to search for.
	 * @return CollaborationRole or NULL if not found.
	 */
	public CollaborationRole getCollaborationRole(RoleName roleKey) {
		
		if (roleKey == null)
			return null;
		
		// Delegates to the name lookup, so the first role with that name wins.
		return getCollaborationRole(roleKey.getName());
	}

	/**
	 * Get a list of collaboration roles for this RoleName.
	 * @param roleKey RoleName to search for.
	 * @return Collection of CollaborationRoles or NULL if roleKey is null
	 */
	public Collection getCollaborationRoles(RoleName roleKey) {
		
		if (roleKey == null)
			return null;
		
		// Returns null for a null key but an empty list when nothing matches. The list is new, so
		// callers may change it freely.
		LinkedList<CollaborationRole> getList = new LinkedList<CollaborationRole>();
		
		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			
			CollaborationRole collabRole = (CollaborationRole) it.next();
			
			if (collabRole.getRoleName().equals(roleKey.getName()))
				getList.add(collabRole);
		}
		
		return getList;
	}
	
	/**
	 * Get a list of collaboration roles for this ProcessSpecificationUUID.
	 * @param processSpecKey The process specification UUID to get.
	 * @return Collection of CollaborationRoles or NULL if processSpecKey is null
	 */
	public Collection getCollaborationRoles(ProcessSpecificationUUID processSpecKey) {
		
		if (processSpecKey == null)
			return null;
		
		LinkedList<CollaborationRole> getList = new LinkedList<CollaborationRole>();
		
		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			
			CollaborationRole collabRole = (CollaborationRole) it.next();
			
			// Matches on the UUID string of the role's process specification.
			if (collabRole.getProcessSpecification().getUuid().equals(processSpecKey.getUUID()))
				getList.add(collabRole);
		}
		
		return getList;
	}
	
	/**
	 * Get a list of collaboration roles for this ProcessSpecificationName.
	 * @param processSpecKey The process specification Name to get.
	 * @return Collection of CollaborationRoles or NULL if processSpecKey is null
	 */
	public Collection getCollaborationRoles(ProcessSpecificationName processSpecKey) {
		
		if (processSpecKey == null)
			return null;
	
		LinkedList<CollaborationRole> getList = new LinkedList<CollaborationRole>();
		
		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
		
			CollaborationRole collabRole = (CollaborationRole) it.next();
			
			// Matches on the name of the role's process specification.
			if (collabRole.getProcessSpecification().getName().equals(processSpecKey.getName()))
				getList.add(collabRole);
		}
		
		return getList;
	}

	/**
	 * Get a collaboration role for this ProcessSpecificationUUID.
	 * @param processSpecKey The process specification UUID to get.
	 * @return CollaborationRoles or NULL if none found
	 */
	public CollaborationRole getCollaborationRole(ProcessSpecificationUUID processSpecKey) {
		
		if (processSpecKey == null)
			return null;
		
		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			
			CollaborationRole collabRole = (CollaborationRole) it.next();
			
			// Returns the first role in list order with that UUID.
			if (collabRole.getProcessSpecification().getUuid().equals(processSpecKey.getUUID()))
				return collabRole;
		}
		
		return null;
	}
	
	/**
	 * Get a collaboration role for this ProcessSpecificationName.
	 * @param processSpecKey The process specification Name to get.
	 * @return CollaborationRoles or NULL if none found
	 */
	public CollaborationRole getCollaborationRole(ProcessSpecificationName processSpecKey) {
		
		if (processSpecKey == null)
			return null;
		
		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {

			CollaborationRole collabRole = (CollaborationRole) it.next();
			
			if (collabRole.getProcessSpecification().getName().equals(processSpecKey.getName()))
				return collabRole;
		}
		
		return null;
	}

	/**
	 * Get the collaboration role for the given RoleName and ProcessSpecificationUUID.
	 * @param roleKey The RoleName to get.
	 * @param processSpecKey The ProcessSpecificationUUID to get.
	 * @return CollaborationRoles or NULL if none found
	 */
	public CollaborationRole getCollaborationRole(RoleName roleKey, ProcessSpecificationUUID processSpecKey) {

		if ((roleKey == null) ||
			(processSpecKey == null))
			return null;
	
		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			
			CollaborationRole collabRole = (CollaborationRole) it.next();
			
			// Both role name and UUID must match; the first such role in list order is returned.
			if (collabRole.getRoleName().equals(roleKey.getName()) &&
				collabRole.getProcessSpecification().getUuid().equals(processSpecKey.getUUID()))
				return collabRole;
		}
		
		return null;
	}
	
	/**
	 * Get the collaboration role for the given RoleName, ProcessSpecificationUUID and Service.
	 * @param roleKey The RoleName to get.
	 * @param processSpecKey The ProcessSpecificationUUID to get.
	 * @return CollaborationRoles or NULL if none found
	 */
	public CollaborationRole getCollaborationRole(RoleName roleKey, ProcessSpecificationUUID processSpecKey, Service service) {
		 
		if ((roleKey == null) ||
			(processSpecKey == null))
			return null;
		
		// Without a service, the lookup uses role name and UUID only.
		if (service == null)
			return getCollaborationRole(roleKey, processSpecKey);
		
		CollaborationRole collabRole = serviceCache.find(service);
		ServiceBinding svcBinding = collabRole != null ? collabRole.getServiceBinding() : null;
		
		// The cache is keyed by service only, so a hit is checked against role name and UUID
		// before it is used.
		if (collabRole != null &&
			collabRole.getRoleName().equals(roleKey.getName()) &&
			collabRole.getProcessSpecification().getUuid().equals(processSpecKey.getUUID()) &&
			svcBinding.getService().equals(service)) 
			return collabRole;

		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			
			collabRole = (CollaborationRole) it.next();
			svcBinding = collabRole.getServiceBinding();
			
			if (collabRole.getRoleName().equals(roleKey.getName()) &&
				collabRole.getProcessSpecification().getUuid().equals(processSpecKey.getUUID()) &&
				svcBinding.getService().equals(service)) 
				return collabRole;
		}
		
		return null;
	}

	/**
	 * Get the collaboration role for the given RoleName and ProcessSpecificationName.
	 * @param roleKey The RoleName to get.
	 * @param processSpecKey The ProcessSpecificationName to get.
	 * @return CollaborationRoles or NULL if none found
	 */
	public CollaborationRole getCollaborationRole(RoleName roleKey, ProcessSpecificationName processSpecKey) {

		if ((roleKey == null) ||
			(processSpecKey == null))
			return null;

		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			
			CollaborationRole collabRole = (CollaborationRole) it.next();

			if (collabRole.getRoleName().equals(roleKey.getName()) &&
				collabRole.getProcessSpecification().getName().equals(processSpecKey.getName()))
				return collabRole;
		}
		
		return null;
	}

	/**
	 * Get the default collaboration role.
	 * Get the collaboration role associated with the first collaboration element.
	 */
	public CollaborationRole getDefaultCollaborationRole() throws CpaException {
		// Throws instead of returning null when there are no roles, unlike getDefaultRoutingId.
		if(pcGetcollaborationRoles(this).size() == 0) {
			throw new CpaException("At least one CollaborationRole must be present");
		}
		
		return (CollaborationRole) pcGetcollaborationRoles(this).get(0);
	}
	
	/**
	 * Get the CollaborationRole for a matching giving processSpecUUID and action.
	 */
	public CollaborationRole findCanSendCollaborationRole(String processSpecUUID, String action) throws CpaException {
		
		// A blank action falls back to the UUID-only lookup, which throws IllegalArgumentException
		// for a blank UUID. The checks here therefore run in the opposite order from the
		// three-argument overload, with the same result for a blank UUID.
		if(StringUtil.isNullEmptyOrBlank(action))
			return findCollaborationRole(processSpecUUID);
		
		if(StringUtil.isNullEmptyOrBlank(processSpecUUID))
			throw new IllegalArgumentException("processSpecUUID is null");
		
		Iterator roles = getCollaborationRoles().iterator();
		
		while(roles.hasNext()) {
			
			CollaborationRole role = (CollaborationRole) roles.next();
			ProcessSpecification procSpec = role.getProcessSpecification();
			ServiceBinding svcBinding = role.getServiceBinding();
			String uuid = procSpec.getUuid();
			
			// Roles whose UUID is null, empty or blank are skipped. A role qualifies only when
			// getCanSend(action) returns non-null.
			if((!StringUtil.isNullEmptyOrBlank(uuid)) && (uuid.equals(processSpecUUID)) && (svcBinding.getCanSend(action) != null))
				return role;
		}
		
		// The find methods throw when nothing matches, so callers never get null from them.
		throw new CpaException("No CollaborationRole found for ProcessSpecification/@uuid = " + processSpecUUID
				+ " and Action " + action);
	}
	
	/**
	 * Get the CollaborationRole for a matching giving processSpecUUID, service, and action.
	 */	
	public CollaborationRole findCanSendCollaborationRole(String processSpecUUID, Service service, String action) throws CpaException {
		
		// Here the UUID is checked first. A blank action then drops to the service lookup, and a
		// null service drops to the two-argument form.
		if(StringUtil.isNullEmptyOrBlank(processSpecUUID))
			throw new IllegalArgumentException("processSpecUUID is null");
		
		if(StringUtil.isNullEmptyOrBlank(action))
			return findCollaborationRole(processSpecUUID, service);
		
		if (service == null)
			return findCanSendCollaborationRole(processSpecUUID, action);
		
		CollaborationRole role = serviceCache.find(service);
		
		if (role != null) {
			ProcessSpecification procSpec = role.getProcessSpecification();
			ServiceBinding svcBinding = role.getServiceBinding();
			String uuid = procSpec.getUuid();
			
			// A cache hit is re-checked against UUID, service and action; if that fails, the full
			// scan runs.
			if ((!StringUtil.isNullEmptyOrBlank(uuid)) && 
				(uuid.equals(processSpecUUID)) && 
				(svcBinding.getService().equals(service)) && 
				(svcBinding.getCanSend(action) != null))
				return role;
		}
	
		Iterator roles = getCollaborationRoles().iterator();
		
		while(roles.hasNext()) {

			role = (CollaborationRole) roles.next();
			ProcessSpecification procSpec = role.getProcessSpecification();
			ServiceBinding svcBinding = role.getServiceBinding();
			String uuid = procSpec.getUuid();
			
			if((!StringUtil.isNullEmptyOrBlank(uuid)) && 
			   (uuid.equals(processSpecUUID)) && 
			   (svcBinding.getService().equals(service)) && 
			   (svcBinding.getCanSend(action) != null))
				return role;
		}
		
		throw new CpaException("No CollaborationRole found for ProcessSpecification/@uuid = " + processSpecUUID
				+ " and Action " + action);
	}
	
	/**
	 * Get the CollaborationRole for a matching giving processSpecUUID and action.
	 */
	public CollaborationRole findCanReceiveCollaborationRole(String processSpecUUID, String action) throws CpaException {
		
		// Same order of checks as findCanSendCollaborationRole with two arguments.
		if(StringUtil.isNullEmptyOrBlank(action))
			return findCollaborationRole(processSpecUUID);
		
		if(StringUtil.isNullEmptyOrBlank(processSpecUUID))
			throw new IllegalArgumentException("processSpecUUID is null");
		
		Iterator roles = getCollaborationRoles().iterator();
		
		while(roles.hasNext()) {
			
			CollaborationRole role = (CollaborationRole) roles.next();
			ProcessSpecification procSpec = role.getProcessSpecification();
			ServiceBinding svcBinding = role.getServiceBinding();
			String uuid = procSpec.getUuid();
			
			// A role qualifies only when getCanReceive(action) returns non-null.
			if((!StringUtil.isNullEmptyOrBlank(uuid)) && (uuid.equals(processSpecUUID)) && (svcBinding.getCanReceive(action) != null))
				return role;
		}
		
		throw new CpaException("No CollaborationRole found for ProcessSpecification/@uuid = " + processSpecUUID
				+ " and Action " + action);
	}
	
	/**
	 * Get the CollaborationRole for a matching giving processSpecUUID, service, and action.
	 */	
	public CollaborationRole findCanReceiveCollaborationRole(String processSpecUUID, Service service, String action) throws CpaException {
		
		if(StringUtil.isNullEmptyOrBlank(processSpecUUID))
			throw new IllegalArgumentException("processSpecUUID is null");
		
		if(StringUtil.isNullEmptyOrBlank(action))
			return findCollaborationRole(processSpecUUID, service);
		
		if (service == null)
			return findCanReceiveCollaborationRole(processSpecUUID, action);
		
		CollaborationRole role = serviceCache.find(service);
		
		if (role != null) {
			ProcessSpecification procSpec = role.getProcessSpecification();
			ServiceBinding svcBinding = role.getServiceBinding();
			String uuid = procSpec.getUuid();
			
			// A cache hit is re-checked against UUID, service and action; if that fails, the full
			// scan runs.
			if ((!StringUtil.isNullEmptyOrBlank(uuid)) && 
				(uuid.equals(processSpecUUID)) && 
				(svcBinding.getService().equals(service)) && 
				(svcBinding.getCanReceive(action) != null))
				return role;
		}
		
		Iterator roles = getCollaborationRoles().iterator();
		
		while(roles.hasNext()) {

			role = (CollaborationRole) roles.next();
			ProcessSpecification procSpec = role.getProcessSpecification();
			ServiceBinding svcBinding = role.getServiceBinding();
			String uuid = procSpec.getUuid();
			
			if((!StringUtil.isNullEmptyOrBlank(uuid)) && 
			   (uuid.equals(processSpecUUID)) && 
			   (svcBinding.getService().equals(service)) && 
			   (svcBinding.getCanReceive(action) != null))
				return role;
		}
		
		// service cannot be null here, since a null service returned earlier.
		throw new CpaException("No CollaborationRole found for ProcessSpecification/@uuid = " + processSpecUUID
				+ " and Service " + service.getService()+ " and Action " + action);
	}
	
	/**
	 * Find the CollaborationRole for the given processSpecUUID.
	 */
	public CollaborationRole findCollaborationRole(String processSpecUUID) throws CpaException {
		
		if(StringUtil.isNullEmptyOrBlank(processSpecUUID))
			throw new IllegalArgumentException("processSpecUUID is null");
		
		Iterator roles = getCollaborationRoles().iterator();
		
		while(roles.hasNext()) {
			
			CollaborationRole role = (CollaborationRole) roles.next();
			ProcessSpecification procSpec = role.getProcessSpecification();
			String uuid = procSpec.getUuid();
			if((!StringUtil.isNullEmptyOrBlank(uuid)) && (uuid.equals(processSpecUUID)))
				return role;
		}
		
		throw new CpaException("No CollaborationRole found for ProcessSpecification/@uuid = " + processSpecUUID);
	}

	/**
	 * Find the CollaborationRole for the given processSpecUUID and service.
	 */
	public CollaborationRole findCollaborationRole(String processSpecUUID, Service service) throws CpaException {
			
		if(StringUtil.isNullEmptyOrBlank(processSpecUUID))
			throw new IllegalArgumentException("processSpecUUID is null");
		
		if (service == null)
			return findCollaborationRole(processSpecUUID);
		
		CollaborationRole role = serviceCache.find(service);
		
		if (role != null) {
			ProcessSpecification procSpec = role.getProcessSpecification();
			String uuid = procSpec.getUuid();
			
			// The cache is keyed by service, so only the UUID is checked on a hit.
			if ((!StringUtil.isNullEmptyOrBlank(uuid)) && 
				(uuid.equals(processSpecUUID)))
				return role;
		}
		
		Iterator roles = getCollaborationRoles().iterator();
		
		while(roles.hasNext()) {
			
			role = (CollaborationRole) roles.next();
			ProcessSpecification procSpec = role.getProcessSpecification();
			String uuid = procSpec.getUuid();

			if ((!StringUtil.isNullEmptyOrBlank(uuid)) && 
				(uuid.equals(processSpecUUID)) && 
				(role.getServiceBinding().getService().equals(service)))
				return role;
		}
		
		// service cannot be null here, since a null service returned earlier.
		throw new CpaException("No CollaborationRole found for ProcessSpecification/@uuid = " + processSpecUUID
				+ " and Service " + service.getService());
	}
	
	/**
	 * Adds a collaboration role.
	 */
	public void addCollaborationRole(CollaborationRole role) {
		// Adds only when no equal role is present, so the list keeps at most one of each. The
		// service cache is not touched here; once it has loaded, a role added this way is found
		// only by the scans, not by a cache hit.
		if (!pcGetcollaborationRoles(this).contains(role))
			pcGetcollaborationRoles(this).add(role);
	}
	
	/**
	 * Removes a collaboration role with the given RoleName and ProcessSpecificationUUID
	 */
	public CollaborationRole removeCollaborationRole(RoleName roleKey, ProcessSpecificationUUID processSpecKey) {
		if ((roleKey == null) ||
			(processSpecKey == null))
			return null;

		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			CollaborationRole collabRole = (CollaborationRole) it.next();
			if (collabRole.getRoleName().equals(roleKey.getName()) &&
				collabRole.getProcessSpecification().getUuid().equals(processSpecKey.getUUID())) {	
				// Removing through the iterator avoids ConcurrentModificationException. Only the
				// first match is removed and returned; null if none matches.
				it.remove();
				return collabRole;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes a collaboration role with the given RoleName and ProcessSpecificationName
	 */
	public CollaborationRole removeCollaborationRole(RoleName roleKey, ProcessSpecificationName processSpecKey) {
		if ((roleKey == null) ||
			(processSpecKey == null))
			return null;

		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {

			CollaborationRole collabRole = (CollaborationRole) it.next(); 
			if (collabRole.getRoleName().equals(roleKey.getName()) &&
				collabRole.getProcessSpecification().getName().equals(processSpecKey.getName())) {
				// Only the first match is removed and returned; null if none matches.
				it.remove();
				return collabRole;
			}
		}
		
		return null;
	}
	
	/**
	 * Removes all collaboration roles with the given RoleName
	 */
	public Collection removeCollaborationRoles(RoleName roleKey) {
		if (roleKey == null)
			return null;

		LinkedList<CollaborationRole> removedList = new LinkedList<CollaborationRole>();
		
		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			
			CollaborationRole collabRole = (CollaborationRole) it.next();
			
			// Every match is removed and returned in list order. Returns an empty list when none
			// match and null for a null key.
			if (collabRole.getRoleName().equals(roleKey.getName())) {			
				it.remove();
				removedList.add(collabRole);
			}
		}
		
		return removedList;
	}

	/**
	 * Removes all collaboration roles with the given ProcessSpecificationUUID
	 */
	public Collection removeCollaborationRoles(ProcessSpecificationUUID processSpecKey) {
		if (processSpecKey == null)
			return null;

		LinkedList<CollaborationRole> removedList = new LinkedList<CollaborationRole>();
		
		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {

			CollaborationRole collabRole = (CollaborationRole) it.next();
			
			// Every role with that UUID is removed; returned in list order.
			if (collabRole.getProcessSpecification().getUuid().equals(processSpecKey.getUUID())) {			
				it.remove();
				removedList.add(collabRole);
			}
		}
		
		return removedList;
	}
	
	/**
	 * Removes all collaboration roles with the given ProcessSpecificationname.
	 */
	public Collection removeCollaborationRoles(ProcessSpecificationName processSpecKey) {
		if (processSpecKey == null)
			return null;

		LinkedList<CollaborationRole> removedList = new LinkedList<CollaborationRole>();
		
		Iterator it = pcGetcollaborationRoles(this).iterator();
		
		while (it.hasNext()) {
			
			CollaborationRole collabRole = (CollaborationRole) it.next();
			
			// Every role with that process specification name is removed; returned in list order.
			if (collabRole.getProcessSpecification().getName().equals(processSpecKey.getName())) {			
				it.remove();
				removedList.add(collabRole);
			}	
		}
		
		return removedList;
	}

	/**
	 * Removes all CollaborationRoles from the set of CollaborationRoles.
	 */
	public void removeAllCollaborationRoles() {
		pcGetcollaborationRoles(this).clear();
	}
	
	/**
	 * Gets the mshActionBindingOverrides.
	 * @return Collection of OverrideMshActionBindings
	 */
	public Collection getMshActionBindingOverrides() {
		return Collections.unmodifiableCollection(pcGetmshActionOverrides(this).values());
	}
	
	/**
	 * Gets the OverrideMshActionBinding that corresponds to the specified action.
	 * @return OverrideMshActionBinding or null if no action matches.
	 */
	public OverrideMshActionBinding getOverrideMshActionBinding(String action) {
		
		// A null action returns null without a map lookup.
		if (action == null)
			return null;
		
		return (OverrideMshActionBinding) pcGetmshActionOverrides(this).get(action);
	}

	/**
	 * Adds an OverrideMshActionBinding to the set of messages supported.
	 * @return If a OverrideMshActionBinding exists with the same message then the
	 * exiting OverrideMshActionBinding is removed and returned.  Otherwise,
	 * null is returned.
	 */
	public OverrideMshActionBinding addOverrideMshActionBinding(OverrideMshActionBinding action) {
		// Keyed by getAction; returns the replaced binding, or null if none. A null binding throws
		// NullPointerException.
		return (OverrideMshActionBinding) pcGetmshActionOverrides(this).put(action.getAction(), action);
	}

	/**
	 * Removes an OverrideMshActionBinding from the set of OverrideMshActionBinding set.
	 * @return The OverrideMshActionBinding that was removed from the set.
	 */
	public OverrideMshActionBinding removeOverrideMshActionBinding(String action) {
		return (OverrideMshActionBinding) pcGetmshActionOverrides(this).remove(action);
	}
	
	/**
	 * Removes an OverrideMshActionBinding from the set of OverrideMshActionBinding set.
	 * @return The OverrideMshActionBinding that was removed from the set.
	 */
	public OverrideMshActionBinding removeOverrideMshActionBinding(OverrideMshActionBinding action) {
		// Removal is by action; a null binding throws NullPointerException.
		return (OverrideMshActionBinding) pcGetmshActionOverrides(this).remove(action.getAction());
	}
	
	/**
	 * Removes all OverrideMshActionBindings from the set of OverrideMshActionBindings
	 */
	public void removeAllOverrideMshActionBindings() {
		pcGetmshActionOverrides(this).clear();
	}
	
	/**
	 * Parse the raw data model of a PartyInfo.
	 */
	protected void parsePartyInfo(CpaObjectRepository repository, com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) throws CpaException {

		// PartyName
		pcSetpartyName(this, partyInfo.getPartyName());
		
		// DefaultMshChannelId
		pcSetdefaultMshDeliveryChannel(this, repository.getDeliveryChannel(partyInfo.getDefaultMshChannelId()));
		
		// DefaultMshPackageId
		pcSetdefaultMshPackaging(this, repository.getPackaging(partyInfo.getDefaultMshPackageId()));
		
		// PartyId
		loadRoutingIds(partyInfo);

		// Process Party Refs
		loadPartyRefs(partyInfo);

		// Load included Certificates
		loadCertificates(repository, partyInfo);
		
		// Load included SecurityDetails
		loadSecurityDetails(repository, partyInfo);

		// Load Transports
		loadTransports(repository, partyInfo);

		// Load DocExchanges
		loadDocExchanges(repository, partyInfo);
		
		// Load DeliveryChannels
		loadDeliveryChannels(repository, partyInfo);
		
		// Load Message Action Overrides
		loadMshActionOverrides(repository, partyInfo);
		
		// Load Collaboration Roles
		loadCollaborationRoles(repository, partyInfo);
	}
	
	// PartyIds are appended in document order, so the first PartyId becomes the default routing
	// id. Existing entries are kept, and nothing checks for duplicates.
	private void loadRoutingIds(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) {
		
		// PartyId
		Iterator partyIds = partyInfo.getPartyIds().iterator();
		
		while(partyIds.hasNext()) {
			PartyId partyId = (PartyId) partyIds.next();
			RoutingId rid = CPPAUtil.getRoutingId(partyId);
			// The guard avoids building the message string when debug is off.
			if(logger.isDebugEnabled()) {
				logger.debug("Adding RoutingId ("+rid.getType()+", "+rid.getId()+")"+
						" to CPA PartyInfo "+partyInfo.getPartyName());
			}
			pcGetroutingIds(this).add(rid);
		}
	}
	
	private void loadPartyRefs(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) throws CpaException {
	
		// Process Party Refs
		Iterator partyRefs = partyInfo.getPartyRefs().iterator();
		
		while(partyRefs.hasNext()) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyRef partyRef = (com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyRef) partyRefs.next();
			// Each raw PartyRef is wrapped in a new PartyRef, in document order.
			pcGetpartyRefs(this).add(new PartyRef(partyRef));
		}	
	}
	
	private void loadCertificates(CpaObjectRepository repository, com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) {
	
		// Load included Certificates
		Iterator certs = partyInfo.getCertificates().iterator();
		
		while(certs.hasNext()) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.Certificate cert = (com.elronor.webservices.collaboration.profiles.cppa.v20b.Certificate) certs.next();
			// The key comes from the raw element, but the value is the repository's Certificate
			// for that id; a repeated id keeps the last one.
			pcGetcertificates(this).put(cert.getCertId(), repository.getCertificate(cert.getCertId()));
		}
	}
	
	private void loadSecurityDetails(CpaObjectRepository repository, com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) {
		
		// Load included SecurityDetails
		Iterator secDetails = partyInfo.getSecurityDetails().iterator();
		
		while(secDetails.hasNext()) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails secDetail = (com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails) secDetails.next();
			// The value comes from the repository by security id; a repeated id keeps the last
			// one.
			pcGetsecurityDetails(this).put(secDetail.getSecurityId(), repository.getSecurityDetails(secDetail.getSecurityId()));
		}
	}
	
	private void loadTransports(CpaObjectRepository repository, com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) {
		
		// Load Transports
		Iterator transports = partyInfo.getTransports().iterator();
		
		while(transports.hasNext()) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport transport = (com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport) transports.next();
			// The value comes from the repository by transport id; a repeated id keeps the last
			// one.
			pcGettransports(this).put(transport.getTransportId(), repository.getTransport(transport.getTransportId()));
		}
	}
	
	private void loadDocExchanges(CpaObjectRepository repository, com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) {
	
		// Load DocExchanges
		Iterator exchanges = partyInfo.getDocExchanges().iterator();
		
		while(exchanges.hasNext()) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange exchange = (com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange) exchanges.next();
			// The value comes from the repository by exchange id; a repeated id keeps the last
			// one.
			pcGetdocExchanges(this).put(exchange.getDocExchangeId(), repository.getDocExchange(exchange.getDocExchangeId()));
		}
	}

	private void loadDeliveryChannels(CpaObjectRepository repository, com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) {
		
		// Load DeliveryChannels
		Iterator channels = partyInfo.getDeliveryChannels().iterator();
		
		while(channels.hasNext()) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.DeliveryChannel channel = (com.elronor.webservices.collaboration.profiles.cppa.v20b.DeliveryChannel) channels.next();
			// The value comes from the repository by channel id; a repeated id keeps the last one.
			pcGetdeliveryChannels(this).put(channel.getChannelId(), repository.getDeliveryChannel(channel.getChannelId()));
		}
	}
	
	private void loadMshActionOverrides(CpaObjectRepository repository, com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) {
		
		// Load Message Action Overrides
		Iterator overrides = partyInfo.getMshActionBindingOverrides().iterator();
		
		while(overrides.hasNext()) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.OverrideMshActionBinding override = (com.elronor.webservices.collaboration.profiles.cppa.v20b.OverrideMshActionBinding) overrides.next();
			// Unlike the other loaders, each binding is built new from the raw element rather than
			// fetched from the repository; a repeated action keeps the last one.
			pcGetmshActionOverrides(this).put(override.getAction(), new OverrideMshActionBinding(repository, override));
		}
	}
	
	private void loadCollaborationRoles(CpaObjectRepository repository, com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) throws CpaException {
		// Load Collaboration Roles
		Iterator roles = partyInfo.getCollaborationRoles().iterator();
		
		while(roles.hasNext()) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole role = (com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole) roles.next();
			CollaborationRole collabRole = new CollaborationRole(repository, role);
			pcGetcollaborationRoles(this).add(collabRole);
			// Also put into the service cache, but loaded stays false, so the first find still
			// walks the whole list and puts every role again.
			this.serviceCache.add(collabRole);
		}
		
	}

	// generated methods
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
     */
    public int pcGetEnhancementContractVersion() {
        return  2;
    }

    /**
     * static helper method for loading class
     * @param className
     */
    static Class classForName(String className) {
        try {
            // Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need
            // not catch it.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * number of managed fields inherited from persistent superclasses
     */
    private static int pcInheritedFieldCount;

    /**
     * static array of names of fields this class manages
     */
    private static
        String[] pcFieldNames = {
            "certificates", "collaborationRoles", "defaultMshDeliveryChannel","defaultMshPackaging",
            "deliveryChannels", "docExchanges", "jpaId", "jpaVersion", 
            "mshActionOverrides", "partyName", "partyRefs", "routingIds",
            "securityDetails", "transports"
    };

    /**
     * static array of type objects for fields this class manages
     */
    private static
        Class[] pcFieldTypes = {
            Map.class, List.class, DeliveryChannel.class,
            Packaging.class, Map.class, Map.class,
            Long.TYPE, Integer.TYPE, Map.class,
            String.class, List.class, List.class,
            Map.class, Map.class
    };

    /**
     * static array of flags for fields this class manages
     */
    private static
        byte[] pcFieldFlags = {
            5, 5, 21, 21, 5, 5, 26, 21, 5, 26, 5, 5, 5, 5
    };

    /**
     * static field indicating superclass of this class doesn't implement pc interface
     */
    private static Class pcPCSuperclass = null;

    /**
     * field to indicate when version column initialized (i.e. brand new instance)
     */
    protected transient boolean pcVersionInit;


    /**
     * state manager managing this instance
     */
    protected transient StateManager pcStateManager;

	// cached class object used for object id creation
	static Class partyInfoClass;

    /**
     * static registration of this class with PCRegistry
     */
	static {
		// The arrays passed here are declared above this block. Static initializers run in text
		// order, so they are already filled at this point; moving this block above them would
		// register null arrays. Building the PartyInfo instance here also runs the field
		// initializers, including a new ServiceCache.
		PCRegistry.register(
	    PartyInfo.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
	    "PartyInfo", new PartyInfo ());
	}

    /**
     * detached state of this instance
     */
    private transient Object pcDetachedState;

    /**
     * reset all managed fields to their default values
     */
    protected void pcClearFields() {
        certificates = null;
		collaborationRoles = null;
		defaultMshDeliveryChannel = null;
		defaultMshPackaging = null;
		deliveryChannels = null;
		docExchanges = null;
		jpaId = 0;
		jpaVersion = 0;
		mshActionOverrides = null;
		partyName = null;
		partyRefs = null;
		routingIds = null;
		securityDetails = null;
		transports = null;
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, java.lang.Object, boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear) {
        PartyInfo o = new PartyInfo();
        // clear sets every managed field to null or 0, dropping the collections built by the field
        // initializers.
        if (clear)
            o.pcClearFields();
        o.pcStateManager = pcStateManager;
        // oid must be a LongId, or the cast throws ClassCastException.
        o.pcCopyKeyFieldsFromObjectId(oid);
        return o;
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear) {
        PartyInfo o = new PartyInfo();
        if (clear)
            o.pcClearFields();
        o.pcStateManager = pcStateManager;
        return o;
    }

    /**
     * number of fields managed by this class
     */
    protected static int pcGetManagedFieldCount () {
		// Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags; the switch cases 0
		// to 13 below use the same indexes, in the same alphabetical order.
		return  14;
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceField(int)
     */
    public void pcReplaceField(int field) {
        // Field numbers arrive as absolute numbers. pcInheritedFieldCount is never assigned in
        // this class and pcPCSuperclass is null, so it stays 0 and the number equals the index in
        // pcFieldNames: for example, 6 is jpaId and 9 is partyName. A negative number or one past
        // 13 throws IllegalArgumentException.
        field -= pcInheritedFieldCount;
        if (field < 0)
            throw new IllegalArgumentException ();
        int i = field;

        switch (i) {
            case 0:
                this.certificates = (Map) pcStateManager.replaceObjectField(this, field+pcInheritedFieldCount);
                return;
            case 1:
                this.collaborationRoles = (List) pcStateManager.replaceObjectField(this, field+pcInheritedFieldCount);
                return;
            case 2:
                this.defaultMshDeliveryChannel = (DeliveryChannel) pcStateManager.replaceObjectField(this, field+pcInheritedFieldCount);
                return;
            case 3:
                this.defaultMshPackaging = (Packaging) pcStateManager.replaceObjectField(this, field+pcInheritedFieldCount);
                return;
            case 4:
                this.deliveryChannels = (Map) pcStateManager.replaceObjectField(this, field+pcInheritedFieldCount);
                return;
            case 5:
                this.docExchanges = (Map) pcStateManager.replaceObjectField(this, field+pcInheritedFieldCount);
                return;
            case 6:
                this.jpaId = pcStateManager.replaceLongField(this, field+pcInheritedFieldCount);
                return;
            case 7:
                this.jpaVersion = pcStateManager.replaceIntField(this, field+pcInheritedFieldCount);
                // Records that a version was supplied, which pcIsDetached reads even when the
                // value is 0.
                pcVersionInit = true;
                return;
            case 8:
                this.mshActionOverrides = (Map) pcStateManager.replaceObjectField(this, field+pcInheritedFieldCount);
                return;
            case 9:
                this.partyName = pcStateManager.replaceStringField(this, field+pcInheritedFieldCount);
                return;
            case 10:
                this.partyRefs = (List) pcStateManager.replaceObjectField(this, field+pcInheritedFieldCount);
                return;
            case 11:
                this.routingIds = (List) pcStateManager.replaceObjectField(this, field+pcInheritedFieldCount);
                return;
            case 12:
                this.securityDetails = (Map) pcStateManager.replaceObjectField(this, field+pcInheritedFieldCount);
                return;
            case 13:
                this.transports = (Map) pcStateManager.replaceObjectField(this, field+pcInheritedFieldCount);
                return;
        }
        throw new IllegalArgumentException ();
    }

    /**
     * to replace each of a set of fields
     */
    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideField(int)
     */

    public void pcProvideField(int field) {
        // Same numbering and range rules as pcReplaceField; the state manager receives the current
        // field value.
        field -= pcInheritedFieldCount;
        if (field < 0)
            throw new IllegalArgumentException ();
        int i = field;

        switch (i) {
            case 0:
                pcStateManager.providedObjectField(this, field+pcInheritedFieldCount, certificates);
                return;
            case 1:
                pcStateManager.providedObjectField(this, field+pcInheritedFieldCount, collaborationRoles);
                return;
            case 2:
                pcStateManager.providedObjectField(this, field+pcInheritedFieldCount, defaultMshDeliveryChannel);
                return;
            case 3:
                pcStateManager.providedObjectField(this, field+pcInheritedFieldCount, defaultMshPackaging);
                return;
            case 4:
                pcStateManager.providedObjectField(this, field+pcInheritedFieldCount, deliveryChannels);
                return;
            case 5:
                pcStateManager.providedObjectField(this, field+pcInheritedFieldCount, docExchanges);
                return;
            case 6:
                pcStateManager.providedLongField(this, field+pcInheritedFieldCount, jpaId);
                return;
            case 7:
                pcStateManager.providedIntField(this, field+pcInheritedFieldCount, jpaVersion);
                return;
            case 8:
                pcStateManager.providedObjectField(this, field+pcInheritedFieldCount, mshActionOverrides);
                return;
            case 9:
                pcStateManager.providedStringField(this, field+pcInheritedFieldCount, partyName);
                return;
            case 10:
                pcStateManager.providedObjectField(this, field+pcInheritedFieldCount, partyRefs);
                return;
            case 11:
                pcStateManager.providedObjectField(this, field+pcInheritedFieldCount, routingIds);
                return;
            case 12:
                pcStateManager.providedObjectField(this, field+pcInheritedFieldCount, securityDetails);
                return;
            case 13:
                pcStateManager.providedObjectField(this, field+pcInheritedFieldCount, transports);
                return;
        }
        throw new IllegalArgumentException ();
    }

    /**
     * to provide each of a set of fields
     */
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);
    }

    /**
     * copy a single field from another instance
     */
    protected void pcCopyField (PartyInfo c, int field) {
		// Same numbering as pcReplaceField. Values are copied by reference, so collections become
		// shared between the two instances, not duplicated.
		int i = field - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException ();
		switch (i){
			case 0:
				this.certificates = c.certificates;
				return ;
			case 1:
				this.collaborationRoles = c.collaborationRoles;
				return ;
			case 2:
				this.defaultMshDeliveryChannel = c.defaultMshDeliveryChannel;
				return ;
			case 3:
				this.defaultMshPackaging = c.defaultMshPackaging;
				return ;
			case 4:
				this.deliveryChannels = c.deliveryChannels;
				return ;
			case 5:
				this.docExchanges = c.docExchanges;
				return ;
			case 6:
				this.jpaId = c.jpaId;
				return ;
			case 7:
				this.jpaVersion = c.jpaVersion;
				return ;
			case 8:
				this.mshActionOverrides = c.mshActionOverrides;
				return ;
			case 9:
				this.partyName = c.partyName;
				return ;
			case 10:
				this.partyRefs = c.partyRefs;
				return ;
			case 11:
				this.routingIds = c.routingIds;
				return ;
			case 12:
				this.securityDetails = c.securityDetails;
				return ;
			case 13:
				this.transports = c.transports;
				return ;
		}
		throw new IllegalArgumentException ();
	}
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyFields(java.lang.Object, int[])
     */
    public void pcCopyFields(Object fromObject, int[] fields) {
        PartyInfo o = (PartyInfo) fromObject;
        // Both instances must share this state manager, and it must be set, or the copy is refused
        // before any field changes.
        if (o.pcStateManager != pcStateManager)
            throw new IllegalArgumentException ();
        if (pcStateManager == null)
            throw new IllegalStateException ();
        for (int i = 0; i < fields.length; i++)
            pcCopyField(o, fields[i]);
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetGenericContext()
     */
    public Object pcGetGenericContext() {
        if (pcStateManager == null)
            return null;
        return pcStateManager.getGenericContext();
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcFetchObjectId()
     */
    public Object pcFetchObjectId() {
        // null on an unmanaged instance.
        if (pcStateManager == null)
            return null;
        return pcStateManager.fetchObjectId();
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDeleted()
     */
    public boolean pcIsDeleted() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isDeleted();
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDirty()
     */
    public boolean pcIsDirty() {
        if (pcStateManager == null)
            return false;
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsNew()
     */
    public boolean pcIsNew() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isNew();
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsPersistent()
     */
    public boolean pcIsPersistent() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isPersistent();
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsTransactional()
     */
    public boolean pcIsTransactional() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isTransactional();
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcSerializing()
     */
    public boolean pcSerializing() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.serializing();
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcDirty(java.lang.String)
     */
    public void pcDirty(String fieldName) {
        // No-op on an unmanaged instance.
        if (pcStateManager == null)
            return;
        pcStateManager.dirty(fieldName);
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetStateManager()
     */
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetVersion()
     */
    public Object pcGetVersion() {
        // Without a state manager, the version is the raw field boxed, 0 for an instance that
        // never had one.
        if (pcStateManager == null)
            return new Integer (jpaVersion);
        return pcStateManager.getVersion();
    }
    
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceStateManager(org.apache.openjpa.enhance.StateManager)
     */
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        // An existing state manager decides what replaces it, so the result is not always sm
        // itself. Synchronized so two replacements on one instance do not interleave.
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } 
        else
        {
        	pcStateManager = sm;
        }
    }

    /**
     * to copy key fields to an object
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        // Always throws; identity is copied only from an object id into the instance, never the
        // other way.
        throw new org.apache.openjpa.util.InternalException();
    }

    /**
     * to copy key fields to an object
     */
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new org.apache.openjpa.util.InternalException();
    }

    /**
     * to copy identity fields to an object
     **/
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId) oid;
        // Index 6 is jpaId in pcFieldNames.
        fc.storeLongField(pcInheritedFieldCount + 6, o.getId());
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsFromObjectId(java.lang.Object)
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId) oid;
        this.jpaId =  o.getId();
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewObjectIdInstance(java.lang.Object)
     */
    public Object pcNewObjectIdInstance(Object o) {
        // The argument must be a String holding the id. The class object is resolved once and kept
        // in partyInfoClass.
        return new org.apache.openjpa.util.LongId((partyInfoClass != null?partyInfoClass:(partyInfoClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.PartyInfo"))), (String) o);
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewObjectIdInstance()
     */
    public Object pcNewObjectIdInstance() {
        return new org.apache.openjpa.util.LongId ((partyInfoClass != null?partyInfoClass:(partyInfoClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.PartyInfo"))), this.jpaId);
    }

    /**
     * for field managers
     */
    private static final Map pcGetcertificates(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.certificates;
        // Every pcGet accessor follows this pattern. With no state manager, the raw field is
        // returned. Otherwise accessingField is reported first, so a lazy field is loaded before
        // it is read. Business methods use these accessors instead of the fields for that reason.
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.certificates;
    }

    /**
     * for field managers
     */
    private static final void pcSetcertificates(PartyInfo instance, Map val) {
        if (instance.pcStateManager == null) {
            instance.certificates = val;
            return;
        }
        // Every pcSet accessor follows this pattern. An unmanaged instance assigns directly. A
        // managed one hands the old and new value to the state manager and does not assign the
        // field itself here.
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.certificates, val, 0);
    }

    /**
     * for field managers
     */
    private static final List pcGetcollaborationRoles(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.collaborationRoles;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.collaborationRoles;
    }

    /**
     * for field managers
     */
    private static final void pcSetcollaborationRoles(PartyInfo instance, List val) {
        if (instance.pcStateManager == null) {
            instance.collaborationRoles = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.collaborationRoles, val, 0);
    }

    /**
     * for field managers
     */
    private static final DeliveryChannel pcGetdefaultMshDeliveryChannel(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.defaultMshDeliveryChannel;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.defaultMshDeliveryChannel;
    }

    /**
     * for field managers
     */
    private static final void pcSetdefaultMshDeliveryChannel(PartyInfo instance, DeliveryChannel val) {
        if (instance.pcStateManager == null) {
            instance.defaultMshDeliveryChannel = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 2, instance.defaultMshDeliveryChannel, val, 0);
    }

    /**
     * for field managers
     */
    private static final Packaging pcGetdefaultMshPackaging(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.defaultMshPackaging;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return instance.defaultMshPackaging;
    }

    /**
     * for field managers
     */
    private static final void pcSetdefaultMshPackaging(PartyInfo instance, Packaging val) {
        if (instance.pcStateManager == null) {
            instance.defaultMshPackaging = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 3, instance.defaultMshPackaging, val, 0);
    }

    /**
     * for field managers
     */
    private static final Map pcGetdeliveryChannels(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.deliveryChannels;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return instance.deliveryChannels;
    }

    /**
     * for field managers
     */
    private static final void pcSetdeliveryChannels(PartyInfo instance, Map val) {
        if (instance.pcStateManager == null) {
            instance.deliveryChannels = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 4, instance.deliveryChannels, val, 0);
    }

    /**
     * for field managers
     */
    private static final Map pcGetdocExchanges(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.docExchanges;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return instance.docExchanges;
    }

    /**
     * for field managers
     */
    private static final void pcSetdocExchanges(PartyInfo instance, Map val) {
        if (instance.pcStateManager == null) {
            instance.docExchanges = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 5, instance.docExchanges, val, 0);
    }

    /**
     * for field managers
     */
    private static final long pcGetjpaId(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.jpaId;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return instance.jpaId;
    }

    /**
     * for field managers
     */
    private static final void pcSetjpaId(PartyInfo instance, long val) {
        if (instance.pcStateManager == null) {
            instance.jpaId = val;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 6, instance.jpaId, val, 0);
    }

    /**
     * for field managers
     */
    private static final int pcGetjpaVersion(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.jpaVersion;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return instance.jpaVersion;
    }

    /**
     * for field managers
     */
    private static final void pcSetjpaVersion(PartyInfo instance, int val) {
        if (instance.pcStateManager == null) {
            instance.jpaVersion = val;
            // A direct version set also marks pcVersionInit, as pcReplaceField case 7 does.
            instance.pcVersionInit = true;
            return;
        }
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 7, instance.jpaVersion, val, 0);
    }

    /**
     * for field managers
     */
    private static final Map pcGetmshActionOverrides(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.mshActionOverrides;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return instance.mshActionOverrides;
    }

    /**
     * for field managers
     */
    private static final void pcSetmshActionOverrides(PartyInfo instance, Map val) {
        if (instance.pcStateManager == null) {
            instance.mshActionOverrides = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 8, instance.mshActionOverrides, val, 0);
    }

    /**
     * for field managers
     */
    private static final String pcGetpartyName(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.partyName;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return instance.partyName;
    }

    /**
     * for field managers
     */
    private static final void pcSetpartyName(PartyInfo instance, String val) {
        if (instance.pcStateManager == null) {
            instance.partyName = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 9, instance.partyName, val, 0);
    }

    /**
     * for field managers
     */
    private static final List pcGetpartyRefs(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.partyRefs;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return instance.partyRefs;
    }

    /**
     * for field managers
     */
    private static final void pcSetpartyRefs(PartyInfo instance, List val) {
        if (instance.pcStateManager == null) {
            instance.partyRefs = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 10, instance.partyRefs, val, 0);
    }

    /**
     * for field managers
     */
    private static final List pcGetroutingIds(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.routingIds;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 11);
        return instance.routingIds;
    }

    /**
     * for field managers
     */
    private static final void pcSetroutingIds(PartyInfo instance, List val) {
        if (instance.pcStateManager == null) {
            instance.routingIds = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 11, instance.routingIds, val, 0);
    }

    /**
     * for field managers
     */
    private static final Map pcGetsecurityDetails(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.securityDetails;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 12);
        return instance.securityDetails;
    }

    /**
     * for field managers
     */
    private static final void pcSetsecurityDetails(PartyInfo instance, Map val) {
        if (instance.pcStateManager == null) {
            instance.securityDetails = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 12, instance.securityDetails, val, 0);
    }

    /**
     * for field managers
     */
    private static final Map pcGettransports(PartyInfo instance) {
        if (instance.pcStateManager == null)
            return instance.transports;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 13);
        return instance.transports;
    }

    /**
     * for field managers
     */
    private static final void pcSettransports(PartyInfo instance, Map val) {
        if (instance.pcStateManager == null) {
            instance.transports = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 13, instance.transports, val, 0);
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDetached()
     */
    public Boolean pcIsDetached() {
        // With a state manager, its answer is final.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // Without a state manager, detachment is inferred. Any of these means detached: stored
        // detached state other than the DESERIALIZED marker, a non-zero version, or a version set
        // through pcReplaceField or pcSetjpaVersion. null means it cannot tell, as for a PartyInfo
        // built by a constructor and never persisted.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if (jpaVersion != 0)
            return Boolean.TRUE;
        if (pcVersionInit)
            return Boolean.TRUE;
        return null;
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetDetachedState()
     */
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }
    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcSetDetachedState(java.lang.Object)
     */
    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }
    // implement Externalizable methods

    /**
     * for externalizable
     */
	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(ObjectInput objInput)
	throws IOException, ClassNotFoundException {
		
		// The instance was built by the public no-arg constructor that Externalizable requires, so
		// serviceCache here is a fresh cache that loads on its first find. pcReadUnmanaged runs
		// first to mirror pcWriteUnmanaged in writeExternal.
		pcReadUnmanaged(objInput);
		
		// readExternal must read in exactly the order writeExternal writes: two header objects
		// (detached state, then state manager), then the fields in pcFieldNames order, with jpaId
		// as a long and jpaVersion as an int. Reordering either side shifts and corrupts every
		// field that follows.
		pcSetDetachedState(objInput.readObject());
		// The state manager is installed before any field is read, so the null checks below see
		// it.
		pcReplaceStateManager((StateManager) objInput.readObject());
		this.certificates = (Map) objInput.readObject();
		// proxyDetachedDeserialized is called right after reading each Map or List field, with its
		// index (0, 1, 4, 5, 8, 10, 11, 12, 13). The single-object, String and primitive fields
		// are not passed.
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(0);
		
		this.collaborationRoles = (List) objInput.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(1);
		
		this.defaultMshDeliveryChannel = (DeliveryChannel) objInput.readObject();
		this.defaultMshPackaging = (Packaging) objInput.readObject();
		this.deliveryChannels = (Map) objInput.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(4);
			
		this.docExchanges = (Map) objInput.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(5);
			
		// Read with readLong and readInt to match writeLong and writeInt; reading these as objects
		// would misalign the stream.
		this.jpaId = objInput.readLong();
		this.jpaVersion = objInput.readInt();
		this.mshActionOverrides = (Map) objInput.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(8);
		
		this.partyName = (String) objInput.readObject();
		this.partyRefs = (List) objInput.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(10);
		
		this.routingIds = (List) objInput.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(11);
			
		this.securityDetails = (Map) objInput.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(12);
			
		this.transports = (Map) objInput.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(13);
	}
	
	// Empty hook, kept in the first position of readExternal to mirror pcWriteUnmanaged.
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
	{
		
	}

	/**
	 * for externalizable
	 */
	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(ObjectOutput objOutput) throws IOException {
		
		pcWriteUnmanaged(objOutput);
		
		if (pcStateManager != null) {
			// When writeDetached returns true, the state manager has written the instance itself
			// and the field writes below are skipped.
			if (pcStateManager.writeDetached(objOutput))
				return;
		} else {
			// Without a state manager, these two objects match the two header reads in
			// readExternal; the second is always null on this path.
			objOutput.writeObject(pcGetDetachedState());
			objOutput.writeObject(null);
		}
		// Same order as pcFieldNames and as the reads in readExternal.
		objOutput.writeObject(this.certificates);
		objOutput.writeObject(this.collaborationRoles);
		objOutput.writeObject(this.defaultMshDeliveryChannel);
		objOutput.writeObject(this.defaultMshPackaging);
		objOutput.writeObject(this.deliveryChannels);
		objOutput.writeObject(this.docExchanges);
		objOutput.writeLong(this.jpaId);
		objOutput.writeInt(this.jpaVersion);
		objOutput.writeObject(this.mshActionOverrides);
		objOutput.writeObject(this.partyName);
		objOutput.writeObject(this.partyRefs);
		objOutput.writeObject(this.routingIds);
		objOutput.writeObject(this.securityDetails);
		objOutput.writeObject(this.transports);
	}
	
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
	{
		
	}
	
	// Lazy map from each role's Service to its CollaborationRole, used as a shortcut before the
	// linear scans. Keys rely on Service equals and hashCode. Roles that share one Service occupy
	// a single entry, and the later one put replaces the earlier, so a cache hit is not always the
	// first matching role in list order. It is an inner class rather than static because find
	// reads the owning PartyInfo's roles.
	class ServiceCache {
		
		private Map<Service, CollaborationRole> services;
		private boolean loaded;

		public ServiceCache() {
			services = new HashMap<Service, CollaborationRole>();
			loaded = false;
		}

		/**
		 * Synchronized so 2 threads don't try to add the same thing at the   
		 * same time.
		 */
		private synchronized void add(CollaborationRole role) {
			
			services.put(role.getServiceBinding().getService(), role);
		}

		/**
		 * Fills the map from the current role list on the first call only; after that the map
		 * changes only through add, which loadCollaborationRoles calls. Synchronized on the same
		 * cache object as add, so a load and an add do not interleave.
		 */
		public synchronized CollaborationRole find(Service service) {
			
			if (!loaded) {
				if(logger.isDebugEnabled()) {
					logger.debug("Caching services and roles. ServiceCache address: "+toString());
				}
				// Reading through pcGetcollaborationRoles rather than the raw field lets the state
				// manager load the lazy list before it is iterated.
				Iterator it = pcGetcollaborationRoles(PartyInfo.this).iterator();
				
				// Add services and CollabRole to HashMap
				while (it.hasNext()) {
					
					CollaborationRole collabRole = (CollaborationRole) it.next();
					services.put(collabRole.getServiceBinding().getService(), collabRole);
				}
				if(logger.isDebugEnabled()) {
					logger.debug("Done caching services and roles. ServiceCache address: "+toString());
				}
				// Set only after the loop, so if reading a role throws, the next call loads again;
				// entries already put stay and are overwritten with the same roles.
				loaded = true;
			}
			// Returns null when no role has this Service, or when the cached role is no longer in
			// the role list; a null service looks up the null key.
			CollaborationRole role = services.get(service);
			return role != null && pcGetcollaborationRoles(PartyInfo.this).contains(role) ? role : null;
		}		
	}
}
