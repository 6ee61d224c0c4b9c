package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.management.NodeId;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ServerExchangePoint;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Distributes server ExchangePoints across the nodes.
 */
class ServerDistributor
{
    /**
     * Singleton: all callers share one instance and so one cache field.
     */
    private static final Logger logger = Logger.getLogger( "com.elronor.tradingengine.transport.system.distribution.ServerDistributor" );
    private static ServerDistributor instance = new ServerDistributor();
    /**
     * Lazily filled by getCachedServerExchangePoints. Reset to null after each start and rebalance
     * pass so the next pass reloads the list.
     */
    private Collection<ServerExchangePoint> cachedServerExchangePoints;

    public static ServerDistributor getInstance()
    {
        return instance;
    }

    /**
     * Hidden constructor
     */
    private ServerDistributor()
    {
    }

    /**
     * Stop all server ExchangePoints on all reachable nodes.
     */
    public void stopAll()
    {
        // Reads the list fresh, not through the cache, so it stops what is configured now.
        Collection<ServerExchangePoint> exchangePoints = getServerExchangePoints();

        for ( ServerExchangePoint exchangePoint : exchangePoints )
        {   
            StateManager.getInstance().stop( exchangePoint.getIdentity() );
        }
    }

    /**
     * Start all server ExchangePoints on all reachable nodes.
     */
    public void startAll()
    {
        // Loaded once here and reused by getCompatibleServers for every ExchangePoint in the loop.
        // The reset at the end makes the next pass reload it.
        Collection<ServerExchangePoint> exchangePoints = getCachedServerExchangePoints();

        for ( ServerExchangePoint exchangePoint : exchangePoints )
        {   
            Collection<NodeId> destinationNodes = getDestinationNodes( exchangePoint );

            for ( NodeId destinationNode : destinationNodes )
            {
                StateManager.getInstance().start( destinationNode, exchangePoint );
            }
        }
        cachedServerExchangePoints = null;
    }

    /**
     * Starts a single ExchangePoint
     * @param exchangePoint The ExchangePoint to start
     */
    public void start(ServerExchangePoint exchangePoint)
    {
        Collection<NodeId> destinationNodes = getDestinationNodes( exchangePoint );

        for ( NodeId destinationNode : destinationNodes )
        {
            StateManager.getInstance().start( destinationNode, exchangePoint );
        }
        cachedServerExchangePoints = null;
    }

    /**
     * Places each ExchangePoint on one node of the given host only. Unlike the other start
     * methods, it does not skip ExchangePoints already running on that host. ExchangePoints with
     * no node found there are skipped.
     */
    public void start(Collection<ServerExchangePoint> exchangePoints, String hostname)
    {
        for ( ServerExchangePoint exchangePoint : exchangePoints )
        {
            NodeId node = getDestinationNode( exchangePoint, hostname );

            if ( node != null )
            {
                StateManager.getInstance().start( node, exchangePoint );
            }
        }

        cachedServerExchangePoints = null;
    }

    /**
     * Get the nodes where the ExchangePoint needs to be started: at most one node
     * for each host on which the ExchangePoint is not already running.
     * 
     * @param exchangePoint
     * @return The NodeIds where the ExchangePoint needs to be started
     */
    private Collection<NodeId> getDestinationNodes( ServerExchangePoint exchangePoint )
    {
        List<NodeId> destinationNodes = new LinkedList<NodeId>();

        // At most one destination is added per host, and hosts with no suitable node add none, so
        // the result may be empty.
        Set<String> hosts = DistributionHelper.getInstance().getHosts();

        for ( String hostname : hosts )
        {   
            if ( StateManager.getInstance().getHostingNode( exchangePoint, hostname ) != null )
            {
                // this ExchangePoint is already running on this host
                continue;
            }

            NodeId destinationNode = getDestinationNode( exchangePoint, hostname );

            if ( destinationNode != null )
            {
                destinationNodes.add( destinationNode );
            }
        }
        return destinationNodes;
    }

    private NodeId getDestinationNode( ServerExchangePoint exchangePoint, String hostname )
    {   
        return getDestinationNode( exchangePoint, hostname, false );
    }

