package com.elronor.common.certificatevalidation;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

/**
 * This is the cluster startup class.
 * 
 */
public class CertificateValidationStarter implements ServiceStarter {

    /**
     * This is called by the cluster controller to start the singleton.
     * This singleton needs to be registered with the
     * {@link com.dalrolia.cluster.singleton.SingletonStarter}.
     */
    @Override
    public void start() {
        // Registering hands control to SingletonStarter. It does not start the task directly.
        CertificateValidationSingleton.startup();
    }

    /**
     * This is called by the cluster controller when stopping this service.
     */
    @Override
    public void stop() {
        // Deregistering leads to the singleton's stop(), which stops the task.
        CertificateValidationSingleton.shutdown();
    }

}
