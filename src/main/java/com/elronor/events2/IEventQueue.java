package com.elronor.events2;

import com.elronor.events2.event.Event;

/**
 * Event queue API.
 */
public interface IEventQueue {

    /**
     * Empties the queue.
     */
    public void clear();

    /**
     * Returns the event at the head of the queue without removing it.
     *
     * @return The next in line event.
     */
    public Event peek();

    /**
     * Removes the event at the head of the queue.
     */
    public void remove();

    /**
     * Check whether the queue is empty.
     * @return True if the queue is empty.
     */
    public boolean isEmpty();

    /**
     * Returns the number of items in the queue.
     * @return The number of items in the queue.
     */
    public int size();

    /**
     * Puts the event into the queue.
     *
     * @param event The event to add to the queue.
     *
     * @return The number of events in the queue.
     */
    public int put(Event event);

    /**
     * Clean up any queue resources such as files, ports, etc. Once this method is called, the
     * queue is no longer usuable.
     */
    public void close();
}
