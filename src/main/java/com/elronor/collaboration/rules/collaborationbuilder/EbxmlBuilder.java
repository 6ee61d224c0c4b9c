package com.elronor.collaboration.rules.collaborationbuilder;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.webservices.collaboration.ebxml.Ebxml;
import com.elronor.webservices.collaboration.ebxml.EbxmlMessageSecurity;
import com.elronor.webservices.collaboration.ebxml.EbxmlReliableMessaging;
import com.elronor.webservices.soap.util.MessageUtil;

import org.apache.log4j.Logger;

/**
 * This class builds a collaboration. It contains methods which call from the
 * Collaboration Builder interface.
 */
public class EbxmlBuilder extends AbstractEbxmlCpaBuilder {
	private static final Logger logger = Logger.getLogger(EbxmlBuilder.class);

	public EbxmlBuilder() {
	}

	/**
	 * When a CPA is present the exchange point is left as it is. Without one, only fault signals
	 * and synchronous responses get the synchronous exchange point here. Every other message keeps
	 * the exchange point it already has.
	 */
	public void fillInExchangePoint() throws CollaborationBuilderException {
		// If there is a CPA we are done
		if (cpa != null) {
			return;
		}
		// Otherwise we need to handle the synchronous exchange point
		// based on the type of message we are sending
		String isFault = getMessage().getMetadata(
				"ebXML.SignalType");
		String isSyncResponse = getMessage().getMetadata(
				"ebXML.IsSyncResponse");
		// Missing metadata counts as neither a fault nor a synchronous response.
		if ((isFault != null && isFault.equals("ebXML.Fault"))
				|| (isSyncResponse != null && MessageUtil
						.parseBoolean(isSyncResponse))) {
			completeBCForSyncResponse();
		}
	}

	/**
	 * Without a CPA, an exchange point that Ebxml rejects is ignored, and the one already on the
	 * protocol stays in place.
	 */
	public void processExchangePoint(ExchangePoint exchangePoint)
			throws CollaborationBuilderException {

		// If we have a CPA let the superclass do this, else complete the ep based
		// on the ExchangePoint interface
		if (cpa != null) {
			super.processExchangePoint(exchangePoint);
		} else if (isValidExchangePoint(exchangePoint)) {
			BusinessProtocol bizProtocol = getWorkingBinaryCollaboration()
					.getBusinessProtocol();
			bizProtocol.setExchangePoint(exchangePoint);
		}
	}

	/**
	 * Null input leaves the protocol unchanged. Resend attempts and interval are copied from any
	 * ReliableMessaging. The ebXML-only settings are copied only when the input is an
	 * EbxmlReliableMessaging; otherwise the values already on the working object are kept.
	 */
	public void processReliableMessaging(ReliableMessaging reliableMessaging)
			throws CollaborationBuilderException {

		if (reliableMessaging == null)
			return;
		EbxmlReliableMessaging existing = getReliableMessaging();
		existing.setResendAttempts(reliableMessaging.getResendAttempts());
		existing.setResendInterval(reliableMessaging.getResendInterval());
		if (reliableMessaging instanceof EbxmlReliableMessaging) {
			existing.setAckRequested(((EbxmlReliableMessaging) reliableMessaging)
					.getAckRequested());
			existing.setAckSignatureRequested(((EbxmlReliableMessaging) reliableMessaging)
					.isAckSignatureRequested());
			existing.setActor(((EbxmlReliableMessaging) reliableMessaging)
					.getActor());
			existing
					.setDuplicateElimination(((EbxmlReliableMessaging) reliableMessaging)
							.isDuplicateElimination());
			existing
					.setMessageOrderSemantics(((EbxmlReliableMessaging) reliableMessaging)
							.getMessageOrderSemantics());
			existing.setPersistDuration(((EbxmlReliableMessaging) reliableMessaging)
					.getPersistDuration());
		}
		getWorkingBinaryCollaboration().getBusinessProtocol()
				.setReliableMessaging(existing);
	}

