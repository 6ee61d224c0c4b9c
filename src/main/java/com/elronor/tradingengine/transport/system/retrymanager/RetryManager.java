/*
 * Lets any node cancel a scheduled retry or fire it at once. The text id is decoded into a message
 * identity, wrapped in a cluster message and broadcast to the "TE" group. On each receiving node,
 * execute hands the identity to that node's RetryManagerImpl, which acts only if it holds a task
 * for that id. A failed broadcast is rethrown as IllegalStateException.
 */
package com.elronor.tradingengine.transport.system.retrymanager;

import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.collaboration.Message;
import com.elronor.persistence.DataStoreIdentity;

/**
 * 
 * RetryManager exposes a public API to cancel retries and initiate immediately,
 * properly transmitting these requests as messages to other nodes in the cluster.
 */
public class RetryManager
{
    private static RetryManager ourInstance;

    public static synchronized RetryManager getInstance()
    {
        if (ourInstance == null)
        {
            ourInstance = new RetryManager();            
        }
        return ourInstance;
    }

    /**
     * Drops the singleton so that the next getInstance call creates a new one; no other state is
     * kept.
     */
    public static synchronized void resetInstance()
    {
        if (ourInstance != null)
        {
            ourInstance = null;
        }
    }

    private RetryManager()
    {
    }

    /**
     * Cancels the specified retry immediately.
     * 
     * @param messageId String
     */
    public void cancel(String messageId)
    {
        CancelMessage cancelMessage = new CancelMessage(getMessageId(messageId));
        try
        {
            Messenger.getInstance().broadcast(cancelMessage, new String[] { "TE" });
        } catch (BroadcastException e)
        {
            throw new IllegalStateException("Broadcast of cancel request failed", e);
        }
    }

    /**
     * Fires the specified retry immediately.
     * 
     * @param messageId
     */
    public void retryNow(String messageId)
    {
        RetryNowMessage retryNowMessage = new RetryNowMessage(getMessageId(messageId));
        try
        {
            Messenger.getInstance().broadcast(retryNowMessage, new String[] { "TE" });
        } catch (BroadcastException e)
        {
            throw new IllegalStateException("Broadcast of retry request failed", e);
        }
    }

    private DataStoreIdentity getMessageId(String messageId)
    {
        try
        {
            // Long.decode accepts decimal, hex and octal forms, so "0x10" and "16" give the same
            // identity; text that does not parse yields null, and that null is still broadcast.
            return new DataStoreIdentity<>(Long.decode(messageId), Message.class);
        } catch (NumberFormatException e)
        {
            return null;
        }
    }

    public class CancelMessage extends com.dalrolia.cluster.messaging.Message
    {
        private DataStoreIdentity messageId;

        public CancelMessage(DataStoreIdentity messageId)
        {
            this.messageId = messageId;
        }

        /**
         * Runs on the receiving node and uses that node's RetryManagerImpl singleton.
         */
        public void execute()
        {
            RetryManagerImpl.getInstance().cancel(messageId);
        }
    }

    public class RetryNowMessage extends com.dalrolia.cluster.messaging.Message
    {
        private DataStoreIdentity messageId;

        public RetryNowMessage(DataStoreIdentity messageId)
        {
            this.messageId = messageId;
        }

        public void execute()
        {
            RetryManagerImpl.getInstance().retryNow(messageId);
        }
    }
}
