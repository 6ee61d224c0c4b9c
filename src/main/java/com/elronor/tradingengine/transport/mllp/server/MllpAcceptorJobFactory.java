/*
 * Creates a new MllpServerAcceptorJob for each request from the IO server, and every job receives
 * the same MllpProtocolSettings reference held here.
 */
package com.elronor.tradingengine.transport.mllp.server;

import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.transport.ioservers.IoServerJobFactory;

public class MllpAcceptorJobFactory implements IoServerJobFactory {

    private MllpProtocolSettings settings = null;

    public MllpAcceptorJobFactory(MllpProtocolSettings settings)
    {
        this.settings = settings;
    }

    /**
     * @see com.dalrolia.transport.ioservers.IoServerJobFactory#getNewInstance()
     */
    public IoServerJob getNewInstance() {
        return new MllpServerAcceptorJob(this.settings);
    }
}
