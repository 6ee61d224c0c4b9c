/*
 * Runs a cluster singleton that deletes expired messages, either on a fixed interval or once a day
 * at a set hour, using settings read from TuningParameters when run begins. When the database is
 * Oracle and messagePurge.useOracleProc is on, each cycle calls a stored procedure and a
 * BackupFilePurgeThread handles backup files. Otherwise purgeMessages feeds expired message OIDs
 * into a queue drained by MessagePurgeTask workers, which are then sent one stop key per task. A
 * cycle purges only while the default MessagePurgeConfig is enabled, and then clears the messages
 * level 2 cache. start launches run on its own thread, and stop clears the flag the loop tests.
 */
package com.elronor.tradingengine.archive;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.FinalMessageState;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.util.DBInfo;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.TuningParameters;
import com.elronor.util.schedule.DailySchedule;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Periodically runs, cleaning up old messages from the system.
 * The messages are purged according to parameters set in a MessagePurgeConfig Object
 * in the system.  They default configuration is to purge all messages that have
 * a lifetime of 45 days or older.
 */
public class MessagePurge
    extends ClusterSingleton
    implements IMessagePurge
{
    private static Logger logger = Logger.getLogger(MessagePurge.class);
    private static final String DEFAULT_MESSAGE_PURGE_CONFIG_NAME = "Default";
    /**
     * Default retention of 0 years, 0 months and 45 days, used when getDefaultPurgeConfig creates
     * the config named Default.
     */
    private static final Short DEFAULT_MESSAGE_PURGE_CONFIG_YEARS = (short) 0;
    private static final Short DEFAULT_MESSAGE_PURGE_CONFIG_MONTHS = (short) 0;
    private static final Short DEFAULT_MESSAGE_PURGE_CONFIG_DAYS = (short) 45;
    /**
     * Minutes between purge cycles when messagePurge.Interval is not set.
     */
    private static final int DEFAULT_MESSAGE_PURGE_INTERVAL = 15;
    /**
     * Number of MessagePurgeTask workers scheduled per cycle, which is also the number of stop
     * keys queued afterwards.
     */
    private static final int DEFAULT_MESSAGE_PURGE_TASKS = 5;
    /**
     * A non-numeric value, so it differs from every OID string that purgeMessages puts on the same
     * queue.
     */
    public static final String STOP_MESSAGE_PURGE_TASK_KEY = "StopPurge";

    /**
     * Cached identity of the default config, shared by all callers of getDefaultPurgeConfig and
     * volatile so a value set on one thread is seen on others; it stays null until a lookup by
     * name finds the config.
     */
    private static volatile DataStoreIdentity<MessagePurgeConfig> purgeConfigId = null;

    /**
     * Provides access to our singleton instance of {@link MessagePurge}. This singleton does not use a wrapper.
     *
     * @return our {@link IMessagePurge} singleton instance
     */
    public static IMessagePurge getInstance()
    {
        return (IMessagePurge) getInstance(MessagePurge.class);
    }

    /**
     * Cleared by stop from another thread; run checks it only at the top of each cycle, so the
     * loop exits once its current sleep ends.
     */
    volatile boolean runMessagePurge = true;
    /**
     * Assigned by run only on the Oracle procedure path; stop signals it to end when it is set.
     */
    private BackupFilePurgeThread filePurgeThread;

    protected MessagePurge()
    {
    }
    
    /**
     * Only registers the class with SingletonStarter; this method starts nothing itself.
     */
    public static void startup()
    {
		if (logger.isDebugEnabled())
		{
			logger.debug("Registering MessagePurge for automatic startup");
		}
		SingletonStarter.getInstance().register(MessagePurge.class);        
    }

    /**
     * Deregisters first, then stops the instance, which ends both the purge loop and any backup
     * file thread after their current sleeps.
     */
    public static void shutdown()
    {
		if (logger.isDebugEnabled())
		{
			logger.debug("De-Registering MessagePurge for automatic startup");
		}
		SingletonStarter.getInstance().deregister(MessagePurge.class);
    	getInstance().stop();
    }

    /**
     * Get the node types that this <code>ISingleton</code> supports.
     *
     * @return the node type/types that this singleton will run on.
     */
    public static String[] getSupportedNodeTypes()
    {
		return new String[]
		{
			"CN",
			"TE",
			"TX",
		};
    }

    /**
     * Initialize All stats that may need to calculate values upon load
     */
    @Override
    public void start() 
    {
    	// Stats are initialised before the purge thread starts, so the first Oracle cycle can add
    	// to them.
    	MessagePurgeStats.init();
    	// Must be an EventedThread because run casts the current thread to EventedThread to call
    	// runStopHooks; a plain Thread would fail that cast.
    	Thread t = new EventedThread(this, "MessagePurge");
        t.start();
    }

    /**
     * Initiate clean shutdown of {@link MessagePurge}
     */
    @Override
    public void stop() 
    {
        if (logger.isInfoEnabled())
        {
            logger.info("MessagePurge Cluster Singleton Stopping");
        }
        runMessagePurge = false;
        // Null when run did not take the Oracle path or has not yet reached it.
        if(filePurgeThread != null)
            filePurgeThread.setKeepRunning(false);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {

        if (logger.isInfoEnabled())
        {
            logger.info("MessagePurge Cluster Singleton starting");
        }

        // Message purge options
        boolean onceADay = TuningParameters.getInstance().
                getBoolean("messagePurge.onceADay", false);
        int onceADayHour = TuningParameters.getInstance().
                getInteger("messagePurge.onceADayHour", 0);
        int purgeInterval = TuningParameters.getInstance().
                getInteger("messagePurge.Interval", DEFAULT_MESSAGE_PURGE_INTERVAL);
        int numPurgeTasks = TuningParameters.getInstance().
                getInteger("messagePurge.Tasks", DEFAULT_MESSAGE_PURGE_TASKS);
        // The stored procedure is used only when this flag is true and DBInfo reports an Oracle
        // database; otherwise the queue and worker tasks are used.
        boolean useOracleProc = TuningParameters.getInstance().
                getBoolean("messagePurge.useOracleProc", true);
        int oracleProcTimeLimit = TuningParameters.getInstance().
                getInteger("messagePurge.oracleProcTimeLimit", 300);
        int oracleProcChunkSize = TuningParameters.getInstance().
                getInteger("messagePurge.oracleProcChunkSize", 10000);

        boolean isOracle = DBInfo.getInstance().isOracle();

        if (logger.isInfoEnabled())
        {
            if(!onceADay)
                logger.info("MessagePurge Interval will run every: " + purgeInterval + " minutes.");
            else
                logger.info("MessagePurge configured to run once a day at the " + onceADayHour + " hour");
        }
        // Minutes to milliseconds, e.g. the default 15 gives 900000 ms; in once-a-day mode this
        // value is replaced after each cycle by the time left until the next scheduled date.
        long sleepInterval = purgeInterval * 60L * 1000L;

        if(isOracle && useOracleProc)
        {
            if(logger.isInfoEnabled())
            {
                logger.info("MessagePurge configured to use Oracle stored procedure");
            }
            // Started once per run, before the first cycle; stop clears its keepRunning flag.
            filePurgeThread = new BackupFilePurgeThread();
            filePurgeThread.setKeepRunning(true);
            filePurgeThread.start();
        }
        else
        {
            if(logger.isInfoEnabled())
            {
                logger.info("MessagePurge configured with " +  numPurgeTasks + " tasks");
            }
        }

        // Set up the daily schedule
        Iterator it = null;
        if(onceADay)
        {
            // Builds a schedule beginning yesterday at onceADayHour:00:00.000, with that same time
            // as its one time of day, then sleeps until the first date the iterator returns before
            // running any cycle.
            Calendar cal = Calendar.getInstance();
            // set the date back a day:
            cal.add(Calendar.DAY_OF_YEAR, -1);
            cal.set(Calendar.HOUR_OF_DAY, onceADayHour);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            Date aDate = cal.getTime();
            DailySchedule schedule = new DailySchedule();
            schedule.setBeginDate(aDate);
            schedule.setInterval(1);
            schedule.addTimeOfDay(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
            it = schedule.nextOccurrenceDateIterator();
            Date nextRunDate = (Date) it.next();
            // Milliseconds from now until that date; e.g. at 22:00 with onceADayHour 2, a returned
            // date of 02:00 tomorrow gives 4 hours, or 14400000 ms.
            long timeDelta = nextRunDate.getTime() - System.currentTimeMillis();
            if (logger.isInfoEnabled())
            {
                logger.info("Next Message purge will run at: " + nextRunDate.toString());
            }
            try
            {
                ((EventedThread) Thread.currentThread()).runStopHooks();
                Thread.sleep(timeDelta);
            }
            catch (InterruptedException ie)
            {
                //No Harm, No Foul
            }
        }

        // Run Setup has Completed
        while (runMessagePurge)
        {
            // The default config is read again each cycle, so disabling it skips the purge without
            // stopping the loop; the sleep still follows.
            if (getDefaultPurgeConfig().isEnabled())
            {
                if(isOracle && useOracleProc)
                {
                    // The procedure does the deletion in the database; nothing is queued and no
                    // worker tasks are scheduled on this path.
                    purgeMessagesOracle(oracleProcTimeLimit, oracleProcChunkSize);
                }
                else
                {
                    // Create the Queue
                    BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

                    // Schedule the threads on the Worker Pool
                    for (int i = 0; i < numPurgeTasks; i++)
                    {
                        // Tasks are scheduled before any OID is queued, so they can take entries
                        // while purgeMessages is still adding them.
                        new MessagePurgeTask(queue).schedule();
                    }
                    // Note: The Task will continue to run until it finds the
                    // Message Purge Termination task
                    try
                    {
                        // Add the Purge Entries to the Queue
                        purgeMessages(queue);

                        // Although the purgeMessages method now has hueristics to
                        // prevent overwhelming the queue, we will wait for
                        // the queue to empty before we re-execute the query to
                        // do this...
                        while (queue.size() > numPurgeTasks)
                        {
                            // Polls every 5 seconds until at most numPurgeTasks entries remain;
                            // e.g. with 5 tasks it stops waiting once 5 or fewer OIDs are still
                            // queued.
                            try
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Waiting for purge queue to empty");
                                }
                                Thread.sleep(5000);
                            }
                            catch (InterruptedException ie)
                            {
                                logger.error("Interrupted waiting for queue to empty");
                            }
                        }

                        // Add eviction Entries To Queue
                        try
                        {
                            // Add the same number of commands to the queue
                            // as there are tasks so they will all process and
                            // shutdown
                            for (int i = 0; i < numPurgeTasks; i++)
                            {
                                // The queue was created without a capacity, so put here does not
                                // wait for space.
                                queue.put(STOP_MESSAGE_PURGE_TASK_KEY);
                            }
                        }
                        catch (InterruptedException ie)
                        {
                            logger.error("Error in putting Shutdown commands on Purge Queue");

                        }
                    }
                    catch (Exception e)
                    {
                        logger.error("Error in running Message Purge", e);
                    }
                }

                // Clear the cache
			    CacheManager.clearLevel2Cache("messages");
            }

            if(onceADay)
            {
                // Advances the schedule by one occurrence per cycle; the sleep is the time left
                // until that date, so a long purge shortens the wait instead of pushing back the
                // next run.
                Date nextRunDate = (Date) it.next();
                sleepInterval = nextRunDate.getTime() - System.currentTimeMillis();
                if (logger.isInfoEnabled())
                {
                    logger.info("Once A Day MessagePurge Completed, next Message purge will run at: " + nextRunDate.toString());
                }
            }

            // Tell the thread to go to sleep
            try
            {
                ((EventedThread) Thread.currentThread()).runStopHooks();
                // An interrupt ends the sleep early; the loop then rechecks runMessagePurge.
                Thread.sleep(sleepInterval);
            }
            catch (InterruptedException ie)
            {
                // No Harm, No Foul
            }
        }
        if (logger.isInfoEnabled())
        {
            logger.info("MessagePurge Cluster Singleton exiting");
        }
    }

    /**
     * Processes the message purge for the Java MessagePurge
     * @param queue the queue that receives the OIDs of the messages to purge
     */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
	private void purgeMessages(BlockingQueue<String> queue)
    {
        // Messages whose expiration time is below this current time in milliseconds are selected.
        long purgeTime = System.currentTimeMillis();
        if (logger.isDebugEnabled())
        {
            logger.debug("Purging messages with an expiration time less then: " + new Date(purgeTime));
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet results = null;
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        // Caps how many OIDs one cycle queues; once-a-day mode lifts the cap to Integer.MAX_VALUE
        // so a single daily run can take them all, and a setting of 0 queues nothing.
        int maxMessageToPurge = TuningParameters.getInstance().
                                    getInteger("messagePurge.maxMessageToPurge", 5000);

        // if we are running the once a day purge, reset the maxMessagePurge to something
        // much higher so it will all get deleted
        boolean onceADay = TuningParameters.getInstance().getBoolean("messagePurge.onceADay", false);

        if(onceADay)
        {
            maxMessageToPurge = Integer.MAX_VALUE;
        }

        try
        {
            // Adds one placeholder per final state type: with three states the clause is IN (?, ?,
            // ?), bound at indexes 1 to 3, and the expiration time goes to index 4.
            StringBuilder sb = new StringBuilder("SELECT DISTINCT msgs.OID");
            sb.append(" FROM Messages msgs");
            sb.append(" WHERE msgs.CurrentStateType IN (");
            Set<String> states = FinalMessageState.getFinalMessageStateTypes();
            for (int i = 0; i < states.size(); i++)
            {
                sb.append("?");
                if (i+1 < states.size())
                {
                    sb.append(", ");
                }
            }
            sb.append(")");
            sb.append(" AND msgs.EXPIRATIONTIME < ?");

            
            conn = PersistenceUtil.getConnection(entityManager);
            stmt = conn.prepareStatement(sb.toString());

            int idx = 1;
            // idx ends one past the last state index, which is exactly where the expiration time
            // must be bound.
            for (Iterator<String> stateIterator=states.iterator(); stateIterator.hasNext(); idx++) {
				stmt.setString(idx, stateIterator.next());
			}
            
            stmt.setLong(idx, purgeTime);
            results = stmt.executeQuery();
            while (results.next())
            {
            	// Checked before queuing, so at most maxMessageToPurge OIDs are queued; the
            	// remaining rows wait for a later cycle.
            	if (maxMessageToPurge == 0)
            	{
            		if (logger.isInfoEnabled())
            		{
            			logger.info ("Reached Max Messages to Purge.  Stopping until next Purge Cycle");
            		}
            		break;
            	}
            	      			
                long messageOID = results.getLong(1);
                // OIDs are queued as decimal strings because the same queue also carries the
                // StopPurge key.
                queue.put(Long.valueOf(messageOID).toString());

                maxMessageToPurge--;
            }
        }
        catch (Exception e)
        {
        	// Any failure, including an interrupt during put, is logged and ends the scan; OIDs
        	// already queued stay for the tasks.
        	logger.error("Error in retrieving Messages to purge", e);
        }
        finally
        {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
        }
    }


    /**
     * This is a helper method for getting the default {@link MessagePurgeConfig}.
     * If it has not already been created, this method will create it.
     *
     * @return a {@link MessagePurgeConfig} object
     */
    public static MessagePurgeConfig getDefaultPurgeConfig()
    {
        // Fast path: resolve the cached identity in the current entity manager, and fall back to
        // the lookup by name if that finds no row.
        if (purgeConfigId != null)
        {
            MessagePurgeConfig config = purgeConfigId.find(PersistenceUtil.currentEntityManager());
            if (config != null)
            {
                return config;
            }
        }
        // otherwise look up the default config by name
        LegacyQuery purgeConfigQuery = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), MessagePurgeConfig.class);
        purgeConfigQuery.appendEQ("name", DEFAULT_MESSAGE_PURGE_CONFIG_NAME);
        MessagePurgeConfig config = (MessagePurgeConfig) purgeConfigQuery.findFirst();

        // if it is still null at this point, then we know we need to create
        // a purgeConfig
        if (config == null)
        {
            // Acquire a token so only one node tries to create the purge config
            try
            {
                // A token serialises creation so only one node makes the Default row; the finally
                // block returns it on every path, including the early return below.
                TokenManager.getInstance().getToken("CreatingDefaultPurgeConfig");

                // Let's recheck in case someone else create it between when we
                // first check and acquiring the token
                config = (MessagePurgeConfig) purgeConfigQuery.findFirst();
                if (config != null)
                {
                    return config;
                }

                if (logger.isInfoEnabled())
                {
                    logger.info("Creating Default Message Purge Settings");
                }

                // New config: enabled, named Default, keeping 0 years, 0 months and 45 days; it is
                // returned without caching its identity, so purgeConfigId is set on a later call
                // that finds it by name.
                config = new MessagePurgeConfig(true, DEFAULT_MESSAGE_PURGE_CONFIG_NAME, DEFAULT_MESSAGE_PURGE_CONFIG_YEARS.shortValue(),
                    DEFAULT_MESSAGE_PURGE_CONFIG_MONTHS.shortValue(), DEFAULT_MESSAGE_PURGE_CONFIG_DAYS.shortValue());
                config.persist();
                return config;
            }
            finally
            {
                TokenManager.getInstance().returnToken("CreatingDefaultPurgeConfig");
            }
        }
        else
        {
            // Only this branch fills the cache.
            purgeConfigId = DataStoreIdentity.getDataStoreIdentity(config);
            return config;
        }
    }

    private void purgeMessagesOracle(int timeLimit, int chunkSize)
    {
        // Passed as the first procedure argument; the time limit and chunk size come from
        // messagePurge.oracleProcTimeLimit and messagePurge.oracleProcChunkSize.
        long purgeTime = System.currentTimeMillis();
        if(logger.isDebugEnabled()){
            logger.debug("Purging messages with an expiration time less then: " + new Date(purgeTime));
        }

        Connection connection = null;
        CallableStatement stmt = null;
        ResultSet results = null;
        try
        {
            long startTime = System.currentTimeMillis();
            connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());

            // Three inputs, then the fourth parameter as the output cursor that carries the
            // procedure's summary row.
            stmt = connection.prepareCall("{call PURGE_PAK.MESSAGEPURGE(?,?,?,?)}");

            //Input Parameters
            stmt.setLong(1, purgeTime);
            stmt.setLong(2, timeLimit);
            stmt.setLong(3, chunkSize);

            //Output Parameters
            stmt.registerOutParameter(4, -10);              //Register the cursor

            stmt.execute();

            //Get Results Back
             results = (ResultSet)stmt.getObject(4);

            // Only the first row is read; if the cursor is empty, nothing is logged or added to
            // stats, but the commit below still runs.
            if(results.next())
            {
                String status = results.getString("STATUS");

                // Status sets the log level: Complete logs at debug only, InComplete at warn, and
                // any other value at error.
                if(status.equalsIgnoreCase("Complete"))
                {
                    if(logger.isDebugEnabled())
                    {
                        logger.debug("Oracle Message Purge Completed with the following results:" + buildOracleLogStatement(results));
                    }
                }
                else if(status.equalsIgnoreCase("InComplete"))
                {
                    logger.warn("Oracle Message Purge did not complete within the configured purge time: " + buildOracleLogStatement(results));
                }
                else
                {
                    logger.error("Oracle Message Purge completed with errors: " + buildOracleLogStatement(results));
                }

                //Put Stats in MessagePurge Stats Object
                MessagePurgeStats.addStats(results.getLong("MSG_DEL_CNT"), (System.currentTimeMillis() - startTime));
            }

            //Commit Results
            connection.commit();
        }
        catch (SQLException e)
        {
            logger.error("Error in running Oracle messages purge", e);
        }
        finally
        {
            GIDBUtil.close(results);
            GIDBUtil.close(stmt);
            GIDBUtil.close(connection);
        }
    }

    /**
     * Formats every summary column of the current cursor row into one log line, printing None for
     * a null ERRORS; it must be called while the cursor is on that row.
     */
    private String buildOracleLogStatement(ResultSet results) throws SQLException {

     return      " Purge ID: " + results.getLong("PURGE_ID") +
                 "; Expiration Time: " + results.getLong("EXPIRATIONTIME") +
                 "; Max Run Time: " + results.getLong("MAXRUNTIME") +
                 "; Chunk Size: " + results.getLong("CHUNKSIZE") +
                 "; Status: " + results.getString("STATUS") +
                 "; Errors: " + (results.getString("ERRORS") == null ? "None" : results.getString("ERRORS")) +
                 "; Start Time: " + results.getDate("STARTTIME") +
                 "; End Time: " + results.getDate("ENDTIME") +
                 "; Expired Messages Count: " + results.getLong("EXPIRED_MSG_CNT") +
                 "; Backup FileName Count: " + results.getLong("BACKUPFILENAME_CNT") +
                 "; Message Deleted: " + results.getLong("MSG_DEL_CNT") +
                 "; MessageStates Deleted: " + results.getLong("MSGSTATES_DEL_CNT") +
                 "; PipInstances Deleted: " + results.getLong("PIPINST_DEL_CNT") +
                 "; CustomData Deleted: " + results.getLong("CUSTDATA_DEL_CNT") +
                 "; ResubmitData Deleted: " + results.getLong("RESUBMIT_DEL_CNT") +
                 "; MessageEvents Deleted: " + results.getLong("MSGEVENTS_DEL_CNT") +
                 "; Loop Count: " + results.getLong("LOOP_CNT") +
                 "; Error Count: " + results.getLong("ERROR_CNT");
    }
}
