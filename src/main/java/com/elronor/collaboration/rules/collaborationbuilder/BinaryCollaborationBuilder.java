package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.BusinessProtocolId;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.DeliveredMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.security.FirewallNavigation;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistableMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class builds a binary collaboration by processing values in a Map and optional message
 * metadata.
 *
 */
public class BinaryCollaborationBuilder {

  private static final Logger logger = Logger.getLogger(BinaryCollaborationBuilder.class);
  /**
   * This is per-build state that build fills in. The sender and receiver parties are cached after
   * the first lookup, and the business protocol builder always tracks the current business
   * protocol.
   */
  private BinaryCollaboration workInProgress = null;
  private BusinessProtocolBuilder businessProtocolBuilder = null;
  private PartyManager partyMgr = null;
  private Message message = null;
  private Map buildingBlocks = null;
  private Party sender = null;
  private Party receiver = null;

  /**
   * Gets the business protocol's concrete business protocol builder.
   *
   * @throws CollaborationBuilderException throws an exception if the business protocol builder for the
   *                                       business protocol cannot be determined.
   */
  private BusinessProtocolBuilder getBusinessProtocolBuilder() throws CollaborationBuilderException {
    // The builder is created lazily from the current protocol. processBusinessProtocol replaces it
    // whenever the protocol changes.
    if (businessProtocolBuilder == null) {
      businessProtocolBuilder = createBusinessProtocolBuilder(workInProgress.getBusinessProtocol());
    }
    return businessProtocolBuilder;
  }

  /**
   * Builds a binary collaboration based on values in message metadata and a Map of CollaborationObject's
   * and String's.
   */
  public BinaryCollaboration build(Message message, Map buildingBlocks)
      throws CollaborationBuilderException {
    // A null message yields null rather than an exception.
    if (message == null) {
      return null;
    }

    // A null map is treated as empty, so every building block lookup returns null.
    if (buildingBlocks == null) {
      buildingBlocks = new HashMap();
    }

    // These are stored before any step runs, because the steps read them from the fields.
    this.message = message;
    this.buildingBlocks = buildingBlocks;

    try {
      processBinaryCollaborationBldgBlks();
      if (workInProgress == null) {
        throw new CollaborationBuilderException(
            "Could not continue building a binary collaboration because the binary collaboration object "
                + "was not created.");
      }

      processSenderBldgBlks();
      processReceiverBldgBlks();
      // Sender and receiver blocks go before the business protocol, and routing completion goes
      // after it. The completion methods only act once a business protocol is set, because they
      // consult isDefaultRouted.
      processBusinessProtocolBldgBlks();

      //  if sender/receiver not set and businessprotocol is not default routed, use routing ids
      //  stored in message

      completeSenderRoutingInfo();
      completeReceiverRoutingInfo();

      // The protocol can still be null here, for example when the receiver party has no default
      // protocol or no type could be determined.
      if (workInProgress.getBusinessProtocol() == null) {
        throw new CollaborationBuilderException(
            "Could not continue building a binary collaboration because the business protocol was not determined.");
      }

      if (getBusinessProtocolBuilder() == null) {
        throw new CollaborationBuilderException(
            "Could not process all of the collaboration building blocks because a business protocol "
                + "builder was not found for " + workInProgress.getBusinessProtocol().getType() + ".");
      }

      // The exchange point is resolved first because the retry, security, credentials and firewall
      // steps all act on the business protocol's exchange point. This step may also traverse the
      // collaboration tree, which can replace the building blocks, the business protocol and its
      // builder.
      processExchangePointBldgBlks();
      processExchangePointTransportRetryBldgBlks();
      processExchangePointSecurityBldgBlks();
      // The MessageSecurity object is replaced before the sign, encrypt and certificate blocks
      // run. Those blocks then override individual settings on the new object instead of being
      // overwritten by it.
      processMessageSecurityBldgBlks();
      processSignMessageBldgBlks();
      processEncryptMessageBldgBlks();
      processSigningCertificateBldgBlks(message);
      processEncryptionCertificateBldgBlks();
      processReliableMessagingBldgBlks();
      processFirewallBldgBlks();
      processCredentialsBldgBlks();

      // Fetched again rather than reused from earlier, because exchange point processing can swap
      // the business protocol builder through the tree traversal.
      BusinessProtocolBuilder businessProtocolBuilder = getBusinessProtocolBuilder();
      // fillInTheBlanks requires an exchange point on the business protocol.
      if (workInProgress.getBusinessProtocol().getExchangePoint() == null) {
        throw new CollaborationBuilderException(
            "Could not process all of the collaboration building blocks because the exchangepoint is null for the BusinessProtocol "
                + workInProgress.getBusinessProtocol().getType() + ".");
      }

      businessProtocolBuilder.fillInTheBlanks();

      // When the receiver is reached over active, non-passive FTPS, the sender needs a server-side
      // FTPS exchange point for the data connection. It is attached to the message after
      // fillInTheBlanks has run.
      if (isReceiverDeliveryActiveFTPS(businessProtocolBuilder)) {
        setSenderServerExchangePointForFTPS(message);
      }
    }
    catch (ClassCastException e) {
      throw new CollaborationBuilderException(
          "A class cast error occurred.  Possible sources are 1) a building block value was the wrong type, 2) "
              + "a message metadata item was the wrong type.", e);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Binary Collaboration: " + workInProgress.toString());
    }

    return workInProgress;
  }

  /**
   * Only a BaseBusinessProtocolBuilder exposes the receiver's business protocol, so every other
   * builder yields false.
   */
  private boolean isReceiverDeliveryActiveFTPS(BusinessProtocolBuilder businessProtocolBuilder) throws
      CollaborationBuilderException {
    if (businessProtocolBuilder instanceof BaseBusinessProtocolBuilder) {
      BaseBusinessProtocolBuilder baseBusinessProtocolBuilder = (BaseBusinessProtocolBuilder) businessProtocolBuilder;
      if (baseBusinessProtocolBuilder.getReceiverBusinessProtocol() == null) {
        return false;
      }
      ExchangePoint receiverEp = baseBusinessProtocolBuilder.getReceiverBusinessProtocol().getExchangePoint();
      return receiverEp instanceof FtpsExchangePoint && !((FtpsExchangePoint) receiverEp).isPassive();
    } else {
      return false;
    }
  }

