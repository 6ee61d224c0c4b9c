/*
 * Supplies the I/O server framework with a new B2BiServerAcceptorJob on each getNewInstance call,
 * so calls never share a job.
 */
package com.elronor.tradingengine.transport.b2bi.server;

import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.transport.ioservers.IoServerJobFactory;

/**
 * B2BiAcceptorJobFactory creates instances of B2BiServerAcceptorJob. 
 *
 */
public class B2BiAcceptorJobFactory implements IoServerJobFactory
{
    public IoServerJob getNewInstance()
    {
        return new B2BiServerAcceptorJob();
    }
}
