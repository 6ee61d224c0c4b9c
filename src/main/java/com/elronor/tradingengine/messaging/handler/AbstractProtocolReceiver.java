/*
 * Gives protocol receivers shared checks on an incoming Message: duplicate detection,
 * signing-certificate validation and payload filename generation. Both isDuplicate paths read the
 * message ID from the current packaging state and return false when it is blank. Otherwise they
 * take a cluster token on the message through lockMessage, store the duplicate verdict on the
 * Message itself and return it. checkVerificationCertificate rejects the message in place, so
 * callers only need the boolean to stop processing. generateFilename draws a sequence number from
 * a named persistent counter and strips URI schemes from the name parts with formatURI.
 */
package com.elronor.tradingengine.messaging.handler;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.Counter;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportClientUtil;

import org.apache.log4j.Logger;

public abstract class AbstractProtocolReceiver implements ProtocolReceiver
{

  private static final Logger logger = Logger.getLogger(AbstractProtocolReceiver.class);

  /**
   * Checks to see if the received message is a duplicate without a sender routing id.
   *
   * @param receivedMessage
   * @return true if the message is a duplicate
   */
  protected boolean isDuplicate(Message receivedMessage)
  {
    // Delegates with a null partner organization; the duplicate verdict is still stored on the
    // message.
    return isDuplicate(receivedMessage, null);
  }

  /**
   * Checks to see if the received message is a duplicate using the immediate sender routing id.
   *
   * @param receivedMessage
   * @param partnerOrganization
   * @return false if no message ID is found or if the message is not a duplicate and therefore valid
   */
  protected boolean isDuplicate(Message receivedMessage, String partnerOrganization)
  {
    PackagingMessageState ps = receivedMessage.getCurrentPackagingState();
    String messageId = ps.getMessageId();

    // A message without an ID cannot be matched against earlier ones, so it is treated as new and
    // no lock is taken.
    if (StringUtil.isNullEmptyOrBlank(messageId))
    {
      return false;
    }

    // Lock Message
    lockMessage(receivedMessage);

    // The lock is requested before the lookup, and lockMessage's result is not checked, so the
    // lookup runs even when the message has no current ID to lock on.
    receivedMessage.setDuplicate(UnpackagedMessageState.isDuplicate(
        receivedMessage, messageId, ps.getMessagingProtocol(),
        ps.getMessagingProtocolVersion(), partnerOrganization));

    // Reads back the flag just stored, so callers and later handlers see the same verdict.
    return receivedMessage.isDuplicate();
  }

  /**
   * Same flow as the partner-based overload, but the duplicate lookup is keyed on both the sender
   * and receiver routing IDs.
   */
  protected boolean isDuplicate(Message receivedMessage, String senderRoutingId,
      String receiverRoutingId)
  {
    PackagingMessageState ps = receivedMessage.getCurrentPackagingState();
    String messageId = ps.getMessageId();

    if (StringUtil.isNullEmptyOrBlank(messageId))
    {
      return false;
    }

    // Lock Message
    lockMessage(receivedMessage);

    receivedMessage.setDuplicate(UnpackagedMessageState.isDuplicate(
        receivedMessage, messageId, ps.getMessagingProtocol(),
        ps.getMessagingProtocolVersion(), senderRoutingId, receiverRoutingId));

    return receivedMessage.isDuplicate();
  }

  /**
   * Requests the TokenManager token named by the message's current ID, tied to a handle on the
   * current entity manager; returns false without locking when that ID is null.
   */
  protected boolean lockMessage(Message m)
  {
    if (m.getCurrentMessageId() == null)
    {
      return false;
    }
    // get Message ID, create new lock if necessary
    String msgId = m.getCurrentMessageId();
    TokenManager.getInstance().getToken(msgId, new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
    return true;
  }

  /**
   * Check the validity of the signing certificate if the Message is signed, but the certificate is not in the certificate chain
   * <i>(included in the incoming Message)</i>.
   *
   * @param receivedMessage
   * @return boolean
   */
  protected boolean checkVerificationCertificate(Message receivedMessage)
  {

    // Only messages signed with a referenced certificate are checked; unsigned messages and ones
    // signed with an embedded public key pass straight through.
    if (receivedMessage.getCurrentPackagingState().isSigned()
        && !receivedMessage.getCurrentPackagingState().isPublicKeySigned())
    {
      Party sender = null;
      try
      {
        sender = PartyManagerFactory.getPartyManager().getPartyById(
            receivedMessage.getSenderPartyId());
      }
      catch (PartyManagerException e)
      {
        // A lookup failure is only logged; sender stays null and the message is then rejected as
        // coming from an unknown sender.
        logger.error("Error getting party id", e);
      }

      if (sender == null)
      {
        receivedMessage.reject(EventType.Messaging_Message_UnknownSender,
            new ExtendedEventContent("Error",
                "Unknown sender. Cannot validate signature certificate."));
        return false;
      }

      CertificateId signingCertificateId = CertificateId.getInstance(receivedMessage
          .getCurrentPackagingState().getSigningCertificateId());

      String certDetail = "";
      // The certificate must be one configured on the sender party; otherwise the message is
      // rejected with the certificate ID and, when it can be loaded, its concise description.
      if (!sender.hasVerificationCertificate(signingCertificateId))
      {
        try
        {
          certDetail = ManagedX509Certificate.getInstance(signingCertificateId)
              .conciseToString();
        }
        catch (CertificateManagementException cme)
        {
          // Missing details do not stop the rejection; certDetail stays empty and the reason ends
          // with a trailing hyphen.
          logger.warn("Could not get the certificate details on a rejected message");
        }

        receivedMessage.reject(
            EventType.Messaging_Message_InvalidSignature_UnassociatedCertificate,
            new ExtendedEventContent(
                "Error",
                "Message signed with certificate that is not configured on sender. Certificate Id: "
                    + signingCertificateId + "-" + certDetail));
        return false;
      }
      else
      {
        return true;
      }
    }
    return true;
  }

  protected String generateFilename(Message message, String counterName,
      String signedOrEncrypted)
  {
    // Example: signedOrEncrypted "urn:signed", counter value 42 and receiver party "urn:partyA"
    // give the base name "payloadsigned_42" and receiver part "partyA" before TransportClientUtil
    // builds the final name.
    Counter counter = Counter.getCounter(counterName);
    StringBuilder buf = new StringBuilder();

    buf.append("payload");
    if (!StringUtil.isNullEmptyOrBlank(signedOrEncrypted))
    {
      buf.append(formatURI(signedOrEncrypted));
    }
    buf.append("_");
    try
    {
      buf.append(counter.getNext());
    }
    catch (Exception e)
    {
      // If the counter cannot advance, the name carries no number after the underscore and
      // processing continues.
      logger.error("Could not increment DB Counter " + counterName + ": " + e.getMessage());
    }

    // Messages with no receiver party use a fixed receiver name.
    String receiver = message.getReceiverPartyId() == null ? "IntegrationPickup" : message
        .getReceiverPartyId().toString();
    return TransportClientUtil.getOutputFilename(buf.toString(), formatURI(receiver), true,
        true);
  }

  private String formatURI(String uri)
  {
    String newValue = uri;
    int index = uri.indexOf(":");
    if (index != -1)
    {
      String temp = uri.substring(index + 1);
      if (temp.startsWith("//"))
      {
        newValue = temp.substring(2);
      }
      else
      {
        newValue = temp;
      }
    }
    return newValue;
  }

}
