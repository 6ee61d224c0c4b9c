/*
 * Rejects a message with a not-encrypted validation event when the check applies and the message
 * was expected to arrive encrypted but its unpackaged state says it was not. MDN messages and the
 * RosettaNet_1_1 and cXML business protocols are exempt. For any other message, the receipt or
 * request unpackaged state is examined if shouldPerformSecurityCheck allows it. The context is
 * returned unchanged either way.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Check if message is encrypted action class. Examines the state of the message
 * to see if it is encrypted or not encrypted.
 * 
 */

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@SuppressWarnings("serial")
public class MessageEncryptedCheckAction extends MessageSecurityCheckAction
{

  /**
   * check if message is encrypted or not encrypted
   * 
   * @param _context the message context
   */
  @Override
  protected MessageContext[] doAction(final MessageContext _context) throws ActionException
  {

    Message message = _context.getMessage();
    if (shouldPerformCheck(message))
    {
      // canBeEncrypted returns true only when the message should be rejected, that is when
      // encryption was expected and is missing.
      if (canBeEncrypted(message))
      {
        message.reject(EventType.Messaging_Message_ValidationFailure_NotEncrypted,
            new ExtendedEventContent("Error", "Message Id: " + message.getCoreId()
                + " from " + getPartyName(message) + " was not encrypted."));
      }
    }
    return new MessageContext[]
    { _context };
  }

  private boolean canBeEncrypted(final Message message)
  {
    final String businessProtocol = message.getMetadata("BusinessProtocol");
    final boolean value;
    // A true ediint.IsMDN metadata value exempts the message, so an MDN is never rejected here for
    // lacking encryption.
    if (StringUtil.isTrue(message.getMetadata("ediint.IsMDN")))
    {
      value = false;
    } else if ("RosettaNet_1_1".equals(businessProtocol)
        || "cXML".equals(businessProtocol))
    {
      value = false;
    } else
    {
      UnpackagedMessageState state = getState(message);
      if (shouldPerformSecurityCheck(message, state))
      {
        // Inverted so that an unencrypted state yields true, which triggers the rejection in
        // doAction.
        value = !state.isEncrypted();
      } else
      {
        value = false;
      }
    }
    return value;
  }

  private UnpackagedMessageState getState(final Message message)
  {
    // Receipts are checked against the UnpackagedReceipt state, and every other message against
    // UnpackagedRequest.
    return (message.isReceipt() ? (UnpackagedMessageState) message
        .getState("UnpackagedReceipt")
        : (UnpackagedMessageState) message
            .getState("UnpackagedRequest"));
  }

  /**
   * Make a copy of me
   * 
   * @return the item
   */
  @Override
  public Object copy()
  {
    MessageEncryptedCheckAction rule = new MessageEncryptedCheckAction(enableCheck);
    copyInto(rule);
    return rule;
  }

  /**
   * Initialize
   * 
   * @param _enableCheck true if the check is enabled
   */
  public MessageEncryptedCheckAction(final boolean _enableCheck)
  {
    this.enableCheck = _enableCheck;
  }

  /**
   * The no-argument constructor leaves enableCheck at its default, as JPA entity instantiation
   * requires such a constructor.
   */
  public MessageEncryptedCheckAction()
  {
  }

  public boolean shouldPerformCheckEncryption(Message message)
  {
    // Without a sender party id, only the enable flag decides; with one, the decision is delegated
    // to shouldPerformCheck.
    if (null == message.getSenderPartyId())
    {
      return isEnableCheck();
    } else
    {
      return shouldPerformCheck(message);
    }
  }
}
