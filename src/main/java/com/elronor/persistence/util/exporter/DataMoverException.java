package com.elronor.persistence.util.exporter;

/**
 * An Exception that will be thrown from the DataMover Tool
 * 
 * 
 */
public class DataMoverException extends Exception {

	/**
	 * These mirror the Exception constructors, and the cause is kept for chained traces.
	 */
	public DataMoverException() {
		super();
	}

	public DataMoverException(String message) {
		super(message);
	}

	public DataMoverException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataMoverException(Throwable cause) {
		super(cause);
	}

}
