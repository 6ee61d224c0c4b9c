/*
 * Rejects a message whose non-blank EDI control id has already been received for its sender and
 * receiver pair. Before the duplicate lookup, it takes a token keyed on those values within the
 * current entity manager's transaction. The incoming context is always returned as the only
 * result.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistenceUtil;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)

@SuppressWarnings("serial")
public class MessageDuplicateCheckAction extends MessageCheckAction
{
  /**
   * If message has an EDI control id enforce uniqueness for senderId/receiverId pair
   * 
   * @param messageContext the message context
   */
  @Override
  protected MessageContext[] doAction(final MessageContext messageContext) throws ActionException
  {
    Message message = messageContext.getMessage();
    if (shouldPerformCheck(message) && hasControlId(message))
    {
      // The key is the class name, control id, sender id and receiver id joined with no separator;
      // for example, control id 77, sender A and receiver B give MessageDuplicateCheckAction77AB.
      TokenManager.getInstance().getToken(getClass().getSimpleName() +
                                              message.getEdiControlId() +
                                              message.getSenderPartyId() +
                                              message.getReceiverPartyId(),
                                          new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));

      if (message.hasEdiControlIdDuplicates())
      {
        message.reject(EventType.Messaging_Message_Duplicate_Payload, 
                       new ExtendedEventContent("Error", 
                                                "Control Id: " + message.getEdiControlId() + 
                                                " has already been received from " + getPartyName(message)), 
                                                false);
        // Marks the rejected message with metadata ediDuplicatePayload set to true, in addition to
        // the rejection event.
        message.setMetadata("ediDuplicatePayload", "true");
      }
    }

    // Rejection is recorded on the message itself, so the context is returned even when the
    // message is a duplicate.
    return new MessageContext[]
    { messageContext };
  }

  private boolean hasControlId(final Message message)
  {
    // Null, empty or whitespace-only control ids make doAction skip the token and duplicate lookup
    // entirely.
    return !StringUtil.isNullEmptyOrBlank(message.getEdiControlId());
  }

  /**
   * Make a copy of me
   * 
   * @return a copy of the rule
   */
  @Override
  public Object copy()
  {
    // enableCheck is passed through the constructor, and copyInto then copies the inherited
    // attributes onto the new rule.
    MessageDuplicateCheckAction rule = new MessageDuplicateCheckAction(enableCheck);
    copyInto(rule);
    return rule;
  }

  /**
   * Initialize
   * 
   * @param _enableCheck true if enable check
   */
  public MessageDuplicateCheckAction(final boolean _enableCheck)
  {
    enableCheck = _enableCheck;
  }

  public MessageDuplicateCheckAction()
  {
  }
}
