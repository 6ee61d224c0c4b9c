package com.elronor.collaboration.transport.ssh.server;

/**
 * Subclass of SshServerException that specifically handles a problem that comes up with SFTP users
 */
public class SshUserException extends SshServerException{

	/**
	 * Default constructor
	 */
	public SshUserException() {
		super();
	}

	/**
	 * @param message exception message
	 */
	public SshUserException(String message) {
		super(message);
	}

	/**
	 * @param message exception message
	 * @param cause exception cause
	 */
	public SshUserException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause exception cause
	 */
	public SshUserException(Throwable cause) {
		super(cause);
	}
}
