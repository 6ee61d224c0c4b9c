package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.CommandException;

/**
 * Exception thrown from an FtpCommand.
 * 
 * As a subclass of CommandException, the same concept of return code instead of
 * throwing a CommandException does not apply.  Exceptions are utilized rather
 * than using the old return code strategy.
 */
public class FtpCommandException extends CommandException {
	/**
	 * Default constructor
	 */
	public FtpCommandException() {
		// Thrown by validateParameters overrides, such as in Cwd, Dele and FtpDataCommand, before
		// anything is sent to the server.
		super();
	}

	/**
	 * Constructor using message
	 * 
	 * @param message the exception message
	 */
	public FtpCommandException(String message) {
		super(message);
	}

	/**
	 * Constructor using message and cause
	 * 
	 * @param message the exception message
	 * @param cause the cause of the exception
	 */
	public FtpCommandException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor using cause
	 * 
	 * @param cause the cause of the exception
	 */
	public FtpCommandException(Throwable cause) {
		super(cause);
	}
}
