/*
 * Holds OFTP server settings bound to X25ServerNetworkSettings, and can look up a stored instance
 * by local NUA. The network-settings setter rejects other types and the getter casts. The
 * completeness and conflict checks add the network settings and their local NUA to the superclass
 * checks. The rest implements OpenJPA's PersistenceCapable contract for a subclass with no
 * persistent fields of its own, registered with PCRegistry when the class loads. Externalizable
 * serialization reads and writes the inherited fields in one fixed order.
 */
package com.elronor.collaboration.transport.oftp;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.X25ServerNetworkSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class OftpX25ServerSettings extends OftpServerSettings implements PersistenceCapable, Externalizable {

	/**
	 * Value returned by getServerType.
	 */
	public static final String SERVER_TYPE = "OFTPX25";

	public OftpX25ServerSettings() {
	}


	/**
	 * Returns a new instance that is not persisted, on every call.
	 */
	public static OftpX25ServerSettings getInstance() {
		return new OftpX25ServerSettings();
	}


	// Finds the stored settings whose local NUA matches the given one
	public static OftpX25ServerSettings getInstance(final String localNUA) {
		// A null NUA returns null without running any query.
		if (localNUA == null) {
			return null;
		}

		// Loads every stored OftpX25ServerSettings through the current entity manager and scans
		// them in memory. The first match in query order wins, and null is returned when none
		// matches.
		LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
				OftpX25ServerSettings.class);
		List<OftpX25ServerSettings> serverSettingsList = query.execute();

		for (OftpX25ServerSettings srvSetting : serverSettingsList) {
			if ((srvSetting.getNetworkSettings() != null)
					&& localNUA.equals(srvSetting.getNetworkSettings().getLocalNUA())) {
				return srvSetting;
			}
		}

		return null;
	}


	public int getDefaultPort() {
		return 0;
	}


	public String getServerType() {
		return SERVER_TYPE;
	}


	public OftpX25ServerSettings copy() {
		OftpX25ServerSettings theCopy = new OftpX25ServerSettings();
		copyInto(theCopy);

		return theCopy;
	}


	public X25ServerNetworkSettings getNetworkSettings() {
		// The cast holds for values set through setNetworkSettings, which admits only
		// X25ServerNetworkSettings or null.
		return (X25ServerNetworkSettings) super.getNetworkSettings();
	}


	public void setNetworkSettings(NetworkSettings networkSettings) {
		// Null is passed on to the superclass; any other NetworkSettings subtype is rejected, with
		// its class name in the message.
		if ((networkSettings != null) && !(networkSettings instanceof X25ServerNetworkSettings)) {
			throw new IllegalArgumentException("Invalid NetworkSettings type; got "
					+ networkSettings.getClass().getCanonicalName());
		}
		super.setNetworkSettings(networkSettings);
	}


	public boolean isComplete() {
		// Missing network settings make the settings incomplete before the superclass checks run.
		if (getNetworkSettings() == null) {
			return false;
		}
		return super.isComplete();
	}


	public boolean functionallyConflictsWith(Object settings) {
		// A conflict requires the superclass to report one first; the checks below can only narrow
		// it to no conflict.
		if (!super.functionallyConflictsWith(settings)) {
			return false;
		}

		// Reached only after the superclass reports a conflict; a settings object of another type
		// would throw ClassCastException here.
		OftpX25ServerSettings that = (OftpX25ServerSettings) settings;

		// With both network settings present, the conflict stands only when the local NUAs are
		// equal, and two nulls count as equal. So "A" against "A" conflicts, "A" against "B" and
		// null against "B" do not, and null against null does. If either side lacks network
		// settings, the superclass result stands.
		if ((this.getNetworkSettings() != null) && (that.getNetworkSettings() != null)) {
			if (this.getNetworkSettings().getLocalNUA() != null) {
				if (!this.getNetworkSettings().getLocalNUA().equals(that.getNetworkSettings().getLocalNUA())) {
					return false;
				}
			} else {
				if (that.getNetworkSettings().getLocalNUA() != null) {
					return false;
				}
			}
		}

		return true;
	}


	public boolean equals(Object settings) {
		// Returns true at once for the same object. Otherwise only this class or a subclass can be
		// equal, and the superclass compares the fields.
		return (this == settings) || ((settings instanceof OftpX25ServerSettings) && super.equals(settings));
	}


	public int hashCode() {
		// Scales the superclass hash by 31, which keeps it consistent with equals deferring to the
		// superclass.
		return 31 * super.hashCode();
	}


	/**
	 * Converts the checked exception into NoClassDefFoundError so the method can be used in static
	 * field initializers.
	 */
	static Class loadClass(final String str) {
		try {
			return Class.forName(str);
		} catch (final ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}


	/**
	 * Field indices below this count belong to the superclasses; this class adds none, as the
	 * empty arrays below show.
	 */
	private static int pcInheritedFieldCount = OftpServerSettings.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {};
	private static Class[] pcFieldTypes = {};
	private static byte[] pcFieldFlags = {};
	/**
	 * Set while the static fields initialize. oftpServerSettingsClass is declared later with no
	 * initializer, so the value stored here is kept.
	 */
	private static Class pcPCSuperclass = OftpX25ServerSettings.oftpServerSettingsClass != null ? OftpX25ServerSettings.oftpServerSettingsClass
			: (oftpServerSettingsClass = OftpX25ServerSettings.loadClass(
					"com.elronor.collaboration.transport.oftp.OftpServerSettings"));

	protected transient boolean pcVersionInit;
	static Class oftpServerSettingsClass;
	static Class oftpX25ServerSettingsClass;

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	static {
		// Registration runs at class load and uses the static fields initialized above.
		PCRegistry.register(
				oftpX25ServerSettingsClass != null ? oftpX25ServerSettingsClass : (oftpX25ServerSettingsClass = OftpX25ServerSettings
						.loadClass("com.elronor.collaboration.transport.oftp.OftpX25ServerSettings")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				pcPCSuperclass, "OftpX25ServerSettings", new OftpX25ServerSettings());
	}


	protected void pcClearFields() {
		super.pcClearFields();
	}


	public PersistenceCapable pcNewInstance(final StateManager stateManager, final Object oid,
			final boolean clear) {

		final OftpX25ServerSettings entity = new OftpX25ServerSettings();

		// With clear set, the fields start cleared, not at constructor defaults.
		if (clear) {
			entity.pcClearFields();
		}

		entity.pcStateManager = stateManager;
		// Identity fields are copied from the object id after the state manager is set.
		entity.pcCopyKeyFieldsFromObjectId(oid);

		return entity;

	}


	public PersistenceCapable pcNewInstance(final StateManager stateManager, final boolean clear) {

		final OftpX25ServerSettings entity = new OftpX25ServerSettings();

		if (clear) {
			entity.pcClearFields();
		}

		entity.pcStateManager = stateManager;

		return entity;

	}

	protected static int pcGetManagedFieldCount() {

		int iReturn = 0;
		iReturn += OftpServerSettings.pcGetManagedFieldCount();
		return iReturn;

	}

	public void pcReplaceField(final int index) {

		// Only inherited indices are valid. With a superclass count of 20, index 19 is delegated
		// and index 20 throws.
		final int fieldIndex = index - pcInheritedFieldCount;

		if (fieldIndex < 0) {
			super.pcReplaceField(index);
			return;
		} else {
			throw new IllegalArgumentException();
		}

	}

	public void pcReplaceFields(final int[] indices) {

		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}

	}

	public void pcProvideField(final int index) {

		final int fieldIndex = index - pcInheritedFieldCount;

		if (fieldIndex < 0) {
			super.pcProvideField(index);
			return;
		} else {
			throw new IllegalArgumentException();
		}

	}

	public void pcProvideFields(final int[] indices) {

		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}

	}

	protected void pcCopyField(final OftpX25ServerSettings entity, final int index) {

		final int fieldIndex = index - pcInheritedFieldCount;

		if (fieldIndex < 0) {
			super.pcCopyField(entity, index);
			return;
		} else {
			throw new IllegalArgumentException();
		}

	}

	public void pcCopyFields(final Object fromEntity, final int[] indices) {

		// Any other type fails at this cast, before the state-manager checks run.
		final OftpX25ServerSettings entity = (OftpX25ServerSettings) fromEntity;

		// Both instances must share one state manager, and that manager must not be null.
		if (entity.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}

		if (pcStateManager == null) {
			throw new IllegalStateException();
		}

		for (int i = 0; i < indices.length; i++) {
			pcCopyField(entity, indices[i]);
		}

	}


	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {

		// Mirrors writeExternal: unmanaged data, then detached state, then the state manager, then
		// the fields.
		pcReadUnmanaged(in);

		pcSetDetachedState(in.readObject());

		pcReplaceStateManager((StateManager) in.readObject());

		// The field order and the readInt, readLong, readBoolean or readObject choice for each
		// field must match writeExternal exactly.
		bindAddresses = (java.util.SortedSet) in.readObject();

		if (pcStateManager != null) {
			// 0 here and 4 below are the zero-based positions of bindAddresses and forwardingRules
			// in this read sequence.
			pcStateManager.proxyDetachedDeserialized(0);
		}

		credentials = (Credentials) in.readObject();

		dmzZone = (DmzZone) in.readObject();

		forwardingEnabled = in.readBoolean();

		forwardingRules = (java.util.List) in.readObject();

		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(4);
		}

		id = (java.lang.String) in.readObject();

		isIpAddressCheckEnabled = in.readBoolean();

		isIpAddressPartnerMatchEnabled = in.readBoolean();

		isSecurityTerminationEnabled = in.readBoolean();

		jpaId = in.readLong();

		jpaVersion = in.readInt();

		localPort = in.readInt();

		name = (java.lang.String) in.readObject();

		// Read as a plain NetworkSettings, without the X25ServerNetworkSettings check that
		// setNetworkSettings applies.
		networkSettings = (NetworkSettings) in.readObject();

		readTimeout = in.readLong();

		maxThreads = in.readInt();

		minThreads = in.readInt();

		return;
	}


	protected void pcReadUnmanaged(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
		return;
	}


	public void writeExternal(final ObjectOutput out) throws IOException {

		pcWriteUnmanaged(out);

		if (pcStateManager != null) {
			// A true result ends the method before any of the fields below are written.
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			// With no state manager, writes the detached state and then null where readExternal
			// expects the manager.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}

		// This order must stay in step with readExternal.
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

		out.writeInt(maxThreads);

		out.writeInt(minThreads);

		return;
	}


	protected void pcWriteUnmanaged(final ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
		return;
	}

}
