package com.dalrolia.haboob.util;

import java.io.Closeable;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Quiet stream clean-up for finally blocks: null is allowed and failures are only logged.
 */
public class StreamUtil {

	private static final Logger logger = Logger.getLogger(StreamUtil.class);

	public static void ensureClosed(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				logger.warn("Unable to close stream", e);
			}
		}
	}
}
