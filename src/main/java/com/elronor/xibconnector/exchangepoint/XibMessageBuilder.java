/*
 * Maps metadata between JMS messages and XIB transport messages in both directions. On the way in,
 * the XIB correlation and tracked-object properties are moved to ExternalCycleId keys. On the way
 * out, Sentinel keys are moved or consumed, every non-blank entry is written as a property, and
 * fixed type, cycle id and event properties are added. Whether Sentinel tracked-object names are
 * forwarded depends on Te2TxConfig, which is looked up by reflection once when the class loads.
 */
package com.elronor.xibconnector.exchangepoint;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.jms.BytesMessageBuilder;
import com.elronor.tradingengine.transport.jms.JmsMessage;
import com.elronor.tradingengine.transport.jms.MetadataNameCodec;

import java.lang.reflect.Method;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;

public class XibMessageBuilder extends BytesMessageBuilder {

	private static final Logger logger = Logger
			.getLogger("com.elronor.xibconnector.exchangepoint.XibMessageBuilder");

	public static final String CYCLE_ID = "TransferCorrelationId";
	
	public static final String TRACKED_OBJECT_NAME = "SentinelTrackedObject";

	private static Object te2TxConfigInstance = null;

	private static Method isSentinelDestinationMethod = null;

	static {

		// Any failure, such as Te2TxConfig not being on the classpath, leaves both fields null,
		// which makes isSentinelEnabled return false.
		try {
			Class te2TxConfigClass = Class.forName("com.elronor.te2txIntegration.Te2TxConfig");
			Method getInstanceMethod = te2TxConfigClass.getMethod("getInstance");

			te2TxConfigInstance = getInstanceMethod.invoke(null);
			isSentinelDestinationMethod = te2TxConfigClass.getMethod("isSentinelDestination");
		} catch (Exception e) {
			logger.debug("Error while checking if Sentinel is enabled", e);
		}
	}

	protected void copyMetadata(JmsMessage transportMessage, Message jmsMessage)
			throws JMSException {
		super.copyMetadata(transportMessage, jmsMessage);
		// For example, TransferCorrelationId=abc becomes ExternalCycleIdValue=abc and the original
		// key is set to null.
		if (transportMessage.getMetadata(CYCLE_ID) != null) {
			transportMessage.setMetadata("ExternalCycleIdValue",
					transportMessage.getMetadata(CYCLE_ID));
			transportMessage.setMetadata(CYCLE_ID, null);
		}
		if (transportMessage.getMetadata(TRACKED_OBJECT_NAME) != null) {
			transportMessage.setMetadata("ExternalCycleIdTOName",
					transportMessage.getMetadata(TRACKED_OBJECT_NAME));
			transportMessage.setMetadata(TRACKED_OBJECT_NAME, null);
		}
	}

	// overridden to set our custom cycle ID into the outgoing message.
	protected void copyMetadata(Message jmsMessage,
			JmsMessage transportMessage) throws JMSException {
		if (isSentinelEnabled()
				&& transportMessage
						.getMetadata("SentinelCycleIdTOName") != null) {
			// Setting cycleIdToName
			transportMessage.setMetadata(TRACKED_OBJECT_NAME, transportMessage.getMetadata("SentinelCycleIdTOName"));
			transportMessage.setMetadata("SentinelCycleIdTOName", null);
		}
		// Falls back to the message's core id when no SentinelCycleIdValue is present; when one is
		// present it is cleared, so the loop below does not write it as a property.
		String cycleId = transportMessage
				.getMetadata("SentinelCycleIdValue");
		if (cycleId == null) {
			cycleId = transportMessage.getCoreId();
		} else {
			transportMessage
					.setMetadata("SentinelCycleIdValue", null);
		}
		for (Map.Entry<String, String> entry : transportMessage.getMetadata()
				.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (!StringUtil.isNullEmptyOrBlank(value)) {
				key = MetadataNameCodec.getInstance().encode(key);
				// Encoded names are cut to at most 256 characters, so a 300-character name keeps
				// only its first 256.
				key = key.substring(0, Math.min(256, key.length()));
				jmsMessage.setStringProperty(key, value);
			}
		}
		// Set type to message
		jmsMessage.setJMSType("message");
		// Set after the loop, so it replaces any same-named property written there; a
		// SentinelCycleIdHashedValue entry takes precedence over cycleId.
		jmsMessage.setStringProperty(CYCLE_ID,
				transportMessage.getMetadata("SentinelCycleIdHashedValue") != null ? transportMessage.getMetadata("SentinelCycleIdHashedValue") : cycleId);
		jmsMessage.setStringProperty("EventType", "PayloadExchange");
	}

	private boolean isSentinelEnabled() {
		if (te2TxConfigInstance != null && isSentinelDestinationMethod != null) {
			try {
				return (Boolean) isSentinelDestinationMethod.invoke(te2TxConfigInstance);
			} catch (Exception e) {
				logger.warn("Error while checking if Sentinel is enabled", e);
				return false;
			}
		} else {
			return false;
		}
	}
}
