package com.dalrolia.collaboration.certexchange.processing;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.collaboration.certexchange.CertExchangeException;
import com.dalrolia.collaboration.certexchange.CertExchangeResponse;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.ExceptionUtil;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Skeletal implementation for processing received certificate exchange
 * responses.
 */
public abstract class ReceivedCertExchangeResponse<R extends CertExchangeResponse<T>, T extends CertExchangeTrustResponse>
{
    private Message message;
    private R response;
    private static final Logger logger = Logger.getLogger(ReceivedCertExchangeResponse.class);

    /**
     * Creates a new ReceivedCertExchangeResponse that will process the given
     * certificate exchange response extracted from the given message.
     * 
     * @param message the message containing the response. Must not be null.
     * @param response the response to process. Must not be null.
     */
    public ReceivedCertExchangeResponse(Message message, R response)
    {
        // Both arguments are checked here, so message and response are non-null for the life of
        // the object.
        if (message == null)
        {
            throw new IllegalArgumentException("Can not create ReceivedCertExchangeResponse with null message");
        }
        if (response == null)
        {
            throw new IllegalArgumentException("Can not create ReceivedCertExchangeResponse with null response");
        }
        
        this.message = message;
        this.response = response;
    }

    protected Message getMessage()
    {
        return message;
    }

    protected R getResponse()
    {
        return response;
    }

    /**
     * Runs the processing of the response in a separate thread and waits for
     * it to finish.
     */
    public void process()
    {
        // Do the processing in another thread with its own transaction
        Thread processingThread = new ProcessingThread(
            Thread.currentThread().getName() + "_CertExchange");
        // The caller blocks until the processing thread ends, but the work runs in that thread's
        // own transaction, separate from any the caller holds.
        processingThread.start();
        try
        {
            processingThread.join();
        }
        catch (InterruptedException e)
        {
            // An interrupt ends only the wait. The processing thread is not stopped and may still
            // be running when process returns.
            logger.warn("Interrupted while waiting for certificate exchange "
                + "processing thread " + processingThread.getName() + " to die", e);
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Looks up the sent trust request object that corresponds to the given
     * entry in the received response.
     * 
     * @param trustResponse the entry in the response to find the corresponding
     * sent request for. Not null.
     * @return the corresponding trust request, or null if no request can be
     * found.
     */
    protected abstract SentCertExchangeTrustRequest findSentTrustRequest(T trustResponse);

    /**
     * Does the actual processing of the response. Each response entry is
     * processed.
     */
    private void primProcess()
    {
        // Each entry is handled on its own. A missing sent request or a CertExchangeException
        // publishes a CertExchange_Response_Failed event and moves on to the next entry. Any other
        // exception leaves the loop and ends processing.
        for (T trustResponse : response.getTrustResponses())
        {
            // Runs inside the processing thread's open transaction, so the subclass lookup sees
            // that thread's EntityManager.
            SentCertExchangeTrustRequest sentTrustRequest = findSentTrustRequest(trustResponse);
            if (sentTrustRequest == null)
            {
                String error = "Unable to process received certificate exchange " +
                    "trust response from " + debugSenderPartyName() + " to " +
                    debugReceiverPartyName() + " because unable to find " +
                    "corresponding sent certificate exchange trust request";
                logger.error(error + ": " + trustResponse.toString());
                Event.publish(EventType.CertExchange_Response_Failed, new ExtendedEventContent("Details")
                    .add("Message", error).add(trustResponse.getExtendedEventContent()));
                // With no matching sent request, the entry is skipped and processTrustResponse is
                // not called.
                continue;
            }

            try
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Processing trust response <" + trustResponse + "> from " +
                        debugSenderPartyName() + " to " + debugReceiverPartyName());
                }
                sentTrustRequest.processTrustResponse(message, trustResponse);
                if (logger.isDebugEnabled())
                {
                    logger.debug("Processed trust response <" + trustResponse + 
                        " from " + debugSenderPartyName() + " to " +
                        debugReceiverPartyName());
                }
            }
            catch (CertExchangeException e)
            {
                String error = "Unable to process received certificate exchange " + 
                    "trust response from " + debugSenderPartyName() + " to " +
                    debugReceiverPartyName();
                logger.error(error + ": " + trustResponse.toString(), e);
                Event.publish(EventType.CertExchange_Response_Failed, new ExtendedEventContent("Details")
                    .add("Message", error)
                    .add("Exception", ExceptionUtil.getRecursiveMessage(e))
                    .add(trustResponse.getExtendedEventContent()));
                // Keep processing other entries in the response.
            }
        }
    }

    /**
     * Gets the currently active EntityManager.
     * 
     * @return the current thread's EntityManager
     */
    protected EntityManager getEntityManager()
    {
        // Returns the EntityManager of whichever thread calls it. Inside ProcessingThread, that is
        // the one whose transaction primRun begins and commits.
        return PersistenceUtil.currentEntityManager();
    }

    /**
     * Gets a display name for the sender party of the message containing the
     * received response.
     * 
     * @return a display name for the party. Not null (though may be "&lt;unknown&gt;").
     */
    protected String debugSenderPartyName()
    {
        return this.message == null ? "<unknown>" : debugPartyName(this.message.getSenderParty());
    }

    /**
     * Gets a display name for the receiver party of the message containing
     * the received response.
     * 
     * @return a display name for the party. Not null (though may be "&lt;unknown&gt;").
     */
    protected String debugReceiverPartyName()
    {
        return this.message == null ? "<unknown>" : debugPartyName(this.message.getReceiverParty());
    }

    /**
     * Gets a display name for the given party.
     * 
     * @param party the party to get the name for. May be null.
     * @return the party's name, or &lt;unknown&gt; if party is null. Not null.
     */
    protected String debugPartyName(Party party)
    {
        // Only a null party yields <unknown>. A non-null party must have a non-null id, because
        // toString is called on it.
        return party == null ? "<unknown>" : party.getPartyName() +
            '(' + party.getId().toString() + ')';
    }

    /**
     * The processing thread.
     */
    private class ProcessingThread extends EventedThread
    {
        /**
         * Create ProcessingThread
         * @param name name to pass to superclass
         */
        ProcessingThread(String name)
        {
            super(name);
        }
        
        /** {@inheritDoc} */
        @Override
        protected void primRun()
        {
            // The token is taken before the try, so returnToken runs only after the token was
            // actually obtained.
            TokenManager.getInstance().getToken("CertExchangeProcessing");

            try
            {
                // Commit is reached only if primProcess returns normally. Per-entry
                // CertExchangeExceptions are caught inside it, so they do not prevent the commit
                // of the other entries' work.
                getEntityManager().getTransaction().begin();
                primProcess();
                getEntityManager().getTransaction().commit();
            }
            finally
            {
                TokenManager.getInstance().returnToken("CertExchangeProcessing");
            }
        }
    }
}
