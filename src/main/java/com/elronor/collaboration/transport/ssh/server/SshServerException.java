package com.elronor.collaboration.transport.ssh.server;

/**
 * Checked, generic Exception that should be thrown by the swiss-army-knife SSH server services.
 */
public class SshServerException extends Exception{

	/**
	 * Default constructor
	 */
	public SshServerException() {
		super();
	}

	/**
	 * @param message exception message
	 */
	public SshServerException(String message) {
		super(message);
	}

	/**
	 * @param message exception message
	 * @param cause exception cause
	 */
	public SshServerException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause exception cause
	 */
	public SshServerException(Throwable cause) {
		super(cause);
	}
}
