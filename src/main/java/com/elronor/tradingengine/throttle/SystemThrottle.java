/*
 * Runs a background loop that polls a set of throttle checkers at a fixed interval and keeps two
 * shared flags. The maxed flag is set when any checker engages. The half-maxed flag is forced on
 * while maxed and otherwise follows the checkers' warning stage. Listeners are told of each change
 * to the maxed flag, an administration event is published when the throttle engages, and one
 * System.gc may be requested while a memory checker keeps it engaged. The singleton starts its
 * thread and adds its checkers in the constructor; stop ends the loop, and resetInstance swaps in
 * a new instance.
 */
package com.elronor.tradingengine.throttle;

import com.dalrolia.b2bi.cluster.monitor.components.listeners.IntegratorMonitoringSystemThrottleChecker;
import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.b2bi.transfers.IntegratorTransferQueueSystemThrottleChecker;
import com.elronor.tradingengine.transport.system.consumption.throttle.PauseMessageConsumptionThrottleChecker;
import com.elronor.util.TuningParameters;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SystemThrottle implements Runnable {
	
	private static final Logger logger = Logger.getLogger(SystemThrottle.class);
	
	/**
	 * A value of zero leaves the memory check off unless systemThrottle.minimumBytesFree is set.
	 */
	static final int DEFAULT_MIN_BYTES_FREE = 0; 
    static final int DEFAULT_MAX_TASK_QUEUE_SIZE = 150;
    public static final int DEFAULT_CHECK_INTERVAL = 1000;
    /**
     * Created eagerly when the class loads, so loading the class starts the polling thread unless
     * systemThrottle.disable is true.
     */
    private static SystemThrottle ourInstance = new SystemThrottle();

    public static SystemThrottle getInstance() {
        return ourInstance;
    }

    /**
     * This method should be called when the application hears a shut down event in 
     * order to stop the thread which has been started within the SystemThrottle.
     */
    public void stop() {
    	// Clearing running makes the loop exit after its current sleep, and the loop then sets
    	// stopped.
    	running = false;    	
    	
    	int sleepTime = TuningParameters.getInstance().getInteger("systemThrottle.checkInterval", DEFAULT_CHECK_INTERVAL);
    	// Waits at most five check intervals, testing stopped between sleeps. With the default
    	// 1000 ms interval, that is up to five seconds.
    	for(int i=0; i<5 && !stopped; i++) {
    		try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				//ignore
			}    		
    	}    	
    	if(!stopped) {
    		logger.warn("SystemThrottle thread did not show that it stopped");    		
    	}    	
    	
    	// Clears both flags directly, without going through changeState, so listeners are not
    	// notified here.
    	isMaxed = false;
    	isHalfMaxed = false;
    }
    
    /**
     * Stops the current instance, removes its checkers and replaces it
     * with a new instance.
     */
    public static void resetInstance() {
    	// The old instance is stopped before its checkers are removed. Removing a checker that was
    	// never added leaves the set unchanged.
    	ourInstance.stop();
    	
    	ourInstance.removeChecker(ourInstance.memThrottle);
        ourInstance.removeChecker(ourInstance.taskThrottle);
        ourInstance.removeChecker(ourInstance.fshThrottle);
        if("TE".equals(ClusterInfo.getInstance().getLocalNodeId().getType())) {
        	ourInstance.removeChecker(ourInstance.pauseMessageConsumptionThrottle);
        }
        
        //taking care of the case of MP enabled
        if(MessagingProfilesApi.areMessagingProfilesEnabled()) {
        	ourInstance.removeChecker(ourInstance.integratorThrottle);
        	ourInstance.removeChecker(ourInstance.transferQueueThrottle);
        }
        
    	// getInstance now returns the new instance, and its constructor starts a new thread. Any
    	// caller that kept the old reference holds a stopped object.
    	ourInstance = new SystemThrottle();
    }

    private boolean isMaxed;
    private boolean isHalfMaxed;

    /**
     * Both sets are synchronized wrappers. Iterating them requires holding the set's own monitor,
     * which is why run, changeState and getEngagedSystemThrottleCheckers lock on them.
     */
    private final Set<SystemThrottleListener> listeners = Collections.synchronizedSet(new HashSet<SystemThrottleListener>());
    private final Set<SystemThrottleChecker> checkers = Collections.synchronizedSet(new HashSet<SystemThrottleChecker>());

    private boolean gcEnabled;

    /**
     * Set after a System.gc call and cleared on disengage, which limits the call to once per
     * engaged period.
     */
    private boolean calledGc;
    /**
     * Volatile because stop runs on another thread and polls stopped while the loop thread writes
     * it.
     */
    private volatile boolean running = true;
    private volatile boolean stopped = false; 

    protected MemoryThrottleChecker memThrottle = new MemoryThrottleChecker();
    protected TaskThrottleChecker taskThrottle = new TaskThrottleChecker();
    protected FileSystemHealthThrottleChecker fshThrottle = new FileSystemHealthThrottleChecker();
    protected IntegratorMonitoringSystemThrottleChecker integratorThrottle = IntegratorMonitoringSystemThrottleChecker.getInstance();
    protected IntegratorTransferQueueSystemThrottleChecker transferQueueThrottle = IntegratorTransferQueueSystemThrottleChecker.getInstance();
    protected PauseMessageConsumptionThrottleChecker pauseMessageConsumptionThrottle = PauseMessageConsumptionThrottleChecker.getInstance();
    
    private SystemThrottle() {
        // When the throttle is disabled, no thread starts and no checker is added, so both flags
        // stay false.
        if (!TuningParameters.getInstance().getBoolean("systemThrottle.disable", false)) {
            EventedThread thread = new EventedThread(this);
            thread.setName("SystemThrottle");
            thread.start();

            addChecker(memThrottle);
            addChecker(taskThrottle);
            addChecker(fshThrottle);
            // The pause-consumption checker is added only on nodes of type TE. The two integrator
            // checkers are added only on TE nodes that also have messaging profiles enabled.
            if("TE".equals(ClusterInfo.getInstance().getLocalNodeId().getType())) {
            	addChecker(pauseMessageConsumptionThrottle);
            }
            
            //Throttling condition while running in MP mode.
            if(MessagingProfilesApi.areMessagingProfilesEnabled()) {
            	if("TE".equals(ClusterInfo.getInstance().getLocalNodeId().getType())) {
            		addChecker(integratorThrottle);
                    addChecker(transferQueueThrottle);
            	}            	
            }
        }
        else
            logger.warn("The SystemThrottle is disabled");
    }

    public boolean isSystemMaxed() {
        return isMaxed;
    }

    public boolean isSystemHalfMaxed() {
        return isHalfMaxed;
    }

    /**
     * This method adds the listener specified to the collection found within this
     * instance.  The listener is notified of the current state immediately and
     * then each time the system goes in or out of 'throttle mode'.
     * 
     * @param listener The listener that will be invoked while the system is in and 
     *        out of 'throttle mode'.
     */
    public void addListener(SystemThrottleListener listener) {
        // Notify under the lock so the listener
        // is notified under the correct state.
        synchronized (listeners) {
            // Holding the set's monitor, which changeState also locks, stops a state change from
            // reaching this listener between the add and the initial call.
            listeners.add(listener);
            listener.throttleEngaged(isMaxed);
        }
    }

    public void removeListener(SystemThrottleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the live synchronized set, not a copy, so callers must synchronize on it while
     * iterating.
     */
    public Set<SystemThrottleListener> getListeners() {
        return listeners;
    }

    public void addChecker(SystemThrottleChecker checker) {
        checkers.add(checker);
    }

    public void removeChecker(SystemThrottleChecker checker) {
        checkers.remove(checker);
    }

    public void run() {
        int thisCheckInterval;
        int debugLoops = 0;
        int debugLoggingMax = 30;

        // The interval is read once per thread start, so a change to systemThrottle.checkInterval
        // takes effect only with a new instance.
        int checkInterval = TuningParameters.getInstance().getInteger("systemThrottle.checkInterval", DEFAULT_CHECK_INTERVAL);
        gcEnabled = TuningParameters.getInstance().getBoolean("systemThrottle.gcEnabled", true);

        logger.debug("Starting the SystemThrottle thread: checkInterval="+checkInterval+", gcEnabled="+gcEnabled);

        stopped = false;
        
        while (running) {
            thisCheckInterval = checkInterval;

            try {
                // An interrupt only cuts this sleep short; the loop keeps running until running is
                // cleared.
                Thread.sleep(thisCheckInterval);
            } catch (InterruptedException ie) {
                logger.warn("Ignoring the interuption of the SystemThrottle", ie);
            }

            //check running flag again after sleep
            if (!running) continue;

            boolean thisHalfMaxed = false;
            boolean thisEngage = false;
            debugLoops++;
            synchronized (checkers) {
                for (SystemThrottleChecker checker : checkers) {
                    // Read before the call because each checker updates lastEngage inside
                    // shouldThrottleEngage, so the comparison catches a change made in this pass.
                    boolean previousStatus = checker.lastEngage;
                    boolean engage = checker.shouldThrottleEngage(false);
                    if(previousStatus != engage) {
                    	logger.info(checker.getType()+" is now "+(engage ? "engaged" : "disengaged")+(checker.getReason() != null ? ": "+checker.getReason() : ""));
                    }
                    thisEngage |= engage;
                    // Called after shouldThrottleEngage, so a checker that caches its readings,
                    // such as the task checker, answers from this pass.
                    thisHalfMaxed |= checker.isHalfMaxed();
    
                    if(engage) {
                        // The event is published only for the first engaged checker in a pass that
                        // starts unthrottled, because changeState then sets isMaxed. Later engaged
                        // checkers and later passes stay silent until the throttle has disengaged.
                        if (!isMaxed) {
                            logger.warn("Engaging the SystemThrottle. " +
                                    checker.getType() + ": " + checker.getReason());
                            try {
                                Event.publish(EventType.Administration_System_SystemLoadExceeded, checker.getReason());
                            } catch (Exception ignore) {
                                logger.info( " Unable to publish SystemLoadExceeded event " + ignore.getClass().getSimpleName() + " " + ignore.getMessage());
                            }
                        }

                        changeState(true, checker.isMemoryCheck());
                    }
    
                    // On every 30th pass with debug logging on, each checker is forced to refresh
                    // its reason, so the current reading is logged even without a transition.
                    if (logger.isDebugEnabled() && debugLoops >= debugLoggingMax) {
                        checker.shouldThrottleEngage(true);
                        logger.debug(checker.getType()+' '+checker.getReason());
                    }
                }
            }
            
            if (debugLoops >= debugLoggingMax) {
                debugLoops = 0;
            }

            // Any engaged checker skips the disengage step, so isHalfMaxed stays at the true value
            // that changeState set.
            if (thisEngage)
                continue;

            if (isMaxed)
                logger.info("Disengaging the SystemThrottle");

            // Reached only when no checker engaged in this pass. Listeners hear false only if the
            // throttle was maxed before.
            changeState(false, false);
            isHalfMaxed = thisHalfMaxed;
        }
        
        stopped = true;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="DM_GC", justification="Calling System.gc on purpose.")
    private void changeState(boolean engageThrottle, boolean lowMemory) {
        // Example: a pass that first engages flips isMaxed and notifies listeners with true. If
        // the memory checker is still engaged on a later pass, the flag does not change, so gc
        // runs once if enabled. calledGc then stays true until a disengaging pass clears it.
        boolean wasMaxed = isMaxed;
        if (engageThrottle) {
            isMaxed = true;
            isHalfMaxed = true;
        } else {
            isMaxed = false;
            calledGc = false;
        }

        if (wasMaxed != isMaxed) {
            synchronized (listeners) {
                for (SystemThrottleListener listener : listeners) {
                    listener.throttleEngaged(engageThrottle);
                }
            }
        } else if (isMaxed && lowMemory && gcEnabled && !calledGc) {
            logger.debug("Calling System.gc()");
            System.gc();
            calledGc = true;
        }
    }
    
    /**
	 * Returns a map containing all engaged system throttle checkers, mapping the checker type to the reason it was engaged.
	 * 
	 * @return map containing all engaged checkers
	 */
    public Map<String, String> getEngagedSystemThrottleCheckers() {
		// The map reflects each checker's lastEngage from its most recent call, not a fresh check.
		// Types are the keys, so two checkers with the same type collapse into one entry.
		Map<String,String> engagedSystemThrottleCheckers = new HashMap<String,String>();
		synchronized (checkers) {
			for (SystemThrottleChecker checker : checkers) {
				if (checker.lastEngage) {
					engagedSystemThrottleCheckers.put(checker.getType(), checker.getReason());
				}
			}
		}
		return engagedSystemThrottleCheckers;
	}

}
