package com.dalrolia.defence.errors;

/**
 * An input value breaks the rule it is checked against.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
