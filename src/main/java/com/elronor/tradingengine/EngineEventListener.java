/*
 * Two no-argument callbacks that an implementer receives, one signalling a start and one a stop.
 */
package com.elronor.tradingengine;

public interface EngineEventListener
{
  void started();

  void stopped();
}
