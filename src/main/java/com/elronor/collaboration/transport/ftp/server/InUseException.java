package com.elronor.collaboration.transport.ftp.server;

/**
 * {@link FtpServerException} for when a given item is currently being
 * used.
 */
public class InUseException extends FtpServerException {
    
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

    /**
     * Defaults to username. Constructors without a ThingsInUse argument leave it at that value.
     */
    private ThingsInUse whatIsInUse = ThingsInUse.username;
	
	/** Items that can be in use.
	 */
	public static enum ThingsInUse {
		
		/** Indicates the username was in use. */
		username,
		
		/** Indicates the subdirectory was in use. */
		subdirectory;
	}
	
	/**
	 * Constructor.
	 */
	public InUseException() {
		super();
	}

	/**
	 * Constructor.
	 * @param message exception msg
	 */
	public InUseException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 * @param message exception msg
	 * @param cause prev.
	 */
	public InUseException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 * @param cause prev.
	 */
	public InUseException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor.
	 * @param whatIsInUse what is in use
	 */
	public InUseException(ThingsInUse whatIsInUse) {
		super();
		// Replaces the username default with the given item, which may be null.
		this.whatIsInUse = whatIsInUse;
	}

	/**
	 * Constructor.
	 * @param cause prev.
	 * @param whatIsInUse what is in use
	 */
	public InUseException(Throwable cause, ThingsInUse whatIsInUse) {
		super(cause);
		this.whatIsInUse = whatIsInUse;
	}

	/**
	 * Constructor.
	 * @param message exception msg
	 * @param whatIsInUse what is in use
	 */
	public InUseException(String message, ThingsInUse whatIsInUse) {
		super(message);
		this.whatIsInUse = whatIsInUse;
	}

	/**
	 * Constructor.
	 * @param message exception msg
	 * @param cause prev. 
	 * @param whatIsInUse what is in use
	 */
	public InUseException(String message, Throwable cause, ThingsInUse whatIsInUse) {
		super(message, cause);
		this.whatIsInUse = whatIsInUse;
	}
}
