/*
 * Serves as the persistent base entity for transport subsystem configuration: a string GUID, a
 * name, a cluster host binding, DMZ forwarding settings and the subclass-specific ports, plus
 * queries over the exchange points that use it and over the ports of all stored settings. Setters
 * add entries to a transient change list. preStore and preRemove turn that list into a post-commit
 * action, which publishes an administration event after commit and, for stores, notifies exchange
 * point listeners. The eight persistent fields are read and written through static pc accessors.
 * These act on the field directly when no OpenJPA StateManager is attached and report to it
 * otherwise, using field indices 0 to 7 that the replace, provide, copy, registration and
 * serialization methods all share.
 */
package com.elronor.collaboration.transport.subsystem;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.dmznode.ForwardingTarget;
import com.dalrolia.dmznode.PartialForwardingRule;
import com.dalrolia.transport.TransportConstants;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointListenerRegistry;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.util.GINetUtil;
import com.elronor.util.GUIDGenerator;
import com.fortify.annotations.FortifyNotPrivate;

import java.io.Externalizable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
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
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Holds subsystem settings
 * 
 */
@Entity
@Table(name = "SubsystemSettings")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy(value = "class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class SubsystemSettings extends AbstractPersistableObject
		implements Copyable, Refreshable, ForwardingTarget, TransportConstants, PersistenceCapable, Externalizable {

	// Used in this class just for the debug line in deleteIfNotGlobal.
	private static final Logger logger = Logger.getLogger(SubsystemSettings.class);

	// Attribute names passed to LegacyQuery.appendEQ by getInstance and isNameUnique; they must
	// match the persistent field names id and name.
	public static final String ID_ATTR = "id";
	public static final String NAME_ATTR = "name";

	// Numeric database key; it is the value wrapped in the LongId object id by
	// pcNewObjectIdInstance() and restored by pcCopyKeyFieldsFromObjectId, and is separate from
	// the string id used for lookups and equality.
	@Id
	@GeneratedValue
	@Column(name = "OID")
	public long jpaId;

	// Optimistic-lock version; besides the database, pcIsDetached treats a non-zero value on an
	// unmanaged instance as proof that it was once persisted.
	@Version
	@Column(name = "JdoVersion")
	public int jpaVersion;

	// GUID string assigned by validateID on the first getId call or at preStore; it serves as the
	// forwarding target id and takes part in equals and hashCode.
	@Column(name = "ID")
	public String id;

	// Compared by isNameUnique; setName records a change entry for it.
	@FortifyNotPrivate
	@Column(name = "Name")
	public String name;

	// Unlike name, changing this through its setter adds no entry to the change list.
	@Column(name = "BoundToClusterHostname")
	public String boundToClusterHostname;

	// Mapped to the DMZ forwarding flag of ForwardingTarget; its setter records the new value as
	// "true" or "false".
	@Column(name = "ForwardingEnabled")
	public boolean forwardingEnabled;

	// Rules keep their owner through the ServerOID column on the rule side; persist and remove
	// cascade to them, and ElementDependent makes OpenJPA delete a rule once it leaves this list.
	@JoinColumn(name = "ServerOID", nullable = false)
	@OneToMany(cascade = {
			CascadeType.PERSIST,
			CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@ElementDependent(value = true)
	public List<PartialForwardingRule> forwardingRules;

	// Only persist cascades here, so removing these settings leaves the zone row in place.
	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "DmzZoneOID")
	public DmzZone dmzZone;

	// In memory
	transient private ExtendedEventContent changes;

	// Reads through the state-manager accessor rather than the field so a managed instance reports
	// the loaded value.
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	// Matches on the string id column, not on jpaId, through the current entity manager of
	// PersistenceUtil, and returns whatever findFirst yields.
	public static SubsystemSettings getInstance(SubsystemSettingsId id) {
		LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
				SubsystemSettings.class);
		query.appendEQ(ID_ATTR, id.toString());
		return (SubsystemSettings) query.findFirst();
	}

	// Calling this on a new object fixes its GUID before it is stored, so the returned id stays
	// valid after persisting.
	public SubsystemSettingsId getId() {
		validateID();
		return new SubsystemSettingsId(pcGetid(this));
	}

	public String getName() {
		return pcGetname(this);
	}

	// The change entry uses the label "SetName" with the new value; a null name is recorded as
	// "null" through String.valueOf.
	public void setName(String name) {
		pcSetname(this, name);
		addChange("SetName", name);
	}

	// Returns the stored binding with no default; toString prints it as is.
	public String getBoundToClusterHostname() {
		return pcGetboundToClusterHostname(this);
	}

	// Stores the value through the accessor but adds nothing to the change list.
	public void setBoundToClusterHostname(String boundToClusterHostname) {
		pcSetboundToClusterHostname(this, boundToClusterHostname);
	}

	/**
	 * Return the node type of this subsystem.
	 * 
	 */
	@Override
	public String getNodeType() {
		// Fixed value for every subsystem; subclasses inherit it unless they override it.
		return "TE";
	}

	/**
	 * Get the name of this transport subsystem
	 */
	public abstract String getSubsystemType();

	/**
	 * Some transport subsystem settings may be partially created (e.g., to be
	 * configured later) while others may be complete when they are created. By
	 * default, these settings will be in their complete state.
	 * Subclasses that support incomplete settings should override this method
	 * with the appropriate logic.
	 * 
	 */
	public boolean isComplete() {
		return true;
	}

	/**
	 * Get the association between transport subsystem settings and exchange
	 * points is a one-to-many relationship; a change to a single
	 * {@code SubsystemSettings} instance could affect multiple
	 * {@code ExchangePoint} instances, so be careful...
	 * 
	 */
	public Collection<SubsystemExchangePoint> getAssociatedExchangePoints() {
		// Uses this instance's entity manager and matches exchange points whose subsystemSettings
		// relation is this object, so the object must be known to that manager for the match to
		// work.
		LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), SubsystemExchangePoint.class);
		query.appendEQ("subsystemSettings", this);
		return (Collection<SubsystemExchangePoint>) query.execute();
	}

	/**
	 * Check whether this transport subsystem is being referenced by any
	 * exchange points.
	 * 
	 */
	public boolean isUsed() {
		// Runs the exchange point query on each call; no result is cached.
		return !getAssociatedExchangePoints().isEmpty();
	}

	/**
	 * Check whether this transport subsystem is being referenced by any
	 * trading exchange points.
	 * 
	 */
	public boolean isUsedByTrading() {
		// Exchange points that are not integration points count as trading, so settings used by
		// both kinds make this and isUsedByIntegration both return true.
		for (SubsystemExchangePoint pt : getAssociatedExchangePoints()) {
			if (!pt.isIntegration()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check whether this transport subsystem is being referenced by any
	 * integration exchange points.
	 * 
	 */
	public boolean isUsedByIntegration() {
		for (SubsystemExchangePoint pt : getAssociatedExchangePoints()) {
			if (pt.isIntegration()) {
				return true;
			}
		}
		return false;
	}

	// The check covers every stored settings row, this one included, so an existing instance
	// tested against its own name returns false.
	public static boolean isNameUnique(String subsystemName) {
		LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
				SubsystemSettings.class);
		query.appendEQ(NAME_ATTR, subsystemName);
		return query.findFirst() == null;
	}

	/**
	 * Check whether the {@code SubsystemSettings} instance represents the
	 * global transport subsystem, which can be used by any exchange points.
	 * 
	 */
	public boolean isGlobal() {
		return false;
	}

	/**
	 * Return the {@code Party} instance that owns these transport subsystem
	 * settings, as found by {@link #getOwningPartyForOwnableServers()}. For
	 * global transport subsystem settings, {@code null} is returned.
	 * 
	 */
	public Party getOwningParty() {
		return getOwningPartyForOwnableServers();
	}

	/**
	 * Get the owning party for a subsystem settings instance that does not
	 * cover multiple parties, taken from the first associated exchange point.
	 * A global transport subsystem settings instance has no owning party.
	 * 
	 */
	protected Party getOwningPartyForOwnableServers() {
		// Global settings stop here before any query, since they are shared and belong to no
		// single party.
		if (isGlobal()) {
			return null;
		}

		Collection<SubsystemExchangePoint> nop = getAssociatedExchangePoints();
		Iterator<SubsystemExchangePoint> iterator = nop.iterator();
		// The query adds no ordering, so with several exchange points the party comes from
		// whichever one the result lists first; with none the result is null.
		if (iterator.hasNext()) {
			SubsystemExchangePoint pt = iterator.next();
			return pt.getOwningParty();
		}
		return null;
	}

	@Override
	public boolean isForwardingEnabled() {
		return pcGetforwardingEnabled(this);
	}

	@Override
	public void setForwardingEnabled(boolean forwardingEnabled) {
		pcSetforwardingEnabled(this, forwardingEnabled);
		// Boxing goes to the Object overload of addChange, so the entry reads "true" or "false".
		addChange("setForwardingEnabled", Boolean.valueOf(forwardingEnabled));
	}

	/**
	 * Gets whether or not ssl disassembly will be performed.
	 * 
	 */
	@Override
	public boolean isSecurityTerminationEnabled() {
		// Constant answer paired with a setter that throws, so a subclass must override both to
		// support SSL termination.
		return false;
	}

	/**
	 * Updates whether DMZ terminates SSL.
	 * 
	 */
	@Override
	public void setSecurityTerminationEnabled(boolean isSecurityTerminationEnabled) {
		// Always throws, whatever the argument.
		throw new UnsupportedOperationException("DMZ security termination");
	}

	/**
	 * Gets whether or not IP address validation will be used.
	 * 
	 */
	@Override
	public boolean isIpAddressCheckEnabled() {
		// Constant answer paired with a throwing setter, like the SSL termination pair.
		return false;
	}

	/**
	 * Updates whether DMZ validates the source IP address.
	 * 
	 */
	@Override
	public void setIpAddressCheckEnabled(boolean isIpAddressCheckEnabled) {
		throw new UnsupportedOperationException("DMZ IP address checking not supported");
	}

	/**
	 * Gets the setting for matching the IP address of the request to the
	 * partner profile associated with the request.
	 * 
	 */
	@Override
	public boolean isIpAddressPartnerMatchEnabled() {
		// Constant answer paired with a throwing setter, like the other DMZ checks.
		return false;
	}

	/**
	 * Updates the setting for whether to match the IP address of the request
	 * to the partner profile associated with the request.
	 * 
	 */
	@Override
	public void setIpAddressPartnerMatchEnabled(boolean isIpAddressPartnerMatchEnabled) {
		throw new UnsupportedOperationException("DMZ partner IP address matching not supported");
	}

	/**
	 * Gets a sorted copy of the rules.
	 * 
	 */
	@Override
	public List<PartialForwardingRule> getSortedForwardingRules() {
		// A missing rule list yields a fresh empty list, so callers can iterate without a null
		// check.
		if (pcGetforwardingRules(this) == null) {
			return new ArrayList<PartialForwardingRule>();
		}
		// Sorting a copy keeps the persistent list in its stored order and avoids marking it
		// dirty; the order comes from the rules' own compareTo.
		List<PartialForwardingRule> sortedForwardingRules = new ArrayList<PartialForwardingRule>(pcGetforwardingRules(this));
		Collections.sort(sortedForwardingRules);
		return sortedForwardingRules;
	}

	@Override
	public void setForwardingRules(List<PartialForwardingRule> forwardingRules) {
		// Callers must pass a non-null list, because its size is read for the change entry; a list
		// of 3 rules is recorded as "3" through the int overload of addChange.
		pcSetforwardingRules(this, forwardingRules);
		addChange("setForwardingRules", forwardingRules.size());
	}

	/**
	 * Gets the DMZ zone to which this {@code SubsystemSettings} instance is
	 * bound.
	 * 
	 */
	@Override
	public DmzZone getDmzZone() {
		return pcGetdmzZone(this);
	}

	@Override
	public void setDmzZone(DmzZone dmzZone) {
		// A change entry is made only when the new zone and its name are both non-null, so
		// clearing the zone records nothing.
		pcSetdmzZone(this, dmzZone);
		if (dmzZone != null && dmzZone.getName() != null) {
			addChange("setDmzZone", dmzZone.getName());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUniqueForwardingTargetId() {
		// Returns the raw field, so it is null until getId or preStore has assigned a GUID.
		return pcGetid(this);
	}

	/**
	 * Gets the local bind address, or 0.0.0.0 if none is set, and the local
	 * port as {@code host:port}.
	 * 
	 */
	public String getLocalHostAndPort() {
		StringBuilder sb = new StringBuilder();
		InetAddress subsystemInetAddress = GINetUtil.getInstance().getBindAddress();
		sb.append(subsystemInetAddress == null ? "0.0.0.0" : subsystemInetAddress.getHostAddress());
		sb.append(":");
		sb.append(getLocalPort());
		return sb.toString();
	}

	/**
	 * Checks if the port number passed is already in use by some subsystem.
	 * 
	 */
	public static boolean isPortInUse(int port) {
		// Loads every settings row on each call; the int is boxed so contains compares Integer
		// values.
		return getAllUsedLocalPorts().contains(port);
	}

	/**
	 * Gets the ports that a SS instance uses.
	 *
	 */
	abstract public List<Integer> getSubsystemPorts();

	/**
	 * Gets a list of all the local ports that are used by the SSs.
	 * 
	 */
	public static List<Integer> getAllUsedLocalPorts() {
		// Duplicate ports from different settings are kept; ports {443} and {80, 443} give [80,
		// 443, 443] after the ascending sort.
		LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
				SubsystemSettings.class);
		List<SubsystemSettings> subsystemSettingsList = (List<SubsystemSettings>) query.execute();
		List<Integer> ports = new ArrayList<Integer>();
		for (Iterator<SubsystemSettings> subsystemIterator = subsystemSettingsList.iterator(); subsystemIterator
				.hasNext();) {
			ports.addAll(subsystemIterator.next().getSubsystemPorts());
		}
		Collections.sort(ports);
		return ports;
	}

	public List<Integer> getAllUsedLocalPortsExcludingSelf() {
		// Works on the fresh list from getAllUsedLocalPorts, so removing entries does not affect
		// any other caller.
		List<Integer> ports = getAllUsedLocalPorts();
		List<Integer> selfPortList = this.getSubsystemPorts();
		for (Iterator<Integer> selfPort = selfPortList.iterator(); selfPort
				.hasNext();) {
			// next() returns an Integer, so this is List.remove(Object), which drops only the
			// first equal entry; all ports [80, 443, 443] minus own ports [443] leave [80, 443].
			ports.remove(selfPort.next());
		}
		return ports;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Any subclass instance may match, because subclass fields and the subsystem type are not
		// compared.
		if (!(o instanceof SubsystemSettings)) {
			return false;
		}
		SubsystemSettings that = (SubsystemSettings) o;
		// Compares id, name, bound host, forwarding flag and rules, each null-safe; dmzZone, jpaId
		// and jpaVersion are not compared.
		if (pcGetid(this) != null ? !pcGetid(this).equals(pcGetid(that)) : pcGetid(that) != null) {
			return false;
		}
		if (pcGetname(this) != null ? !pcGetname(this).equals(pcGetname(that)) : pcGetname(that) != null) {
			return false;
		}
		if (pcGetboundToClusterHostname(this) != null ? !pcGetboundToClusterHostname(this).equals(pcGetboundToClusterHostname(that))
				: pcGetboundToClusterHostname(that) != null) {
			return false;
		}
		if (pcGetforwardingEnabled(this) != pcGetforwardingEnabled(that)) {
			return false;
		}
		if (pcGetforwardingRules(this) != null ? !pcGetforwardingRules(this).equals(pcGetforwardingRules(that)) : pcGetforwardingRules(that) != null) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same five fields as equals with the 17/31 scheme, so objects that are equal
		// get equal hash codes.
		int result = 17;
		result = 31 * result + (pcGetid(this) != null ? pcGetid(this).hashCode() : 0);
		result = 31 * result + (pcGetname(this) != null ? pcGetname(this).hashCode() : 0);
		result = 31 * result + (pcGetboundToClusterHostname(this) != null ? pcGetboundToClusterHostname(this).hashCode() : 0);
		result = 31 * result + (pcGetforwardingEnabled(this) ? 1 : 0);
		result = 31 * result + (pcGetforwardingRules(this) != null ? pcGetforwardingRules(this).hashCode() : 0);
		return result;
	}

	@Override
	public void copyInto(Object destination) {
		// A null destination is ignored; a destination that is not SubsystemSettings fails the
		// cast with ClassCastException.
		if (destination == null) {
			return;
		}
		SubsystemSettings theCopy = (SubsystemSettings) destination;
		// The GUID is copied too, so the copy refers to the same logical settings; dmzZone, jpaId
		// and jpaVersion are left as they were in the destination.
		pcSetid(theCopy, pcGetid(this));
		pcSetname(theCopy, pcGetname(this));
		pcSetboundToClusterHostname(theCopy, pcGetboundToClusterHostname(this));
		pcSetforwardingEnabled(theCopy, pcGetforwardingEnabled(this));
		// Each rule is copied with the PartialForwardingRule copy constructor into a new list, so
		// later edits to the copy's rules don't reach this object; when this object has no list,
		// the destination keeps its own.
		if (pcGetforwardingRules(this) != null) {
			pcSetforwardingRules(theCopy, new ArrayList<PartialForwardingRule>(pcGetforwardingRules(this).size()));
			for (PartialForwardingRule rule : (List<PartialForwardingRule>) pcGetforwardingRules(this)) {
				pcGetforwardingRules(theCopy).add(new PartialForwardingRule(rule));
			}
		}
	}

	@Override
	public void refreshDeep() {
		// Refreshes this object first, then each rule, because refreshing the owner is not relied
		// on to reload the rules' own state.
		refresh();

		if (pcGetforwardingRules(this) != null) {
			for (PartialForwardingRule rule : (List<PartialForwardingRule>) pcGetforwardingRules(this)) {
				rule.refresh();
			}
		}
	}

	@Override
	public String toString() {
		// Calls getLocalHostAndPort, so building the text reads the global bind address and the
		// subclass port.
		StringBuilder sb = new StringBuilder(getSubsystemType() + " subsystem settings; ");
		sb.append("name=");
		sb.append(getName());
		sb.append(", host:port=" + getLocalHostAndPort());
		sb.append(", bound to host=" + getBoundToClusterHostname());
		return sb.toString();
	}

	// Called by getExtendedEventContent once the changes have been taken for an event.
	public void resetChanges() {
		changes = null;
	}

	public ExtendedEventContent getChanges() {
		return changes;
	}

	// The "Changes" container is made on the first change, so getChanges returns null while
	// nothing has been recorded.
	protected void addChange(ExtendedEventContent change) {
		if (changes == null) {
			changes = new ExtendedEventContent("Changes");
		}
		changes.add(change);
	}

	protected void addChange(String description, Object value) {
		addChange(new ExtendedEventContent(description, String.valueOf(value)));
	}

	// Turns the int into a string and passes it to the Object overload, which produces the same
	// text, for example 3 becomes "3".
	protected void addChange(String description, int value) {
		addChange(description, String.valueOf(value));
	}

	// Records an entry with an empty value for changes that carry no data.
	protected void addChange(String description) {
		addChange(description, "");
	}

	// Labels the event with id, name and subsystem type, attaches the pending changes and then
	// clears them, so each batch of changes goes into one event.
	protected ExtendedEventContent getExtendedEventContent() {
		ExtendedEventContent eec = new ExtendedEventContent("Info")
				.add("Subsystem", "id=" + pcGetid(this) + ", name=" + pcGetname(this) + ", type=" + getSubsystemType())
				.add(getChanges());
		resetChanges();
		return eec;
	}

	// Only a missing id is replaced; an existing GUID is never overwritten.
	private void validateID() {
		if (pcGetid(this) == null) {
			pcSetid(this, GUIDGenerator.getInstance().getGUID());
		}
	}

	@Override
	protected void preStore() {
		// The GUID must exist before the store so the row is written with it and the event text
		// built below carries it.
		validateID();

		EventType eventType = null;

		// A row not yet persistent is reported as Added, one already persistent as Updated.
		if (PersistenceUtil.isPersistent(this)) {
			eventType = EventType.Administration_Configuration_Subsystem_Updated;
		} else {
			eventType = EventType.Administration_Configuration_Subsystem_Added;
		}

		// Constructing PostStore takes and clears the pending changes now, so changes made after
		// this point go into a later event.
		PersistenceUtil.registerTransactionAction(getEntityManager(), new PostStore(eventType));
	}

	@Override
	protected void preRemove() {
		// Captures the pending changes at removal time through the PostDelete constructor, in the
		// same way as preStore.
		EventType eventType = EventType.Administration_Configuration_Subsystem_Removed;

		PersistenceUtil.registerTransactionAction(getEntityManager(), new PostDelete(eventType));
	}

	/**
	 * Delete this object if it is not the global transport settings instance,
	 * which is shared by multiple {@code ExchangePoint} instances. If this is
	 * the global instance, do nothing.
	 * 
	 */
	protected void deleteIfNotGlobal() {
		// Global settings are shared by many exchange points, so removing them through this path
		// is skipped without notice.
		if (this.isGlobal()) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting subsystem: " + pcGetname(this));
		}
		this.remove();
	}

	/**
	 * PostTransactionAction for subsystem settings.
	 */
	private abstract class PostCommit implements PostTransactionAction {
		/**
		 * Event type and content are fixed when the action is registered, before commit.
		 */
		private EventType eventType;
		private ExtendedEventContent extendedEventContent;

		/**
		 * getExtendedEventContent resets the owner's change list, so building the action consumes
		 * the changes.
		 */
		public PostCommit(EventType eventType) {
			this.eventType = eventType;
			this.extendedEventContent = getExtendedEventContent();
		}

		@Override
		public void postCommit() {
			// Runs after commit, so a store queries the exchange points again from the committed
			// state; a removed instance can't be a query parameter. Listeners are told before the
			// event is published.
			notifyExchangePointListeners();

			// Event service
			Event.publish(eventType, extendedEventContent);
		}

		/**
		 * A rollback publishes nothing and notifies no one; the changes taken at construction are
		 * dropped with this action.
		 */
		@Override
		public void postRollback() {
		}

		/**
		 * Notify any {@link ExchangePointListener}s that this SubsystemSettings object
		 * was saved or deleted.
		 * 
		 */
		protected abstract void notifyExchangePointListeners();
	}

	private class PostStore extends PostCommit {
		public PostStore(EventType eventType) {
			super(eventType);
		}

		@Override
		protected void notifyExchangePointListeners() {
			// Runs the associated exchange point query after commit and reports each point by its
			// identity to the listener registry.
			for (ExchangePoint ePoint : getAssociatedExchangePoints()) {
				ExchangePointListenerRegistry.getInstance().broadcastNotifyExchangePointSaved(ePoint.getIdentity());
			}
		}
	}

	private class PostDelete extends PostCommit {
		public PostDelete(EventType eventType) {
			super(eventType);
		}

		/**
		 * A deleted object is not queried, so removal sends no listener calls and only the event
		 * is published.
		 */
		@Override
		protected void notifyExchangePointListeners() {
		}
	}
	public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    // Turns the checked ClassNotFoundException into NoClassDefFoundError, so the static class
    // lookups below need no handler.
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
    // Resets all eight persistent fields to Java defaults; the transient change list and detached
    // state are left alone.
    protected void pcClearFields()
    {
        boundToClusterHostname = null;
        dmzZone = null;
        forwardingEnabled = false;
        forwardingRules = null;
        id = null;
        jpaId = 0L;
        jpaVersion = 0;
        name = null;
    }
    // The class is abstract, so OpenJPA cannot build instances of it here; concrete subclasses
    // have to supply instances.
    public PersistenceCapable pcNewInstance(StateManager sm, java.lang.Object objectId, boolean clearFields)
    {
        throw new UserException();
    }
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clearFields)
    {
        throw new UserException();
    }
    // Matches the eight entries of pcFieldNames and the cases 0 to 7 in the switch methods below.
    protected static int pcGetManagedFieldCount()
    {
        return 8;
    }
    // Loads the StateManager's value into one field; with pcInheritedFieldCount at 0 the index is
    // the position in pcFieldNames, so index 6 sets jpaVersion.
    public void pcReplaceField(int index)
    {
        int relativeIndex = index - pcInheritedFieldCount;
        // Negative relative indices and indices past 7 are rejected with IllegalArgumentException.
        if(relativeIndex < 0)
        {
            throw new IllegalArgumentException();
        }
        switch(relativeIndex)
        {
        case 0:
            boundToClusterHostname = pcStateManager.replaceStringField(this, index);
            return;

        case 1:
            dmzZone = (DmzZone)pcStateManager.replaceObjectField(this, index);
            return;

        case 2:
            forwardingEnabled = pcStateManager.replaceBooleanField(this, index);
            return;

        case 3:
            forwardingRules = (List)pcStateManager.replaceObjectField(this, index);
            return;

        case 4:
            id = pcStateManager.replaceStringField(this, index);
            return;

        case 5:
            jpaId = pcStateManager.replaceLongField(this, index);
            return;

        case 6:
            jpaVersion = pcStateManager.replaceIntField(this, index);
            // Marks the version as set so pcIsDetached can tell a loaded version of 0 from one
            // never set.
            pcVersionInit = true;
            return;

        case 7:
            name = pcStateManager.replaceStringField(this, index);
            return;
        }
        throw new IllegalArgumentException();
    }
    // Applies pcReplaceField to each index in array order; one bad index throws and stops the
    // loop.
    public void pcReplaceFields(int fieldIndices[])
    {
        for(int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);

    }
    // The reverse of pcReplaceField: hands the field's current value to the StateManager under the
    // same index scheme.
    public void pcProvideField(int index)
    {
        int relativeIndex = index - pcInheritedFieldCount;
        if(relativeIndex < 0)
        {
            throw new IllegalArgumentException();
        }
        switch(relativeIndex)
        {
        case 0:
            pcStateManager.providedStringField(this, index, boundToClusterHostname);
            return;

        case 1:
            pcStateManager.providedObjectField(this, index, dmzZone);
            return;

        case 2:
            pcStateManager.providedBooleanField(this, index, forwardingEnabled);
            return;

        case 3:
            pcStateManager.providedObjectField(this, index, forwardingRules);
            return;

        case 4:
            pcStateManager.providedStringField(this, index, id);
            return;

        case 5:
            pcStateManager.providedLongField(this, index, jpaId);
            return;

        case 6:
            pcStateManager.providedIntField(this, index, jpaVersion);
            return;

        case 7:
            pcStateManager.providedStringField(this, index, name);
            return;
        }
        throw new IllegalArgumentException();
    }
    public void pcProvideFields(int fieldIndices[])
    {
        for(int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);

    }
    // Copies the raw field from another instance without involving the StateManager, so the rules
    // list and zone are shared, not duplicated.
    protected void pcCopyField(SubsystemSettings source, int index)
    {
        int relativeIndex = index - pcInheritedFieldCount;
        if(relativeIndex < 0)
        {
            throw new IllegalArgumentException();
        }
        switch(relativeIndex)
        {
        case 0:
            boundToClusterHostname = source.boundToClusterHostname;
            return;

        case 1:
            dmzZone = source.dmzZone;
            return;

        case 2:
            forwardingEnabled = source.forwardingEnabled;
            return;

        case 3:
            forwardingRules = source.forwardingRules;
            return;

        case 4:
            id = source.id;
            return;

        case 5:
            jpaId = source.jpaId;
            return;

        case 6:
            jpaVersion = source.jpaVersion;
            return;

        case 7:
            name = source.name;
            return;
        }
        throw new IllegalArgumentException();
    }
    public void pcCopyFields(java.lang.Object other, int fieldIndices[])
    {
        SubsystemSettings subsystemsettings = (SubsystemSettings)other;
        // Both instances must have the same StateManager, and it must be non-null, before any
        // field is copied.
        if(subsystemsettings.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        } else
        {
            if(pcStateManager == null)
                throw new IllegalStateException();
            for(int i = 0; i < fieldIndices.length; i++)
                pcCopyField(subsystemsettings, fieldIndices[i]);

            return;
        }
    }
    // This and the status queries below return null or false on an unmanaged instance instead of
    // failing.
    public java.lang.Object pcGetGenericContext()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.getGenericContext();
    }
    @Override
    public java.lang.Object pcFetchObjectId()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.fetchObjectId();
    }
    @Override
    public boolean pcIsDeleted()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isDeleted();
    }
    // dirtyCheck runs before the dirty flag is read so changes not reported through a setter are
    // still detected.
    public boolean pcIsDirty()
    {
        if(pcStateManager == null)
            return false;
        StateManager statemanager = pcStateManager;
        RedefinitionHelper.dirtyCheck(statemanager);
        return statemanager.isDirty();
    }
    public boolean pcIsNew()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isNew();
    }
    public boolean pcIsPersistent()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isPersistent();
    }
    public boolean pcIsTransactional()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isTransactional();
    }
    public boolean pcSerializing()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.serializing();
    }
    public void pcDirty(String fieldName)
    {
        if(pcStateManager == null)
            return;
        else
            pcStateManager.dirty(fieldName);
    }
    @Override
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }
    // An unmanaged instance reports its own version field, boxed; a managed one asks the
    // StateManager.
    public java.lang.Object pcGetVersion()
    {
        if(pcStateManager == null)
            return new Integer(jpaVersion);
        else
            return pcStateManager.getVersion();
    }
    // An existing StateManager decides the replacement through replaceStateManager; synchronized
    // keeps two threads from swapping it at once.
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException
    {
        if(pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }
    // Copying key fields into an object id is not supported and always throws InternalException;
    // only the LongId-to-field direction below is implemented.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, java.lang.Object objectId)
    {
        throw new InternalException();
    }
    public void pcCopyKeyFieldsToObjectId(java.lang.Object objectId)
    {
        throw new InternalException();
    }
    // Index 5 is jpaId, so the consumer receives the numeric key held in the LongId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, java.lang.Object objectId)
    {
        LongId longid = (LongId)objectId;
        consumer.storeLongField(5 + pcInheritedFieldCount, longid.getId());
    }
    // Sets jpaId directly from the LongId, without going through the StateManager.
    public void pcCopyKeyFieldsFromObjectId(java.lang.Object objectId)
    {
        LongId longid = (LongId)objectId;
        jpaId = longid.getId();
    }
    // Builds an object id for this class from a string key; the Class object is looked up once and
    // cached in a static field.
    public java.lang.Object pcNewObjectIdInstance(java.lang.Object key)
    {
        return new LongId(class$com$elronor$collaboration$transport$subsystem$SubsystemSettings != null ? class$com$elronor$collaboration$transport$subsystem$SubsystemSettings : (class$com$elronor$collaboration$transport$subsystem$SubsystemSettings = loadClass("com.elronor.collaboration.transport.subsystem.SubsystemSettings")), (String)key);
    }
    // Builds the object id from the current jpaId, so a new object reports 0 until the database
    // key is assigned.
    public java.lang.Object pcNewObjectIdInstance()
    {
        return new LongId(class$com$elronor$collaboration$transport$subsystem$SubsystemSettings != null ? class$com$elronor$collaboration$transport$subsystem$SubsystemSettings : (class$com$elronor$collaboration$transport$subsystem$SubsystemSettings = loadClass("com.elronor.collaboration.transport.subsystem.SubsystemSettings")), jpaId);
    }
    // Getter pattern for all eight fields: unmanaged instances read the field directly, while
    // managed ones call accessingField first so the StateManager can load lazy values such as
    // dmzZone and forwardingRules.
    private static final String pcGetboundToClusterHostname(SubsystemSettings instance)
    {
        if(instance.pcStateManager == null)
            return instance.boundToClusterHostname;
        int i = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(i);
        return instance.boundToClusterHostname;
    }
    // Setter pattern: unmanaged instances assign directly; managed ones pass old and new values to
    // the StateManager, which performs the assignment and tracks the change.
    private static final void pcSetboundToClusterHostname(SubsystemSettings instance, String boundToClusterHostname)
    {
        if(instance.pcStateManager == null)
            instance.boundToClusterHostname = boundToClusterHostname;
        else
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.boundToClusterHostname, boundToClusterHostname, 0);
    }
    private static final DmzZone pcGetdmzZone(SubsystemSettings instance)
    {
        if(instance.pcStateManager == null)
            return instance.dmzZone;
        int i = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.dmzZone;
    }
    private static final void pcSetdmzZone(SubsystemSettings instance, DmzZone dmzzone)
    {
        if(instance.pcStateManager == null)
            instance.dmzZone = dmzzone;
        else
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.dmzZone, dmzzone, 0);
    }
    private static final boolean pcGetforwardingEnabled(SubsystemSettings instance)
    {
        if(instance.pcStateManager == null)
            return instance.forwardingEnabled;
        int i = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(i);
        return instance.forwardingEnabled;
    }
    private static final void pcSetforwardingEnabled(SubsystemSettings instance, boolean forwardingEnabled)
    {
        if(instance.pcStateManager == null)
            instance.forwardingEnabled = forwardingEnabled;
        else
            instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 2, instance.forwardingEnabled, forwardingEnabled, 0);
    }
    // Returns the live persistent list, not a copy; getSortedForwardingRules copies it before
    // sorting.
    private static final List pcGetforwardingRules(SubsystemSettings instance)
    {
        if(instance.pcStateManager == null)
            return instance.forwardingRules;
        int i = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(i);
        return instance.forwardingRules;
    }
    private static final void pcSetforwardingRules(SubsystemSettings instance, List list)
    {
        if(instance.pcStateManager == null)
            instance.forwardingRules = list;
        else
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 3, instance.forwardingRules, list, 0);
    }
    private static final String pcGetid(SubsystemSettings instance)
    {
        if(instance.pcStateManager == null)
            return instance.id;
        int i = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(i);
        return instance.id;
    }
    private static final void pcSetid(SubsystemSettings instance, String id)
    {
        if(instance.pcStateManager == null)
            instance.id = id;
        else
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 4, instance.id, id, 0);
    }
    private static final long pcGetjpaId(SubsystemSettings instance)
    {
        if(instance.pcStateManager == null)
            return instance.jpaId;
        int i = pcInheritedFieldCount + 5;
        instance.pcStateManager.accessingField(i);
        return instance.jpaId;
    }
    private static final void pcSetjpaId(SubsystemSettings instance, long jpaId)
    {
        if(instance.pcStateManager == null)
            instance.jpaId = jpaId;
        else
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 5, instance.jpaId, jpaId, 0);
    }
    private static final int pcGetjpaVersion(SubsystemSettings instance)
    {
        if(instance.pcStateManager == null)
            return instance.jpaVersion;
        int i = pcInheritedFieldCount + 6;
        instance.pcStateManager.accessingField(i);
        return instance.jpaVersion;
    }
    // Unlike the other setters, an unmanaged write also sets pcVersionInit, matching
    // pcReplaceField's case 6.
    private static final void pcSetjpaVersion(SubsystemSettings instance, int jpaVersion)
    {
        if(instance.pcStateManager == null)
        {
            instance.jpaVersion = jpaVersion;
            instance.pcVersionInit = true;
        } else
        {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 6, instance.jpaVersion, jpaVersion, 0);
        }
    }
    private static final String pcGetname(SubsystemSettings instance)
    {
        if(instance.pcStateManager == null)
            return instance.name;
        int i = pcInheritedFieldCount + 7;
        instance.pcStateManager.accessingField(i);
        return instance.name;
    }
    private static final void pcSetname(SubsystemSettings instance, String name)
    {
        if(instance.pcStateManager == null)
            instance.name = name;
        else
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 7, instance.name, name, 0);
    }
    // A StateManager's answer wins; otherwise detached state that isn't the deserialized marker, a
    // non-zero version or an initialized version mean detached, and null is returned when none of
    // these apply.
    public java.lang.Boolean pcIsDetached()
    {
        if(pcStateManager != null)
        {
            if(pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if(jpaVersion != 0)
            return Boolean.TRUE;
        if(pcVersionInit)
            return Boolean.TRUE;
        else
            return null;
    }
    public java.lang.Object pcGetDetachedState()
    {
        return pcDetachedState;
    }
    public void pcSetDetachedState(java.lang.Object detachedState)
    {
        pcDetachedState = detachedState;
    }
    // Reads in the order writeExternal writes: unmanaged extras, detached state, StateManager,
    // then the eight fields in index order.
    @Override
    public void readExternal(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        boundToClusterHostname = (String)in.readObject();
        dmzZone = (DmzZone)in.readObject();
        forwardingEnabled = in.readBoolean();
        forwardingRules = (List)in.readObject();
        // After the rules list is read, the StateManager is told that field 3 holds a detached,
        // deserialized value.
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(3);
        id = (String)in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        name = (String)in.readObject();
    }
    protected void pcReadUnmanaged(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException
    {
    }
    @Override
    public void writeExternal(java.io.ObjectOutput out)
        throws java.io.IOException
    {
        pcWriteUnmanaged(out);
        // A StateManager may write the whole detached form itself and end here; without one, the
        // detached state and a null StateManager are written so readExternal finds those two
        // objects first.
        if(pcStateManager != null)
        {
            if(pcStateManager.writeDetached(out))
                return;
        } else
        {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Field order must stay identical to readExternal, or the fields would be read into the
        // wrong slots.
        out.writeObject(boundToClusterHostname);
        out.writeObject(dmzZone);
        out.writeBoolean(forwardingEnabled);
        out.writeObject(forwardingRules);
        out.writeObject(id);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(name);
    }
    protected void pcWriteUnmanaged(java.io.ObjectOutput out)
        throws java.io.IOException
    {
    }

    // Zero because no persistent superclass is registered (pcPCSuperclass is null), so absolute
    // and relative field indices are equal.
    private static int pcInheritedFieldCount = 0;
    // The position of each name is the field index used by every switch and accessor in this
    // class; reordering these breaks that mapping.
    private static String pcFieldNames[] = {
        "boundToClusterHostname", "dmzZone", "forwardingEnabled", "forwardingRules", "id", "jpaId", "jpaVersion", "name"
    };
    // Field types in the same order as pcFieldNames, with classes cached in the static class
    // fields below.
    private static Class pcFieldTypes[] = {
        SubsystemSettings.class$java$lang$String != null ? SubsystemSettings.class$java$lang$String : (SubsystemSettings.class$java$lang$String = loadClass("java.lang.String")), SubsystemSettings.class$com$dalrolia$dmznode$DmzZone != null ? SubsystemSettings.class$com$dalrolia$dmznode$DmzZone : (SubsystemSettings.class$com$dalrolia$dmznode$DmzZone = loadClass("com.dalrolia.dmznode.DmzZone")), Boolean.TYPE, SubsystemSettings.class$java$util$List != null ? SubsystemSettings.class$java$util$List : (SubsystemSettings.class$java$util$List = loadClass("java.util.List")), SubsystemSettings.class$java$lang$String != null ? SubsystemSettings.class$java$lang$String : (SubsystemSettings.class$java$lang$String = loadClass("java.lang.String")), Long.TYPE, Integer.TYPE, SubsystemSettings.class$java$lang$String != null ? SubsystemSettings.class$java$lang$String : (SubsystemSettings.class$java$lang$String = loadClass("java.lang.String"))
    };
    // Per-field flags in the same order as pcFieldNames, passed as given to PCRegistry.
    private static byte pcFieldFlags[] = {
        26, 21, 26, 5, 26, 26, 21, 26
    };
    private static Class pcPCSuperclass = null;
    // Set when a version value is assigned, so an unmanaged instance with version 0 can still
    // count as detached.
    protected transient boolean pcVersionInit;
    // Null while the instance is unmanaged; every pc accessor and status method checks it first.
    protected transient StateManager pcStateManager;
    // Cached Class objects filled on first use through loadClass.
    static Class class$java$lang$String;
    static Class class$com$dalrolia$dmznode$DmzZone;
    static Class class$java$util$List;
    static Class class$com$elronor$collaboration$transport$subsystem$SubsystemSettings;

    // Registers the field metadata with OpenJPA when the class loads, so the field indices are
    // known before any instance is managed.
    static 
    {
        PCRegistry.register(class$com$elronor$collaboration$transport$subsystem$SubsystemSettings != null ? class$com$elronor$collaboration$transport$subsystem$SubsystemSettings : (class$com$elronor$collaboration$transport$subsystem$SubsystemSettings = loadClass("com.elronor.collaboration.transport.subsystem.SubsystemSettings")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SubsystemSettings", null);
    }

	// Detached state handed to and read back from OpenJPA through pcSetDetachedState and
	// pcGetDetachedState, and written by writeExternal when no StateManager is attached.
	private transient Object pcDetachedState;
}
