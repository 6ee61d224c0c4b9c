package com.elronor.webservices.protocols.ws2.axis2.soap;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.rules.actions.MessageWrapper;
import com.elronor.collaboration.transport.rm.RMSequence;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.ExceptionUtil;
import com.elronor.webservices.protocols.as4.AS4Util;
import com.elronor.webservices.protocols.ws2.axis2.handlers.util.RMUtil;

import java.io.IOException;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAP11Version;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.addressing.RelatesTo;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.OutOnlyAxisOperation;
import org.apache.axis2.engine.AxisEngine;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds a SOAP fault for a received message, wraps it in a Message addressed back to the sender,
 * and sends it over the interchange transport. Subclasses supply the version-specific parts.
 */
public abstract class SOAPFaultBuilder
{
	private static final Logger logger = Logger.getLogger(SOAPFaultBuilder.class.getName());

	/**
	 * Logs the exception's class and message at debug level, and its stack trace only at trace
	 * level. It then converts the exception with AxisFault.makeFault.
	 */
	public Message createSOAPFault(MessageContext receivedContext, Message receivedMessage, Exception e, EventType eventType)
			throws SOAPException, IOException
	{
		if (logger.isDebugEnabled())
		{
			StringBuilder buf = new StringBuilder("Exception ");
			buf.append(e.getClass().getSimpleName());
			buf.append(", message: ").append(e.getMessage());

			if (logger.isTraceEnabled())
			{
				buf.append("\nStacktrace: ");
				buf.append(ExceptionUtil.stackTrace2String(e));
			}

			logger.debug(buf.toString());
		}

		return createSOAPFault(receivedContext, receivedMessage, AxisFault.makeFault(e), eventType);
	}

	public Message createSOAPFault(MessageContext receivedContext, Message receivedMessage, AxisFault axisFault, EventType eventType)
			throws SOAPException, IOException
	{
		// receivedMessage must not be null, and receivedContext is dereferenced below, so it must
		// not be null either.
		if (receivedMessage == null)
		{
			throw new IllegalArgumentException("refToMessage cannot be null");
		}

		// Get the Business Protocol
		BusinessProtocol bp = receivedMessage.getConsumptionExchangePoint() != null ? BusinessProtocol.getInstance(receivedMessage
				.getConsumptionExchangePoint()) : null;

		// Create a new message for the fault
		Message faultMessage = new Message(null);

		// Build SOAP Fault portion of the message
		SOAPEnvelope faultEnvelope = buildFaultSoapEnvelope(axisFault);
		faultMessage.setMetadata("DocumentType", "SOAP Fault");
		faultMessage.setType(2);
		faultMessage.setRefToMessage(receivedMessage);

		// Set DeliveryExchange or ConnectionId to ensure correct response code
		String connId = receivedMessage.getMetadata("ConnectionId");
		// parseBoolean of a missing value is false. This branch reads the consumption exchange
		// point, which must therefore be set when there is no ConnectionId.
		if (connId == null && !Boolean.parseBoolean(receivedMessage.getMetadata("UsePartnerDeliveryExchangeForFault")))
		{
			faultMessage.setMetadata("DeliveryExchangeId", receivedMessage.getConsumptionExchangePoint().getObjectIdAsString());
		}
		// This changes the received message, not the fault, so that its transport response reports
		// an internal error.
		receivedMessage.setMetadata("TransportResponseCode", HttpResponseCode.INTERNAL_ERROR.toString());

		faultMessage.setMetadata("SOAPVersion", receivedMessage.getMetadata("SOAPVersion"));
		// Copied even when null. updateRMFaultContext may remove it again.
		faultMessage.setMetadata("ConnectionId", connId);

		// Set Message Senders
		faultMessage.setSenderPartyId(receivedMessage.getReceiverPartyId());
		faultMessage.setSenderRoutingId(receivedMessage.getReceiverRoutingId());

		// Set Message Receivers
		faultMessage.setReceiverPartyId(receivedMessage.getSenderPartyId());
		faultMessage.setReceiverRoutingId(receivedMessage.getSenderRoutingId());

		// Set references
		faultMessage.setRefToMessage(receivedMessage);

		CreatedReceiptState receiptState = signalCreateReceiptState(bp);
		faultMessage.setUnpackagedState(receiptState, null);

		// Build the message context for sending the fault
		MessageContext faultMsgContext = new MessageContext();
		faultMsgContext.setEnvelope(faultEnvelope);

		faultMsgContext.setConfigurationContext(receivedContext.getConfigurationContext());
		// A throwaway out-only operation, service context and anonymous service let AxisEngine
		// send without a deployed service.
		faultMsgContext.setAxisOperation(new OutOnlyAxisOperation());
		faultMsgContext.setServiceContext(new ServiceContext());
		faultMsgContext.setAxisService(new AxisService(ServiceClient.ANON_OUT_ONLY_OP.getLocalPart()));
		faultMsgContext.setTo(receivedContext.getFrom());

		// Set From so runtime can dispatch
		// use the "To" from the received message, falling back to the consumption URL if it is missing, blank or the default endpoint
		EndpointReference localEndPointReference = receivedContext.getTo();
		// From is only replaced when a consumption URL exists and To is missing, blank, or the
		// default ExchangeService endpoint.
		if (StringUtils.isNotBlank(receivedMessage.getConsumptionUrl())
				&& (localEndPointReference == null || StringUtils.isBlank(localEndPointReference.getAddress()) || "http://localhost/axis2/services/ExchangeService/handleMessage"
						.equals(localEndPointReference.getAddress())))
		{
			localEndPointReference = new EndpointReference(receivedMessage.getConsumptionUrl());
		}
		faultMsgContext.setFrom(localEndPointReference);

		faultMsgContext.setWSAAction("http://www.w3.org/2005/08/addressing/fault");

		// take care of advanced ws stuff
		updateRMFaultContext(receivedContext, receivedMessage, faultMsgContext, faultMessage);

		// WS-A extras
		if (receivedContext.getMessageID() != null)
		{
			// RelatesTo is only added when the received message had a MessageID.
			faultMsgContext.setRelationships(new RelatesTo[] { new RelatesTo(receivedContext.getMessageID()) });
		}

		faultMsgContext.setProperty("ci.message", faultMessage);
		faultMsgContext.setProperty("ci.inlineMessage", new MessageWrapper(faultMessage));

		// If AS4 create a signal message
		if (bp != null && "AS4".equals(bp.getType()))
		{
			// For AS4, the fault signal message is created before the send, while the context is
			// still being built.
			AS4Util.createFaultSignalMessage(faultMsgContext);
		}

		// Send the fault through the interchange transport
		faultMsgContext.setTransportOut(receivedContext.getConfigurationContext().getAxisConfiguration()
				.getTransportOut("interchange"));

		// The packaged state below is built only after sending. For AS4 the MessageId metadata is
		// read from the fault message at that point.
		AxisEngine.sendFault(faultMsgContext);

		faultMessage.setContentMimeType(getContentType());

		PackagedMessageState packagedSignalState = PackagedMessageState.createInstance(true);

		if (bp != null && "AS4".equals(bp.getType()))
		{
			// These protocol values must stay in step with signalCreateReceiptState.
			packagedSignalState.setMessagingProtocol("AS4", "1.2");
			String messageId = faultMessage.getMetadata("MessageId");
			packagedSignalState.setMessageId(messageId);
		}
		else
		{
			packagedSignalState.setMessagingProtocol("webservices", "1.0");
		}

		faultMessage.setPackagedState(packagedSignalState, faultMessage.getContent());

		return faultMessage;

	}

