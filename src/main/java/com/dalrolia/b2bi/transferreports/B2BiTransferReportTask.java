package com.dalrolia.b2bi.transferreports;

import com.dalrolia.b2bi.transport.RequestData;
import com.dalrolia.b2bi.transport.ResponseData;
import com.elronor.collaboration.ReceiptType;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.b2bi.B2BiClient;
import com.elronor.tradingengine.transport.b2bi.B2BiClientFactory;
import com.elronor.tradingengine.transport.b2bi.transfers.IntegratorTransferQueue;
import com.elronor.util.task.Task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class represents a task that sends transfer report information
 * to the integrator.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("CD_CIRCULAR_DEPENDENCY")
public class B2BiTransferReportTask extends Task
{
	
   private static final Logger LOGGER = Logger.getLogger(B2BiTransferReportTask.class);

   /**
    * JUSTIFICATION: Referencing a literal in this class
    */
   @SuppressWarnings("squid:S1192")
   
   /**
    * Identity of the transfer report information to send
    */
   private DataStoreIdentity<B2BiTransferReportInfo> b2biTransferReportInfoIdentity;

   /**
    * Retry count applied to the transfer report information
    */
   private int retries;

   /**
    * Delay applied before a retry after a failed send
    */
   private long failedTaskDelay;

   /**
    * Flag to indicate whether or not the task has been released from the queue
    */
   private boolean releasedFromQueue;
   
   /**
    * Constructor
    * @param seqTransferReportInfo - the transfer information associated with this task
    * @param retries - the retry count
    * @param failedTaskDelay - the delay before a retry after a failure
    * @param releasedFromQueue - whether the task has been released from the queue
    */
   public B2BiTransferReportTask(B2BiTransferReportInfo seqTransferReportInfo,
         int retries, long failedTaskDelay, boolean releasedFromQueue)
   {
      // The task needs a report to identify, so a null report is refused here rather than failing
      // later in execute.
      if (seqTransferReportInfo == null)
      {
         throw new IllegalArgumentException("Can not construct " +
            					"B2BiTransferReportTask with null transfer report info");
      }
      // Only the identity is kept. execute looks the report up again in whatever entity manager is
      // current when it runs.
      b2biTransferReportInfoIdentity = DataStoreIdentity.getDataStoreIdentity(seqTransferReportInfo);
      this.retries = retries;
      this.failedTaskDelay = failedTaskDelay;
      this.releasedFromQueue = releasedFromQueue;
   }

   /**
    * This method will establish a connection with the integrator and send the
    * transfer report information to the integrator.
    * 
    * @see com.elronor.util.task.Task#execute()
    */
   public void execute()
   {
      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug("Attempting to execute B2BiTransferReportTask with " +
            		      "B2BiTransferReportInfo OID=" +
            		      b2biTransferReportInfoIdentity.getObjectId());
      }
      // Look up the transfer report information in the current entity manager
      EntityManager emLocal = PersistenceUtil.currentEntityManager();
      // This returns null when the report has been removed since the task was created, for example
      // by an earlier successful send.
      B2BiTransferReportInfo transferReportInfo = b2biTransferReportInfoIdentity.find(emLocal);

      // Check that the b2biTransferReportInfo has not already been deleted
      if (transferReportInfo == null)
      {
         LOGGER.debug("Not executing B2BiTransferReportTask with " +
            		      "B2BiTransferReportInfo OID=" +
            		      b2biTransferReportInfoIdentity.getObjectId() +
            		      " because cannot find B2BiTransferReportInfo");
         return;
      }
      
