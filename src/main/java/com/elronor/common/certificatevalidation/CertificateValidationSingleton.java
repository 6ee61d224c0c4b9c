package com.elronor.common.certificatevalidation;

import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;

public class CertificateValidationSingleton extends ClusterSingleton implements ICertificateValidationSingleton {

    private CertificateValidationTask task;

    /**
     * There are many different things that may implement this singleton.  Not every node is going to implement
     * this concrete singleton implementation so the nodes for which this can be run need to be explicitly stated.
     */
    public static String[] getSupportedNodeTypes() {
        // Only nodes of these types may run this singleton.
        return new String[] {   "CN",
                                "TE",
                                "TX" };
    }

    /**
     * Gets the instance of this singleton.
     */
    public static synchronized ICertificateValidationSingleton getInstance() {
        return (ICertificateValidationSingleton)getInstance(CertificateValidationSingleton.class);
    }

    /**
     * Start the singleton.
     */
    public static void startup() {
        // The starter decides when start() and stop() run on this node.
        SingletonStarter.getInstance().register(CertificateValidationSingleton.class);
    }

    /**
     * Stop the singleton.
     */
    public static void shutdown() {
        SingletonStarter.getInstance().deregister(CertificateValidationSingleton.class);
    }



    /**
     * Creates and initializes the validation task.
     */
    @Override
    public void start() {
        // A new task is created here instead of using CertificateValidationTask.getInstance(). The
        // scheduled task is therefore a different object from the one that check events call.
        task = new CertificateValidationTask();
        task.init();
    }

    @Override
    public void stop() {
        // This requires start() to have run first, since task is set only there.
        task.stop();
    }
}
