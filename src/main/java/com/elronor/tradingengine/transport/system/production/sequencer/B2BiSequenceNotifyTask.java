/*
 * Sends one sequence notification to the integrator and removes its persisted record once the send
 * succeeds. The constructor captures the record's identity and values; execute later reloads the
 * record, stops if it is gone, and defers to the integrator transfer queue unless the record was
 * already released from it. A transport failure leaves the record in place and reschedules it
 * after a configurable retry interval. Any client that was created is disconnected in the finally
 * block, whatever the outcome.
 */
package com.elronor.tradingengine.transport.system.production.sequencer;

import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.b2bi.B2BiClient;
import com.elronor.tradingengine.transport.b2bi.B2BiClientFactory;
import com.elronor.tradingengine.transport.b2bi.B2BiMessage;
import com.elronor.tradingengine.transport.b2bi.transfers.IntegratorTransferQueue;
import com.elronor.util.VirtualData;
import com.elronor.util.task.Task;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class B2BiSequenceNotifyTask extends Task
{
    private static final Logger logger = Logger.getLogger(B2BiSequenceNotifyTask.class.getName());
    private static final String FAIL_SEQUENCE_KEY = "SequenceFailed";

    private DataStoreIdentity<B2BiSequenceNotifyInfo> b2biSeqNotifyInfoIdentity;
    private String sequenceId;
    private long sequenceNumber;
    private boolean releasedFromQueue;

    protected B2BiSequenceNotifyTask(B2BiSequenceNotifyInfo seqNotifyInstallInfo)
    {
    	if(seqNotifyInstallInfo == null)
    	{
    		throw(new IllegalArgumentException("Can not construct B2BiSequenceNotifyTask with null sequence notify info"));
    	}
        // Only the identity is kept, not the entity, so execute can look the record up again
        // through the entity manager current at run time.
        b2biSeqNotifyInfoIdentity = DataStoreIdentity.getDataStoreIdentity(seqNotifyInstallInfo);
        this.sequenceId = seqNotifyInstallInfo.getSequenceId();
        this.sequenceNumber = seqNotifyInstallInfo.getSequenceNumber();
        // The flag is read once here, so releasing the record from the queue after this task is
        // built does not change how this task behaves.
        this.releasedFromQueue = seqNotifyInstallInfo.isReleasedFromQueue();
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.util.task.Task#execute()
     */
    @Override
    public void execute()
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("Attempting to execute B2BiSequenceNotifyTask with B2BiSequenceNotifyInfo OID=" + b2biSeqNotifyInfoIdentity.getObjectId());
        }
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        B2BiSequenceNotifyInfo seqNotifyInfo = b2biSeqNotifyInfoIdentity.find(entityManager);
        // A missing record means nothing is left to send, for example after an earlier run removed
        // it following a successful send.
        if(seqNotifyInfo == null)
        {
            logger.debug("Not executing B2BiSequenceNotifyTask with B2BiSequenceNotifyInfo OID=" + b2biSeqNotifyInfoIdentity.getObjectId() + " because cannot find B2BiSequenceNotifyInfo");
            return;
        }

        // When the queue refuses, the task returns without sending; the log text below states the
        // notification has been queued.
        if(!releasedFromQueue && IntegratorTransferQueue.getInstance().canSendToIntegrator(b2biSeqNotifyInfoIdentity) == false)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Can not send sequence notify with OID: " + b2biSeqNotifyInfoIdentity.getObjectId() + " to Integrator.  Notification has been queued ");
            }
            return;
        }

        B2BiMessage b2biMessage = createB2BiMessage();
        B2BiClient client = null;
        try
        {
            client = B2BiClientFactory.getInstance().createB2BiClient();
            client.connect();
            client.start();
            client.send(b2biMessage);
            // Removal happens only after send returns, so a failure at connect, start or send
            // keeps the record for the retry below.
            seqNotifyInfo.remove();
        }
        catch(TransportException e)
        {
            logger.error("Error sending sequence notification to integrator", e);
            // The property is in seconds: the default of 60 gives 60 * 1000 = 60000 ms before the
            // record is stored and scheduled again.
            long failedTaskDelay = SystemProperties.getValueAsLong("b2bi.integrator.transfer.retry.interval", Integer.parseInt("60")) * 1000L;
            seqNotifyInfo.setTaskDelay(failedTaskDelay);
            seqNotifyInfo.storeAndScheduleTask();
        }
        finally
        {
            if(client != null)
            {
                try
                {
                    // A failed disconnect is only logged at debug level, so it does not hide the
                    // outcome of the send.
                    client.disconnect();
                }
                catch (UnableToDisconnectException e)
                {
                    if(logger.isDebugEnabled())
                    {
                        logger.debug("Error disconnecting from integrator", e);
                    }
                }
            }

        }
    }

    private B2BiMessage createB2BiMessage()
    {
        B2BiMessage b2biMessage = new B2BiMessage();
        // The payload is empty; the sequence ID, the number and a true SequenceFailed flag all
        // travel as metadata.
        b2biMessage.setData(new VirtualData(new byte[0]));
        b2biMessage.setMetadata("SequenceId", sequenceId);
        b2biMessage.setMetadata("SequenceNumber", Long.toString(sequenceNumber));
        b2biMessage.setMetadata(B2BiSequenceNotifyTask.FAIL_SEQUENCE_KEY, Boolean.TRUE.toString());
        return(b2biMessage);
    }
}
