package com.elronor.collaboration.transport.ssh.server;

/**
 * Subclass of SshServerException that specifically marks 
 * something as being "in use" and therefore unavailable.
 */
public class InUseException extends SshServerException{

	/**
	 * Enum specifying what is in use
	 */
	public static enum ThingsInUse{
		username,
		subdirectory
	}
	
	private ThingsInUse whatIsInUse = ThingsInUse.username;
	
	/**
	 * Default constructor
	 */
	public InUseException() {
		super();
	}

	/**
	 * @param message exception message
	 */
	public InUseException(String message) {
		super(message);
	}

	/**
	 * @param message exception message
	 * @param cause exception cause
	 */
	public InUseException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause exception cause
	 */
	public InUseException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * @param whatInUse what is in use
	 */
	public InUseException(ThingsInUse whatInUse) {
		this.whatIsInUse = whatInUse;
	}

	/**
	 * @param cause exception cause
	 * @param whatInUse what is in use
	 */
	public InUseException(Throwable cause, ThingsInUse whatInUse) {
		super(cause);
		this.whatIsInUse = whatInUse;
	}

	/**
	 * @param message exception message
	 * @param whatInUse what is in use
	 */
	public InUseException(String message, ThingsInUse whatInUse) {
		super(message);
		this.whatIsInUse = whatInUse;
	}

	/**
	 * @param message exception message
	 * @param cause exception cause
	 * @param whatInUse what is in use
	 */
	public InUseException(String message, Throwable cause, ThingsInUse whatInUse) {
		super(message, cause);
		this.whatIsInUse = whatInUse;
	}

	/**
	 * @return what is in use
	 */
	public ThingsInUse getWhatIsInUse() {
		return whatIsInUse;
	}

	/**
	 * @param whatIsInUse what is in use
	 */
	public void setWhatIsInUse(ThingsInUse whatIsInUse) {
		this.whatIsInUse = whatIsInUse;
	}
}
