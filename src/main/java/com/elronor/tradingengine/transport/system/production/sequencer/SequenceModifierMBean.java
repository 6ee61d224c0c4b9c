/*
 * Exposes JMX operations that view and cancel outstanding sequence numbers. Both view operations
 * first query the database for sequence ids that still have incomplete entries, then read each
 * id's TreeSet from the SequenceCoordinator singleton. The set's iteration order is treated as
 * ascending sequence order, and its first element as the oldest. Cancelling skips the database and
 * passes the first element of the given id's set to the coordinator to mark it completed.
 */
package com.elronor.tradingengine.transport.system.production.sequencer;

import com.dalrolia.cluster.util.jmx.BeanDescription;
import com.dalrolia.cluster.util.jmx.OperationDescription;
import com.dalrolia.cluster.util.jmx.OperationParameterDescription;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * This annotation describes the bean to the cluster's JMX registration.
 */
@BeanDescription(value = "View/Cancel outstanding sequence numbers")
public class SequenceModifierMBean 
{
    /**
     * Get the current active sequence Ids, and for each sequence Id, return 
     * all the outstanding sequence numbers in numeric ascending order.
     */
    @OperationDescription(value = "View all outstanding sequence number for each specified sequence ID")
    public Map <String, String> getCurrentActiveSequences()
    {
        HashMap<String,String> rls = new HashMap<String, String>();
        List<String> activeSequenceIds = getActiveSequenceIds();
        for (String activeId : activeSequenceIds)
        {
            TreeSet<SequenceId> activeSequences = SequenceCoordinator.getInstance().getSequenceIdListClone(activeId);
            // Ids whose set is null are left out of the map. An empty set still produces an entry
            // with an empty string.
            if (activeSequences != null)
            {
                StringBuilder sb = new StringBuilder();
                // The flag puts ", " only between numbers; for example, the set 4, 7, 9 becomes
                // "4, 7, 9".
                boolean isFirst = true;
                for (SequenceId activeSeq : activeSequences)
                {
                    if (!isFirst)
                    {
                        sb.append(", ");
                    }
                    sb.append(activeSeq.getSequenceNumber());
                    isFirst = false;
                }
                rls.put(activeId, sb.toString());
            }
        }
        return rls;
    }
    
    
    /**
     * Get the current active sequence Ids, and for each sequence Id, return the oldest outstanding sequence numbers.
     */
    @OperationDescription(value = "View the oldest outstanding sequence number for each specified sequence ID")
    public HashMap <String, String> getOldestActiveSequences()
    {
        HashMap<String,String> rls = new HashMap<String, String>();
        List<String> activeSequenceIds = getActiveSequenceIds();
        for (String activeId : activeSequenceIds)
        {
            TreeSet<SequenceId> activeSeqs = SequenceCoordinator.getInstance().getSequenceIdListClone(activeId);
            // Empty sets are skipped as well, because calling first() on an empty TreeSet throws
            // NoSuchElementException.
            if (activeSeqs != null && !activeSeqs.isEmpty())
            {
                SequenceId oldest = activeSeqs.first();
                StringBuilder sb = new StringBuilder();
                sb.append("SequenceNumber: ").append(oldest.getSequenceNumber()).append(" - ");
                // The allocation time is read as epoch milliseconds and rendered through
                // Date.toString.
                sb.append("CreationTime: ").append(new Date(oldest.getAllocationTime()).toString()).append(" - ");
                sb.append("MessageOID: ").append(oldest.getMessageOID());
                rls.put(activeId, sb.toString());
            }
        }
        return rls;
    }
    
    @OperationDescription(value = "Cancel the oldest outstanding sequence number for the specified sequence ID")
    public void cancelOldestSequenceNumber(@OperationParameterDescription(name = "sequenceId", description = "The sequenceId you want to cancel the oldest outstanding sequence number for") String sequenceId)
    {
        TreeSet<SequenceId> activeSequenceIds = SequenceCoordinator.getInstance().getSequenceIdListClone(sequenceId);
        // A null or empty set for the id makes the cancellation do nothing.
        if (activeSequenceIds != null && !activeSequenceIds.isEmpty())
        {
            SequenceId oldest = activeSequenceIds.first();
            // Completion is reported through the coordinator rather than by deleting rows here.
            SequenceCoordinator.getInstance().sequenceCompleted(sequenceId, oldest.getSequenceNumber());
        }
    }
    
    private List<String> getActiveSequenceIds()
    {
        // Each call opens its own EntityManager, and the finally block closes it even if the query
        // throws.
        EntityManager entityManager = PersistenceUtil.createEntityManager();
        try
        {
            /**
             * This gets all active sequenceIds.
             */
            TypedQuery<String> query = entityManager.createNamedQuery("FindActiveSequenceIds", String.class);
            // Passing false selects the ids that still have incomplete entries.
            query.setParameter("isCompleted", false);
            return query.getResultList();
        }         
        finally
        {
            if (entityManager != null)
            {
                entityManager.close();
            }            
        }
    }
}