	/**
	 * Null input leaves the protocol unchanged. The generic security settings are always copied.
	 * Ack signing, ack digest and encryption type are copied only from an EbxmlMessageSecurity;
	 * otherwise the working object keeps its own.
	 */
	public void processMessageSecurity(MessageSecurity messageSecurity)
			throws CollaborationBuilderException {

		if (messageSecurity == null)
			return;
		EbxmlMessageSecurity existing = getMessageSecurity();
		existing.setEncryptionAlgorithm(messageSecurity
				.getEncryptionAlgorithm());
		existing.setEncryptionStrength(messageSecurity.getEncryptionStrength());
		existing.setEncryptionCertificateId(messageSecurity
				.getEncryptionCertificateId());
		existing.setDigestAlgorithm(messageSecurity.getDigestAlgorithm());
		existing.setPSEId(messageSecurity.getPSEId());
		existing.setSignMessage(messageSecurity.isSignMessage());
		existing.setEncryptMessage(messageSecurity.isEncryptMessage());
		if (messageSecurity instanceof EbxmlMessageSecurity) {
			existing.setAckSigned(((EbxmlMessageSecurity) messageSecurity)
					.getAckSigned());
			existing.setAckDigestAlgorithm(((EbxmlMessageSecurity) messageSecurity)
					.getAckDigestAlgorithm());
			existing.setEncryptionType(((EbxmlMessageSecurity) messageSecurity)
					.getEncryptionType());
		}
		getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(
				existing);
	}

	/**
	 * With a CPA the superclass completes everything. Without one, receipts take the MSH signal
	 * path and all other messages take the regular message path.
	 */
	public void fillInTheBlanks() throws CollaborationBuilderException {
		if (cpa != null) {
			super.fillInTheBlanks();
		} else if (getMessage().isReceipt()) {
			completeBCForMSHSignal();
		} else {
			completeBCForMessage();
		}
	}

