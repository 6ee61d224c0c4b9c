/*
 * Builds outgoing ASx messages, both payloads and MDNs, by setting the ASx-To and ASx-From
 * headers, an optional subject, and the sender contact email as From. Payloads also take
 * compression, a receipt request and security from the collaboration's ASx business protocol. MDNs
 * take receipt content and security only. Building a receipt request also records the requested
 * receipt type on the packaged state.
 */
package com.elronor.businessprotocols.ediint.asx;

import com.elronor.businessprotocols.ediint.EdiintProtocolSender;
import com.elronor.collaboration.ASx;
import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.asx.ASxMessage;
import com.elronor.ediintmsg.asx.ASxReceiptRequest;
import com.elronor.packager.mime.InterchangeSubject;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;

public class ASxProtocolSender extends EdiintProtocolSender {
	/**
	 * MDN addressing comes from the ediint.mdn.From and ediint.mdn.To metadata. The proprietary
	 * subject uses the immediate receiver and sender, falls back to the SubjectHeader metadata,
	 * and is otherwise left unset. No compression or receipt request is applied to an MDN.
	 */
	protected EdiintMessage getPackagingMessage_Mdn(Message mdnMessage)
			throws ProtocolHandlerException, PartyManagerException {
		ASxMessage asxMessage = new ASxMessage();
		asxMessage.setReceipt(buildEdiintReceipt(mdnMessage));

		asxMessage.setASxFrom(mdnMessage.getMetadata("ediint.mdn.From"));
		asxMessage.setASxTo(mdnMessage.getMetadata("ediint.mdn.To"));

		String senderContactEmail = getSenderContactEmail(mdnMessage);
		asxMessage.setFrom(senderContactEmail);

		if (shouldSetProprietarySubjectHeader(mdnMessage)) {
			asxMessage.setSubject(new InterchangeSubject(getImmediateReceiver(mdnMessage),
					getImmediateSender(mdnMessage)).toString());
		} else if (shouldSetSubjectHeaderFromMetadata(mdnMessage)) {
			asxMessage.setSubject(mdnMessage.getMetadata("SubjectHeader"));
		}

		setMessageSecurity(asxMessage, (ASx) mdnMessage.getBinaryCollaboration()
				.getBusinessProtocol());
		return asxMessage;
	}

	protected EdiintMessage getPackagingMessage(Message message) throws ProtocolHandlerException {
		ASxMessage asxMessage = new ASxMessage();
		ASx asx = (ASx) message.getBinaryCollaboration().getBusinessProtocol();

		// Each side chooses between the true and the immediate routing id on its own, so the To
		// and From headers can mix the two.
		asxMessage.setASxTo(shouldUseTrueReceiverRoutingId(message) ? getTrueReceiver(message)
				: getImmediateReceiver(message));
		asxMessage.setASxFrom(shouldUseTrueSenderRoutingId(message) ? getTrueSender(message)
				: getImmediateSender(message));

		setTrueSenderAndReceiver(asxMessage, message);

		// Unlike the MDN path, the proprietary subject here always names the true receiver and
		// sender, whichever ids went into the ASx headers.
		if (shouldSetProprietarySubjectHeader(message)) {
			asxMessage.setSubject(new InterchangeSubject(getTrueReceiver(message),
					getTrueSender(message)).toString());
		} else if (shouldSetSubjectHeaderFromMetadata(message)) {
			asxMessage.setSubject(message.getMetadata("SubjectHeader"));
		}

		String senderContactEmail = getSenderContactEmail(message);
		asxMessage.setFrom(senderContactEmail);
		setCompression(asxMessage, asx.getCompressionType());
		setReceiptRequest(asxMessage, asx, senderContactEmail);
		setMessageSecurity(asxMessage, asx);
		return asxMessage;
	}

	/**
	 * Without an acknowledgement request, nothing is added and the packaged state is untouched. A
	 * signed MDN request carries the digest algorithm, which is also recorded as the MIC
	 * algorithm. An unsigned request records only the receipt type.
	 */
	protected void setReceiptRequest(ASxMessage asxMessage, ASx businessProtocol,
			String senderContactEmail) {
		if (!businessProtocol.isAckRequested()) {
			return;
		}
		EdiintMessageSecurity messageSecurity = (EdiintMessageSecurity) businessProtocol
				.getMessageSecurity();
		if (messageSecurity.isMdnSigned()) {
			asxMessage.setReceiptRequest(new ASxReceiptRequest(senderContactEmail, messageSecurity
					.getMdnDigestAlgorithm()));
			getPackagedState().setReceiptRequested(ReceiptType.SIGNED);
			getPackagedState().setReceiptMicAlgorithm(
					messageSecurity.getMdnDigestAlgorithm().toString());
		} else {
			asxMessage.setReceiptRequest(new ASxReceiptRequest(senderContactEmail));
			getPackagedState().setReceiptRequested(ReceiptType.UNSIGNED);
		}
	}

	protected String getMessagingProtocolType() {
		return "ASx";
	}

	protected String getMessagingProtocolVersion() {
		return "1.0";
	}
}
