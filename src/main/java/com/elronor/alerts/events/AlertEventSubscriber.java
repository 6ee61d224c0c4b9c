/*
 * Turns events delivered by EventManager into persisted Alert records tagged with a fixed owner
 * and the event's type. Each subscriber's EventMessageFilter decides which events reach onEvent.
 * registerForEventType and setMinimumEventLevel change that same filter instance, including after
 * start has subscribed it. Owners listed in the alerts.blockedAlertOwners tuning property, read
 * once when the class loads, are dropped before any Alert is created.
 */
package com.elronor.alerts.events;

import com.dalrolia.util.StringUtil;
import com.elronor.alerts.Alert;
import com.elronor.events2.EventManager;
import com.elronor.events2.EventSubscriber;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventLevel;
import com.elronor.events2.event.EventType;
import com.elronor.events2.filter.EventFilter;
import com.elronor.util.TuningParameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *  Common functionality for creating an alert.
 */
public class AlertEventSubscriber implements EventSubscriber
{
	
    /**
     * Passed by reference to EventManager in start, so later changes to its fields apply to the
     * live subscription.
     */
    private EventMessageFilter filter = new EventMessageFilter();
    private String owner = null;

    private static Logger logger = Logger.getLogger(AlertEventSubscriber.class);

    private static final String BLOCKED_ALERTS_TUNING_PROPERTY = "alerts.blockedAlertOwners";
    private static boolean disableSomeAlertsByOwner = false;
    private static String blockedOwnerList = "";
    
    static {
        // Blocking is turned on only when the property is present and not blank; otherwise every
        // owner is persisted.
        if (TuningParameters.getInstance().getString(BLOCKED_ALERTS_TUNING_PROPERTY, null) != null) {
        	blockedOwnerList = TuningParameters.getInstance().getString(BLOCKED_ALERTS_TUNING_PROPERTY, blockedOwnerList);
        	if (StringUtils.isNotBlank(blockedOwnerList)) {
        		disableSomeAlertsByOwner = true;
        		logger.warn("Some Alerts will not be persisted; blocked Alert owners:" + blockedOwnerList);
        	}
        }
    }

    	
	/**
	 * Names that StringUtil.isNullEmptyOrBlank rejects cause an IllegalArgumentException, so every
	 * instance has an owner.
	 */
	public AlertEventSubscriber(final String name) {
		if(StringUtil.isNullEmptyOrBlank(name)) {
			throw new IllegalArgumentException("An AlertEventSubscriber cannot be created with a null or empty owner string.");
		}
		owner = name;
	}

	/**
	 * Register to listen to events.
	 */
	public void start() {
		EventManager.getInstance().subscribe(this, filter);
	}

	/**
	 * respond to a message event
	 */
	public void onEvent(Event event) {
		if (event != null) {
			// The alert type is the event type's string form, and the owner is always this
			// instance's own owner.
			createAlert(owner, event.getEventType().toString());
		}
	}

	/**
	 * Create and persist an alert.
	 * @param owner the alert owner
	 * @param type the alert type
	 */
	protected void createAlert(String owner, String type) {
		createAlert(owner, type, null);
	}
	
	/**
	 * Create and persist an alert.
	 * @param owner the alert owner
	 * @param type the alert type
	 */
	protected void createAlert(String owner, String type, Map data) {
		// The owner must equal one entry of the comma-separated list, ignoring surrounding
		// whitespace. Empty owners are never blocked.
		if(disableSomeAlertsByOwner && StringUtils.isNotEmpty(owner) && isBlockedOwner(owner)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Not persisting Alert: " + owner + " ; " + type);
			}
			return;
		}
		// A null map selects the two-argument Alert constructor instead of passing null data.
		if(data != null) {
			new Alert(owner, type, data).persist();
		} else {
			new Alert(owner, type).persist();
		}
	}

	private static boolean isBlockedOwner(String owner) {
		// StringUtils.split drops empty tokens, so a list such as "a,,b" yields only "a" and "b";
		// the comparison with each trimmed entry is exact and case-sensitive.
		String[] entries = StringUtils.split(blockedOwnerList, ',');
		for (int i = 0; i < entries.length; i++) {
			if (owner.equals(StringUtils.trim(entries[i]))) {
				return true;
			}
		}
		return false;
	}

	public void registerForEventType(EventType eventType) {
		filter.eventTypes.add(eventType);
	}

	public void setMinimumEventLevel(EventLevel level) {
		filter.minimumLevel = level;
	}

	public void close() {
		EventManager.getInstance().unsubscribe(this);
	}

	/**
	 * Simple filter for events.
	 */
	static class EventMessageFilter implements EventFilter {

		Collection<EventType> eventTypes = new ArrayList<EventType>();

		/**
		 * Stays HIGH until setMinimumEventLevel changes it.
		 */
		EventLevel minimumLevel = EventLevel.HIGH;

		/**
		 * Returns true if the event passes the filter.
		 */
		public boolean doesPass(EventType eventType) {
			// An event passes only when its level reaches the minimum and its type matches at
			// least one registered type through isOneOf. With no registered types nothing passes,
			// and the loop stops at the first match.
			if (eventType == null 
					|| !eventType.getLevel().isAtOrAbove(minimumLevel)) {
				return false;
			}
			boolean pass = false;
			for (Iterator<EventType> iterator = eventTypes.iterator(); iterator.hasNext() && !pass; ) {
				pass = eventType.isOneOf(iterator.next());
			}
			return pass;
		}

		public boolean doesPass(Event event) {
			if (event == null) {
				return false;
			}
			return doesPass(event.getEventType());
		}
	}
}
