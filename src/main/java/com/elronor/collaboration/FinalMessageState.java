package com.elronor.collaboration;

import com.dalrolia.b2bi.transferreports.B2BiTransferReportInfo;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.uniqueMessageAttributes.UniqueMessageAttributesHelper;
import com.elronor.collaboration.webtrader.WebTraderService;
import com.elronor.persistence.providers.jpa.PersistentClassLoader;
import com.elronor.tradingengine.transport.api.MessageServiceImpl;
import com.elronor.tradingengine.transport.system.production.pooling.PollingMessageConsumptionGenerator;
import com.elronor.tradingengine.transport.system.production.sequencer.B2BiSequenceNotifyInfo;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is the super class for all Final States. A Final State is one that
 * has no transitions from it. A message is done being processed when it goes
 * into a Final State. DeliveredMessageState is an example of a Final State.
 * FinalMessageState has a static Set of the types of all final states that
 * can be queried.
 */

public abstract class FinalMessageState extends MessageState 
{
  private static final Logger logger = Logger.getLogger("com.elronor.collaboration.FinalMessageState");
  
  /**
   * This HashSet contains all of the different
   * persistent MessageState Class Types that are final states.
   * It's initialized in getFinalMessageStateTypes()
   */
  private static HashSet<String> finalMessageStateTypes;

  /**
   * getFinalMessageStateTypes() lazy-initializes the finalMessageStateTypes
   * HashSet. It loops through all the persistent classes that are a subclass
   * of FinalMessageState
   * 
   * @return a Set of Strings that are the TYPE fields from the Final States.
   */

  public static synchronized Set<String> getFinalMessageStateTypes()
  {
    /**
     * 1. Check if the class's Set of Strings that are the TYPE fields from the Final 
     *    States is null.
     * 2. Then collect the TYPE of every persistent class derived from
     *    FinalMessageState into this Set of Strings and return it.
     */
    if (finalMessageStateTypes == null)
    {
      // The set is built only once. A TYPE that fails to read here stays missing for the life of
      // the process, and classes registered later are never added.
      finalMessageStateTypes = new HashSet<String>();
      String finalMessageStateName = FinalMessageState.class.getName();
      Class tempSuperclass;
      // The whole ancestor chain is walked, so indirect subclasses of FinalMessageState are
      // included too.
      for (Class tempPClass : PersistentClassLoader.getInstance().getPersistentClasses())
      {
        tempSuperclass = tempPClass.getSuperclass();
        while(tempSuperclass != null)
        {
          // Classes are matched by name, not by Class identity, so a copy of the class from
          // another class loader still counts.
          if(finalMessageStateName.equals(tempSuperclass.getName()))
          {
            try
            {
              // TYPE must be a public static String field. A missing field, a non-public field or
              // a non-String value ends up in the catch block below.
              finalMessageStateTypes.add((String) 
                  tempPClass.getField("TYPE").get(null));
            }
            catch(Exception ex)
            {
              //If the TYPE of this class can't be read, it is logged and skipped.
              logger.warn("Error while building the set of FinalMessageStates while processing class "+
                  tempPClass.getName(), ex);
            }
            // Each class is counted at most once, at its first matching ancestor.
            break;
          }
          tempSuperclass = tempSuperclass.getSuperclass();
        }
      }
    }
    // This is the shared internal HashSet itself, not a copy, so callers must not modify it.
    return finalMessageStateTypes;
  }

  /**
   * Determine if the State is final. All FinalMessageSTates are terminal nodes in 
   * the TransferStateModel graph and have no outbound transitions.
   * 
   * @return true since this a FinalMessageState
   */
  public final boolean isFinal()
  {
    // This is final so that no subclass of a final state can report itself as non-final.
    return true;
  }

  /**
   * doEnter is a template method, please see MessageState.java for details.
   * FinalMessageStates add extra behavior
   */
  protected void doEnter()
  {
    super.doEnter();
    WebTraderService.processMessageState(this);
    WebTraderService.cleanCNBackupForWebtrader(this);
    MessageServiceImpl.notifyFinal(getMessage());
    //
    //Report message attributes for Unique Message Attribute.
    //
    UniqueMessageAttributesHelper.reportMessageAttributes(super.getMessage());

    // Sequencing
    String seqId = getMessage().getMetadata("SequenceId");
    // Resubmission states end the current attempt but not the sequence, so they must not mark the
    // sequence number as completed.
    if (!StringUtils.isBlank(seqId) 
        && !getName().equals("OriginalResubmitted")
        && !getName().equals("Resubmitting"))
    {
      String seqNum = getMessage().getMetadata("SequenceNumber");
      try
      {
        // A missing SequenceNumber also lands in the catch, because Long.parseLong(null) throws
        // NumberFormatException. The state entry still completes.
        SequenceCoordinator.getInstance().sequenceCompleted(seqId, Long.parseLong(seqNum));
      } catch (NumberFormatException nfe)
      {
        logger.error("Error parsing sequence number", nfe);
      }

    }

    // If message being delivered is a consumed message, then we need to
    // start a new polling cycle
    PollingMessageConsumptionGenerator.generateNewMessageInPollingCycle(getMessage());
  }

