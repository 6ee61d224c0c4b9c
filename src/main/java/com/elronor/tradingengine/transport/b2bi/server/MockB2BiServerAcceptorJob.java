package com.elronor.tradingengine.transport.b2bi.server;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.b2bi.B2BiClientException;
import com.elronor.tradingengine.transport.b2bi.B2BiMessage;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;

import org.apache.log4j.Logger;

/**
 * A simple echo B2Bi Server. Created for use with in-class 
 * test harnesses. This server is NOT intended for production
 * use.
 */
public class MockB2BiServerAcceptorJob extends B2BiServerAcceptorJob {
	private static final Logger logger = Logger.getLogger(MockB2BiServerAcceptorJob.class.getName());
    
	@Override
	protected void dispatch(final B2BiMessage message) {
		logger.debug("Message dispatched...");
		
		// Only two-way requests carry a connection id. Those are echoed back on the same socket
		// with their own data, then removed from the cache. One-way messages are only logged.
		if (!StringUtil.isNullEmptyOrBlank(message.getMetadata("B2BiConnectionId"))){
			//echo message back
			message.setOperation("TWOWAYRESPONSE");
			try {
				logger.debug("Writing response...");
				writeEvent("TWOWAYRESPONSE", message);
			} catch (B2BiClientException e) {
				logger.error("Unexpected exception", e);
			}
			ConnectionCache.getInstance().findAndRemove(message.getMetadata("B2BiConnectionId"));
		}
	}
}