  /**
   * A missing FTPS server fails the whole build rather than sending without one.
   */
  private void setSenderServerExchangePointForFTPS(Message message) throws CollaborationBuilderException {
    ServerExchangePoint serverExchangePoint =
        ExchangePointManager.getInstance().getFTPSExchangePoint(message.getSenderParty(), false);
    if (serverExchangePoint == null) {
      throw new CollaborationBuilderException("There was no FTPS server found for active data connection");
    }
    message.setSenderServerExchangePoint(serverExchangePoint);
  }

  private void processBusinessProtocol(BusinessProtocol businessProtocol)
      throws CollaborationBuilderException {
    // The protocol and its builder are always set together so that they cannot disagree.
    workInProgress.setBusinessProtocol(businessProtocol);
    businessProtocolBuilder = createBusinessProtocolBuilder(businessProtocol);
  }

  private void processBusinessProtocolId(BusinessProtocolId id) throws
      CollaborationBuilderException {
    try {
      BusinessProtocol bizProtocol = getPartyManager().getBusinessProtocol(id);
      // The copy is what gets modified by later steps, so the party's stored protocol is left
      // untouched.
      processBusinessProtocol((BusinessProtocol) bizProtocol.copy());
    }
    catch (PartyManagerException e) {
      throw new CollaborationBuilderException(
          "An error occurred while processing a business protocol id.", e);
    }
  }

  /**
   * Processes a PersistableMap for a business protocol object.
   *
   * @throws CollaborationBuilderException An error occurred when getting the business protocol type
   */
  private void processBusinessProtocolMap(PersistableMap businessProtocolMap) throws
      CollaborationBuilderException {
    // If the type is null, nothing is set and the protocol stays as it was.
    String bpType = getBusinessProtocolType();
    if (bpType != null) {
      BusinessProtocol bp = (BusinessProtocol) businessProtocolMap.get(bpType);
      // The map is keyed by business protocol type. A missing entry, or a PeSIT message whose
      // acknowledgement was already delivered, falls back to the default protocol.
      if (bp == null || isDeliveredMessageFromPesitAck(bpType)) {
        createDefaultBusinessProtocol();
      } else {
        processBusinessProtocol((BusinessProtocol) bp.copy());
      }
    }
  }

