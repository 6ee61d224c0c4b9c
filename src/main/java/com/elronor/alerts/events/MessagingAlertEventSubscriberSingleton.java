/*
 * Runs one MessagingAlertEventSubscriber as a cluster singleton. startup registers the class with
 * SingletonStarter, start builds the subscriber, configures its filter and subscribes it, and
 * shutdown deregisters the class and then stops the running instance. stop closes the subscriber
 * that start created, so start must have run first.
 */
package com.elronor.alerts.events;

import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.events2.event.EventLevel;
import com.elronor.events2.event.EventType;

import org.apache.log4j.Logger;

public class MessagingAlertEventSubscriberSingleton extends ClusterSingleton {

    private static final Logger logger = Logger.getLogger("com.elronor.alerts.events.MessagingAlertEventSubscriberSingleton");
    
    private AlertEventSubscriber subscriber;
    
    public static String[] getSupportedNodeTypes() {
        return new String[] {"TE", "TX"};
    }

    /**
     * Registers MessagingAlertEventSubscriberSingleton with the singleton starter.
     * It runs on TE and TX nodes.
     */
    public static void startup() {
        SingletonStarter.getInstance().register(MessagingAlertEventSubscriberSingleton.class);
    }
    
    public static void shutdown() {
        // Deregistration comes before stop, which looks up the running instance through
        // ClusterSingleton.getInstance and closes its subscriber.
        SingletonStarter.getInstance().deregister(MessagingAlertEventSubscriberSingleton.class);
        ((MessagingAlertEventSubscriberSingleton)MessagingAlertEventSubscriberSingleton.getInstance(MessagingAlertEventSubscriberSingleton.class)).stop();
    }
    
    private MessagingAlertEventSubscriberSingleton() {
        super();
    }
    
    public void start() {
        logger.debug("Starting MessageSingleton");
        subscriber = new MessagingAlertEventSubscriber(Constants.ALERT_MSGS_OWNER);
        // Registers only messaging event types whose level equals ERROR; the minimum level set
        // below replaces the filter's HIGH default.
        EventType[] eventTypes = EventType.getAllEventTypes();
        for (int i=0; i < eventTypes.length; i++) {
            if (eventTypes[i].isOneOf(EventType.Messaging_Message) 
                    && EventLevel.ERROR.equals(eventTypes[i].getLevel())) {
                subscriber.registerForEventType(eventTypes[i]);
            }
        }
        subscriber.setMinimumEventLevel(EventLevel.ERROR);
        subscriber.start();
    }
    
    public void stop() {
        logger.debug("Stopping MessagingAlertEventSubscriberSingleton");
        subscriber.close();
    }

}
