/*
 * Serializes the outgoing Axis2 message into the collaboration message held in the "ci.message"
 * property instead of onto a connection. invoke replaces that message's content with a new
 * VirtualData and passes a stream over it to writeMessage, which recomputes the MTOM, SwA and REST
 * flags, builds an OMOutputFormat and calls writeToOutputStream. The bytes written are a header
 * block (Content-Type, any protocol metadata headers, SOAPAction for SOAP 1.1 requests), a blank
 * CRLF line, then the body as plain XML or a MIME package. A message counts as a response when it
 * refers to another message.
 */
package com.elronor.webservices.protocols.ws2.axis2.packaging;

import com.dalrolia.transport.TransportConstants;
import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.common.CycloneMetadataHeaders;
import com.elronor.collaboration.Message;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.protocols.as4.AS4Util;
import com.elronor.webservices.soap.SOAPMessageException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.MIMEOutputUtils;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.http.HTTPTransportUtils;
import org.apache.log4j.Logger;

public class InterchangeMessageSender extends AbstractHandler implements TransportSender {
	private static final Logger logger = Logger.getLogger(InterchangeMessageSender.class);

	@Override
	public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		Message receivedMessage = (Message)msgContext.getProperty("ci.message");

		// The null check guards the state lookup; an absent message or one still in state "New" is
		// left untouched and the chain simply continues.
		if (receivedMessage != null && !receivedMessage.getCurrentState().getName().equals("New")) {
			// Any earlier content of the collaboration message is replaced before anything is
			// written.
			OutputStream outStream = getOutputStream(getCollaborationMessage(msgContext));
			writeMessage(msgContext, outStream);
		}
		return InvocationResponse.CONTINUE;
	}

	@Override
	public void cleanup(MessageContext msgcontext) throws AxisFault {
	}

	@Override
	public void init(ConfigurationContext confContext, TransportOutDescription transportOut)
			throws AxisFault {
	}

	@Override
	public void stop() {
	}

	/**
	 * Provides an output stream that writes into new content of the collaboration message.
	 */
	private OutputStream getOutputStream(Message ciMsg) throws AxisFault {
		VirtualData stageSpaceData = new VirtualData();
		// The VirtualData is attached before the stream is returned, so every byte written through
		// the stream becomes the message content.
		ciMsg.setContent(stageSpaceData);
		return new VirtualDataOutputStream(stageSpaceData);
	}

	/**
	 * Get correct format (SOAP 1.1 or 1.2, MTOM, SwA, etc.) of the output message, and write
	 * it to the given output stream
	 */
	private void writeMessage(MessageContext msgContext, OutputStream outputStream) throws AxisFault {
		SOAPEnvelope envelope = msgContext.getEnvelope();
		OMElement outputMessage = envelope;

		// For REST only the first child of the body is written; a null envelope, or REST with an
		// empty body, leaves outputMessage null and ends in the fault below.
		if (envelope != null && msgContext.isDoingREST()) {
			outputMessage = envelope.getBody().getFirstElement();
		}

		if (outputMessage == null) {
			throw new AxisFault("Output message is null");
		}

		try {
			// The flags are recomputed here because writeToOutputStream reads them back from the
			// context when it picks the body layout.
			msgContext.setDoingMTOM(HTTPTransportUtils.doWriteMTOM(msgContext));
			msgContext.setDoingSwA(HTTPTransportUtils.doWriteSwA(msgContext));
			msgContext.setDoingREST(HTTPTransportUtils.isDoingREST(msgContext));

			OMOutputFormat format = new OMOutputFormat();
			format.setSOAP11(msgContext.isSOAP11());
			format.setDoOptimize(msgContext.isDoingMTOM());

			// If the MessageFragment flag for this message is set to "true" and MTOM is in-use, then VRS should never use SwA format.
			if (!AS4Util.isFragment(getCollaborationMessage(msgContext)) || !msgContext.isDoingMTOM()) {
				format.setDoingSWA(msgContext.isDoingSwA());
			}

			format.setCharSetEncoding(getCharacterSetEncoding(msgContext));
			writeToOutputStream(msgContext, outputStream, format);

			// Marks the operation as answered, when there is an operation context.
			if (msgContext.getOperationContext() != null) {
				msgContext.getOperationContext().setProperty("RESPONSE_WRITTEN", "true");
			}

		} catch (XMLStreamException | FactoryConfigurationError | IOException e) {
			throw new AxisFault("Error writing Interchange message", e);
		}
	}

	/**
	 * Build the correct format of the output message (SOAP 1.1 or 1.2, MTOM, SwA, etc.)
	 */
	private void writeToOutputStream(MessageContext msgContext, OutputStream outputStream, OMOutputFormat format) throws XMLStreamException, IOException {
		// Chooses the same element as writeMessage: the first body child for REST, otherwise the
		// whole envelope.
		OMElement dataOut = msgContext.isDoingREST() ? msgContext.getEnvelope().getBody().getFirstElement() : msgContext.getEnvelope();
		format.setAutoCloseWriter(true);

		// Header lines go first; the CRLF written after them leaves a blank line that separates
		// the headers from the body.
		outputStream.write(StringUtil.encode(getContentType(msgContext, format)));

		// We need to add Cyclone Metadata Headers to AS4 Messages if there are any.
		if (doAS4MessageAttributesExist(msgContext)) {
			addAS4AttributesToHttpHeader(msgContext, outputStream);
		}
		if (shouldIncludeSoapActionHeader(msgContext)) {
			outputStream.write(StringUtil.encode(getSoapActionHeader(msgContext)));
		}
		outputStream.write(TransportConstants.CRLF_ENCODED);
		// A MIME package is built only for SwA and never for REST.
		if (msgContext.isDoingSwA() && !msgContext.isDoingREST()) {
			// If the MessageFragment flag for this message is set to "true" and MTOM is in-use, then VRS should never use SwA format.
			if (AS4Util.isFragment(getCollaborationMessage(msgContext)) && msgContext.isDoingMTOM()) {
				// The body is serialized with the fresh default envelopeFormat, while the SOAP
				// 1.2, no-optimize and SwA settings are applied to format, which is then used for
				// the MIME packaging.
				StringWriter bufferedSOAPBody = new StringWriter();
				OMOutputFormat envelopeFormat = new OMOutputFormat();
				format.setSOAP11(false);
				format.setDoOptimize(false);
				format.setDoingSWA(true);
				dataOut.serializeAndConsume(bufferedSOAPBody, envelopeFormat);

				// With UTF-8 this yields: application/xop+xml; charset=UTF-8;
				// type="application/soap+xml".
				String contentType = "application/xop+xml; charset=" + format.getCharSetEncoding() +
						";" + " " + "type"
						+ "=" + "\"" + "application/soap+xml" + "\"";

				DataHandler dh = new DataHandler(bufferedSOAPBody.toString(), "text/xml; charset=" + format.getCharSetEncoding());
				// The buffered envelope becomes the root part, and each entry of the attachment
				// map is written as a further MIME part.
				MIMEOutputUtils.writeDataHandlerWithAttachmentsMessage(dh, contentType, outputStream, msgContext.getAttachmentMap().getMap(), format);
			} else {
				StringWriter bufferedSOAPBody = new StringWriter();
				dataOut.serializeAndConsume(bufferedSOAPBody, format);
				MIMEOutputUtils.writeSOAPWithAttachmentsMessage(bufferedSOAPBody, outputStream, msgContext.getAttachmentMap(), format);
			}
		} else {
			// Without SwA the XML goes straight to the stream with no MIME wrapping.
			dataOut.serializeAndConsume(outputStream, format);
		}
	}

	/**
	 * Example: a SOAP 1.2 request with action "urn:a" gives the line Content-Type: <format content
	 * type>; action="urn:a" followed by CRLF.
	 */
	private String getContentType(MessageContext msgContext, OMOutputFormat format) {
		StringBuilder contentType = new StringBuilder();
		contentType.append("Content-Type");
		contentType.append(":");
		contentType.append(" ");
		contentType.append(format.getContentType());
		if (shouldContentTypeIncludeSoapAction(msgContext)) {
			contentType.append(";");
			contentType.append(" ");
			contentType.append("action");
			contentType.append("=");
			contentType.append("\"");
			contentType.append(msgContext.getSoapAction());
			contentType.append("\"");
		}
		contentType.append("\r\n");
		return contentType.toString();
	}

	private String getSoapActionHeader(MessageContext msgContext) {
		StringBuilder soapAction = new StringBuilder();
		soapAction.append("SOAPAction");
		soapAction.append(":");
		soapAction.append(" ");
		// A blank or null action still produces the header, with an empty value: "SOAPAction: "
		// followed by CRLF.
		soapAction.append(StringUtil.isNullEmptyOrBlank(msgContext.getSoapAction()) ? "" : msgContext.getSoapAction());
		soapAction.append("\r\n");
		return soapAction.toString();
	}

	/**
	 * Lookup order: the message property, then the operation context property, then UTF-8 as the
	 * default.
	 */
	private String getCharacterSetEncoding(MessageContext msgContext) {
		String encoding = (String)msgContext.getProperty("CHARACTER_SET_ENCODING");
		if (encoding == null) {
			OperationContext opctx = msgContext.getOperationContext();
			if (opctx != null) {
				encoding = (String)opctx.getProperty("CHARACTER_SET_ENCODING");
			}
		}
		return (encoding == null) ? "UTF-8" : encoding;
	}

	/**
	 * This predicate and the next one never both hold, so the action is carried either in its own
	 * header (SOAP 1.1) or inside Content-Type (SOAP 1.2), and never for responses.
	 */
	private boolean shouldIncludeSoapActionHeader(MessageContext msgContext) {
		return !isResponse(msgContext) && msgContext.isSOAP11();
	}

	private boolean shouldContentTypeIncludeSoapAction(MessageContext msgContext) {
		return !isResponse(msgContext) && !msgContext.isSOAP11() && !StringUtil.isNullEmptyOrBlank(msgContext.getSoapAction());
	}

	/**
	 * A missing collaboration message is treated as a request: the fault is swallowed and false is
	 * returned.
	 */
	private boolean isResponse(MessageContext msgContext) {
		try {
			return getCollaborationMessage(msgContext).getRefToMessage() != null;
		} catch (AxisFault axisFault) {
			return false;
		}
	}

	private Message getCollaborationMessage(MessageContext msgContext) throws AxisFault {
		Message ciMsg = (Message)msgContext.getProperty("ci.message");
		if (ciMsg == null) {
			// no ci.message in msgContext - throw an axis fault.
			throw AxisFault.makeFault(new SOAPMessageException("Collaboration message cannot be null."));

		}
		return ciMsg;
	}

	private boolean doAS4MessageAttributesExist(MessageContext msgContext) throws IOException {
		// True only when the message's business protocol declares at least one metadata name; a
		// missing collaboration or protocol gives false.
		Message ciMsg = getCollaborationMessage(msgContext);
		// for protocols that can have metadata name/value pairs
		if (ciMsg != null && ciMsg.getBinaryCollaboration() != null && ciMsg.getBinaryCollaboration().getBusinessProtocol() != null
				&& !ciMsg.getBinaryCollaboration().getBusinessProtocol().getMetadataNames().isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This adds the Cyclone MetaData headers to the raw HTTP Message.
	 * 
	 * @param msgContext the message context
	 * @param outputStream The output stream that the HTTP is written to.
	 * @throws IOException if something happens writing to the output stream.
	 */
	private void addAS4AttributesToHttpHeader(MessageContext msgContext, OutputStream outputStream) throws IOException {
		// Called only after doAS4MessageAttributesExist returned true, so the collaboration and
		// protocol are known to be non-null here.
		Message ciMsg = getCollaborationMessage(msgContext);
		// get the metadata values out of the CycloneMetadataHeader...
		CycloneMetadataHeaders headers = CycloneMetadataHeaders.getInstance(ciMsg, ciMsg.getBinaryCollaboration().getBusinessProtocol().getMetadataNames());
		InternetHeaders ih = headers.getInternetHeaders();
		for (Enumeration em = ih.getAllHeaders(); em.hasMoreElements();) {
			Header header = (Header)em.nextElement();
			if (logger.isDebugEnabled()) {
				logger.debug("Adding Cyclone Metadata Header to AS4 Message: " + header.getName() + " " + header.getValue());
			}
			// Each header is written as a "Name: value" line ended by CRLF, among the other header
			// lines.
			String newHeader = header.getName() + ": " + header.getValue() + "\r\n";
			outputStream.write(StringUtil.encode(newHeader));
		}
	}
}
