package com.elronor.collaboration.peernetwork.peermessage;

import com.elronor.collaboration.LocalPeerParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerNetworkUtil;
import com.elronor.collaboration.peernetwork.PeerPartnerActivity;
import com.elronor.collaboration.peernetwork.PeerPingBroadcast;
import com.elronor.collaboration.peernetwork.peermessage.content.Content;
import com.elronor.collaboration.peernetwork.peermessage.history.History;
import com.elronor.collaboration.peernetwork.peermessage.history.Receiver;
import com.elronor.collaboration.peernetwork.peermessage.history.Sender;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.tradingengine.cluster.failover.FailoverTriggerMessageNotifier;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.tradingengine.messaging.handler.ProtocolSenderState;
import com.fortify.annotations.FortifyNotPrivate;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *  Responsible for sending a peer-message.
 *
 */
public class PeerMessageSender implements PostTransactionAction {

  private static final Logger logger = Logger.getLogger(PeerMessageSender.class);

  @FortifyNotPrivate
  private PeerMessage peerMessage;

  /**
   * Content must be non-null here because toString() and every send path dereference it;
   * toString() also serves as the token key.
   */
  public PeerMessageSender(PeerMessage peerMessage) throws PeerNetworkException {
    if (peerMessage == null) {
      throw new PeerNetworkException("Cannot send null peer message");
    }
    Content content = peerMessage.getContent();
    if (content == null) {
      throw new PeerNetworkException("Cannot send peer message with empty content");
    }
    this.peerMessage = peerMessage;
  }


  /**
   * Returns receiver party id (string) mapped to the OID of the message persisted for that
   * receiver. Returns an empty map, without sending, when no sender entry matches the local
   * community or that entry lists no receivers.
   */
  public Map send()
      throws PeerNetworkException, IOException {

    History history = peerMessage.getHistory();
    List<Sender> senderList = history.getSenderList();
    // Initialize the map that will hold the messageOID use for each receiver.
    HashMap<String, String> receiverMessagesOids = new HashMap<>();

    if (senderList.size() < 1) {
      throw new PeerNetworkException("Peer message not sent because it contains no senders: " + peerMessage);
    }

    // The sending community should be locally active. That is, the LocalPeerParty record must
    // exist.
    LocalPeerParty localPeerParty = PeerNetworkUtil.assertPeerCommunity();

    // Only the sender entry for the local peer community is processed.
    for (Sender sender : senderList) {

      // Only the first sender whose party name matches the local community is used; the method
      // returns from inside the loop.
      if (!localPeerParty.getPartyName().equals(sender.getPartyName())) {
        continue;
      }

      int receiverCount = sender.getReceiverList().size();
      if (receiverCount < 1) {
        logger.warn("Peer message not sent because it does not specify any peer partners to receive it: " +
            peerMessage);
        return Collections.emptyMap();
      }

      // Get a token to ensure thread safe access to transaction processing.
      PeerNetworkUtil.getToken(this.toString());
      // The token is already held, so a failure to begin the transaction must hand it back before
      // throwing.
      try {
        PersistenceUtil.currentEntityManager().getTransaction().begin();
      } catch (Throwable t) {
        PeerNetworkUtil.returnToken(this.toString());
        throw new PeerNetworkException("Peer message '" + peerMessage.toString() +
            "' not sent due to error starting transaction: " + t.toString(), t);
      }

      // For a ping, reset the ping broadcast list before sending the new ping.
      if (peerMessage.getContent().isPing()) {
        // Runs inside the new transaction, before any ping broadcast is created for this send.
        PeerPingBroadcast.resetList();
      }

      try {

        for (Receiver receiver : sender.getReceiverList()) {
          // The party must be a RemotePeerParty, or the cast throws ClassCastException.
          RemotePeerParty receiverPeerParty =
              (RemotePeerParty)PeerNetworkUtil.getPeerParty(receiver.getPartyName());

          // Add the current receiver's message OID to the list of receiver OIDs.
          receiverMessagesOids.put(receiverPeerParty.getId().toString(), send(localPeerParty,receiver));
        }
        PersistenceUtil.currentEntityManager().getTransaction().commit();
      } catch (Throwable t) {
        // Messages already persisted for earlier receivers are rolled back when a later receiver
        // throws, and the original exception is passed on.
        try {
          PersistenceUtil.currentEntityManager().getTransaction().rollback();
        } catch (Throwable r) {
          logger.warn("Rollback failed for peer message: " + peerMessage, r);
        }
        throw t;
      } finally {
        // Return the token to allow further thread safe access to transaction processing.
        PeerNetworkUtil.returnToken(this.toString());
      }

      return receiverMessagesOids;
    }

    logger.warn("Peer message not sent because the peer community is not in its sender list: " +
        peerMessage);

    return Collections.emptyMap();
  }


