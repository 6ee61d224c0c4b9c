/*
 * Carries one exchange point test outcome: one of the int codes below plus an optional message.
 * The message stays null when the one-argument constructor is used.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

public class TestResults {
	
	/**
	 * Codes are plain ints; the constructors do not check them, so any value can be stored.
	 */
	public static final int	SUCCESSFUL	= 0;
	public static final int	INCOMPLETE	= 1;
	public static final int	INTERNAL_ERROR	= 2;
	public static final int	ERROR_CONNECTING	= 3;
	public static final int	ERROR_AUTHENTICATING	= 4;
	public static final int	ERROR_POLLING	= 5;
	public static final int	ERROR_DISCONNECTING	= 6;
	public static final int	ERROR_TESTING	= 7;
	
	private int result;
	private String message;
	
	public TestResults(int result) {
		super();
		this.result = result;
	}
	
	public TestResults(int result, String message) {
		this(result);
		this.message = message;
	}
	
	public int getResult() {
		return result;
	}
	
	public String getMessage() {
		return message;
	}
	
	
}
