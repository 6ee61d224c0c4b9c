package com.elronor.tradingengine.transport.mqseries;

import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToProduceException;

/**
 * Client of one MQSeries queue. A retrieved message stays uncommitted on the queue until
 * delete() commits or callBackout() backs it out.
 */
public abstract class MQSeriesClient implements TransportClient {

	private MQSeriesClientSettings settings;

	protected MQSeriesClient(MQSeriesClientSettings settings) {
		this.settings = settings;
	}

	public MQSeriesClientSettings getSettings() {
		return settings;
	}

	public abstract void connect() throws UnableToConnectException;

	public abstract void send(MQSeriesMessage mqSeriesMessage) throws UnableToProduceException;

	/**
	 * @return the next message, or null when the queue is empty
	 */
	public abstract MQSeriesMessage retrieve() throws UnableToConsumeException;

	/**
	 * Commits the last retrieved message, removing it from the queue.
	 */
	public abstract void delete();

	/**
	 * Backs out the last retrieved message, leaving it on the queue.
	 */
	public abstract void callBackout(String callingLocation);

	public abstract void disconnect();
}