	public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
		return new Ebxml().isValidExchangePoint(exchangePoint);
	}

	protected String getType() {
		return "ebXML";
	}

	/**
	 * A null protocol never counts as ebXML.
	 */
	protected boolean isType(BusinessProtocol bizProtocol) {
		return bizProtocol != null && "ebXML".equals(bizProtocol.getType());
	}

	/**
	 * Method Description: Completes the binary collaboration specifically for
	 * synchronous responses based on the information in the Message.
	 * 
	 * @exception CollaborationBuilderException
	 *                Fatal error.
	 */
	protected void completeBCForSyncResponse()
			throws CollaborationBuilderException {
		// In case of a sync response the
		// exchange point will be the one we are
		// sending on.
		ExchangePoint exchangePoint = getSynchronousExchangePoint();
		// Sync responses are never selected based on a CPA,
		// so we are cheating a bit here on getWorkingBC
		// not being set/null
		BusinessProtocol ebxml = getWorkingBinaryCollaboration()
				.getBusinessProtocol();
		// The check applies to the exchange point already on the protocol, not to the synchronous
		// one replacing it. If none is set yet, the synchronous one is set without any check.
		ExchangePoint ep = ebxml.getExchangePoint();
		// A synchronous response cannot be sent over SMTP or FTP
		if (ep != null) {
			String type = ep.getTransportType();
			if (type.equals(SmtpExchangePoint.TRANSPORT_TYPE)
					|| type.equals(FtpExchangePoint.TRANSPORT_TYPE)) {
				throw new CollaborationBuilderException(
						"Cannot send synchronous response over ExchangePoint type: "
								+ type);
			}
		}
		ebxml.setExchangePoint(exchangePoint);
	}

	/**
	 * Method Description: Completes the binary collaboration for a MSH Signal
	 * based on the information in the Message.
	 * 
	 * @exception CollaborationBuilderException
	 *                Fatal error.
	 */
	protected void completeBCForMSHSignal() throws CollaborationBuilderException {
		// Build a messageSecurity object that will be used
		// with this collaboration
		EbxmlMessageSecurity messageSecurity = new EbxmlMessageSecurity();
		// Get the sender of the message.
		// This must be a local party.
		// The sender will define the pse to be used.
		Party sender = getBinaryCollaborationBuilder().getSenderParty();
		// Only a local party supplies the PSE here. Any other sender, sponsored included, is
		// rejected: the message is marked with UnknownSender, and then the exception is thrown.
		if (sender.isLocal()) {
			messageSecurity.setPSEId(((LocalParty) sender).getPseId());
			// If a signed acknowledgment was requested, sign the MSH Signal
			// with the message's digest algorithm
			if (shouldSignMSHSignal()) {
				// The signal is signed only when the metadata requests it. An unsigned signal
				// still carries the sender's PSE.
				messageSecurity.setSignMessage(true);
				messageSecurity.setDigestAlgorithm(getMSHSignalDigestAlgorithm());
			}
			// Set the message security object on the collaboration
			getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(
					messageSecurity);

			// The Exchange Point to use is the one used on the originating
			// message
			ExchangePoint exchangePoint = getExchangePoint();
			BusinessProtocol bizProtocol = getWorkingBinaryCollaboration()
					.getBusinessProtocol();
			bizProtocol.setExchangePoint(exchangePoint);
			
		} else {
			// Don't know who to sign with
			getMessage().reject(EventType.Messaging_Message_UnknownSender,
					new ExtendedEventContent("Error",
							"MSH Signal's sender is not a local party."));
			throw new CollaborationBuilderException(
					"MSH Signal's sender is not a local party.");
		}
	}

	/**
	 * Method Description: Completes the bc for a message: fills in the
	 * message security, checks that both business protocols are ebXML and
	 * applies exchange point security.
	 * 
	 * @exception CollaborationBuilderException
	 *                Fatal error.
	 */
	protected void completeBCForMessage() throws CollaborationBuilderException {
		// Security gaps such as a missing PSE or certificate are reported before the protocol type
		// checks run.
		completeBCSecurity();
		// Both business protocols must be ebXML
		BusinessProtocol senderEbxml = getSenderBusinessProtocol();
		if (!senderEbxml.getType().equals("ebXML"))
			throw new CollaborationBuilderException(
					"Sender BusinessProtocol not Ebxml");

		BusinessProtocol receiverEbxml = getReceiverBusinessProtocol();
		if (!receiverEbxml.getType().equals("ebXML"))
			throw new CollaborationBuilderException(
					"Receiver BusinessProtocol not Ebxml");
		// Only an enabled exchange point is passed to the security check.
		ExchangePoint exchangePt = getWorkingBinaryCollaboration()
				.getBusinessProtocol().getExchangePointIfEnabled();
		if (isExchangePointSecurityRequired(exchangePt))
			setExchangePointSecurity(exchangePt);
	}
	
	/**
	 * Fills in only what is missing and keeps values already set. Null security is a no-op.
	 * Encrypt-only still requires the sender's PSE.
	 */
	protected void completeBCSecurity() throws CollaborationBuilderException{
		MessageSecurity msgSecurity  = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
		if (msgSecurity == null)	
			return;
		if ( (msgSecurity.isSignMessage() || msgSecurity.isEncryptMessage()) && msgSecurity.getPSEId() == null) {
			Party sender = getBinaryCollaborationBuilder().getSenderParty();
			if (!sender.isLocal())
				throw new CollaborationBuilderException("Cannot sign message because sender is not a local party");
			PSEId pseid = ((LocalParty) sender).getPseId();
			if (pseid == null)
				throw new CollaborationBuilderException("Message security has signing enabled but the sender does not have a PSE.");
			msgSecurity.setPSEId(pseid);
		}
		// With no certificate given, the receiver's default encryption certificate is used. Its
		// absence is a fatal error.
		if (msgSecurity.isEncryptMessage() && msgSecurity.getEncryptionCertificateId() == null) {
			CertificateId encryptionCert = getBinaryCollaborationBuilder().getReceiverParty().getDefaultEncryptionCert();
			if (encryptionCert == null)
				throw new CollaborationBuilderException("Message security has encryption enabled but the receiver does not have an encryption certificate.");
			msgSecurity.setEncryptionCertificateId(encryptionCert);
		}
	}

	private boolean shouldSignMSHSignal() {
		// Boolean.valueOf gives true only for "true" in any case. Null or any other text means no
		// signature.
		return Boolean.valueOf(getMessage().getMetadata("AckSignatureRequested"));
	}
	
	private AlgorithmIdentifier getMSHSignalDigestAlgorithm() {
		String digestAlg = getMessage().getMetadata("ebXML.DigestAlgorithm"); 
		// Missing or blank metadata falls back to SHA-1.
		if (StringUtil.isNullEmptyOrBlank(digestAlg))
			return AlgorithmIdentifier.sha1;
		return AlgorithmIdentifier.getInstance(getMessage().getMetadata("ebXML.DigestAlgorithm"));
	}

}
