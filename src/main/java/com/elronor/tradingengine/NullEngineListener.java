/*
 * Implements both listener callbacks with empty bodies, so every notification is ignored.
 */
package com.elronor.tradingengine;

public class NullEngineListener implements EngineEventListener
{
  @Override
  public void started()
  {
  }

  @Override
  public void stopped()
  {
  }
}
