package com.elronor.common.security;

/**
 * Outcome of a user administration call: the result object (the exception on error), whether
 * the call failed, and a message.
 */
public class AdministrationResult {

	private Object result;
	private boolean error;
	private String message;

	public AdministrationResult() {
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String toString() {
		return (error ? "error: " : "") + (message != null ? message : String.valueOf(result));
	}
}
