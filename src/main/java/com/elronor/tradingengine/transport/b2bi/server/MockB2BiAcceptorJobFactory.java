/*
 * Factory that gives the server a new echoing mock acceptor job each time one is requested.
 */
package com.elronor.tradingengine.transport.b2bi.server;

import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.transport.ioservers.IoServerJobFactory;

public class MockB2BiAcceptorJobFactory implements IoServerJobFactory {
	@Override
	public IoServerJob getNewInstance() {
		return new MockB2BiServerAcceptorJob();
	}
}
