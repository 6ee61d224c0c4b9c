package com.elronor.collaboration.rules;

/**
 * Runtime exception for decision tree failures.
 */
public class DecisionTreeException extends RuntimeException {

	/**
	 * Default Constructor
	 */
	public DecisionTreeException() {
		// Unchecked, so methods may throw it without declaring it.
		super();
	}

	/**
	 * Passing in a string, instead of throwable.
	 * @param message String
	 */
	public DecisionTreeException(String message) {
		super(message);
	}
}
