package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.subsystem.SubsystemExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** This class is responsible for keeping track of the current state of all
 *  nodes in the cluster.  This includes what exchange points are associated
 *  with each node.
 *
 */
class StateManager {
    private static final Logger logger= Logger.getLogger("com.elronor.tradingengine.transport.system.distribution.StateManager");

    /** Our singleton instance
     */
    private static StateManager ourInstance= new StateManager();
    
    /** Get the StateManager singleton
     * @return StateManager instance.
     */
    public static StateManager getInstance() {
        return ourInstance;
    }

    /** Map of node states.
     */
    private Map<NodeId,NodeExchangePoints> nodeStates= new HashMap<NodeId,NodeExchangePoints>();

    /** Restricted constructor for singleton class.
     */
    private StateManager() {
    }

    /** Rebuilds the internal state information mapping nodes to exchange points.
     *  This method assumes the internal map is currently empty.
     */
    public void rebuildState() {
        
        // One message instance is reused for every node. Each node replies with the object ids of
        // the exchange points it is running.
        GetStateMessage getStateMessage= new GetStateMessage();
        // Only nodes reported as started for "TE" are queried. Other nodes get no entry here.
        Collection<NodeId> nodes= ClusterInfo.getInstance().getStartedNodes( new String[]{"TE"} );
        for( NodeId node : nodes ) {
            try {
                // The reply is expected to be a LinkedList of object ids, or null when the node
                // reports nothing.
                List<Long> exchangePointIds= (LinkedList<Long>)Messenger.getInstance().sendWithResponse(
                        getStateMessage, node );
                
                        // A null reply leaves the state for that node untouched and creates no
                        // entry for it.
                        if( exchangePointIds != null ) {
                        // Entries are added to, not replaced. That is why the map must be empty
                        // beforehand, as the method documentation requires.
                        NodeExchangePoints nodeExchangePoints= getNodeExchangePoints( node );
                        for( Long id : exchangePointIds ) {
                            // Ids that no longer resolve to an exchange point in the persistence
                            // store are skipped without a log message.
                            ExchangePoint exchangePoint= PersistenceUtil.currentEntityManager().find(ExchangePoint.class,id);
                            if( exchangePoint != null ) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug( "Node " + node.getName() + " is hosting " + exchangePoint );
                                }
                                // Entries are keyed by object id, so an id reported twice is
                                // recorded once.
                                nodeExchangePoints.addExchangePoint( exchangePoint );
                            }
                        }
                    }
                
            } catch( NotAMemberException e ) {
                // A node that has left the cluster is logged only at debug level. The loop then
                // continues with the remaining nodes.
                if (logger.isDebugEnabled()) {
                    logger.debug( "Error sending " + getStateMessage.toString() + 
                            " message to node " + node.getName() + 
                            ": " + e.getMessage() );
                }
            } catch( InterruptedException e ) {
                // If interrupted while waiting for a reply, this logs a warning, restores the
                // interrupt status and stops querying the remaining nodes.
                logger.warn(null, e);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Stop all exchange points on all nodes.
     */
    public synchronized void stopAll() {
        // Stop messages go to every started node, whether or not any exchange points are tracked
        // for it.
        Collection<NodeId> nodes= ClusterInfo.getInstance().getStartedNodes( new String[]{"TE"} );
        for( NodeId node : nodes ) {
            StartStopMessenger.getInstance().stopAll( node );
        }
        // Tracking is cleared only after every stop message has been sent. Entries for nodes
        // outside the started set are dropped too.
        nodeStates.clear();
    }

    /** Find all nodes hosting the given exchange point and stop the identified
     *  exchange point on each node.
     *  @param exchangePointId Exchange point identifier.
     */
    public void stop( DataStoreIdentity exchangePointId ) {
        // getHostingNodes returns a separate list. Stopping on each node therefore does not change
        // the collection being iterated.
        Collection<NodeId> nodes= getHostingNodes( exchangePointId );
        for( NodeId node : nodes ) {
            stop( exchangePointId, node );
        }
    }

    /** Stop an exchange point on a particular node.
     *  @param exchangePointId Identifier of exchange point to stop.
     *  @param node Node on which you wish to stop the exchange point.
     */
    public synchronized void stop( DataStoreIdentity exchangePointId, NodeId node ) {
        // For an untracked node this creates an empty entry, and the id lookup below then finds
        // nothing.
        NodeExchangePoints nodeExchangePoints= getNodeExchangePoints( node );
        if( nodeExchangePoints == null ) {
            logger.warn( "Ignoring request to stop ExchangePoint id " + 
                    exchangePointId.getObjectId() + 
                    " on node " + node.getName() + 
                    " because it does not appear to be running on that node" );
            return;
        }
        // The exchange point is removed from tracking before the stop message is sent, so it no
        // longer counts for this node from here on.
        ExchangeInfo exchangeInfo
			= nodeExchangePoints.removeExchangePoint( exchangePointId );
        /* 
         * The exchange point may not be tracked on this node at all.
         */
        if( exchangeInfo == null ) {
   	    logger.info( "Ignoring request to stop ExchangePoint id " +
	    	    exchangePointId.getObjectId() +
		    " on node " + node.getName() +
		    " because it has not started yet." );
	    return;
	}
	
        
	// The type stored when the exchange point was added is what the stop message carries.
	StartStopMessenger.getInstance().stop( node, exchangePointId, exchangeInfo.getType() );
    }

    /** Start the given exchange point on the given node.
     *  @param node Node on which you wish to start the exchange point
     *  @param exchangePoint ExchangePoint you wish to start on the specificed node
     */
    public synchronized void start( NodeId node, ExchangePoint exchangePoint ) {
        // Synchronized so that two concurrent starts of the same exchange point on one node cannot
        // both pass the check below and send two start messages.
        NodeExchangePoints nodeExchangePoints= getNodeExchangePoints( node );
        // Duplicates are detected by object id. An exchange point already tracked on this node
        // gets no second start message.
        if( nodeExchangePoints.getExchangePointIds().contains( 
                exchangePoint.getIdentity().getObjectId() ) ) {
            if (logger.isDebugEnabled()) {
                logger.debug( "ExchangePoint " + exchangePoint.toString() + 
                        " (id:" + exchangePoint.getIdentity().getObjectId() + 
                        ") is already started on node " + node.getName() + 
                        "; not sending start message" );
            }
            return;
        }
        // The exchange point is recorded before the start message is sent. The returned
        // ExchangeInfo supplies the type carried by that message.
        ExchangeInfo exchangeInfo= nodeExchangePoints.addExchangePoint( exchangePoint );
        StartStopMessenger.getInstance().start( node, exchangePoint, exchangeInfo.getType() );
    }

    /** Returns the node with the fewest exchange points from among those
     *  identified.
     *  @param nodes Collection of nodes to examine.
     *  @param exchangePoint ExchangePoint we are trying to host.  Used solely to
     *      deal with a particular edge condition.  If the identified exchange point
     *      is already on one or several of the identified nodes, it may be included
     *      in the counts for those nodes.  Thus, for the purposes of node selection,
     *      we want to ignore the identified exchange point if it is already running
     *      on the identified nodes.
     *  @return The node with the fewest exchange point.
     */
    public NodeId getNodeWithLeastExchangePoints( Collection<NodeId> nodes,
            ExchangePoint exchangePoint ) {
        // Without type filtering, every tracked exchange point on a node counts, whatever its
        // transport type.
        return( getNodeWithLeastExchangePoints( nodes,exchangePoint,false ) );
    }

    /** Returns the node with the fewest exchange points from among those
     *  identified.
     *  @param nodes Collection of nodes to examine.
     *  @param exchangePoint ExchangePoint we are trying to host.  Used solely to
     *      deal with a particular edge condition.  If the identified exchange point
     *      is already on one or several of the identified nodes, it may be included
     *      in the counts for those nodes.  Thus, for the purposes of node selection,
     *      we want to ignore the identified exchange point if it is already running
     *      on the identified nodes.
     *  @param filterByType Should we eliminate exchange points on the nodes from
     *      the count if they do not match the identified exchange point type?  This is 
     *      used when making initial assignents for a subsystem exchange point.
     *  @return The node with the fewest exchange point.
     */
    public NodeId getNodeWithLeastExchangePoints( Collection<NodeId> nodes,
            ExchangePoint exchangePoint,boolean filterByType ) {
        // Starting at Integer.MAX_VALUE makes the first node examined the initial candidate. An
        // empty nodes collection returns null.
        int currentMin= Integer.MAX_VALUE;
        NodeId nodeWithMin= null;
        for( NodeId node : nodes ) {
            NodeExchangePoints nodeExchangePoints= getNodeExchangePoints( node );
            // A mutable copy, so removing the exchange point being placed does not alter the
            // tracked state of the node.
            List<Long> exchangePointIds= new LinkedList<Long>(nodeExchangePoints.getExchangePointIds());
            if( exchangePoint != null ) {
                // The argument is a Long, so remove(Object) is chosen, not remove(int). An id not
                // present leaves the list unchanged.
                exchangePointIds.remove( exchangePoint.getIdentity().getObjectId() );
            }
            if( filterByType ) {
                LinkedList<Long> filteredExchangePointIds= new LinkedList<Long>();
                // Ignore those that are not the same type as the ExchangePoint
                // being assigned...
                for( Long id : exchangePointIds ) {
                    // Each tracked id is loaded from the persistence store. Ids that no longer
                    // resolve drop out of the count.
                    ExchangePoint exPoint= PersistenceUtil.currentEntityManager().find(ExchangePoint.class,id);
                    // Entries with a null transport type never count. With a null exchangePoint
                    // nothing counts, every node scores 0, and the first node in iteration order
                    // is returned.
                    if( ( exPoint != null ) && 
                            (exPoint.getTransportType() != null) &&
                            ( exchangePoint != null ) &&
                            ( exPoint.getTransportType().equals( exchangePoint.getTransportType() ) ) ) {
                        filteredExchangePointIds.add( id );
                    }
                }
                exchangePointIds= filteredExchangePointIds;
            } 
            // Strict less-than keeps the earliest node on ties. For example, counts 2, 1, 1 return
            // the second node.
            if( exchangePointIds.size() < currentMin ) {
                currentMin= exchangePointIds.size();
                nodeWithMin= node;
            }
        }
        return( nodeWithMin );
    }

    /** Return the NodeExchangePoints instance associated with this node.  If no
     *  NodeExchangePoints instance exists for this node, a new one is created.
     *  @param node Identifier of node.
     *  @return A NodeExchangePoints instance.  This will always be non-null.
     */
    private NodeExchangePoints getNodeExchangePoints( NodeId node ) {
        // Query methods also go through here, so merely reading state for an unknown node adds an
        // empty entry to nodeStates.
        NodeExchangePoints nodeExchangePoints= nodeStates.get( node );
        if( nodeExchangePoints == null ) {
            nodeExchangePoints= new NodeExchangePoints( node );
            nodeStates.put( node, nodeExchangePoints );
        }
        return nodeExchangePoints;
    }

    /** Returns a list of node identifiers for those nodes that are hosting an
     *  exchange point.  If no nodes are found, a non-null empty list is
     *  returned.
     *  @param exchangePointId Identifier of ExchangePoint to check.
     *  @return List of node identifiers.
     */
    private List<NodeId> getHostingNodes( DataStoreIdentity exchangePointId ) {
        // The order of the result follows HashMap iteration and is unspecified.
        List<NodeId> nodes= new LinkedList<NodeId>();
        for( NodeExchangePoints nodeExchangePoints : nodeStates.values() ) {
            if( nodeExchangePoints.getExchangePointIds().contains( 
                    exchangePointId.getObjectId() ) ) {
                nodes.add( nodeExchangePoints.getNodeId() );
            }
        }
        return nodes;
    }

    /** Get the preferred exchange points for a given node.
     *  @param node Node to examine.
     *  @return Preferred ExchangePoints
     */
    public Collection<ExchangePoint> getPreferredExchangePoints( NodeId node ) {
        return getExchangePoints( node, (short) 1 );
    }

    /** Get the non-preferred exchange points for a given node.
     *  @param node Node to examine.
     *  @return Non-preferred ExchangePoints
     */
    public Collection<ExchangePoint> getNonPreferredExchangePoints( NodeId node ) {
        return getExchangePoints( node, (short) 2 );
    }

    /** Get the ServerExchangePoints associated with this node.
     *  @param node Node to examine.
     *  @return List of ServerExchangePoint instances.
     */
    public List<ServerExchangePoint> getServerExchangePoints( NodeId node ) {
        // Types are collected in this fixed order, so the list is grouped by type in this
        // sequence. Within one type, order follows the per-node HashMap.
        List<ServerExchangePoint> exchangePoints= new LinkedList<ServerExchangePoint>();
        addServerExchangePoints( node, (short) 4, exchangePoints );
        addServerExchangePoints( node, (short) 5, exchangePoints );
        addServerExchangePoints( node, (short) 3, exchangePoints );
        addServerExchangePoints( node, (short) 6, exchangePoints );
        addServerExchangePoints( node, (short) 7, exchangePoints );
        addServerExchangePoints( node, (short) 15, exchangePoints );
        addServerExchangePoints( node, (short) 9, exchangePoints );
        addServerExchangePoints( node, (short) 10, exchangePoints );
        addServerExchangePoints( node, (short) 11, exchangePoints );
        addServerExchangePoints( node, (short) 12, exchangePoints );
        addServerExchangePoints( node, (short) 13, exchangePoints );
        addServerExchangePoints( node, (short) 14, exchangePoints );
        addServerExchangePoints( node, (short) 18, exchangePoints );
        addServerExchangePoints( node, (short) 19, exchangePoints );
        addServerExchangePoints( node, (short) 20, exchangePoints );
        addServerExchangePoints( node, (short) 21, exchangePoints );
        addServerExchangePoints( node, (short) 22, exchangePoints );
        return exchangePoints;
    }

    /** Helper function for server exchange points.  Adds all the server exchange
     *  points of a certain type found to the list provided.
     *  @param node Node to examine.
     *  @param serverExchangePointType Type of exchange point to examine.
     *  @param serverExchangePoints List exchange point instances are added to.
     */
    private void addServerExchangePoints( NodeId node, short serverExchangePointType,
            List<ServerExchangePoint> serverExchangePoints ) {
        for( ExchangePoint exchangePoint : getExchangePoints( node, serverExchangePointType ) ) {
            // Every exchange point recorded under one of these type codes must be a
            // ServerExchangePoint. Any other class fails this cast with ClassCastException.
            serverExchangePoints.add( (ServerExchangePoint)exchangePoint );
        }
    }

    /** Get the SubsystemExchangePoints associated with this node.
     *  @param node Node to examine.
     *  @return List of SubsystemExchangePoint instances.
     */
    public List<SubsystemExchangePoint> getSubsystemExchangePoints( NodeId node ) {
        List<SubsystemExchangePoint> exchangePoints= new LinkedList<SubsystemExchangePoint>();
        for( ExchangePoint exchangePoint : getExchangePoints( node, (short) 17 ) ) {
            // Every exchange point recorded under this type code must be a SubsystemExchangePoint,
            // or the cast fails.
            exchangePoints.add( (SubsystemExchangePoint)exchangePoint );
        }
        return exchangePoints;
    }

    /** Returns the ExchangePoint instances associated with this particular node
     *  and are of the identified type.  The return value will be a non-null
     *  empty list if no exchange points are found.
     *  @param node Node to examine.
     *  @param type Type of exchange point to filter out.
     *  @return List of ExchangePoint instances
     */
    public List<ExchangePoint> getExchangePoints( NodeId node, short type ) {
        NodeExchangePoints nodeExchangePoints= getNodeExchangePoints( node );
        // Exchange points that can no longer be loaded are logged and left out. The list can
        // therefore be shorter than the number tracked for this type.
        return( nodeExchangePoints.getExchangePoints( type ) );
    }

    /** Drop reference to stored state information.  Should be called whenever
     *  a node is removed from the cluster or stopped.
     *  @param node Node to drop.
     */
    public synchronized void dropNode( NodeId node ) {
        // This drops tracking only. No stop message is sent to the node.
        nodeStates.remove( node );
    }
    
    /** Returns the node on the given host that is hosting the exchange point,
     *  or null if none is.
     */
    public NodeId getHostingNode( ExchangePoint exchangePoint, String hostname ) {
        // Only nodes on the given host are checked. The first node found tracking the exchange
        // point is returned, even if several track it.
        for( NodeId node : DistributionHelper.getInstance().getNodes( hostname ) ) {
            NodeExchangePoints nodeExchangePoints= getNodeExchangePoints( node );
            if( nodeExchangePoints.getExchangePointIds().contains( 
                    exchangePoint.getIdentity().getObjectId() ) ) {
                return( node );
            }
        }
        return( null );
    }

    /** Stores information about the state of a node, specifically maintaining a
     *  list of exchange points associated with a particular node.
     */
    private static class NodeExchangePoints {
        NodeId id;
        /**
         * Keyed by object id, so each exchange point appears at most once per node.
         */
        Map<Long,ExchangeInfo> exchangePointInfos= new HashMap<Long,ExchangeInfo>();

        /** Constructor
         * @param node Node instance this instance is used for keeping track of.
         */
        NodeExchangePoints( NodeId node ) {
            id= node;
        }

        /** Get the identifier of the node.
         * @return Node identifier.
         */
        NodeId getNodeId() {
            return( id );
        }

        /** Add an exchange point to the list of those associated with this node.
         *  @param exchangePoint ExchangePoint to keep track of.
         *  @return Information about the exchange point.  This is useful in
         *     situations where we are adding the given exchange point so that we
         *     can later send a start message so the host node.
         */
        ExchangeInfo addExchangePoint( ExchangePoint exchangePoint ) {
            ExchangeInfo metaData= new ExchangeInfo( exchangePoint );
            // put replaces any existing entry for the same id, and the type is recomputed.
            exchangePointInfos.put( exchangePoint.getIdentity().getObjectId(), metaData );
            return( metaData );
        }

        /** Remove a exchange point based on its id.  This should ONLY be called
         *  if the node is no longer running that particular exchange point.
         *  @param exchangePointId Identifier of ExchangePoint to remove.  
         */
        ExchangeInfo removeExchangePoint( DataStoreIdentity exchangePointId ) {
            // Returns null when the id is not tracked on this node.
            return( exchangePointInfos.remove( exchangePointId.getObjectId() ) );
        }

        /** Get all exchange point ids that this node is keeping track of.
         *  @return List of exchange point ids.
         */
        List<Long> getExchangePointIds() {
            // Returns a copy, so callers may modify it without changing tracked state.
            return new ArrayList<Long>( exchangePointInfos.keySet() );
        }

        /** Returns the ExchangePoint instances associated with this particular node
         *  and are of the identified type.  The return value will be a non-null
         *  empty list if no exchange points are found.
         *  @param type Type of exchange point to filter out.
         *  @return List of ExchangePoint instances
         */
        List<ExchangePoint> getExchangePoints( short type ) {
            List<ExchangePoint> exchangePoints= new LinkedList<ExchangePoint>();
            for( ExchangeInfo exchangeInfo : exchangePointInfos.values() ) {
                // This compares against the type captured when the exchange point was added, not a
                // freshly computed one.
                if( type == exchangeInfo.getType() ) {
                    DataStoreIdentity<ExchangePoint> id= exchangeInfo.getId();
                    ExchangePoint exchangePoint= id.find(PersistenceUtil.currentEntityManager());
                    if( exchangePoint == null ) {
                        logger.warn( "ExchangePoint with id " + 
                                id.getObjectId() + 
                                " could not be found" );
                    } else {
                        exchangePoints.add( exchangePoint );
                    }
                }
            }
            return exchangePoints;
        }
    }


    /** Keeps track of any metadata that we care about with a given exchange point.
     */
    private static class ExchangeInfo {
        DataStoreIdentity<ExchangePoint> id;
        short type;
        
        ExchangeInfo( ExchangePoint exchangePoint ) {
            // Identity and type are computed once. Later changes to the exchange point are not
            // reflected until it is added again.
            id= DataStoreIdentity.getDataStoreIdentity( exchangePoint );
            type= ExchangePointTyper.getInstance().getType( exchangePoint );
        }
        
        DataStoreIdentity<ExchangePoint> getId() { return id; }
        short getType() { return( type ); }
    }

}
