package com.elronor.webservices.protocols.ws.soap.axis.security.handler;

import org.apache.axis.handlers.BasicHandler;

/**
 * Base of the Axis handlers that apply WS-Security to outgoing messages and check it on
 * incoming ones; their settings are the handler options of the deployment.
 */
public abstract class WSSHandler extends BasicHandler {
}
