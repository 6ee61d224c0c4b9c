package com.dalrolia.clusterold.resourcemanager;

import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Gauge;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;

/**
 * Represents a pool on the server side and holds the state for this resource pool on the cluster singleton (CN) node.
 *
 * THREADING:  All methods of this class that access the pool state are synchronized, except {@link #getRequestersQueueDepth()}.
 */
class ResourcePoolCoordinator {
    private static final Logger logger = Logger.getLogger(ResourcePoolCoordinator.class);
    
    private static final String METRIC_NAME = "ResourceManager";

    /** Identifier of this resource */
    private final String resourceId;
    
    /**
     * Requests that haven't been handled yet because the pool was exhausted when the call was received.
     */
    private final Queue<ResourceAcquisitionRequestMessage> requests = new LinkedList<ResourceAcquisitionRequestMessage>();
    /**
     * The requests that have been allocated to a certain node per node.
     */
    private final Map<NodeId, Integer> allocated = new HashMap<NodeId, Integer>();
    
    /**
     * The current pool size, i.e. the total number of resources in the pool. This value is provided by the clients
     * in each resource acquisition request. It is not stable across the cluster but eventually all nodes will use
     * the same value for this field.
     */
    private int currentPoolSize;
    /**
     * Allocated count. This number is the total number of resources granted through {@link #acquireResource(ResourceAcquisitionRequestMessage)} minus the total number of received release messages to
     * {@link #returnResource(NodeId)}. The count is not persisted across cluster restarts. This field must always be
     * updated together with {@link #allocated}.
     */
    private int allocatedCount;

    /**
     * Instantiate a resource pool on the cluster singleton node.
     * 
     * @param resourceId  The identifier of the resource.
     */
    ResourcePoolCoordinator(String resourceId) {
        this.resourceId = resourceId;
        // The gauges read allocatedCount and requests without the instance lock, so metric values
        // can be approximate.
        Metrics.getInstance().register(Metrics.getName(METRIC_NAME, "AllocatedResource", resourceId), new Gauge<Integer>() {
            public Integer getValue() {
                return allocatedCount;
            }
        });
        Metrics.getInstance().register(Metrics.getName(METRIC_NAME, "RequestersQueueDepth", resourceId), new Gauge<Integer>() {
            public Integer getValue() {
                return requests.size();
            }
        });
    }

    /**
     * Receive a request from a client to acquire a resource.
     * 
     * @param message  The message containing all request information.
     */
    synchronized void acquireResource(ResourceAcquisitionRequestMessage message) {
        // store the given pool size for this resource
        if(currentPoolSize != message.getPoolSize() && logger.isDebugEnabled()) {
            logger.debug(toString() + ": changing pool size to " + message.getPoolSize());
        }
        // The latest request's size wins. If one node sends 5 and another sends 3, the pool is
        // capped at 3 from then on, and grants already above 3 stay until returned.
        currentPoolSize = message.getPoolSize();

        if(logger.isDebugEnabled()) {
            logger.debug(toString() + ": queueing allocation request " + message.toShortString());
        }
        // Blocking requests join the back of the queue, so grants follow arrival order. In the
        // non-blocking case, queued requests are served first so this one cannot take a resource
        // ahead of them.
        if (message.isBlocking()) {
            // keep track of the request here. We might do more than one allocation request if several resources were released in a row.
            requests.add(message);
            // this also pushes to the queued requests if resources are available
            allocateResources();
        } else {
            // this also pushes to the queued requests if resources are available
            allocateResources();
            // allocate immediately unless there are queued requests
            allocateResourceImmediatly(message);
        }
    }
    
    /**
     * Send a message to other nodes until the pool is full or unitl there are no more pending requests.
     */
    private void allocateResources() {
        // Stops when the pool is full or the queue is empty. For example, pool size 4, 2 allocated
        // and 3 queued: two requests get TRUE and one stays queued.
        while(this.allocatedCount < currentPoolSize && !requests.isEmpty()) {
            ResourceAcquisitionRequestMessage message = requests.poll();
            // send a message to that source that it can acquire the resource
            try {
                // Reply first, count second, so a request whose reply cannot be delivered is
                // dropped without taking a resource.
                ResourceManagerHelper.sendReply(message, Boolean.TRUE);
                addToAllocated(message.getSource(), 1);
                if(logger.isDebugEnabled()) {
                    logger.debug(toString() + ": allocated " + message.toShortString());
                }
            } catch (ResourceManagerException ex){
                // couldn't send the message, the request is dropped
                logger.error(toString() + ": couldn't allocate resource " + message.toShortString(), ex);
            }
        }
    }
    
