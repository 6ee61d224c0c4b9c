package com.elronor.custom.inlineprocessing;

import com.elronor.api.inlineprocessing.Message;
import com.elronor.api.inlineprocessing.MessageProcessor;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Write out all of the metadata to the log if DEBUG is enabled.
 */
public class DebugMessageMetadata implements MessageProcessor {
	/**
	 * Log4j Logger
	 */
	private static Logger logger = Logger.getLogger("com.elronor.custom.inlineprocessing.DebugMessageMetadata");
	
	/**
	 * No parameters are supported; thus this method does nothing.
	 * {@inheritDoc}
	 */
	@Override
	public void setParameters(String parameters) {
		// No parameters supported.
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void process(Message message) {
		// A null message is rejected even when DEBUG is off, so the failure does not depend on the
		// log level.
		if (message == null) {
			throw new IllegalArgumentException("Message parameter cannot be null");
		}
		
		// The metadata is only fetched and walked when DEBUG is enabled; otherwise the processor
		// does nothing after the null check.
		if (logger.isDebugEnabled()) {
			Map<String, String> metadata = message.getMetadata();
			for (Map.Entry<String, String> entry : metadata.entrySet()) {
				logger.debug("Metadata name: " + entry.getKey() + "  Metadata value: " + entry.getValue());
			}
		}
	}
}
