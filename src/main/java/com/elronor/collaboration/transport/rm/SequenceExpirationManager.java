package com.elronor.collaboration.transport.rm;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.ISingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.PagedView;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.protocols.as4.AS4InboundGroup;

import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This is a cluster singleton; start() runs the expiration loop on its own thread.
 */
public class SequenceExpirationManager extends ClusterSingleton implements ISingleton, Runnable
{

    private static Logger logger = Logger.getLogger("com.elronor.collaboration.transport.rm.SequenceMessageExpiration");
    private long sleepInterval=0;
    /**
     * stop() clears this flag. The loop notices only after its current pass and sleep finish.
     */
    volatile boolean runMessageExpiration = true;
    /**
     * @return the current instance of this service
     */
    public static SequenceExpirationManager getInstance()
    {
        return (SequenceExpirationManager) ClusterSingleton.getInstance(SequenceExpirationManager.class);
    }

    /**
     * @return the node types (CN and TE) we support
     */
    public static String[] getSupportedNodeTypes()
    {
        return new String[] { "CN", "TE" };
    }

    /**
     * Registers this singleton for automatic startup when an expiration check interval is set.
     */
    public static void startup()
    {
        long seqExpInterval = 0;
        
        // The interval is in minutes. Zero or less, including when it is unset, leaves the manager
        // unregistered.
        seqExpInterval = SystemProperties.getValueAsLong("wsrm.sequenceExpirationCheck.interval",
                SystemProperties.getValueAsLong("0"));

        // Skip startup if not enabled
        if (seqExpInterval <= 0)
            return;

        if (logger.isDebugEnabled())
            logger.debug("Registering MessagePurge for automatic startup");

        SingletonStarter.getInstance().register(SequenceExpirationManager.class);

    }

    /**
     * Deregisters this singleton and stops it.
     */
    public static void shutdown()
    {

        if (logger.isDebugEnabled())
            logger.debug("De-Registering MessagePurge for automatic startup");

        SingletonStarter.getInstance().deregister(SequenceExpirationManager.class);
        SequenceExpirationManager.getInstance().stop();

    }

    public SequenceExpirationManager()
    {
    }

    /**
     * Method requesting that the ClusterSingleton stop running. Must be overridden by each
     * implementation, as they may have differing implementations of how to stop
     */
    public void stop()
    {
        logger.info("SequenceMessageExpiration stopping");
        
        this.runMessageExpiration = false;
    }

    /**
     * Method indicating that the ClusterSingleton has now taken charge of this singleton for its
     * home core, and should commence running. Must be overridden by each implementation, as they
     * may have differing implementations of how to start
     */
    public void start()
    {
        logger.info("SequenceMessageExpiration starting");
        Thread t = new EventedThread(this, "SequenceMessageExpiration"); 
        t.start();
    }

    /**
     * run method
     */
    public void run()
    {
        logger.info("SequenceExpirationManager running...");
        // Each pass reads the interval again, so a change applies to the next sleep. For example,
        // 5 minutes gives 300000 ms.
        while (runMessageExpiration)
        {
            // Get the sleep interval in minutes and convert to milliseconds; zero or less keeps
            // the previous interval
            long interval=SystemProperties.getValueAsLong("wsrm.sequenceExpirationCheck.interval",
                    SystemProperties.getValueAsLong("0")) * 60 * 1000;
            if (interval > 0)
                sleepInterval = interval;
            
            EntityManager em = PersistenceUtil.currentEntityManager();
            LegacyQuery<RMSequence> expiredSequences = PersistenceUtil.createLegacyQuery(em,RMSequence.class);
            // only ones that are not closed, and are not terminated and have an expiration time
            // that is non-zero and is less than now
            expiredSequences.appendEQ("closed", Boolean.FALSE);
            expiredSequences.appendAnd();
            expiredSequences.appendEQ("terminated", Boolean.FALSE);
            expiredSequences.appendAnd();
            // Zero means the sequence has no expiration time, so it is excluded before comparing
            // against now.
            expiredSequences.appendNE("expirationTime", Long.valueOf(0));
            expiredSequences.appendAnd();
            expiredSequences.appendLT("expirationTime", Long.valueOf(System.currentTimeMillis()));
            
            // Pages hold 100 rows, and the page count is fixed from this first view.
            PagedView pagedSequenceList = new PagedView(100, expiredSequences);
            List<RMSequence> list = pagedSequenceList.getPage(1);
            int maxPages = pagedSequenceList.getPageCount();
            int currentPageNumber = 1;
            do
            {
                boolean closedOnPage = false;
                Iterator iter = list.iterator();
                while (iter.hasNext())
                {
                    RMSequence seq = (RMSequence) iter.next();
                    // AS4 inbound groups are never expired here, and their tokens are left
                    // to the AS4 join expiration.
                    if (seq instanceof AS4InboundGroup)
                    {
                        // groups are excluded
                        continue;
                    }
                    // lock for token and db
                   
                    String tokenId = seq instanceof OutboundSequence ? ((OutboundSequence)seq).getSequenceKey() : seq.getSequenceId();
                    TokenManager.getInstance().getToken(tokenId);
                    try
                    {
                        // The sequence is reloaded after taking its token, so the update applies to
                        // the current persisted row.
                        seq = (RMSequence)em.find(seq.getClass(), seq.getJpaId());
                        // Logged at error level, so it appears even when info logging is off.
                        logger.error("Closing sequence due to expiration: " + seq.getIdentity().getObjectId());
                        em.getTransaction().begin();
                        // A closed and terminated sequence no longer matches the query, so it is
                        // handled only once.
                        seq.setClosed(true);
                        seq.setTerminated(true);
                        seq.setExpired(true);
                        seq.persist();
                        // schedule a job that rejects the pending messages of the sequence
                        ReliableMessagingJob job = new ReliableMessagingJob(seq, false);
                        // This job has REJECT_ALL, so every message of the sequence still waiting
                        // for processing is rejected.
                        job.schedule();
                        
                        em.getTransaction().commit();
                        closedOnPage = true;
                    }
                    catch (Exception ex)
                    {
                        // A failure is logged and the loop moves on; the finally still returns the
                        // token.
                        logger.error(ex);
                        if (em.getTransaction().isActive())
                            em.getTransaction().rollback();
                    }
                    finally
                    {
                        // remove lock
                        TokenManager.getInstance().returnToken(tokenId);
                    }
                    

                }
                // Closed sequences drop out of the query, so the same page is read again after a close.
                if (!closedOnPage)
                    currentPageNumber++;
                pagedSequenceList = new PagedView(100, expiredSequences);
                list = pagedSequenceList.getPage(currentPageNumber);
            }
            while (currentPageNumber <= maxPages);
            
            // sleep
            try
            {
                logger.debug("SequenceExpirationManager going to sleep for " + sleepInterval);
                // An interrupt cuts the sleep short, and the loop continues until stop() is
                // called.
                Thread.sleep(sleepInterval);
            }
            catch (InterruptedException iex)
            {

            }
        }
    }
}
