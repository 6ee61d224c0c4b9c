package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.IntegrationDelivery;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GUIDGenerator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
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
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Base class for business protocols. Each concrete subclass represents a
 * different business protocol type and holds the exchange point, reliable
 * messaging, message security, integration deliveries and metadata names
 * used with it.
 */
@Entity
@Table(name = "BusinessProtocols")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class BusinessProtocol extends
		AbstractPersistableObject implements Copyable, Refreshable, PersistenceCapable, Externalizable {

	private static final Logger logger = Logger.getLogger(BusinessProtocol.class);

	public static final String TYPE = "type";

	public static final String ID_ATTR = "id";

	public static final String MESSAGE_SECURITY = "messageSecurity";

	public static final String CLASSNAME_ATTR = "className";

	@Id
	@Column(name = "OID")
	@GeneratedValue
	public long jpaId;

	// Optimistic-lock version; it also feeds pcIsDetached.
	@Version
	@Column(name = "JdoVersion")
	public int jpaVersion;

	@Column(name = "ID")
	public String id;
	
	@Column(name = "Name")
	public String name;

	@Column(name = "Type")
	public String type;

	@Column(name = "Version")
	public String version;

	// Dependent, so the exchange point is deleted with the protocol. The join column forbids null.
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "ExchangePointOID", nullable = false)
	@Dependent
	public ExchangePoint exchangePoint;

	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "ReliableMessagingOID", nullable = false)
	@Dependent
	public ReliableMessaging reliableMessaging;

	// Starts non-null to satisfy the non-nullable MessageSecurityOID join for new protocols.
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "MessageSecurityOID", nullable = false)
	@Dependent
	public MessageSecurity messageSecurity =  new MessageSecurity();

	// Each IntegrationDelivery's businessProtocol field owns the relationship. Adding a delivery
	// here alone does not set that foreign key.
	@OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "businessProtocol")
	@ElementDependent
	public List<IntegrationDelivery> integrationDeliveries = new ArrayList<IntegrationDelivery>();

	// Cascades persist only, so the party is not removed with the protocol.
	@OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
	@JoinColumn(name = "PartyOID")
	public Party party;

	@Column(name = "Integration")
	public boolean integration;

	@Column(name = "Enabled")
	public boolean enabled;

	// Stored in BizProtocolMetadata, one row per name, and deleted along with the protocol.
	@ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
	@Column(name = "Name")
	@CollectionTable(name = "BizProtocolMetadata", joinColumns = @JoinColumn(name = "BusinessProtocolOID"))
	@ElementDependent
	public Set<String> metadataNames = new HashSet<String>();

	// Read-only view of the discriminator column, which the class-name strategy fills. It is never
	// inserted or updated from this field.
	@Column(name = "Class", insertable = false, updatable = false)
	public String className;

	/**
	 * @param id
	 *            the {@link BusinessProtocolId}
	 * @return a concrete instance of this class
	 */
	public static BusinessProtocol getInstance(BusinessProtocolId id) {
		// The ID column holds the string form of the id, so id must be non-null.
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, BusinessProtocol.class);
		query.appendEQ(ID_ATTR, id.toString());
		return (BusinessProtocol) query.findFirst();
	}

	/**
	 * @param exchangePoint
	 *            the exchange point
	 * @return a business protocol that has the exchangePoint that is specified
	 */
	public static BusinessProtocol getInstance(ExchangePoint exchangePoint) {
		if (exchangePoint == null) {
			throw new IllegalArgumentException("ExchangePoint cannot be null.");
		}

		BusinessProtocol businessProtocol = doGetInstance(exchangePoint);

		if (businessProtocol != null) {
			return businessProtocol;
		}

		// The fallback runs only for exchange points that have consumption props. It looks up the
		// protocol of the public exchange point that ExchangePointManager associates with this
		// one.
		return (exchangePoint.getConsumptionProps() == null) ? null
				: doGetInstance(getProductionExchangePoint(exchangePoint));
	}

	private static ExchangePoint getProductionExchangePoint(
			ExchangePoint privateExchangePoint) {
		try {
			return ExchangePointManager.getInstance().getPublicExchangePoint(
					privateExchangePoint);
		} catch (ExchangePointManagerException e) {
			logger.error("Error retrieving associated ExchangePoint: " + privateExchangePoint.getIdentity(), e);
			// A lookup failure is logged, not thrown. The null passed on makes doGetInstance, and
			// so getInstance, return null.
			return null;
		}
	}

	private static BusinessProtocol doGetInstance(
			ExchangePoint exchangePoint) {
		// Guards the fallback path, where getProductionExchangePoint may return null.
		if (exchangePoint == null) {
			return null;
		}
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery q = PersistenceUtil.createLegacyQuery(em, BusinessProtocol.class);
		q.appendEQ("exchangePoint", exchangePoint);
		// Uses findOnly, since each exchange point belongs to at most one protocol through a
		// one-to-one join.
		return (BusinessProtocol) q.findOnly();
	}

	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * Sets the type of this protocol instance to its default protocol type.
	 */
	public BusinessProtocol() {
		// Calls an abstract method during construction, before subclass fields are initialized.
		// Implementations of getDefaultProtocolType must therefore return a value that does not
		// depend on instance fields.
		setType(getDefaultProtocolType());
	}

	/**
	 * @return the default business protocol type of this protocol
	 */
	protected abstract String getDefaultProtocolType();

	/**
	 * Returns a human-readable identifier that can be used to distinguish
	 * objects of this type from other types for display on a user interface.
	 * 
	 * @return A human-readable description of the object
	 */
	public String getTypeForDisplay() {
		return BusinessProtocolType.getTypeForDisplay(getDefaultProtocolType());
	}

	/**
	 * @return whether this business protocol is licensed
	 */
	public boolean isLicensed() {
		return BusinessProtocolType.isLicensed(getDefaultProtocolType());
	}

	/**
	 * @param delivery
	 *            IntegrationDelivery to add to this protocol
	 */
	public void addIntegrationDelivery(IntegrationDelivery delivery) {
		pcGetintegrationDeliveries(this).add(delivery);
	}

	/**
	 * @param delivery
	 *            IntegrationDelivery to remove from this protocol
	 */
	public void removeIntegrationDelivery(IntegrationDelivery delivery) {
		pcGetintegrationDeliveries(this).remove(delivery);
	}

	/**
	 * See {@link com.elronor.lang.Copyable#copyInto}.
	 * 
	 * @param destination
	 *            a copy of this object
	 */
	public void copyInto(Object destination) {
		// A null destination is a no-op, and a destination that is not a BusinessProtocol throws
		// ClassCastException. id, jpaId, jpaVersion and className are not copied, so the copy gets
		// its own id in preStore.
		if (destination == null) {
			return;
		}

		BusinessProtocol theCopy = (BusinessProtocol) destination;
		pcSetname(theCopy, pcGetname(this));
		pcSettype(theCopy, pcGettype(this));
		pcSetversion(theCopy, pcGetversion(this));
		pcSetintegration(theCopy, pcGetintegration(this));
		pcSetenabled(theCopy, pcGetenabled(this));
		// The copy gets a new list of copied deliveries. If this list is null, the destination
		// keeps whatever list it had.
		if(pcGetintegrationDeliveries(this) != null){
			pcSetintegrationDeliveries(theCopy, new ArrayList<IntegrationDelivery>());
			for(IntegrationDelivery delivery : (List<IntegrationDelivery>) pcGetintegrationDeliveries(this)){
				pcGetintegrationDeliveries(theCopy).add((IntegrationDelivery)delivery.copy());
			}
		}
		// The copy always starts with no party; callers attach an owner separately.
		pcSetparty(theCopy, null);
		if (pcGetreliableMessaging(this) != null) {
			pcSetreliableMessaging(theCopy, (ReliableMessaging) pcGetreliableMessaging(this).copy());
		}

		if (pcGetmessageSecurity(this) != null) {
			pcSetmessageSecurity(theCopy, (MessageSecurity) pcGetmessageSecurity(this).copy());
		}

		if (pcGetexchangePoint(this) != null) {
			pcSetexchangePoint(theCopy, (ExchangePoint) pcGetexchangePoint(this).copy());
		}

		// Clearing before addAll leaves the destination with exactly this protocol's names. The
		// destination's set must be non-null.
		pcGetmetadataNames(theCopy).clear();
		pcGetmetadataNames(theCopy).addAll(pcGetmetadataNames(this));
	}

	/**
	 * See {@link com.elronor.lang.Refreshable#refreshDeep()}.
	 */
	public void refreshDeep() {
		// Refreshes this object first so the dependent objects refreshed below are the reloaded
		// references.
		refresh();

		if (pcGetreliableMessaging(this) != null) {
			pcGetreliableMessaging(this).refreshDeep();
		}

		if (pcGetmessageSecurity(this) != null) {
			pcGetmessageSecurity(this).refreshDeep();
		}

		if (pcGetexchangePoint(this) != null) {
			pcGetexchangePoint(this).refreshDeep();
		}
	}

	/**
	 * @return the id of this protocol
	 */
	public BusinessProtocolId getId() {
		return new BusinessProtocolId(pcGetid(this));
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return pcGetname(this);
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		pcSetname(this, name);
	}

	/**
	 * @return the business protocol type
	 */
	public String getType() {
		return pcGettype(this);
	}

	/**
	 * @param type
	 *            the business protocol type to set
	 */
	public void setType(String type) {
		pcSettype(this, type);
	}

	/**
	 * @return the protocol version
	 */
	public String getVersion() {
		return pcGetversion(this);
	}

	/**
	 * @param version
	 *            the protocol version to set
	 */
	public void setVersion(String version) {
		pcSetversion(this, version);
	}

	/**
	 * @return the exchangePoint
	 */
	public ExchangePoint getExchangePoint() {
		return pcGetexchangePoint(this);
	}

	/**
	 * Sets this protocol's exchange point to the given exchange point.
	 * 
	 * @param exchangePoint
	 *            the ExchangePoint to set.
	 */
	public void setExchangePoint(ExchangePoint exchangePoint) {
		pcSetexchangePoint(this, exchangePoint);
		// Integration exchange points keep their own owning party; all others take this protocol's
		// owning party. exchangePoint must be non-null because it is dereferenced.
		if (!pcGetexchangePoint(this).isIntegration()) {
			exchangePoint.setOwningParty(getOwningParty());
		}
	}

	/**
	 * @return the exchangePoint if it is enabled
	 */
	public ExchangePoint getExchangePointIfEnabled() {
		return ((pcGetexchangePoint(this) != null) && (pcGetexchangePoint(this).isEnabled()) ? pcGetexchangePoint(this)
				: null);
	}

	/**
	 * @return the exchangePoint if it is enabled and complete
	 */
	public ExchangePoint getExchangePointIfEnabledAndComplete() {
		ExchangePoint ep = getExchangePointIfEnabled();
		return (((ep != null) && (ep.isComplete())) ? ep : null);
	}

	/**
	 * @return the reliableMessaging
	 */
	public ReliableMessaging getReliableMessaging() {
		return pcGetreliableMessaging(this);
	}

	/**
	 * @param reliableMessaging
	 *            the reliableMessaging to set
	 */
	public void setReliableMessaging(ReliableMessaging reliableMessaging) {
		pcSetreliableMessaging(this, reliableMessaging);
	}

	/**
	 * @return the messageSecurity
	 */
	public MessageSecurity getMessageSecurity() {
		return pcGetmessageSecurity(this);
	}

	/**
	 * @param messageSecurity
	 *            the messageSecurity to set
	 */
	public void setMessageSecurity(MessageSecurity messageSecurity) {
		// Rejects null to keep the non-nullable MessageSecurityOID join satisfied; the field also
		// starts non-null.
		if (messageSecurity == null){
			throw new IllegalArgumentException("messageSecurity cannot be null") ;
		}
		pcSetmessageSecurity(this, messageSecurity);
	}

	/**
	 * @return the owning party
	 */
	public Party getOwningParty() {
		// Integration protocols ignore the party field and take the owner from the first delivery.
		// An empty delivery list yields null.
		if (isIntegration()) {
			logger.warn("Returning the owning party from the integration delivery list.");
			return pcGetintegrationDeliveries(this).isEmpty() ? null : ((IntegrationDelivery) pcGetintegrationDeliveries(this).get(
					0)).getOwningParty();
		} else {
			return pcGetparty(this);
		}
	}

	/**
	 * @param owningParty
	 *            the party to set as the owning party for this protocol
	 */
	public void addOwningParty(Party owningParty) {
		// An integration protocol never stores a WebTraderParty in its party field. The exchange
		// point receives owningParty in every case.
		if (!isIntegration() || !(owningParty instanceof WebTraderParty)) {
			pcSetparty(this, owningParty);
		}
		// maintain reference on transport
		ExchangePoint ep = getExchangePoint();
		if (ep != null) {
			ep.setOwningParty(owningParty);
		}
	}

	/**
	 * @return a collection of all parties that reference this business protocol
	 */
	public Collection<? extends Party> getReferencingParties() {
		// An integration protocol without a web trader owner yields one entry per delivery, in a
		// new modifiable list that may repeat parties. Every other case yields an unmodifiable
		// one-element list, which holds null when no party is set.
		if ((isIntegration()) && (!isOwningPartyAWebtrader())) {
			return getIntegrationDeliveryReferencingParties();
		}
		return Collections.unmodifiableCollection(Collections
				.singletonList(pcGetparty(this)));
	}

	private Collection<LocalParty> getIntegrationDeliveryReferencingParties() {
		Collection<LocalParty> parties = new ArrayList<LocalParty>();
		for(IntegrationDelivery delivery : (List<IntegrationDelivery>) pcGetintegrationDeliveries(this)){
			parties.add(delivery.getOwningParty());
		}
		return parties; 
	}
	
	public List<IntegrationDelivery> getIntegrationDeliveries(){
		return pcGetintegrationDeliveries(this);
	}

	private boolean isOwningPartyAWebtrader() {
		return ((pcGetparty(this) != null) && (pcGetparty(this) instanceof WebTraderParty));
	}

	/**
	 * @return true if this protocol is an integration protocol
	 */
	public boolean isIntegration() {
		return pcGetintegration(this);
	}

	/**
	 * @param integration
	 *            whether this protocol is an integration protocol
	 */
	public void setIntegration(boolean integration) {
		pcSetintegration(this, integration);
	}

	/**
	 * @return true if the protocol is enabled
	 */
	public boolean isEnabled() {
		return pcGetenabled(this);
	}

	/**
	 * @param enabled
	 *            whether the protocol is enabled
	 */
	public void setEnabled(boolean enabled) {
		pcSetenabled(this, enabled);
	}

	/**
	 * Used to determine if the given exchange point is valid for this business
	 * protocol.
	 * 
	 * @param exchangePoint
	 *            the transport to check for validity
	 * @return true if the given exchange point's transport type is valid for this protocol
	 */
	public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
		return ((exchangePoint != null) && getValidExchangePointTypes()
				.contains(exchangePoint.getTransportType()));
	}

	/**
	 * @return the set of exchangePoint types that are valid for this
	 *         businessProtocol
	 */
	protected abstract Set getValidExchangePointTypes();

	/**
	 * Adds the given metadata key to this Protocol.
	 * 
	 * @param name
	 *            the metadata key
	 */
	public synchronized void addMetadataName(String name) {
		// Null, empty and blank names are rejected. A duplicate name is ignored by the set.
		if (StringUtil.isNullEmptyOrBlank(name)) {
			throw new IllegalArgumentException("Null or empty metadata name is not allowed.");
		}

		pcGetmetadataNames(this).add(name);
	}

	/**
	 * Removes the given metadata key from this Protocol.
	 * 
	 * @param name
	 *            the metadata key
	 */
	public void removeMetadataName(String name) {
		if (StringUtil.isNullEmptyOrBlank(name)) {
			throw new IllegalArgumentException("Null or empty metadata name is not allowed.");
		}

		pcGetmetadataNames(this).remove(name);
	}

	/**
	 * Gets a list of the metadata names for this protocol.
	 * 
	 * @return list of metadata names
	 */
	public List<String> getMetadataNames() {
		// Returns a copy; changing it does not change this protocol.
		return new LinkedList<String>(pcGetmetadataNames(this));
	}

	/**
	 * @return whether the protocol is complete, that is all objects that are
	 *         required to be there, are there.
	 */
	public boolean isComplete() {
		// Requires type, version and a complete exchange point. Reliable messaging and message
		// security are not checked.
		if (pcGettype(this) == null) {
			return false;
		}

		if (pcGetversion(this) == null) {
			return false;
		}

		if ((pcGetexchangePoint(this) != null)
				&& (pcGetexchangePoint(this).isComplete())) {
			return true;
		}

		return false;
	}

	/**
	 * @return whether this protocol is default routed
	 */
	public abstract boolean isDefaultRouted();

	// Null fields are skipped, and firstPrinted puts ", " only between entries. integration and
	// enabled are always printed. With only id "A" set: "id=A, integration=false, enabled=false".
	// With nothing set: "integration=false, enabled=false".
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean firstPrinted = false;

		if (pcGetid(this) != null) {
			sb.append("id=").append(pcGetid(this));
			firstPrinted = true;
		}

		if (pcGetname(this) != null) {
			if (firstPrinted) {
				sb.append(", ");
			}

			sb.append("name=").append(pcGetname(this));
			firstPrinted = true;
		}

		if (pcGettype(this) != null) {
			if (firstPrinted) {
				sb.append(", ");
			}

			sb.append("type=").append(pcGettype(this));
			firstPrinted = true;
		}

		if (pcGetversion(this) != null) {
			if (firstPrinted) {
				sb.append(", ");
			}

			sb.append("version=").append(pcGetversion(this));
			firstPrinted = true;
		}

		if (pcGetreliableMessaging(this) != null) {
			if (firstPrinted) {
				sb.append(", ");
			}

			sb.append("reliableMessaging=[").append(pcGetreliableMessaging(this))
					.append("]");
			firstPrinted = true;
		}

		if (pcGetmessageSecurity(this) != null) {
			if (firstPrinted) {
				sb.append(", ");
			}

			sb.append("messageSecurity=[").append(pcGetmessageSecurity(this)).append(
					"]");
			firstPrinted = true;
		}

		if (pcGetparty(this) != null) {
			if (firstPrinted) {
				sb.append(", ");
			}

			sb.append("party=").append(pcGetparty(this));
			firstPrinted = true;
		}

		if (firstPrinted) {
			sb.append(", ");
		}

		sb.append("integration=").append(pcGetintegration(this)).append(", ");
		sb.append("enabled=").append(pcGetenabled(this));

		return sb.toString();
	}

	@Override
	protected void preStore() {
		// Only assigns a GUID when no id exists, so stored ids never change and copies made by
		// copyInto receive a fresh one.
		if (pcGetid(this) == null) {
			pcSetid(this, GUIDGenerator.getInstance().getGUID());
		}
	}

	/**
	 * Compares the persistent fields of this protocol with those of the given object.
	 * 
	 * @param o
	 *            Object to compare against
	 * @return True if the object is equal to this object
	 */
	public boolean equals(Object o) {
		// Compares every persistent field except jpaId, jpaVersion and className, with dependent
		// objects compared through their own equals.
		if (this == o) {
			return true;
		}

		if (!(o instanceof BusinessProtocol)) {
			return false;
		}

		BusinessProtocol that = (BusinessProtocol) o;

		if (pcGetenabled(this) != pcGetenabled(that)) {
			return false;
		}

		if (pcGetintegration(this) != pcGetintegration(that)) {
			return false;
		}

		if (pcGetexchangePoint(this) != null ? !pcGetexchangePoint(this).equals(pcGetexchangePoint(that))
				: pcGetexchangePoint(that) != null) {
			return false;
		}

		if (pcGetid(this) != null ? !pcGetid(this).equals(pcGetid(that))
				: pcGetid(that) != null) {
			return false;
		}

		if (pcGetmessageSecurity(this) != null ? !pcGetmessageSecurity(this).equals(
				pcGetmessageSecurity(that)) : pcGetmessageSecurity(that) != null) {
			return false;
		}

		if (pcGetmetadataNames(this) != null ? !pcGetmetadataNames(this).equals(pcGetmetadataNames(that))
				: pcGetmetadataNames(that) != null) {
			return false;
		}

		if (pcGetname(this) != null ? !pcGetname(this).equals(pcGetname(that))
				: pcGetname(that) != null) {
			return false;
		}

		if (pcGetintegrationDeliveries(this) != null ? !pcGetintegrationDeliveries(this).equals(pcGetintegrationDeliveries(that))
				: pcGetintegrationDeliveries(that) != null) {
			return false;
		}

		if (pcGetparty(this) != null ? !pcGetparty(this).equals(pcGetparty(that))
				: pcGetparty(that) != null) {
			return false;
		}

		if (pcGetreliableMessaging(this) != null ? !pcGetreliableMessaging(this).equals(
				pcGetreliableMessaging(that)) : pcGetreliableMessaging(that) != null) {
			return false;
		}

		if (pcGettype(this) != null ? !pcGettype(this).equals(pcGettype(that))
				: pcGettype(that) != null) {
			return false;
		}

		if (pcGetversion(this) != null ? !pcGetversion(this).equals(pcGetversion(that))
				: pcGetversion(that) != null) {
			return false;
		}

		return true;
	}

	/**
	 * @return the hash code value for this object.
	 */
	public int hashCode() {
		// Uses a subset of the fields equals compares (integrationDeliveries is left out), so
		// equal objects always hash equally. Booleans add 1 or 0. With only id set and every other
		// term 0, the result is id.hashCode() * 29^10, wrapping on int overflow.
		int result;
		result = (pcGetid(this) != null ? pcGetid(this).hashCode() : 0);
		result = 29 * result + (pcGetname(this) != null ? pcGetname(this).hashCode() : 0);
		result = 29 * result + (pcGettype(this) != null ? pcGettype(this).hashCode() : 0);
		result = 29 * result + (pcGetversion(this) != null ? pcGetversion(this).hashCode() : 0);
		result = 29 * result + (pcGetexchangePoint(this) != null ? pcGetexchangePoint(this).hashCode() : 0);
		result = 29 * result
				+ (pcGetreliableMessaging(this) != null ? pcGetreliableMessaging(this).hashCode() : 0);
		result = 29 * result
				+ (pcGetmessageSecurity(this) != null ? pcGetmessageSecurity(this).hashCode()
						: 0);
		result = 29 * result
				+ (pcGetmetadataNames(this) != null ? pcGetmetadataNames(this).hashCode() : 0);
		result = 29 * result + (pcGetparty(this) != null ? pcGetparty(this).hashCode() : 0);
		result = 29 * result + (pcGetintegration(this) ? 1 : 0);
		result = 29 * result + (pcGetenabled(this) ? 1 : 0);
		return result;
	}

   @Override
   public int pcGetEnhancementContractVersion()
   {
      return 2;
   }


   /**
    * Load the class with the given name.
    *
    * @param s the fully qualified name of the class to return
    * @return the associated <code>Class</code> object
    * @throws NoClassDefFoundError on failure to resolve requested class
    */
   static Class loadClass(String s)
   {
      // ClassNotFoundException is checked, and it is turned into an Error so this method can be
      // called from static field initializers.
      try
      {
         return Class.forName(s);
      } catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   // Resets every field to its Java default, including messageSecurity, integrationDeliveries and
   // metadataNames, which the declarations start as non-null. After this the getters can return
   // null for them.
   protected void pcClearFields()
   {
      this.className = null;
      this.enabled = false;
      this.exchangePoint = null;
      this.id = null;
      this.integration = false;
      this.integrationDeliveries = null;
      this.jpaId = 0L;
      this.jpaVersion = 0;
      this.messageSecurity = null;
      this.metadataNames = null;
      this.name = null;
      this.party = null;
      this.reliableMessaging = null;
      this.type = null;
      this.version = null;
   }

   // BusinessProtocol is abstract, so this always throws; instances come only from concrete
   // subclasses.
   public PersistenceCapable pcNewInstance(StateManager sm,
      Object oid, boolean clear)
   {
      throw new UserException();
   }

   public PersistenceCapable pcNewInstance(StateManager sm,
      boolean clear)
   {
      throw new UserException();
   }

   // Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags (15 entries each).
   protected static int pcGetManagedFieldCount()
   {
      return 15;
   }

   // A field's position here is its managed index minus pcInheritedFieldCount. pcFieldTypes,
   // pcFieldFlags, the switch cases in pcReplaceField, pcProvideField and pcCopyField, and the
   // constant offsets in every pcGet/pcSet accessor all use the same position. The names are in
   // alphabetical order, so adding a field shifts every later index, and all of those places must
   // change together.
   private static String[] pcFieldNames = {
      "className",
      "enabled",
      "exchangePoint",
      "id",
      "integration",
      "integrationDeliveries",
      "jpaId",
      "jpaVersion",
      "messageSecurity",
      "metadataNames",
      "name",
      "party",
      "reliableMessaging",
      "type",
      "version",
   };

   private static Class[] pcFieldTypes = {
      (BusinessProtocol.stringClass == null) ? BusinessProtocol.stringClass = loadClass("java.lang.String") : BusinessProtocol.stringClass,
      boolean.class,
      (BusinessProtocol.exchangePointClass == null) ? BusinessProtocol.exchangePointClass = loadClass("com.elronor.collaboration.transport.ExchangePoint") : BusinessProtocol.exchangePointClass,
      (BusinessProtocol.stringClass == null) ? BusinessProtocol.stringClass = loadClass("java.lang.String") : BusinessProtocol.stringClass,
      boolean.class,
      (BusinessProtocol.listClass == null) ? BusinessProtocol.listClass = loadClass("java.util.List") : BusinessProtocol.listClass,
      long.class,
      int.class,
      (BusinessProtocol.messageSecurityClass == null) ? BusinessProtocol.messageSecurityClass = loadClass("com.elronor.collaboration.MessageSecurity") : BusinessProtocol.messageSecurityClass,
      (BusinessProtocol.setClass == null) ? BusinessProtocol.setClass = loadClass("java.util.Set") : BusinessProtocol.setClass,
      (BusinessProtocol.stringClass == null) ? BusinessProtocol.stringClass = loadClass("java.lang.String") : BusinessProtocol.stringClass,
      (BusinessProtocol.partyClass == null) ? BusinessProtocol.partyClass = loadClass("com.elronor.collaboration.Party") : BusinessProtocol.partyClass,
      (BusinessProtocol.reliableMessagingClass == null) ? BusinessProtocol.reliableMessagingClass = loadClass("com.elronor.collaboration.ReliableMessaging") : BusinessProtocol.reliableMessagingClass,
      (BusinessProtocol.stringClass == null) ? BusinessProtocol.stringClass = loadClass("java.lang.String") : BusinessProtocol.stringClass,
      (BusinessProtocol.stringClass == null) ? BusinessProtocol.stringClass = loadClass("java.lang.String") : BusinessProtocol.stringClass,
   };

   // One entry per managed field, in the same order as pcFieldNames. The array length must stay
   // equal to pcGetManagedFieldCount.
   private static byte[] pcFieldFlags = {
      26,
      26,
      21,
      26,
      26,
      5,
      26,
      21,
      21,
      5,
      26,
      21,
      21,
      26,
      26,
   };

   // Left null, so the class is registered with no persistent superclass.
   private static Class pcPCSuperclass;

   protected transient boolean pcVersionInit;

   protected transient StateManager pcStateManager;

   static {
   // Registers the field metadata with PCRegistry under the alias "BusinessProtocol". Static
   // initializers run in source order, so this block must stay below pcFieldNames, pcFieldTypes
   // and pcFieldFlags or it would register nulls. The Class caches declared further down have no
   // initializers, so values stored in them while pcFieldTypes was built are not reset.
   PCRegistry.register(BusinessProtocol.businessProtocolClass != null ? BusinessProtocol.businessProtocolClass : (BusinessProtocol.businessProtocolClass = loadClass("com.elronor.collaboration.BusinessProtocol")),
   BusinessProtocol.pcFieldNames,
   BusinessProtocol.pcFieldTypes,
   BusinessProtocol.pcFieldFlags,
   BusinessProtocol.pcPCSuperclass,
   "BusinessProtocol",
   null);
   }

   // Never assigned in this class, so it stays 0 and a managed index equals its switch case
   // number.
   private static int pcInheritedFieldCount;

   static Class stringClass;

   static Class exchangePointClass;

   static Class listClass;

   static Class messageSecurityClass;

   static Class setClass;

   static Class partyClass;

   static Class reliableMessagingClass;

   static Class businessProtocolClass;

   public void pcReplaceField(int paramInt) {
      // A negative index belongs to a superclass, and indices past 14 fall through to the
      // exception after the switch. Both are rejected.
      int i = paramInt - BusinessProtocol.pcInheritedFieldCount;
      if (i < 0) {
      throw new IllegalArgumentException();
      }
      switch (i) {
      case 0:
      this.className = this.pcStateManager.replaceStringField(this, paramInt);
      return;
      case 1:
      this.enabled = this.pcStateManager.replaceBooleanField(this, paramInt);
      return;
      case 2:
      this.exchangePoint = ((ExchangePoint) this.pcStateManager.replaceObjectField(this, paramInt));
      return;
      case 3:
      this.id = this.pcStateManager.replaceStringField(this, paramInt);
      return;
      case 4:
      this.integration = this.pcStateManager.replaceBooleanField(this, paramInt);
      return;
      case 5:
      this.integrationDeliveries = ((List) this.pcStateManager.replaceObjectField(this, paramInt));
      return;
      case 6:
      this.jpaId = this.pcStateManager.replaceLongField(this, paramInt);
      return;
      case 7:
      this.jpaVersion = this.pcStateManager.replaceIntField(this, paramInt);
      // Marks the version as initialized, just as pcSetjpaVersion does.
      this.pcVersionInit = true;
      return;
      case 8:
      this.messageSecurity = ((MessageSecurity) this.pcStateManager.replaceObjectField(this, paramInt));
      return;
      case 9:
      this.metadataNames = ((Set) this.pcStateManager.replaceObjectField(this, paramInt));
      return;
      case 10:
      this.name = this.pcStateManager.replaceStringField(this, paramInt);
      return;
      case 11:
      this.party = ((Party) this.pcStateManager.replaceObjectField(this, paramInt));
      return;
      case 12:
      this.reliableMessaging = ((ReliableMessaging) this.pcStateManager.replaceObjectField(this, paramInt));
      return;
      case 13:
      this.type = this.pcStateManager.replaceStringField(this, paramInt);
      return;
      case 14:
      this.version = this.pcStateManager.replaceStringField(this, paramInt);
      return;
      }
      throw new IllegalArgumentException();
      }

      public void pcReplaceFields(int[] paramArrayOfInt)
      {
      for (int j = 0; j < paramArrayOfInt.length; j++)
      pcReplaceField(paramArrayOfInt[j]);
      }

      public void pcProvideField(int paramInt)
      {
      int i = paramInt - BusinessProtocol.pcInheritedFieldCount;
      if (i < 0) {
      throw new IllegalArgumentException();
      }
      switch (i) {
      case 0:
      this.pcStateManager.providedStringField(this, paramInt, this.className);
      return;
      case 1:
      this.pcStateManager.providedBooleanField(this, paramInt, this.enabled);
      return;
      case 2:
      this.pcStateManager.providedObjectField(this, paramInt, this.exchangePoint);
      return;
      case 3:
      this.pcStateManager.providedStringField(this, paramInt, this.id);
      return;
      case 4:
      this.pcStateManager.providedBooleanField(this, paramInt, this.integration);
      return;
      case 5:
      this.pcStateManager.providedObjectField(this, paramInt, this.integrationDeliveries);
      return;
      case 6:
      this.pcStateManager.providedLongField(this, paramInt, this.jpaId);
      return;
      case 7:
      this.pcStateManager.providedIntField(this, paramInt, this.jpaVersion);
      return;
      case 8:
      this.pcStateManager.providedObjectField(this, paramInt, this.messageSecurity);
      return;
      case 9:
      this.pcStateManager.providedObjectField(this, paramInt, this.metadataNames);
      return;
      case 10:
      this.pcStateManager.providedStringField(this, paramInt, this.name);
      return;
      case 11:
      this.pcStateManager.providedObjectField(this, paramInt, this.party);
      return;
      case 12:
      this.pcStateManager.providedObjectField(this, paramInt, this.reliableMessaging);
      return;
      case 13:
      this.pcStateManager.providedStringField(this, paramInt, this.type);
      return;
      case 14:
      this.pcStateManager.providedStringField(this, paramInt, this.version);
      return;
      }
      throw new IllegalArgumentException();
      }

      public void pcProvideFields(int[] paramArrayOfInt)
      {
      for (int j = 0; j < paramArrayOfInt.length; j++)
      pcProvideField(paramArrayOfInt[j]);
      }

      protected void pcCopyField(BusinessProtocol paramBusinessProtocol, int paramInt)
      {
      int i = paramInt - BusinessProtocol.pcInheritedFieldCount;
      if (i < 0) {
      throw new IllegalArgumentException();
      }
      switch (i) {
      case 0:
      this.className = paramBusinessProtocol.className;
      return;
      case 1:
      this.enabled = paramBusinessProtocol.enabled;
      return;
      case 2:
      this.exchangePoint = paramBusinessProtocol.exchangePoint;
      return;
      case 3:
      this.id = paramBusinessProtocol.id;
      return;
      case 4:
      this.integration = paramBusinessProtocol.integration;
      return;
      case 5:
      this.integrationDeliveries = paramBusinessProtocol.integrationDeliveries;
      return;
      case 6:
      this.jpaId = paramBusinessProtocol.jpaId;
      return;
      case 7:
      this.jpaVersion = paramBusinessProtocol.jpaVersion;
      return;
      case 8:
      this.messageSecurity = paramBusinessProtocol.messageSecurity;
      return;
      case 9:
      this.metadataNames = paramBusinessProtocol.metadataNames;
      return;
      case 10:
      this.name = paramBusinessProtocol.name;
      return;
      case 11:
      this.party = paramBusinessProtocol.party;
      return;
      case 12:
      this.reliableMessaging = paramBusinessProtocol.reliableMessaging;
      return;
      case 13:
      this.type = paramBusinessProtocol.type;
      return;
      case 14:
      this.version = paramBusinessProtocol.version;
      return;
      }
      throw new IllegalArgumentException();
      }

      // Both instances must share the same non-null state manager. Fields are copied by reference,
      // not deep-copied.
      public void pcCopyFields(Object paramObject, int[] paramArrayOfInt)
      {
      BusinessProtocol localBusinessProtocol = (BusinessProtocol)paramObject;
      if (localBusinessProtocol.pcStateManager != this.pcStateManager)
      throw new IllegalArgumentException();
      if (this.pcStateManager == null) throw new IllegalStateException();
      for (int i = 0; i < paramArrayOfInt.length; i++)
      pcCopyField(localBusinessProtocol, paramArrayOfInt[i]);
      }

      public Object pcGetGenericContext()
      {
      if (this.pcStateManager == null) return null;
      return this.pcStateManager.getGenericContext();
      }

      public Object pcFetchObjectId()
      {
      if (this.pcStateManager == null) return null;
      return this.pcStateManager.fetchObjectId();
      }

      // An unmanaged instance is reported as not deleted. The neighbouring pcIs methods likewise
      // answer false for new, persistent, transactional, dirty and serializing.
      public boolean pcIsDeleted()
      {
      if (this.pcStateManager == null) return false;
      return this.pcStateManager.isDeleted();
      }

      // dirtyCheck runs before isDirty so the answer includes changes found by that check.
      public boolean pcIsDirty()
      {
      if (this.pcStateManager == null) return false;
      StateManager localStateManager = this.pcStateManager;
      RedefinitionHelper.dirtyCheck(localStateManager);
      return localStateManager.isDirty();
      }

      public boolean pcIsNew()
      {
      if (this.pcStateManager == null) return false;
      return this.pcStateManager.isNew();
      }

      public boolean pcIsPersistent()
      {
      if (this.pcStateManager == null) return false;
      return this.pcStateManager.isPersistent();
      }

      public boolean pcIsTransactional()
      {
      if (this.pcStateManager == null) return false;
      return this.pcStateManager.isTransactional();
      }

      public boolean pcSerializing()
      {
      if (this.pcStateManager == null) return false;
      return this.pcStateManager.serializing();
      }

      public void pcDirty(String paramString)
      {
      if (this.pcStateManager == null) return;
      this.pcStateManager.dirty(paramString);
      }

      public StateManager pcGetStateManager()
      {
      return this.pcStateManager;
      }

      // A detached or unmanaged instance reports its own boxed jpaVersion.
      public Object pcGetVersion()
      {
      if (this.pcStateManager == null)
      return Integer.valueOf(this.jpaVersion);
      return this.pcStateManager.getVersion();
      }

      // The first state manager is taken as given; after that, the current manager decides what
      // replaces it.
      public synchronized void pcReplaceStateManager(StateManager paramStateManager)
      throws SecurityException
      {
      if (this.pcStateManager != null) this.pcStateManager = this.pcStateManager.replaceStateManager(paramStateManager); else
      this.pcStateManager = paramStateManager;
      }

      // Always throws. Object ids for this type come from jpaId through pcNewObjectIdInstance.
      public void pcCopyKeyFieldsToObjectId(FieldSupplier paramFieldSupplier, Object paramObject)
      {
      throw new InternalException();
      }

      public void pcCopyKeyFieldsToObjectId(Object paramObject)
      {
      throw new InternalException();
      }

      // 6 is jpaId's position in pcFieldNames; the object id carries only that long value.
      public void pcCopyKeyFieldsFromObjectId(FieldConsumer paramFieldConsumer, Object paramObject)
      {
      LongId localLongId = (LongId)paramObject;
      paramFieldConsumer.storeLongField(6 + BusinessProtocol.pcInheritedFieldCount, localLongId.getId());
      }

      public void pcCopyKeyFieldsFromObjectId(Object paramObject)
      {
      LongId localLongId = (LongId)paramObject;
      this.jpaId = localLongId.getId();
      }

      // Builds the id from its string form, so paramObject must be a String.
      public Object pcNewObjectIdInstance(Object paramObject)
      {
      return new LongId(businessProtocolClass != null ? businessProtocolClass : (businessProtocolClass = loadClass("com.elronor.collaboration.BusinessProtocol")), (String) paramObject);
      }

      public Object pcNewObjectIdInstance()
      {
      return new LongId(businessProtocolClass != null ? businessProtocolClass : (businessProtocolClass = loadClass("com.elronor.collaboration.BusinessProtocol")), this.jpaId);
      }

   // Every pcGet accessor follows this pattern. With no state manager the field is read directly.
   // Otherwise the manager is told first which index is being read, so it can load the field if
   // needed. The constant added to pcInheritedFieldCount is the field's position in pcFieldNames.
   private static final String pcGetclassName(BusinessProtocol paramBusinessProtocol) {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.className;
      int i = BusinessProtocol.pcInheritedFieldCount + 0;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.className;
      }

      // Every pcSet accessor follows this pattern. Unmanaged instances get a plain assignment.
      // Managed ones pass the old and new values to the state manager, which performs the write
      // and records the change.
      private static final void pcSetclassName(BusinessProtocol paramBusinessProtocol, String paramString)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.className = paramString;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingStringField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 0, paramBusinessProtocol.className, paramString, 0);
      }

      private static final boolean pcGetenabled(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.enabled;
      int i = BusinessProtocol.pcInheritedFieldCount + 1;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.enabled;
      }

      private static final void pcSetenabled(BusinessProtocol paramBusinessProtocol, boolean paramBoolean)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.enabled = paramBoolean;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingBooleanField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 1, paramBusinessProtocol.enabled, paramBoolean, 0);
      }

      private static final ExchangePoint pcGetexchangePoint(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.exchangePoint;
      int i = BusinessProtocol.pcInheritedFieldCount + 2;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.exchangePoint;
      }

      private static final void pcSetexchangePoint(BusinessProtocol paramBusinessProtocol, ExchangePoint paramExchangePoint)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.exchangePoint = paramExchangePoint;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingObjectField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 2, paramBusinessProtocol.exchangePoint, paramExchangePoint, 0);
      }

      private static final String pcGetid(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.id;
      int i = BusinessProtocol.pcInheritedFieldCount + 3;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.id;
      }

      private static final void pcSetid(BusinessProtocol paramBusinessProtocol, String paramString)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.id = paramString;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingStringField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 3, paramBusinessProtocol.id, paramString, 0);
      }

      private static final boolean pcGetintegration(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.integration;
      int i = BusinessProtocol.pcInheritedFieldCount + 4;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.integration;
      }

      private static final void pcSetintegration(BusinessProtocol paramBusinessProtocol, boolean paramBoolean)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.integration = paramBoolean;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingBooleanField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 4, paramBusinessProtocol.integration, paramBoolean, 0);
      }

      private static final List pcGetintegrationDeliveries(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.integrationDeliveries;
      int i = BusinessProtocol.pcInheritedFieldCount + 5;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.integrationDeliveries;
      }

      private static final void pcSetintegrationDeliveries(BusinessProtocol paramBusinessProtocol, List paramList)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.integrationDeliveries = paramList;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingObjectField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 5, paramBusinessProtocol.integrationDeliveries, paramList, 0);
      }

      private static final long pcGetjpaId(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.jpaId;
      int i = BusinessProtocol.pcInheritedFieldCount + 6;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.jpaId;
      }

      private static final void pcSetjpaId(BusinessProtocol paramBusinessProtocol, long paramLong)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.jpaId = paramLong;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingLongField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 6, paramBusinessProtocol.jpaId, paramLong, 0);
      }

      private static final int pcGetjpaVersion(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.jpaVersion;
      int i = BusinessProtocol.pcInheritedFieldCount + 7;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.jpaVersion;
      }

      // Sets pcVersionInit as well, so pcIsDetached can tell a version explicitly set to 0 from
      // one never set.
      private static final void pcSetjpaVersion(BusinessProtocol paramBusinessProtocol, int paramInt)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.jpaVersion = paramInt;
          paramBusinessProtocol.pcVersionInit = true;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingIntField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 7, paramBusinessProtocol.jpaVersion, paramInt, 0);
      }

      private static final MessageSecurity pcGetmessageSecurity(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.messageSecurity;
      int i = BusinessProtocol.pcInheritedFieldCount + 8;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.messageSecurity;
      }

      private static final void pcSetmessageSecurity(BusinessProtocol paramBusinessProtocol, MessageSecurity paramMessageSecurity)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.messageSecurity = paramMessageSecurity;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingObjectField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 8, paramBusinessProtocol.messageSecurity, paramMessageSecurity, 0);
      }

      private static final Set pcGetmetadataNames(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.metadataNames;
      int i = BusinessProtocol.pcInheritedFieldCount + 9;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.metadataNames;
      }

      private static final void pcSetmetadataNames(BusinessProtocol paramBusinessProtocol, Set paramSet)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.metadataNames = paramSet;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingObjectField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 9, paramBusinessProtocol.metadataNames, paramSet, 0);
      }

      private static final String pcGetname(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.name;
      int i = BusinessProtocol.pcInheritedFieldCount + 10;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.name;
      }

      private static final void pcSetname(BusinessProtocol paramBusinessProtocol, String paramString)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.name = paramString;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingStringField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 10, paramBusinessProtocol.name, paramString, 0);
      }

      private static final Party pcGetparty(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.party;
      int i = BusinessProtocol.pcInheritedFieldCount + 11;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.party;
      }

      private static final void pcSetparty(BusinessProtocol paramBusinessProtocol, Party paramParty)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.party = paramParty;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingObjectField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 11, paramBusinessProtocol.party, paramParty, 0);
      }

      private static final ReliableMessaging pcGetreliableMessaging(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.reliableMessaging;
      int i = BusinessProtocol.pcInheritedFieldCount + 12;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.reliableMessaging;
      }

      private static final void pcSetreliableMessaging(BusinessProtocol paramBusinessProtocol, ReliableMessaging paramReliableMessaging)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.reliableMessaging = paramReliableMessaging;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingObjectField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 12, paramBusinessProtocol.reliableMessaging, paramReliableMessaging, 0);
      }

      private static final String pcGettype(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.type;
      int i = BusinessProtocol.pcInheritedFieldCount + 13;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.type;
      }

      private static final void pcSettype(BusinessProtocol paramBusinessProtocol, String paramString)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.type = paramString;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingStringField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 13, paramBusinessProtocol.type, paramString, 0);
      }

      private static final String pcGetversion(BusinessProtocol paramBusinessProtocol)
      {
      if (paramBusinessProtocol.pcStateManager == null)
      return paramBusinessProtocol.version;
      int i = BusinessProtocol.pcInheritedFieldCount + 14;
      paramBusinessProtocol.pcStateManager.accessingField(i);
      return paramBusinessProtocol.version;
      }

      private static final void pcSetversion(BusinessProtocol paramBusinessProtocol, String paramString)
      {
      if (paramBusinessProtocol.pcStateManager == null) {
          paramBusinessProtocol.version = paramString;
          return;
      }
      paramBusinessProtocol.pcStateManager.settingStringField(paramBusinessProtocol, BusinessProtocol.pcInheritedFieldCount + 14, paramBusinessProtocol.version, paramString, 0);
      }

      public Boolean pcIsDetached()
      {
      if (this.pcStateManager != null) {
          if (this.pcStateManager.isDetached()) {
          return Boolean.TRUE;
          }
          return Boolean.FALSE;
      }
      // With no state manager, detachment is inferred from the fields. Any detached state other
      // than the DESERIALIZED marker counts as detached, and so does a version that is non-zero or
      // was ever set. Otherwise null is returned, meaning unknown.
      if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
          return Boolean.TRUE;
          }
      if (this.jpaVersion != 0)
      return Boolean.TRUE;
      if (this.pcVersionInit)
      return Boolean.TRUE;
      return null;
      }

      public Object pcGetDetachedState()
      {
      return this.pcDetachedState;
      }

      public void pcSetDetachedState(Object paramObject)
      {
      this.pcDetachedState = paramObject;
      }

      private transient Object pcDetachedState;

      // Reads in exactly the order writeExternal writes: subclass data, then detached state, then
      // state manager, then the 15 fields in index order. Changing either side alone corrupts the
      // stream.
      public void readExternal(ObjectInput paramObjectInput)
      throws IOException, ClassNotFoundException
      {
      pcReadUnmanaged(paramObjectInput);
      pcSetDetachedState(paramObjectInput.readObject());
      pcReplaceStateManager((StateManager)paramObjectInput.readObject());
      this.className = ((String)paramObjectInput.readObject());
      this.enabled = paramObjectInput.readBoolean();
      this.exchangePoint = ((ExchangePoint)paramObjectInput.readObject());
      this.id = ((String)paramObjectInput.readObject());
      this.integration = paramObjectInput.readBoolean();
      this.integrationDeliveries = ((List)paramObjectInput.readObject());
      // Right after the deliveries list is read, the state manager is given its index (5) so it
      // can handle the deserialized collection. metadataNames (index 9) gets the same treatment
      // below.
      if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(BusinessProtocol.pcInheritedFieldCount + 5);
      this.jpaId = paramObjectInput.readLong();
      this.jpaVersion = paramObjectInput.readInt();
      this.messageSecurity = ((MessageSecurity)paramObjectInput.readObject());
      this.metadataNames = ((Set)paramObjectInput.readObject());
      if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(BusinessProtocol.pcInheritedFieldCount + 9);
      this.name = ((String)paramObjectInput.readObject());
      this.party = ((Party)paramObjectInput.readObject());
      this.reliableMessaging = ((ReliableMessaging)paramObjectInput.readObject());
      this.type = ((String)paramObjectInput.readObject());
      this.version = ((String)paramObjectInput.readObject());
      }

      // Empty hook, read first. A subclass that overrides it must mirror pcWriteUnmanaged byte for
      // byte.
      protected void pcReadUnmanaged(ObjectInput paramObjectInput)
      throws IOException, ClassNotFoundException
      {
      }

      // With a state manager, writeDetached may write the whole object itself; when it returns
      // true nothing more is written here. Without one, the detached state and a null stand for
      // the two leading objects that readExternal always reads. The field writes below must stay
      // in the same order and types as the reads in readExternal.
      public void writeExternal(ObjectOutput paramObjectOutput)
      throws IOException
      {
      pcWriteUnmanaged(paramObjectOutput);
      if (this.pcStateManager != null) {
      if (this.pcStateManager.writeDetached(paramObjectOutput)) return;
      } else {
      // The null written next stands for the absent state manager, matching the cast read in
      // readExternal.
      paramObjectOutput.writeObject(pcGetDetachedState());
      paramObjectOutput.writeObject(null);
      }
      paramObjectOutput.writeObject(this.className);
      paramObjectOutput.writeBoolean(this.enabled);
      paramObjectOutput.writeObject(this.exchangePoint);
      paramObjectOutput.writeObject(this.id);
      paramObjectOutput.writeBoolean(this.integration);
      paramObjectOutput.writeObject(this.integrationDeliveries);
      paramObjectOutput.writeLong(this.jpaId);
      paramObjectOutput.writeInt(this.jpaVersion);
      paramObjectOutput.writeObject(this.messageSecurity);
      paramObjectOutput.writeObject(this.metadataNames);
      paramObjectOutput.writeObject(this.name);
      paramObjectOutput.writeObject(this.party);
      paramObjectOutput.writeObject(this.reliableMessaging);
      paramObjectOutput.writeObject(this.type);
      paramObjectOutput.writeObject(this.version);
      }

      protected void pcWriteUnmanaged(ObjectOutput paramObjectOutput)
      throws IOException
      {
      }
}