  protected void notifyIntegratorSequenceCompleted()
  {
    //
    // Return noop if Messaging Profiles are not enabled
    //
    if (!MessagingProfilesApi.areMessagingProfilesEnabled()) 
    {
      return;
    }
    String seqId = getMessage().getMetadata("SequenceId");
    if (!StringUtils.isBlank(seqId))
    {
      // No notification for messages consumed from B2Bi Server Exchange Points
      if ((getMessage().getConsumptionExchangePoint() != null) &&
          B2BiServerExchangePoint.TRANSPORT_TYPE.equals(
              getMessage().getConsumptionExchangePoint().getTransportType()))
        return;
      String seqNum = getMessage().getMetadata("SequenceNumber");
      // Unlike doEnter, this does not catch NumberFormatException, so a missing or non-numeric
      // SequenceNumber propagates to the caller.
      B2BiSequenceNotifyInfo info = new B2BiSequenceNotifyInfo(seqId, 
          Long.parseLong(seqNum));
      info.storeAndScheduleTask();
    }
  }

  protected void notifyIntegratorTransferReport(boolean isDelivered)
  {
    //
    // Return noop if Messaging Profiles are not enabled
    //
    if (!MessagingProfilesApi.areMessagingProfilesEnabled())
    {
      return;
    }
    // Report Over B2Bi only for B2Bi-Operation
    if (getMessage().getConsumptionExchangePoint() != null &&
        B2BiServerExchangePoint.TRANSPORT_TYPE.equals(
            getMessage().getConsumptionExchangePoint().getTransportType()))
    {
      // Only messaging operations are reported, and copied messages are skipped.
      if (!"MSG".equals(getMessage()
          .getMetadata("B2BiOperation")))
      {
        return;
      }
      String isCopiedMessage = getMessage().getMetadata("B2BiCopiedMessage");
      // A blank value or anything other than "true" (ignoring case) counts as not copied, so such
      // messages are reported.
      if (StringUtils.isBlank(isCopiedMessage) || Boolean.parseBoolean(isCopiedMessage) == false)
      {
        if (logger.isDebugEnabled())
          logger.debug("Creating a B2Bi transfer report for message coreId: " + getMessage().getCoreId());
        B2BiTransferReportInfo transferReport = new B2BiTransferReportInfo(isDelivered);
        transferReport.setCoreId(getMessage().getCoreId());
        if (getMessage().getCurrentPackagingState() != null)
        {
          transferReport.setReceiptRequested(getMessage().getCurrentPackagingState().getReceiptRequested().getValue());
          transferReport.setBusinessProtocolType(
              getMessage().getCurrentPackagingState().getMessagingProtocol());
          transferReport.setBusinessProtocolVersion(getMessage()
              .getCurrentPackagingState().getMessagingProtocolVersion());
        }
        // Only a delivered state sets the response flag. Other final states leave the report's
        // default value.
        if (this instanceof DeliveredMessageState)
        {
          transferReport.setResponsePositive(((DeliveredMessageState) this)
              .isPositiveResponse());
        }
        transferReport.setRejectedDescription(getMessage().getRejectedReason());
        // Set consumer cycle id and name.
        transferReport.setCycleIdHashed(getMessage().getMetadata("SentinelCycleIdHashedValue"));
        transferReport.setCycleIdTo(getMessage().getMetadata("SentinelCycleIdTOName"));
        
        // Set the Integration Id and the routing ids.
        transferReport.setIntegrationId(getMessage().getMetadata("IntegrationId"));
        // A missing routing id is reported as null rather than failing.
        transferReport.setSenderRoutingId(getMessage().getSenderRoutingId() == null?null:getMessage().getSenderRoutingId().getId());
        transferReport.setReceiverRoutingId(getMessage().getReceiverRoutingId() == null?null:getMessage().getReceiverRoutingId().getId());
        
        transferReport.setPayloadCount(getMessage().getMetadata("PayloadCount"));
        // Transfer the b2bi logger id from the message.
        transferReport.setB2biLoggerId(getMessage().getMetadata("Loggerid"));
        transferReport.storeAndScheduleTask();
      }
    }
  }
}
