package com.elronor.webservices.protocols.ws2.axis2.packaging;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInMessageReceiver;

/**
 * The receiver of the one-way operation handleMessage of the service ExchangeService
 * (services/ExchangeService/META-INF/services.xml of the Axis2 repository), where every inbound
 * web-service message is dispatched by MessageParser.DEFAULT_TO_ENDPOINTREFERENCE. The protocol
 * receivers unpackage the message once the Axis2 engine returns, so the operation has nothing to do.
 */
public class ExchangeService extends AbstractInMessageReceiver {

	@Override
	protected void invokeBusinessLogic(MessageContext msgContext) {
	}
}
