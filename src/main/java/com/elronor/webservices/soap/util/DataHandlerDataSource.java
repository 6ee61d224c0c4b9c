/*
 * Adapts a DataHandler to the DataSource interface by passing each call, for streams, content type
 * or name, straight to the wrapped handler, so every stream request gets whatever stream the
 * handler gives at that moment.
 */
package com.elronor.webservices.soap.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;

/**
 * A DataSource that reads and writes through a DataHandler.
 */
public class DataHandlerDataSource implements DataSource {

	/**
	 * Set by the constructor; no method checks it for null, so a null handler fails at its first
	 * use.
	 */
	protected DataHandler dataHandler;

	public DataHandlerDataSource(DataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	public InputStream getInputStream() throws IOException {
		return dataHandler.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return dataHandler.getOutputStream();
	}

	public String getContentType() {
		return dataHandler.getContentType();
	}

	public String getName() {
		return dataHandler.getName();
	}
}
