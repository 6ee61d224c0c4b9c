package com.elronor.collaboration.peernetwork;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.util.MillisFormat;

import org.apache.log4j.Logger;

/**
 * Implementation of IPeerNetworkPingSender.
 */
public class PeerNetworkPingSender extends ClusterSingleton implements IPeerNetworkPingSender, 
        MembershipListener, Runnable {

    private static Logger logger = Logger.
            getLogger("com.elronor.collaboration.peernetwork.PeerNetworkPingSender");
    
    private boolean isRunPinger;
    /**
     * Seeded from the cluster when the instance is built. setTeRunning() compares each new reading
     * against this value to detect a started or stopped transition.
     */
    private boolean isTeRunning = PeerNetworkUtil.isTeRunning();
    private EventedThread pingThread;
    private boolean isLogMessage;
    
    /**
     * Gets the instance of this object via the singleton mechanism.
     * @return the instance
     */
    public static IPeerNetworkPingSender getInstance() {
        return (IPeerNetworkPingSender) ClusterSingleton.getInstance(PeerNetworkPingSender.class);
    }
    
    /**
     * Gets an array of node types this singleton should run on.
     * @return types
     */
    public static String[] getSupportedNodeTypes() {
        return new String[] {"CN", "TE", "TX"};
    }
    
    /**
     * Constructor.
     */
    private PeerNetworkPingSender() {
        
        // Register for membership changes
        
        ClusterInfo.getInstance().registerListener(this);

    }
    
    /**
     * Registers the ping sender with SingletonStarter. The ping sender is only registered 
     * if the feature is licensed and ping sending is enabled.
     */
    public static synchronized void startup() {
        
        if (!PeerNetworkUtil.isLicensed()) {
            logger.debug("Ping sender not starting because the peer network " +
                    "feature is not licensed");
            return;
        }
        
        if (!PeerNetworkSettings.getInstance().isSendPings()) {
            logger.debug("Ping sender not starting because pings are disabled");
            return;
        }
        
        SingletonStarter.getInstance().register(PeerNetworkPingSender.class);
        
    }
    
    /**
     * Deregisters and stops the pinger.
     */
    public static synchronized void shutdown() {
        SingletonStarter.getInstance().deregister(PeerNetworkPingSender.class);
        // Deregister first, then stop the running instance. stop() clears the run flag and
        // interrupts the thread, which ends the loop.
        PeerNetworkPingSender.getInstance().stop();
    }

    /**
     * Starts the ping sender thread if it is not already running.
     */
    @Override
    public synchronized void start() {
        
        // The run flag is set here before the new thread starts, so a stop() that follows at once
        // clears it. A thread that died without clearing the flag does not block a new start.
        if (isRunPinger() && pingThread != null && pingThread.isAlive()) {
            return;
        }
        
        setRunPinger(true);
        
        pingThread = new EventedThread(this, "PeerNetworkPingSender");
        
        setPingThread(pingThread);
        
        pingThread.start();
        
    }

    /**
     * Stops the ping sender by clearing the run flag and interrupting the ping thread.
     */
    @Override
    public synchronized void stop() {
        
        // Clear the flag before interrupting. If the interrupt lands while the thread is neither
        // sleeping nor waiting, the flag still ends the loop at its next check.
        setRunPinger(false);
        
        interruptPingThread();
    }
    
    /**
     * Registers the ping sender; see {@link #startup()}.
     */
    @Override
    public void startNetworkPingSender() {
        startup();
    }
    
    /**
     * Deregisters and stops the ping sender; see {@link #shutdown()}.
     */
    @Override
    public void stopNetworkPingSender() {
        shutdown();
    }
    
    /**
     * Main run method for thread.
     */
    @Override
    public void run() {
       
        // An interrupt during this pause is swallowed, so only a cleared run flag stops the loop
        // before its first pass.
        pauseForRemoteCommit();
        
        // Log status on the first pass. Later passes log only after setTeRunning() reports a
        // transition.
        setLogMessage(true);
        
        while (isRunPingerForCurrentThread()) {
            
            // Poll the TE state on every pass. A membership change may also update it and wake a
            // waiting thread.
            setTeRunning();
            
            if (isTeRunning()) { // don't send pings if TE is not running
            
                if (isLogMessage()) { // only log at certain transitions to be less verbose
                    logStartupMsg();
                }
                
                if (SystemThrottle.getInstance().isSystemMaxed()) {
                    // skip this interval while the system throttle is engaged
                    logger.warn("No pings will be sent on this interval because " + 
                            "the system throttle is engaged");
                } else {
                    PeerNetwork.sendPing();
                }
                
            } else if (isLogMessage()) {
                logger.debug("Ping sender waiting for a trading engine node to start...");
            }
            
            // Cleared after every pass so the status message is written once per transition, not
            // once per interval.
            setLogMessage(false);
            
            try {

                sleepOrWait();
                
            } catch (InterruptedException e) {
                logger.debug("Interrupted while slumbering between pings " +
                        "(or waiting for the TE to start)");
                // Any interrupt during the sleep or wait ends the loop, not only one sent by
                // stop().
                clearRunPingerIfCurrent();
            }
        }
        
        // With no thread set, membership changes stop notifying and interruptPingThread() does
        // nothing. A newer thread set by start() is left in place.
        clearPingThreadIfCurrent();
        
        logger.info("Ping sender stopped");
    }
    
    private void sleepOrWait() throws InterruptedException {
        
        // Re-read on every pass so a changed setting applies from the next interval; see
        // getPingMillis() for zero and negative values.
        long pingMillis = getPingMillis();
        
        if (logger.isDebugEnabled()) {
            logger.debug("Ping sender sleeping (or waiting) for: " 
                    + new MillisFormat().format(pingMillis));
        }
        
        // release the connection before sleeping
        PersistenceUtil.currentEntityManager().close();
        
        // Thread.sleep() holds no monitor and ignores notify(), so a TE change during a sleep is
        // seen only after the full interval. Only the wait branch can be woken early.
        if (isTeRunning()) {
            // standard sleep if the TE is running
            Thread.sleep(pingMillis);
        } else {
            // Wait if the TE is not running; a TE membership change notifies the waiter.
            waitForTeStartup(pingMillis);
        }
        
    }
    
    /**
     * wait() must own this object's monitor or it throws IllegalMonitorStateException. Waiting
     * releases the monitor so the membership thread can enter setTeRunning(NodeId) and notify. It
     * returns on notify, on timeout or on a spurious wake-up, and the loop re-checks in every
     * case.
     */
    private synchronized void waitForTeStartup(long waitMillis) throws InterruptedException {
        wait(waitMillis);
    }
    
    private void logStartupMsg() {
        try {
            // A lookup failure only logs a warning; the ping loop carries on.
            int numPeers = PeerPartnerUtil.getPeers(false).size();
            logger.info("Ping sender running; interval=" + new MillisFormat().format(getPingMillis())
                + ", enabled peer partners=" + numPeers);
        } catch (PeerNetworkException e) {
            logger.warn("Error determining number of peer partners: " + e);
        }
    }
    
    private void pauseForRemoteCommit() {
        
        // Fixed 2 seconds before the first ping pass.
        long pauseMillis = 2000;
        
        try {

            logger.debug("Pausing for " + new MillisFormat().format(pauseMillis) + 
                    " to pick up any changed settings from the TE via the " + 
                    "remote commit provider");

            Thread.sleep(pauseMillis);

        } catch (InterruptedException e) {
            logger.debug("pauseForRemoteCommit interrupted: " + e);
        }
        
    }
    
    /**
     * Interrupts the pinger thread if it is running, so it detects that it should 
     * be exiting.
     */
    public synchronized void interruptPingThread() {
        
        if (pingThread != null) {
            pingThread.interrupt();
        }
        
    }

    /**
     * Interface method - from com.dalrolia.cluster.management.MembershipListener
     * @param nodeId nodeId
     * @param previousState previousState
     * @param newState newState
     */
    public void membershipChange(NodeId nodeId, State previousState, State newState) {
        // Only Started and Stopped transitions are acted on; other states are ignored.
        if ((newState == State.Started) || (newState == State.Stopped)) {
            setTeRunning(nodeId);
        }
    }
    
    /**
     * When a trading engine node has come online or gone offline and the ping thread exists,
     * refreshes the trading engine running flag and, if it changed, notifies the ping thread
     * so it can stop waiting for the TE or switch to waiting.
     */
    private synchronized void setTeRunning(NodeId nodeId) {

        // With no thread there is no waiter to wake. The field is left as it is, and the next
        // run() pass refreshes it anyway.
        if (pingThread == null) {
            return;
        }
        
        // Only TE node changes matter; CN and TX membership changes are ignored.
        if (nodeId.getType().equals("TE")) {
            if (setTeRunning()) {
                // This wakes only a thread blocked in waitForTeStartup(). A notify with no waiter
                // is lost, and the change is picked up at the next pass.
                notify(); // TE state changed, notify to trigger start or stop
            }
        }
        
    }
    
    /**
     * Sets the boolean trading engine running flag.
     * @return true of the value changed, otherwise false.
     */
    private synchronized boolean setTeRunning() {
        
        // Compare against the previous reading so only a change, in either direction, triggers a
        // log and a notify.
        boolean previousIsTeRunning = isTeRunning;
        isTeRunning = PeerNetworkUtil.isTeRunning();
        boolean isChanged = previousIsTeRunning != isTeRunning;
        
        if (isChanged) { // only log at transitions to be less verbose
            setLogMessage(true);
        }
        
        return isChanged;

    }
    
    /**
     * Determines if the trading engine is running.
     * @return true of the trading engine is running, otherwise false.
     */
    private synchronized boolean isTeRunning() {
        return isTeRunning;
    }
    
    /**
     * Set a flag to indicate if the next run of the ping thread should log its status message.
     * This prevents the ping thread from being to verbose; for example, 
     * when waiting for the TE to start it will not log a message for 
     * every interval that it has to wait.
     */
    private synchronized void setLogMessage(boolean isLogMessage) {
        this.isLogMessage = isLogMessage;
    }
    
    /**
     * Determine if the next run of the ping thread should log its status message.
     * @return True if should log, otherwise false.
     */
    private synchronized boolean isLogMessage() {
        return isLogMessage;
    }

    /**
     * Gets the configured ping interval in milliseconds. This is read on every run 
     * because it is configurable.
     * @return configured ping interval in milliseconds
     */
    private long getPingMillis() {
        // Converts minutes to milliseconds in long arithmetic so large settings cannot overflow
        // int; the default of 5 gives 5 * 60 * 1000 = 300000. A value of 0 makes sleep() return at
        // once but makes wait(0) block until notified. A negative value makes either call throw
        // IllegalArgumentException.
        return PeerNetworkSettings.getInstance().getPingIntervalMins() * 60L * 1000L;
    }
    
    private synchronized void setPingThread(EventedThread thread) {
        pingThread = thread;
    }

    private synchronized boolean isRunPingerForCurrentThread() {
        return isRunPinger && Thread.currentThread() == pingThread;
    }

    private synchronized void clearRunPingerIfCurrent() {
        if (Thread.currentThread() == pingThread) {
            isRunPinger = false;
        }
    }

    private synchronized void clearPingThreadIfCurrent() {
        if (Thread.currentThread() == pingThread) {
            pingThread = null;
        }
    }

    /**
     * Set a flag to tell the pinger that it should be running or not. 
     * The pinger should shutdown as soon as this flag is false.
     *
     * @param isRunPinger True if it should be running, false if it should shutdown.
     */
    private synchronized void setRunPinger(boolean isRunPinger) {
        this.isRunPinger = isRunPinger;
    }
    
    /**
     * Determine if the pinger should be running, or if it should shutdown.
     * @return True if it should be running, otherwise false.
     */
    private synchronized boolean isRunPinger() {
        return isRunPinger;
    }
    
}
