/*
 * Handles one accepted PeSIT connection. The factory builds each job with its own copy of the
 * protocol settings, the server passes in the connection through setIoClient, and execute then
 * runs a ListenerState session over that connection until startSession returns.
 */
package com.elronor.tradingengine.transport.pesit.server;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioservers.IoServerJob;
import com.elronor.tradingengine.transport.pesit.user.ListenerState;
import com.elronor.tradingengine.transport.pesit.user.PesitProtocolSettings;

import org.apache.log4j.Logger;

/**
 * Pesit server acceptor job for accepting incoming sessions and setting up the listener state
 * for that session.
 *
 */
public class PesitServerAcceptorJob implements IoServerJob {
    private static final Logger logger = Logger.getLogger(PesitServerAcceptorJob.class);

    private PesitProtocolSettings settings;
    private IoClient ioClient;
    
    public PesitServerAcceptorJob(PesitProtocolSettings settings) {
        this.settings=settings;
    }
    

    /**
     * execute passes this client to ListenerState, so it must be set before execute runs.
     */
    public void setIoClient(IoClient ioClient) {
        this.ioClient = ioClient;
    }
    
    
    public void execute() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Starting PeSIT Listener state with incoming connection: " + ioClient.getRemoteDescription());
            }
            
            ListenerState listenerState = new ListenerState(ioClient, settings);
            listenerState.startSession();
            
            if (logger.isDebugEnabled()) {
                logger.debug("Completed PeSIT Listener state");
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so a failed session ends only this job.
            logger.error("Error in PesitServerAcceptor Job.", e);
        }
    }

}
