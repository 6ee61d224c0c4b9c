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

	/**
	 * When debugging, writes a protocol message under the given file name to the temporary
	 * directory, for inspection.
	 */
	public void debug(String fileName, byte[] data) {
		if (!logger.isDebugEnabled() || data == null) {
			return;
		}
		java.io.File file = new java.io.File(System.getProperty("java.io.tmpdir"), new java.io.File(fileName).getName());
		try {
			java.io.FileOutputStream out = new java.io.FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			logger.debug("Wrote " + data.length + " bytes to " + file);
		} catch (java.io.IOException e) {
			logger.debug("Unable to write " + file, e);
		}
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}
}
