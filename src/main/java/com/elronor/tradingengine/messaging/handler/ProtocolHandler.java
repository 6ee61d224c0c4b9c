package com.elronor.tradingengine.messaging.handler;

/**
 * Interface used as a marker for all protocol handlers.
 */
public interface ProtocolHandler
{
}
