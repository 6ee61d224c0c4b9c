package com.elronor.collaboration.peernetwork;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

/**
 * Starts and stops the PeerNetworkPingSender.
 */
public class PeerNetworkPingSenderStarter implements ServiceStarter {

    /**
     * StartUp - call register.
     * @see ServiceStarter#start().
     */
    @Override
    public void start() {
        // The static startup checks the licence and the sendPings setting first, and may return
        // without registering anything.
        PeerNetworkPingSender.startup();
    }

    /**
     * ShutDown - call deregister.
     * @see ServiceStarter#stop().
     */
    @Override
    public void stop() {
        PeerNetworkPingSender.shutdown();
    }

}