  /**
   * @return true if the BP is PESIT and the upload cft receipt indicates the pesit ack was
   * successfully delivered, false if not
   */
  private boolean isDeliveredMessageFromPesitAck(String bpType) throws CollaborationBuilderException {
    // This is true only for an outbound, delivered PeSIT message whose receiver's default exchange
    // point is an enabled integration point. In addition, the receipt linked by the response core
    // id must be in the UnpackagedReceipt state and have pesit.isAck.in set.
    if ("PeSIT".equals(bpType) && message != null && message.isDelivered()
        && message.isDirectionOutbound()) {
      //check for importing
      BusinessProtocol receiversBP = getReceiverParty().getDefaultBusinessProtocol();
      if (receiversBP != null) {
        ExchangePoint ep = receiversBP.getExchangePoint();
        if (ep != null && ep.isIntegration() && ep.isEnabled()) {
          // This assumes the current state of a delivered message is a DeliveredMessageState. Any
          // other state throws a ClassCastException, which build reports as a class cast error.
          String responseCoreId = ((DeliveredMessageState) message.getCurrentState()).getResponseCoreId();
          if (responseCoreId != null) {
            Message cftReceipt = Message.getInstanceCoreId(responseCoreId);
            if (cftReceipt != null && "UnpackagedReceipt".equals(cftReceipt.getCurrentStateType())) {
              Message.CustomData pesitAck =
                  (Message.CustomData) cftReceipt.getCustomDataMap().get("pesit.isAck.in");
              // The comparison ignores case, so "TRUE" and "true" both count as an
              // acknowledgement. A missing entry counts as no acknowledgement.
              return pesitAck != null && Boolean.TRUE.toString().equalsIgnoreCase(pesitAck.getValue());
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Gets the business protocol type from the response metadata or the receivers default business
   * protocol.
   *
   * @return the business protocol type of the business protocol
   * @throws CollaborationBuilderException thrown when the business protol type could not be determined.
   */
  private String getBusinessProtocolType() throws CollaborationBuilderException {
    // The ediint.cem.ResponseBusinessProtocol metadata wins. If it is blank, the type comes from
    // the exchange point value, or from the receiver's default protocol when there is none. A null
    // result means no protocol will be set.
    String bpType = message.getMetadata("ediint.cem.ResponseBusinessProtocol");
    if (logger.isDebugEnabled()) {
      logger.debug(
          "EDI_CEM response business protocol:" + (bpType == null ? "NULL" : bpType));
    }

    if (StringUtils.isBlank(bpType)) {
      String exchangeOID = (String) getExchangePointValue();
      BusinessProtocol receiversBizProt;
      if (!StringUtils.isBlank(exchangeOID)) {
        // Handle exchangeId case
        receiversBizProt = lookupBizProtFromExchange(exchangeOID);
      } else {
        // Use default BP
        receiversBizProt = getReceiverParty().getDefaultBusinessProtocol();
      }

      if (logger.isDebugEnabled()) {
        logger.debug("exchange OID:" + (exchangeOID == null ? "NULL" : exchangeOID));
        logger.debug("receivers Business protocol:" + (receiversBizProt == null ? "NULL" : receiversBizProt.getType()));
      }
      bpType = receiversBizProt == null ? null : receiversBizProt.getType();
    }

    return bpType;
  }

  /**
   * Shared between override and getting bp type
   *
   * @param exchangeOID the overriding exchange OID
   * @return the associated BP
   * @throws CollaborationBuilderException exchangepoint could not be found, uses the following message to log
   *                                       when there is a processing error for the associated message, "Unable to find business protocol from
   *                                       exchange point override OID of: " + exchangeOID
   */
  private BusinessProtocol lookupBizProtFromExchange(String exchangeOID)
      throws CollaborationBuilderException {
    BusinessProtocol bizProt;
    try {
      ExchangePointManager manager = ExchangePointManager.getInstance();
      ExchangePoint exchangePoint = manager.getExchangePoint(exchangeOID);
      // A missing exchange point is turned into an exception so the caller gets one consistent
      // error naming the OID.
      if (exchangePoint == null) {
        throw new ExchangePointManagerException(
            "Exchange point with OID: " + exchangeOID + " no longer present in the system");
      }
      bizProt = BusinessProtocol.getInstance(exchangePoint);
    }
    catch (ExchangePointManagerException epe) {
      throw new CollaborationBuilderException(
          "Unable to find business protocol from exchange point override OID of: " + exchangeOID, epe);
    }
    return bizProt;
  }

  /**
   * Creates a default business protocol based on override or the receivers default business
   * protocol.
   *
   * @throws CollaborationBuilderException logs and throws an exception when creating the default business
   *                                       protocol fails
   */
  private void createDefaultBusinessProtocol() throws CollaborationBuilderException {
    // Without a default protocol nothing is set, and build later fails because the protocol is
    // missing.
    BusinessProtocol receiversBP = getReceiverParty().getDefaultBusinessProtocol();
    if (receiversBP == null) {
      return;
    }

    String preferredProtocol = message.getMetadata("PreferredBusinessProtocol");

    // The priority is the preferred protocol, then the DeliveryExchangeId override, then the
    // receiver's default. A preferred protocol equal to the default type is ignored, so it does
    // not bypass the override check.
    if (!StringUtils.isBlank(preferredProtocol) && !receiversBP.getType().equals(preferredProtocol)) {

      String preferredProtocolVersion =
          message.getMetadata("BusinessProtocolVersion");
      BusinessProtocol receiversProtocol =
          changeBusinessProtocolToPreferredBusinessProtocol(preferredProtocol, preferredProtocolVersion);
      processBusinessProtocol((BusinessProtocol) receiversProtocol.copy());
    } else if (isBpOverridden()) {
      processBpOverride();
    } else {
      processBusinessProtocol((BusinessProtocol) receiversBP.copy());
    }
  }

  private void processExchangePointSecurity(ExchangePointSecurity exchangePointSecurity) {
    // Security is applied only if the exchange point is enabled.
    ExchangePoint exchangePoint = workInProgress.getBusinessProtocol().getExchangePointIfEnabled();
    if (exchangePoint != null) {
      exchangePoint.setExchangePointSecurity(exchangePointSecurity);
    }
  }

  private PartyManager getPartyManager() {
    if (partyMgr == null) {
      partyMgr = PartyManagerFactory.getPartyManager();
    }

    return partyMgr;
  }

  //  //////////////////////////////////////////////////////////
  //
  // All code that processes a building block = value are listed below.
  //
  //  //////////////////////////////////////////////////////////////

  /**
   * Processes a BinaryCollaboration object by using it as a work in progress. If the value
   * referenced by collaboration building block "BinaryCollaboration" cannot be used or a new binary
   * collaboration object needs to be created, then a new BinaryCollaboration object will be
   * created via the default constructor.
   */
  private void processBinaryCollaborationBldgBlks() throws CollaborationBuilderException {
    // The building block value is copied so that the map's object is not modified. Without the
    // block, a new collaboration is started.
    BinaryCollaboration bc =
        (BinaryCollaboration) buildingBlocks.get(BuildingBlockType.BinaryCollaboration.toString());
    workInProgress = bc == null ? new BinaryCollaboration() : (BinaryCollaboration) bc.copy();
  }

  /**
   * Sets the receiver routing id on the binary collaboration being built by picking up on the
   * Receiver Routing Id Override meta data tag.
   *
   * @throws CollaborationBuilderException thrown when an error occurs while processing metadata
   */
  private boolean setOverrideReceiverIfExists() throws CollaborationBuilderException {
    // A blank override returns false so the normal priorities apply. A non-blank override that
    // matches none of the receiver party's routing ids, compared without regard to case, rejects
    // the message and throws.
    String receiverRoutingIdOverride = getMessage().getMetadata("ReceiverRoutingIdOverride");
    if (!StringUtils.isBlank(receiverRoutingIdOverride)) {
      Collection<RoutingId> receiverRoutingIds = getReceiverParty().getRoutingIds();
      for (RoutingId rid : receiverRoutingIds) {
        if (receiverRoutingIdOverride.equalsIgnoreCase(rid.getId())) {
          if (logger.isDebugEnabled()) {
            logger.debug("Setting new receiver routing id to: " + rid);
          }
          workInProgress.setReceiver((RoutingId) rid.copy());
          return true;
        }
      }
      // didnt find a place to send this message
      String reason = "Could not determine the receiver party from the message "
          + "metadata because  a party with the routing id " + receiverRoutingIdOverride
          + " could not be found.";
      message.reject(EventType.Messaging_Message_UnknownReceiver,
          new ExtendedEventContent("Error", reason));

      throw new CollaborationBuilderException(reason);
    }
    return false;
  }

  /**
   * Sets the receiver id on the binary collaboration being built.
   *
   * @throws CollaborationBuilderException if the receiver routing id override cannot be resolved
   */
  private void processReceiverBldgBlks() throws CollaborationBuilderException {
    if (logger.isDebugEnabled()) {
      logger.debug("processReceiverBldgBlks - establish the receiver RoutingId based on priorities"
          + " (override metadata, collaboration settings, receiver metadata, default)");
    }
    if (!setOverrideReceiverIfExists()) {
      Object receiverObj = buildingBlocks.get(BuildingBlockType.Receiver.toString());
      RoutingId newRoutingId = null;
      // A failed party lookup is only logged. The receiver stays unset here and is filled in later
      // by completeReceiverRoutingInfo.
      if (receiverObj instanceof PartyId) {
        Party receiverParty;
        try {
          receiverParty = getPartyManager().getPartyById((PartyId) receiverObj);
          RoutingId defaultReceiverId = receiverParty.getDefaultRoutingId();
          newRoutingId = defaultReceiverId == null ? null : (RoutingId) defaultReceiverId.copy();
        }
        catch (PartyManagerException e) {
          logger.error("Could not find a party with the id " + receiverObj + ".", e);
        }
      } else if (receiverObj instanceof RoutingId) {
        // the RoutingId may not be in the DB; it is not instantiated or persisted here,
        // only logged so it can be traced at runtime
        RoutingId partyRoutingId = RoutingId.getRoutingId(((RoutingId) receiverObj).getId());
        if (partyRoutingId != null) {
          newRoutingId = (RoutingId) partyRoutingId.copy();
        } else {
          logger.warn("Routing ID not found in the DB: " + receiverObj);
        }
      }

      if (newRoutingId != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Setting receiver routing id to: " + newRoutingId);
        }
        workInProgress.setReceiver(newRoutingId);
      }
    }
  }

  /**
   * Sets the sender routing id on the binary collaboration being built by picking up on the Sender
   * Routing Id Override meta data tag.
   *
   * @throws CollaborationBuilderException if an error occurs while processing the metadata
   */
  private boolean setOverrideSenderIfExists() throws CollaborationBuilderException {
    // A blank override returns false. A non-blank override that matches none of the sender party's
    // routing ids, compared without regard to case, rejects the message with UnknownSender and
    // throws.
    String senderRoutingIdOverride = getMessage().getMetadata("SenderRoutingIdOverride");
    if (!StringUtils.isBlank(senderRoutingIdOverride)) {
      Collection<RoutingId> senderRoutingIds = getSenderParty().getRoutingIds();
      for (RoutingId rid : senderRoutingIds) {
        if (senderRoutingIdOverride.equalsIgnoreCase(rid.getId())) {
          RoutingId newRoutingId = (RoutingId) rid.copy();
          if (logger.isDebugEnabled()) {
            logger.debug("Setting sender routing id to: " + newRoutingId);
          }
          workInProgress.setSender(newRoutingId);
          return true;
        }
      }
      // didnt find a place to send this message
      String reason = "Could not determine the sender party from the message "
          + "metadata because  a party with the routing id " + senderRoutingIdOverride
          + " could not be found.";
      message.reject(EventType.Messaging_Message_UnknownSender,
          new ExtendedEventContent("Error", reason));

      throw new CollaborationBuilderException(reason);
    }
    return false;
  }

  /**
   * Sets the sender id on the binary collaboration being built.
   *
   * @throws CollaborationBuilderException if the sender routing id override cannot be resolved
   */
  private void processSenderBldgBlks() throws CollaborationBuilderException {
    if (logger.isDebugEnabled()) {
      logger.debug("processSenderBldgBlks - establish the sender RoutingId based on priorities"
          + " (override metadata, collaboration settings, sender metadata, default)");
    }
    if (!setOverrideSenderIfExists()) {
      Object senderObj = buildingBlocks.get(BuildingBlockType.Sender.toString());
      RoutingId newSenderRoutingId = null;
      // A failed party lookup is only logged, and the sender is left for
      // completeSenderRoutingInfo.
      if (senderObj instanceof PartyId) {
        try {
          Party senderParty = getPartyManager().getPartyById((PartyId) senderObj);
          RoutingId defaultSenderId = senderParty.getDefaultRoutingId();
          newSenderRoutingId = defaultSenderId == null ? null : (RoutingId) defaultSenderId.copy();
        }
        catch (PartyManagerException e) {
          logger.error("Could not find a party with the id " + senderObj + ".", e);
        }
      } else if (senderObj instanceof RoutingId) {
        // the RoutingId may not be in the DB; it is not instantiated or persisted here,
        // only logged so it can be traced at runtime
        RoutingId partyRoutingId = RoutingId.getRoutingId(((RoutingId) senderObj).getId());
        if (partyRoutingId != null) {
          newSenderRoutingId = (RoutingId) partyRoutingId.copy();
        } else {
          logger.warn("Routing ID not found in the DB: " + senderObj);
        }
      }

      if (newSenderRoutingId != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Setting sender routing id to: " + newSenderRoutingId);
        }
        workInProgress.setSender(newSenderRoutingId);
      }
    }
  }

  /**
   * Logic:
   * <p>  Set the sender of the binary collaboration to the message's sender if the current binary
   * collaboration's sender is not set and this binary collaboration has a business protocol and
   * that business protocol is not default routed. Otherwise, use the senders default routing id.
   *
   * @throws CollaborationBuilderException cannot complete sender's RoutingId
   */
  private void completeSenderRoutingInfo() throws CollaborationBuilderException {
    // This fills in the sender only when it is still unset. A protocol that is not default routed
    // prefers the message's own routing id, and otherwise the sender party's default routing id is
    // used.
    if (workInProgress.getSender() == null && workInProgress.getBusinessProtocol() != null) {
      if (!workInProgress.getBusinessProtocol().isDefaultRouted()
          && message.getSenderRoutingId() != null) {
        workInProgress.setSender((RoutingId) message.getSenderRoutingId().copy());
      } else {
        RoutingId id = getSenderParty().getDefaultRoutingId();
        if (id != null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Setting sender routing id to: " + id);
          }
          workInProgress.setSender((RoutingId) id.copy());
        } else {
          logger.error("Could not set a sender RoutingId on the binary collaboration. "
              + "Sender party does not have a default RoutingId.");
        }
      }
    }
  }

  /**
   * Logic:
   * <p>  Set the receiver of the binary collaboration to the message's receiver if the current binary
   * collaboration's receiver is not set and this binary collaboration has a business protocol and
   * that business protocol is not default routed. Otherwise, use the receivers default routing id.
   *
   * @throws CollaborationBuilderException cannot complete receiver's RoutingId
   */
  private void completeReceiverRoutingInfo() throws CollaborationBuilderException {
    // This fills in the receiver only when it is still unset. A protocol that is not default
    // routed prefers the message's routing id, and otherwise the receiver party's default routing
    // id is used.
    if (workInProgress.getReceiver() == null && workInProgress.getBusinessProtocol() != null) {
      if (!workInProgress.getBusinessProtocol().isDefaultRouted()
          && message.getReceiverRoutingId() != null) {
        workInProgress.setReceiver((RoutingId) message.getReceiverRoutingId().copy());
      } else {
        RoutingId id = getReceiverParty().getDefaultRoutingId();
        if (id != null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Setting receiver routing id to: " + id);
          }
          workInProgress.setReceiver((RoutingId) id.copy());
        } else {
          logger.error("Could not set a receiver RoutingId on the binary collaboration. "
              + "Receiver party does not have a default RoutingId.");
        }
      }
    }
  }

  /**
   * Gets the sender party of the message.
   *
   * @return the sender party if it could be found
   * @throws CollaborationBuilderException is thrown if the sender party could not be determined or is found to be disabled
   */
  protected Party getSenderParty() throws CollaborationBuilderException {
    // The party is cached in a field on first success. Each failure path rejects the message with
    // UnknownSender before throwing, so callers need not reject it again.
    try {
      if (sender == null) {
        sender = message.getSenderParty();
      }

      // This falls back to a lookup by routing id and records the party id found back on the
      // message.
      if (sender == null) {
        //try to get the party using the senderRoutingId
        sender = PartyManagerFactory.getPartyManager().getPartyByRoutingId(message.getSenderRoutingId());
        if (sender != null) {
          //if we got this older message then lets make sure to set sender Id for future reference
          message.setSenderPartyId(sender.getId());
        }
      }

      if (sender == null) {
        String reason = "Could not determine the sender party from the message metadata because the message "
            + "metadata did not contain a reference to a sender party " + (message.getSenderRoutingId() == null ? " and the "
            + "message metadata did not contain a reference to a sender routing id."
            : " and a party with the routing id " + message.getSenderRoutingId() + " could not be found.");
        message.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error", reason));

        throw new CollaborationBuilderException(reason);
      }

      // The cache is cleared so that a later call looks the disabled party up again instead of
      // returning it.
      if (!sender.isEnabled()) {
        String reason = "Sender party is disabled.";

        sender = null;
        message.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error",
            "Sender party is disabled."));
        throw new CollaborationBuilderException("Sender party is disabled.");
      }

      return sender;
    }
    catch (PartyManagerException e) {
      String reason = "An unexpected party manager error occurred.  Could not determine the sender party from the "
          + "message metadata.";
      message.reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error",
          "An unexpected party manager error occurred.  Could not determine the sender party from the "
              + "message metadata."));