    /**
     * Same-port servers are co-located: if a server sharing the port already runs on this host,
     * that node is returned. Otherwise the node with the fewest ExchangePoints is picked.
     * filterType is passed on as the last argument of getNodeWithLeastExchangePoints, except for
     * the types listed below, which always pass true.
     */
    private NodeId getDestinationNode( ExchangePoint exchangePoint, String hostname, boolean filterType )
    {   
        // Returns at the first compatible server found running on the host. Later ones are not
        // checked.
        for ( ExchangePoint compatibleExchangePoint : getCompatibleServers( exchangePoint ) )
        {
            if ( logger.isDebugEnabled() )
            {
                logger.debug("found compatible ExchangePoint " + compatibleExchangePoint.getIdentity().getObjectId());
            }

            NodeId destinationNode = StateManager.getInstance().getHostingNode( compatibleExchangePoint, hostname );

            if ( destinationNode != null )
            {
                if ( logger.isDebugEnabled() )
                {
                    logger.debug( "ExchangePoint " + compatibleExchangePoint.getIdentity().getObjectId() +
                            " is currently running on node " + destinationNode.getName() );
                }
                return destinationNode;
            }

            if ( logger.isDebugEnabled() )
            {
                logger.debug( "ExchangePoint " + compatibleExchangePoint.getIdentity().getObjectId() +
                " is not currently running" );
            }
        }

        // no compatible server is running on this host, determine which
        // node should receive the ExchangePoint
        logger.debug( "There are no compatible servers, picking the node with the least ExchangePoints" );
        Collection<NodeId> candidateNodes = DistributionHelper.getInstance().getNodes( hostname );

        // Types 8, 11, 12 and 16 are absent from this list, so they follow the caller's
        // filterType.
        short exchangePointType = ExchangePointTyper.getInstance().getType( exchangePoint );
        // these server types are always placed by counting only ExchangePoints of their own type
        if ( exchangePointType == 3 ||
                exchangePointType == 4 ||
                exchangePointType == 5 ||
                exchangePointType == 6 ||
                exchangePointType == 7 ||
                exchangePointType == 9 ||
                exchangePointType == 10 ||
                exchangePointType == 13 ||
                exchangePointType == 14 ||
                exchangePointType == 15 ||
                exchangePointType == 18 ||
                exchangePointType == 19 ||
                exchangePointType == 20 ||
                exchangePointType == 21 ||
                exchangePointType == 22 )
        {
            return StateManager.getInstance().getNodeWithLeastExchangePoints(candidateNodes, exchangePoint, true);
        }

        return StateManager.getInstance().getNodeWithLeastExchangePoints(candidateNodes, exchangePoint, filterType );
    }

    /**
     * Gets the other server ExchangePoints that use the same port as the target
     * ExchangePoint. If the target has no port, none are returned.
     * 
     * @param exchangePoint
     * @return the server ExchangePoints sharing the target's port
     */
    private Collection<ExchangePoint> getCompatibleServers( ExchangePoint exchangePoint )
    {
        // Yields an empty list when the target has no port, so the search falls through to the
        // least-loaded node.
        List<ExchangePoint> compatibleServers = new LinkedList<ExchangePoint>();

        Integer port = PortFinder.getInstance().getPort( exchangePoint );
        for ( ExchangePoint otherExchangePoint : getCachedServerExchangePoints() )
        {
            // Matched by object id so the target never counts as compatible with itself.
            if ( otherExchangePoint.getIdentity().getObjectId().equals( exchangePoint.getIdentity().getObjectId() ) )
            {
                continue;
            }

            if ( port != null && port.equals( PortFinder.getInstance().getPort( otherExchangePoint ) ) )
            {
                compatibleServers.add( otherExchangePoint );
            }
        }
        return compatibleServers;
    }

    private Collection<ServerExchangePoint> getServerExchangePoints()
    {
        // On a lookup error this empty list is returned unfiltered, so every caller simply does
        // nothing.
        Collection<ServerExchangePoint> exchangePoints = Collections.emptyList();

        try
        {
            exchangePoints = ExchangePointManager.getInstance().getEmbeddedServerExchangePoints();
        }
        catch ( ExchangePointManagerException e )
        {
            logger.error( "Error getting ExchangePoints", e );
            return exchangePoints;
        }

        // Passed through removeUnusable before it is returned or cached.
        DistributionHelper.getInstance().removeUnusable( exchangePoints );
        return exchangePoints;
    }

    /**
     * Rebalance all the servers on the given host. Calls
     * {@link #rebalance(String, short, Set)} for each server type.
     * 
     * @param hostname
     *            on which to rebalance the servers
     */
    public void rebalance(String hostname)
    {
        if ( logger.isDebugEnabled() )
        {
            logger.debug( "Rebalancing servers on host " + hostname );
        }

        // Grows as each type is handled, so the balance check for later types counts servers of
        // all earlier types too.
        Set<Short> exchangePointsProcessed = new HashSet<Short>();
        // Types are handled in the order this list gives.
        List<Short> exchangePointCounts = DistributionHelper.getInstance().getSortedServerExchangePointCounts();

        for ( Short serverExchangePoint : exchangePointCounts )
        {
            rebalance( hostname, serverExchangePoint, exchangePointsProcessed );
        }

        cachedServerExchangePoints = null;
    }

    private Collection<ServerExchangePoint> getCachedServerExchangePoints()
    {
        if ( cachedServerExchangePoints == null )
        {
            cachedServerExchangePoints = getServerExchangePoints();
        }

        return cachedServerExchangePoints;
    }

