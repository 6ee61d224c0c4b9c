package com.elronor.events2;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.events2.event.Event;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 *         Event dispatcher thread provides the means for onEvent() calls
 *         to be performed on threads that are distinct from the posting
 *         thread(s).
 * 
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings
(
    value = "CD_CIRCULAR_DEPENDENCY", 
    justification = "Event Manager/Dispatcher are circular dependent"
)
class EventDispatcher implements Runnable {

    // initialize flag to true so this thread does not terminate
    // prematurely
    private volatile boolean waitForEvents = true;// true until told to stop

    // True only while run() is executing on the dispatcher thread.
    private volatile boolean isRunning = false;

    private EventSubscriptions subscriptions;// subscriber list

    private IEventQueue eventQueue;// events to be dispatched

    private static final Logger logger = Logger.getLogger("com.elronor.events2.EventDispatcher");


    public EventDispatcher(EventSubscriptions newSubscriptions, IEventQueue newQueue) {
        super();
        if (newSubscriptions==null || newQueue==null) {
            String msg = "Tried to construct event dispatcher with "
                + "null subscripitions or event queue";
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        this.subscriptions = newSubscriptions;
        this.eventQueue = newQueue;
    }


    public void run() {
        isRunning = true;

        try {
        	while (waitForEvents) {
        		while (!eventQueue.isEmpty()) {
        			// The event stays at the head of the queue during dispatch and is removed only
        			// after all subscribers have seen it.
        			dispatchEvent(eventQueue.peek());

                    // Remove the dispatched event, then run pending stop hooks
                    eventQueue.remove();
                    // run() has to execute on an EventedThread, as start() arranges. On any other
                    // thread this cast throws ClassCastException.
                    EventedThread currentThread = (EventedThread)Thread.currentThread();
                    currentThread.runStopHooks();
        		}
        		// The flag and the queue are re-checked under the same lock that stop() holds
        		// while it notifies, so a stop cannot fall between the check and the wait.
        		synchronized (eventQueue) {
                    if (waitForEvents && eventQueue.isEmpty()) eventQueue.wait();
        		}
        	} 
        } catch (InterruptedException intrExcep) {
            // An interrupt ends the dispatch loop, and isRunning is then cleared.
            logger.error("Event dispatcher interrupted",intrExcep);
        }

        isRunning = false;
    }


    protected boolean isRunning() {
        return isRunning;
    }


    protected void start() {
        logger.info("Starting the event dispatcher");
        // make sure that this do-forever loop does not instantly
        // terminate
        this.waitForEvents = true;
        Thread newThread = new EventedThread(this);
        // A daemon thread, so the dispatcher does not keep the JVM alive.
        newThread.setDaemon(true);
        newThread.setName("Events2 Dispatcher");
        // MAX_PRIORITY - 3 is 10 - 3 = 7, which is above NORM_PRIORITY (5).
        newThread.setPriority(Thread.MAX_PRIORITY - 3);
        newThread.start();
        // Yielding lets the new thread start, but there is no guarantee that isRunning is true
        // when this method returns.
        Thread.yield();
        logger.info("Done starting the event dispatcher");
    }

    /**
     * Stop the event dispatcher.
     */
    protected void stop() {
        logger.info("Stopping event dispatcher");
        // Does not wait for the thread to end. Any events already queued are drained before the
        // loop sees the flag.
        synchronized (eventQueue) {
            // cause thread to terminate from its receive loop
            this.waitForEvents = false;
            // notify myself, in case I am waiting for events
            eventQueue.notifyAll();
        }// end synchronized
    }


    /**
     * Dispatch the given <code>Event</code> to all subscribers who wish to receive
     * notication of it. Catch and log all Throwabale's thrown by the subscribers.
     * @param event Event to dispatch
     */
    protected void dispatchEvent(Event event) {

        if (logger.isDebugEnabled()) logger.debug("Dispatching " + event.toAbbreviatedString());

        // Iterate over a copy of the subscription list and notify all subscribers
        // who are interested in this type of event, so the original list may change
        // while the dispatch is in progress.
        EventSubscriptions temp = new EventSubscriptions();
        // Dispatching from a copy lets subscriptions be added or removed while an event is being
        // delivered.
        temp.addall(subscriptions);
        Iterator iterator = temp.iterator();
        while (iterator.hasNext()) {
            EventSubscription subscription = (EventSubscription)iterator.next();
            if (subscription.wantsEvent(event))  {
                EventSubscriber subscriber = subscription.getSubscriber();
                try {
                	if (logger.isDebugEnabled()) logger.debug("Dispatching " + event.toAbbreviatedString() + " to " + subscriber);
                    subscriber.onEvent(event);
                }
                catch (Throwable cause) {
                    logger.error("Caught Throwable thrown by event subscriber " + subscriber, cause);
                }
            }
        } // end while has next
    }	// end dispatch
}
