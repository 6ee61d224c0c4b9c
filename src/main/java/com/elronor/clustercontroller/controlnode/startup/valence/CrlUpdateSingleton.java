package com.elronor.clustercontroller.controlnode.startup.valence;

import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.util.UnitOfTime;
import com.elronor.util.task.Task;

/**
 * Simple task for updating the Certificate Revocation List (CRL) entries 
 * stored in the CrossWorks security API.  This initiates
 * a task to periodically perform the update.
 */
public class CrlUpdateSingleton extends ClusterSingleton implements ICrlUpdateSingleton {

    /**
     * Gets an instance of CrlUpdateSingleton.
     * @return An implementation of ICrlUpdateSingleton.  You should work with
     * this CrlUpdateSingleton via this interface only.
     */
    public static ICrlUpdateSingleton getInstance() {
        return (ICrlUpdateSingleton)getInstance(CrlUpdateSingleton.class);
    }
    
    /**
     * Constructor.
     */
    protected CrlUpdateSingleton() {
    }
    
    /**
     * Calls for the cluster node controlled startup of the CrlUpdateSingleton.
     * @see SingletonStarter
     */
    public static void startup(){
        SingletonStarter.getInstance().register(CrlUpdateSingleton.class);
    }
    
    /**
     * Calls for the cluster node controlled shutdown of the CrlUpdateSingleton.
     * @see SingletonStarter
     */
    public static void shutdown() {
        SingletonStarter.getInstance().deregister(CrlUpdateSingleton.class);
        getInstance().stop();
    }
    
    /**
     * Our cluster singleton will only run on certain node types
     */
    public static String[] getSupportedNodeTypes(){
        return new String[]{ "CN", "TE", "TX" };
    }
    
    /**
     * Begin the singleton.
     */
    public void start() {
        // Start the task after ten seconds.
        Task task = new CrlUpdateTask();
        // The first update runs ten seconds after start, and each run then reschedules itself.
        // This one call therefore starts the whole repeating chain, and every further call to
        // start adds another independent chain.
        task.schedule(UnitOfTime.createSeconds(10));
    }
}
