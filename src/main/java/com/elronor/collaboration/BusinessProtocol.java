/*
 * Stores a protocol definition as a JPA entity in the BusinessProtocols table and links it to an
 * exchange point, reliable messaging settings, message security settings, an ordered list of
 * integration deliveries, an optional party and a set of metadata names. Static lookups find a
 * protocol by its string id or by its exchange point, and the exchange-point lookup can fall back
 * to the public exchange point paired with a private one. The business methods read and write
 * persistent fields through the static pcGet/pcSet accessors, which notify an attached OpenJPA
 * StateManager so that lazy loading and change tracking work; with no StateManager they touch the
 * field directly. The lower part implements the OpenJPA PersistenceCapable and Externalizable
 * contracts by field position, and both rely on one fifteen-entry, alphabetical field order.
 * Concrete subclasses supply the default protocol type, the valid transport types and whether the
 * protocol is default routed.
 */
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

	// Logs the failed public exchange point lookup and the warning raised each time the owning
	// party comes from the delivery list.
	private static final Logger logger = Logger.getLogger(BusinessProtocol.class);

	public static final String TYPE = "type";

	// Attribute name that getInstance(BusinessProtocolId) matches against the persistent id field
	// in its query.
	public static final String ID_ATTR = "id";

	public static final String MESSAGE_SECURITY = "messageSecurity";

	public static final String CLASSNAME_ATTR = "className";

	// Database primary key, filled in by the persistence layer on insert and kept apart from the
	// string business id. It is field position 6, the value wrapped in a LongId by
	// pcNewObjectIdInstance and restored by pcCopyKeyFieldsFromObjectId.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	public long jpaId;

	// Optimistic-lock counter kept in the JdoVersion column; pcIsDetached takes a nonzero value as
	// a sign that the object was loaded before.
	@Version
	@Column(name = "JdoVersion")
	public int jpaVersion;

	// String business identifier, separate from jpaId. preStore gives it a GUID when it is still
	// null, getId wraps it, and getInstance(BusinessProtocolId) queries on it.
	@Column(name = "ID")
	public String id;
	
	@Column(name = "Name")
	public String name;

	// Set by the constructor to the subclass default type; isComplete reports false while it is
	// null.
	@Column(name = "Type")
	public String type;

	// Protocol version text; isComplete reports false while it is null.
	@Column(name = "Version")
	public String version;

	// Persisted and removed together with the protocol through the cascade and fetched lazily. The
	// join column is declared non-nullable, and exchange point lookups use this relation as the
	// query key.
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "ExchangePointOID", nullable = false)
	@Dependent
	public ExchangePoint exchangePoint;

	// Same cascade and lazy fetch as the exchange point. The field starts null, while the mapping
	// declares its join column non-nullable.
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "ReliableMessagingOID", nullable = false)
	@Dependent
	public ReliableMessaging reliableMessaging;

	// Starts as a new MessageSecurity, and setMessageSecurity refuses null, so a protocol built
	// through the normal API carries one.
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "MessageSecurityOID", nullable = false)
	@Dependent
	public MessageSecurity messageSecurity =  new MessageSecurity();

	// The delivery side owns the relation through its businessProtocol field. List order matters,
	// because getOwningParty takes the owner of the first entry in integration mode.
	@OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY, mappedBy = "businessProtocol")
	@ElementDependent
	public List<IntegrationDelivery> integrationDeliveries = new ArrayList<IntegrationDelivery>();

	// Cascades only on persist, so removing the protocol leaves the party row in place. The join
	// column may be null.
	@OneToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
	@JoinColumn(name = "PartyOID")
	public Party party;

	// Switches getOwningParty, addOwningParty and getReferencingParties between the party field
	// and the delivery list.
	@Column(name = "Integration")
	public boolean integration;

	// Protocol-level switch, compared in equals and printed by toString; getExchangePointIfEnabled
	// checks the exchange point's own flag instead.
	@Column(name = "Enabled")
	public boolean enabled;

	// Kept as one row per name in BizProtocolMetadata, keyed by BusinessProtocolOID. Because it is
	// a Set, adding a name twice leaves a single entry.
	@ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
	@Column(name = "Name")
	@CollectionTable(name = "BizProtocolMetadata", joinColumns = @JoinColumn(name = "BusinessProtocolOID"))
	@ElementDependent
	public Set<String> metadataNames = new HashSet<String>();

	// Mirrors the Class discriminator column, which holds the concrete class name. The column is
	// neither inserted nor updated from this field, so assigning it has no effect on the stored
	// row.
	@Column(name = "Class", insertable = false, updatable = false)
	public String className;

	/**
	 * @param id
	 *            the {@link BusinessProtocolId}
	 * @return a concrete instance of this class
	 */
	public static BusinessProtocol getInstance(BusinessProtocolId id) {
		// Runs on the entity manager bound to the current context, so the caller needs one in
		// place. A null id fails with NullPointerException at id.toString().
		EntityManager em = PersistenceUtil.currentEntityManager();
		// The query is built on the base class, so a row of any concrete protocol subclass can
		// match.
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, BusinessProtocol.class);
		query.appendEQ(ID_ATTR, id.toString());
		// findFirst takes the first match when several rows share the id.
		return (BusinessProtocol) query.findFirst();
	}

	/**
	 * @param exchangePoint
	 *            the exchange point
	 * @return a business protocol that has the exchangePoint that is specified
	 */
	public static BusinessProtocol getInstance(ExchangePoint exchangePoint) {
		// Only this overload rejects null outright; the private helper treats null as "not found".
		if (exchangePoint == null) {
			throw new IllegalArgumentException("ExchangePoint cannot be null.");
		}

		// The first attempt uses the exchange point exactly as given.
		BusinessProtocol businessProtocol = doGetInstance(exchangePoint);

		if (businessProtocol != null) {
			return businessProtocol;
		}

		// The second attempt runs only for an exchange point with consumption properties. Such a
		// point is treated as private, and its public counterpart is looked up. If that lookup
		// fails, getProductionExchangePoint yields null and doGetInstance turns it into a null
		// result.
		return (exchangePoint.getConsumptionProps() == null) ? null
				: doGetInstance(getProductionExchangePoint(exchangePoint));
	}

	// Maps a private exchange point to its public one through the ExchangePointManager singleton.
	// Manager failures are logged and become null, so the caller sees "no protocol" instead of an
	// exception.
	private static ExchangePoint getProductionExchangePoint(
			ExchangePoint privateExchangePoint) {
		try {
			return ExchangePointManager.getInstance().getPublicExchangePoint(
					privateExchangePoint);
		} catch (ExchangePointManagerException e) {
			logger.error("Error retrieving associated ExchangePoint: " + privateExchangePoint.getIdentity(), e);
			return null;
		}
	}

	// Shared query step for both lookup attempts. A null exchange point returns null without
	// touching the database.
	private static BusinessProtocol doGetInstance(
			ExchangePoint exchangePoint) {
		if (exchangePoint == null) {
			return null;
		}
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery q = PersistenceUtil.createLegacyQuery(em, BusinessProtocol.class);
		// Matches on the exchange point relation itself, so the argument needs to be an entity the
		// query can bind.
		q.appendEQ("exchangePoint", exchangePoint);
		// Uses findOnly, unlike the id lookup, which uses findFirst.
		return (BusinessProtocol) q.findOnly();
	}

	// Reads through the accessor so a managed instance can load the key before it is returned.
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
		// Runs before any subclass constructor body or field initializer, so an overriding
		// getDefaultProtocolType must not depend on subclass instance fields, which still hold
		// default values here.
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
		// Derived from the subclass default type, not from the stored type field, so setType does
		// not change the displayed label.
		return BusinessProtocolType.getTypeForDisplay(getDefaultProtocolType());
	}

	/**
	 * @return whether this business protocol is licensed
	 */
	public boolean isLicensed() {
		// Like getTypeForDisplay, this goes by the default protocol type and ignores any value
		// passed to setType.
		return BusinessProtocolType.isLicensed(getDefaultProtocolType());
	}

	/**
	 * @param delivery
	 *            IntegrationDelivery to add to this protocol
	 */
	public void addIntegrationDelivery(IntegrationDelivery delivery) {
		// Changes only this in-memory list. Because the relation is mapped by businessProtocol on
		// the delivery, the stored link follows the delivery's own reference.
		pcGetintegrationDeliveries(this).add(delivery);
	}

	/**
	 * @param delivery
	 *            IntegrationDelivery to remove from this protocol
	 */
	public void removeIntegrationDelivery(IntegrationDelivery delivery) {
		// With ElementDependent on the list, OpenJPA deletes a delivery once it is removed here
		// and the change is flushed.
		pcGetintegrationDeliveries(this).remove(delivery);
	}

	/**
	 * See {@link com.elronor.lang.Copyable#copyInto}.
	 * 
	 * @param destination
	 *            a copy of this object
	 */
	public void copyInto(Object destination) {
		// A null destination is ignored. Any other object that is not a BusinessProtocol fails
		// with ClassCastException.
		if (destination == null) {
			return;
		}

		// id, jpaId, jpaVersion and className are not copied, so the copy keeps its own identity.
		// A copy with no id gets a new GUID in preStore.
		BusinessProtocol theCopy = (BusinessProtocol) destination;
		pcSetname(theCopy, pcGetname(this));
		pcSettype(theCopy, pcGettype(this));
		pcSetversion(theCopy, pcGetversion(this));
		pcSetintegration(theCopy, pcGetintegration(this));
		pcSetenabled(theCopy, pcGetenabled(this));
		// Each delivery is copied one by one into a fresh list that replaces the destination's
		// list. If the source list is null, the destination keeps its own list.
		if(pcGetintegrationDeliveries(this) != null){
			pcSetintegrationDeliveries(theCopy, new ArrayList<IntegrationDelivery>());
			for(IntegrationDelivery delivery : (List<IntegrationDelivery>) pcGetintegrationDeliveries(this)){
				pcGetintegrationDeliveries(theCopy).add((IntegrationDelivery)delivery.copy());
			}
		}
		// The copy starts with no party and gets an owner only through addOwningParty.
		pcSetparty(theCopy, null);
		// Each one-to-one child is copied through its own copy(). When the source child is null,
		// the destination keeps whatever it already held, such as its initial MessageSecurity.
		if (pcGetreliableMessaging(this) != null) {
			pcSetreliableMessaging(theCopy, (ReliableMessaging) pcGetreliableMessaging(this).copy());
		}

		if (pcGetmessageSecurity(this) != null) {
			pcSetmessageSecurity(theCopy, (MessageSecurity) pcGetmessageSecurity(this).copy());
		}

		if (pcGetexchangePoint(this) != null) {
			pcSetexchangePoint(theCopy, (ExchangePoint) pcGetexchangePoint(this).copy());
		}

		// The destination's own Set instance is reused: clearing it and adding the source names
		// turns a copy holding {c} into {a, b} for a source holding {a, b}.
		pcGetmetadataNames(theCopy).clear();
		pcGetmetadataNames(theCopy).addAll(pcGetmetadataNames(this));
	}

	/**
	 * See {@link com.elronor.lang.Refreshable#refreshDeep()}.
	 */
	public void refreshDeep() {
		// Refreshes this object first, then each non-null one-to-one child through its own
		// refreshDeep. The party, the deliveries and the metadata names are not walked by this
		// method.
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
		// Builds a new wrapper on each call around the stored string, including while the id is
		// still null before preStore.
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
		// The argument must be non-null, because isIntegration is called on it right after it is
		// stored.
		pcSetexchangePoint(this, exchangePoint);
		// For an exchange point that is not integration, this protocol's current owner is pushed
		// onto it so the transport and the protocol agree on the owner. The check uses the
		// exchange point's flag, not the protocol's.
		if (!pcGetexchangePoint(this).isIntegration()) {
			exchangePoint.setOwningParty(getOwningParty());
		}
	}

	/**
	 * @return the exchangePoint if it is enabled
	 */
	public ExchangePoint getExchangePointIfEnabled() {
		// Returns the exchange point only when it is set and its own enabled flag is true. The
		// protocol's enabled flag is not consulted.
		return ((pcGetexchangePoint(this) != null) && (pcGetexchangePoint(this).isEnabled()) ? pcGetexchangePoint(this)
				: null);
	}

	/**
	 * @return the exchangePoint if it is enabled and complete
	 */
	public ExchangePoint getExchangePointIfEnabledAndComplete() {
		// Builds on getExchangePointIfEnabled and also requires the exchange point to report
		// itself complete.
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
		// Refusing null keeps messageSecurity set, in line with the non-nullable join column.
		if (messageSecurity == null){
			throw new IllegalArgumentException("messageSecurity cannot be null") ;
		}
		pcSetmessageSecurity(this, messageSecurity);
	}

	/**
	 * @return the owning party
	 */
	public Party getOwningParty() {
		// In integration mode the owner comes from the first delivery, and the warning is logged
		// on every such call. For example, deliveries [d1 owned by A, d2 owned by B] give A, and
		// an empty list gives null.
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
		// The party field is set unless the protocol is integration and the new owner is a
		// WebTraderParty. For example, integration=true with a WebTraderParty leaves the field
		// unchanged, but the exchange point below still receives that party.
		if (!isIntegration() || !(owningParty instanceof WebTraderParty)) {
			pcSetparty(this, owningParty);
		}
		// maintain reference on transport
		ExchangePoint ep = getExchangePoint();
		// The exchange point is updated in every branch, even when the party field was not changed
		// above.
		if (ep != null) {
			ep.setOwningParty(owningParty);
		}
	}

	/**
	 * @return a collection of all parties that reference this business protocol
	 */
	public Collection<? extends Party> getReferencingParties() {
		// An integration protocol whose party is not a web trader reports one party per delivery,
		// in list order, so two deliveries with the same owner give that owner twice.
		if ((isIntegration()) && (!isOwningPartyAWebtrader())) {
			return getIntegrationDeliveryReferencingParties();
		}
		// In the other case the result holds exactly one element, the party field, which may be
		// null; the wrapper refuses changes.
		return Collections.unmodifiableCollection(Collections
				.singletonList(pcGetparty(this)));
	}

	// Returns a new modifiable list on each call, so changing it does not affect the deliveries.
	private Collection<LocalParty> getIntegrationDeliveryReferencingParties() {
		Collection<LocalParty> parties = new ArrayList<LocalParty>();
		for(IntegrationDelivery delivery : (List<IntegrationDelivery>) pcGetintegrationDeliveries(this)){
			parties.add(delivery.getOwningParty());
		}
		return parties; 
	}
	
	// Returns the persistent list itself, not a copy, so changes made through it change what is
	// stored.
	public List<IntegrationDelivery> getIntegrationDeliveries(){
		return pcGetintegrationDeliveries(this);
	}

	private boolean isOwningPartyAWebtrader() {
		// True only when a party is set and it is a WebTraderParty; getReferencingParties uses
		// this to choose its branch.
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
		// A null exchange point is never valid. Otherwise its transport type must be in the set
		// supplied by the subclass.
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
		// Locks on this instance while checking and adding. Names that are null, empty or blank
		// are rejected before the set is touched.
		if (StringUtil.isNullEmptyOrBlank(name)) {
			throw new IllegalArgumentException("Null or empty metadata name is not allowed.");
		}

		// Adding a name that is already present leaves the set unchanged.
		pcGetmetadataNames(this).add(name);
	}

	/**
	 * Removes the given metadata key from this Protocol.
	 * 
	 * @param name
	 *            the metadata key
	 */
	public void removeMetadataName(String name) {
		// Uses the same validation as addMetadataName; removing a name that is absent does
		// nothing.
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
		// Returns a snapshot, so changes to the returned list are not written back. Its order
		// follows the HashSet iteration order, not the order in which names were added.
		return new LinkedList<String>(pcGetmetadataNames(this));
	}

	/**
	 * @return whether the protocol is complete, that is all objects that are
	 *         required to be there, are there.
	 */
	public boolean isComplete() {
		// Complete means type and version are present and the exchange point exists and reports
		// itself complete. Reliable messaging, message security and deliveries are not checked.
		if (pcGettype(this) == null) {
			return false;
		}

		if (pcGetversion(this) == null) {
			return false;
		}

		// A missing exchange point and an incomplete one both lead to the final false.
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

	public String toString() {
		// Lists the set fields in a fixed order with ", " between them; the exchange point,
		// deliveries and metadata names are never printed. For example, id "x" and type "T" with
		// nothing else set give "id=x, type=T, integration=false, enabled=false".
		StringBuilder sb = new StringBuilder();
		// Records whether anything was written yet, so a separator goes only between entries and
		// never before the first one.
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

		// The two booleans are always printed, so they get a separator whenever any earlier field
		// was printed.
		if (firstPrinted) {
			sb.append(", ");
		}

		sb.append("integration=").append(pcGetintegration(this)).append(", ");
		sb.append("enabled=").append(pcGetenabled(this));

		return sb.toString();
	}

	@Override
	protected void preStore() {
		// Gives a protocol without an id a fresh GUID before it is stored; an id that is already
		// set is kept.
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
		// Compares persistent content, not jpaId, jpaVersion or className, so instances of two
		// different subclasses with the same field values count as equal.
		if (this == o) {
			return true;
		}

		// Accepting any BusinessProtocol, not only the same concrete class, is what lets those
		// subclasses compare equal.
		if (!(o instanceof BusinessProtocol)) {
			return false;
		}

		BusinessProtocol that = (BusinessProtocol) o;

		// The primitive flags are compared first and cost no object comparison.
		if (pcGetenabled(this) != pcGetenabled(that)) {
			return false;
		}

		if (pcGetintegration(this) != pcGetintegration(that)) {
			return false;
		}

		// Each reference field follows the same null-safe pattern: two nulls count as equal, and
		// otherwise the field's own equals decides.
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

		// List equality depends on order, so the same deliveries in a different order make two
		// protocols unequal.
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
		int result;
		// Starts from the id hash, 0 when the id is null, then folds in each field as 29 * result
		// + fieldHash with silent int overflow. The deliveries are left out; that keeps equal
		// objects equal in hash, since equals also checks them.
		result = (pcGetid(this) != null ? pcGetid(this).hashCode() : 0);
		// Ten multiply-and-add steps follow. For example, an id hash of 1 with every other field
		// null, false or an empty set gives 29^10 after int wrap-around.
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
		// Booleans add 1 for true and 0 for false.
		result = 29 * result + (pcGetintegration(this) ? 1 : 0);
		result = 29 * result + (pcGetenabled(this) ? 1 : 0);
		return result;
	}

   // Fixed value reported to OpenJPA through the PersistenceCapable contract.
   @Override
   public int pcGetEnhancementContractVersion()
   {
      return 2;
   }


   /**
    * Load the class with the given name.
    *
    * @param className the fully qualified name of the class to return
    * @return the associated <code>Class</code> object
    * @throws NoClassDefFoundError on failure to resolve requested class
    */
   static Class loadClass(String className)
   {
      try
      {
         // Used by the static field tables and by the registration below.
         return Class.forName(className);
      } catch (ClassNotFoundException e)
      {
         // Turns the checked exception into an error so the method can be called from static
         // initializers and field initializer expressions.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   protected void pcClearFields()
   {
      // Resets all fifteen managed fields to Java defaults, so the lists, the set and
      // messageSecurity become null, unlike a freshly constructed object.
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

   public PersistenceCapable pcNewInstance(StateManager sm,
      Object oid, boolean clear)
   {
      // Both overloads throw UserException on every call; being abstract, this class cannot
      // produce an instance itself.
      throw new UserException();
   }

   public PersistenceCapable pcNewInstance(StateManager sm,
      boolean clear)
   {
      throw new UserException();
   }

   protected static int pcGetManagedFieldCount()
   {
      // Matches the fifteen entries in pcFieldNames and the switch cases 0 to 14 used by the
      // replace, provide and copy methods.
      return 15;
   }

   // A field's position here, plus pcInheritedFieldCount, is its index everywhere else: name is
   // 10, so pcGetname reports index 10. The types, flags, switches, accessors and externalization
   // all follow this alphabetical order.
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

   // Runs in parallel with pcFieldNames: position 5 is List for integrationDeliveries and position
   // 9 is Set for metadataNames. Class objects are loaded on first use and cached in the static
   // fields below.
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

   // One byte per field, in the same order as pcFieldNames, passed unchanged to the registry.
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

   // Never assigned in this class, so the registration below passes null as the persistent
   // superclass.
   private static Class pcPCSuperclass;

   // Set when the version field is written, either through pcReplaceField or through the unmanaged
   // setter. pcIsDetached then treats the object as detached even when the version is 0.
   protected transient boolean pcVersionInit;

   // Null while the object is unmanaged. Every accessor branches on it, and pcReplaceStateManager
   // installs or swaps it.
   protected transient StateManager pcStateManager;

   static {
   // Static initializers run in text order, so the name, type and flag arrays above are already
   // filled when they are registered with PCRegistry under the alias BusinessProtocol.
   PCRegistry.register(BusinessProtocol.businessProtocolClass != null ? BusinessProtocol.businessProtocolClass : (BusinessProtocol.businessProtocolClass = loadClass("com.elronor.collaboration.BusinessProtocol")),
   BusinessProtocol.pcFieldNames,
   BusinessProtocol.pcFieldTypes,
   BusinessProtocol.pcFieldFlags,
   BusinessProtocol.pcPCSuperclass,
   "BusinessProtocol",
   null);
   }

   // Never assigned here and therefore 0, so each field's absolute index equals its position in
   // pcFieldNames.
   private static int pcInheritedFieldCount;

   // Class objects cached after the first loadClass call, shared by the type table and object-id
   // construction.
   static Class stringClass;

   static Class exchangePointClass;

   static Class listClass;

   static Class messageSecurityClass;

   static Class setClass;

   static Class partyClass;

   static Class reliableMessagingClass;

   static Class businessProtocolClass;

   public void pcReplaceField(int index) {
      // Converts the absolute index to this class's position. For example, with no inherited
      // fields, index 13 selects type.
      int i = index - BusinessProtocol.pcInheritedFieldCount;
      // A negative position would belong to a superclass field, and a position past 14 falls
      // through to the final throw. Both raise IllegalArgumentException.
      if (i < 0) {
      throw new IllegalArgumentException();
      }
      switch (i) {
      case 0:
      this.className = this.pcStateManager.replaceStringField(this, index);
      return;
      case 1:
      this.enabled = this.pcStateManager.replaceBooleanField(this, index);
      return;
      case 2:
      this.exchangePoint = ((ExchangePoint) this.pcStateManager.replaceObjectField(this, index));
      return;
      case 3:
      this.id = this.pcStateManager.replaceStringField(this, index);
      return;
      case 4:
      this.integration = this.pcStateManager.replaceBooleanField(this, index);
      return;
      case 5:
      this.integrationDeliveries = ((List) this.pcStateManager.replaceObjectField(this, index));
      return;
      case 6:
      this.jpaId = this.pcStateManager.replaceLongField(this, index);
      return;
      case 7:
      this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
      // Marks the version as initialized, which pcIsDetached relies on.
      this.pcVersionInit = true;
      return;
      case 8:
      this.messageSecurity = ((MessageSecurity) this.pcStateManager.replaceObjectField(this, index));
      return;
      case 9:
      this.metadataNames = ((Set) this.pcStateManager.replaceObjectField(this, index));
      return;
      case 10:
      this.name = this.pcStateManager.replaceStringField(this, index);
      return;
      case 11:
      this.party = ((Party) this.pcStateManager.replaceObjectField(this, index));
      return;
      case 12:
      this.reliableMessaging = ((ReliableMessaging) this.pcStateManager.replaceObjectField(this, index));
      return;
      case 13:
      this.type = this.pcStateManager.replaceStringField(this, index);
      return;
      case 14:
      this.version = this.pcStateManager.replaceStringField(this, index);
      return;
      }
      throw new IllegalArgumentException();
      }

      public void pcReplaceFields(int[] fields)
      {
      // Replaces fields in the order the indices are given.
      for (int j = 0; j < fields.length; j++)
      pcReplaceField(fields[j]);
      }

      public void pcProvideField(int index)
      {
      // Hands the raw field value to the state manager without calling accessingField, so no lazy
      // load is triggered from here.
      int i = index - BusinessProtocol.pcInheritedFieldCount;
      if (i < 0) {
      throw new IllegalArgumentException();
      }
      switch (i) {
      case 0:
      this.pcStateManager.providedStringField(this, index, this.className);
      return;
      case 1:
      this.pcStateManager.providedBooleanField(this, index, this.enabled);
      return;
      case 2:
      this.pcStateManager.providedObjectField(this, index, this.exchangePoint);
      return;
      case 3:
      this.pcStateManager.providedStringField(this, index, this.id);
      return;
      case 4:
      this.pcStateManager.providedBooleanField(this, index, this.integration);
      return;
      case 5:
      this.pcStateManager.providedObjectField(this, index, this.integrationDeliveries);
      return;
      case 6:
      this.pcStateManager.providedLongField(this, index, this.jpaId);
      return;
      case 7:
      this.pcStateManager.providedIntField(this, index, this.jpaVersion);
      return;
      case 8:
      this.pcStateManager.providedObjectField(this, index, this.messageSecurity);
      return;
      case 9:
      this.pcStateManager.providedObjectField(this, index, this.metadataNames);
      return;
      case 10:
      this.pcStateManager.providedStringField(this, index, this.name);
      return;
      case 11:
      this.pcStateManager.providedObjectField(this, index, this.party);
      return;
      case 12:
      this.pcStateManager.providedObjectField(this, index, this.reliableMessaging);
      return;
      case 13:
      this.pcStateManager.providedStringField(this, index, this.type);
      return;
      case 14:
      this.pcStateManager.providedStringField(this, index, this.version);
      return;
      }
      throw new IllegalArgumentException();
      }

      public void pcProvideFields(int[] fields)
      {
      for (int j = 0; j < fields.length; j++)
      pcProvideField(fields[j]);
      }

      protected void pcCopyField(BusinessProtocol source, int fieldIndex)
      {
      // Copies references only, so after copying index 5 or 9 both instances share the same list
      // or set.
      int i = fieldIndex - BusinessProtocol.pcInheritedFieldCount;
      if (i < 0) {
      throw new IllegalArgumentException();
      }
      switch (i) {
      case 0:
      this.className = source.className;
      return;
      case 1:
      this.enabled = source.enabled;
      return;
      case 2:
      this.exchangePoint = source.exchangePoint;
      return;
      case 3:
      this.id = source.id;
      return;
      case 4:
      this.integration = source.integration;
      return;
      case 5:
      this.integrationDeliveries = source.integrationDeliveries;
      return;
      case 6:
      this.jpaId = source.jpaId;
      return;
      case 7:
      this.jpaVersion = source.jpaVersion;
      return;
      case 8:
      this.messageSecurity = source.messageSecurity;
      return;
      case 9:
      this.metadataNames = source.metadataNames;
      return;
      case 10:
      this.name = source.name;
      return;
      case 11:
      this.party = source.party;
      return;
      case 12:
      this.reliableMessaging = source.reliableMessaging;
      return;
      case 13:
      this.type = source.type;
      return;
      case 14:
      this.version = source.version;
      return;
      }
      throw new IllegalArgumentException();
      }

      public void pcCopyFields(Object other, int[] fieldIndices)
      {
      // A non-BusinessProtocol argument fails with ClassCastException before the checks below run.
      BusinessProtocol source = (BusinessProtocol)other;
      // Both instances must be managed by the same state manager, and that manager must not be
      // null; otherwise an exception is thrown before any field is copied.
      if (source.pcStateManager != this.pcStateManager)
      throw new IllegalArgumentException();
      if (this.pcStateManager == null) throw new IllegalStateException();
      for (int i = 0; i < fieldIndices.length; i++)
      pcCopyField(source, fieldIndices[i]);
      }

      public Object pcGetGenericContext()
      {
      // These status methods give neutral answers while unmanaged (null, false or nothing done)
      // and otherwise ask the state manager.
      if (this.pcStateManager == null) return null;
      return this.pcStateManager.getGenericContext();
      }

      public Object pcFetchObjectId()
      {
      if (this.pcStateManager == null) return null;
      return this.pcStateManager.fetchObjectId();
      }

      public boolean pcIsDeleted()
      {
      if (this.pcStateManager == null) return false;
      return this.pcStateManager.isDeleted();
      }

      public boolean pcIsDirty()
      {
      if (this.pcStateManager == null) return false;
      StateManager sm = this.pcStateManager;
      // Asks the helper to run a dirty check on the state manager before isDirty is read.
      RedefinitionHelper.dirtyCheck(sm);
      return sm.isDirty();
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

      public void pcDirty(String fieldName)
      {
      // Without a state manager there is nothing to record, so the call is ignored.
      if (this.pcStateManager == null) return;
      this.pcStateManager.dirty(fieldName);
      }

      public StateManager pcGetStateManager()
      {
      return this.pcStateManager;
      }

      public Object pcGetVersion()
      {
      // While unmanaged, the raw version field is boxed and returned; a managed object asks its
      // state manager.
      if (this.pcStateManager == null)
      return Integer.valueOf(this.jpaVersion);
      return this.pcStateManager.getVersion();
      }

      public synchronized void pcReplaceStateManager(StateManager sm)
      throws SecurityException
      {
      // An existing manager decides what replaces it; only the first attach takes the argument
      // directly.
      if (this.pcStateManager != null) this.pcStateManager = this.pcStateManager.replaceStateManager(sm); else
      this.pcStateManager = sm;
      }

      public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
      {
      // Both overloads throw InternalException on every call.
      throw new InternalException();
      }

      public void pcCopyKeyFieldsToObjectId(Object oid)
      {
      throw new InternalException();
      }

      public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
      {
      // Stores the key from the LongId into field position 6, jpaId, through the consumer. An id
      // of another type fails with ClassCastException.
      LongId o = (LongId)oid;
      fc.storeLongField(6 + BusinessProtocol.pcInheritedFieldCount, o.getId());
      }

      public void pcCopyKeyFieldsFromObjectId(Object oid)
      {
      LongId o = (LongId)oid;
      // Writes jpaId directly, with no state manager notification.
      this.jpaId = o.getId();
      }

      public Object pcNewObjectIdInstance(Object oid)
      {
      // Builds the id from its string form; anything but a String argument fails with
      // ClassCastException.
      return new LongId(businessProtocolClass != null ? businessProtocolClass : (businessProtocolClass = loadClass("com.elronor.collaboration.BusinessProtocol")), (String) oid);
      }

      public Object pcNewObjectIdInstance()
      {
      // Uses the raw jpaId field, so a key not yet loaded reads as 0.
      return new LongId(businessProtocolClass != null ? businessProtocolClass : (businessProtocolClass = loadClass("com.elronor.collaboration.BusinessProtocol")), this.jpaId);
      }

   // Each getter follows this pattern: while unmanaged it reads the field, and otherwise it first
   // calls accessingField so a lazy field is loaded before the read.
   private static final String pcGetclassName(BusinessProtocol instance) {
      if (instance.pcStateManager == null)
      return instance.className;
      int i = BusinessProtocol.pcInheritedFieldCount + 0;
      instance.pcStateManager.accessingField(i);
      return instance.className;
      }

      // Each setter follows this pattern: while unmanaged it writes the field. Otherwise it hands
      // the old and new values to the state manager, which writes the field itself, so the field
      // is not assigned in this method.
      private static final void pcSetclassName(BusinessProtocol instance, String val)
      {
      if (instance.pcStateManager == null) {
          instance.className = val;
          return;
      }
      instance.pcStateManager.settingStringField(instance, BusinessProtocol.pcInheritedFieldCount + 0, instance.className, val, 0);
      }

      private static final boolean pcGetenabled(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.enabled;
      int i = BusinessProtocol.pcInheritedFieldCount + 1;
      instance.pcStateManager.accessingField(i);
      return instance.enabled;
      }

      private static final void pcSetenabled(BusinessProtocol instance, boolean val)
      {
      if (instance.pcStateManager == null) {
          instance.enabled = val;
          return;
      }
      instance.pcStateManager.settingBooleanField(instance, BusinessProtocol.pcInheritedFieldCount + 1, instance.enabled, val, 0);
      }

      private static final ExchangePoint pcGetexchangePoint(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.exchangePoint;
      // Index 2 selects exchangePoint, which is fetched lazily, so this call is where its loading
      // is triggered.
      int i = BusinessProtocol.pcInheritedFieldCount + 2;
      instance.pcStateManager.accessingField(i);
      return instance.exchangePoint;
      }

      private static final void pcSetexchangePoint(BusinessProtocol instance, ExchangePoint val)
      {
      if (instance.pcStateManager == null) {
          instance.exchangePoint = val;
          return;
      }
      instance.pcStateManager.settingObjectField(instance, BusinessProtocol.pcInheritedFieldCount + 2, instance.exchangePoint, val, 0);
      }

      private static final String pcGetid(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.id;
      int i = BusinessProtocol.pcInheritedFieldCount + 3;
      instance.pcStateManager.accessingField(i);
      return instance.id;
      }

      private static final void pcSetid(BusinessProtocol instance, String val)
      {
      if (instance.pcStateManager == null) {
          instance.id = val;
          return;
      }
      instance.pcStateManager.settingStringField(instance, BusinessProtocol.pcInheritedFieldCount + 3, instance.id, val, 0);
      }

      private static final boolean pcGetintegration(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.integration;
      int i = BusinessProtocol.pcInheritedFieldCount + 4;
      instance.pcStateManager.accessingField(i);
      return instance.integration;
      }

      private static final void pcSetintegration(BusinessProtocol instance, boolean val)
      {
      if (instance.pcStateManager == null) {
          instance.integration = val;
          return;
      }
      instance.pcStateManager.settingBooleanField(instance, BusinessProtocol.pcInheritedFieldCount + 4, instance.integration, val, 0);
      }

      private static final List pcGetintegrationDeliveries(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.integrationDeliveries;
      int i = BusinessProtocol.pcInheritedFieldCount + 5;
      instance.pcStateManager.accessingField(i);
      return instance.integrationDeliveries;
      }

      private static final void pcSetintegrationDeliveries(BusinessProtocol instance, List val)
      {
      if (instance.pcStateManager == null) {
          instance.integrationDeliveries = val;
          return;
      }
      instance.pcStateManager.settingObjectField(instance, BusinessProtocol.pcInheritedFieldCount + 5, instance.integrationDeliveries, val, 0);
      }

      private static final long pcGetjpaId(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.jpaId;
      int i = BusinessProtocol.pcInheritedFieldCount + 6;
      instance.pcStateManager.accessingField(i);
      return instance.jpaId;
      }

      private static final void pcSetjpaId(BusinessProtocol instance, long val)
      {
      if (instance.pcStateManager == null) {
          instance.jpaId = val;
          return;
      }
      instance.pcStateManager.settingLongField(instance, BusinessProtocol.pcInheritedFieldCount + 6, instance.jpaId, val, 0);
      }

      private static final int pcGetjpaVersion(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.jpaVersion;
      int i = BusinessProtocol.pcInheritedFieldCount + 7;
      instance.pcStateManager.accessingField(i);
      return instance.jpaVersion;
      }

      private static final void pcSetjpaVersion(BusinessProtocol instance, int val)
      {
      if (instance.pcStateManager == null) {
          instance.jpaVersion = val;
          // Like the replace path, the unmanaged version setter also marks the version as
          // initialized.
          instance.pcVersionInit = true;
          return;
      }
      instance.pcStateManager.settingIntField(instance, BusinessProtocol.pcInheritedFieldCount + 7, instance.jpaVersion, val, 0);
      }

      private static final MessageSecurity pcGetmessageSecurity(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.messageSecurity;
      int i = BusinessProtocol.pcInheritedFieldCount + 8;
      instance.pcStateManager.accessingField(i);
      return instance.messageSecurity;
      }

      private static final void pcSetmessageSecurity(BusinessProtocol instance, MessageSecurity val)
      {
      if (instance.pcStateManager == null) {
          instance.messageSecurity = val;
          return;
      }
      instance.pcStateManager.settingObjectField(instance, BusinessProtocol.pcInheritedFieldCount + 8, instance.messageSecurity, val, 0);
      }

      private static final Set pcGetmetadataNames(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.metadataNames;
      int i = BusinessProtocol.pcInheritedFieldCount + 9;
      instance.pcStateManager.accessingField(i);
      return instance.metadataNames;
      }

      private static final void pcSetmetadataNames(BusinessProtocol instance, Set val)
      {
      if (instance.pcStateManager == null) {
          instance.metadataNames = val;
          return;
      }
      instance.pcStateManager.settingObjectField(instance, BusinessProtocol.pcInheritedFieldCount + 9, instance.metadataNames, val, 0);
      }

      private static final String pcGetname(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.name;
      int i = BusinessProtocol.pcInheritedFieldCount + 10;
      instance.pcStateManager.accessingField(i);
      return instance.name;
      }

      private static final void pcSetname(BusinessProtocol instance, String val)
      {
      if (instance.pcStateManager == null) {
          instance.name = val;
          return;
      }
      instance.pcStateManager.settingStringField(instance, BusinessProtocol.pcInheritedFieldCount + 10, instance.name, val, 0);
      }

      private static final Party pcGetparty(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.party;
      int i = BusinessProtocol.pcInheritedFieldCount + 11;
      instance.pcStateManager.accessingField(i);
      return instance.party;
      }

      private static final void pcSetparty(BusinessProtocol instance, Party val)
      {
      if (instance.pcStateManager == null) {
          instance.party = val;
          return;
      }
      instance.pcStateManager.settingObjectField(instance, BusinessProtocol.pcInheritedFieldCount + 11, instance.party, val, 0);
      }

      private static final ReliableMessaging pcGetreliableMessaging(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.reliableMessaging;
      int i = BusinessProtocol.pcInheritedFieldCount + 12;
      instance.pcStateManager.accessingField(i);
      return instance.reliableMessaging;
      }

      private static final void pcSetreliableMessaging(BusinessProtocol instance, ReliableMessaging val)
      {
      if (instance.pcStateManager == null) {
          instance.reliableMessaging = val;
          return;
      }
      instance.pcStateManager.settingObjectField(instance, BusinessProtocol.pcInheritedFieldCount + 12, instance.reliableMessaging, val, 0);
      }

      private static final String pcGettype(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.type;
      int i = BusinessProtocol.pcInheritedFieldCount + 13;
      instance.pcStateManager.accessingField(i);
      return instance.type;
      }

      private static final void pcSettype(BusinessProtocol instance, String val)
      {
      if (instance.pcStateManager == null) {
          instance.type = val;
          return;
      }
      instance.pcStateManager.settingStringField(instance, BusinessProtocol.pcInheritedFieldCount + 13, instance.type, val, 0);
      }

      private static final String pcGetversion(BusinessProtocol instance)
      {
      if (instance.pcStateManager == null)
      return instance.version;
      int i = BusinessProtocol.pcInheritedFieldCount + 14;
      instance.pcStateManager.accessingField(i);
      return instance.version;
      }

      private static final void pcSetversion(BusinessProtocol instance, String val)
      {
      if (instance.pcStateManager == null) {
          instance.version = val;
          return;
      }
      instance.pcStateManager.settingStringField(instance, BusinessProtocol.pcInheritedFieldCount + 14, instance.version, val, 0);
      }

      public Boolean pcIsDetached()
      {
      // A managed object's answer comes from its state manager alone.
      if (this.pcStateManager != null) {
          if (this.pcStateManager.isDetached()) {
          return Boolean.TRUE;
          }
          return Boolean.FALSE;
      }
      // Without a manager, a stored detached state other than the DESERIALIZED marker counts as
      // detached.
      if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
          return Boolean.TRUE;
          }
      // A nonzero version or an initialized version field also counts as detached, since such an
      // object has been loaded before.
      if (this.jpaVersion != 0)
      return Boolean.TRUE;
      if (this.pcVersionInit)
      return Boolean.TRUE;
      // Null means "cannot tell". For example, a new object with version 0 and no detached state
      // lands here.
      return null;
      }

      public Object pcGetDetachedState()
      {
      return this.pcDetachedState;
      }

      public void pcSetDetachedState(Object state)
      {
      this.pcDetachedState = state;
      }

      // Transient, so it is carried through serialization only by writeExternal writing it
      // explicitly.
      private transient Object pcDetachedState;

      public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException
      {
      // Must read in exactly the order writeExternal writes: unmanaged data, detached state, state
      // manager, then the fifteen fields alphabetically. Any mismatch misassigns the values.
      pcReadUnmanaged(in);
      // Matches the detached state that writeExternal writes when no manager is present.
      pcSetDetachedState(in.readObject());
      // The state manager is restored before the fields so the proxy calls below can use it; the
      // stream holds null when none was written.
      pcReplaceStateManager((StateManager)in.readObject());
      this.className = ((String)in.readObject());
      this.enabled = in.readBoolean();
      this.exchangePoint = ((ExchangePoint)in.readObject());
      this.id = ((String)in.readObject());
      this.integration = in.readBoolean();
      this.integrationDeliveries = ((List)in.readObject());
      // The deserialized delivery list, index 5, is handed back for proxying so later changes are
      // tracked; the metadata set at index 9 gets the same treatment below.
      if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(BusinessProtocol.pcInheritedFieldCount + 5);
      this.jpaId = in.readLong();
      this.jpaVersion = in.readInt();
      this.messageSecurity = ((MessageSecurity)in.readObject());
      this.metadataNames = ((Set)in.readObject());
      if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(BusinessProtocol.pcInheritedFieldCount + 9);
      this.name = ((String)in.readObject());
      this.party = ((Party)in.readObject());
      this.reliableMessaging = ((ReliableMessaging)in.readObject());
      this.type = ((String)in.readObject());
      this.version = ((String)in.readObject());
      }

      // Empty hook; overriding it here and in pcWriteUnmanaged must keep the two symmetric.
      protected void pcReadUnmanaged(ObjectInput in)
      throws IOException, ClassNotFoundException
      {
      }

      public void writeExternal(ObjectOutput out)
      throws IOException
      {
      // The unmanaged part comes first, matching the first step of readExternal.
      pcWriteUnmanaged(out);
      if (this.pcStateManager != null) {
      // When the state manager writes the detached form itself, the method stops here, and the
      // fields below are not written.
      if (this.pcStateManager.writeDetached(out)) return;
      } else {
      // Without a manager, the detached state and a null placeholder are written so that
      // readExternal's two readObject calls stay aligned.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
      }
      // Fields follow in the same alphabetical order that readExternal reads them.
      out.writeObject(this.className);
      out.writeBoolean(this.enabled);
      out.writeObject(this.exchangePoint);
      out.writeObject(this.id);
      out.writeBoolean(this.integration);
      out.writeObject(this.integrationDeliveries);
      out.writeLong(this.jpaId);
      out.writeInt(this.jpaVersion);
      out.writeObject(this.messageSecurity);
      out.writeObject(this.metadataNames);
      out.writeObject(this.name);
      out.writeObject(this.party);
      out.writeObject(this.reliableMessaging);
      out.writeObject(this.type);
      out.writeObject(this.version);
      }

      // Empty hook matching pcReadUnmanaged.
      protected void pcWriteUnmanaged(ObjectOutput out)
      throws IOException
      {
      }
}
