/*
 * Checked exception for SFTP exchange point failures; its four constructors pass an optional
 * message and cause straight to Exception.
 */
package com.elronor.collaboration.transport.sftp;

public class SftpExchangePointException extends Exception {
	public SftpExchangePointException() {
		super();
	}

	public SftpExchangePointException(String msg) {
		super(msg);
	}

	public SftpExchangePointException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public SftpExchangePointException(Throwable cause) {
		super(cause);
	}
}
