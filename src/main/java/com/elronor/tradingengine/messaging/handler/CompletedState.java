package com.elronor.tradingengine.messaging.handler;

/**
 * A message handler state that handles processing when a message handler job has completed.
 *
 * @see MessageHandler
 * @see MessageHandlerState
 */
public class CompletedState extends MessageHandlerState
{
  /**
   * {@inheritDoc}
   */
  public int getType()
  {
    // Type code 300. ExecuteActionTreeState uses 100.
    return 300;
  }

  /**
   * {@inheritDoc}
   */
  public void handleMessage()
  {
  }

  /**
   * {@inheritDoc}
   */
  protected MessageHandlerState getNextState()
  {
    // No next state; completion ends the chain.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isCompleted()
  {
    return true;
  }
}
