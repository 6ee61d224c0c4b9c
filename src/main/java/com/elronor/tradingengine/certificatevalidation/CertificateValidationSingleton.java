/*
 * Runs certificate validation as a cluster singleton: startup and shutdown register or deregister
 * this class with SingletonStarter, while the start and stop overrides create, initialise and stop
 * a CertificateValidationTask.
 */
package com.elronor.tradingengine.certificatevalidation;

import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;

public class CertificateValidationSingleton extends ClusterSingleton implements ICertificateValidationSingleton{

    private CertificateValidationTask task;

    public static String[] getSupportedNodeTypes() {
        return new String[] { "CN", "TE", "TX" };
    }

    public synchronized static ICertificateValidationSingleton getInstance() {
        return (ICertificateValidationSingleton) getInstance(CertificateValidationSingleton.class);
    }

    public static void startup() {
        SingletonStarter.getInstance().register(CertificateValidationSingleton.class);
    }

    public static void shutdown() {
        SingletonStarter.getInstance().deregister(CertificateValidationSingleton.class);
    }

    @Override
    public void start(){
        // Each start builds a new task rather than reusing one left from an earlier stop.
        task = new CertificateValidationTask();
        task.init();
    }

    @Override
    public void stop(){
        // Relies on start having run first, since task stays null until then.
        task.stop();
    }

}
