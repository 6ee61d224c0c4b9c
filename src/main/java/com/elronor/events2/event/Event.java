/*
 * Builds, publishes, stores and serializes an event record that stamps itself with a GUID, type,
 * creation time, and the local node, address and application name, and can carry metadata and a
 * tree of extended content. Every static getInstance overload ends in the three-argument form,
 * which checks the type and assembles the event. The static publish overloads first call isViable
 * and then hand the event to EventManager. Field reads and writes go through the pc accessors,
 * which consult an OpenJPA StateManager when one is attached and touch the fields directly when
 * none is. The pc switches, accessors and Externalizable hooks all index fields by their position
 * in pcFieldNames, so that order, the switch cases and the serialization order must stay in step.
 */
package com.elronor.events2.event;

import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.events2.metadata.MetadataProcessor;
import com.elronor.events2.metadata.TextMetadataProcessor;
import com.elronor.events2.metadata.XMLMetadataProcessor;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GINetUtil;
import com.elronor.util.GUIDGenerator;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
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
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <xmp>
  ----------------------------------------------
 |                   EVENT                      |
 |                   ~~~~~                      |
 |                                              |
 |      address       : String                  |
 |      applicationName: String                 |
 |      eventType     : EventType               |
 |      id            : String                  |
 |      node          : String                  |
 |      timestamp     : long                    |
 |                                              |
 |      get Address()                           |
 |      get Application Name()                  |
 |      get EventLevel()                        |
 |      get EventType()                         |
 |      get ID()                                |
 |      get Name()                              |
 |      get Node()                              |
 |      get Timestamp()                         |
 |      get ExtendedContent()                   |
 |      get MetadataContent()                   |
 |      is Local()                              |
 |      set Local(boolean)                      |
 |                                              |
 |      get Instance(EventType)                 |
 |      get Instance(EventType, ExtendedContent)|
 |      get Instance(EventType,MetadataContent) |
 |      get Instance(EventType,MetadataContent, |
 |              ExtendedContent)                |
 |      publish(EventType)                      |
 |      publish(EventType,MetadataContent)      |
 |      publish(EventType,ExtendedContent)      |
 |      publish(EventType,MetadataContent,      |
 |              ExtendedContent)                |
 |      publish()                               |
 |      publishEvent(EventType,String,String,   |
 |      	String,String,String,String)                       |
 |                                              |
  ----------------------------------------------

 * </xmp>
 * Represents a Cyclone event.
 */