    /**
     * Allocate a resource immediatly, but only if there are no queued requests.
     * 
     * @param message
     */
    private void allocateResourceImmediatly(ResourceAcquisitionRequestMessage message) {
        try {
            // Any queued request means this non-blocking one is refused, so it never overtakes
            // waiting blocking requests.
            if(!requests.isEmpty()) {
                if(logger.isDebugEnabled()) {
                    logger.debug(toString() + ": there are already requests pending, this request can't be immediatly granted");
                }
                ResourceManagerHelper.sendReply(message, Boolean.FALSE);
            } else if(allocatedCount >= currentPoolSize) {
                if(logger.isDebugEnabled()) {
                    logger.debug(toString() + ": there are no available resources, this request can't be immediatly granted");
                }
                ResourceManagerHelper.sendReply(message, Boolean.FALSE);
            } else {
                if(logger.isDebugEnabled()) {
                    logger.debug(toString() + ": granting immediate resource request");
                }
                ResourceManagerHelper.sendReply(message, Boolean.TRUE);
                addToAllocated(message.getSource(), 1);
            }
        } catch (ResourceManagerException ex){
            // couldn't send the message, the request is dropped
            logger.error(toString() + ": couldn't allocate resource", ex);
        }
    }

    /**
     * Receive a request from a client to release a resource and try to reallocate it (if there are pending requests).
     * This instance must have previously received a call to {@link #acquireResource(ResourceAcquisitionRequestMessage)}.
     * 
     * @param nodeId  The identifier of the node that wants to release the resource.
     */
    synchronized void returnResource(NodeId nodeId) {
        // decrement the number of allocated resources for that node
        Integer countForNode = this.allocated.get(nodeId);
        if(countForNode != null) {  // the instance could be null if we just sartted up the server and one client immediately returned a reference that was acquired before the server restarted
            // An entry is removed when it reaches zero, so allocated only lists nodes holding at
            // least one resource.
            if(countForNode.intValue() == 1)
                this.allocated.remove(nodeId);
            else
                this.allocated.put(nodeId, countForNode.intValue() - 1);
            this.allocatedCount--;
            // A negative count would let allocateResources grant more than currentPoolSize.
            if(this.allocatedCount < 0)
                this.allocatedCount = 0;
            if(logger.isDebugEnabled()) {
                logger.debug(toString() + ": released resource allocated to " + nodeId.getName() + '-' + nodeId.getStartTime());
            }
        }

        // try to reallocate our rare resources
        allocateResources();
    }

    /**
     * Receive a request from a client to cancel a resource allocation request. If the request was in the queue then it is discarded.
     * Otherwise, the resource is presumed to have been granted to the client and a return is assumped to be forthcoming.
     * 
     * @param message  The cancellation request message.
     */
    synchronized void cancelRequest(CancelResourceAcquisitionRequestMessage message) {
        // try to find the original message in the list of pending requests
        Iterator<ResourceAcquisitionRequestMessage> iter = requests.iterator();
        while(iter.hasNext()) {
            ResourceAcquisitionRequestMessage orgMessage = iter.next();
            // only compare the caller and the message ids since it may not be the same resource pool object that originated the request
            if(message.getSource().equals(orgMessage.getSource()) && message.getRequestId() == orgMessage.getRequestId()) {
                if(logger.isDebugEnabled()) {
                    logger.debug(toString() + ": canceling pending request " + orgMessage.toShortString());
                }
                // found the original message in the queue: cancel the request by removing it from the queue
                iter.remove();
                // we remove a request, maybe there are more in the queue
                allocateResources();
                // Only the first match is removed; request ids are unique per source node within
                // one JVM instance.
                return;
            }
        }
        // Reaching here releases one resource held by the source node, whichever request it was
        // granted for. A source holding none leaves the counts unchanged.
        if(logger.isDebugEnabled()) {
            logger.debug(toString() + ": no request " + message.toShortString() + " was queued, resource was most probably already acquired");
        }
        // It was too late: the resource had already been allocated: it can be considered released in any case.
        // If it is the case that the resource was effectively allocated and reached the client, then the client will call returnResource() anyway.
        returnResource(message.getSource());
    }
    
