package com.elronor.api.messaging;

import com.elronor.api.ApiInvocationException;

/**
 * Interface for asynchronous receiving of messages and control over the receive
 * operation. The application receives a message and calls
 * {@link AsyncReceive#receiveComplete} once it is done with it.
 */
public interface AsyncReceive {

	/**
	 * Receive a message from the given message exchange point.
	 * 
	 * @param eppName
	 *          the exchange point to receive from
	 * @return asynchronously received message
	 * 
	 * @throws ApiInvocationException
	 *           if an error occurs during the operation
	 */
	public Message receive(ExchangePointName eppName)
			throws ApiInvocationException;

	/**
	 * Receive the message with the given id from the given exchange point.
	 * 
	 * @param exchangePointName
	 *          the exchange point to receive from
	 * @param msgId
	 *          id of the message to receive
	 * 
	 * @return asynchronously received message
	 * 
	 * @throws ApiInvocationException
	 *           if an error occurs during the operation
	 */
	public Message receive(ExchangePointName exchangePointName, MessageId msgId)
			throws ApiInvocationException;

	/**
	 * Completes the receive of the given message.
	 * 
	 * @param exchangePointName
	 *          the exchange point the message was received from
	 * @param msgId
	 *          id of the received message
	 * 
	 * @throws ApiInvocationException
	 *           if an error occurs during the operation
	 */
	public void receiveComplete(ExchangePointName exchangePointName, MessageId msgId)
			throws ApiInvocationException;

}
