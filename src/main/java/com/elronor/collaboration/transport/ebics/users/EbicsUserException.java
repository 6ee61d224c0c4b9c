package com.elronor.collaboration.transport.ebics.users;

/**
 * <p>
 * Title: EbicsUserException
 * </p>
 * <p>
 * Description: Exceptions raised by the EBICS user management
 * </p>
 */
public class EbicsUserException extends Exception {
	/**
	 * These constants are message keys stored as the error code, separate from the human-readable
	 * detail message.
	 */
	public static final String UNKNOWN_EBICS_USER_EXCEPTION = "error.ebicsUser.unknownUser";
	public static final String DUPLICATE_EBICS_USER_EXCEPTION = "error.ebicsUser.duplicateUser";
	public static final String INCOMPLETE_EBICS_USER_EXCEPTION = "error.ebicsUser.incompleteUser";
	public static final String DELETE_EBICS_USER_EXCEPTION = "error.ebicsUser.errorDeletingUsers";
	public static final String MULTIPLE_USERS_WITH_SAME_ID_EXCEPTION = "error.ebicsUser.multipleUsersWithSameId";
	public static final String MULTIPLE_DEFAULTS_FOR_BANK = "error.ebicsUser.multipleDefaultsForBank";
	public static final String NO_DEFUALT_ENABLED_USER_FOR_BANK = "error.ebicsUser.noDefaultEnabledUserForBank";
	public static final String UNKNOWN_SUBSCRIPTION_TO_PARTNER = "error.ebicsUser.unknownSubscriptionToPartner";
	public static final String DUPLICATE_SUBSCRIPTION_TO_PARTNER = "error.ebicsUser.duplicateSubscription";
	public static final String ACTIVE_SUBSCRIPTION_TO_PARTNER = "error.ebicsUser.activeSubscription";

	/**
	 * Holds the error code.
	 */
	private String errorCode = null;

	/**
	 * The no-arg default constructor.
	 */
	public EbicsUserException() {
		// Leaves errorCode null, so getErrorCode returns null for exceptions built this way.
		super();
	}

	/**
	 * EbicsUserException constructor with an error code and a message.
	 * 
	 * @param errCode the error code
	 * @param detailedMessage the human readable message
	 */
	public EbicsUserException(String errCode, String detailedMessage) {
		super(detailedMessage);
		// The code is kept apart from the message so callers can branch on the key without parsing
		// text.
		errorCode = errCode;
	}

	/**
	 * Returns the error code.
	 * 
	 * @return the error code
	 */
	public String getErrorCode() {
		return errorCode;
	}
}