	/**
	 * Does nothing unless the received message carries rm.sequence.message.type metadata.
	 */
	private void updateRMFaultContext(MessageContext receivedMsgContext, Message receivedMessage, MessageContext faultContext, Message faultMessage)
	{
		if (receivedMessage.getMetadata("rm.sequence.message.type") == null)
		{
			return;
		}

		SequenceMessage sequenceMessage = SequenceManager.getSequenceMessage(receivedMsgContext.getMessageID(), 0);

		faultContext.setMessageID(RMUtil.getUUID());

		faultContext.setFrom(receivedMsgContext.getTo());

		// With no known sequence the fault goes to ReplyTo. Otherwise it goes to the sequence's
		// AcksTo.
		if (sequenceMessage == null)
		{
			faultContext.setTo(receivedMsgContext.getReplyTo());
		}
		else
		{
			RMSequence sequence = sequenceMessage.getSequence();
			faultContext.setTo(new EndpointReference(sequence.getAcksTo()));
		}

		// ConnectionId is kept only for a WS-MC anonymous To, so other faults are not sent on the
		// inbound connection.
		if (!faultContext.getTo().getAddress().startsWith("http://docs.oasis-open.org/ws-rx/wsmc/200702/anonymous"))
		{
			faultMessage.removeMetadata("ConnectionId");
		}

		faultContext.setWSAAction("http://docs.oasis-open.org/ws-rx/wsrm/200702/fault");
		// ReplyTo "none" means no reply to the fault is expected.
		faultContext.setReplyTo(new EndpointReference("http://www.w3.org/2005/08/addressing/none"));
	}

	/**
	 * Build fault SOAPEnvelope depending on what the given axisFault contains.
	 * 
	 * @param axisFault
	 *            AxisFault.
	 * @return SOAPEnvelope.
	 */
	private SOAPEnvelope buildFaultSoapEnvelope(AxisFault axisFault)
	{

		SOAPEnvelope envelope = getDefaultFaultEnvelope();

		SOAPFault fault = envelope.getBody().getFault();
		// Decides whether the code text goes into Code itself (1.1) or into its Value child (1.2).
		boolean isSOAP11 = envelope.getVersion() instanceof SOAP11Version;

		setFaultCode(axisFault, fault, isSOAP11);

		setFaultReason(axisFault, fault);

		setFaultNode(axisFault, fault);

		setFaultRole(axisFault, fault);

		setFaultDetail(axisFault, fault);

		setWSRMFault(envelope.getHeader(), axisFault);

		return envelope;
	}

