/*
 * Persists one Brick's configuration as a JPA entity: host, ISDN capi port, X.25 flags and call
 * limit, SNMP port and community password, and syslog table id. Every public accessor goes through
 * a private static pcGet/pcSet pair, which reads or writes the field directly when no OpenJPA
 * StateManager is attached and otherwise reports the access or change to that manager. The SNMP
 * password is persisted encrypted, and its cleartext is cached in a transient field that is filled
 * lazily. The pc* members use fixed field indices 0 to 10 in alphabetical name order to let
 * OpenJPA register, read, replace, copy and serialize the state. Before removal, preRemove deletes
 * the controllers tied to this Brick and detaches it from X.25 network settings.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.util.StringUtil;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.configuration.Encryptor;
import com.fortify.annotations.FortifyPassword;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * 
 * An Applience, a physical SIO located host with an optional BrickController located on remote host
 */
@Entity
@Table(name = "Brick")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Brick extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable {

	// Used only by preRemove, to log a failure to delete controllers without aborting the removal.
	private static final Logger logger = Logger.getLogger(Brick.class);
	
	/** attribute key for enabling host */
	public static final String ATTR_HOST = "host";
	/** boolean attribute key for isdn enabled */
	public static final String ATTR_ISDN_ENABLED = "isdnEnabled";
	/** boolean attribute key for x25 enabled */
	public static final String ATTR_X25_ENABLED = "x25Enabled";

	// Primary key, filled by the provider on persist; pcCopyKeyFieldsFromObjectId also sets it
	// from a LongId.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// Optimistic-lock version column; a non-zero value also makes pcIsDetached answer TRUE when no
	// state manager is attached.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	/**
	 * The logical name of this Brick or null
	 */
	@Column(name = "logicalName")
	private String logicalName;

	/**
	 * The IP address or name used to find the Brick OR/AND optiProxy on this host
	 */
	@Column(name = "Host")
	private String host;

	@Column(name = "IsdnEnabled")
	private boolean isdnEnabled = false;

	/**
	 * For configuring router access, the port on which to connect to the Brick's router
	 */
	@Column(name = "CapiPort")
	private int capiPort;

	@Column(name = "X25Enabled")
	private boolean x25Enabled;

	// Holds the encrypted form produced by Encryptor, never the cleartext; equals, hashCode and
	// isComplete all work on this encrypted value.
	@Column(name = "SnmpCommunityPassword")
	@FortifyPassword
	private String snmpCommunityPassword;
	
	// Cleartext cache for the password, filled by the setter or by the first successful decrypt;
	// being transient, it is not persisted and not written by writeExternal, so a deserialized or
	// copied Brick starts with null and decrypts on demand.
	@FortifyPassword
	private transient String clearSnmpCommunityPassword;

	@Column(name = "SnmpPort")
	private int snmpPort;

	/**
	 * the logical settings for sending syslog's to this host
	 */
	@Column(name = "SyslogTableId")
	private String syslogTableId;
	
	/*
	 * X25 Maximum number Outgoing calls default value is 2
	 */
	@Column(name = "X25MaxOutCalls")
	private int x25MaxOutCalls = 2;

	/**
	 * Get the assigned id
	 * 
	 * @return long the Primary key
	 */
	public long getJpaId() {
		// Routes through pcGetjpaId, so a managed instance lets its state manager see the access
		// before the field is read.
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * @return The IP address or name for the Brick and optiproxy on this host
	 */
	public final String getHost() {
		return pcGethost(this);
	}

	/**
	 * Set the host address or name to find the Brick and optiProxy
	 * 
	 * @param nip The host address or name for the Brick and optiProxy
	 */
	public final void setHost(String nip) {
		pcSethost(this, nip);
	}

	/**
	 * @return the local host router and Brick port to connect to
	 */
	public final int getCapiPort() {
		return pcGetcapiPort(this);
	}

	/**
	 * Set the port to connect to the Brick and optiProxy router
	 */
	public final void setCapiPort(int capiPort) {
		pcSetcapiPort(this, capiPort);
	}

	/**
	 * Determine if this router has isdn enabled
	 */
	public final boolean isIsdnEnabled() {
		return pcGetisdnEnabled(this);
	}

	/**
	 * Enable or disable the Routers ISDN capatilities
	 */
	public final void setIsdnEnabled(boolean newValue) {
		pcSetisdnEnabled(this, newValue);
	}

	/**
	 * Determine if this router has x25 enabled
	 */
	public final boolean isX25Enabled() {
		return pcGetx25Enabled(this);
	}

	/**
	 * Enable or disable the Routers x25 capatilities
	 */
	public final void setX25Enabled(boolean newValue) {
		pcSetx25Enabled(this, newValue);
	}

	/**
	 * @return The logical name, or a name derived from the host if none is set
	 */
	public final String getLogicalName() {
		if (StringUtil.isNullEmptyOrBlank(pcGetlogicalName(this)))
			return "Router on " + pcGethost(this);
		return pcGetlogicalName(this);
	}

	/**
	 * Set a logical name for the Brick and optiProxy
	 */
	public final void setLogicalName(String logicalName) {
		pcSetlogicalName(this, logicalName);
	}

	/**
	 * Gets the cleartext version of the snmpCommunityPassword.
	 * 
	 * @return Cleartext password
	 */
	public String getSnmpCommunityPassword() {
		try {
			// Decrypts only once: after the cache is set, later calls return it without touching
			// the stored value. A null stored value with an empty cache returns null, and any
			// decrypt failure becomes a RuntimeException.
			if (clearSnmpCommunityPassword == null && pcGetsnmpCommunityPassword(this) != null)
				clearSnmpCommunityPassword = Encryptor.decryptString(pcGetsnmpCommunityPassword(this));
			return clearSnmpCommunityPassword;
		} catch (Exception ex) {
			throw new RuntimeException("Unable to decrypt SNMP community password stored in database");
		}
	}

	/**
	 * Sets (and encrypts) in the Brick table, the x25 snmp community password.
	 * 
	 * @param snmpCommunityPassword Cleartext password
	 */
	public void setSnmpCommunityPassword(String snmpCommunityPassword) {
		try {
			// Encryption runs before either field changes, so if it throws, both the stored and
			// the cached value keep their old contents; null is stored as null without encrypting.
			pcSetsnmpCommunityPassword(this, snmpCommunityPassword == null ? null : Encryptor
					.encryptString(snmpCommunityPassword));
			// Keeps the cache in step with the value just stored, so the next getter call needs no
			// decrypt.
			clearSnmpCommunityPassword = snmpCommunityPassword;
		} catch (Exception ex) {
			throw new RuntimeException("Unable to encrypt SNMP community password to store in database", ex);
		}
	}

	/**
	 * the snmp Port settings for sending snmp traps to this host
	 */
	public final int getSnmpPort() {
		return pcGetsnmpPort(this);
	}

	/**
	 * set the snmp port used to send traps too for the brick
	 */
	public final void setSnmpPort(int nSnmpPort) {
		pcSetsnmpPort(this, nSnmpPort);
	}

	/**
	 * the logical settings for sending syslog's to this host
	 */
	public final String getSyslogTableId() {
		return pcGetsyslogTableId(this);
	}

	/**
	 * set the logical settins for sending syslog's to this host
	 */
	public final void setSyslogTableId(String syslogTableId) {
		pcSetsyslogTableId(this, syslogTableId);
	}

	public int getX25MaxOutCalls() {
		return pcGetx25MaxOutCalls(this);
	}

	public void setX25MaxOutCalls(int nX25MaxOutCalls) {
		pcSetx25MaxOutCalls(this, nX25MaxOutCalls);
	}
	
	// Asks X25NetworkSettings for every entry that refers to this Brick and has each one drop it;
	// preRemove relies on this.
	public void removeFromX25NetworkSettings() {
		Collection<X25NetworkSettings> x25NetworkSettingsCol = X25NetworkSettings.getNetworkSettingsForBrick(this);
		for (X25NetworkSettings x25NetworkSettings : x25NetworkSettingsCol) {
			x25NetworkSettings.removeBrick(this);
		}
	}

	// The new Brick has no state manager, so copyInto writes its fields directly; jpaId and
	// jpaVersion are not copied, so the copy keeps the defaults of a new instance.
	public Brick copy() {
		Brick obj = new Brick();
		copyInto(obj);
		return obj;
	}

	// Generic Copyable entry point: a Brick target goes to the typed overload, and any other type
	// or null gets an IllegalArgumentException naming both classes.
	public void copyInto(Object obj) {
		if (obj instanceof Brick)
			copyInto((Brick) obj);
		else
			throw new IllegalArgumentException("Cannot copy object of type " + this.getClass().getCanonicalName()
					+ " into " + (obj == null ? "null object" : "object of class " + obj.getClass().getCanonicalName()));
	}

	// Copies the nine configuration fields through the pc setters, so a managed target's state
	// manager is told of each change; identity and version fields are left alone.
	public void copyInto(Brick obj) {
		if (obj == null)
			throw new IllegalArgumentException("Destination is null");

		// Each value is read with the pc getter, so a managed source has a chance to load the
		// field before it is copied.
		pcSethost(obj, pcGethost(this));
		pcSetcapiPort(obj, pcGetcapiPort(this));
		pcSetisdnEnabled(obj, pcGetisdnEnabled(this));
		pcSetx25Enabled(obj, pcGetx25Enabled(this));
		// Copies the raw stored name, so a source with no name gives a target with no name rather
		// than the derived "Router on ..." text.
		pcSetlogicalName(obj, pcGetlogicalName(this));
		// This copies the encrypted form. The destination's cache is cleared, and it decrypts lazily
		// on its next getSnmpCommunityPassword call.
		pcSetsnmpCommunityPassword(obj, pcGetsnmpCommunityPassword(this));
		obj.clearSnmpCommunityPassword = null;
		pcSetsnmpPort(obj, pcGetsnmpPort(this));
		pcSetsyslogTableId(obj, pcGetsyslogTableId(this));
		pcSetx25MaxOutCalls(obj, pcGetx25MaxOutCalls(this));
	}

	// Returns true only if every rule below holds for the current fields; e.g. ISDN enabled with
	// capiPort 0 or 65536 gives false, and X.25 enabled with a blank stored password or
	// x25MaxOutCalls of 0 gives false.
	public boolean isComplete() {
		// Router must have a host
		if (StringUtil.isNullEmptyOrBlank(pcGethost(this)))
			return false;

		// If ISDN is enabled then must also have capi port
		if (pcGetisdnEnabled(this) && (pcGetcapiPort(this) <= 0 || pcGetcapiPort(this) > 65535))
			return false;

		// If X25 is enabled then must also have following
		if (pcGetx25Enabled(this)) {
			// snmpCommunityPassword must not be blank
			if (StringUtil.isNullEmptyOrBlank(pcGetsnmpCommunityPassword(this)))
				return false;
			if (pcGetx25MaxOutCalls(this) <= 0)
				return false;
		}

		return true;
	}

	// Compares the same nine fields that copyInto copies, leaving out jpaId and jpaVersion, so a
	// copy equals its source and two rows with identical settings are equal.
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof Brick) {
			Brick o = (Brick) obj;
			return new EqualsBuilder().append(pcGethost(this), pcGethost(o)).append(pcGetcapiPort(this),
					pcGetcapiPort(o)).append(pcGetisdnEnabled(this), pcGetisdnEnabled(o)).append(pcGetx25Enabled(this),
					pcGetx25Enabled(o)).append(pcGetlogicalName(this), pcGetlogicalName(o)).append(
					pcGetsnmpCommunityPassword(this), pcGetsnmpCommunityPassword(o)).append(pcGetsnmpPort(this),
					pcGetsnmpPort(o)).append(pcGetsyslogTableId(this), pcGetsyslogTableId(o)).append(
					pcGetx25MaxOutCalls(this), pcGetx25MaxOutCalls(o)).isEquals();
		}

		return false;
	}

	// Built from exactly the fields equals compares and in the same order, which keeps the two
	// consistent.
	public int hashCode() {
		return new HashCodeBuilder().append(pcGethost(this)).append(pcGetcapiPort(this)).append(
				pcGetisdnEnabled(this)).append(pcGetx25Enabled(this)).append(pcGetlogicalName(this)).append(
				pcGetsnmpCommunityPassword(this)).append(pcGetsnmpPort(this)).append(pcGetsyslogTableId(this)).append(
				pcGetx25MaxOutCalls(this)).toHashCode();
	}

	// Starts with name and host, then adds the ISDN and X.25 details only when that feature is
	// enabled.
	public String toString() {
		ToStringBuilder tsb = new ToStringBuilder(this).append("logicalName", pcGetlogicalName(this)).append(
				ATTR_HOST, pcGethost(this));

		if (pcGetisdnEnabled(this)) {
			tsb.append(ATTR_ISDN_ENABLED, pcGetisdnEnabled(this)).append("capiPort", pcGetcapiPort(this));
		}

		if (pcGetx25Enabled(this)) {
			// Shows a fixed mask in place of the password, so neither the encrypted nor the clear
			// value reaches logs.
			tsb.append(ATTR_X25_ENABLED, pcGetx25Enabled(this)).append("snmpCommunityPassword", "****").append(
					"syslogTableId", pcGetsyslogTableId(this));
			// A zero SNMP port is left out of the text.
			if (pcGetsnmpPort(this) != 0)
				tsb.append("snmpPort", pcGetsnmpPort(this));
			tsb.append("x25MaxOutCalls", pcGetx25MaxOutCalls(this));
		}

		return tsb.toString();
	}
	
	/*
	 * When removing a brick from the database, we potentially have to remove the Controllers associated with this OR/SIO, and also need to
	 * alter x25 network settings which are related to this Brick
	 */
	protected void preRemove() {
		// A BrickException while looking up or removing controllers is only logged, so the removal
		// and the X.25 cleanup below still go ahead.
		try {
			List<BrickController> controllers = BrickManager.getControllersForBrick(this);
			for (BrickController controller : controllers) {
				controller.remove();
			}
		} catch (BrickException ex) {
			logger.warn("Unable to delete controllers associated with Brick " + this, ex);
		}
	
		// Not inside the try, so any exception from the X.25 cleanup propagates out of preRemove.
		this.removeFromX25NetworkSettings();
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Wraps Class.forName for the static class lookups below and turns a missing class into
	// NoClassDefFoundError.
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	// Offset added to every local index 0 to 10 to get the absolute field number the state manager
	// uses; no code here assigns it, so it stays at its default of 0.
	private static int pcInheritedFieldCount;

	// Index order used by every switch, accessor and the stream layout: position 1 is host, 3 is
	// jpaId, 6 is snmpCommunityPassword, and so on.
	private static String[] pcFieldNames = { "capiPort", "host", "isdnEnabled", "jpaId", "jpaVersion", "logicalName",
			"snmpCommunityPassword", "snmpPort", "syslogTableId", "x25Enabled", "x25MaxOutCalls" };

	static Class stringClass;

	// Types parallel to pcFieldNames; stringClass caches the String lookup so loadClass runs at
	// most once during this initializer.
	private static Class[] pcFieldTypes = { Integer.TYPE, (stringClass != null) ? stringClass
			: (stringClass = loadClass("java.lang.String")), Boolean.TYPE, Long.TYPE, Integer.TYPE,
			(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
			(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), Integer.TYPE,
			(stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), Boolean.TYPE,
			Integer.TYPE };

	// One entry per field, in the same order as pcFieldNames, passed unchanged to PCRegistry.
	private static byte[] pcFieldFlags = { 26, 26, 26, 26, 21, 26, 26, 26, 26, 26, 26 };

	private static Class pcPCSuperclass;

	// Records that the version field has been assigned, set by pcReplaceField case 4 and by
	// pcSetjpaVersion when unmanaged; pcIsDetached checks it.
	protected transient boolean pcVersionInit;

	// Resets every managed field to its type default when a blank instance is requested.
	protected void pcClearFields() {
		capiPort = 0;
		host = null;
		isdnEnabled = false;
		jpaId = 0;
		jpaVersion = 0;
		logicalName = null;
		snmpCommunityPassword = null;
		snmpPort = 0;
		syslogTableId = null;
		x25Enabled = false;
		// Overrides the declared default of 2, so an instance made with forInit starts with 0
		// calls until the state manager supplies the value.
		x25MaxOutCalls = 0;
	}

	// Builds a blank Brick bound to the given state manager and copies the LongId key into jpaId;
	// oid must be a LongId or the cast in pcCopyKeyFieldsFromObjectId fails.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean forInit) {
		Brick result = new Brick();
		if (forInit)
			result.pcClearFields();
		result.pcStateManager = sm;
		// Done after the manager is set, but the key write is direct, so the manager is not
		// notified of it.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean forInit) {
		Brick result = new Brick();
		if (forInit)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		return 11;
	}

	// Pulls one value from the state manager into the field named by the absolute index; an index
	// outside 0 to 10 after the offset throws IllegalArgumentException.
	public void pcReplaceField(int fieldIndex) {
		switch (fieldIndex - pcInheritedFieldCount) {
		case 0:
			capiPort = pcStateManager.replaceIntField(this, fieldIndex);
			break;
		case 1:
			host = pcStateManager.replaceStringField(this, fieldIndex);
			break;
		case 2:
			isdnEnabled = pcStateManager.replaceBooleanField(this, fieldIndex);
			break;
		case 3:
			jpaId = pcStateManager.replaceLongField(this, fieldIndex);
			break;
		case 4:
			jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
			// Marks the version as initialized, so pcIsDetached can answer TRUE even when the
			// loaded version is 0.
			pcVersionInit = true;
			break;
		case 5:
			logicalName = pcStateManager.replaceStringField(this, fieldIndex);
			break;
		case 6:
			snmpCommunityPassword = pcStateManager.replaceStringField(this, fieldIndex);
			break;
		case 7:
			snmpPort = pcStateManager.replaceIntField(this, fieldIndex);
			break;
		case 8:
			syslogTableId = pcStateManager.replaceStringField(this, fieldIndex);
			break;
		case 9:
			x25Enabled = pcStateManager.replaceBooleanField(this, fieldIndex);
			break;
		case 10:
			x25MaxOutCalls = pcStateManager.replaceIntField(this, fieldIndex);
			break;
		default:
			throw new IllegalArgumentException();
		}

	}

	// Applies pcReplaceField to each index in array order; an invalid index stops the loop with
	// earlier fields already replaced.
	public void pcReplaceFields(int[] fieldNumbers) {
		int length = fieldNumbers.length;
		for (int i = 0; i < length; i++)
			pcReplaceField(fieldNumbers[i]);
	}

	// Reverse of pcReplaceField: hands the current raw field value to the state manager without
	// triggering accessingField.
	public void pcProvideField(int fieldIndex) {
		switch (fieldIndex - pcInheritedFieldCount) {
		case 0:
			pcStateManager.providedIntField(this, fieldIndex, capiPort);
			break;
		case 1:
			pcStateManager.providedStringField(this, fieldIndex, host);
			break;
		case 2:
			pcStateManager.providedBooleanField(this, fieldIndex, isdnEnabled);
			break;
		case 3:
			pcStateManager.providedLongField(this, fieldIndex, jpaId);
			break;
		case 4:
			pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
			break;
		case 5:
			pcStateManager.providedStringField(this, fieldIndex, logicalName);
			break;
		case 6:
			pcStateManager.providedStringField(this, fieldIndex, snmpCommunityPassword);
			break;
		case 7:
			pcStateManager.providedIntField(this, fieldIndex, snmpPort);
			break;
		case 8:
			pcStateManager.providedStringField(this, fieldIndex, syslogTableId);
			break;
		case 9:
			pcStateManager.providedBooleanField(this, fieldIndex, x25Enabled);
			break;
		case 10:
			pcStateManager.providedIntField(this, fieldIndex, x25MaxOutCalls);
			break;
		default:
			throw new IllegalArgumentException();
		}

	}

	public void pcProvideFields(int[] fieldNumbers) {
		int length = fieldNumbers.length;
		for (int i = 0; i < length; i++)
			pcProvideField(fieldNumbers[i]);
	}

	// Copies one raw field from another Brick with no state manager notification; only
	// pcCopyFields calls it.
	protected void pcCopyField(Brick obj, int index) {
		switch (index - pcInheritedFieldCount) {
		case 0:
			capiPort = obj.capiPort;
			break;
		case 1:
			host = obj.host;
			break;
		case 2:
			isdnEnabled = obj.isdnEnabled;
			break;
		case 3:
			jpaId = obj.jpaId;
			break;
		case 4:
			jpaVersion = obj.jpaVersion;
			break;
		case 5:
			logicalName = obj.logicalName;
			break;
		case 6:
			snmpCommunityPassword = obj.snmpCommunityPassword;
			break;
		case 7:
			snmpPort = obj.snmpPort;
			break;
		case 8:
			syslogTableId = obj.syslogTableId;
			break;
		case 9:
			x25Enabled = obj.x25Enabled;
			break;
		case 10:
			x25MaxOutCalls = obj.x25MaxOutCalls;
			break;
		default:
			throw new IllegalArgumentException();
		}

	}

	// The source must be a Brick, or the cast throws ClassCastException.
	public void pcCopyFields(Object obj, int[] fieldNumbers) {
		Brick fromObject = (Brick) obj;
		// Both objects must share the same state manager, and it must not be null; the identity
		// check comes first, so two unmanaged Bricks pass it and then fail with
		// IllegalStateException.
		if (fromObject.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		int length = fieldNumbers.length;
		for (int i = 0; i < length; i++)
			pcCopyField(fromObject, fieldNumbers[i]);
	}

	public Object pcGetGenericContext() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isDeleted();
	}

	// With no manager the object is never dirty; otherwise RedefinitionHelper.dirtyCheck is called
	// on the manager before its dirty flag is read.
	public boolean pcIsDirty() {
		if (pcStateManager == null)
			return false;
		StateManager sm = pcStateManager;
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (pcStateManager == null)
			return;
		pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	// Unmanaged instances report their own version field boxed as an Integer; managed ones defer
	// to the state manager.
	public Object pcGetVersion() {
		if (pcStateManager == null)
			return new Integer(jpaVersion);
		return pcStateManager.getVersion();
	}

	// Synchronized so that two replacements cannot interleave; when a manager is already attached,
	// it chooses the manager that is actually installed.
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
		if (pcStateManager != null) {
			sm = pcStateManager.replaceStateManager(sm);
		}
		pcStateManager = sm;
	}

	// Both ...ToObjectId overloads always throw InternalException, so the key can only flow from
	// an object id into this entity, never back.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	// Stores the LongId value into absolute field 3 (jpaId) through the consumer instead of
	// writing the field directly.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
		LongId o = (LongId) oid;
		fc.storeLongField(3 + pcInheritedFieldCount, o.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId o = (LongId) oid;
		jpaId = o.getId();
	}

	// Casts oid to String, so any other type throws ClassCastException; brickClass is resolved
	// lazily and then reused.
	public Object pcNewObjectIdInstance(Object oid) {
		return new LongId((brickClass != null ? brickClass
				: (brickClass = loadClass("com.elronor.collaboration.transport.Brick"))), (String) oid);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId((brickClass != null ? brickClass
				: (brickClass = loadClass("com.elronor.collaboration.transport.Brick"))), jpaId);
	}

	// Pattern shared by every pcGet method: read directly when unmanaged, otherwise call
	// accessingField with the absolute index first so the manager can load the value, then return
	// the field.
	private static final int pcGetcapiPort(Brick obj) {
		if (obj.pcStateManager == null)
			return obj.capiPort;
		int fieldIndex = pcInheritedFieldCount + 0;
		obj.pcStateManager.accessingField(fieldIndex);
		return obj.capiPort;
	}

	// Pattern shared by every pcSet method: when unmanaged, assign directly and return; when
	// managed, pass the old and new value to the state manager and do not assign the field here.
	private static final void pcSetcapiPort(Brick obj, int val) {
		if (obj.pcStateManager == null) {
			obj.capiPort = val;
			return;
		}
		// The value reaches capiPort only through the state manager, for example by a later
		// pcReplaceField call.
		obj.pcStateManager.settingIntField(obj, pcInheritedFieldCount + 0, obj.capiPort, val, 0);
	}

	private static final String pcGethost(Brick obj) {
		if (obj.pcStateManager == null)
			return obj.host;
		int fieldIndex = pcInheritedFieldCount + 1;
		obj.pcStateManager.accessingField(fieldIndex);
		return obj.host;
	}

	private static final void pcSethost(Brick obj, String val) {
		if (obj.pcStateManager == null) {
			obj.host = val;
			return;
		}
		obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 1, obj.host, val, 0);
	}

	private static final boolean pcGetisdnEnabled(Brick obj) {
		if (obj.pcStateManager == null)
			return obj.isdnEnabled;
		int fieldIndex = pcInheritedFieldCount + 2;
		obj.pcStateManager.accessingField(fieldIndex);
		return obj.isdnEnabled;
	}

	private static final void pcSetisdnEnabled(Brick obj, boolean val) {
		if (obj.pcStateManager == null) {
			obj.isdnEnabled = val;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, pcInheritedFieldCount + 2, obj.isdnEnabled, val, 0);
	}

	private static final long pcGetjpaId(Brick obj) {
		if (obj.pcStateManager == null)
			return obj.jpaId;
		int fieldIndex = pcInheritedFieldCount + 3;
		obj.pcStateManager.accessingField(fieldIndex);
		return obj.jpaId;
	}

	private static final void pcSetjpaId(Brick obj, long val) {
		if (obj.pcStateManager == null) {
			obj.jpaId = val;
			return;
		}
		obj.pcStateManager.settingLongField(obj, pcInheritedFieldCount + 3, obj.jpaId, val, 0);
	}

	private static final int pcGetjpaVersion(Brick obj) {
		if (obj.pcStateManager == null)
			return obj.jpaVersion;
		int fieldIndex = pcInheritedFieldCount + 4;
		obj.pcStateManager.accessingField(fieldIndex);
		return obj.jpaVersion;
	}

	private static final void pcSetjpaVersion(Brick obj, int val) {
		if (obj.pcStateManager == null) {
			obj.jpaVersion = val;
			obj.pcVersionInit = true;
			return;
		}
		obj.pcStateManager.settingIntField(obj, pcInheritedFieldCount + 4, obj.jpaVersion, val, 0);
	}

	private static final String pcGetlogicalName(Brick obj) {
		if (obj.pcStateManager == null)
			return obj.logicalName;
		int fieldIndex = pcInheritedFieldCount + 5;
		obj.pcStateManager.accessingField(fieldIndex);
		return obj.logicalName;
	}

	private static final void pcSetlogicalName(Brick obj, String val) {
		if (obj.pcStateManager == null) {
			obj.logicalName = val;
			return;
		}
		obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 5, obj.logicalName, val, 0);
	}

	private static final String pcGetsnmpCommunityPassword(Brick obj) {
		if (obj.pcStateManager == null)
			return obj.snmpCommunityPassword;
		int fieldIndex = pcInheritedFieldCount + 6;
		obj.pcStateManager.accessingField(fieldIndex);
		return obj.snmpCommunityPassword;
	}

	private static final void pcSetsnmpCommunityPassword(Brick obj, String val) {
		if (obj.pcStateManager == null) {
			obj.snmpCommunityPassword = val;
			return;
		}
		obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 6, obj.snmpCommunityPassword, val, 0);
	}

	private static final int pcGetsnmpPort(Brick obj) {
		if (obj.pcStateManager == null)
			return obj.snmpPort;
		int fieldIndex = pcInheritedFieldCount + 7;
		obj.pcStateManager.accessingField(fieldIndex);
		return obj.snmpPort;
	}

	private static final void pcSetsnmpPort(Brick obj, int val) {
		if (obj.pcStateManager == null) {
			obj.snmpPort = val;
			return;
		}
		obj.pcStateManager.settingIntField(obj, pcInheritedFieldCount + 7, obj.snmpPort, val, 0);
	}

	private static final String pcGetsyslogTableId(Brick obj) {
		if (obj.pcStateManager == null)
			return obj.syslogTableId;
		int fieldIndex = pcInheritedFieldCount + 8;
		obj.pcStateManager.accessingField(fieldIndex);
		return obj.syslogTableId;
	}

	private static final void pcSetsyslogTableId(Brick obj, String val) {
		if (obj.pcStateManager == null) {
			obj.syslogTableId = val;
			return;
		}
		obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 8, obj.syslogTableId, val, 0);
	}

	private static final boolean pcGetx25Enabled(Brick obj) {
		if (obj.pcStateManager == null)
			return obj.x25Enabled;
		int fieldIndex = pcInheritedFieldCount + 9;
		obj.pcStateManager.accessingField(fieldIndex);
		return obj.x25Enabled;
	}

	private static final void pcSetx25Enabled(Brick obj, boolean val) {
		if (obj.pcStateManager == null) {
			obj.x25Enabled = val;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, pcInheritedFieldCount + 9, obj.x25Enabled, val, 0);
	}

	private static final int pcGetx25MaxOutCalls(Brick obj) {
		if (obj.pcStateManager == null)
			return obj.x25MaxOutCalls;
		int fieldIndex = pcInheritedFieldCount + 10;
		obj.pcStateManager.accessingField(fieldIndex);
		return obj.x25MaxOutCalls;
	}

	private static final void pcSetx25MaxOutCalls(Brick obj, int val) {
		if (obj.pcStateManager == null) {
			obj.x25MaxOutCalls = val;
			return;
		}
		obj.pcStateManager.settingIntField(obj, pcInheritedFieldCount + 10, obj.x25MaxOutCalls, val, 0);
	}

	// Three-way answer: a manager's own detached flag when one is attached; otherwise TRUE if
	// there is detached state other than DESERIALIZED, a non-zero version, or an initialized
	// version; otherwise null, meaning it cannot tell.
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		// DESERIALIZED is excluded, so a deserialized object with no other sign falls through to
		// the version checks.
		if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
			return Boolean.TRUE;
		if (jpaVersion != 0)
			return Boolean.TRUE;
		if (pcVersionInit)
			return Boolean.TRUE;
		return null;
	}

	private transient Object pcDetachedState;

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object state) {
		pcDetachedState = state;
	}

	// Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
	// manager, then the eleven fields in index order; any change to one method must be mirrored in
	// the other.
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		// Goes through pcReplaceStateManager; a null read here leaves the instance unmanaged,
		// because a fresh instance has no previous manager to consult.
		pcReplaceStateManager((StateManager) input.readObject());
		capiPort = input.readInt();
		host = (String) input.readObject();
		isdnEnabled = input.readBoolean();
		jpaId = input.readLong();
		jpaVersion = input.readInt();
		logicalName = (String) input.readObject();
		snmpCommunityPassword = (String) input.readObject();
		snmpPort = input.readInt();
		syslogTableId = (String) input.readObject();
		x25Enabled = input.readBoolean();
		x25MaxOutCalls = input.readInt();
	}

	protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
	}

	// Writes the same layout that readExternal reads, with fields written raw and no state manager
	// access calls.
	public void writeExternal(ObjectOutput output) throws IOException {
		pcWriteUnmanaged(output);
		if (pcStateManager != null) {
			// When the attached manager reports that it wrote the detached form, this method stops
			// and the field values below are not written.
			if (pcStateManager.writeDetached(output))
				return;
		} else {
			// Unmanaged case: the detached state, then null where readExternal expects the state
			// manager.
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		output.writeInt(capiPort);
		output.writeObject(host);
		output.writeBoolean(isdnEnabled);
		output.writeLong(jpaId);
		output.writeInt(jpaVersion);
		output.writeObject(logicalName);
		output.writeObject(snmpCommunityPassword);
		output.writeInt(snmpPort);
		output.writeObject(syslogTableId);
		output.writeBoolean(x25Enabled);
		output.writeInt(x25MaxOutCalls);
	}

	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
	}

	// Null means unmanaged, and every pcGet and pcSet then works on the raw fields; it is set by
	// pcNewInstance, pcReplaceStateManager and readExternal.
	protected transient StateManager pcStateManager;

	// Lazily filled Class cache for Brick, shared by the static registration and
	// pcNewObjectIdInstance.
	static Class brickClass;
	static {
		// Runs after the static arrays above, because static initializers run in textual order, so
		// PCRegistry receives the filled name, type and flag arrays along with a template Brick
		// instance.
		PCRegistry.register((brickClass != null ? brickClass
				: (brickClass = loadClass("com.elronor.collaboration.transport.Brick"))), pcFieldNames, pcFieldTypes,
				pcFieldFlags, pcPCSuperclass, "Brick", new Brick());
	}}