    /**
     * Rebalance the servers of the given type on the given host.
     * 
     * @param hostname -
     *            on which to rebalance the servers
     * @param serverType -
     *            the type of servers to rebalance
     * @param exchangePointsProcessed -
     *            the server types that have already been balanced
     */
    private void rebalance(String hostname, short serverType, Set<Short> exchangePointsProcessed)
    {
        // Moves one ExchangePoint per call and recurses. It stops when both spreads are at most 1,
        // or when no ExchangePoint on the chosen node has another destination.
        if ( logger.isDebugEnabled() )
        {
            logger.debug("Rebalancing servers of type " + serverType + " on host " + hostname);
        }

        exchangePointsProcessed.add( serverType );

        Map<NodeId, Collection<ExchangePoint>> nodeToExchangePointsMap = new HashMap<NodeId, Collection<ExchangePoint>>();
        int maxPerNodeTotalExchangePoints = 0;
        int minPerNodeTotalExchangePoints = Integer.MAX_VALUE;
        int maxPerNodeByExchangePointType = 0;
        int minPerNodeByExchangePointType = Integer.MAX_VALUE;

        NodeId nodeWithMax = null;
        NodeId nodeWithMaxServers = null;
        for ( NodeId node : DistributionHelper.getInstance().getNodes( hostname ) )
        {
            Collection<ExchangePoint> exchangePoints = StateManager.getInstance().getExchangePoints( node, serverType );
            nodeToExchangePointsMap.put( node, exchangePoints );
            
            // The <= and >= comparisons mean that on ties the last node iterated wins.
            if ( exchangePoints.size() <= minPerNodeByExchangePointType )
            {   
                minPerNodeByExchangePointType = exchangePoints.size();
            }

            if ( exchangePoints.size() >= maxPerNodeByExchangePointType )
            {   
                maxPerNodeByExchangePointType = exchangePoints.size();
                nodeWithMax = node;
            }

            int totalExchangePoints = 0;
            for ( Short aShort : exchangePointsProcessed)
            {                        	
                totalExchangePoints += StateManager.getInstance().getExchangePoints( node, aShort ).size();
            }

            if ( totalExchangePoints <= minPerNodeTotalExchangePoints)
            {
                minPerNodeTotalExchangePoints = totalExchangePoints;
            }

            if ( totalExchangePoints >= maxPerNodeTotalExchangePoints)
            {
                maxPerNodeTotalExchangePoints = totalExchangePoints;
                nodeWithMaxServers = node;
            }
        }

        // If the host has no nodes, min stays Integer.MAX_VALUE and max stays 0. The difference is
        // then negative, so this returns before nodeWithMax is used.
        if ( maxPerNodeByExchangePointType - minPerNodeByExchangePointType <= 1 )
        {
            if ( maxPerNodeTotalExchangePoints - minPerNodeTotalExchangePoints <= 1)
            {                
                logger.debug("Already balanced");
                return;
            }
            else
            {
                // The type itself is even, but totals are not. Example: this type has 2 and 1, and
                // totals are 5 and 2. The spread of 3 moves this type's ExchangePoints off the
                // node with 5.
                nodeWithMax = nodeWithMaxServers;
            }
        }

        if ( logger.isDebugEnabled() )
        {            
            logger.debug( "maxServersPerNode = " + maxPerNodeByExchangePointType + "; minServersPerNode = " +
                    minPerNodeByExchangePointType + "; nodeWithMax = " + nodeWithMax.getName() );
        }

        boolean movedServer = false;
        // find an exchange point to move - we don't care which, as long as
        // it needs to be moved we'll move it and then rebalance again
        for ( ExchangePoint exchangePoint : nodeToExchangePointsMap.get( nodeWithMax ) )
        {
            // do a lookup to see if it should be moved
            NodeId destinationNode = getDestinationNode( exchangePoint, hostname, true );

            if ( ! nodeWithMax.equals( destinationNode ) )
            {
                // Stopped on the old node before it is started on the new one, so it never runs on
                // both.
                StateManager.getInstance().stop( exchangePoint.getIdentity(), nodeWithMax );
                StateManager.getInstance().start( destinationNode, exchangePoint );
                movedServer = true;
                break;
            }
            else
            {
                if ( logger.isDebugEnabled() )
                {
                    logger.debug( "not moving " + exchangePoint.getIdentity().getObjectId() );
                }
            }
        }

        if ( movedServer )
        {
            // we moved a server so let's rebalance again until we can't
            // rebalance anymore for this server type
            rebalance( hostname, serverType, exchangePointsProcessed );
        }
    }

    /**
     * Start all server ExchangePoints on the given node.
     * 
     * @param node - started ExchangePoints should go here
     */
    public void startAll(NodeId node)
    {
        if ( logger.isDebugEnabled() )
        {
            logger.debug( "Starting all servers on node " + node.getName() );
        }

        // Reads the list fresh and leaves the cache untouched. There is no destination lookup:
        // every server is sent to this one node.
        for ( ExchangePoint exchangePoint : getServerExchangePoints() )
        {
            StateManager.getInstance().start( node, exchangePoint );
        }
    }
}
