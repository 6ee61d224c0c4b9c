/*
 * Stores the SMTP-specific server settings (backlog, domain, remote host and port) as a JPA entity
 * joined to the ServerSettings table, and finds or lazily creates the single global SMTP settings
 * row. The public getters and setters, copying, equals and hashCode go through private static pc
 * accessors. These touch the field directly when no OpenJPA StateManager is attached; otherwise
 * they notify the manager using the field's absolute index, which is the inherited field count
 * plus 0 to 3. The static initializer registers names, types and flags in that same order, and
 * pcReplaceField and pcProvideField switch on it. Externalization writes superclass fields and
 * then these four, and readExternal must consume them in that exact order.
 */
package com.elronor.collaboration.transport.smtp;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GINetUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.SortedSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This bean adds bean properties to the common {@link ServerSettings} attributes needed solely by an SMTP server implementation.
 */
@Entity
@Table(name = "SmtpServerSettings")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class SmtpServerSettings extends ServerSettings implements PersistenceCapable, Externalizable {

	/** The type of server related to this server settings. */
	public static final String SERVER_TYPE = "SMTP";

	/** SMTP global's name. */
	public static final String GLOBAL_SERVER_NAME = "Global smtp server";

	/** The default SMTP server listening port. */
	public static final int DEFAULT_PORT = 4025;

	/** Default value for the number of connections buffered while waiting for service. */
	public static final int DEFAULT_BACKLOG = 60;

	/**
	 * New instances start at DEFAULT_BACKLOG (60), but pcClearFields resets this to 0, so
	 * instances created with clear set begin at 0.
	 */
	@Column(name = "Backlog")
	private int backlog = DEFAULT_BACKLOG;

	/**
	 * A null value is kept as null here; getDomain substitutes the host's long network name on
	 * read, while equals and hashCode compare the raw null.
	 */
	@Column(name = "Domain")
	private String domain;

	/**
	 * For the global instance this is initialised to the local host's long network name, not to a
	 * remote address.
	 */
	@Column(name = "RemoteHost")
	private String remoteHost;

	@Column(name = "RemotePort")
	private int remotePort;

	protected transient boolean pcVersionInit;

	/**
	 * Lookup an ServerSettings instance on its id attribute.
	 *
	 * @param id
	 *            Id of an ServerSettings instance to return.
	 */
	public static SmtpServerSettings getInstance(ServerSettingsId id) {
		// Matches on the string form of the id, so the id argument must not be null; findFirst
		// yields the first match even if several rows share the id.
		LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), SmtpServerSettings.class);
		query.appendEQ("id", id.toString());
		return (SmtpServerSettings) query.findFirst();
	}

	/**
	 * Referencing the global instance with a parameterless method will guarantee that any caller using this method references the same global instance without possibly creating a new instance of a global SmtpServerSettings.
	 *
	 * @returns The only global SMTP SmtpServerSettings.
	 */
	public static SmtpServerSettings getGlobalInstance() {
		LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), SmtpServerSettings.class);
		query.appendEQ("name", GLOBAL_SERVER_NAME);
		// The lookup is by name alone, so any row named GLOBAL_SERVER_NAME is treated as the
		// global instance.
		SmtpServerSettings globalSettings = (SmtpServerSettings) query.findOnly();

		// If the global does not exist, initialize and save it with a port number and default attribute values.
		if (null == globalSettings) {
			// Creation only happens when no row matched; the new instance gets an automatically
			// assigned local port before it is named and saved.
			globalSettings = getInstance();
			globalSettings.autoAssignLocalPort();
			globalSettings.setName(GLOBAL_SERVER_NAME);
			// The remote side defaults to this host's network name and the default port 4025,
			// pointing the global server at the local machine.
			globalSettings.setRemoteHost(getDefaultDomain());
			globalSettings.setRemotePort(DEFAULT_PORT);
			// Persisting inside its own begin/commit means the caller must not already have a
			// transaction open on the current entity manager.
			PersistenceUtil.currentEntityManager().getTransaction().begin();
			PersistenceUtil.currentEntityManager().persist(globalSettings);
			PersistenceUtil.currentEntityManager().getTransaction().commit();
		}
		return globalSettings;
	}

	/**
	 * Creates a new, unsaved SmtpServerSettings instance.
	 *
	 * @return a new SmtpServerSettings.
	 */
	public static SmtpServerSettings getInstance() {
		return new SmtpServerSettings();
	}

	/**
	 * Used by the persistence layer to create instances.
	 */
	public SmtpServerSettings() {
		super();
	}

	/**
	 * @return boolean true if this instance represents the global SMTP SmtpServerSettings or is otherwise used by trading.
	 */
	@Override
	public boolean isUsedByTrading() {
		// The global SMTP settings always count as used by trading, whatever the superclass
		// decides.
		return isGlobal() || super.isUsedByTrading();
	}

	/**
	 * @return boolean true if this instance is not the global SMTP SmtpServerSettings and is otherwise used by integration.
	 */
	@Override
	public boolean isUsedByIntegration() {
		// The global SMTP settings never count as used by integration; other instances defer to
		// the superclass.
		return !isGlobal() && super.isUsedByIntegration();
	}

	@Override
	public Object copy() {
		// The copy starts unattached to any state manager, so copyInto's pc setters assign its
		// fields directly.
		Object theCopy = new SmtpServerSettings();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object destination) {
		// A null destination is silently ignored; a destination that is not an SmtpServerSettings
		// fails with ClassCastException at the cast below.
		if (destination == null) {
			return;
		}
		super.copyInto(destination);
		SmtpServerSettings theCopy = (SmtpServerSettings) destination;
		// Reading through pcGet notifies this instance's state manager so unloaded values are
		// fetched before copying; the raw stored domain is copied, not the substituted default.
		pcSetbacklog(theCopy, pcGetbacklog(this));
		pcSetdomain(theCopy, pcGetdomain(this));
		pcSetremoteHost(theCopy, pcGetremoteHost(this));
		pcSetremotePort(theCopy, pcGetremotePort(this));
	}

	/**
	 * Obtains the backlog.
	 *
	 * @return int the backlog.
	 */
	public int getBacklog() {
		return pcGetbacklog(this);
	}

	/**
	 * Sets the backlog.
	 *
	 * @param backlog The backlog to set.
	 */
	public void setBacklog(int backlog) {
		pcSetbacklog(this, backlog);
		// Each setter both updates the field through its pc accessor and records the change under
		// a fixed label with addChange.
		addChange("SetBacklog", backlog);
	}

	/**
	 * Sets the domain for the settings bean.
	 *
	 * @param domain the domain to set.
	 */
	@Override
	public void setDomain(String domain) {
		pcSetdomain(this, domain);
		addChange("SetDomain", domain);
	}

	@Override
	public String getDomain() {
		// Falls back to the host's network name only for reading; the stored field stays null, so
		// the fallback follows the host the code runs on.
		if (pcGetdomain(this) == null) {
			return getDefaultDomain();
		}
		return pcGetdomain(this);
	}

	/**
	 * Obtain the default domain from the GINetUtil class.
	 *
	 * @return String the domain of the current host.
	 */
	public static String getDefaultDomain() {
		// Resolved anew on each call through GINetUtil, not cached.
		return GINetUtil.getInstance().getLongNetworkName();
	}

	/**
	 * Obtains the remoteHost.
	 *
	 * @return String the remoteHost.
	 */
	public String getRemoteHost() {
		return pcGetremoteHost(this);
	}

	/**
	 * Sets the remoteHost.
	 *
	 * @param remoteHost The remoteHost to set.
	 */
	public void setRemoteHost(String remoteHost) {
		pcSetremoteHost(this, remoteHost);
		addChange("SetRemoteHost", remoteHost);
	}

	/**
	 * Obtains the remotePort.
	 *
	 * @return int the remotePort.
	 */
	@Override
	public int getRemotePort() {
		return pcGetremotePort(this);
	}

	/**
	 * Sets the remotePort.
	 *
	 * @param remotePort The remotePort to set.
	 */
	@Override
	public void setRemotePort(int remotePort) {
		pcSetremotePort(this, remotePort);
		addChange("SetRemotePort", remotePort);
	}

	@Override
	public String getServerType() {
		return SERVER_TYPE;
	}

	@Override
	protected String getGlobalName() {
		return GLOBAL_SERVER_NAME;
	}

	@Override
	public int getDefaultPort() {
		return DEFAULT_PORT;
	}

	@Override
	public Party getOwningParty() {
		return getOwningPartyForOwnableServers();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		// Uses the public getters, so a null domain prints as the default domain rather than as
		// null.
		sb.append(", remote host:port=").append(getRemoteHost()).append(":").append(getRemotePort());
		sb.append(", domain=").append(getDomain());
		sb.append(", backlog=").append(getBacklog());
		return sb.toString();
	}

	@Override
	public boolean isComplete() {
		return super.isComplete();
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// Rejects other ServerSettings subtypes before the superclass comparison runs.
		if (!(o instanceof SmtpServerSettings)) {
			return false;
		}

		if (!super.equals(o)) {
			return false;
		}

		SmtpServerSettings smtpServerSettings = (SmtpServerSettings) o;

		if (pcGetbacklog(this) != pcGetbacklog(smtpServerSettings)) {
			return false;
		}

		if (pcGetremotePort(this) != pcGetremotePort(smtpServerSettings)) {
			return false;
		}

		// Compares stored domains, so an instance with null and one with the explicit default
		// domain are unequal even though getDomain returns the same value for both.
		if (pcGetdomain(this) != null ? !pcGetdomain(this).equals(pcGetdomain(smtpServerSettings)) : pcGetdomain(smtpServerSettings) != null) {
			return false;
		}

		if (pcGetremoteHost(this) != null ? !pcGetremoteHost(this).equals(pcGetremoteHost(smtpServerSettings)) : pcGetremoteHost(smtpServerSettings) != null) {
			return false;
		}

		return true;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Mixes each field in with multiplier 29 in the same fields equals compares; for example,
		// a super hash of 1 and a backlog of 60 give 29 * 1 + 60 = 89 before domain is added.
		result = 29 * result + pcGetbacklog(this);
		result = 29 * result + (pcGetdomain(this) != null ? pcGetdomain(this).hashCode() : 0);
		result = 29 * result + (pcGetremoteHost(this) != null ? pcGetremoteHost(this).hashCode() : 0);
		result = 29 * result + pcGetremotePort(this);
		return result;
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	static Class forName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	@Override
	protected void pcClearFields() {
		super.pcClearFields();
		// Clears to Java defaults, not to DEFAULT_BACKLOG.
		backlog = 0;
		domain = null;
		remoteHost = null;
		remotePort = 0;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear) {
		SmtpServerSettings result = new SmtpServerSettings();
		// With clear false the new instance keeps its constructor defaults, such as a backlog of
		// 60.
		if (clear)
			result.pcClearFields();
		// Key fields are copied from the object id only after the manager is set, so the new
		// instance already belongs to it.
		result.pcStateManager = pcStateManager;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear) {
		SmtpServerSettings result = new SmtpServerSettings();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = pcStateManager;
		return result;
	}

	/**
	 * Offset where this class's fields begin in the combined index space; for example, if the
	 * superclass reports 15 managed fields, indexes 15 to 18 belong here.
	 */
	private static int pcInheritedFieldCount = ServerSettings.pcGetManagedFieldCount();
	/**
	 * Order fixes each field's local index: backlog 0, domain 1, remoteHost 2, remotePort 3,
	 * matching every switch and accessor offset below.
	 */
	private static String[] pcFieldNames = new String[] {"backlog", "domain", "remoteHost", "remotePort"};
	/**
	 * The ternaries fill the cached Class fields on first use, so String's class is looked up once
	 * and then reused for the second entry.
	 */
	private static Class[] pcFieldTypes = new Class[] {Integer.TYPE, SmtpServerSettings.stringClass != null ? SmtpServerSettings.stringClass : (SmtpServerSettings.stringClass = SmtpServerSettings.forName("java.lang.String")), SmtpServerSettings.stringClass != null ? SmtpServerSettings.stringClass : (SmtpServerSettings.stringClass = SmtpServerSettings.forName("java.lang.String")), Integer.TYPE};
	/**
	 * One flag byte per field, in pcFieldNames order.
	 */
	private static byte[] pcFieldFlags = new byte[] {26, 26, 26, 26};
	private static Class pcPCSuperclass = SmtpServerSettings.serverSettingsClass != null ? SmtpServerSettings.serverSettingsClass : (SmtpServerSettings.serverSettingsClass = SmtpServerSettings.forName("com.elronor.collaboration.transport.ServerSettings"));

	static {
		// Runs after the static arrays above because static initializers execute in textual order;
		// it also builds one instance with the constructor as the registered prototype.
		PCRegistry.register(SmtpServerSettings.smtpServerSettingsClass != null ? SmtpServerSettings.smtpServerSettingsClass : (SmtpServerSettings.smtpServerSettingsClass = SmtpServerSettings.forName("com.elronor.collaboration.transport.smtp.SmtpServerSettings")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SmtpServerSettings", new SmtpServerSettings());
	}

	protected static int pcGetManagedFieldCount() {
		// Adds this class's four fields to the superclass count, giving the offset any further
		// subclass would start from.
		return 4 + ServerSettings.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index) {
		// A negative local index means the field belongs to the superclass, which handles it.
		int i = index - SmtpServerSettings.pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}

		// Any local index past 3 is rejected with IllegalArgumentException.
		switch (i) {
		case 0:
			backlog = pcStateManager.replaceIntField(this, index);
			return;
		case 1:
			domain = pcStateManager.replaceStringField(this, index);
			return;
		case 2:
			remoteHost = pcStateManager.replaceStringField(this, index);
			return;
		case 3:
			remotePort = pcStateManager.replaceIntField(this, index);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcReplaceFields(int[] indices) {
		// Replaces fields one at a time in the order given; indexes may mix inherited and local
		// fields.
		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}
	}

	@Override
	public void pcProvideField(int index) {
		// Same offset split as pcReplaceField; here values flow from the fields out to the state
		// manager.
		int i = index - SmtpServerSettings.pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
		case 0:
			pcStateManager.providedIntField(this, index, backlog);
			return;
		case 1:
			pcStateManager.providedStringField(this, index, domain);
			return;
		case 2:
			pcStateManager.providedStringField(this, index, remoteHost);
			return;
		case 3:
			pcStateManager.providedIntField(this, index, remotePort);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}
	}

	/**
	 * Copies raw fields with no manager notification; pcCopyFields checks the preconditions first.
	 */
	protected void pcCopyField(SmtpServerSettings other, int index) {
		int i = index - SmtpServerSettings.pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(other, index);
			return;
		}
		switch (i) {
		case 0:
			backlog = other.backlog;
			return;
		case 1:
			domain = other.domain;
			return;
		case 2:
			remoteHost = other.remoteHost;
			return;
		case 3:
			remotePort = other.remotePort;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcCopyFields(Object obj, int[] indices) {
		SmtpServerSettings other = (SmtpServerSettings) obj;
		// Both instances must share the same state manager, and that manager must be non-null,
		// before any field is copied.
		if (other.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < indices.length; i++) {
			pcCopyField(other, indices[i]);
		}
	}

	private static final int pcGetbacklog(SmtpServerSettings o) {
		// Without a state manager the instance is plain, so the field is read as is.
		if (o.pcStateManager == null) {
			return o.backlog;
		}
		// Absolute index of backlog; the manager is told before the read so it can load the value
		// first.
		int index = SmtpServerSettings.pcInheritedFieldCount + 0;
		o.pcStateManager.accessingField(index);
		return o.backlog;
	}

	private static final void pcSetbacklog(SmtpServerSettings o, int backlog) {
		if (o.pcStateManager == null) {
			o.backlog = backlog;
			return;
		}
		// The field is not assigned here; the state manager receives the old and new values and
		// writes the field back itself.
		o.pcStateManager.settingIntField(o, SmtpServerSettings.pcInheritedFieldCount + 0, o.backlog, backlog, 0);
	}

	private static final String pcGetdomain(SmtpServerSettings o) {
		if (o.pcStateManager == null) {
			return o.domain;
		}
		int index = SmtpServerSettings.pcInheritedFieldCount + 1;
		o.pcStateManager.accessingField(index);
		return o.domain;
	}

	private static final void pcSetdomain(SmtpServerSettings o, String domain) {
		if (o.pcStateManager == null) {
			o.domain = domain;
			return;
		}
		o.pcStateManager.settingStringField(o, SmtpServerSettings.pcInheritedFieldCount + 1, o.domain, domain, 0);
	}

	private static final String pcGetremoteHost(SmtpServerSettings o) {
		if (o.pcStateManager == null) {
			return o.remoteHost;
		}
		int index = SmtpServerSettings.pcInheritedFieldCount + 2;
		o.pcStateManager.accessingField(index);
		return o.remoteHost;
	}

	private static final void pcSetremoteHost(SmtpServerSettings o, String remoteHost) {
		if (o.pcStateManager == null) {
			o.remoteHost = remoteHost;
			return;
		}
		o.pcStateManager.settingStringField(o, SmtpServerSettings.pcInheritedFieldCount + 2, o.remoteHost, remoteHost, 0);
	}

	private static final int pcGetremotePort(SmtpServerSettings o) {
		if (o.pcStateManager == null) {
			return o.remotePort;
		}
		int index = SmtpServerSettings.pcInheritedFieldCount + 3;
		o.pcStateManager.accessingField(index);
		return o.remotePort;
	}

	private static final void pcSetremotePort(SmtpServerSettings o, int remotePort) {
		if (o.pcStateManager == null) {
			o.remotePort = remotePort;
			return;
		}
		o.pcStateManager.settingIntField(o, SmtpServerSettings.pcInheritedFieldCount + 3, o.remotePort, remotePort, 0);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Order must mirror writeExternal exactly: unmanaged state, detached state, state manager,
		// then fields in the written sequence.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// Installs the deserialized manager, possibly null, before field values arrive, so the
		// proxy calls below see it.
		pcReplaceStateManager((StateManager) in.readObject());
		bindAddresses = (SortedSet) in.readObject();
		// After reading bindAddresses (index 0) and forwardingRules (index 4), an attached manager
		// is asked to handle those detached values.
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(0);
		credentials = (Credentials) in.readObject();
		dmzZone = (DmzZone) in.readObject();
		forwardingEnabled = in.readBoolean();
		forwardingRules = (List) in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(4);
		id = (String) in.readObject();
		isIpAddressCheckEnabled = in.readBoolean();
		isIpAddressPartnerMatchEnabled = in.readBoolean();
		isSecurityTerminationEnabled = in.readBoolean();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		localPort = in.readInt();
		name = (String) in.readObject();
		networkSettings = (NetworkSettings) in.readObject();
		readTimeout = in.readLong();
		// This class's four fields come last, matching their position at the end of writeExternal.
		backlog = in.readInt();
		domain = (String) in.readObject();
		remoteHost = (String) in.readObject();
		remotePort = in.readInt();
	}

	@Override
	protected void pcReadUnmanaged(ObjectInput inst) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(inst);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		// With a state manager attached, it may write the whole detached form itself; if so, the
		// field values below are skipped.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out))
				return;
		} else {
			// Without a manager, the detached state and a null placeholder keep the stream aligned
			// with readExternal's two readObject calls.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		// Superclass fields are written in alphabetical order, followed by this class's fields.
		out.writeObject(bindAddresses);
		out.writeObject(credentials);
		out.writeObject(dmzZone);
		out.writeBoolean(forwardingEnabled);
		out.writeObject(forwardingRules);
		out.writeObject(id);
		out.writeBoolean(isIpAddressCheckEnabled);
		out.writeBoolean(isIpAddressPartnerMatchEnabled);
		out.writeBoolean(isSecurityTerminationEnabled);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeInt(localPort);
		out.writeObject(name);
		out.writeObject(networkSettings);
		out.writeLong(readTimeout);
		out.writeInt(backlog);
		out.writeObject(domain);
		out.writeObject(remoteHost);
		out.writeInt(remotePort);
	}

	@Override
	protected void pcWriteUnmanaged(ObjectOutput inst) throws IOException {
		super.pcWriteUnmanaged(inst);
	}

	/**
	 * Lazily filled Class caches used by the static ternaries above; they start null and are set
	 * on first lookup.
	 */
	static Class serverSettingsClass;

	static Class stringClass;

	static Class smtpServerSettingsClass;
}
