/*
 * Holds the single MessengerImpl instance, made when the class loads, that Messenger.getInstance
 * returns.
 */
package com.dalrolia.cluster.messaging;

/**
 * The Messenger of this VM.
 */
public class MessengerImpl extends Messenger {

	private static final MessengerImpl instance = new MessengerImpl();

	public static MessengerImpl getInstance() {
		return instance;
	}

	private MessengerImpl() {
	}
}