  /**
   * Builds, persists and queues one message for a single receiver within the caller's open
   * transaction, and returns the message's OID.
   */
  private String send(LocalPeerParty localPeerParty, Receiver receiver)
      throws IOException, PeerNetworkException {

    RemotePeerParty receiverPeerParty =
        (RemotePeerParty)PeerNetworkUtil.getPeerParty(receiver.getPartyName());

    // Content can force send logging at info level even when debug logging is off.
    if (logger.isDebugEnabled() || peerMessage.getContent().isLogSendReceive()) {
      logger.info("Peer network sending to " + receiver.getPartyName() + ": " + peerMessage);
    }

    Message message = new Message(peerMessage.asVirtualData());

    message.setSenderPartyId(localPeerParty.getId());
    message.setSenderRoutingId(localPeerParty.getDefaultRoutingId());
    message.setReceiverPartyId(receiverPeerParty.getId());
    message.setReceiverRoutingId(receiverPeerParty.getDefaultRoutingId());
    message.setType(1);
    message.setContentMimeType("application/x-cyclone-peer-to-peer");
    message.setMetadata("DocumentType", peerMessage.toString());
    message.setActionedState();
    // Get the exchange point for the destination party.
    try {
      // This lookup comes before message.persist(), so a receiver with no exchange point throws
      // before anything is persisted for it.
      ExchangePoint exchangePoint =
        ExchangePointManager.getInstance().getExchangePoint(receiverPeerParty.getId());
      if (exchangePoint == null) {
        throw new PeerNetworkException("Receiving party does not have an exchange point.");
      }
      message.setMetadata("DeliveryExchangeId", exchangePoint.getIdAsString());
    } catch (ExchangePointManagerException e) {
      throw new PeerNetworkException("Receiving party does not have an exchange point.", e);
    }

    // At most one kind flag is set; ping takes precedence over query, and query over response.
    if (peerMessage.getContent().isPing()) {
      message.setMetadata("PeerMessageIsPing", "true");
    } else if (peerMessage.getContent().isQuery()) {
      message.setMetadata("PeerMessageIsQuery", "true");
    } else if (peerMessage.getContent().isResponse()) {
      message.setMetadata("PeerMessageIsResponse", "true");
    }

    // Set an expiration time on the message, if 'keepMillis' is specified. Otherwise, don't set
    // one.
    if (peerMessage.getContent().getKeepMillis() != -1) {
      // -1 means no expiration. For example, keepMillis 60000 expires the message one minute after
      // this call.
      message.setExpirationTime(System.currentTimeMillis() +peerMessage.getContent().getKeepMillis());
    }
    // Now that the message object is good to go, persist it.
    message.persist();

    // Create the message job and set up its next state.
    MessageHandlerJob job = new MessageHandlerJob(message);
    // The same instance is registered once for each receiver sent in this transaction.
    job.setNextState(new ProtocolSenderState());

    job.persist();

    // Handle ping bookkeping.
    if (peerMessage.getContent().isPing()) {
      // Create a ping broadcast for the ping.
      PeerPingBroadcast.create(message);
    } else {
      // Set this message as the last message sent to this partner.
      PeerPartnerActivity.setLastMessageTo(message);
    }
    // Register this for a post transaction call back (so that the failover
    // component is notified if this persist is successful)
    PersistenceUtil.registerTransactionAction(PersistenceUtil.currentEntityManager(), this);

    return message.getObjectIdAsString();

  }


  /**
   * Runs only after the transaction that persisted the message jobs has committed.
   */
  @Override
  public void postCommit()
  {
    // Notify the failover component that our worktable is not empty.
    FailoverTriggerMessageNotifier.broadcastFailoverTriggerMessage("PeerNetworkSender:postCommit", "TE");
  }


  /**
   * Nothing to notify, because the failed transaction left no new work queued.
   */
  @Override
  public void postRollback()
  {
  }


  @Override
  public String toString() {
    return "PeerNetwork Send: " + peerMessage.getContent().toString();
  }
}
