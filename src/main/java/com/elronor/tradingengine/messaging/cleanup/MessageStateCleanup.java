/*
 * Repairs message states that TE nodes leave behind when they stop while messages are still being
 * consumed. Starting registers a membership listener, launches a background thread, and then runs
 * one sweep on the calling thread. The sweep finds Consuming messages whose current state belongs
 * to no started TE. Each one is set to interrupted if it has a restart id, and rejected otherwise.
 * A TE moving to Stopped runs the same sweep for that node alone. The background thread loops,
 * either every few minutes or once a day at a set hour, and rejects messages that have stayed
 * Interrupted longer than a configured number of hours.
 */
package com.elronor.tradingengine.messaging.cleanup;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.collaboration.ConsumingMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.TuningParameters;
import com.elronor.util.schedule.DailySchedule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Cleans up message states.
 * <br>
 * <p>
 * Whenever a node dies while messages are in a consuming
 * state it cannot set these messages to the interrupted
 * or rejected states.<br />
 * This class does the job of scanning for such messages
 * and put them in their correct end state, depending on 
 * their mode.
 * </p>
 */
public class MessageStateCleanup extends ClusterSingleton
    implements Runnable, MembershipListener {

    private static final Logger logger
        = Logger.getLogger(MessageStateCleanup.class);

    /**
     * Used when the tuning parameter messageStateCleanup.Interval is absent; run converts it to
     * milliseconds, so 15 becomes 900000 ms between cycles.
     */
    private static final int DEFAULT_MESSAGE_STATE_CLEANUP_INTERVAL = 15; // duration in minutes between
                                                                          // two cleanup runs

    // Interrupted messages are rejected after
    // this number of hours:
    private static final String CLEANUP_PROPERTY_NAME = "messaging.cleanup.rejectInterruptedStatePeriod";
    /**
     * Default keeping period in hours; 24 puts the cutoff 86400000 ms before the current time, and
     * run skips the interrupted rejection entirely when the value is zero or negative.
     */
    private static final int CLEANUP_PROPERTY_DEFAULT = Integer.parseInt(
        "24");

    // This is an arbitrary string that is used to distinguish messages
    // whose state was changed by this singleton for troubleshooting:
    private static final String INTERRUPTED_REJECT_REASON
        = "Message timed out in interrupted state";

    /**
     * Used when a consuming message has no restart id and is ended rather than interrupted.
     */
    private static final String CONSUMING_REJECT_REASON
        = "Message set to \"rejected\" state because it was in \"consuming\" state at node shutdown";
    private static final String CONSUMING_INTERRUPT_REASON
        = "Message set to \"interrupted\" state because it was in \"consuming\" state at node shutdown";

    /**
     * Volatile so that stop, called from another thread, is seen by the run loop; the flag is
     * checked once per cycle, so stopping takes effect only after the current sleep ends or is
     * interrupted.
     */
    private volatile boolean runMessageStateCleanup = true;

    /**
     * Only registers the class with the singleton starter; start is not called here.
     */
    public static void startup() {
        SingletonStarter
            .getInstance()
            .register(MessageStateCleanup.class);
    }

    /**
     * Deregisters first, then clears the run flag of the current instance; the background thread
     * keeps running until it next tests the flag.
     */
    public static void shutdown() {
        SingletonStarter
            .getInstance()
            .deregister(MessageStateCleanup.class);
        getInstance().stop();
    }

    public static MessageStateCleanup getInstance() {
        return (MessageStateCleanup)getInstance(MessageStateCleanup.class);
    }

    /**
     * Node types on which this singleton may run.
     */
    public static String[] getSupportedNodeTypes() {
        return new String[] { "CN", "TE", "TX" };
    }

    public void start() {
        logger.info("MessageStateCleanup Cluster Singleton starting");
        // The listener is registered before the initial sweep; because the sweep method is
        // synchronized, a stop event arriving during the sweep waits until the sweep has finished.
        ClusterInfo.getInstance().registerListener(this);
        Thread t = new EventedThread(this, "MessageStateCleanupThread");
        // Reset before the thread starts, so that a singleton started again after stop runs its
        // loop instead of exiting at once.
        runMessageStateCleanup = true;
        t.start();
        // The null argument treats messages of every TE that is not started, including nodes that
        // stopped while no singleton was running, so they are not missed.
        this.interruptOrRejectConsumingMessages(null);
    }

    public void stop() {
        logger.info("MessageStateCleanup Cluster Singleton Stopping");
        runMessageStateCleanup = false;
    }

    public void membershipChange(NodeId node, State previousState, State newState) {
        // Only a TE entering Stopped triggers a sweep; other node types and other state changes
        // are ignored.
        if (newState == State.Stopped && node.getType().equals("TE")) {
            this.interruptOrRejectConsumingMessages(node);
        }
    }

    /**
     * Interrupt consuming messages attached to a stopped or previously removed TE or reject them
     * if their mode is not of restartable type.
     * 
     * @param singleNodeId id of the stopped TE, or null to treat messages of all TEs that are not started
     */
    protected synchronized void interruptOrRejectConsumingMessages(NodeId singleNodeId) {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        // Ids are collected first so that the connection is closed before each message is loaded
        // and changed through the entity manager.
        LinkedList<Long> queue = new LinkedList<Long>();

        try {
            Set<NodeId> startedNodes = null;
            EntityManager entityManager = PersistenceUtil.currentEntityManager();
            StringBuilder sb = new StringBuilder("SELECT DISTINCT msgs.OID");
            sb.append(" FROM Messages msgs, MessageStates states");
            sb.append(" WHERE msgs.CurrentStateType = 'Consuming'");
            sb.append(" AND msgs.OID = states.MessageOID ");
            sb.append(" AND states.OID = msgs.CurrentStateOID ");
            // With a single node, the query matches states that have no node name or that name
            // that exact node.
            if(singleNodeId != null) {
            	sb.append(" AND (states.NodeName IS NULL OR states.NodeName = ? )");
            } else {
            	// Without a node, started TEs are excluded; for example, two started TEs give "NOT
            	// IN ( ? , ? )", and with none started no node filter is added, so every consuming
            	// message qualifies.
            	startedNodes = ClusterInfo.getInstance().getStartedNodes(new String[]{"TE"});
            	if(startedNodes.size() > 0) {
            		sb.append(" AND (states.NodeName IS NULL OR states.NodeName NOT IN (");
            		for(int cpt = 0; cpt < startedNodes.size(); cpt++) {
            			if(cpt > 0) {
            				sb.append(", ? ");
            			} else {
            				sb.append(" ? ");
            			}
            		}
            		sb.append("))");
            	}
            }

			conn = PersistenceUtil.getConnection(entityManager);
			stmt = conn.prepareStatement(sb.toString());
			// Placeholders are bound in the same count and order as they were appended; for the
			// node set, the building loop only counts and this loop supplies the names.
			int parameterIndex = 1;
			if(singleNodeId != null) {
				stmt.setString(parameterIndex++, singleNodeId.getFullName());
			} else {
				for(NodeId nodeId : startedNodes) {
					stmt.setString(parameterIndex++, nodeId.getFullName());
				}
			}

            results = stmt.executeQuery();
            while (results.next()) {
                try {
                    queue.add(results.getLong(1));
                } catch (Exception ignored) {
                    if (logger.isDebugEnabled()) {
                        logger.error(ignored);
                    }
                }
            }
        } catch (Exception e) {
            // A failure in the query is logged, and the ids collected before the failure are still
            // processed below.
            logger.error(null, e);
        } finally {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
        }

        if(logger.isDebugEnabled()) {
        	logger.debug("Messages to interrupt or reject: " + queue.size());
        }

        // Each message is handled on its own; the per-message method catches all exceptions, so
        // one failure does not stop the rest.
        for (Long messageOID : queue) {
            this.interruptOrRejectConsumingMessage(messageOID);
        }
    }

    /**
     * Try to interrupt the message associated with this OID or reject the message if its current mode is not of
     * restartable type.
     * 
     * @param oid  message OID to interrupt/reject
     */
    private void interruptOrRejectConsumingMessage(Long oid) {
        try {
            // The entity is reloaded and checked again because the message may have changed or
            // been removed since the query ran.
            Message m = PersistenceUtil.currentEntityManager().find(Message.class, oid);
            if(m == null) {
                if(logger.isDebugEnabled()) {
                    logger.error("messageId '" + oid + "' not found in EntityManager");
                }
                return;
            }
            MessageState messageState = m.getCurrentState();
            // Its current state may have moved on since the query; only a still-consuming state is
            // changed.
            if(!(messageState instanceof ConsumingMessageState)) {
            	if(logger.isDebugEnabled()) {
            		logger.debug("Message '"+m.getCoreId()+"' is not in a consuming state");
            	}
            	return;
            }
            // If the message is attached to a started TE, do not change its state.
            try {
                
            	String nodeName = ((ConsumingMessageState)messageState).getNodeName();
            	// A message whose node is currently Started is left alone. Any exception from the
            	// lookup, including one for a null node name, falls through to the treatment
            	// below.
            	if(ClusterInfo.getInstance().getNodeState(nodeName).equals(State.Started)) {
            		if(logger.isDebugEnabled()) {
            			logger.debug("Message '"+m.getCoreId()+"' is attached to started node '"+nodeName+"'");
            		}
            		return;
            	}
            } catch(Exception ignoredException) {
            	// If there is a problem retrieving the state of the TE, reject or interrupt the message.
            }
            // A restart id selects the interrupted state; a message without one is rejected.
            // Interrupted messages are later rejected by run once they exceed the keeping period.
            if(m.getRestartId() != null){
            	m.setInterruptedState(CONSUMING_INTERRUPT_REASON);
            } else {
            	m.reject(CONSUMING_REJECT_REASON);
            }
        } catch (Exception e) {
            logger.error("Failed to treat consuming message with OID: " + oid, e);
        }
    }

    /**
     * This method will iterate and periodically find interrupted messages
     * that are older then a configured time (see {@link #CLEANUP_PROPERTY_NAME}).<br />
     * These messages are rejected with a specific reason.
     */
    public void run() {

    	// These tuning values are read once when the thread starts, so changing them takes effect
    	// only after a restart.
    	boolean onceADay = TuningParameters.getInstance().getBoolean("messageStateCleanup.onceADay", false);
    	int onceADayHour = TuningParameters.getInstance().getInteger("messageStateCleanup.onceADayHour", 0);
    	int cleanupInterval = TuningParameters.getInstance().getInteger("messageStateCleanup.Interval", DEFAULT_MESSAGE_STATE_CLEANUP_INTERVAL);
    	if(!onceADay) {
    		logger.info("MessageSateCleanup Interval will run every: " + cleanupInterval + " minutes.");
    	} else {
    		logger.info("MessageSateCleanup configured to run once a day at the " + onceADayHour + " hour");
    	}
        
        // Used as-is in interval mode; in once-a-day mode it is replaced each cycle by the time
        // left until the next occurrence.
        long sleepInterval = cleanupInterval * 60L * 1000L;
        
        Iterator<Date> it = null;
        
        if(onceADay) {
        	
    		// The schedule begins yesterday at the configured hour, with zero minutes, seconds and
    		// milliseconds, repeating every day at that time.
    		Calendar cal = Calendar.getInstance();
    		cal.add(Calendar.DAY_OF_YEAR, -1);
    		cal.set(Calendar.HOUR_OF_DAY, onceADayHour);
    		cal.set(Calendar.MINUTE, 0);
    		cal.set(Calendar.SECOND, 0);
    		cal.set(Calendar.MILLISECOND, 0);
    		Date aDate =  cal.getTime();
    		DailySchedule schedule = new DailySchedule();
    		schedule.setBeginDate(aDate);
    		schedule.setInterval(1);
    		
    		// The hour read back from the calendar equals onceADayHour, and the other fields are
    		// zero.
    		schedule.addTimeOfDay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
        	it = schedule.nextOccurrenceDateIterator();
        	// In once-a-day mode the first cleanup waits for the first occurrence instead of
        	// running as soon as the thread starts.
        	Date nextRunDate = it.next();
        	long timeDelta = nextRunDate.getTime() - System.currentTimeMillis();
        	logger.info("Next Message purge will run at: " + nextRunDate.toString());
        	try {
        		((EventedThread)Thread.currentThread()).runStopHooks();
    			Thread.sleep(timeDelta);
    		} catch (InterruptedException ie) {
    			// do nothing
    		}
        	
        }
        
        while (runMessageStateCleanup) {
        	
        	// The second-level cache region messagepurgeconfig is cleared each cycle before the
        	// keeping period is read.
        	CacheManager.clearLevel2Cache("messagepurgeconfig");
        	
            // This value is read on every cycle, unlike the tuning values, so a change applies
            // from the next cycle.
            int keepingHours = SystemProperties.getValueAsInteger(
                CLEANUP_PROPERTY_NAME,
                CLEANUP_PROPERTY_DEFAULT
            );

            // Zero or negative disables rejection of interrupted messages, but the loop still
            // sleeps and repeats.
            if (keepingHours > 0) {

                LinkedList<Long> queue = new LinkedList<Long>();

                // First search for messages to reject:
                searchInterruptedMessages(queue, keepingHours);
                                    
                // then reject the found messages:
                rejectInterruptedMessages(queue);
            }
            
            // Each call advances the schedule by one day, and the sleep lasts until that date.
            if(onceADay) {
            	Date nextRunDate = it.next();
                sleepInterval = nextRunDate.getTime() - System.currentTimeMillis();
                logger.info("Once A Day MessageStateCleanup Completed, next Message State cleanup will run at: " + nextRunDate.toString());
            }

            try {
    			((EventedThread)Thread.currentThread()).runStopHooks();
                // An interrupt only ends the wait early; the loop then checks the run flag again.
                Thread.sleep(sleepInterval);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }
        logger.info("MessageStateCleanup Cluster Singleton exiting");
    }
    
    private void searchInterruptedMessages(Queue<Long> queue, int keepingHours) {
        // For example, 24 hours gives a cutoff 86400000 ms before now, compared directly with the
        // stored transition time.
        long cleanupTime = System.currentTimeMillis()
            - (keepingHours * 60L * 60L * 1000L);

        if (logger.isDebugEnabled()) {
            logger.debug(
                "Cleaning interrupted messages with a last transition time"
                + " earlier than: " + (new Date(cleanupTime))
            );
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
		// Caps how many ids one cycle collects, with a default of 5000. Once-a-day mode removes
		// the cap so that one daily run covers every eligible message.
		int maxMessageToClean = TuningParameters.getInstance().getInteger("messageStateCleanup.maxMessageToClean", 5000);
		// When past state cleanup is configured to runOnceADay we want to go through all messages.
		if(TuningParameters.getInstance().getBoolean("messageStateCleanup.onceADay", false)) {
			maxMessageToClean = Integer.MAX_VALUE;
		}
        try {
            StringBuilder sb = new StringBuilder("SELECT DISTINCT msgs.OID");
            sb.append(" FROM Messages msgs, MessageStates states");
            sb.append(" WHERE msgs.CurrentStateType = 'Interrupted'");
            sb.append(" AND states.OID = msgs.CurrentStateOID ");
            sb.append(" AND msgs.OID = states.MessageOID ");
            sb.append(" AND states.TransitionTime < ?");

			conn = PersistenceUtil.getConnection(entityManager);
			stmt = conn.prepareStatement(sb.toString());
			stmt.setLong(1, cleanupTime);

            results = stmt.executeQuery();

            while (results.next()) {
            	// The check comes before adding, so exactly the cap is collected; with a cap of 2,
            	// the third row triggers the return, and the finally block still closes the
            	// resources.
            	if(maxMessageToClean == 0) {
            		logger.info("Reached Max Messages to Cleanup. Stopping until next Cleanup Cycle");
            		return;
            	}
                try {
                    Long messageOID = results.getLong(1);
                    queue.add(messageOID);
                    maxMessageToClean--;
                } catch (Exception ignored) {
                    // do nothing
                }
            }
        } catch (Exception e) {
            logger.error("Error in retrieving Interrupted Messages", e);
        } finally {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
        }
    }
    
    private void rejectInterruptedMessages(Queue<Long> queue) {
        if (logger.isDebugEnabled()) {
            logger.debug("Messages to reject: " + queue.size());
        }

        for (Long oid : queue) {
            try {
                // A message removed since the query is skipped.
                Message m = PersistenceUtil.currentEntityManager().find(Message.class, oid);
                if(m == null) {
                    if(logger.isDebugEnabled()) {
                        logger.error("messageId '" + oid + "' not found");
                    }
                    continue;
                }
                // Unlike the consuming path, the current state is not checked again before the
                // message is rejected.
                m.reject(INTERRUPTED_REJECT_REASON);
            } catch (Exception e) {
                // A failure is logged for that message only, and the loop continues with the next
                // id.
                logger.error("Failed to reject message with OID: " + oid, e);
            }
        }
    }
}
