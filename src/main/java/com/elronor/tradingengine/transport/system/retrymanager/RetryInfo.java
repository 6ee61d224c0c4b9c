/*
 * Immutable snapshot of one scheduled retry, holding the message id as text, the next retry date,
 * and the number of attempts made and allowed; it is built when the scheduled retries are listed.
 */
package com.elronor.tradingengine.transport.system.retrymanager;

import java.util.Date;

/**
 * RetryInfo -- holds information about a retry
 */
public class RetryInfo {
	private String messageId;
	/**
	 * The Date is stored and returned by reference, so every caller shares the same instance.
	 */
	private Date nextRetry;
	private int numberOfAttempts;
	private int maximumAttempts;

	public RetryInfo(String messageId, Date nextRetry, int numberOfAttempts, int maximumAttempts) {
		this.messageId = messageId;
		this.nextRetry = nextRetry;
		this.numberOfAttempts = numberOfAttempts;
		this.maximumAttempts = maximumAttempts;
	}

	public String getMessageId() {
		return messageId;
	}

	public Date getNextRetry() {
		return nextRetry;
	}

	public int getNumberOfAttempts() {
		return numberOfAttempts;
	}

	public int getMaximumAttempts() {
		return maximumAttempts;
	}
}
