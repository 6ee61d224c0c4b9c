/*
 * Persists a pluggable transport exchange point through JPA (OpenJPA) and keeps its per-definition
 * settings. Settings live in two string maps that share one container table: shorter values go in
 * settings and long ones in settingsClob. Which map a key uses, and whether its value is
 * encrypted, is looked up from the PluggableTransportDefinition named by definitionName, through
 * PluggableTransportDefinitions and PluggableClobUtil. The setting and definition methods reach
 * the three persistent fields only through static pc accessors, which notify an attached OpenJPA
 * StateManager, and each mutator also records the change with addChange. Externalizable support
 * writes and reads the inherited fields and these three in one fixed order.
 */
package com.elronor.collaboration.transport.pluggable;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.MigrationTransportHelper;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;

/**
 * Joined inheritance puts this entity's own columns in PluggableExchangePoints, keyed by OID and
 * joined to the ExchangePoint table. The class also implements the PersistenceCapable methods
 * below and Externalizable for transfer while detached.
 */
@Entity
@Table(name = "PluggableExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@SuppressWarnings("serial")
public class PluggableExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable {
	private static final Logger logger = Logger.getLogger(PluggableExchangePoint.class);

	/**
	 * Returned by getTransportType and resolved to a display name through
	 * ExchangePointType.getTypeForDisplay.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.PLUGGABLE.name();
	/**
	 * Serves as the addChange key in setDefinitionName and as the parameter name bound in the
	 * findByType named query.
	 */
	public static final String DEFINITION_NAME = "definitionName";
	/**
	 * Parameter name bound in the findByName named query.
	 */
	public static final String FRIENDLY_NAME = "FriendlyName";

	/**
	 * Selects the definition whose setting definitions decide encryption and map choice for every
	 * key. Changing it does not move or re-encrypt values already stored.
	 */
	@Column(name = "DefinitionName")
	private String definitionName;

	/** Map of settings, key is the setting key */
	@PersistentMap(elementType = String.class, keyType = String.class, keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@ElementJoinColumn(name = "KeyValue")
	@KeyColumn(name = "KeyName")
	@ContainerTable(name = "PluggableExchangePointSettings", joinColumns = @XJoinColumn(name = "PluggableExchangePointOID"))
	@ElementDependent(true)
	private Map<String, String> settings = new HashMap<String, String>();

	/** Map of settings when value is too long to store as String, key is the setting key */
	/**
	 * When value is too long to store as String, we try to store value in this map. We then have to check which map from
	 * settings or settingsClob is to be used when retrieving values.
	 */
	@PersistentMap(elementType = String.class, keyType = String.class, keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@ElementJoinColumn(name = "KeyValueClob")
	@KeyColumn(name = "KeyName")
	@ContainerTable(name = "PluggableExchangePointSettings", joinColumns = @XJoinColumn(name = "PluggableExchangePointOID"))
	@ElementDependent(true)
	private Map<String, String> settingsClob = new HashMap<String, String>();

	/** Constructor */
	public PluggableExchangePoint() {
		super();
		// Limits a new exchange point to one concurrent connection. The instance built for
		// PCRegistry.register in the static block also runs this.
		setMaxConcurrentConnections(1);
	}

	@Override
	public boolean supportsMultipleMessagesPerConnection() {
		return true;
	}

	/**
	 * @return string representation of this transport type
	 */
	@Override
	public String getTransportType() {
		return PluggableExchangePoint.TRANSPORT_TYPE;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elronor.collaboration.transport.ExchangePoint#copy()
	 */
	@Override
	public Object copy() {
		// copyInto does all the field copying, so the fresh instance starts from the constructor
		// defaults and empty maps before they are filled.
		final PluggableExchangePoint theCopy = new PluggableExchangePoint();

		copyInto(theCopy);

		return theCopy;
	}

	/*
	 * (non-javadoc)
	 * 
	 * @seecom.elronor.collaboration.transport.ExchangePoint#copyInto(java. lang.Object)
	 */
	@Override
	public void copyInto(Object destination) {
		// A null destination is ignored. A destination of any other class fails at the cast below
		// with ClassCastException, after the superclass has already copied its fields.
		if (destination == null) {
			return;
		}

		super.copyInto(destination);

		PluggableExchangePoint theCopy = (PluggableExchangePoint) destination;
		// Uses the pc accessors so an attached StateManager on either side sees the read and the
		// write. putAll merges into the destination maps rather than replacing them, so entries
		// that exist only in the destination survive.
		pcSetdefinitionName(theCopy, pcGetdefinitionName(this));
		pcGetsettings(theCopy).putAll(pcGetsettings(this));
		pcGetsettingsClob(theCopy).putAll(pcGetsettingsClob(this));
	}

	/**
	 * Returns the name of the Pluggable Transport Definition for this Pluggable Exchange Point.
	 * 
	 * @return the name of the Pluggable Transport Definition for this Pluggable Exchange Point.
	 */
	public String getDefinitionName() {
		return pcGetdefinitionName(this);
	}

	@Override
	public String getTypeForDisplay() {
		// Starts from the generic display name of the PLUGGABLE type. The definition name is
		// appended in parentheses only for a migration pickup transport, or for a migration
		// delivery transport whose owning party exists and is not local; every other case returns
		// the bare type name.
		final StringBuilder type = new StringBuilder(ExchangePointType.getTypeForDisplay(getTransportType()));
		if (MigrationTransportHelper.isMigrationPickupTransport(this)) {
			return type.append(" (").append(pcGetdefinitionName(this)).append(")").toString();
		} else if (MigrationTransportHelper.isMigrationDeliveryTransport(this) && (getOwningParty() != null)
				&& !getOwningParty().isLocal()) {
			return type.append(" (").append(pcGetdefinitionName(this)).append(")").toString();
		} else {
			return type.toString();
		}
	}

	/**
	 * Sets the name of the associated Pluggable Transport Definition for this Pluggable ExchangePoint.
	 * 
	 * @param name of the associated Pluggable Transport Definition for this Pluggable ExchangePoint.
	 */
	public void setDefinitionName(String name) {
		pcSetdefinitionName(this, name);
		// Recorded after the field is set, so the change carries the new name. Settings stored
		// under the old definition keep their map and their encryption form.
		addChange(DEFINITION_NAME, name);
	}

	/**
	 * Returns all settings, with encrypted values decrypted.
	 * 
	 * @return Settings as key=value pairs in an unmodifiable map.
	 */
	public Map<String, String> getAllSettings() {
		// Gathers keys from both maps and resolves each one through getSetting. Encrypted values
		// therefore come back decrypted, and a key present in both maps yields the single value
		// getSetting chooses.
		final HashMap<String, String> allSettings = new HashMap<String, String>();
		for (String key : (Set<String>) pcGetsettings(this).keySet()) {
			allSettings.put(key, getSetting(key));
		}

		for (String key : (Set<String>) pcGetsettingsClob(this).keySet()) {
			allSettings.put(key, getSetting(key));
		}

		// Callers get a read-only snapshot; changes must go through setSetting,
		// setSettingEncrypted or removeSetting.
		return Collections.unmodifiableMap(allSettings);
	}

	public boolean isScriptInClob() {
		// True only when settingsClob holds a non-null value under the Script key; an empty map
		// short-circuits the lookup.
		return !pcGetsettingsClob(this).isEmpty() && pcGetsettingsClob(this).get("Script") != null;
	}

	/**
	 * Returns the value for the specified setting key.
	 * 
	 * @param keyName the name for the key for the desired value.
	 * @return the value for the specified setting key.
	 */
	public String getSetting(String keyName) {
		// For a key the definition marks as encrypted, a non-blank settingsClob value of a
		// CLOB-typed key is decrypted, otherwise the settings value is decrypted. For any other
		// key, a non-null settingsClob value of a CLOB-typed key wins, else the settings value is
		// used. Example: an unencrypted CLOB-typed key with no clob entry falls back to settings.
		try {
			final PluggableTransportDefinition ptDef = PluggableTransportDefinitions.getInstance()
					.getTransportDefinition(pcGetdefinitionName(this));
			// A null definition, or a key with no setting definition, skips decryption and is read
			// as plain text.
			if ((ptDef != null) && (ptDef.getSettingDefinitionsMap().get(keyName) != null)
					&& ptDef.getSettingDefinitionsMap().get(keyName).isEncrypt()) {
				// Blank clob values fall through to settings here, while the unencrypted branch
				// below only skips null ones.
				if (PluggableClobUtil.isClobType(pcGetdefinitionName(this), keyName)
						&& StringUtils.isNotBlank((String) pcGetsettingsClob(this).get(keyName))) {
					return getDecryptedValue(keyName, (String) pcGetsettingsClob(this).get(keyName));
				}
				return getDecryptedValue(keyName, (String) pcGetsettings(this).get(keyName));
			} else if (PluggableClobUtil.isClobType(pcGetdefinitionName(this), keyName)
					&& pcGetsettingsClob(this).get(keyName) != null) {
				return (String) pcGetsettingsClob(this).get(keyName);
			}
			return (String) pcGetsettings(this).get(keyName);
		} catch (PluggableTransportException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not find definition when getting setting " + keyName + " for the pluggable transport "
						+ getFriendlyName(), e);
			}
			return (String) pcGetsettings(this).get(keyName);
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not decrypt the setting " + keyName + " on pluggable transport " + getFriendlyName(),
						e);
			}
			// Null tells the caller that decryption failed outright.
			return null;
		}
	}

	/**
	 * Returns the value unchanged when it is null or blank, and also when Encryptor fails, so
	 * callers may receive ciphertext instead of an error. The failure is logged only at debug
	 * level.
	 */
	private String getDecryptedValue(String keyName, String value) throws IOException {
		String decryptedValue = value;
		if (StringUtils.isNotBlank(value)) {
			try {
				decryptedValue = Encryptor.decryptString(value);
			} catch (GeneralSecurityException | IOException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Could not decrypt the setting " + keyName + " on pluggable transport "
							+ getFriendlyName(), e);
				}
			}
		}
		return decryptedValue;
	}

	/**
	 * Returns the value for the specified setting key without decrypting it, if it is an encrypted setting.
	 * 
	 * @param keyName the name for the key for the desired value
	 * @return the encrypted value for the specified setting key
	 */
	public String getSettingRaw(String keyName) {
		// Picks the map by CLOB type alone and never decrypts. Unlike getSetting, an absent CLOB
		// entry does not fall back to settings.
		if (PluggableClobUtil.isClobType(pcGetdefinitionName(this), keyName)) {
			return (String) pcGetsettingsClob(this).get(keyName);
		}
		return (String) pcGetsettings(this).get(keyName);
	}

	/**
	 * Clears all setting values
	 * 
	 */
	public void clearSettings() {
		// Both maps are cleared, and each clear is recorded as its own change under the
		// clearSettings key.
		pcGetsettings(this).clear();
		addChange("clearSettings", pcGetsettings(this));
		pcGetsettingsClob(this).clear();
		addChange("clearSettings", pcGetsettingsClob(this));
	}

	/**
	 * Sets the value for the specified encrypted setting key.
	 * 
	 * @param keyName the name for the key for the desired value
	 * @param value the value to set for the key
	 */
	public void setSettingEncrypted(String keyName, String value) {
		try {
			// Always encrypts and stores in settings, whatever the definition says about CLOB type
			// or encryption. getSetting later decrypts the value only if the definition marks the
			// key as encrypted.
			pcGetsettings(this).put(keyName, Encryptor.encryptString(value));
			addChange("setSetting", pcGetsettings(this));
		} catch (GeneralSecurityException gse) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not set setting for " + keyName + " , value not set");
			}
			// An encryption failure leaves the map unchanged and surfaces as an unchecked
			// IllegalStateException.
			throw new IllegalStateException("Could not encrypt the setting " + keyName, gse);
		}
	}

	/**
	 * Sets the value for the specified setting key.
	 * 
	 * @param keyName the name for the key for the desired value
	 * @param value the value to set for the key
	 */
	public void setSetting(String keyName, String value) {
		try {
			// The call chain throws NullPointerException when the definition lookup returns null
			// or the key has no setting definition. That case is handled below by storing the
			// plain value in settings.
			if (PluggableTransportDefinitions.getInstance()
					.getTransportDefinition(pcGetdefinitionName(this)).getSettingDefinitionsMap().get(keyName)
					.isEncrypt()) {
				// Encrypted keys are encrypted before being placed in the map their CLOB type
				// selects; unencrypted keys go there as given.
				if (PluggableClobUtil.isClobType(pcGetdefinitionName(this), keyName)) {
					pcGetsettingsClob(this).put(keyName, Encryptor.encryptString(value));
					addChange("setSetting", pcGetsettingsClob(this));
				} else {
					pcGetsettings(this).put(keyName, Encryptor.encryptString(value));
					addChange("setSetting", pcGetsettings(this));
				}
			} else {
				if (PluggableClobUtil.isClobType(pcGetdefinitionName(this), keyName)) {
					pcGetsettingsClob(this).put(keyName, value);
					addChange("setSetting", pcGetsettingsClob(this));
				} else {
					pcGetsettings(this).put(keyName, value);
					addChange("setSetting", pcGetsettings(this));
				}
			}
		} catch (NullPointerException e) {
			// Only non-blank values are logged, and only at debug level, so clearing keys with no
			// definition stays quiet.
			if (StringUtils.isNotBlank(value)) {
				logger.debug("Could not find definition when setting " + keyName + " on pluggable transport "
						+ getFriendlyName(), e);
			}
			// Falls back to the settings map with the value left unencrypted.
			pcGetsettings(this).put(keyName, value);
			addChange("setSetting", pcGetsettings(this));
		} catch (GeneralSecurityException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Could not encrypt the setting " + keyName + " on pluggable transport " + getFriendlyName(), e);
			}
			throw new IllegalStateException("Could not encrypt the setting " + keyName + " on pluggable transport "
					+ getFriendlyName(), e);
		} catch (PluggableTransportException e) {
			logger.warn("Could not find definition when setting " + keyName + " on pluggable transport " + getFriendlyName(),
					e);
			// An unresolvable definition name is logged as a warning, and the value is stored
			// unencrypted in settings. This matches the fallback getSetting uses for the same
			// failure.
			pcGetsettings(this).put(keyName, value);
			addChange("setSetting", pcGetsettings(this));
		}
	}

	/**
	 * Removes the value for the specified setting key.
	 * 
	 * @param keyName the name for the key for the desired value to remove
	 */
	public void removeSetting(String keyName) {
		// Removes the key from both maps, since it may live in either. A change is recorded only
		// for a map that returned a non-null previous value, so a key mapped to null records
		// nothing.
		if (pcGetsettings(this).remove(keyName) != null) {
			addChange("removeSetting", pcGetsettings(this));
		}
		if (pcGetsettingsClob(this).remove(keyName) != null) {
			addChange("removeSetting", pcGetsettingsClob(this));
		}
	}

	/**
	 * Determines whether the PluggableExchangePoint is complete by checking if the definition name has been set and the
	 * super class(es) report complete. This determines if all required fields have been set.
	 * 
	 * @return whether the PluggableExchangePoint is complete.
	 */
	@Override
	public boolean isComplete() {
		// A null, empty or blank definition name makes the point incomplete, and the superclass
		// checks are then not evaluated.
		return (!StringUtil.isNullEmptyOrBlank(pcGetdefinitionName(this)) && super.isComplete());
	}

	/**
	 * @param visitor to accept
	 */
	@Override
	public void accept(ExchangePointVisitor visitor) throws VisitException {
		// Double dispatch: routes the visitor to its pluggable-specific method.
		visitor.visitPluggableExchangePoint(this);
	}

	/**
	 * Calculates a formulaic representation of this configuration.
	 * 
	 * @return int
	 */
	@Override
	protected int createFingerprint() {

		// A blank URL only produces a warning. The fingerprint is still computed from the
		// definition name and URL, and HashCodeBuilder accepts nulls.
		String url = getUrl();
		if (StringUtil.isNullEmptyOrBlank(url)) {
			logger.warn("The Url is null!  Make sure pluggable transport [" + pcGetdefinitionName(this)
					+ "] is defined properly in "
					+ "pluggabletransports.xml, and make sure implementation class is available in the class path");
		}

		return new HashCodeBuilder().append(getDefinitionName()).append(getUrl()).toHashCode();
	}

	/**
	 * Uses the pluggable definition name to get the pointer to the implementing class.
	 * 
	 * @return specified PT definition class
	 */
	private String getPluggableClassName() {
		// Returns the placeholder ? when the definition lookup throws PluggableTransportException;
		// the exception is discarded.
		String name = "?";
		try {
			name = PluggableTransportDefinitions.getInstance().getTransportDefinition(pcGetdefinitionName(this))
					.getClassName();
		} catch (PluggableTransportException e) {
		}
		return name;
	}

	/**
	 * Retrieves a friendly representation of the URL the exchange point connects to. A single space is returned when no
	 * URL is set.
	 * 
	 * @return URL of the exchange point used for display.
	 */
	@Override
	public String getUrlForDisplay() {
		// An empty URL is returned as is; only null becomes a single space.
		return ((getUrl() == null) ? " " : getUrl());
	}

	/**
	 * Method to retrieve a <code>PluggableExchangePoint</code> based on the friendly name.
	 * 
	 * @param friendlyName of the <code>PluggableExchangePoint</code> to retrieve.
	 * @return object matching the friendly name.
	 */
	public static PluggableExchangePoint getPluggableExchangePoint(String friendlyName) {

		PluggableExchangePoint pep = null;
		final TypedQuery<PluggableExchangePoint> query = PersistenceUtil.currentEntityManager().createNamedQuery(
				"PluggableExchangePoint.findByName", PluggableExchangePoint.class);

		query.setParameter(FRIENDLY_NAME, friendlyName);

		final List<PluggableExchangePoint> exchangePoints = query.getResultList();

		// Each match overwrites pep, so when several exchange points share the friendly name, the
		// last in result order is returned. Null is returned when none match.
		for (PluggableExchangePoint exchangePoint : exchangePoints) {

			pep = exchangePoint;

		}

		return pep;
	}

	/**
	 * Method to retrieve a <code>PluggableExchangePoint</code> based on the exchange point type.
	 * 
	 * @param definitionName of the <code>PluggableExchangePoint</code> to retrieve.
	 * @return object matching the definition name.
	 */
	public static List<PluggableExchangePoint> getPluggableExchangePointsByDefinition(String definitionName) {

		// Runs the findByType named query with the definition name bound; the list is empty when
		// nothing matches.
		final TypedQuery<PluggableExchangePoint> query = PersistenceUtil.currentEntityManager().createNamedQuery(
				"PluggableExchangePoint.findByType", PluggableExchangePoint.class);

		query.setParameter(DEFINITION_NAME, definitionName);

		return query.getResultList();
	}

	/**
	 * Class implements Persistence Capable interface
	 */
	private static int pcInheritedFieldCount = com.elronor.collaboration.transport.ExchangePoint
			.pcGetManagedFieldCount();
	/**
	 * OpenJPA field metadata. The three arrays are index-aligned, listing definitionName, settings
	 * and settingsClob in the order used by the pc switch statements, and they must be filled
	 * before the registration block runs.
	 */
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;
	/**
	 * Class references cached by the ternaries in the static blocks, so each name is loaded
	 * through loadClass at most once.
	 */
	static Class exchangePointClass;
	static Class stringClass;
	static Class mapClass;
	static Class pluggableExchangePointClass;

	// set field names
	static {
		pcFieldNames = new String[] { "definitionName", "settings", "settingsClob" };
	}

	// set field types
	static {
		// Both map fields use mapClass: the first ternary loads it and the second finds it already
		// cached.
		pcFieldTypes = new Class[] { stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
				mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map")),
				mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map")) };
	}

	// set field flags
	static {
		pcFieldFlags = new byte[] { 26, 5, 5 };
	}

	// enhancement contract version
	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, an Error, so a failure during static
	 * initialisation aborts loading of this class.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// set up for persistence
	static {

		// Must follow the name, type and flag blocks, since static blocks run in source order and
		// register receives those arrays. Registration also constructs a PluggableExchangePoint
		// instance.
		pcPCSuperclass = exchangePointClass != null ? exchangePointClass
				: (exchangePointClass = loadClass("com.elronor.collaboration.transport.ExchangePoint"));
		PCRegistry.register(pluggableExchangePointClass != null ? pluggableExchangePointClass
				: (pluggableExchangePointClass = loadClass("com.elronor.collaboration.transport.pluggable.PluggableExchangePoint")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PluggableExchangePoint", new PluggableExchangePoint());
	}

	// constructor/clear methods
	@Override
	protected void pcClearFields() {
		// Nulls the maps as well, so an instance from pcNewInstance with clear set has no settings
		// maps until the StateManager supplies them.
		super.pcClearFields();
		this.definitionName = null;
		this.settings = null;
		this.settingsClob = null;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object obj, boolean clear) {
		PluggableExchangePoint result = new PluggableExchangePoint();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = stateManager;
		// Fills the key fields from the given object id after the StateManager is attached.
		result.pcCopyKeyFieldsFromObjectId(obj);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
		PluggableExchangePoint result = new PluggableExchangePoint();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = stateManager;
		return result;
	}

	// field copy methods
	protected static int pcGetManagedFieldCount() {
		// Three own fields on top of the superclass count. This must match the length of
		// pcFieldNames and the cases in the switch statements.
		return 3 + com.elronor.collaboration.transport.ExchangePoint.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index) {
		// Converts the absolute field index to this class's local index. With N inherited fields,
		// index N+1 gives 1 and replaces settings; any index below N goes to the superclass, and
		// any above N+2 throws IllegalArgumentException.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
		case 0:
			this.definitionName = pcStateManager.replaceStringField(this, index);
			return;
		case 1:
			this.settings = (Map) pcStateManager.replaceObjectField(this, index);
			return;
		case 2:
			this.settingsClob = (Map) pcStateManager.replaceObjectField(this, index);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcReplaceFields(int[] index) {
		int i = 0;
		// Applies each index in array order. An invalid index throws partway through, leaving the
		// earlier fields already replaced.
		while (i < index.length) {
			pcReplaceField(index[i]);
			i++;
		}
	}

	@Override
	public void pcProvideField(int index) {

		// Uses the same index split as pcReplaceField, but hands the current value to the
		// StateManager instead of taking a new one.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
		case 0:
			pcStateManager.providedStringField(this, index, this.definitionName);
			return;
		case 1:
			pcStateManager.providedObjectField(this, index, this.settings);
			return;
		case 2:
			pcStateManager.providedObjectField(this, index, this.settingsClob);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcProvideFields(int[] index) {
		int i = 0;
		while (i < index.length) {
			pcProvideField(index[i]);
			i++;
		}

	}

	/**
	 * Copies field references directly, bypassing the StateManager, so the maps end up shared with
	 * obj rather than duplicated.
	 */
	protected void pcCopyField(PluggableExchangePoint obj, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(obj, index);
			return;
		}
		switch (i) {
		case 0:
			this.definitionName = obj.definitionName;
			return;
		case 1:
			this.settings = obj.settings;
			return;
		case 2:
			this.settingsClob = obj.settingsClob;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcCopyFields(Object obj, int[] index) {
		PluggableExchangePoint other = (PluggableExchangePoint) obj;
		// Both instances must share one StateManager, and it must be non-null. Otherwise the
		// method throws IllegalArgumentException or IllegalStateException respectively.
		if ((other.pcStateManager != this.pcStateManager)) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}

		for (int field : index) {
			pcCopyField(other, field);
		}

	}

	private static final String pcGetdefinitionName(PluggableExchangePoint obj) {
		// New or detached instances read the field directly. Managed ones first report the access,
		// so the StateManager can load the value if needed.
		if (obj.pcStateManager == null) {
			return obj.definitionName;
		}
		obj.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return obj.definitionName;
	}

	private static final void pcSetdefinitionName(PluggableExchangePoint obj, String val) {
		// Without a StateManager the field is assigned directly. Otherwise the StateManager
		// receives the old and new values and performs the assignment.
		if (obj.pcStateManager == null) {
			obj.definitionName = val;
			return;
		}
		obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 0, obj.definitionName, val, 0);
	}

	private static final Map pcGetsettings(PluggableExchangePoint obj) {
		// The maps are declared with lazy fetch, so this access notification is what lets a
		// managed instance load them before use.
		if (obj.pcStateManager == null) {
			return obj.settings;
		}
		obj.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return (Map) obj.settings;
	}

	private static final void pcSetsettings(PluggableExchangePoint obj, Map val) {
		if (obj.pcStateManager == null) {
			obj.settings = val;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, pcInheritedFieldCount + 1, obj.settings, val, 0);
	}

	private static final Map pcGetsettingsClob(PluggableExchangePoint obj) {
		if (obj.pcStateManager == null) {
			return obj.settingsClob;
		}
		obj.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return (Map) obj.settingsClob;
	}

	private static final void pcSetsettingsClob(PluggableExchangePoint obj, Map val) {
		if (obj.pcStateManager == null) {
			obj.settingsClob = val;
			return;
		}
		obj.pcStateManager.settingObjectField(obj, pcInheritedFieldCount + 2, obj.settingsClob, val, 0);
	}

	// serialization methods
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The read order must mirror writeExternal exactly: unmanaged data, detached state,
		// StateManager, the inherited fields, then this class's three fields. Adding a field means
		// changing both methods.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// Restores whatever writeExternal wrote in this slot, which is null when the object was
		// written without a StateManager.
		pcReplaceStateManager((StateManager) in.readObject());
		this.className = (String) in.readObject();
		this.consumptionProps = (ConsumptionProperties) in.readObject();
		this.dmzZone = (DmzZone) in.readObject();
		this.doBackup = in.readBoolean();
		this.documentService = (DocumentService) in.readObject();
		this.enabled = in.readBoolean();
		this.fingerprint = in.readInt();
		this.friendlyName = (String) in.readObject();
		this.friendlyUrl = (String) in.readObject();
		this.holdMessagesForPickup = in.readBoolean();
		this.inlinePostProcessors = (InlineProcessorList) in.readObject();
		this.inlineProcessors = (InlineProcessorList) in.readObject();
		this.integration = in.readBoolean();
		this.isSequenced = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.maxConcurrentConnections = in.readInt();
		this.maxConsumableFileSize = in.readLong();
		this.maxMessagesPerConnection = in.readInt();
		this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) in.readObject();
		this.notifyListeners = in.readBoolean();
		this.owningProtocol = (BusinessProtocol) in.readObject();
		this.party = (Party) in.readObject();
		this.postProcessingScript = (String) in.readObject();
		this.privateExchangePoint = (ExchangePoint) in.readObject();
		this.remoteUrl = (String) in.readObject();
		this.restrictConsumableFileSize = in.readBoolean();
		this.retries = in.readInt();
		this.schedule = (List) in.readObject();
		// When a StateManager was restored, it is notified after each collection field is read
		// (schedule here, settings and settingsClob below), so it can process the freshly
		// deserialized collection.
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(28);
		this.security = (ExchangePointSecurity) in.readObject();
		this.sequenceTimeout = in.readLong();
		this.url = (String) in.readObject();
		this.useCommunityMessageDelivery = in.readBoolean();
		this.definitionName = (String) in.readObject();
		this.settings = (Map) in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(34);
		this.settingsClob = (Map) in.readObject();
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(35);
	}

	@Override
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		// With a StateManager, writeDetached may write the detached form itself and return true,
		// which ends the method. Without one, the detached state and a null placeholder fill the
		// two slots that readExternal reads next.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		// From here the order matches the read order in readExternal, with primitives written by
		// the matching writeX calls.
		out.writeObject(this.className);
		out.writeObject(this.consumptionProps);
		out.writeObject(this.dmzZone);
		out.writeBoolean(this.doBackup);
		out.writeObject(this.documentService);
		out.writeBoolean(this.enabled);
		out.writeInt(this.fingerprint);
		out.writeObject(this.friendlyName);
		out.writeObject(this.friendlyUrl);
		out.writeBoolean(this.holdMessagesForPickup);
		out.writeObject(this.inlinePostProcessors);
		out.writeObject(this.inlineProcessors);
		out.writeBoolean(this.integration);
		out.writeBoolean(this.isSequenced);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeInt(this.maxConcurrentConnections);
		out.writeLong(this.maxConsumableFileSize);
		out.writeInt(this.maxMessagesPerConnection);
		out.writeObject(this.metadataTemplateConsumption);
		out.writeBoolean(this.notifyListeners);
		out.writeObject(this.owningProtocol);
		out.writeObject(this.party);
		out.writeObject(this.postProcessingScript);
		out.writeObject(this.privateExchangePoint);
		out.writeObject(this.remoteUrl);
		out.writeBoolean(this.restrictConsumableFileSize);
		out.writeInt(this.retries);
		out.writeObject(this.schedule);
		out.writeObject(this.security);
		out.writeLong(this.sequenceTimeout);
		out.writeObject(this.url);
		out.writeBoolean(this.useCommunityMessageDelivery);
		// This class's own fields come last, after every inherited field.
		out.writeObject(this.definitionName);
		out.writeObject(this.settings);
		out.writeObject(this.settingsClob);
	}

	@Override
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}
}
