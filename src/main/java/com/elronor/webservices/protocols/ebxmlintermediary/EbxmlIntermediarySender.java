package com.elronor.webservices.protocols.ebxmlintermediary;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.ProtocolSender;
import com.elronor.webservices.collaboration.ebxmlintermediary.EbxmlIntermediary;
import com.elronor.webservices.protocols.ebxml.EbxmlProtocolSenderException;

import org.apache.log4j.Logger;

/**
* Validates the BinaryCollaboration of an outgoing Message and resolves
* its local sender and remote receiver parties.
*/
public class EbxmlIntermediarySender  
  implements ProtocolSender
{
  /**
   * Logs under the EbxmlProtocolSender category, so log settings for that name control this
   * class's output.
   */
  private static final Logger logger = Logger.getLogger("com.elronor.webservices.protocols.ebxml.EbxmlProtocolSender");
  
  /*
   * (non-Javadoc)
   * @see com.elronor.tradingengine.messaging.handler.ProtocolSender#send(com.elronor.collaboration.Message)
   */
  @Override
  public void send(Message messageToSend) 
  {   
    // Checked outside the try so the caller gets the exception; a null message cannot be rejected.
    if (messageToSend == null)
      throw new IllegalArgumentException("mesage cannot be null");

    // The guard avoids building the string when debug logging is off.
    if (logger.isDebugEnabled())
      logger.debug("EbxmlIntermediarySender processing Message " + messageToSend.getCoreId());
    try
    {
      validateBinaryCollaboration(messageToSend.getBinaryCollaboration(), messageToSend);

      if (logger.isDebugEnabled())
        logger.debug("EbxmlIntermediarySender completed processing Message " + messageToSend.getCoreId());
    }
    catch (Exception ex)
    {
      // Every failure, runtime ones included, becomes a rejection here; send itself never throws
      // once past the null check.
      logger.error("Error packaging Message", ex);
      // An already rejected message keeps its first rejection reason and is not rejected twice.
      if (!messageToSend.isRejected())
      {
        // ex.getMessage() may be null, so the event detail can be empty.
        ExtendedEventContent eventContent = new ExtendedEventContent("Error", ex.getMessage());
        messageToSend.reject(EventType.Messaging_Message_UnexpectedProcessingError, eventContent);
      }
    }
  }

  
  /**
   * Validates Collaboration.
   * @param collaboration Collaboration that must provide an EbxmlIntermediary Business Protocol.
   * @param messageToSend Message to be sent.
   * @throws PartyManagerException Party configuration exception.
   * @throws EbxmlProtocolSenderException Collaboration or Business Protocol is missing.
   */
  protected void validateBinaryCollaboration(BinaryCollaboration collaboration, Message messageToSend) 
    throws PartyManagerException, EbxmlProtocolSenderException
  {
    if (collaboration == null)
      throw new EbxmlProtocolSenderException("BinaryCollaboration for " +
        "Message coreId: " + messageToSend.getCoreId() + " is null");

    // A business protocol of another type throws ClassCastException here, which send turns into a
    // rejection.
    EbxmlIntermediary ebxml = (EbxmlIntermediary)collaboration.getBusinessProtocol();
        
    // did not find business protocol
    if (ebxml == null)
      throw new EbxmlProtocolSenderException("EbxmlIntermediary BusinessProtocol not " +
        "found for BinaryCollaboration for " + "Message coreId: " + messageToSend.getCoreId() + 
        ", Sender RoutingId: " + collaboration.getSender().getId() + 
        ", Receiver RoutingId: " + collaboration.getReceiver().getId());

    // set sender and receiver parties
    setLocalParty(messageToSend, collaboration);
    // The local party is checked first; if that fails, the receiver id is never set, though the
    // sender id may already be written.
    setRemoteParty(messageToSend, collaboration);    
  }

  /**
   * Finds LocalParty for Message
   * @param collaboration BinaryCollaboration containing the sender RoutingId value used to find
   *  LocalParty.
   * @param messageToSend Message containing data used to determine sending LocalParty.
   *        setSenderPartyId() will be set in the Message.
   * @throws PartyManagerException Exception thrown accessing PartyManager, if no Party is found
   *  or if the Party is not local.
   */
  private void setLocalParty(Message messageToSend, BinaryCollaboration collaboration)
    throws PartyManagerException
  {
    // A sender party already on the message is used as-is; lookup by routing id happens only when
    // it is absent.
    Party party = messageToSend.getSenderParty();
    if (party == null)
    {
      party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(collaboration.getSender());
      if (party == null)
        throw new PartyManagerException("Cannot find Party for RoutingId " + collaboration.getSender().getId());
      else
        messageToSend.setSenderPartyId(party.getId());
    }
    
    // Applies to both a preset and a looked-up party.
    if (!party.isLocal())
      throw new PartyManagerException("Party " + party.getPartyName() + " must be a LocalParty");
  }
    
  /**
   * Finds a RemoteParty for the Message
   * @param collaboration BinaryCollaboration containing the receiver RoutingId value used to find
   *  the RemoteParty.
   * @param messageToSend Message containing data used to determine receiving RemoteParty.
   *        setReceiverPartyId() will be set in the Message.
   * @throws PartyManagerException Exception thrown accessing PartyManager, if no Party is found
   *  or if the Party is local.
   */
  private void setRemoteParty(Message messageToSend, BinaryCollaboration collaboration)
    throws PartyManagerException
  {
    // Same rule as the sender: a preset receiver party skips the lookup but must still be remote.
    Party party = messageToSend.getReceiverParty();
    if (party == null)
    {
      party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(collaboration.getReceiver());
      if (party == null)
        throw new PartyManagerException("Cannot find Party for RoutingId " + collaboration.getReceiver().getId());
      else
        messageToSend.setReceiverPartyId(party.getId());
    }
    
    if (party.isLocal())
      throw new PartyManagerException("Party " + party.getPartyName() + " must be a RemoteParty");
  }
}
