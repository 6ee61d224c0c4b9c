/*
 * Implements the Axis2 transport listener contract without any behaviour: the lifecycle calls do
 * nothing, no endpoint references are reported and no session context is supplied.
 */
package com.elronor.webservices.protocols.ws2.axis2.packaging;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.TransportListener;

public class InterchangeMessageListener implements TransportListener {

	@Override
	public void init(ConfigurationContext axisConf, TransportInDescription transprtIn) throws AxisFault {
	}

	@Override
	public void start() throws AxisFault {
	}

	@Override
	public void stop() throws AxisFault {
	}

	@Override
	public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
		// Returns an empty array rather than null, so callers that loop over the result see zero
		// endpoints.
		return new EndpointReference[0];
	}

	@Override
	public SessionContext getSessionContext(MessageContext messageContext) {
		// No session context is tied to any incoming message.
		return null;
	}

	@Override
	public void destroy() {
	}

	@Override
	public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {
		// No single endpoint reference is offered for any service or address.
		return null;
	}

}
