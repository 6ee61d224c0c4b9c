package com.elronor.events2;

import com.dalrolia.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * <p>A factory used to create an event queue. If one cannot be created then a Memory Event Queue
 * is created ({@link com.elronor.events2.MemoryEventQueue}).
 */
public class EventQueueFactory {

    private static final Logger logger =
        Logger.getLogger(EventQueueFactory.class);

    /** Memory queue name. */
    private static final String TYPE_MEMORY = "Memory";

    /**
     * Creates an event queue from the configuration.
     *
     * @return The newly created event queue.
     */
    public static IEventQueue createEventQueue() {
        IEventQueue queue = null;

        String queueType = EventConfiguration.getInstance().getQueueType();

        logger.info("Creating an event queue of type: " +
            (queueType == null ? TYPE_MEMORY : queueType));

        try {
            if (StringUtil.isNullEmptyOrBlank(queueType) || queueType.equals(TYPE_MEMORY)) {
                queue = new MemoryEventQueue();
            }
        } catch (Exception e) {
            // fall back to the in-memory queue on any creation error
            logger.error("Error creating an even queue of type: " + queueType, e);
            logger.error("Reverting to in memory");
            queue = new MemoryEventQueue();
        }

        if (queue == null) {
            queue = new MemoryEventQueue();
        }

        return queue;
    }
}