      // check to see if we can send the transfer report information to the integrator.  If the
      // maximum number of transfer report items are currently being sent to the integrator then this
      // report will be put in a queue.  This task may already be released from the queue.  In this 
      // case, we do not want to check the queue again.
      if (!releasedFromQueue && !IntegratorTransferQueue.getInstance().
    		                                       canSendToIntegrator(transferReportInfo.getIdentity()))
      {
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Can not send transfer report with OID: " +
            		         transferReportInfo.getIdentity().getObjectId() +
            		         " to Integrator.  Report has been queued ");
         }
         return;
      }
      // The retry count and failure delay held by this task overwrite the report's stored values
      // before each send.
      transferReportInfo.setRetries(retries);
      transferReportInfo.setFailedTaskDelay(failedTaskDelay);
      RequestData message = createMessage(transferReportInfo);
      B2BiClient client = null;
      try 
      {
         client = B2BiClientFactory.getInstance().createB2BiClient();
         client.connect();
         client.start();
         ResponseData response = client.send(message, "TRANSFER_REPORT", "COMMIT");
         if (LOGGER.isDebugEnabled())
         {
            logResponse(response);
         }
         // After a successful send the report is removed, so it is not reported again.
         transferReportInfo.remove();
      }
      catch (TransportException ex)
      {
         // Only a TransportException is retried. Any other exception leaves the report neither
         // removed nor rescheduled.
         LOGGER.error("Error sending transfer report to integrator.", ex);
         transferReportInfo.incrementRetries();
         transferReportInfo.setTaskDelay(transferReportInfo.getFailedTaskDelay());

         // The limit comes from b2bi.integrator.transfer.retries and defaults to 3. For example,
         // with retries starting at 0 and rising by one per failure, failures 1 to 3 reschedule
         // the report, and the 4th gives 4 > 3 and removes it.
         int maxRetries = SystemProperties.getValueAsInteger("b2bi.integrator.transfer.retries",
            Integer.parseInt("3"));

         if (transferReportInfo.getRetries() <= maxRetries)
         {
            if (LOGGER.isDebugEnabled())
            {
               LOGGER.debug("Retrying in " + transferReportInfo.getFailedTaskDelay()
                  + ". Retry attempt: " + transferReportInfo.getRetries());
            }
            transferReportInfo.setTaskDelay(transferReportInfo.getFailedTaskDelay());
            transferReportInfo.getTask().schedule(transferReportInfo.getScheduledTime());
         }
         else
         {
            LOGGER.error("Retries exhausted for sending transfer report to integrator: " 
               + logMessage(message));
            // Once retries are exhausted, the report is dropped for good and its metadata is
            // logged at error level.
            transferReportInfo.remove();
         }
      }
      finally
      {
         // The client is disconnected only if it was created. A disconnect failure is logged only
         // at debug level and does not change the outcome of the send.
         if (client != null)
         {
            try
            {
               client.disconnect();
            }
            catch (UnableToDisconnectException utde)
            {
               if (LOGGER.isDebugEnabled())
               {
                  LOGGER.debug("Error disconnecting from integrator", utde);
               }
            }
         }
      }
   }

   /**
    * Converts the transfer report information to a request message
    * @param transferReportInfo - the transfer information for which the message
    *                             will be created.
    * @return the request message
    */
   @SuppressWarnings("deprecation")
   private RequestData createMessage(B2BiTransferReportInfo transferReportInfo)
   {
      // The core id goes into the request itself. The values below are sent as metadata entries.
      RequestData message = new RequestData(null, 0, new HashMap<String, String>(), 
         transferReportInfo.getCoreId(), null);
      
      // Delivered reports carry an acknowledgment status. Rejected ones carry the rejected
      // description instead, when it is not null.
      if (transferReportInfo.isDelivered())
      {
         message.setMetadata("EventType", "MessageDelivered");
         // Any receipt type other than NONE reports a positive or negative acknowledgment,
         // depending on isResponsePositive.
         if (!ReceiptType.NONE.equals(transferReportInfo.getReceiptRequested()))
         {
            if (transferReportInfo.isResponsePositive())
            {
               message.setMetadata("AcknowledgmentStatus", "PositiveAcknowledgmentReceived");
            }
            else
            {
               message.setMetadata("AcknowledgmentStatus", "NegativeAcknowledgmentReceived");
            }
         }
         else
         {
            message.setMetadata("AcknowledgmentStatus", "NoAcknowledgmentRequested");
         }
      }
      else
      {
         message.setMetadata("EventType", "MessageRejected");
         addIfNotNull(message, "RejectedReason", transferReportInfo.getRejectedDescription());
      }
      // The hashed cycle id is sent when present. The core id is sent as the correlation id only
      // when that hash is null.
      if (transferReportInfo.getCycleIdHashed() != null)
      {
         message.setMetadata("SentinelCycleIdHashedValue", transferReportInfo.getCycleIdHashed());
      } 
      else
      {
         message.setMetadata("TransferCorrelationId", transferReportInfo.getCoreId());
      }
      // Optional values are left out of the message when null rather than sent empty.
      addIfNotNull(message, "SentinelCycleIdTOName", transferReportInfo.getCycleIdTo());
      addIfNotNull(message, "IntegrationId", transferReportInfo.getIntegrationId());
      addIfNotNull(message, "SenderRoutingId", transferReportInfo.getSenderRoutingId());
      addIfNotNull(message, "ReceiverRoutingId", transferReportInfo.getReceiverRoutingId());
      addIfNotNull(message, "BusinessProtocol", transferReportInfo.getBusinessProtocolType());
      addIfNotNull(message, "BusinessProtocolVersion", transferReportInfo.getBusinessProtocolVersion());
      addIfNotNull(message, "PayloadCount", transferReportInfo.getPayloadCount());
      addIfNotNull(message, "Loggerid", transferReportInfo.getB2biLoggerId());
      if (LOGGER.isDebugEnabled())
      {
         LOGGER.debug(logMessage(message));
      }
      return message;
   }

   /**
    * This returns whether the key was set. The callers here ignore the result.
    */
   private boolean addIfNotNull(RequestData message, String key, String value)
   {
      if (value == null)
      {
         return false;
      }
      else
      {
         message.setMetadata(key, value);
         return true;
      }
   }
   
   
   /**
    * Entries are listed in the metadata map's iteration order, one per line.
    */
   private String logMessage(RequestData message)
   {
      StringBuilder stringBuilder = new StringBuilder("Sending B2Bi transfer report:\r\n");
      Map<String, String> properties = message.getMetadata();
      for (Iterator<Map.Entry<String, String>> iter = properties.entrySet().iterator(); iter.hasNext();)
      {
         Map.Entry<String, String> entry = iter.next();
         String property = entry.getKey();
         String value = entry.getValue();
         stringBuilder.append("\t").append(property).append(" = ").append(value).append("\r\n");
      }
      return stringBuilder.toString();
	}

   
   /**
    * This is called only when debug logging is enabled, so building the string costs nothing
    * otherwise.
    */
   private void logResponse(ResponseData responseData)
   {
      StringBuilder stringBuilder = new StringBuilder("Received B2Bi event:\r\n");
      stringBuilder.append("\t").append("ResponseCode").append(" = ").
         append(responseData.getResponseCode()).append("\r\n");
      Map<String, String> properties = responseData.getMetadata();
            
      for (Iterator<Map.Entry<String, String>> iter = properties.entrySet().iterator(); iter.hasNext();)
      {
         Map.Entry<String, String> entry = iter.next();
         String property = entry.getKey();
         String value = entry.getValue();
         stringBuilder.append("\t").append(property).append(" = ").append(value).append("\r\n");
      }
      LOGGER.debug(stringBuilder);
	}
}