@Entity
@Cacheable(false)
@Table(name = "Events")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"SE_NO_SERIALVERSIONID",
                "SE_TRANSIENT_FIELD_NOT_RESTORED", "UWF_UNWRITTEN_FIELD",
                "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Event extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
	// The static initializer below also uses this logger, and static fields are initialized in
	// textual order, so this declaration must stay above that block.
	private static final Logger logger = Logger.getLogger(Event.class);

	/**
	 * Id used to store metadata event content in the extended event content.
	 */
	public static final String METADATA_CONTENT_ID = "metadataContent";

	/**
	 * Id used to store a detail message in the extended event content.
	 */
	public static final String DETAIL_MESSAGE = "DetailMessage";
	
	// Database key assigned by the persistence provider. It is also the value copied into and out
	// of LongId object ids by the pc key methods.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// Optimistic-lock version column. Without a state manager, pcGetVersion returns it boxed, and
	// a nonzero value makes pcIsDetached report TRUE.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;
	
	// Application-level identifier that initialize fills with a fresh GUID. It is separate from
	// the database key jpaId.
	@Column(name = "Id")
	private String id;

	// Stored in the row as the type's name returned by getName. On load,
	// EventType.getTypeFromString turns it back into an EventType.
	@Persistent
	@Column(name = "EventType")
	@Externalizer("getName")
	@Factory("com.elronor.events2.event.EventType.getTypeFromString")
	private EventType eventType;

	// Creation time in epoch milliseconds. getTimestamp wraps it in a new Date on each call.
	@Column(name = "EventTime")
	private long timestamp;

	// initialize copies this from the static localNode.
	@Column(name = "Node")
	private String node;

	// initialize copies this from the static localAddress.
	@Column(name = "Address")
	private String address;

	// initialize reads this from EventConfiguration when the event is built.
	@Column(name = "ApplicationName")
	private String applicationName;

	// The extended content is persisted and removed together with the event and fetched lazily. It
	// is marked Dependent, so OpenJPA deletes it once no event references it. The join column is
	// declared non-nullable.
	@OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "ExtendedEventContentOID", nullable = false)
	@Dependent(true)
	private ExtendedEventContent extendedContent;

	// The column holds an identity string made by DataStoreUtil, and DataStoreUtil resolves that
	// string back to the object on load. preStore persists the content first when it is not yet
	// persistent.
	@Persistent
	@Column(name = "MetadataContentID")
	@Externalizer("com.elronor.persistence.DataStoreUtil.getDataStoreIdentityString")
	@Factory("com.elronor.persistence.DataStoreUtil.getObjectFromIdentityString")
	private MetadataEventContent metadataContent;

	/**
	 * Whether this event is local to this server or arriving from other server
	 * in a cluster.
	 */
	private transient boolean isLocal = true;

	// The values start as "Unknown" so that a failed lookup in the static block leaves readable
	// placeholders instead of nulls.
	private static String localAddress = "Unknown", localNode = "Unknown",
			hostName = "Unknown";

	static {
		// The lookups run in order: host name, then node name, then IP address. If the host-name
		// lookup throws, all three keep "Unknown". If only the address lookup throws, hostName and
		// localNode are already set and only localAddress keeps its placeholder.
		try {
			hostName = GINetUtil.getInstance().getNetworkName();
			// A cluster node name given as a system property takes priority. When the property is
			// unset, the node is identified by the host name.
			localNode = System.getProperty("dalrolia.cluster.node.name");
			if (localNode == null) {
				localNode = hostName;
			}
			localAddress = GINetUtil.getInstance().getInetAddressForNetworkName().getHostAddress();
		} catch (UnknownHostException uhe) {
			// The exception is logged and not rethrown, so loading the class still succeeds and
			// events carry the placeholder values.
			logger.warn("Unable to obtain IP address for localhost", uhe);
		}
	}

	// Reads through pcGetjpaId so that an attached state manager is told about the access before
	// the value is returned.
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}


	/**
	 * True if the given event is able to actually be sent. Subscriber need to
	 * be present and the configuration file needs to be loaded.
	 * 
	 * @param eventType
	 *            the event type to check
	 * @return true if the event can be sent
	 */
	public static boolean isViable(EventType eventType) {
		// Both conditions must hold. Each static publish overload checks this before building
		// anything, so when nothing would receive the event, no GUID is drawn and no metadata
		// snapshot is taken.
		return EventConfiguration.getInstance().isConfigLoaded()
				&& EventManager.getInstance().hasSubscriber(eventType);
	}

	public static String getLocalAddress() {
		return localAddress;
	}

	public static String getLocalApplicationName() {
		// Read from EventConfiguration on every call, unlike node and address, which are fixed
		// once when the class loads.
		return EventConfiguration.getInstance().getApplicationName();
	}

	public static String getLocalNode() {
		return localNode;
	}

	public static String getHostName() {
		return hostName;
	}

	// Equivalent to the three-argument form with null metadata and null extended content.
	public static Event getInstance(EventType eventType) 
	{
		return Event.getInstance(eventType, (MetadataEventContent) null,
				(ExtendedEventContent) null);
	}

	public static Event getInstance(EventType eventType,
			ExtendedEventContent extendedContent) 
	{
		return Event.getInstance(eventType, (MetadataEventContent) null,
				extendedContent);
	}

	// Delegates through the metadata-and-message overload. The message therefore ends up in an
	// ExtendedEventContent built with the DETAIL_MESSAGE key, and no metadata is attached.
	public static Event getInstance(EventType eventType, String detailMessage) 
	{
		return Event.getInstance(eventType, (MetadataEventContent) null,
				detailMessage);
	}

	public static Event getInstance(EventType eventType,
			MetadataEventContent metadataContent) 
	{
		return Event.getInstance(eventType, metadataContent,
				(ExtendedEventContent) null);
	}

	/**
	 * Combines all of the pieces of information available into an <code>Event</code> instance.
	 * @param eventType the category of the event
	 * @param metadataContent any metadata about the action
	 * @param extendedContent any additional properties
	 * @return a new <code>Event</code> instance
	 */
	public static Event getInstance(EventType eventType,
			MetadataEventContent metadataContent,
			ExtendedEventContent extendedContent) 
	{
		// A non-concrete type is logged and rejected with IllegalArgumentException before any
		// metadata processing or object creation takes place.
		if (!EventType.isConcreteType(eventType)) {
			String msg = "Tried to create Event with non-concrete EventType: " + eventType;
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}

		if (metadataContent != null) {
			// Runs only for non-null metadata. It receives the type and the caller's extended
			// content before the event exists.
			metadataContent.preProcessEvent(eventType, extendedContent);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Creating an Event of type " + eventType);
		}

		// initialize fills id, type, time and origin. The content fields are set afterwards
		// through the private setters. The event keeps the result of takeSnapshot rather than the
		// metadata object that was passed in, and null metadata stays null.
		Event event = new Event();
		event.initialize(eventType);
		event.setMetadataContent(metadataContent != null ? metadataContent.takeSnapshot() : null);
		event.setExtendedContent(extendedContent);
		return event;
	}

	@SuppressWarnings("deprecation")
	public static Event getInstance(EventType eventType,
			MetadataEventContent metadataContent, String detailMessage) 
	{
		// Builds the extended content from the DETAIL_MESSAGE key and the message, then continues
		// as the general factory does.
		return Event.getInstance(
				eventType,
				metadataContent,
				new ExtendedEventContent(DETAIL_MESSAGE, detailMessage));
	}

	public static void publish(EventType eventType) 
	{
		// If the viability check fails, the call does nothing and raises no error. All the static
		// publish overloads follow this pattern.
		if (Event.isViable(eventType)) {
			Event.getInstance(eventType).publish();
		}
	}

	public static void publish(EventType eventType,
			MetadataEventContent metadataEventContent) 
	{
		if (Event.isViable(eventType)) {
			Event.getInstance(eventType, metadataEventContent).publish();
		}
	}

	public static void publish(EventType eventType,
			ExtendedEventContent extendedEventContent)
	{
		if (Event.isViable(eventType)) {
			Event.getInstance(eventType, extendedEventContent).publish();
		}
	}

	public static void publish(EventType eventType, String detailMessage)
	{
		if (Event.isViable(eventType)) {
			Event.getInstance(eventType, detailMessage).publish();
		}
	}

	public static void publish(EventType eventType,
			MetadataEventContent metadataEventContent,
			ExtendedEventContent extendedEventContent) 
	{
		if (Event.isViable(eventType)) {
			Event.getInstance(eventType, metadataEventContent,
					extendedEventContent).publish();
		}
	}

	@SuppressWarnings("deprecation")
	public static void publish(EventType eventType,
			MetadataEventContent metadataEventContent, String detailMessage) 
	{
		if (Event.isViable(eventType)) {
			Event.getInstance(eventType, metadataEventContent, detailMessage)
					.publish();
		}
	}

	// Checks only that configuration is loaded, not that a subscriber exists. An event obtained
	// directly from getInstance is therefore handed to EventManager even when isViable would
	// return false.
	public void publish() 
	{
		if (EventConfiguration.getInstance().isConfigLoaded()) {
			EventManager.getInstance().publishEvent(this);
		}
	}

	/**
	 * Creates a commons event value change event.
	 * 
	 * @param event
	 *            the event type that will appear in event administration
	 * @param subEvent
	 *            a label for the event type beneath the event level
	 * @param byUser
	 *            the user who initiated the change
	 * @param operation
	 *            the operation that resulted in the value change
	 * @param result
	 *            the status of the change
	 * @param action
	 *            the type of data that has changed
	 * @param valueName
	 *            the name of the data that has changed
	 * @param oldValue
	 *            the value of the data before the change
	 * @param newValue
	 *            the value of the data after the change
	 * @param details
	 *            a brief description of the change
	 */
	public static void publishEventValueChange(EventType event,
			String subEvent, String byUser, String operation, String result,
			String action, String valueName, String oldValue, String newValue,
			String details) 
	{
		// Builds a nested tree. A node named by subEvent holds ByUser, Operation and Result; a
		// child named by action holds a grandchild named by valueName with OldValue and NewValue;
		// Details is then chained after attaching the action node. For example, action "Setting"
		// and valueName "Timeout" give subEvent > Setting > Timeout > OldValue, NewValue. The
		// publish call applies the viability check, so the tree is built even when nothing is
		// published.
		ExtendedEventContent eventContent = new ExtendedEventContent(subEvent)
				.add("ByUser", byUser).add("Operation", operation).add("Result", result);
        ExtendedEventContent settingContent = new ExtendedEventContent(action);
        ExtendedEventContent valueContent = 
            new ExtendedEventContent(valueName).add("OldValue", oldValue).add("NewValue", newValue);
        settingContent.add(valueContent);
        eventContent.add(settingContent).add("Details", details);
		publish(event, eventContent);
	}

	/**
	 * Logs an event.
	 * 
	 * @param event
	 *            the event type that will appear in event administration
	 * @param subEvent
	 *            a label for the event type beneath the event level
	 * @param byUser
	 *            the user who initiated the change
	 * @param operation
	 *            the operation that resulted in the value change
	 * @param result
	 *            the status of the change
	 * @param action
	 *            the type of data that has changed
	 * @param valueName
	 *            the name of the data that has changed
	 * @param reason
	 *            why the event happened
	 * @param details
	 *            a brief description of the change
	 */
	public static void publishEvent(EventType event, String subEvent,
			String byUser, String operation, String result, String action,
			String valueName, String reason, String details) 
	{
		// Same shape as publishEventValueChange, except the valueName node carries one Reason
		// entry instead of old and new values.
		ExtendedEventContent eventContent = new ExtendedEventContent(subEvent)
				.add("ByUser", byUser).add("Operation", operation).add(
						"Result", result);
        ExtendedEventContent settingContent = new ExtendedEventContent(action);
        ExtendedEventContent valueContent =
            new ExtendedEventContent(valueName).add("Reason", reason);
        settingContent.add(valueContent);
        eventContent.add(settingContent).add("Details", details);
		publish(event, eventContent);
	}

	/**
	 * Logs an event.
	 * 
	 * @param event
	 *            the event type that will appear in event administration
	 * @param subEvent
	 *            a label for the event type beneath the event level
	 * @param byUser
	 *            the user who initiated the change
	 * @param operation
	 *            the operation that resulted in the value change
	 * @param result
	 *            the status of the change
	 * @param reason
	 *            why the event happened
	 * @param details
	 *            a brief description of the change
	 */
	public static void publishEvent(EventType event, String subEvent,
			String byUser, String operation, String result, String reason,
			String details) 
	{
		// Shallower form: Reason becomes a content built from the pair ("Reason", reason) and is
		// attached directly to the subEvent node. Details is then added to that same node.
		ExtendedEventContent eventContent = new ExtendedEventContent(subEvent)
				.add("ByUser", byUser).add("Operation", operation).add("Result", result);
        ExtendedEventContent valueContent = new ExtendedEventContent("Reason", reason);
        eventContent.add(valueContent);
		eventContent.add("Details", details);
		publish(event, eventContent);
	}

	/**
	 * Logs an event for a change of a named value.
	 * 
	 * @param event
	 *            the event type that will appear in event administration
	 * @param subEvent
	 *            a label for the event type beneath the event level
	 * @param byUser
	 *            the user who initiated the change
	 * @param operation
	 *            the operation that resulted in the value change
	 * @param result
	 *            the status of the change
	 * @param action
	 *            the type of data that has changed
	 * @param valueName
	 *            the name of the data that has changed
	 * @param details
	 *            a brief description of the change
	 */
	public static void publishEvent(EventType event, String subEvent,
			String byUser, String operation, String result, String action,
			String valueName, String details) 
	{
		ExtendedEventContent eventContent = new ExtendedEventContent(subEvent)
				.add("ByUser", byUser).add("Operation", operation).add("Result", result);
        // The action and value name form a single child content built from the pair, with no
        // nested value node beneath it.
        ExtendedEventContent settingContent = new ExtendedEventContent(action, valueName);
        eventContent.add(settingContent).add("Details", details);
		publish(event, eventContent);
	}

	/**
	 * Logs an event.
	 * 
	 * @param event
	 *            the event type that will appear in event administration
	 * @param subEvent
	 *            a label for the event type beneath the event level
	 * @param byUser
	 *            the user who initiated the change
	 * @param operation
	 *            the operation that resulted in the value change
	 * @param result
	 *            the status of the change
	 * @param details
	 *            a brief description of the change
	 */
	public static void publishEvent(EventType event, String subEvent,
			String byUser, String operation, String result, String details) 
	{
		// Flattest form: only ByUser, Operation, Result and Details go on the subEvent node.
		ExtendedEventContent eventContent = new ExtendedEventContent(subEvent)
				.add("ByUser", byUser).add("Operation", operation).add(
						"Result", result);
		eventContent.add("Details", details);
		publish(event, eventContent);
	}

	// Detached-state marker. pcIsDetached reads it, and it is the first item written and read by
	// the Externalizable methods. Being transient, default serialization skips it; writeExternal
	// writes it explicitly.
	private transient Object pcDetachedState;
	
	/**
	 * Unique ID for the event.
	 * 
	 * @return an id
	 */
	public String getId() {
		return this.pcGetid(this);
	}

	/**
	 * Returns the event's name
	 * 
	 * @return the event type name
	 */
	public String getName() {
		// Derived from the event type rather than stored in a column of its own.
		return this.getEventType().getName();
	}

	/**
	 * Returns host address that sent the event.
	 * 
	 * @return sending node's IP address
	 */
	public String getAddress() {
		return this.pcGetaddress(this);
	}

	/**
	 * Returns name of application sending the event.
	 * 
	 * @return sending application name
	 */
	public String getApplicationName() {
		return this.pcGetapplicationName(this);
	}

	/**
	 * Returns the type of the event
	 * 
	 * @return the event's type
	 */
	public EventType getEventType() {
		return this.pcGeteventType(this);
	}

	/**
	 * Returns the event's level
	 * 
	 * @return the event's level
	 */
	public EventLevel getEventLevel() {
		// The level also comes from the event type; no level is persisted.
		return this.pcGeteventType(this).getLevel();
	}

	/**
	 * Returns node ID that sent the event.
	 * 
	 * @return sending node ID
	 */
	public String getNode() {
		return this.pcGetnode(this);
	}

	/**
	 * Time when the event object was created.
	 * 
	 * @return timestamp of when the event was created
	 */
	public Date getTimestamp() {
		// Builds a new Date from the stored milliseconds on each call, so changing the returned
		// Date does not alter the event.
		return new Date(this.pcGettimestamp(this));
	}

	/**
	 * Metadata accompanying the event.
	 * 
	 * @return metadata content for an event
	 */
	public MetadataEventContent getMetadataContent() {
		return this.pcGetmetadataContent(this);
	}

	public ExtendedEventContent getExtendedContent() {
		return this.pcGetextendedContent(this);
	}

	/**
	 * Flag indicating if the event originated on this node
	 * 
	 * @return true if this event originated on this node, false if it arrived
	 *         from a different node in a cluster
	 */
	public boolean isLocal() {
		// isLocal is transient and writeExternal never writes it. Deserialization goes through the
		// public constructor, whose field initializer sets it to true, so a deserialized event
		// reads as local until setLocal(false) is called.
		return this.isLocal;
	}

	public void setLocal(boolean local) {
		this.isLocal = local;
	}

	@Override
	public String toString() {
		// Produces a form such as "Event(Type: t, Level: l, Timestamp: ..., Node: n, Address: a,
		// Application: app)". The content sections are appended only when that content is
		// non-null, and the timestamp uses the default locale's date-time format.
		StringBuilder sb = new StringBuilder();
		sb.append("Event(");
		sb.append("Type: ").append(this.pcGeteventType(this).getName());
		sb.append(", Level: ").append(this.pcGeteventType(this).getLevel().getName());
		sb.append(", Timestamp: ").append(
				DateFormat.getDateTimeInstance().format(this.getTimestamp()));
		sb.append(", Node: ").append(this.pcGetnode(this));
		sb.append(", Address: ").append(this.pcGetaddress(this));
		sb.append(", Application: ").append(this.pcGetapplicationName(this));
		if (this.pcGetmetadataContent(this) != null) {
			sb.append(", MetadataContent: ").append(this.pcGetmetadataContent(this));
		}
		if (this.pcGetextendedContent(this) != null) {
			sb.append(", ExtendedContent: ").append(this.pcGetextendedContent(this));
		}
		sb.append(")");
		return sb.toString();
	}

	// Gives the timestamp as year/month/day and 24-hour time with milliseconds, then the level
	// name, then the type name, separated by single spaces.
	public String toAbbreviatedString() {
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS")
				.format(this.getTimestamp()));
		sb.append(' ');
		sb.append(this.getEventLevel().getName());
		sb.append(' ');
		sb.append(this.pcGeteventType(this).getName());

		return sb.toString();
	}

	// Builds a CycloneEvent document. "created" comes from the stored timestamp and "dispatched"
	// from the time of this call, both formatted in the default time zone without a zone suffix.
	// The extendedContent element is always present and is empty when there is no content. A
	// metaData element is added only for XML or text processors; any other processor, including
	// null, produces none.
	@SuppressWarnings("deprecation")
	public Document toXml(MetadataProcessor metaDataProcessor)
			throws Exception 
	{
		// A new formatter is created for each call, so concurrent calls never share
		// SimpleDateFormat state.
		SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		Document doc = XMLDomDocumentFactory.getInstance().createXmlDocument(false, false);
		Element root = doc.createElement("CycloneEvent");
		doc.appendChild(root);

		this.addXMLElement(doc, root, "id", this.getId());
		this.addXMLElement(doc, root, "type", this.getName());
		this.addXMLElement(doc, root, "level", this.getEventLevel().getName());
		this.addXMLElement(doc, root, "created", SDF.format(this.getTimestamp()));
		this.addXMLElement(doc, root, "dispatched", SDF.format(new Date()));
		this.addXMLElement(doc, root, "nodeId", this.getNode());

		// Created without text so the element exists even when there is no extended content. The
		// content's own element is nested under it.
		Element e = this.addXMLElement(doc, root, "extendedContent", null);

		ExtendedEventContent eec = this.getExtendedContent();
		if (eec != null) {
			e.appendChild(eec.toXmlElement(doc));
		}

		// An XML processor contributes an element nested inside metaData, while a text processor's
		// string becomes metaData's text.
		if (metaDataProcessor instanceof XMLMetadataProcessor) {
			Element md = this.addXMLElement(doc, root, "metaData", null);
			Element metaData = ((XMLMetadataProcessor) metaDataProcessor)
					.toXML(doc);
			md.appendChild(metaData);
		} else if (metaDataProcessor instanceof TextMetadataProcessor) {
			String text = ((TextMetadataProcessor) metaDataProcessor).getText();
			this.addXMLElement(doc, root, "metaData", text);
		}
		return doc;
	}

	// A null name creates nothing and returns null. A null value leaves the element empty. The
	// element is appended to parent before it is returned, so callers can nest children under it.
	protected Element addXMLElement(Document doc, Element parent,
			String name, String value) 
	{
		if (name == null) {
			return null;
		}
		Element e = doc.createElement(name);
		parent.appendChild(e);

		if (value != null) {
			e.appendChild(doc.createTextNode(value));
		}

		return e;
	}

	/**
	 * Initializes the event attributes. This is called from the
	 * getInstance(),.
	 * 
	 * @param eventType
	 *            event type
	 */
	private void initialize(EventType eventType) {
		if (logger.isDebugEnabled()) {
			logger.debug("Initializing an Event with type " + eventType);
		}

		// Each call draws a new GUID and stamps the current wall-clock time in milliseconds. Node
		// and address come from the static host lookup, and the application name comes from
		// configuration.
		this.pcSetid(this, GUIDGenerator.getInstance().getGUID());
		this.pcSeteventType(this, eventType);
		this.pcSettimestamp(this, new Date().getTime());
		this.pcSetnode(this, Event.getLocalNode());
		this.pcSetaddress(this, Event.getLocalAddress());
		this.pcSetapplicationName(this, Event.getLocalApplicationName());
	}

	// Private and called only from getInstance in this class. Going through pcSetextendedContent
	// keeps a managed instance's state manager informed of the change.
	private void setExtendedContent(ExtendedEventContent extendedContent) {
		this.pcSetextendedContent(this, extendedContent);
	}

	private void setMetadataContent(MetadataEventContent metadataContent) {
		this.pcSetmetadataContent(this, metadataContent);
	}

	@Override
	protected void preStore() {
		// The superclass hook runs first. Metadata that is not yet persistent is then persisted
		// through the same entity manager, so MetadataContentID can be filled with its identity
		// string.
		super.preStore();
		if (this.pcGetmetadataContent(this) != null 
				&& !PersistenceUtil.isPersistent(this.pcGetmetadataContent(this))) {
			this.getEntityManager().persist(this.pcGetmetadataContent(this));
		}
	}
	
	/**
	 * Disconnects this Event from Persistence.
	 */
	public void makeTransient() 
	{
		// The extended content is made transient before this event is detached from the entity
		// manager.
		if (this.pcGetextendedContent(this) != null) {
			this.pcGetextendedContent(this).makeTransient();
		}
		this.getEntityManager().detach(this);
	}

	// The public no-argument constructor is used by pcNewInstance, by the registry template and by
	// Externalizable deserialization. It sets nothing beyond isLocal = true.
	public Event() {}

   /* ==========  OpenJPA Instrumented Fields & Methods Below ========== */
   
   static Class stringClass, eventTypeClass,
         extendedEventContentClass, metadataEventContentClass, eventClass;

   // Count of managed fields declared above this class. Every absolute field number below is a
   // local index plus this offset.
   private static int pcInheritedFieldCount;
   // Field names sorted alphabetically. A field's position in this array is the local index used
   // by every switch and pc accessor below.
   private static String[] pcFieldNames;
   private static Class[] pcFieldTypes;
   private static byte[] pcFieldFlags;
   private static Class pcPCSuperclass;
   static {
      // The name, type and flag arrays are parallel, so entry i in each describes the same field.
      // For example, index 3 is extendedContent of type ExtendedEventContent, and index 5 is jpaId
      // of type long.
      pcFieldNames = new String[] { "address", "applicationName",
            "eventType", "extendedContent", "id", "jpaId",
            "jpaVersion", "metadataContent", "node", "timestamp" };
      pcFieldTypes = new Class[] {
            stringClass != null ? stringClass
                  : (stringClass = classForName("java.lang.String")),
            stringClass != null ? stringClass
                  : (stringClass = classForName("java.lang.String")),
            eventTypeClass != null ? eventTypeClass
                  : (eventTypeClass = classForName("com.elronor.events2.event.EventType")),
            extendedEventContentClass != null ? extendedEventContentClass
                  : (extendedEventContentClass = classForName("com.elronor.events2.event.ExtendedEventContent")),
            stringClass != null ? stringClass
                  : (stringClass = classForName("java.lang.String")),
            long.class,
            int.class,
            metadataEventContentClass != null ? metadataEventContentClass
                  : (metadataEventContentClass = classForName("com.elronor.events2.metadata.MetadataEventContent")),
            stringClass != null ? stringClass
                  : (stringClass = classForName("java.lang.String")),
            long.class };
      pcFieldFlags = new byte[] { 26, 26, 26, 21, 26, 26, 21, 26, 26,
            26 };
      // Registers the field metadata with PCRegistry, together with a blank Event that the
      // registry can use to create instances.
      PCRegistry
            .register(
                  eventClass != null ? eventClass
                        : (eventClass = classForName("com.elronor.events2.event.Event")),
                  pcFieldNames, pcFieldTypes, pcFieldFlags,
                  pcPCSuperclass, "Event", new Event());
   }

   public int pcGetEnhancementContractVersion() {
      return 2;
   }

   // Turns a missing class into NoClassDefFoundError, because a static initializer cannot throw
   // the checked ClassNotFoundException.
   static Class classForName(String string) {
      try {
         return Class.forName(string);
      } catch (ClassNotFoundException exception) {
            throw new NoClassDefFoundError(exception.getMessage());
      }
   }

   // Resets all ten managed fields to their Java defaults. isLocal, pcVersionInit and the detached
   // state are left unchanged.
   protected void pcClearFields() {
      address = null;
      applicationName = null;
      eventType = null;
      extendedContent = null;
      id = null;
      jpaId = 0L;
      jpaVersion = 0;
      metadataContent = null;
      node = null;
      timestamp = 0L;
   }

   // Creates a fresh instance bound to the given state manager, optionally clears its fields, and
   // copies the LongId key into jpaId.
   public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
         boolean clear) {
      Event result = new Event();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = sm;
      result.pcCopyKeyFieldsFromObjectId(oid);
      return result;
   }

   public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
      Event result = new Event();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = sm;
      return result;
   }

   // Must equal the length of pcFieldNames, and the switch cases below must cover exactly indices
   // 0 to 9.
   protected static int pcGetManagedFieldCount() {
      return 10;
   }

   // Converts an absolute field number to a local index by subtracting pcInheritedFieldCount; for
   // example, pcInheritedFieldCount + 6 selects jpaVersion. The state manager supplies the new
   // value, and replacing the version also sets pcVersionInit. Negative or unknown indices throw
   // IllegalArgumentException.
   public void pcReplaceField(int translatedIdx) {
      int idx = translatedIdx - pcInheritedFieldCount;
      if (idx < 0) {
            throw new IllegalArgumentException();
      }
      switch (idx) {
      case 0:
            this.address = this.pcStateManager.replaceStringField(this,
                  translatedIdx);
            return;
      case 1:
            this.applicationName = this.pcStateManager.replaceStringField(this,
                  translatedIdx);
            return;
      case 2:
            this.eventType = (EventType) this.pcStateManager.replaceObjectField(this,
                  translatedIdx);
            return;
      case 3:
            this.extendedContent = (ExtendedEventContent) this.pcStateManager.replaceObjectField(this,
                  translatedIdx);
            return;
      case 4:
            this.id = this.pcStateManager.replaceStringField(this,
                  translatedIdx);
            return;
      case 5:
            this.jpaId = this.pcStateManager.replaceLongField(this,
                  translatedIdx);
            return;
      case 6:
            this.jpaVersion = this.pcStateManager.replaceIntField(this,
                  translatedIdx);
            pcVersionInit = true;
            return;
      case 7:
            this.metadataContent = (MetadataEventContent) this.pcStateManager.replaceObjectField(this,
                  translatedIdx);
            return;
      case 8:
            this.node = this.pcStateManager.replaceStringField(this,
                  translatedIdx);
            return;
      case 9:
            this.timestamp = this.pcStateManager.replaceLongField(this,
                  translatedIdx);
            return;
      default:
            throw new IllegalArgumentException();
      }
   }

   public void pcReplaceFields(int[] translatedFieldNumbers) {
      for (int i = 0; i < translatedFieldNumbers.length; i++) {
            pcReplaceField(translatedFieldNumbers[i]);
      }
   }

   // Works in the opposite direction to pcReplaceField: it hands the indexed field's current value
   // to the state manager, using the same index mapping.
   public void pcProvideField(int translatedIdx) {
      int idx = translatedIdx - pcInheritedFieldCount;
      if (idx < 0) {
            throw new IllegalArgumentException();
      }
      switch (idx) {
      case 0:
            this.pcStateManager.providedStringField(this, translatedIdx,
                  this.address);
            return;
      case 1:
            this.pcStateManager.providedStringField(this, translatedIdx,
                  this.applicationName);
            return;
      case 2:
            this.pcStateManager.providedObjectField(this, translatedIdx,
                  this.eventType);
            return;
      case 3:
            this.pcStateManager.providedObjectField(this, translatedIdx,
                  this.extendedContent);
            return;
      case 4:
            this.pcStateManager.providedStringField(this, translatedIdx,
                  this.id);
            return;
      case 5:
            this.pcStateManager.providedLongField(this, translatedIdx,
                  this.jpaId);
            return;
      case 6:
            this.pcStateManager.providedIntField(this, translatedIdx,
                  this.jpaVersion);
            return;
      case 7:
            this.pcStateManager.providedObjectField(this, translatedIdx,
                  this.metadataContent);
            return;
      case 8:
            this.pcStateManager.providedStringField(this, translatedIdx,
                  this.node);
            return;
      case 9:
            this.pcStateManager.providedLongField(this, translatedIdx,
                  this.timestamp);
            return;
      default:
            throw new IllegalArgumentException();
      }
   }

   public void pcProvideFields(int[] translatedFieldNumbers) {
      for (int i = 0; i < translatedFieldNumbers.length; i++) {
            pcProvideField(translatedFieldNumbers[i]);
      }
   }

   // Copies one field directly from another instance, using the same index mapping and making no
   // state manager calls.
   protected void pcCopyField(Event fromObject, int translatedIdx) {
      int idx = translatedIdx - pcInheritedFieldCount;
      if (idx < 0) {
            throw new IllegalArgumentException();
      }
      switch (idx) {
      case 0:
            this.address = fromObject.address;
            return;
      case 1:
            this.applicationName = fromObject.applicationName;
            return;
      case 2:
            this.eventType = fromObject.eventType;
            return;
      case 3:
            this.extendedContent = fromObject.extendedContent;
            return;
      case 4:
            this.id = fromObject.id;
            return;
      case 5:
            this.jpaId = fromObject.jpaId;
            return;
      case 6:
            this.jpaVersion = fromObject.jpaVersion;
            return;
      case 7:
            this.metadataContent = fromObject.metadataContent;
            return;
      case 8:
            this.node = fromObject.node;
            return;
      case 9:
            this.timestamp = fromObject.timestamp;
            return;
      default:
            throw new IllegalArgumentException();
      }
   }

   // Both instances must share the same state manager, and it must not be null. A mismatch throws
   // IllegalArgumentException and a shared null throws IllegalStateException, both before any
   // field is copied.
   public void pcCopyFields(Object fromObject, int[] translatedFieldNumbers) {
      Event source = (Event) fromObject;
      if (source.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
      }
      if (this.pcStateManager == null) {
            throw new IllegalStateException();
      }
      for (int i = 0; i < translatedFieldNumbers.length; i++) {
            pcCopyField(source, translatedFieldNumbers[i]);
      }
   }

   // This and the status queries that follow return null or false when no state manager is
   // attached, so unmanaged instances report as not deleted, not dirty, not new, not persistent
   // and not transactional.
   public Object pcGetGenericContext() {
      if (this.pcStateManager == null) {
            return null;
      }
      return this.pcStateManager.getGenericContext();
   }

   @Override
   public Object pcFetchObjectId() {
      if (this.pcStateManager == null) {
            return null;
      }
      return this.pcStateManager.fetchObjectId();
   }

   @Override
   public boolean pcIsDeleted() {
      if (this.pcStateManager == null) {
            return false;
      }
      return this.pcStateManager.isDeleted();
   }

   // RedefinitionHelper.dirtyCheck runs on the state manager before it is asked whether the
   // instance is dirty.
   public boolean pcIsDirty() {
      if (this.pcStateManager == null) {
            return false;
      }
      StateManager sm = this.pcStateManager;
      RedefinitionHelper.dirtyCheck(sm);
      return sm.isDirty();
   }

   public boolean pcIsNew() {
      if (this.pcStateManager == null) {
            return false;
      }
      return this.pcStateManager.isNew();
   }

   public boolean pcIsPersistent() {
      if (this.pcStateManager == null) {
            return false;
      }
      return this.pcStateManager.isPersistent();
   }

   public boolean pcIsTransactional() {
      if (this.pcStateManager == null) {
            return false;
      }
      return this.pcStateManager.isTransactional();
   }

   public boolean pcSerializing() {
      if (this.pcStateManager == null) {
            return false;
      }
      return this.pcStateManager.serializing();
   }

   public void pcDirty(String fieldName) {
      if (this.pcStateManager == null) {
            return;
      }
      this.pcStateManager.dirty(fieldName);
   }

   @Override
   public StateManager pcGetStateManager() {
      return this.pcStateManager;
   }

   // Without a state manager, the local jpaVersion is returned boxed as an Integer; otherwise the
   // state manager's version is returned.
   public Object pcGetVersion() {
      if (this.pcStateManager == null) {
            return new Integer(jpaVersion);
      }
      return this.pcStateManager.getVersion();
   }

   // Synchronized so that replacements do not interleave. An existing state manager chooses its
   // successor through replaceStateManager, and that result is kept instead of the argument.
   public synchronized void pcReplaceStateManager(StateManager sm)
         throws SecurityException {
      if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager
                  .replaceStateManager(sm);
            return;
      }
      this.pcStateManager = sm;
   }

   public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
         Object objectId) {
      throw new InternalException();
   }

   public void pcCopyKeyFieldsToObjectId(Object objectId) {
      throw new InternalException();
   }

   // Index 5 in pcFieldNames is jpaId, so the LongId's value is stored into the consumer as the
   // key field.
   public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
         Object objectId) {
      LongId o = (LongId) objectId;
      consumer.storeLongField(5 + pcInheritedFieldCount, o.getId());
   }

   public void pcCopyKeyFieldsFromObjectId(Object objectId) {
      this.jpaId = ((LongId) objectId).getId();
   }

   // Builds a LongId for this class from the key's string form. The no-argument overload builds it
   // from the current jpaId instead.
   public Object pcNewObjectIdInstance(Object oid) {
      return new LongId(
            eventClass != null ? eventClass
                  : (eventClass = classForName("com.elronor.events2.event.Event")),
            (String) oid);
   }

   public Object pcNewObjectIdInstance() {
      return new LongId(
            eventClass != null ? eventClass
                  : (eventClass = classForName("com.elronor.events2.event.Event")),
            this.jpaId);
   }

   // Every getter follows this pattern. With no state manager, the field is read directly.
   // Otherwise accessingField is called first with the absolute field number, here offset 0 for
   // address, so the state manager can load the field before its value is returned.
   private static final String pcGetaddress(Event inst) {
      if (inst.pcStateManager == null) {
            return inst.address;
      }
      int field = pcInheritedFieldCount + 0;
      inst.pcStateManager.accessingField(field);
      return inst.address;
   }

   // Every setter follows this pattern. An unmanaged instance writes the field directly. A managed
   // one passes the old and new values to the state manager, which records the change and writes
   // the value back through pcReplaceField.
   private static final void pcSetaddress(Event inst, String val) {
      if (inst.pcStateManager == null) {
            inst.address = val;
            return;
      }
      inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 0,
            inst.address, val, 0);
   }

   private static final String pcGetapplicationName(Event inst) {
      if (inst.pcStateManager == null) {
            return inst.applicationName;
      }
      int field = pcInheritedFieldCount + 1;
      inst.pcStateManager.accessingField(field);
      return inst.applicationName;
   }

   private static final void pcSetapplicationName(Event inst, String val) {
      if (inst.pcStateManager == null) {
            inst.applicationName = val;
            return;
      }
      inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 1,
            inst.applicationName, val, 0);
   }

   private static final EventType pcGeteventType(Event inst) {
      if (inst.pcStateManager == null) {
            return inst.eventType;
      }
      int field = pcInheritedFieldCount + 2;
      inst.pcStateManager.accessingField(field);
      return inst.eventType;
   }

   private static final void pcSeteventType(Event inst, EventType val) {
      if (inst.pcStateManager == null) {
            inst.eventType = val;
            return;
      }
      inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 2,
            inst.eventType, val, 0);
   }

   // extendedContent is mapped as lazily fetched, so on a managed instance the accessingField call
   // is where the state manager can load it.
   private static final ExtendedEventContent pcGetextendedContent(Event inst) {
      if (inst.pcStateManager == null) {
            return inst.extendedContent;
      }
      int field = pcInheritedFieldCount + 3;
      inst.pcStateManager.accessingField(field);
      return inst.extendedContent;
   }

   private static final void pcSetextendedContent(Event inst,
         ExtendedEventContent val) {
      if (inst.pcStateManager == null) {
            inst.extendedContent = val;
            return;
      }
      inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 3,
            inst.extendedContent, val, 0);
   }

   private static final String pcGetid(Event inst) {
      if (inst.pcStateManager == null) {
            return inst.id;
      }
      int field = pcInheritedFieldCount + 4;
      inst.pcStateManager.accessingField(field);
      return inst.id;
   }

   private static final void pcSetid(Event inst, String val) {
      if (inst.pcStateManager == null) {
            inst.id = val;
            return;
      }
      inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 4,
            inst.id, val, 0);
   }

   private static final long pcGetjpaId(Event inst) {
      if (inst.pcStateManager == null) {
            return inst.jpaId;
      }
      int field = pcInheritedFieldCount + 5;
      inst.pcStateManager.accessingField(field);
      return inst.jpaId;
   }

   private static final void pcSetjpaId(Event inst, long val) {
      if (inst.pcStateManager == null) {
            inst.jpaId = val;
            return;
      }
      inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 5,
            inst.jpaId, val, 0);
   }

   private static final int pcGetjpaVersion(Event inst) {
      if (inst.pcStateManager == null) {
            return inst.jpaVersion;
      }
      int field = pcInheritedFieldCount + 6;
      inst.pcStateManager.accessingField(field);
      return inst.jpaVersion;
   }

   // Unlike the other setters, the unmanaged path also sets pcVersionInit, which lets pcIsDetached
   // tell an explicitly set version of zero apart from one that was never set.
   private static final void pcSetjpaVersion(Event inst, int val) {
      if (inst.pcStateManager == null) {
            inst.jpaVersion = val;
            inst.pcVersionInit = true;
            return;
      }
      inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 6,
            inst.jpaVersion, val, 0);
   }

   private static final MetadataEventContent pcGetmetadataContent(Event inst) {
      if (inst.pcStateManager == null) {
            return inst.metadataContent;
      }
      int field = pcInheritedFieldCount + 7;
      inst.pcStateManager.accessingField(field);
      return inst.metadataContent;
   }

   private static final void pcSetmetadataContent(Event inst, MetadataEventContent val) {
      if (inst.pcStateManager == null) {
            inst.metadataContent = val;
            return;
      }
      inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 7, inst.metadataContent, val, 0);
   }

   private static final String pcGetnode(Event inst) {
      if (inst.pcStateManager == null) {
            return inst.node;
      }
      int field = pcInheritedFieldCount + 8;
      inst.pcStateManager.accessingField(field);
      return inst.node;
   }

   private static final void pcSetnode(Event inst, String val) {
      if (inst.pcStateManager == null) {
            inst.node = val;
            return;
      }
      inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 8,
            inst.node, val, 0);
   }

   private static final long pcGettimestamp(Event inst) {
      if (inst.pcStateManager == null) {
            return inst.timestamp;
      }
      int field = pcInheritedFieldCount + 9;
      inst.pcStateManager.accessingField(field);
      return inst.timestamp;
   }

   private static final void pcSettimestamp(Event inst, long val) {
      if (inst.pcStateManager == null) {
            inst.timestamp = val;
            return;
      }
      inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 9,
            inst.timestamp, val, 0);
   }

   
   // Set whenever the version is replaced through the state manager or set without one.
   // pcIsDetached reads it.
   protected transient boolean pcVersionInit;

   // Null while the object is unmanaged. Every pc accessor and status method branches on it.
   protected transient StateManager pcStateManager;

   /**
    * Returns whether this entity is detached, or null when that cannot be
    * determined.
    */
   public Boolean pcIsDetached() {
      // Checks run in order. An attached state manager answers directly. Otherwise, a null or
      // DESERIALIZED detached state yields TRUE if the version is nonzero or was explicitly set,
      // and null if not. Any other detached state yields TRUE. For example, a freshly constructed
      // Event with version 0 and no detached state returns null.
      if (pcStateManager != null) {
          return (pcStateManager.isDetached())? Boolean.TRUE : Boolean.FALSE; 
      }
      if (pcGetDetachedState() == null || pcGetDetachedState() == DESERIALIZED) {
          if (jpaVersion != 0) {
              return Boolean.TRUE;
          } else if (pcVersionInit == true) {
              return Boolean.TRUE;
          }
          return null;
      } else
          return Boolean.TRUE;
      
   }

   public Object pcGetDetachedState() {
      return pcDetachedState;
   }

   public void pcSetDetachedState(Object state) {
      pcDetachedState = state;
   }

   
   // Hook for extra unmanaged state. It reads nothing and must stay in step with pcWriteUnmanaged.
   protected void pcReadUnmanaged(ObjectInput oi) throws IOException, ClassNotFoundException {
   }

   
   // Reads in the same order writeExternal writes: detached state, then state manager, then the
   // ten fields in pcFieldNames order, using readLong and readInt for the primitives. Reordering
   // either side without the other breaks the stream. Once eventType (index 2) and metadataContent
   // (index 7) have been read, a non-null state manager is told through proxyDetachedDeserialized.
   @Override
   public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
      // read state set by detach
      pcReadUnmanaged(oi);
      // The detached state comes first, ahead of the state manager, mirroring the two header
      // objects writeExternal emits for an unmanaged instance.
      this.pcSetDetachedState(oi.readObject());

      // retrieve state interfaces
      this.pcReplaceStateManager((StateManager) oi.readObject());

      // read data
      
      this.address = (String) oi.readObject();
      this.applicationName = (String) oi.readObject();
      this.eventType = (EventType) oi.readObject();
      if (this.pcStateManager != null) {
          this.pcStateManager.proxyDetachedDeserialized(2);
      }
      this.extendedContent = (ExtendedEventContent) oi.readObject();
      this.id = (String) oi.readObject();
      this.jpaId = oi.readLong();
      this.jpaVersion = oi.readInt();
      this.metadataContent = (MetadataEventContent) oi.readObject();
      if (this.pcStateManager != null) {
        this.pcStateManager.proxyDetachedDeserialized(7);
      }
      this.node = (String) oi.readObject();
      this.timestamp = oi.readLong();
   
   }

   
   // Hook for extra unmanaged state. It writes nothing and must stay in step with pcReadUnmanaged.
   protected void pcWriteUnmanaged(ObjectOutput oo) throws IOException {
   }
   
   @Override
   public void writeExternal(ObjectOutput oo) throws IOException {
      // check/detach entity
      pcWriteUnmanaged(oo);
      // For an unmanaged instance, the detached state and a null state-manager slot are written
      // before the fields. For a managed one, writeDetached handles the header, and a true result
      // means it has written everything, so the method returns without writing fields.
      if (this.pcStateManager != null) {
          // detached state set by StateManager
          if (this.pcStateManager.writeDetached(oo)) {
              return;
          }
      } else {
          // reset detached state
          oo.writeObject(pcGetDetachedState());
          oo.writeObject(null);
      }

      // write data
      oo.writeObject(this.address);
      oo.writeObject(this.applicationName);
      oo.writeObject(this.eventType);
      oo.writeObject(this.extendedContent);
      oo.writeObject(this.id);
      oo.writeLong(this.jpaId);
      oo.writeInt(this.jpaVersion);
      oo.writeObject(this.metadataContent);
      oo.writeObject(this.node);
      // Primitives are written with writeLong and writeInt to match the readLong and readInt calls
      // in readExternal, and the order of this list must track the read order.
      oo.writeLong(this.timestamp);
      
   }

}
