package com.elronor.common.security.exception;

/**
 * This exception indicates that the User Password has expired/is misconfigured and the User should be forced to a reset
 * password interface.
 */
public class ResetPasswordException extends AuthenticationException {
	private byte[] userCookie;

	/**
	 * Keeps the caller's array itself, not a copy, and accepts null.
	 */
	public ResetPasswordException(byte[] userCookie) {
		super();
		this.userCookie = userCookie;
	}

	public ResetPasswordException(String msg, byte[] userCookie) {
		super(msg);
		this.userCookie = userCookie;
	}

	public ResetPasswordException(String msg, Throwable t, byte[] userCookie) {
		super(msg, t);
		this.userCookie = userCookie;
	}

	public ResetPasswordException(Throwable t, byte[] userCookie) {
		super(t);
		this.userCookie = userCookie;
	}

	/**
	 * Returns the stored array, so a change made by either side is seen by both.
	 */
	public byte[] getCookie() {
		return userCookie;
	}

}