	/**
	 * Appends a WSRM fault header if the fault code uses the WSRM namespace.
	 * 
	 * @param header
	 * @param fault
	 */
	protected abstract void setWSRMFault(SOAPHeader header, AxisFault fault);

	/**
	 * Returns the default SOAP envelope
	 */
	protected abstract SOAPEnvelope getDefaultFaultEnvelope();

	/**
	 * Set soap fault code.
	 * 
	 * @param axisFault
	 *            This axisFault object contains faultCode.
	 * @param fault
	 *            This object will be set the fault code.
	 */
	protected abstract void setFaultCode(AxisFault axisFault, SOAPFault fault);
	
	/*
	 * Set soap fault code
	 */
	private void setFaultCode(AxisFault axisFault, SOAPFault fault, boolean isSOAP11)
	{
		// Same rules as the subclasses: a local part with no colon gets a prefix, defaulting to
		// axis2 with its namespace declared. A missing code falls back to getSenderFaultCode.
		QName faultCodeQName = axisFault.getFaultCode();

		if (faultCodeQName != null)
		{
			String soapFaultCode;

			if (faultCodeQName.getLocalPart().indexOf(":") == -1)
			{
				String prefix = faultCodeQName.getPrefix();
				String uri = faultCodeQName.getNamespaceURI();

				prefix = (prefix == null || "".equals(prefix)) ? "axis2" : prefix;
				uri = (uri == null || "".equals(uri)) ? "http://ws.apache.org/namespaces/axis2" : uri;

				soapFaultCode = prefix + ":" + faultCodeQName.getLocalPart();
				fault.declareNamespace(uri, prefix);
			}
			else
			{
				soapFaultCode = faultCodeQName.getLocalPart();
			}

			if (isSOAP11)
			{
				fault.getCode().setText(soapFaultCode);
			}
			else
			{
				fault.getCode().getValue().setText(soapFaultCode);
			}
		}
		else
		{
			if (isSOAP11)
			{
				fault.getCode().setText(getSenderFaultCode());
			}
			else
			{
				fault.getCode().getValue().setText(getSenderFaultCode());
			}
		}
	}

	/**
	 * Gets the specific SOAP implementations sender fault code.
	 */
	protected abstract String getSenderFaultCode();

	/**
	 * Set soap fault reason.
	 * 
	 * @param axisFault
	 *            This axisFault object contains reason.
	 * @param fault
	 *            This object will be set the fault reason.
	 */
	protected abstract void setFaultReason(AxisFault axisFault, SOAPFault fault);

	/**
	 * Set soap fault role.
	 * 
	 * @param axisFault
	 *            This axisFault object contains fault role.
	 * @param fault
	 *            This object will be set the fault role.
	 */
	private void setFaultRole(AxisFault axisFault, SOAPFault fault)
	{
		// The role is only copied when the AxisFault has a role element.
		if (axisFault.getFaultRoleElement() != null)
		{
			fault.setRole(axisFault.getFaultRoleElement());
		}
	}

	/**
	 * Set SOAP fault node.
	 * 
	 * @param axisFault
	 *            This axisFault object contains fault node.
	 * @param fault
	 *            This object will be set the fault node.
	 */
	protected abstract void setFaultNode(AxisFault axisFault, SOAPFault fault);

	/**
	 * Set soap fault detail.
	 * 
	 * @param axisFault
	 *            This axisFault object contains detail.
	 * @param fault
	 *            This object will be set the detail.
	 */
	private void setFaultDetail(AxisFault axisFault, SOAPFault fault)
	{
		OMElement detail = axisFault.getDetail();
		// The detail is only added when present. Otherwise the fault's Detail stays empty.
		if (detail != null)
		{
			fault.getDetail().addDetailEntry(detail);
		}
	}

	/**
	 * Creates the receipt state for the fault message, using the AS4 messaging protocol for AS4 and web services otherwise.
	 * 
	 * @param bp
	 *            BusinessProtocol object
	 * @return CreatedReceiptState.
	 */
	private CreatedReceiptState signalCreateReceiptState(BusinessProtocol bp)
	{
		CreatedReceiptState receiptState = new CreatedReceiptState();

		// These protocol values must stay in step with the packaged state set in createSOAPFault.
		if (bp != null && "AS4".equals(bp.getType()))
		{
			receiptState.setMessagingProtocol("AS4", "1.2");
		}
		else
		{
			receiptState.setMessagingProtocol("webservices", "1.0");
		}

		return receiptState;
	}

	/**
	 * Returns the specific implementation's content type
	 */
	protected abstract String getContentType();

}
