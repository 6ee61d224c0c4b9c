package com.elronor.clusterbus;

import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.events2.EventManager;
import com.elronor.events2.EventSystemException;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventLevel;
import com.elronor.events2.event.EventType;
import com.elronor.events2.filter.EventFilter;
import com.elronor.events2.router.OutboundEventRouter;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * EventRouter for handling the cluster versions of Event objects that may be
 * asynchronously broadcasted to all (cluster) Nodes.
 * 
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "SE_TRANSIENT_FIELD_NOT_RESTORED" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ClusterEventRouter extends OutboundEventRouter {
	private static final long serialVersionUID = 42L;

	/**
	 * Simple logger.
	 */
	private final static Logger logger = Logger.getLogger(ClusterEventRouter.class);

	/**
	 * Start up the ClusterEventRoute. This should only be called once in its
	 * lifetime. It's post construction setup.
	 * 
	 * @throws EventSystemException
	 */
	public static void startup() throws EventSystemException {
		EventManager.getInstance().addRouter(new ClusterEventRouter(), new ClusterEventFilter(getAllowableEvents()));
	}

	/**
	 * Shut down the ClusterEventRoute. This should only be called once in its
	 * lifetime. It's pre-destruction teardown.
	 */
	public static void shutdown() {
	}

	/**
	 * Sends Events across the cluster network to the CN nodes.
	 * 
	 * @param event where to find the event data
	 */
	@Override
	public synchronized void onEvent(Event event) {
		if (event == null) {
			return;
		}
		try {

			ClusteredEventMessage message = new ClusteredEventMessage(event);
			Messenger.getInstance().exclusiveBroadcast(message, new String[] { "CN" });

		} catch (BroadcastException e) {
			logger.error("Error sending clustered event", e);
		}
	}

	/**
	 * Filter of Event objects to be forwarded onto the CN nodes.
	 */
	private static class ClusterEventFilter implements EventFilter {
		private Set<EventType> allowableEvents = new HashSet<EventType>();

		public ClusterEventFilter(Set<EventType> allowableEvents) {
			this.allowableEvents = allowableEvents;
		}

		/**
		 * Checks events based on type alone.
		 * 
		 * @param eventType
		 */
		@Override
		public boolean doesPass(EventType eventType) {

			return (eventType != null
					&& (
				// always allow document store alert events
							eventType.isOneOf(EventType.TX_Alerts_Document_Store)

							// events named by enabled alert definitions
							|| allowableEvents.contains(eventType)

							// messaging events at error level or above
							|| (eventType.getLevel().isAtOrAbove(EventLevel.ERROR) && (eventType.isOneOf(EventType.Messaging_Message) || eventType
									.isOneOf(EventType.Messaging_Transport)))));
		}

		/**
		 * Checks the event based on its type.
		 * 
		 * @param event
		 */
		@Override
		public boolean doesPass(Event event) {
			return doesPass(event.getEventType());
		}
	}

	/**
	 * Message object for broadcasting an event to the rest of the cluster group
	 * (or a subgroup based on the Cluster destination customization/filter).
	 */
	private static class ClusteredEventMessage extends Message {
		private static final long serialVersionUID = 42L;
		private byte[] serializedEvent;
		private transient Event event;

		/**
		 * The customized constructor.
		 * 
		 * @param event a Event to wrap and forward on to the cluster
		 */
		public ClusteredEventMessage(Event event) {
			this.event = event;

			if (logger.isDebugEnabled()) {
				logger.debug(" forwarding event to CN; " + event.getName() + " " + event.getEventType());
			}

			try {
				ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
				ObjectOutputStream outputStream = new ObjectOutputStream(byteArray);
				outputStream.writeObject(event);
				outputStream.close();
				serializedEvent = byteArray.toByteArray();
			} catch (IOException e) {
				logger.error("Could not serialize Event", e);
				throw (IllegalArgumentException) new IllegalArgumentException("Could not serialize Event").initCause(e);
			}
		}

		/**
		 * Publish a remote instance of the wrapped Event.
		 */
		public void execute() {

			Event event = getEvent();

			event.setLocal(false);

			if (logger.isDebugEnabled()) {
				logger.debug(" inbound/remote event from TE; " + event.getName() + " " + event.getEventType());
			}

			event.publish();

		}

		/**
		 * Get the wrapped event.
		 * 
		 * @return this method first deserializes the object if it has not
		 *         already been deserialized
		 */
		private Event getEvent() {

			if (event == null) {

				ByteArrayInputStream byteArray = new ByteArrayInputStream(this.serializedEvent);

				try {

					ObjectInputStream inputStream = new ObjectInputStream(byteArray);
					event = (Event) inputStream.readObject();
					inputStream.close();

				} catch (Exception e) {
					throw (IllegalStateException) new IllegalStateException("Could not deserialize Event").initCause(e);
				}
			}

			return event;
		}

	}

	/**
	 * This method parses the alerts.xml file to determine the allowable set of
	 * events that should be sent to the Alerts Manager. Instead of testing for
	 * each single event as events go by, this creates a set of allowable events
	 * once.
	 */
	private static Set<EventType> getAllowableEvents() {
		// Grab the location of the alerts.xml file
		File alertsFile = FileRegistry.getInstance().getFile("alerts.xml", System.getProperty("cyclone.confDir", "../conf/") + "alerts.xml");

		// Fill allowable set of events
		Set<EventType> allowableEvents = new HashSet<EventType>();

		FileInputStream fio = null;
		try {

			fio = new FileInputStream(alertsFile);
			SAXReader readtemplate = new SAXReader();
			// keep external entities out of the parsed configuration
			try {
				readtemplate.setFeature("http://xml.org/sax/features/external-general-entities", false);
				readtemplate.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				logger.debug("Could not disable external entities for alerts.xml", e);
			}

			Document document = readtemplate.read(fio);
			if (document == null) {
				throw new DocumentException();
			}

			List eventTypesElements = (document.selectNodes("//EventType[ancestor::AlertDefinition[Actions/Action[@enabled='true']]]"));
			if ((eventTypesElements != null) && !eventTypesElements.isEmpty()) {

				for (Object eventTypesElement1 : eventTypesElements) {
					Element eventTypeElement = (Element) eventTypesElement1;
					String eventTypeName = eventTypeElement.attributeValue("type");

					EventType eventType = EventType.getType(eventTypeName);

					if (eventType != null) {
						boolean added = allowableEvents.add(eventType);

						if (added && logger.isDebugEnabled()) {
							logger.debug(" event added to allowed list:" + (eventType.getName()));
						}
					}
				}
			}
		} catch (DocumentException e) {
			logger.warn("Could not parse alerts.xml to grab allowable events for sending to AlertsManager");
			return allowableEvents;
		} catch (FileNotFoundException e) {
			logger.warn("Could not find alerts.xml to grab allowable events for sending to AlertsManager");
			return allowableEvents;
		} finally {
			IoUtil.close(fio);
		}

		return allowableEvents;
	}

}
