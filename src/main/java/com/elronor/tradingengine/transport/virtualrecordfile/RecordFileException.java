/*
 * Checked exception for record-level errors, thrown beside IOException by the record access
 * methods; it adds no state.
 */
package com.elronor.tradingengine.transport.virtualrecordfile;

public class RecordFileException extends Exception {
	public RecordFileException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public RecordFileException(String msg) {
		super(msg);
	}

	public RecordFileException() {
	}

	private static final long serialVersionUID = -1014154568152646978L;
}
