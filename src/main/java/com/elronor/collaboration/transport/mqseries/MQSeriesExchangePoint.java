/*
 * Holds the settings of an MQSeries exchange point (channel, host and stand-by host, port, queue
 * manager and queue, character-set conversion, client mode, segmentation, persistence mode and
 * SSL) and stores them as a JPA entity in a joined-inheritance table. Each public accessor goes
 * through a static pcGet/pcSet pair. That pair touches the field directly when no OpenJPA
 * StateManager is attached, and otherwise reports the access or change to the state manager. The
 * fifteen own fields share one index scheme: an absolute field index minus the inherited field
 * count gives a position from 0 to 14, and that position must match pcFieldNames, pcFieldTypes,
 * the switch cases and the accessor offsets. Most setters also pass a key and the new value to
 * addChange. readExternal must read exactly the sequence writeExternal writes, inherited fields
 * first.
 */
package com.elronor.collaboration.transport.mqseries;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Exchange point describing an MQSeries transport: connection parameters, queue manager and
 * queue name.
 */
@SuppressWarnings({
		"rawtypes", "unchecked", "PMD"
})
@Entity
@Table(name = "MQSeriesExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class MQSeriesExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable {

	/**
	 * A String key indicating the type of this transport.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.MQSERIES.name();

	/**
	 * Default coded character set ID.
	 */
	public static final int DEFAULT_CHARACTER_SET = 819;

	/**
	 * Default port number to use when connecting to an IBM MQSeries server.
	 */
	public static final int DEFAULT_PORT = 1414;

	/** The MQServer 'Channel' name for a non-pub/sub MQSeries Client. */
	@SuppressWarnings({
			"PMD.SingularField"
	})
	@Column(name = "Channel")
	String channel;

	/**
	 * Flag indicating that character conversion should occur for messages moving from a foreign
	 * operating system to Cyclone. Setting this field to <code>true</code> enables character
	 * set conversion.
	 */
	@SuppressWarnings({
			"PMD.SingularField"
	})
	@Column(name = "ConvertUsingCCSID")
	boolean convertUsingCCSID = true;

	/**
	 * Only applicable when {@link #convertUsingCCSID} is <code>true</code>. The Coded
	 * Character Set ID (CCSID) to use when converting characters. This field defaults to
	 * <code>819</code>.
	 */
	@Column(name = "CharacterSet")
	int characterSet = DEFAULT_CHARACTER_SET;

	/** The host this connection binds to. */
	@Column(name = "Host")
	String host;

	// When true, isComplete also requires a non-blank standByHost. Defaults to false, so a new
	// instance needs no stand-by host.
	@SuppressWarnings({
			"PMD.SingularField"
	})
	@Column(name = "MultiInstanceEnabled")
	boolean multiInstanceEnabled = false;

	// Second host for a multi-instance queue manager. isComplete looks at it only while
	// multiInstanceEnabled is true, so it may stay null otherwise.
	@SuppressWarnings({
			"PMD.SingularField"
	})
	@Column(name = "StandByHost")
	String standByHost;

	/** The port upon which to connect. */
	@Column(name = "Port")
	int port = DEFAULT_PORT;

	/** The name of the Queue Manager. */
	@Column(name = "QueueManager")
	String queueManager;

	/** The queue name which is used to consume to or receive from. */
	@Column(name = "QueueName")
	String queueName;

	/**
	 * This is a flag that indicates whether or not we connect as a client to another MQSeries queue
	 * manager or as a master queue manager.
	 */
	@Column(name = "ClientModeEnabled")
	boolean clientModeEnabled = true;

	/**
	 * This is a flag that indicates whether or not apply the segmentation and reassembly logic at
	 * this exchange point.
	 */
	@SuppressWarnings({
			"PMD.SingularField"
	})
	@Column(name = "SegmentationEnabled")
	boolean segmentationModeEnabled = false;

	/**
	 * Defaults to 'MQ', here so that JPA Can still persist when unset.
	 */
	@SuppressWarnings({
			"PMD.SingularField"
	})
	@Column(name = "SegmentationType")
	String segmentationType = "MQ";

	/** Defaults to 1MB, here so that JPA Can still persist when unset. */
	@SuppressWarnings({
			"PMD.SingularField"
	})
	@Column(name = "SegmentationSize")
	int segmentationSize = 1000000;

	/**
	 * The persistence mode to use when this transport posts messages to an MQ Queue Manager.
	 */
	@SuppressWarnings({
			"PMD.SingularField"
	})
	@Column(name = "PersistenceMode")
	int persistenceMode = 2;

	// pcFieldNames lists this exact name at position 0, and pcGetSSLEnabled reads it at that
	// offset. Renaming the field means renaming that entry too.
	@SuppressWarnings({
			"PMD.SingularField"
	})
	@Column(name = "SSLEnabled")
	boolean SSLEnabled = false;

	/**
	 * No-argument constructor.
	 */
	public MQSeriesExchangePoint() {
		// Every new instance starts with one concurrent connection, including the one copy() fills
		// and the template registered with PCRegistry. The value holds until a setter or a copy
		// replaces it.
		setMaxConcurrentConnections(1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTransportType() {
		// Returns the name of ExchangePointType.MQSERIES, fixed when the class loads, so every
		// instance reports the same key.
		return TRANSPORT_TYPE;
	}

	/**
	 * Returns <code>true</code> if this exchange point connects to a multi-instance queue manager,
	 * in which case a stand-by host is required for the exchange point to be complete.
	 *
	 * @return <code>true</code> if multi-instance mode is enabled
	 */
	public boolean isMultiInstanceEnabled() {
		// Reads through the accessor rather than the field, so a managed instance lets its state
		// manager load the value first.
		return pcGetmultiInstanceEnabled(this);
	}
	
	public void setMultiInstanceEnabled(boolean multiInstanceEnabled) {
		// Stores the value through the accessor so a managed instance's state manager sees the
		// write. No addChange call is made here.
		pcSetmultiInstanceEnabled(this, multiInstanceEnabled);
	}
	
	public String getStandByHost() {
		// May return null. isComplete treats null, empty and whitespace-only values alike as
		// missing.
		return pcGetstandByHost(this);
	}

	public void setStandByHost(String standByHost) {
		// Accepts any value, including a blank one. Completeness is judged later by isComplete.
		pcSetstandByHost(this, standByHost);
	}

	/**
	 * Return the value of {@link #host}.
	 *
	 * @return the host.
	 */
	public String getHost() {
		return pcGethost(this);
	}

	/**
	 * Set the value of {@link #host}.
	 *
	 * @param host The host to set.
	 */
	public void setHost(final String host) {
		// Stores the value through pcSethost first, then hands the key "SetHost" and the new host
		// to addChange. The other recording setters below follow the same two steps with their own
		// keys.
		pcSethost(this, host);
		addChange("SetHost", host);
	}

	/**
	 * Return the value of {@link #port}.
	 *
	 * @return the port
	 */
	public int getPort() {
		return pcGetport(this);
	}

	/**
	 * Set the value of {@link #port}.
	 *
	 * @param port the port to set
	 */
	public void setPort(final int port) {
		pcSetport(this, port);
		// No range check: 0, a negative number or a value above 65535 is stored and recorded as
		// given.
		addChange("SetPort", port);
	}

	/**
	 * Return the value of {@link #channel}.
	 *
	 * @return the channel
	 */
	public String getChannel() {
		return pcGetchannel(this);
	}

	/**
	 * Set the value of {@link #channel}.
	 * 
	 * @param channel the channel to set
	 */
	public void setChannel(final String channel) {
		pcSetchannel(this, channel);
		// A blank channel is accepted here but makes isComplete return false.
		addChange("SetChannel", channel);
	}

	/**
	 * Returns the value of {@link #persistenceMode}.
	 * 
	 * @return the persistence mode
	 */
	public int getPersistenceMode() {
		return pcGetpersistenceMode(this);
	}

	/**
	 * Set the value of {@link #persistenceMode}.
	 * 
	 * @param persistenceMode the persistence mode to set
	 */
	public void setPersistenceMode(final int persistenceMode) {
		pcSetpersistenceMode(this, persistenceMode);
		// The value is stored without validation, so any int reaches the column.
		addChange("SetPersistenceMode", persistenceMode);
	}

	/**
	 * Returns the value of {@link #characterSet}.
	 * 
	 * @return the character set
	 */
	public int getCharacterSet() {
		return pcGetcharacterSet(this);
	}

	/**
	 * Set the value of {@link #characterSet}. Defaults to 819.
	 * 
	 * @param characterSet the character set to set
	 */
	public void setCharacterSet(final int characterSet) {
		pcSetcharacterSet(this, characterSet);
		// No validation. A value of 0 is stored as is, which is also what pcClearFields leaves
		// behind.
		addChange("SetCharacterSet", characterSet);
	}

	/**
	 * Queries whether character conversion should occur for files coming from a foreign operating
	 * system to Cyclone.
	 *
	 * @return <code>true</code> if character conversion should occur, otherwise <code>false</code>
	 */
	public boolean isConvertUsingCCSID() {
		return pcGetconvertUsingCCSID(this);
	}

	/**
	 * Set the value of {@link #convertUsingCCSID}.
	 *
	 * @param convertUsingCCSID <code>true</code> to convert using CCSID, <code>false</code>
	 *        otherwise.
	 */
	public void setConvertUsingCCSID(final boolean convertUsingCCSID) {
		pcSetconvertUsingCCSID(this, convertUsingCCSID);
		addChange("ConvertUsingCCSID", convertUsingCCSID);
	}

	/**
	 * Returns the value of {@link #queueManager}.
	 * 
	 * @return the queue manager
	 */
	public String getQueueManager() {
		return pcGetqueueManager(this);
	}

	/**
	 * Set the value of {@link #queueManager}.
	 *
	 * @param queueManager The name of the queue manager.
	 */
	public void setQueueManager(final String queueManager) {
		pcSetqueueManager(this, queueManager);
		// The queue manager name is one of the four strings isComplete requires to be non-blank.
		addChange("SetQueueManager", queueManager);
	}

	/**
	 * Returns the value of {@link #queueName}.
	 * 
	 * @return the queue name
	 */
	public String getQueueName() {
		return pcGetqueueName(this);
	}

	/**
	 * Set the value of {@link #queueName}.
	 *
	 * @param queueName to use.
	 */
	public void setQueueName(final String queueName) {
		pcSetqueueName(this, queueName);
		// The queue name is required by isComplete, and it also feeds the fingerprint and both
		// toString forms.
		addChange("SetQueueName", queueName);
	}

	/**
	 * Returns the value of the {@link #clientModeEnabled} flag.
	 * 
	 * @return <code>true</code> if the client mode is enabled
	 */
	public boolean isClientModeEnabled() {
		return pcGetclientModeEnabled(this);
	}

	/**
	 * Sets the value of the {@link #clientModeEnabled} flag.
	 * 
	 * @param clientModeEnabled the client mode enablement flag
	 */
	public void setClientModeEnabled(final boolean clientModeEnabled) {
		pcSetclientModeEnabled(this, clientModeEnabled);
		// Stored and recorded like the other flags. Nothing in this class reads it besides copy,
		// persistence and serialization.
		addChange("SetClientModeEnabled", clientModeEnabled);
	}

	/**
	 * Returns the value of the {@link #segmentationModeEnabled} flag.
	 * 
	 * @return <code>true</code> if segmentation mode is enabled
	 */
	public boolean isSegmentationModeEnabled() {
		return pcGetsegmentationModeEnabled(this);
	}

	/**
	 * Sets the value of the {@link #segmentationModeEnabled} flag.
	 * 
	 * @param enabled enablement status of segmentation
	 */
	public void setSegmentationModeEnabled(final boolean enabled) {
		pcSetsegmentationModeEnabled(this, enabled);
		addChange("SetSegmentationModeEnabled", enabled);
	}

	/**
	 * @return segmentation type
	 */
	public String getSegmentationType() {
		// Returns "MQ" for a newly constructed instance unless it has been set. After
		// pcClearFields it is null until the state manager loads or replaces it.
		return pcGetsegmentationType(this);
	}

	/**
	 * @param segmentationType the segmentation type to set
	 */
	public void setSegmentationType(final String segmentationType) {
		pcSetsegmentationType(this, segmentationType);
		// Null is accepted. The "MQ" default comes only from the field initializer of a new
		// instance.
		addChange("SetSegmentationType", segmentationType);
	}

	/**
	 * @return maximum segmentation size
	 */
	public int getSegmentationSize() {
		return pcGetsegmentationSize(this);
	}

	/**
	 * @param segmentationSize the maximum segmentation size
	 */
	public void setSegmentationSize(final int segmentationSize) {
		pcSetsegmentationSize(this, segmentationSize);
		// Not checked against zero or negative values. The field initializer gives 1000000 to a
		// new instance.
		addChange("SetSegmentationSize", segmentationSize);
	}

	/**
	 * @return <code>true</code> if SSL/TLS is enabled, <code>false</code> otherwise.
	 */
	public boolean isSSLEnabled() {
		return pcGetSSLEnabled(this);
	}

	/**
	 * @param enabled <code>true</code> to enable SSL/TLS, <code>false</code> to disable SSL/TLS.
	 */
	public void setSSLEnabled(final boolean enabled) {
		// Stores the value through the accessor only, without an addChange call.
		pcSetSSLEnabled(this, enabled);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object copy() {
		// The new instance starts with constructor and field defaults, which copyInto then
		// overwrites. It is returned as Object to match the overridden signature.
		Object theCopy = new MQSeriesExchangePoint();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyInto(final Object destination) {

		/* Nothing to copy into. */
		if (destination == null) {
			// A null destination is a silent no-op. copy() never passes null.
			return;
		}

		// Inherited settings are copied first. The cast on the next line then throws
		// ClassCastException for a destination of any other ExchangePoint type.
		super.copyInto(destination);

		MQSeriesExchangePoint theCopy = (MQSeriesExchangePoint) destination;
		// Both sides go through pc accessors, so a managed source loads each field before it is
		// read and a managed copy's state manager is told of each write. Because the public
		// setters are bypassed, nothing reaches addChange.
		pcSetchannel(theCopy, pcGetchannel(this));
		pcSetcharacterSet(theCopy, pcGetcharacterSet(this));
		pcSethost(theCopy, pcGethost(this));
		pcSetmultiInstanceEnabled(theCopy, pcGetmultiInstanceEnabled(this));
		pcSetstandByHost(theCopy, pcGetstandByHost(this));
		pcSetport(theCopy, pcGetport(this));
		pcSetqueueManager(theCopy, pcGetqueueManager(this));
		pcSetqueueName(theCopy, pcGetqueueName(this));
		pcSetclientModeEnabled(theCopy, pcGetclientModeEnabled(this));
		pcSetsegmentationModeEnabled(theCopy, pcGetsegmentationModeEnabled(this));
		pcSetsegmentationType(theCopy, pcGetsegmentationType(this));
		pcSetsegmentationSize(theCopy, pcGetsegmentationSize(this));
		pcSetconvertUsingCCSID(theCopy, pcGetconvertUsingCCSID(this));
		pcSetpersistenceMode(theCopy, pcGetpersistenceMode(this));
		// All fifteen own fields have now been copied, the same set pcFieldNames lists.
		pcSetSSLEnabled(theCopy, pcGetSSLEnabled(this));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isComplete() {
		// Each required string is tested with StringUtils.isBlank, so null, "" and "   " all count
		// as missing, and the first missing one returns false without checking the rest. Example:
		// channel "SVR.CONN", host "mq1", queue manager "QM1" and queue "IN" with multi-instance
		// off pass all four checks and reach super.isComplete().
		if (StringUtils.isBlank(pcGetchannel(this))) {
			return false;
		}
		if (StringUtils.isBlank(pcGethost(this))) {
			return false;
		}
		if (StringUtils.isBlank(pcGetqueueManager(this))) {
			return false;
		}
		if (StringUtils.isBlank(pcGetqueueName(this))) {
			return false;
		}
		// The stand-by host matters only in multi-instance mode. Example: multiInstanceEnabled
		// true with standByHost " " returns false, while the same blank value with the flag false
		// passes.
		if (pcGetmultiInstanceEnabled(this) && StringUtils.isBlank(pcGetstandByHost(this))) {
			return false;
		}
		// The superclass gets the last say only after every MQ-specific check has passed.
		return super.isComplete();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportsMultipleMessagesPerConnection() {
		// Always true for this transport, whatever the field values.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(final ExchangePointVisitor visitor) throws VisitException {
		// Double dispatch: the visitor's MQSeries-specific method receives this instance, and a
		// VisitException thrown there propagates unchanged.
		visitor.visitMQSeriesExchangePoint(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int createFingerprint() {
		// Only host, port, queue name, channel and queue manager feed the fingerprint, in that
		// order. Changing SSL, segmentation or character-set settings leaves it unchanged, while
		// reordering the appends changes every value. HashCodeBuilder accepts the null strings
		// these getters may return.
		return new HashCodeBuilder().append(getHost()).append(getPort()).append(getQueueName())
				.append(getChannel()).append(getQueueManager()).toHashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// The verbose form is the default string form.
		return toString(true);
	}

	/**
	 * Describes this exchange point by queue name and host.
	 *
	 * @param verbose whether to append the exchange description
	 * @return the description
	 */
	public String toString(final boolean verbose) {
		// With queue "IN.Q", host "mq1" and verbose false this yields "Queue IN.Q on mq1". With
		// verbose true, the result of getInExchange() is appended with no separator. Null values
		// print as "null".
		return "Queue " + getQueueName() + " on " + getHost()
				+ ((verbose) ? getInExchange() : "");
	}

	/**
	 * Returns the URL of this exchange point suitable for display to a user.
	 * 
	 * @return The URL.
	 */
	@Override
	public String getUrlForDisplay() {
		// Maps a null URL to the empty string. getUrl is called twice, so the check relies on both
		// calls returning the same value.
		return (getUrl() == null) ? "" : getUrl();
	}

	// Lazily filled Class cache used by the static initializers below. It is set the first time
	// the matching classForName expression runs.
	static Class exchangePointClass;

	static Class stringClass;

	static Class mqSeriesExchangePointClass;

	// Own persistent field names in alphabetical order. A name's position is the relative index
	// used by pcReplaceField, pcProvideField and pcCopyField, and the offset inside each
	// pcGet/pcSet. Adding or renaming a field means updating all of these together.
	private static String[] pcFieldNames = {
			"SSLEnabled", "channel", "characterSet", "clientModeEnabled", "convertUsingCCSID",
			"host", "multiInstanceEnabled", "persistenceMode", "port", "queueManager", "queueName",
			"segmentationModeEnabled", "segmentationSize", "segmentationType", "standByHost"
	};

	// Types line up one-to-one with pcFieldNames: position 1 (channel) is String, position 2
	// (characterSet) is int, and so on. The conditional expressions load java.lang.String once and
	// reuse the cached Class afterwards.
	private static Class[] pcFieldTypes = {
			boolean.class,
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), int.class,
			boolean.class, boolean.class,
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			boolean.class, int.class, int.class,
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			boolean.class, int.class,
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
			stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))
	};

	// One flag entry per name in pcFieldNames, passed to PCRegistry. The array must keep the same
	// length, fifteen.
	private static byte[] pcFieldFlags = {
			26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26
	};

	// The persistence superclass reported to PCRegistry, resolved through the same cache-or-load
	// pattern.
	private static Class pcPCSuperclass = exchangePointClass != null ? exchangePointClass
			: (exchangePointClass = classForName("com.elronor.collaboration.transport.ExchangePoint"));

	// Read once at class initialization. ExchangePoint's managed field count becomes the offset
	// added to every relative index in this class.
	private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();

	protected transient boolean pcVersionInit;

	static {
		// Registers the name and type arrays, flags, superclass, the alias "MQSeriesExchangePoint"
		// and a template instance with OpenJPA. Static initializers run in textual order, so the
		// arrays above are already assigned, and building the template runs the constructor during
		// class initialization.
		PCRegistry.register(mqSeriesExchangePointClass != null ? mqSeriesExchangePointClass
				: (mqSeriesExchangePointClass = classForName(
						"com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MQSeriesExchangePoint",
				new MQSeriesExchangePoint());
	}

	static Class classForName(final String className) {
		try {
			// A missing class becomes NoClassDefFoundError. Being an Error, it propagates
			// unwrapped even when thrown from a static initializer.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	@Override
	protected void pcClearFields() {
		// Resets inherited fields first, then sets every own field to its Java default of false, 0
		// or null. These differ from the field initializers: port becomes 0 rather than 1414, and
		// segmentationType becomes null rather than "MQ".
		super.pcClearFields();
		SSLEnabled = false;
		channel = null;
		characterSet = 0;
		clientModeEnabled = false;
		convertUsingCCSID = false;
		host = null;
		multiInstanceEnabled = false;
		persistenceMode = 0;
		port = 0;
		queueManager = null;
		queueName = null;
		segmentationModeEnabled = false;
		segmentationSize = 0;
		segmentationType = null;
		standByHost = null;
	}

	@Override
	public PersistenceCapable pcNewInstance(final StateManager sm, final Object oid,
			final boolean clear) {
		// The instance comes from the constructor, so without clear it keeps defaults such as port
		// 1414. With clear, those values are zeroed before the state manager is attached.
		MQSeriesExchangePoint result = new MQSeriesExchangePoint();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		// Key fields are filled from the object id only after the state manager is attached. The
		// other pcNewInstance variant skips this step.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(final StateManager sm, final boolean clear) {
		MQSeriesExchangePoint result = new MQSeriesExchangePoint();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		// 15 is the number of own managed fields, matching the length of pcFieldNames. A subclass
		// would take this total as its own offset.
		return 15 + ExchangePoint.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(final int index) {
		// Converts the absolute index to a position in this class's tables, and a negative result
		// means an inherited field handled by ExchangePoint. Example: with 30 inherited fields,
		// index 35 gives 5 and the host is replaced, while index 45 gives 15 and throws
		// IllegalArgumentException.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
			case 0:
				// Each case takes its value from the state manager and assigns the field directly,
				// bypassing the pcSet accessors so no further setting call is raised.
				this.SSLEnabled = this.pcStateManager.replaceBooleanField(this, index);
				return;
			case 1:
				this.channel = this.pcStateManager.replaceStringField(this, index);
				return;
			case 2:
				this.characterSet = this.pcStateManager.replaceIntField(this, index);
				return;
			case 3:
				this.clientModeEnabled = this.pcStateManager.replaceBooleanField(this, index);
				return;
			case 4:
				this.convertUsingCCSID = this.pcStateManager.replaceBooleanField(this, index);
				return;
			case 5:
				this.host = this.pcStateManager.replaceStringField(this, index);
				return;
			case 6:
				this.multiInstanceEnabled = this.pcStateManager.replaceBooleanField(this, index);
				return;
			case 7:
				this.persistenceMode = this.pcStateManager.replaceIntField(this, index);
				return;
			case 8:
				this.port = this.pcStateManager.replaceIntField(this, index);
				return;
			case 9:
				this.queueManager = this.pcStateManager.replaceStringField(this, index);
				return;
			case 10:
				this.queueName = this.pcStateManager.replaceStringField(this, index);
				return;
			case 11:
				this.segmentationModeEnabled =
						this.pcStateManager.replaceBooleanField(this, index);
				return;
			case 12:
				this.segmentationSize = this.pcStateManager.replaceIntField(this, index);
				return;
			case 13:
				this.segmentationType = this.pcStateManager.replaceStringField(this, index);
				return;
			case 14:
				this.standByHost = this.pcStateManager.replaceStringField(this, index);
				return;
			default:
				// Any relative index above 14 is rejected.
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcReplaceFields(final int[] fields) {
		// Replaces the fields in array order. An empty array does nothing.
		for (int i = 0; i < fields.length; i++) {
			pcReplaceField(fields[i]);
		}
	}

	@Override
	public void pcProvideField(final int index) {
		// Same index translation as pcReplaceField, but here the current field value is handed to
		// the state manager instead of taken from it.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
			case 0:
				// Reads the field directly rather than through pcGet, so no accessingField call is
				// made while providing.
				this.pcStateManager.providedBooleanField(this, index, this.SSLEnabled);
				return;
			case 1:
				this.pcStateManager.providedStringField(this, index, this.channel);
				return;
			case 2:
				this.pcStateManager.providedIntField(this, index, this.characterSet);
				return;
			case 3:
				this.pcStateManager.providedBooleanField(this, index, this.clientModeEnabled);
				return;
			case 4:
				this.pcStateManager.providedBooleanField(this, index, this.convertUsingCCSID);
				return;
			case 5:
				this.pcStateManager.providedStringField(this, index, this.host);
				return;
			case 6:
				this.pcStateManager.providedBooleanField(this, index, this.multiInstanceEnabled);
				return;
			case 7:
				this.pcStateManager.providedIntField(this, index, this.persistenceMode);
				return;
			case 8:
				this.pcStateManager.providedIntField(this, index, this.port);
				return;
			case 9:
				this.pcStateManager.providedStringField(this, index, this.queueManager);
				return;
			case 10:
				this.pcStateManager.providedStringField(this, index, this.queueName);
				return;
			case 11:
				this.pcStateManager.providedBooleanField(this, index, this.segmentationModeEnabled);
				return;
			case 12:
				this.pcStateManager.providedIntField(this, index, this.segmentationSize);
				return;
			case 13:
				this.pcStateManager.providedStringField(this, index, this.segmentationType);
				return;
			case 14:
				this.pcStateManager.providedStringField(this, index, this.standByHost);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcProvideFields(final int[] fields) {
		// Provides the fields in array order. An empty array does nothing.
		for (int i = 0; i < fields.length; i++) {
			pcProvideField(fields[i]);
		}
	}

	protected void pcCopyField(final MQSeriesExchangePoint from, final int index) {
		// Same translation again. Raw field values are copied from another instance with no state
		// manager call.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(from, index);
			return;
		}
		switch (i) {
			case 0:
				this.SSLEnabled = from.SSLEnabled;
				return;
			case 1:
				this.channel = from.channel;
				return;
			case 2:
				this.characterSet = from.characterSet;
				return;
			case 3:
				this.clientModeEnabled = from.clientModeEnabled;
				return;
			case 4:
				this.convertUsingCCSID = from.convertUsingCCSID;
				return;
			case 5:
				this.host = from.host;
				return;
			case 6:
				this.multiInstanceEnabled = from.multiInstanceEnabled;
				return;
			case 7:
				this.persistenceMode = from.persistenceMode;
				return;
			case 8:
				this.port = from.port;
				return;
			case 9:
				this.queueManager = from.queueManager;
				return;
			case 10:
				this.queueName = from.queueName;
				return;
			case 11:
				this.segmentationModeEnabled = from.segmentationModeEnabled;
				return;
			case 12:
				this.segmentationSize = from.segmentationSize;
				return;
			case 13:
				this.segmentationType = from.segmentationType;
				return;
			case 14:
				this.standByHost = from.standByHost;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcCopyFields(final Object o, final int[] fields) {
		// An argument of any other type fails this cast with ClassCastException before either
		// check runs.
		MQSeriesExchangePoint cp = (MQSeriesExchangePoint) o;
		// Both instances must share one state manager. If both have none this check passes, and
		// the next one throws IllegalStateException instead.
		if (cp.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++) {
			// Each entry is an absolute index, translated inside pcCopyField.
			pcCopyField(cp, fields[i]);
		}
	}

	private static final boolean pcGetSSLEnabled(final MQSeriesExchangePoint instance) {
		// With no state manager (a new or detached instance) the field is read directly.
		if (instance.pcStateManager == null) {
			return instance.SSLEnabled;
		}
		// With a state manager, accessingField receives the absolute index (here
		// pcInheritedFieldCount plus 0) so the state manager can load the field before it is
		// returned. Every pcGet below has this shape with its own offset.
		int i = pcInheritedFieldCount + 0;
		instance.pcStateManager.accessingField(i);
		return instance.SSLEnabled;
	}

	private static final void pcSetSSLEnabled(final MQSeriesExchangePoint instance, final boolean val) {
		// A new or detached instance is written directly.
		if (instance.pcStateManager == null) {
			instance.SSLEnabled = val;
			return;
		}
		// A managed instance never assigns the field here. settingBooleanField receives the old
		// and new values, and the field changes only when the state manager writes it back, for
		// example through pcReplaceField. Every pcSet below works the same way.
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 0, instance.SSLEnabled,
				val, 0);
	}

	private static final String pcGetchannel(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.channel;
		}
		// Offset 1 matches channel's position in pcFieldNames and case 1 in the switches above.
		int i = pcInheritedFieldCount + 1;
		instance.pcStateManager.accessingField(i);
		return instance.channel;
	}

	private static final void pcSetchannel(final MQSeriesExchangePoint instance, final String val) {
		if (instance.pcStateManager == null) {
			instance.channel = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.channel, val,
				0);
	}

	private static final int pcGetcharacterSet(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.characterSet;
		}
		int i = pcInheritedFieldCount + 2;
		instance.pcStateManager.accessingField(i);
		return instance.characterSet;
	}

	private static final void pcSetcharacterSet(final MQSeriesExchangePoint instance, final int val) {
		if (instance.pcStateManager == null) {
			instance.characterSet = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.characterSet,
				val, 0);
	}

	private static final boolean pcGetclientModeEnabled(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.clientModeEnabled;
		}
		int i = pcInheritedFieldCount + 3;
		instance.pcStateManager.accessingField(i);
		return instance.clientModeEnabled;
	}

	private static final void pcSetclientModeEnabled(final MQSeriesExchangePoint instance,
			final boolean val) {
		if (instance.pcStateManager == null) {
			instance.clientModeEnabled = val;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 3,
				instance.clientModeEnabled, val, 0);
	}

	private static final boolean pcGetconvertUsingCCSID(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.convertUsingCCSID;
		}
		int i = pcInheritedFieldCount + 4;
		instance.pcStateManager.accessingField(i);
		return instance.convertUsingCCSID;
	}

	private static final void pcSetconvertUsingCCSID(final MQSeriesExchangePoint instance,
			final boolean val) {
		if (instance.pcStateManager == null) {
			instance.convertUsingCCSID = val;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 4,
				instance.convertUsingCCSID, val, 0);
	}

	private static final String pcGethost(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.host;
		}
		int i = pcInheritedFieldCount + 5;
		instance.pcStateManager.accessingField(i);
		return instance.host;
	}

	private static final void pcSethost(final MQSeriesExchangePoint instance, final String val) {
		if (instance.pcStateManager == null) {
			instance.host = val;
			return;
		}
		// Offset 5 is host. With 30 inherited fields the state manager sees absolute index 35, the
		// index pcReplaceField maps back to case 5.
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.host, val, 0);
	}

	private static final boolean pcGetmultiInstanceEnabled(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.multiInstanceEnabled;
		}
		int i = pcInheritedFieldCount + 6;
		instance.pcStateManager.accessingField(i);
		return instance.multiInstanceEnabled;
	}

	private static final void pcSetmultiInstanceEnabled(final MQSeriesExchangePoint instance,
			final boolean val) {
		if (instance.pcStateManager == null) {
			instance.multiInstanceEnabled = val;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 6,
				instance.multiInstanceEnabled, val, 0);
	}

	private static final int pcGetpersistenceMode(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.persistenceMode;
		}
		int i = pcInheritedFieldCount + 7;
		instance.pcStateManager.accessingField(i);
		return instance.persistenceMode;
	}

	private static final void pcSetpersistenceMode(final MQSeriesExchangePoint instance, final int val) {
		if (instance.pcStateManager == null) {
			instance.persistenceMode = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 7,
				instance.persistenceMode, val, 0);
	}

	private static final int pcGetport(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.port;
		}
		int i = pcInheritedFieldCount + 8;
		instance.pcStateManager.accessingField(i);
		return instance.port;
	}

	private static final void pcSetport(final MQSeriesExchangePoint instance, final int val) {
		if (instance.pcStateManager == null) {
			instance.port = val;
			return;
		}
		// Offset 8 is port, matching pcFieldNames and case 8.
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 8, instance.port, val, 0);
	}

	private static final String pcGetqueueManager(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.queueManager;
		}
		int i = pcInheritedFieldCount + 9;
		instance.pcStateManager.accessingField(i);
		return instance.queueManager;
	}

	private static final void pcSetqueueManager(final MQSeriesExchangePoint instance, final String val) {
		if (instance.pcStateManager == null) {
			instance.queueManager = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 9,
				instance.queueManager, val, 0);
	}

	private static final String pcGetqueueName(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.queueName;
		}
		int i = pcInheritedFieldCount + 10;
		instance.pcStateManager.accessingField(i);
		return instance.queueName;
	}

	private static final void pcSetqueueName(final MQSeriesExchangePoint instance, final String val) {
		if (instance.pcStateManager == null) {
			instance.queueName = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 10, instance.queueName,
				val, 0);
	}

	private static final boolean pcGetsegmentationModeEnabled(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.segmentationModeEnabled;
		}
		int i = pcInheritedFieldCount + 11;
		instance.pcStateManager.accessingField(i);
		return instance.segmentationModeEnabled;
	}

	private static final void pcSetsegmentationModeEnabled(final MQSeriesExchangePoint instance,
			final boolean val) {
		if (instance.pcStateManager == null) {
			instance.segmentationModeEnabled = val;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 11,
				instance.segmentationModeEnabled, val, 0);
	}

	private static final int pcGetsegmentationSize(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.segmentationSize;
		}
		int i = pcInheritedFieldCount + 12;
		instance.pcStateManager.accessingField(i);
		return instance.segmentationSize;
	}

	private static final void pcSetsegmentationSize(final MQSeriesExchangePoint instance, final int val) {
		if (instance.pcStateManager == null) {
			instance.segmentationSize = val;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 12,
				instance.segmentationSize, val, 0);
	}

	private static final String pcGetsegmentationType(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.segmentationType;
		}
		int i = pcInheritedFieldCount + 13;
		instance.pcStateManager.accessingField(i);
		return instance.segmentationType;
	}

	private static final void pcSetsegmentationType(final MQSeriesExchangePoint instance,
			final String val) {
		if (instance.pcStateManager == null) {
			instance.segmentationType = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 13,
				instance.segmentationType, val, 0);
	}

	private static final String pcGetstandByHost(final MQSeriesExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.standByHost;
		}
		int i = pcInheritedFieldCount + 14;
		instance.pcStateManager.accessingField(i);
		return instance.standByHost;
	}

	private static final void pcSetstandByHost(final MQSeriesExchangePoint instance, final String val) {
		if (instance.pcStateManager == null) {
			instance.standByHost = val;
			return;
		}
		// Offset 14, the last position, is why pcGetManagedFieldCount adds 15.
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 14, instance.standByHost,
				val, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int pcGetEnhancementContractVersion() {
		// Tells OpenJPA which enhancement contract version the pc methods in this class follow.
		return 2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
		// manager, inherited fields in alphabetical order, then own fields. A change on either
		// side must be mirrored on the other, or later values are read from the wrong stream
		// positions.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// When writeExternal had no state manager it wrote null here, so the instance comes back
		// without one.
		pcReplaceStateManager((StateManager) in.readObject());
		// Inherited fields are assigned directly rather than through accessors, so no state
		// manager hears of these writes.
		className = (String) in.readObject();
		consumptionProps = (ConsumptionProperties) in.readObject();
		dmzZone = (DmzZone) in.readObject();
		doBackup = in.readBoolean();
		documentService = (DocumentService) in.readObject();
		enabled = in.readBoolean();
		fingerprint = in.readInt();
		friendlyName = (String) in.readObject();
		friendlyUrl = (String) in.readObject();
		holdMessagesForPickup = in.readBoolean();
		inlinePostProcessors = (InlineProcessorList) in.readObject();
		inlineProcessors = (InlineProcessorList) in.readObject();
		integration = in.readBoolean();
		isSequenced = in.readBoolean();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		maxConcurrentConnections = in.readInt();
		maxConsumableFileSize = in.readLong();
		maxMessagesPerConnection = in.readInt();
		metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) in.readObject();
		notifyListeners = in.readBoolean();
		owningProtocol = (BusinessProtocol) in.readObject();
		party = (Party) in.readObject();
		postProcessingScript = (String) in.readObject();
		privateExchangePoint = (ExchangePoint) in.readObject();
		remoteUrl = (String) in.readObject();
		restrictConsumableFileSize = in.readBoolean();
		retries = in.readInt();
		schedule = (List) in.readObject();
		// Runs only when a state manager was restored, right after the schedule list is read and
		// before the remaining fields.
		if (this.pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(28);
		}
		security = (ExchangePointSecurity) in.readObject();
		sequenceTimeout = in.readLong();
		url = (String) in.readObject();
		useCommunityMessageDelivery = in.readBoolean();
		// Own fields follow in pcFieldNames order, the same order writeExternal uses.
		SSLEnabled = in.readBoolean();
		channel = (String) in.readObject();
		characterSet = in.readInt();
		clientModeEnabled = in.readBoolean();
		convertUsingCCSID = in.readBoolean();
		host = (String) in.readObject();
		multiInstanceEnabled = in.readBoolean();
		persistenceMode = in.readInt();
		port = in.readInt();
		queueManager = (String) in.readObject();
		queueName = (String) in.readObject();
		segmentationModeEnabled = in.readBoolean();
		segmentationSize = in.readInt();
		segmentationType = (String) in.readObject();
		standByHost = (String) in.readObject();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void pcReadUnmanaged(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Delegates entirely, since this class adds no unmanaged state to the stream.
		super.pcReadUnmanaged(in);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Unmanaged data goes first so that readExternal's pcReadUnmanaged call finds it at the
		// start.
		pcWriteUnmanaged(out);
		if (this.pcStateManager != null) {
			// If the state manager writes the detached form itself and returns true, nothing else
			// is written here.
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			// Without a state manager, the detached state and a null placeholder are written so
			// the two readObject calls at the start of readExternal stay aligned.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		// Inherited fields are written from the raw fields, not through accessors, so no state
		// manager load is triggered.
		out.writeObject(className);
		out.writeObject(consumptionProps);
		out.writeObject(dmzZone);
		out.writeBoolean(doBackup);
		out.writeObject(documentService);
		out.writeBoolean(enabled);
		out.writeInt(fingerprint);
		out.writeObject(friendlyName);
		out.writeObject(friendlyUrl);
		out.writeBoolean(holdMessagesForPickup);
		out.writeObject(inlinePostProcessors);
		out.writeObject(inlineProcessors);
		out.writeBoolean(integration);
		out.writeBoolean(isSequenced);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeInt(maxConcurrentConnections);
		out.writeLong(maxConsumableFileSize);
		out.writeInt(maxMessagesPerConnection);
		out.writeObject(metadataTemplateConsumption);
		out.writeBoolean(notifyListeners);
		out.writeObject(owningProtocol);
		out.writeObject(party);
		out.writeObject(postProcessingScript);
		out.writeObject(privateExchangePoint);
		out.writeObject(remoteUrl);
		out.writeBoolean(restrictConsumableFileSize);
		out.writeInt(retries);
		out.writeObject(schedule);
		out.writeObject(security);
		out.writeLong(sequenceTimeout);
		out.writeObject(url);
		out.writeBoolean(useCommunityMessageDelivery);
		// Own fields are written in pcFieldNames order, matching the reads in readExternal.
		out.writeBoolean(SSLEnabled);
		out.writeObject(channel);
		out.writeInt(characterSet);
		out.writeBoolean(clientModeEnabled);
		out.writeBoolean(convertUsingCCSID);
		out.writeObject(host);
		out.writeBoolean(multiInstanceEnabled);
		out.writeInt(persistenceMode);
		out.writeInt(port);
		out.writeObject(queueManager);
		out.writeObject(queueName);
		out.writeBoolean(segmentationModeEnabled);
		out.writeInt(segmentationSize);
		out.writeObject(segmentationType);
		out.writeObject(standByHost);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void pcWriteUnmanaged(final ObjectOutput out) throws IOException {
		// Delegates entirely, mirroring pcReadUnmanaged.
		super.pcWriteUnmanaged(out);
	}
}
