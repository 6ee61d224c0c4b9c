package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.subsystem.SubsystemExchangePoint;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;

/** Class is responsible for finding SubsystemExchangePoint instances and ensuring
 *  that they are being run on a node.
 */
class SubsystemDistributor {
    private static final Logger logger= Logger.getLogger("com.elronor.tradingengine.transport.system.distribution.SubsystemDistributor");
    
    private static SubsystemDistributor instance= new SubsystemDistributor();
    
    public static SubsystemDistributor getInstance() {
        return( instance );
    }
    
    /** Restricted constructor.
     */
    private SubsystemDistributor() {
    }
    
    /** Start all SubsystemExchangePoint instances.
     */
    public void startAll() {
        start( getSubsystemExchangePoints() );
    }

    /** Stop all SubsystemExchangePoint instances.
     */
    public void stopAll() {
        stop( getSubsystemExchangePoints() );
    }
    
    /** Stop all the given exchange points
     *  @param exchangePoints Collection of ExchangePoint instances to stop.
     */
    private void stop( Collection<SubsystemExchangePoint> exchangePoints ) {
        for( SubsystemExchangePoint sep : exchangePoints ) {
            stop( sep );
        }
    }
    
    /** Start all the given exchange points
     *  @param exchangePoints Collection of ExchangePoint instances to start.
     */
    public void start( Collection<SubsystemExchangePoint> exchangePoints ) {
        for( SubsystemExchangePoint sep : exchangePoints ) {
            start( sep );
        }        
    }
    
    /** Stop the given exchange point on all nodes on which it is running.
     *  @param exchangePoint ExchangePoint instance to stop.
     */
    public void stop( SubsystemExchangePoint exchangePoint ) {
        StateManager.getInstance().stop( exchangePoint.getIdentity() );
    }
    
    /** Start the given exchange point.
     *  @param exchangePoint ExchangePoint instance to start.
     */
    public void start( SubsystemExchangePoint exchangePoint ) {
        // A null node means no started node could be chosen. The exchange point is then left
        // unstarted and nothing is logged.
        NodeId node= getDesitnationNode( exchangePoint );
        if( node != null ) {
            StateManager.getInstance().start( node, exchangePoint );
        }
    }
    
    /** Get all usable SubsystemExchangePoint instances.
     *  @return Collection of ExchangePoint instances
     */
    private Collection<SubsystemExchangePoint> getSubsystemExchangePoints() {
        // Starts as an empty list, so a failed lookup still returns a non-null collection the
        // callers can iterate.
        Collection<SubsystemExchangePoint> exchangePoints= Collections.emptyList();
        
        try {
            exchangePoints= ExchangePointManager.getInstance().getSubsystemExchangePoints();
        } catch( ExchangePointManagerException x ) {
            logger.error( "Error getting ExchangePoints", x );
            return( exchangePoints );
        }        
        
        // Unusable exchange points are removed from the collection returned by the manager before
        // it is handed to callers.
        DistributionHelper.getInstance().removeUnusable( exchangePoints );
        return( exchangePoints );
    }
    
    /** Get the destination node where the given exchange point should run.
     *  @param exchangePoint ExchangePoint instance to check.
     *  @return Assigned node.  This will be null if no acceptable node could be
     *      found.
     */
    private NodeId getDesitnationNode( SubsystemExchangePoint exchangePoint ) {
        // A node already running the exchange point is preferred over a new assignment. Starting
        // it again therefore does not move it to another node.
        Set<String> hosts= DistributionHelper.getInstance().getHosts();
        NodeId runningNode= null;
        // The loop stops at the first host that has a hosting node. Host iteration order decides
        // the result if several hosts run it.
        for( String hostName : hosts ) {
            runningNode= StateManager.getInstance().getHostingNode( exchangePoint, hostName );
            if( runningNode != null ) {
                break;
            }
        }
        if( runningNode != null ) {
            return( runningNode );
        }
        
        // When no node is running it yet, the choice is made among all nodes started for "TE".
        Collection<NodeId> runningNodes= ClusterInfo.getInstance().getStartedNodes(
                new String[]{"TE"} );
        // The true flag counts only exchange points of the same transport type. The exchange point
        // being placed is excluded from every count.
        return StateManager.getInstance().getNodeWithLeastExchangePoints( 
                runningNodes, exchangePoint, true );
    }
            
}
