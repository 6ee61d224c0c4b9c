package com.elronor.tradingengine.messaging.handler;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;

import org.apache.log4j.Logger;

/**
 * Handles the state where action tree should be executed from collaboration.
 *
 * @see MessageHandler
 * @see MessageHandlerState
 */

public class ExecuteActionTreeState extends MessageHandlerState
{

  private static Logger logger = Logger.getLogger(ExecuteActionTreeState.class);

  /**
   * {@inheritDoc}
   */
  public int getType() {
      // Type code 100. CompletedState uses 300.
      return 100;
  }

  /**
   * {@inheritDoc}
   */
  public void handleMessage() {
      Message message = this.getMessage();
      try {
          if ( logger.isDebugEnabled() ) {
              logger.debug("Handling message "+message.getCoreId());
          }
          // execute actions via collaboration
          Message messageArray[] = executeCollaborationActions(message);
          // Schedule all messages to handled by appropriate protocol
          scheduleMessageHandlerJobs(messageArray);
      }
      catch (Exception e) {
          // Any failure rejects the message, closes its connection and stops the job. Messages
          // produced by the actions are then never scheduled.
          logger.error("Error in CollaborationManager", e);
          message.reject(EventType.Messaging_Message_Collaboration_ErrorExecutingActionTree, new ExtendedEventContent("Error", e.getMessage()));
          ConnectionUtil.closeConnection(message);
          stopJob();
      }

  }

  /*
  * @param Message to be collaborated
  * @returns Array containing new messages
  * @throws Any exceptions are caught in handleMessage
  */
  private Message[] executeCollaborationActions( Message m ) throws CollaborationManagerException
  {
    // Returns the messages produced by the action tree. They are all passed on for scheduling.
    return ActionManager.getInstance().executeActions( m );
  }

  /**
   * {@inheritDoc}
   */
  protected MessageHandlerState getNextState()
  {
      // Once the action tree has run, handling continues with protocol sending.
      return new ProtocolSenderState();
  }

  /**
  * {@inheritDoc}
  */
  protected Object clone() throws CloneNotSupportedException {
  	// Creates a fresh state that shares only the owner. No per-run state is carried over.
  	ExecuteActionTreeState state = new ExecuteActionTreeState();
  	state.setOwner(getOwner());
  	return state;
  }
}