      throw new CollaborationBuilderException(
          "An unexpected party manager error occurred.  Could not determine the sender party from the "
              + "message metadata.", e);
    }
  }

  /**
   * Gets the receiver party of the message.
   *
   * @return the receiver party if it could be found
   * @throws CollaborationBuilderException is thrown if the receiver party could not be determined or is found to be disabled
   */
  protected Party getReceiverParty() throws CollaborationBuilderException {
    // The party is cached in a field on first success, and every failure rejects the message with
    // UnknownReceiver before throwing.
    try {
      if (receiver == null) {
        receiver = message.getReceiverParty();
      }

      if (receiver == null) {
        //try to get the party using the receiverRoutingId
        receiver = PartyManagerFactory.getPartyManager().getPartyByRoutingId(message.getReceiverRoutingId());
        if (receiver != null) {
          //if we got this older message then lets make sure to set receiver Id for future reference
          message.setReceiverPartyId(receiver.getId());
        }
      }

      if (receiver == null) {
        String reason = "Could not determine the receiver party from the message metadata because the message "
            + "metadata did not contain a reference to a receiver party " + (message.getReceiverRoutingId() == null ? " and the "
            + "message metadata did not contain a reference to a receiver routing id."
            : " and a party with the routing id " + message.getReceiverRoutingId() + " could not be found.");
        message.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error", reason));

        throw new CollaborationBuilderException(reason);
      }

      // The cache is cleared so that a later call looks the disabled party up again.
      if (!receiver.isEnabled()) {
        String reason = "receiver party is disabled.";

        receiver = null;
        message.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error",
            "receiver party is disabled."));
        throw new CollaborationBuilderException("receiver party is disabled.");
      }

      return receiver;
    }
    catch (PartyManagerException e) {
      String reason = "An unexpected party manager error occurred.  Could not determine the receiver party from the "
          + "message metadata.";
      message.reject(EventType.Messaging_Message_UnknownReceiver, new ExtendedEventContent("Error",
          "An unexpected party manager error occurred.  Could not determine the receiver party from the "
              + "message metadata."));

      throw new CollaborationBuilderException(
          "An unexpected party manager error occurred.  Could not determine the receiver party from the "
              + "message metadata.", e);
    }
  }

  private void processBusinessProtocolBldgBlks() throws CollaborationBuilderException {
    // Nothing to do when no business protocol building block exists and one is already set
    if (!buildingBlocks.containsKey(BuildingBlockType.BusinessProtocol.toString())
        && workInProgress.getBusinessProtocol() != null) {
      return;
    }

    Object buildingBlockValue = buildingBlocks.get(BuildingBlockType.BusinessProtocol.toString());
    // Inbound messages prefer an explicit id or protocol and otherwise the default, and consult a
    // PersistableMap only if that left no protocol. Outbound messages check the map first.
    if (this.message != null && "Inbound".equals(this.message.getDirection())) {
      processInboundProtocols(buildingBlockValue);
    }
    else {
      if (buildingBlockValue instanceof PersistableMap) {
        //Could have come from party configuration
        processBusinessProtocolMap((PersistableMap) buildingBlockValue);
      } else if (buildingBlockValue == null) {
        createDefaultBusinessProtocol();
      } else if (buildingBlockValue instanceof String) {
        processBusinessProtocolId(new BusinessProtocolId((String) buildingBlockValue));
      } else if (buildingBlockValue instanceof BusinessProtocol) {
        processBusinessProtocol((BusinessProtocol) ((BusinessProtocol) buildingBlockValue).copy());
      }
    }
  }

  /**
   * A PersistableMap value lands in the default branch first and is used only if no default
   * protocol was found.
   */
  private void processInboundProtocols(Object buildingBlockValue) throws CollaborationBuilderException {
    if (buildingBlockValue != null && buildingBlockValue instanceof String) {
      processBusinessProtocolId(new BusinessProtocolId((String) buildingBlockValue));
    } else if (buildingBlockValue != null && buildingBlockValue instanceof BusinessProtocol) {
      processBusinessProtocol((BusinessProtocol) ((BusinessProtocol) buildingBlockValue).copy());
    } else {
      //Could have come from party configuration
      createDefaultBusinessProtocol();
    }

    if (workInProgress.getBusinessProtocol() == null) {
      if (buildingBlockValue instanceof PersistableMap) {
        processBusinessProtocolMap((PersistableMap) buildingBlockValue);
      }
    }
  }

  /**
   * Determine if business protocol has been overridden
   */
  private boolean isBpOverridden() {
    String receiverDeliveryExchangeId = message.getMetadata("DeliveryExchangeId");
    return !StringUtils.isBlank(receiverDeliveryExchangeId);
  }

  /**
   * Override the business protocol
   *
   * @throws CollaborationBuilderException error processing the override
   */
  private void processBpOverride() throws CollaborationBuilderException {
    String receiverDeliveryExchangeId =
        message.getMetadata("DeliveryExchangeId");
    if (!StringUtils.isBlank(receiverDeliveryExchangeId)) {
      BusinessProtocol receiversProtocol =
          changeBusinessProtocolToOverrideReceiverDeliveryExchange(receiverDeliveryExchangeId);
      processBusinessProtocol((BusinessProtocol) receiversProtocol.copy());
    }
  }

  /**
   * Processes BinaryCollaboration.getBusinessProtocol().setExchangePoint({ExchangePoint}).
   */
  private void processExchangePointBldgBlks() throws CollaborationBuilderException {
    Object exchangePointValue = getExchangePointValue();
    // Only a string made entirely of digits is treated as an exchange point id. For example, "123"
    // is looked up, while "" or "ep12" is ignored and falls through to the fill-in path below.
    if (exchangePointValue instanceof String && ((String) exchangePointValue).matches("[0-9]+")) {
      // a numeric string is an exchange point id
      processExchangePointId((String) exchangePointValue);
    } else if (exchangePointValue instanceof ExchangePoint) {
      getBusinessProtocolBuilder().processExchangePoint((ExchangePoint) ((ExchangePoint) exchangePointValue).copy());
    }

    // This runs only if no exchange point came from the override or the building block, including
    // the case where a numeric id was not found. The builder is fetched for each call because the
    // traversal can replace it.
    if (workInProgress.getBusinessProtocol().getExchangePoint() == null) {
      getBusinessProtocolBuilder().fillInExchangePointMetadata();
      traverseCollabTreeAndSetBusinessProtocol();
      getBusinessProtocolBuilder().fillInExchangePoint();
    }

  }


  /**
   * Find the decision tree top level node of normal message processing and traverse the tree
   * <p/>
   * This will get the binary collaboration components set by the tree.  (returns void)
   * <p/>
   * Re-get the binary collab components, because they are or may have been set by traverse()
   *
   * @throws com.elronor.collaboration.rules.collaborationbuilder.CollaborationBuilderException If a
   *        CollaborationManagerException is caught
   */
  private void traverseCollabTreeAndSetBusinessProtocol() throws CollaborationBuilderException {
    try {
      CollaborationNode localDecisionTree = CollaborationManager.getInstance().getCollaborationTree();
      CollaborationNode normalMsgProcessingNode =
          localDecisionTree != null ? (CollaborationNode) localDecisionTree.findFirstNode("NormalMessageProcessing") : null;

      if (normalMsgProcessingNode != null) {
        // The traversal result replaces the building block map, so every later step in build reads
        // the tree's values. Sender, receiver and business protocol are then reprocessed against
        // that new map.
        buildingBlocks = normalMsgProcessingNode.traverse(message, buildingBlocks);
        processSenderBldgBlks();
        processReceiverBldgBlks();
        processBusinessProtocolBldgBlks();
      }
    }
    catch (CollaborationManagerException cme) {
      throw new CollaborationBuilderException("Error traversing collaboration tree", cme);
    }
  }

  /**
   * Priority order of processing is:
   * <p/>
   * 1) DeliveryExchangeId override metadata
   * 2) BinaryCollaboration.ExchangePoint building block
   *
   * @return Object the override id String, or the exchange point building block value
   */
  private Object getExchangePointValue() {
    // The DeliveryExchangeId metadata takes precedence over the ExchangePoint building block.
    String receiverDeliveryExchangeId =
        getMessage().getMetadata("DeliveryExchangeId");
    return
        !StringUtils.isBlank(receiverDeliveryExchangeId) ? receiverDeliveryExchangeId : getExchangePointBuildingBlockValue();
  }

  /**
   * Returns the exchange point building block value.
   *
   * @return the exchange point building block value
   */
  protected Object getExchangePointBuildingBlockValue() {
    return buildingBlocks.get(BuildingBlockType.ExchangePoint.toString());
  }

  private void processExchangePointTransportRetryBldgBlks() {
    String buildingBlockValue =
        (String) buildingBlocks.get(BuildingBlockType.TransportRetryCount.toString());
    // The value must be a String that parses as a decimal int. It is applied only if the exchange
    // point is enabled.
    if (buildingBlockValue != null) {
      ExchangePoint exchangePoint = workInProgress.getBusinessProtocol().getExchangePointIfEnabled();
      if (exchangePoint != null) {
        exchangePoint.setRetries(Integer.parseInt(buildingBlockValue));
      }
    }
  }

  private void processExchangePointId(String exchangePointId) throws CollaborationBuilderException {
    try {
      ExchangePointManager manager = ExchangePointManager.getInstance();
      ExchangePoint exchangePoint = manager.getExchangePoint(exchangePointId);
      // An unknown id is ignored, and the fill-in path then supplies the exchange point.
      if (exchangePoint != null) {
        getBusinessProtocolBuilder().processExchangePoint((ExchangePoint) exchangePoint.copy());
      }
    }
    catch (ExchangePointManagerException epme) {
      throw new CollaborationBuilderException("An error occurred while trying to "
          + "process an exchange point id.", epme);
    }
  }

  private void processExchangePointSecurityBldgBlks() {
    ExchangePointSecurity security =
        (ExchangePointSecurity) buildingBlocks.get(BuildingBlockType.ExchangePointSecurity.toString());
    if (security != null) {
      processExchangePointSecurity((ExchangePointSecurity) security.copy());
    }
  }

  private void processReliableMessagingBldgBlks() throws CollaborationBuilderException {
    ReliableMessaging messaging =
        (ReliableMessaging) buildingBlocks.get(BuildingBlockType.ReliableMessaging.toString());
    if (messaging != null) {
      getBusinessProtocolBuilder().processReliableMessaging((ReliableMessaging) messaging.copy());
    }
  }

  private void processSigningCertificateBldgBlks(Message message) {
    String signingCertId = null;
    // Receipts prefer ReceiptSigningCertificate and fall back to SigningCertificate.
    if (message.isReceipt()) {
      signingCertId = (String) buildingBlocks.get(BuildingBlockType.ReceiptSigningCertificate.toString());
    }
    if (signingCertId == null) {
      signingCertId = (String) buildingBlocks.get(BuildingBlockType.SigningCertificate.toString());
    }
    if (signingCertId != null) {
      MessageSecurity msgSecurity = workInProgress.getBusinessProtocol().getMessageSecurity();
      // The signing certificate id is not set for PGP protocols.
      if (msgSecurity != null && !"PGP".equals(workInProgress.getBusinessProtocol().getType())) {
        msgSecurity.setSigningCertificateId(CertificateId.getInstance(signingCertId));
      }
    }
  }

  private void processEncryptionCertificateBldgBlks() {
    String encryptionCertId =
        (String) buildingBlocks.get(BuildingBlockType.EncryptionCertificate.toString());
    if (encryptionCertId != null) {
      MessageSecurity msgSecurity = workInProgress.getBusinessProtocol().getMessageSecurity();
      if (msgSecurity != null) {
        msgSecurity.setEncryptionCertificateId(CertificateId.getInstance(encryptionCertId));
      }
    }
  }

  private void processSignMessageBldgBlks() {
    Object buildingBlock = buildingBlocks.get(BuildingBlockType.SignMessage.toString());
    if (buildingBlock != null) {
      // The value's text is parsed, so "TRUE" gives true and anything other than "true" in any
      // case gives false, for example "yes".
      Boolean signMessage = Boolean.valueOf(buildingBlock.toString());
      MessageSecurity msgSecurity = workInProgress.getBusinessProtocol().getMessageSecurity();
      if (msgSecurity != null) {
        msgSecurity.setSignMessage(signMessage);
      }
    }
  }

  private void processEncryptMessageBldgBlks() {
    Object buildingBlock = buildingBlocks.get(BuildingBlockType.EncryptMessage.toString());
    if (buildingBlock != null) {
      // "true" in any case enables encryption, and any other text disables it.
      Boolean encryptMessage = Boolean.valueOf(buildingBlock.toString());
      MessageSecurity msgSecurity = workInProgress.getBusinessProtocol().getMessageSecurity();
      if (msgSecurity != null) {
        msgSecurity.setEncryptMessage(encryptMessage);
      }
    }
  }

  private void processMessageSecurityBldgBlks() throws CollaborationBuilderException {
    MessageSecurity msgSecurity = (MessageSecurity) buildingBlocks.get(BuildingBlockType.MessageSecurity.toString());
    if (msgSecurity != null) {
      getBusinessProtocolBuilder().processMessageSecurity((MessageSecurity) msgSecurity.copy());
    }
  }

  /**
   * Process Firewall settings and credentials
   */
  protected void processFirewallBldgBlks() {
    FirewallNavigation firewall =
        (FirewallNavigation) buildingBlocks.get(BuildingBlockType.FirewallNavigation.toString());
    Credentials credentials =
        (Credentials) buildingBlocks.get(BuildingBlockType.FirewallNavigation_Credentials.toString());
    // Copies keep the building block objects unchanged when they are attached below.
    if (firewall != null) {
      firewall = (FirewallNavigation) firewall.copy();
    }
    if (credentials != null) {
      credentials = (Credentials) credentials.copy();
    }

    processFirewallSettings(firewall, credentials);
  }

  /**
   * Process ExchangePoint Credentials
   */
  private void processCredentialsBldgBlks() {
    Credentials credentials =
        (Credentials) buildingBlocks.get(BuildingBlockType.ExchangePoint_Credentials.toString());
    if (credentials != null) {
      processExchangePointCredentials((Credentials) credentials.copy());
    }
  }

  private void processExchangePointCredentials(Credentials credentials) {
    ExchangePoint exchangePt = workInProgress.getBusinessProtocol().getExchangePoint();
    if (exchangePt != null) {
      ExchangePointSecurity security = exchangePt.getExchangePointSecurity();
      // Credentials are applied only to existing exchange point security, which is not created
      // here.
      if (security != null) {
        security.setCredentials(credentials);
      }
    }
  }

  private void processFirewallSettings(FirewallNavigation navigation, Credentials credentials) {
    if (navigation == null && credentials == null) {
      return;
    }
    // Need to take care of static staging scenario
    if (!StringUtils.isBlank(getMessage().getMetadata("StagedHttpServletId"))) {
      return;
    }

    ExchangePoint exchangePt = workInProgress.getBusinessProtocol().getExchangePoint();
    if (exchangePt != null) {
      ExchangePointSecurity security = exchangePt.getExchangePointSecurity();
      // Security is created on demand so the firewall can be attached.
      if (security == null) {
        security = new ExchangePointSecurity();
        exchangePt.setExchangePointSecurity(security);
      }
      FirewallNavigation firewallSettings;
      // With no new navigation, the credentials go onto the firewall already configured, if there
      // is one.
      if (navigation == null) {
        firewallSettings = security.getFirewall();
      } else {
        firewallSettings = navigation;
        security.setFirewall(firewallSettings);
      }

      if (firewallSettings != null && credentials != null) {
        firewallSettings.setCredentials(credentials);
      }
    }
  }

  /**
   * Returns the message the binary collaboration is being built for.
   */
  protected Message getMessage() {
    return message;
  }

  /**
   * Returns the binary collaboration being built.
   */
  protected BinaryCollaboration getWorkingBinaryCollaboration() {
    return workInProgress;
  }

  /**
   * Constructs a BusinessProtocolBuilder for the BusinessProtocol. The builder class is looked up in
   * this class's package and is named after the business protocol's simple class name followed by
   * "Builder".
   *
   * @throws CollaborationBuilderException thrown if the business protocol builder for the protocol could not be instantiated
   */
  private BusinessProtocolBuilder createBusinessProtocolBuilder(BusinessProtocol businessProtocol)
      throws CollaborationBuilderException {
    if (businessProtocol == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("business protocol is null, returning null");
      }
      return null;
    }

    // The builder class is found by naming convention from the protocol's runtime class, not from
    // its type string. For example, a protocol class x.y.FooProtocol leads to loading
    // com.elronor.collaboration.rules.collaborationbuilder.FooProtocolBuilder. A subclass
    // of a protocol therefore needs its own builder class in this package.
    String businessProtocolName = businessProtocol.getClass().getName();
    int pos = businessProtocolName.lastIndexOf('.');
    if (pos > 0) {
      businessProtocolName = businessProtocolName.substring(pos + 1);
    }

    String builderPackage = this.getClass().getName();
    pos = builderPackage.lastIndexOf('.');
    // Here pos >= 0 keeps the trailing dot. Only when this class has no package does pos stay -1,
    // which leaves the whole name as the prefix and yields a wrong builder name.
    if (pos >= 0) {
      builderPackage = builderPackage.substring(0, pos + 1);
    }

    String builderClassName = builderPackage + businessProtocolName + "Builder";

    try {
      // The builder needs a no-argument constructor and must implement BusinessProtocolBuilder. A
      // missing class, a failed instantiation or a failed cast is logged and rethrown, so this
      // method never returns null for a non-null protocol.
      Class builderClass = this.getClass().getClassLoader().loadClass(builderClassName);
      BusinessProtocolBuilder builder = (BusinessProtocolBuilder) builderClass.newInstance();
      // The builder is given this object so it can call back into it while filling in the
      // collaboration.
      builder.setBinaryCollaborationBuilder(this);
      return builder;
    }
    catch (Exception e) {
      logger.info("Exception encountered while finding a business protocol builder: "
          + builderClassName + ".", e);
      throw new CollaborationBuilderException(
          "Exception encountered while finding a business protocol builder: "
              + builderClassName + ".", e);
    }
  }

  /**
   * Finds the receiver party's business protocol whose type and version match the preferred
   * protocol and version. Any failure, including finding no match, is logged and rethrown as a
   * CollaborationBuilderException.
   *
   * @param preferredProtocol        preferredProtocol
   * @param preferredProtocolVersion preferredProtocolVersion
   */
  private BusinessProtocol changeBusinessProtocolToPreferredBusinessProtocol(
      String preferredProtocol, String preferredProtocolVersion) throws CollaborationBuilderException {
    BusinessProtocol receiverBusinessProtocol = null;

    try {
      for (BusinessProtocol bp : getReceiverParty().getBusinessProtocols()) {
        // Both type and version must match exactly, and the first match wins. A null version makes
        // equals throw, and the catch below reports that as a CollaborationBuilderException.
        if (preferredProtocol.equals(bp.getType())
            && preferredProtocolVersion.equals(bp.getVersion())) {
          receiverBusinessProtocol = bp;
          break;
        }
      }

      if (receiverBusinessProtocol == null) {
        throw new CollaborationBuilderException(
            "No " + preferredProtocol + " Delivery Exchange "
                + "exists for the Partner to whom this message needs to be sent. "
                + "Add a secondary Delivery Exchange of " + preferredProtocol
                + " to the Partner.");
      }
      return receiverBusinessProtocol;
    }

    catch (Exception e) {
      // This catch-all also catches the not-found exception thrown just above. That error is
      // rethrown with its text folded into the message and no cause attached.
      logger.error(null, e);
      throw new CollaborationBuilderException("Error Business Protocol " + e);
    }

  }

  /**
   * Returns the receiver's business protocol for the delivery exchange id given in the message
   * metadata.
   *
   * @param receiverDeliveryExchangeId receiverDeliveryExchangeId
   */
  private BusinessProtocol changeBusinessProtocolToOverrideReceiverDeliveryExchange(
      String receiverDeliveryExchangeId) throws CollaborationBuilderException {

    BusinessProtocol receiverBusinessProtocol = lookupBizProtFromExchange(receiverDeliveryExchangeId);
    // lookupBizProtFromExchange already throws for an unknown exchange point, so this only guards
    // a null protocol for a found one.
    if (receiverBusinessProtocol == null) {
      throw new CollaborationBuilderException("No Business Protocol found. Either update "
          + "the ReceiverDeliveryExchangeId metadata that comes along with the message "
          + "in compliance with the appropriate Delivery Exchange OID or remove it.");
    }

    return receiverBusinessProtocol;
  }
}
