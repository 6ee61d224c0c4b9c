/*
 * Declares how a JmsClient obtains its queue connection factory and queue, failing with
 * JmsQueueUtilException, and how the naming context is closed.
 */
package com.elronor.tradingengine.transport.jms;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;

public interface JmsQueueUtil {

	public QueueConnectionFactory getQueueConnectionFactory(JmsClient jmsClient)
		throws JmsQueueUtilException;

	public Queue getQueue(JmsClient jmsClient)
		throws JmsQueueUtilException;

	public void closeNamingContext();
}
