package com.elronor.tradingengine.transport.mllp.server;

import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.transport.ioservers.IoServerJobFactory;

/**
 * <b>Mock</b> <code>IoServerJobFactory</code> whose <code>getNewInstance</code>
 * method returns new instance of <code>MockMllpServerAcceptorJob</code>
 */
public class MockMllpAcceptorJobFactory implements IoServerJobFactory {

    private MllpProtocolSettings settings = null;

    public MockMllpAcceptorJobFactory(MllpProtocolSettings settings)
    {
        this.settings = settings;
    }

    /**
	 * @see com.dalrolia.transport.ioservers.IoServerJobFactory#getNewInstance()
	 */
	public IoServerJob getNewInstance() {
	    // Return new instance of Mock Job
        return new MockMllpServerAcceptorJob(this.settings);
    }
}
