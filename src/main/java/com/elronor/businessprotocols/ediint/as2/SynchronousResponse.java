package com.elronor.businessprotocols.ediint.as2;

import com.elronor.collaboration.Message;
import com.elronor.ediintmsg.as2.AS2Message;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.http.HttpResponseCode;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class will process the HTTP response and validate the reply as expected or not expected.
 * It will check the HTTP response code and the content to determine the proper handling
 */
public class SynchronousResponse {

	private static final Logger logger = Logger.getLogger(SynchronousResponse.class);

	private Message message;
	private AS2Message as2Message;

	/**
	 * Returns null rather than throwing when the received message refers to no earlier message, so
	 * callers must check for null. A null receivedMessage throws IllegalArgumentException.
	 */
	public static SynchronousResponse getInstance(Message receivedMessage, AS2Message as2Message) {
		return isSynchronousResponse(receivedMessage) ? new SynchronousResponse(receivedMessage, as2Message) : null;
	}

	private SynchronousResponse(Message receivedMessage, AS2Message as2Message) {
		if (receivedMessage == null) {
			throw new IllegalArgumentException("message cannot be null.");
		} else if (as2Message == null) {
			throw new IllegalArgumentException("as2Message cannot be null.");
		}
		this.message = receivedMessage;
		this.as2Message = as2Message;
	}

	/**
	 * The HTTP error check runs first, so an error code is reported as a transport send failure
	 * even when the body would also fail the MDN checks.
	 */
	public void validate() throws SynchronousResponseException {
		// Make sure we don't have an HTTP Error response code
		HttpResponseCode httpResponseCode = HttpResponseCode.build(message.getMetadata("TransportResponseCode"));
		if (httpResponseCode.isHttpErrorResponse()) {
			throw new SynchronousResponseException("HTTP Error response received: " + httpResponseCode, EventType.Messaging_Transport_SendFailure, new ExtendedEventContent("HTTP Error Response", httpResponseCode.toString()));
		}

		// When an MDN is expected, the response must carry both AS2-To and AS2-From. When none is
		// expected, such a response is rejected and any other body is only marked ignored.
		if (isSynchronousMdnExpected()) {
			if (!isAs2()) {
				throw new SynchronousResponseException("Synchronous MDN expected but not received.", EventType.Messaging_Message_UnexpectedResponse, new ExtendedEventContent("Error", "Synchronous MDN expected but not received"));
			}
		} else {
			if (isAs2()) {
				throw new SynchronousResponseException("Synchronous AS2 message received but not expected.", EventType.Messaging_Message_UnexpectedResponse, new ExtendedEventContent("Error", "Synchronous AS2 message received but not expected"));
			}

			// If we are here, then we have a response content that we are ignoring. Set the state to ignored.
			message.setIgnoredState("Http 200 response with ignorable content");
		}
	}

	/**
	 * Every branch that cannot confirm an outstanding synchronous MDN returns false; only the
	 * final branch returns true.
	 */
	private boolean isSynchronousMdnExpected() {
		// If there is no original message, then we have no idea if we are expecting MDN or not, so just
		// assume we are not.
		Message originalMessage = getOriginalMessage();
		if (originalMessage == null) {
			logger.warn("Unable to find original message while processing receipt message with core Id=" + message.getCoreId());
			return false;
		} else if (originalMessage.getType() == 2) {
			// if the original message was a receipt it definitely isn't expecting a mdn back
			logger.warn("Payload unexpectedly received in response to receipt message with core Id=" + message.getCoreId());
			return false;
		} else if (originalMessage.getCurrentState().isFinal()) {
			logger.warn("Receipt message with core Id=" + message.getCoreId() + " is for a message with a non-final state; state=" + originalMessage.getCurrentState().getName() + "; core Id=" + originalMessage.getCoreId());
			return false;
		} else if (!originalMessage.getCurrentPackagingState().isReceiptRequested()) {
			logger.warn("A receipt was received in response to a message that did not request one; original message core Id=" + originalMessage.getCoreId());
			return false;
		} else if (!StringUtils.isBlank(originalMessage.getMetadata("ediint.mdn.AsynchronousUrl"))) {
			logger.info("A synchronous response was received for a message that requested an asynchronous response; original message core Id=" + originalMessage.getCoreId() + ", disposition notification URL=" + originalMessage.getMetadata("ediint.mdn.AsynchronousUrl"));
			return false;
		} else {
			return true;
		}
	}

	public Message getOriginalMessage() {
		return message.getRefToMessage();
	}

	/**
	 * Returns true if the as2Message originally passed in to the constructor contains AS2-From and
	 * AS2-To headers.
	 */
	private boolean isAs2() {
		return !StringUtils.isBlank(as2Message.getAS2To()) && !StringUtils.isBlank(as2Message.getAS2From());
	}

	/**
	 * Returns <code>true</code> if <code>message</code> is a synchronous response to another message, <code>false</code>
	 * otherwise.
	 * 
	 * @param message
	 *            The incoming message.
	 */
	private static boolean isSynchronousResponse(Message message) {
		if (message == null) {
			throw new IllegalArgumentException("message cannot be null.");
		}

		// A response counts as synchronous exactly when it references an earlier message.
		return message.getRefToMessage() != null;
	}

}
