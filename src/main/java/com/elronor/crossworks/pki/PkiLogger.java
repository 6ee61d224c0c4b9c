package com.elronor.crossworks.pki;

import org.apache.log4j.Logger;

/**
 * The logger of the certificate authority protocols; messages go to the log4j category of the
 * class.
 */
public class PkiLogger {

	private final Logger logger;

	private PkiLogger(Logger logger) {
		this.logger = logger;
	}

	public static PkiLogger getLogger(Class clazz) {
		return new PkiLogger(Logger.getLogger(clazz));
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void debug(Object message, Throwable t) {
		logger.debug(message, t);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}
}
