package com.elronor.tradingengine.transport;

/**
 * Marker interface for clients of the transport.
 */
public interface TransportClient {

}