    /**
     * Cancel all pending requests and decrement the counter to allocated resources for a node. This method is called when a node dies.
     * 
     * @param nodeId The identifier of the node that died
     */
    synchronized void cancelAllForNode(NodeId nodeId) {
        // cancel all pending requests for that node
        Iterator<ResourceAcquisitionRequestMessage> iter = requests.iterator();
        // Removes every queued request from this node, whatever its request id.
        while(iter.hasNext()) {
            ResourceAcquisitionRequestMessage orgMessage = iter.next();
            if(nodeId.equals(orgMessage.getSource())) {
                iter.remove();
            }
        }
        // this also frees all allocated resources for that node because we assume that all acquire and return calls on the given pool are paired.
        // Really, we should add a lockId to each associated acquire, return and cancel message that would be constant until the associated resource is returned
        // or until the node that locked it dies.
        Integer countForNode = this.allocated.remove(nodeId);
        // Returning here skips reallocation, which is not needed because removing queued requests
        // alone frees no resource.
        if (countForNode == null)   // this node has never allocated a resource for this pool coordinator
            return;
        // The node's whole count is subtracted at once. For example, a node holding 3 of a pool of
        // 5 frees 3 for queued requests.
        this.allocatedCount -= countForNode.intValue();

        if(logger.isDebugEnabled()) {
            logger.debug(toString() + ": canceled all pending requests and allocated resources for node " + nodeId.getName() + '-' + nodeId.getStartTime());
        }
        allocateResources();  // since our resources have been freed, maybe they can be reallocated to real clients who are waiting for them.
    }

    /**
     * Increment the number of resources allocated to the given node. Used when granting resources and during state recovery.
     * 
     * @param nodeId  The node that has the resource allocated.
     * @param value   The number of resources that should be added to the total allocated count for the given node.
     */
    synchronized void addToAllocated(NodeId nodeId, int value) {
        // Used both for single grants and for counts reported during rebuild. Nothing checks the
        // result against currentPoolSize, so a rebuild can leave allocatedCount above it.
        Integer countForNode = this.allocated.get(nodeId);
        this.allocated.put(nodeId, (countForNode == null ? value : countForNode.intValue() + value));
        this.allocatedCount += value;
    }
    
    /**
     * Get the current allocation count.
     * 
     * @return  The allocation count.
     */
    synchronized int getAllocatedCount() {
        return allocatedCount;
    }

    /**
     * Get the identifier of the resource.
     * 
     * @return the identifier of the resource.
     */
    String getResourceId() {
        return resourceId;
    }
    
    /**
     * Retrieve the number of queued allocation requests. This method is not synchronized and can return approximate values.
     * 
     * @return  The queue depth. Can be an approximate value.
     */
    int getRequestersQueueDepth() {
        return requests.size();
    }

    /**
     * Retrieve an unmodifiable view of the queue of pending requests. The queue cannot be accessed directly since that operation
     * would not be synchronized among the two threads that call {@link #acquireResource(ResourceAcquisitionRequestMessage)}
     * and {@link #returnResource(NodeId)}.
     * 
     * @return  An unmodifiable view of the pending requests.
     */
    synchronized List<ResourceAcquisitionRequestMessage> getRequests() {
        // The cast holds because requests is always a LinkedList. The result is a live view, not a
        // copy, so later queue changes show through it without this lock.
        return Collections.unmodifiableList((LinkedList<ResourceAcquisitionRequestMessage>)requests);
    }
    
    synchronized Map<NodeId, Integer> getAllocated() {
        // A live read-only view of the map, not a copy.
        return Collections.unmodifiableMap(this.allocated);
    }
    
    /*
     * Overrides
     */

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("RPC[");
        buf.append("id=").append(resourceId);
        buf.append(", count=").append(allocatedCount);
        buf.append(", queued=").append(requests.size());
        buf.append(", pool=").append(currentPoolSize);
        buf.append(']');
        return buf.toString();
    }
}
