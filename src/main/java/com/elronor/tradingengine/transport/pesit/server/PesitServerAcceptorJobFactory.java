package com.elronor.tradingengine.transport.pesit.server;

import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.transport.ioservers.IoServerJobFactory;
import com.elronor.tradingengine.transport.pesit.user.PesitProtocolSettings;

/**
 * Factory for creating PeSIT server job instances.  Is really just a wrapper for the settings as
 * the acceptor job itself implements the job interface.
 *   
 */
public class PesitServerAcceptorJobFactory implements IoServerJobFactory {

    /**
     * Template settings; jobs only ever receive copies of it.
     */
    private PesitProtocolSettings settings;
    
    public PesitServerAcceptorJobFactory(PesitProtocolSettings settings) {
        this.settings=settings;
    }
    
    /**
     * Each call builds a new job with its own settings copy, so the factory's settings object is
     * never handed to a job.
     */
    public IoServerJob getNewInstance() {        
        return new PesitServerAcceptorJob((PesitProtocolSettings)settings.copy());
    }

}
