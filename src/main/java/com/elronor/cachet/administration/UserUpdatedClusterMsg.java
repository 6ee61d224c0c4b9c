package com.elronor.cachet.administration;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import org.apache.log4j.Logger;

/**
 * Cluster message telling a node to publish a user updated event.
 * 
 */
public class UserUpdatedClusterMsg extends Message {
    static Logger logger = Logger.getLogger(UserUpdatedClusterMsg.class);

    public static final String WILDCARD_CHAR = "*";

  private String userId;

  /**
   * Constructor.
   * @param theUserId        the updated user ID, or null for all users
   */
  public UserUpdatedClusterMsg(String theUserId) {
      // A null ID becomes the wildcard, so execute never publishes null content.
      if (null == theUserId) {
          this.userId = WILDCARD_CHAR;
      } else {  
          this.userId = theUserId;
      }
      logger.debug("Sending user updated cluster bus message to axml receiver servlet");
  }

  /**
  * Publish the user updated event on this node.
  */
  public void execute() {
      logger.debug("Sending node message that user was updated");
      ExtendedEventContent content = new ExtendedEventContent(userId);
      // This publishes on whichever node runs execute, not on the node that built the message.
      Event.publish(EventType.Security_User_UserUpdatedInternal, content);
  }
  
}
