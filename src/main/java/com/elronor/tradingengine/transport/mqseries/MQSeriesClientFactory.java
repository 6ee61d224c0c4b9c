package com.elronor.tradingengine.transport.mqseries;

import org.apache.log4j.Logger;

public final class MQSeriesClientFactory {

	private static final Logger logger = Logger.getLogger(MQSeriesClientFactory.class);

	private static MQSeriesClientFactory instance = new MQSeriesClientFactory();

	public static MQSeriesClientFactory getInstance() {
		return instance;
	}

	/**
	 * @param settings the queue and connection settings
	 * @return a new, not yet connected client
	 * @throws MQSeriesClientFactoryException
	 */
	public MQSeriesClient createClient(MQSeriesClientSettings settings) throws MQSeriesClientFactoryException {
		try {
			return new MQSeriesClientImpl(settings);
		} catch (Exception e) {
			logger.error("Error creating MQSeriesClient", e);
			throw new MQSeriesClientFactoryException("Error creating MQSeriesClient; " + e.toString(), e);
		}
	}
}
