/*
 * Completes EDIINT protocol settings on the working binary collaboration. processMessageSecurity
 * copies an incoming security setup onto the protocol's own EdiintMessageSecurity. fillInTheBlanks
 * then branches on the message. Receipts get a fresh MDN security object built from the hosted
 * sender's PSE. Other messages have a missing PSE and encryption certificate filled in from the
 * sender and receiver parties. Finally, MQSeries and JMS exchange points receive their
 * transport-specific overrides.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

public abstract class EdiintBuilder extends BaseBusinessProtocolBuilder {

	public EdiintBuilder() {
		super();
	}

	public void processMessageSecurity(MessageSecurity messageSecurity) throws CollaborationBuilderException {
		if (messageSecurity == null)
			return;
		// Reuses the protocol's existing EDIINT security object when there is one, so fields this
		// method does not copy keep their values.
		EdiintMessageSecurity existing = getMessageSecurity();
		existing.setEncryptionAlgorithm(messageSecurity.getEncryptionAlgorithm());
		existing.setEncryptionStrength(messageSecurity.getEncryptionStrength());
		existing.setEncryptionCertificateId(messageSecurity.getEncryptionCertificateId());
		existing.setDigestAlgorithm(messageSecurity.getDigestAlgorithm());
		existing.setPSEId(messageSecurity.getPSEId());
		existing.setSignMessage(messageSecurity.isSignMessage());
		existing.setEncryptMessage(messageSecurity.isEncryptMessage());
		// MDN settings are copied only from EDIINT-specific input; a generic MessageSecurity
		// leaves the existing MDN settings untouched.
		if (messageSecurity instanceof EdiintMessageSecurity) {
			existing.setMdnSigned(((EdiintMessageSecurity) messageSecurity)
					.isMdnSigned());
			existing.setMdnDigestAlgorithm(((EdiintMessageSecurity) messageSecurity).getMdnDigestAlgorithm());
		}
		// The object is set back because getMessageSecurity may have returned a new instance that
		// is not yet attached to the protocol.
		getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(existing);
	}
	
    private EdiintMessageSecurity getMessageSecurity() {
    	MessageSecurity messageSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
        // Any other MessageSecurity type, or none at all, yields a new object, so a non-EDIINT
        // setup is replaced rather than cast.
        return (messageSecurity != null && messageSecurity instanceof EdiintMessageSecurity)
            ? (EdiintMessageSecurity) messageSecurity
            : new EdiintMessageSecurity();
    }
	
	/**
	 * The method is final to fix the order: completion runs first, and the transport overrides
	 * then read the exchange point as it stands after that step.
	 */
	public final void fillInTheBlanks() throws CollaborationBuilderException {
		if (getMessage().isReceipt())
			completeBCForMDN();
		else
			completeBCForMessage();
		ExchangePoint exchangePt = getWorkingBinaryCollaboration()
				.getBusinessProtocol().getExchangePoint();
		// Without an exchange point no overrides apply; the MQSeries and JMS checks are
		// independent of each other.
		if (exchangePt != null) {
			if (isMQSeriesExchangePoint(exchangePt))
				mqSeriesOverrides(exchangePt);
			if (isJmsExchangePoint(exchangePt))
				jmsOverrides(exchangePt);
		}
	}

	/**
	 * Method Description: Completes the bc for MDN.
	 * 
	 * @exception CollaborationBuilderException
	 *                Fatal error.
	 */
	protected void completeBCForMDN() throws CollaborationBuilderException {
		// Build a messageSecurity object that will be used
		// with this collaboration
		EdiintMessageSecurity messageSecurity = new EdiintMessageSecurity();

		// Get the sender of the message.
		// This must be a local or sponsored party.
		// The sender will define the pse to be used.
		Party sender = getBinaryCollaborationBuilder().getSenderParty();
		// Local and sponsored senders are both cast to HostedParty to read the PSE. Any other
		// sender causes the message to be rejected with an unknown-sender event before the builder
		// aborts.
		if (sender.isLocal() || sender.isSponsored()) {
			messageSecurity.setPSEId(((HostedParty) sender).getPseId());
		} else {
			// Don't know who to sign with
			getMessage().reject(EventType.Messaging_Message_UnknownSender,
					new ExtendedEventContent("Error",
							"MDN's sender is not a hosted party."));
			throw new CollaborationBuilderException(
					"MDN's sender is not a hosted party.");
		}
		
		// Boolean.valueOf returns true only for "true" in any case, so missing or other metadata
		// leaves the MDN unsigned.
		if (shouldSignMdn()) {
			messageSecurity.setSignMessage(true);
	        // The signing certificate is taken from the security that was on the protocol before
	        // it is replaced below.
	        MessageSecurity currentSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
	        if (currentSecurity != null)
	            messageSecurity.setSigningCertificateId(currentSecurity.getSigningCertificateId());
	
			// The digest comes from the "ediint.MicAlgorithm" metadata, and this method supplies
			// no fallback when that metadata is missing.
			messageSecurity.setDigestAlgorithm(getMdnDigestAlgorithm());
		}
        
		// This replaces the configured security entirely, so an MDN carries only the PSE and
		// signing settings built here.
		getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(messageSecurity);
	}

	private boolean shouldSignMdn() {
		return Boolean.valueOf(getMessage().getMetadata("ediint.mdn.SignedRequested"));
	}

	private AlgorithmIdentifier getMdnDigestAlgorithm() {
		return AlgorithmIdentifier.getInstance(getMessage().getMetadata("ediint.MicAlgorithm"));
	}
	
	/**
	 * Method Description: Completes the message security of the bc for a
	 * message, filling in the sender's PSE and the receiver's encryption
	 * certificate where they are missing.
	 * @exception CollaborationBuilderException Fatal error.
	 */
	protected void completeBCForMessage()
		throws CollaborationBuilderException {
		MessageSecurity msgSecurity  = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
		if (msgSecurity == null)	
			return;
		// The sender's PSE is needed for signing or encryption when none is set. For example,
		// sign=false, encrypt=true and PSE null still pulls the sender's PSE.
		if ( (msgSecurity.isSignMessage() || msgSecurity.isEncryptMessage()) && msgSecurity.getPSEId() == null) {
			Party sender = getBinaryCollaborationBuilder().getSenderParty();
			if (!sender.isLocal() && !sender.isSponsored())
				throw new CollaborationBuilderException("Cannot sign message because sender is not a hosted party");
			PSEId pseid = ((HostedParty) sender).getPseId();
			if (pseid == null)
				throw new CollaborationBuilderException("Message security has signing enabled but the sender does not have a PSE.");
			msgSecurity.setPSEId(pseid);
		}
		// A missing encryption certificate falls back to the receiver's default; if that default
		// is also null, the build aborts.
		if (msgSecurity.isEncryptMessage() && msgSecurity.getEncryptionCertificateId() == null) {
			CertificateId encryptionCert = getBinaryCollaborationBuilder().getReceiverParty().getDefaultEncryptionCert();
			if (encryptionCert == null)
				throw new CollaborationBuilderException("Message security has encryption enabled but the receiver does not have an encryption certificate.");
			msgSecurity.setEncryptionCertificateId(encryptionCert);
		}
	}
}
