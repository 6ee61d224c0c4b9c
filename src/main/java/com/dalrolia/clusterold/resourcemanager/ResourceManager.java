package com.dalrolia.clusterold.resourcemanager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Client endpoint of the resource manager.
 */
public final class ResourceManager {
    private static final Logger logger = Logger.getLogger(ResourceManager.class);
    
    /** Singleton instance */
    private static ResourceManager instance;
    
    /**
     * Request ids are unique only within this JVM. The coordinator pairs them with the source
     * node, e.g. to match a cancellation. They wrap to negative values after Integer.MAX_VALUE
     * requests.
     */
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, ResourcePool> pools = new ConcurrentHashMap<String, ResourcePool>();
    /** Guards the lookup and creation of pools so that a resource id never gets two pools. */
    private Object poolCreationLock = new Object();

    /**
     * Get the singleton instance.
     * 
     * @return  The instance
     */
    public static synchronized ResourceManager getInstance() {
        if(instance == null)
            instance = new ResourceManager();
        return instance;
    }

    /**
     * Reset the singleton instance.
     */
    public static synchronized void resetInstance() {
        // Drops every pool and its held count. The next getInstance starts again from zero counts.
        instance = null;
        // also reset the coordinator
        ResourceManagerCoordinator.resetInstance();
    }

    /**
     * Acquire a resource from the global resource pool. This method will block (and possibly wait indefinitely)
     * until a resource can be acquired.
     * <p>
     * Calls to this method MUST be closely followed with a  call to {@link #returnResource(String)} to release
     * the acquired resource.
     * 
     * @param resourceId  The identifier of the resource to acquire.
     * @param poolSize    The total number of resources of that type in the pool.
     * 
     * @return  Always true since this method blocks indefinitly
     * 
     * @throws ResourceManagerException  In case of a resource manager error
     */
    public boolean acquireResource(final String resourceId, int poolSize) throws ResourceManagerException {
        // The pool is created on first use and kept, so returnResource can find it later.
        final ResourcePool pool = this.getOrCreateResourcePool(resourceId);
        int messageId = counter.getAndIncrement();
        // In blocking mode the coordinator replies only once a resource is granted, so false is
        // not expected.
        boolean result = pool.acquireResource(poolSize, messageId, true);
        if(!result) {
            throw new ResourceManagerException("Unable to acquire resource " + resourceId);  // should not happen
        }
        return true;
    }
    
    /**
     * Try to acquire a resource from the global resource pool. The caller should take into account the fact that this method
     * may return false to avoid spinning in an infinite loop.
     * <p>
     * Calls to this method MUST only be followed by a call to {@link #returnResource(String)} to release the acquired
     * resource if this method returns true.
     * 
     * @param resourceId  The identifier of the resource to acquire.
     * @param poolSize    The total number of resources of that type in the pool.
     * 
     * @return  A boolean indicating if the resource was acquired.
     * 
     * @throws ResourceManagerException  In case of a resource manager error
     */
    public boolean tryAcquireResource(final String resourceId, int poolSize) throws ResourceManagerException {
        final ResourcePool pool = this.getOrCreateResourcePool(resourceId);
        int messageId = counter.getAndIncrement();
        // False when the pool is exhausted or blocking requests are already queued on the
        // coordinator.
        return pool.acquireResource(poolSize, messageId, false);
    }

    /**
     * Release a resource that was previously acquired by a call to {@link #acquireResource(String, int)} .
     * <p>
     * This method doesn't do error checking: if there was no previous call to {@link #acquireResource(String, int)}
     * for the given {@code resourceId}, this call will be ignored.
     * 
     * @param resourceId  The identifier of the resource to release.
     */
    public void returnResource(String resourceId) {
        // Lookup only, never creation, so returning a resource never acquired through this
        // instance sends nothing.
        ResourcePool pool = pools.get(resourceId);
        if(pool != null)  // if it's not the case, the return is ignored, there should probably be a warning (optimistic use of this local cache)
            pool.returnResource();
    }

    /**
     * Reply to a {@link StateQueryMessage}.
     * 
     * @param message  The query message
     */
    void handleStateQueryMessage(StateQueryMessage message) {
        // One entry per pool, including pools at zero. For example, two unreturned acquires on "x"
        // report x=2, and the coordinator adds that to this node's allocation.
        Map<String, Integer> reply = new HashMap<String, Integer>();
        for(ResourcePool pool : pools.values()) {
            reply.put(pool.getResourceId(), pool.getLocalHeldCount());
        }
        try {
            // A failed reply is only logged and never rethrown to the messaging layer.
            ResourceManagerHelper.sendReply(message, (Serializable)reply);
        } catch (ResourceManagerException ex){
            logger.error("Unable to send reply to state query message", ex);
        }
    }

    /**
     * Get or create the {@link ResourcePool} for a given resource identifier.
     * 
     * @param resourceId  The resource id
     * @return  The {@link ResourcePool} instance
     */
    ResourcePool getOrCreateResourcePool(String resourceId) {
        ResourcePool pool;
        // Other reads (returnResource, handleStateQueryMessage) use the concurrent map without
        // taking this lock.
        synchronized(poolCreationLock) {
            pool = pools.get(resourceId);
            if(pool == null) {
                pool = new ResourcePool(resourceId);
                pools.put(resourceId, pool);
            }
        }
        return pool;
    }
}
