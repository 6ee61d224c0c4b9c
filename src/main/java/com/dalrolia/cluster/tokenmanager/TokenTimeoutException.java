package com.dalrolia.cluster.tokenmanager;

/**
 * A token could not be had within the time allowed.
 */
public class TokenTimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public TokenTimeoutException(String message) {
		super(message);
	}
}
