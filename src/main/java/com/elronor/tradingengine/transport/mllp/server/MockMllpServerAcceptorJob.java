package com.elronor.tradingengine.transport.mllp.server;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.tradingengine.transport.mllp.MllpMessage;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A simple echo MLLP Server. Created for use with in-class
 * test harnesses. This server is NOT intended for production
 * use.
 */
public class MockMllpServerAcceptorJob extends MllpServerAcceptorJob {
	private static final Logger logger = Logger.getLogger(MockMllpServerAcceptorJob.class.getName());

	public MockMllpServerAcceptorJob(MllpProtocolSettings settings) {
		super(settings);
	}

	/**
	 * Nothing goes to the trading engine. A message on a cached (synchronous) connection is echoed
	 * back on it; otherwise it is only logged.
	 */
	@Override
	protected void dispatch(final MllpMessage message) {
		logger.debug("Message dispatched...");

		if (!StringUtil.isNullEmptyOrBlank(message.getConnectionId())) {
			Connection connection = ConnectionCache.getInstance().findAndRemove(message.getConnectionId());
			if (connection != null) {
				try {
					logger.debug("Writing response...");
					connection.close(HttpResponseCode.OK, message.getData());
				} catch (IOException e) {
					logger.error("Unexpected exception", e);
				}
			}
		}
	}
}
