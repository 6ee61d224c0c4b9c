package com.elronor.webservices.protocols.as4;

import com.elronor.collaboration.transport.rm.RMSequence;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.TypedQuery;

/**
 * Handle persisting and retrieving of inbound and outbound groups.
 */
public class AS4FragmentGroupManager extends SequenceManager
{

    /**
     * Retrieve an inbound group from the data store.
     * @param groupId GroupId of message retrieved from data store.
     * @return Inbound Group
     */
    public static AS4InboundGroup getInboundGroup(String groupId)
    {
        // Open Data source
        EntityManager dsm = PersistenceUtil.currentEntityManager();

        AS4InboundGroup group;
        TypedQuery<AS4InboundGroup> query = dsm.createNamedQuery(
            "AS4InboundGroup.findInboundGroupByGroupId", AS4InboundGroup.class); //$NON-NLS-1$
        // The group id is stored as the sequence key, hence the "sequenceId" parameter.
        query.setParameter("sequenceId", groupId); //$NON-NLS-1$
        // With COMMIT flush mode, changes still pending in this persistence context may not show
        // in the query result.
        query.setFlushMode(FlushModeType.COMMIT);

        List<AS4InboundGroup> groups = query.getResultList();

        // No match yields null. With several matches, only the first in result order is returned.
        if (groups != null && groups.size() > 0)
        {
            group = groups.get(0);
        }
        else
        {
            group = null;
        }
        return group;
    }

    /**
     * Retrieve an outbound group from the data store.
     * @param groupId GroupId of message retrieved from data store.
     * @return Outbound Group
     */
    public static AS4OutboundGroup getOutboundGroup(String groupId)
    {
        AS4OutboundGroup group;
        RMSequence sequence = getOutboundSequenceByKey(groupId);

        // A missing sequence or one of another type both fail this test, so callers cannot tell
        // the two cases apart.
        if (sequence instanceof AS4OutboundGroup)
        {
            group = (AS4OutboundGroup) sequence;
        }
        else
        {
            group = null;
        }

        return group;
    }

}
