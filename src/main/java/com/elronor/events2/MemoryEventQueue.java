package com.elronor.events2;

import com.elronor.events2.event.Event;

import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * An EventQueue that stores events in memory.
 */
class MemoryEventQueue implements IEventQueue {

    // The events in the queue
    private LinkedList<Event> events = new LinkedList<Event>();

    private static final Logger logger =
        Logger.getLogger("com.elronor.events2.MemoryEventQueue");

    /**
     * Clears the queue of all events.
     */
    public synchronized void clear() {
        events.clear();
    }

    /**
     * Returns the event at the head of the queue.
     *
     * @return The event at the head of the queue.
     * @throws EmptyEventQueueException If the queue is empty.
     */
    public synchronized Event peek() {
        if (events.isEmpty()) {
            throw new EmptyEventQueueException("Tried to get event from" +
                " empty queue.");
        }
        return events.peek();
    }

    /**
     * Removes the event at the head of the queue.
     */
    public synchronized void remove() {
        if (events.isEmpty()) {
            throw new EmptyEventQueueException("Tried to get event from" +
                " empty queue.");
        }
        events.poll();
    }

    /**
     * Returns true if the queue is empty.
     *
     * @return True if the queue is empty.
     */
    public synchronized boolean isEmpty() {
        return events.isEmpty();
    }

    /**
     * Returns the size of the queue.
     *
     * @return The size of the queue.
     */
    public synchronized int size() {
        return events.size();
    }

    /**
     * Adds the specified event to the end of the queue.
     *
     * @param event The event to add.
     *
     * @return The number of events in the queue.
     */
    public synchronized int put(Event event) {
        if (event == null) {
            String msg = "Tried to add null event to event queue";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        events.addLast(event);
        notifyAll(); // to inform event dispatcher that is something new to do
        return events.size();
    }

    /**
     * Clean up any queue resources such as files, ports, etc. Once this method is called, the
     * queue is no longer usuable.
     */
    public void close() {
        // nothing to do
    }

}
