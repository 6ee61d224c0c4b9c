package com.dalrolia.clusterold.resourcemanager;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Gauge;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * This class represents the client side of the resource pool.
 *
 */
final class ResourcePool {
    private static final Logger logger = Logger.getLogger(ResourcePool.class);

    private static final String METRIC_NAME = "ResourceManager";
    
    private final String resourceId;
    /**
     * Number of resources kept locally in this pool. This number is the total number of successful calls to
     * {@link #acquireResource(int, int, boolean)} minus the total number of calls to {@link #returnResource()}. The count
     * is not persisted across node restarts.
     */
    private AtomicInteger localHeldCount = new AtomicInteger();

    /**
     * Instantiate a resource pool.
     * 
     * @param resourceId  The identifier of the resource.
     */
    ResourcePool(String resourceId) {
        this.resourceId = resourceId;
        // One gauge per resource id; the id is part of the metric name.
        Metrics.getInstance().register(Metrics.getName(METRIC_NAME, "LocallyAllocatedResource", resourceId), new Gauge<Integer>() {
            public Integer getValue() {
                return localHeldCount.intValue();
            }
        });
        if(logger.isDebugEnabled()) {
            logger.debug(toString() + ": pool created");
        }
    }

    /**
     * Acquire the resource. The caller to this method will be blocked until this method returns.
     * 
     * @param poolSize    The size of the pool.
     * @param messageId   A unique message identifier.
     * @param blocking    If this method must block until the request is fulfilled
     * 
     * @return On false, the resource was not acquired.
     * @throws ResourceManagerException In case of resource manager issue
     */
    boolean acquireResource(int poolSize, int messageId, boolean blocking) throws ResourceManagerException {
        if(logger.isDebugEnabled()) {
            logger.debug(toString() + ": trying to acquire resource [poolSize=" + poolSize + ", reqId=" + messageId + ", blocking=" + blocking + ']');
        }
        
        // send the message to the coordinator and wait for an answer
        boolean result;
        try {
            // Blocks the calling thread until the coordinator replies. For a blocking request that
            // lasts until a resource frees up.
            result = (Boolean)ResourceManagerHelper.sendMessageToCoordinator(new ResourceAcquisitionRequestMessage(resourceId, poolSize, messageId, blocking), true);
        } catch(InterruptedException ex) {  // send a cancel message: the thread was interrupted but may have acquired the resource for nothing
            try {  // this doesn't provide the guarantee that the cancel message will arrive when the pool coordinator has already allocated the resource and the answer has already been sent
                // The coordinator matches this by this node and messageId. If the request was
                // already granted, the coordinator treats the cancel as a return.
                ResourceManagerHelper.sendMessageToCoordinator(new CancelResourceAcquisitionRequestMessage(resourceId, messageId), false);
            } catch(Exception nested) {
                logger.error(toString() + ": couldn't cancel resource acquisition", nested);
            }
            // localHeldCount is not incremented on this path, so the caller must not call
            // returnResource.
            throw new ResourceManagerException("Resource manager was interrupted while trying to acquire resource " + resourceId, ex);
        }
        if(result) {
            // Counted only once the grant arrives, so a state query during the wait does not
            // include this request.
            localHeldCount.incrementAndGet();
            if(logger.isDebugEnabled()) {
                logger.debug(toString() + ": resource sucessfully acquired");
            }
        } else {
            if(logger.isDebugEnabled()) {
                logger.debug(toString() + ": resource acquisition failed");
            }
        }
        return result;
    }

    /**
     * Release the resource after you're done with it.
     */
    void returnResource() {
        // Decremented first and kept even if the message below fails, so the count reported to a
        // rebuilding coordinator already excludes this resource.
        localHeldCount.decrementAndGet();
        try {
            // One-way message, so returning never waits for the coordinator.
            ResourceManagerHelper.sendMessageToCoordinator(new ReturnResourceMessage(resourceId), false);
            if(logger.isDebugEnabled()) {
                logger.debug(toString() + ": resource successfully freed");
            }
        } catch (Exception ex){
            logger.error(toString() + ": couldn't free resource", ex);
        }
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
     * Get the number of resources held by this node according to the local state of the pool.
     * 
     * @return  The number of resources currently held locally.
     */
    int getLocalHeldCount() {
        return localHeldCount.intValue();
    }
    
    /**
     * Rebuild the local state.
     * 
     * @param localHeldCount  The number of locally held resources for this resource pool.
     */
    void setLocalHeldCount(int localHeldCount) {
        // Replaces the count outright. The gauge and state replies see the new value immediately.
        this.localHeldCount.set(localHeldCount);
    }
    
    /*
     * Overrides
     */
    
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("RP[");
        buf.append("id=").append(resourceId);
        buf.append(", count=").append(localHeldCount);
        buf.append(']');
        return buf.toString();
    }
}
