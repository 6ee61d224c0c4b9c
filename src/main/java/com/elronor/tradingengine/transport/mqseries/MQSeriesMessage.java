package com.elronor.tradingengine.transport.mqseries;

import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportMessageVisitor;
import com.elronor.util.VirtualData;

import java.util.HashMap;
import java.util.Map;

/**
 * A message put to or got from an MQSeries queue: payload and MQ metadata (MQCorrelationID,
 * MQMessageID, MQReplyToQueueName, MQPriority, MQExpiry ...).
 */
public class MQSeriesMessage extends TransportMessage {

	private VirtualData data;
	private Map<String, String> metadata = new HashMap<String, String>();

	public void setData(VirtualData data) {
		this.data = data;
	}

	public VirtualData getData() {
		return data;
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public String getMetadata(String key) {
		return metadata.get(key);
	}

	public void setMetadata(String key, String value) {
		metadata.put(key, value);
	}

	@Override
	public void accept(TransportMessageVisitor visitor) {
		visitor.visitMQSeriesMessage(this);
	}
}
