package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.UbiquitousExchangePoint;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

/** Class is responsible for finding UbiquitousExchangePoint instances and making
 *  sure that they are started on all nodes.
 */
class UbiquitousDistributor {
    private static final Logger logger= Logger.getLogger( "com.elronor.tradingengine.transport.system.distribution.UbiquitousDistributor");
    
    private static UbiquitousDistributor instance= new UbiquitousDistributor();

    /** Get the UbiquitousDistributor singleton.
     * @return UbiquitousDistributor instance.
     */
    public static UbiquitousDistributor getInstance() {
        return( instance );
    }
    
    /** Restricted default constructor.
     */
    private UbiquitousDistributor() {
    }
    
    /** Start all UbiquitousExchangePoint instances on all nodes.
     */
    public void startAll() {
        Collection<UbiquitousExchangePoint> exchangePoints= getUbiquitousExchangePoints();
        for( ExchangePoint exchangePoint : exchangePoints ) {
            start( exchangePoint );
        }
    }
    
    /** Start the given exchange point on all nodes.
     *  @param exchangePoint Exchange point to start.
     */
    public void start( ExchangePoint exchangePoint ) {
        // The started nodes are read at call time. A node started afterwards needs startAll(node)
        // to receive this exchange point.
        for( NodeId node : ClusterInfo.getInstance().getStartedNodes( 
                new String[]{"TE"} ) ) {
            // StateManager.start skips nodes already tracking this exchange point, so repeated
            // calls send no duplicate start messages.
            StateManager.getInstance().start( node, exchangePoint );
        }        
    }
    
    /** Start all ubiquitous exchange points on the given node.
     *  @param node Node to start exchange points on.
     */
    public void startAll( NodeId node ) {
        Collection<UbiquitousExchangePoint> exchangePoints= getUbiquitousExchangePoints();
        for( ExchangePoint exchangePoint : exchangePoints ) {
            // Exchange points already tracked on this node are skipped by StateManager.start.
            StateManager.getInstance().start( node, exchangePoint );
        }
    }
    
    /** Get a collection of all usable UbiquitousExchangePoint instances.
     *  @return Collection of UbiquitousExchangePoint instances.
     */
    private Collection<UbiquitousExchangePoint> getUbiquitousExchangePoints() {
        // Starts as an empty list, so a failed lookup yields nothing to start rather than null.
        Collection<UbiquitousExchangePoint> exchangePoints= Collections.emptyList();
        
        try {
            exchangePoints= ExchangePointManager.getInstance().getUbiquitousExchangePoints();
        } catch( ExchangePointManagerException x ) {
            logger.error( "Error getting ExchangePoints", x );
            return( exchangePoints );
        }        
        
        // Unusable exchange points are removed before they reach any start call.
        DistributionHelper.getInstance().removeUnusable( exchangePoints );
        return( exchangePoints );
    }
}
