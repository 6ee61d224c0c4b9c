/*
 * Completes an OFTP 2.0 binary collaboration for either an MDN receipt or a regular message,
 * chosen by message.isReceipt(). For an MDN, it replaces the working protocol's security with a
 * fresh object that holds the hosted sender's PSE and, when "oftp2" metadata asks for it, MDN
 * signing. It then installs a secured exchange point taken from the receiver party's first enabled
 * OFTP 2.0 protocol. For a regular message, it completes the configured security with the sender's
 * PSE and the receiver's default encryption certificate, and secures the exchange point when
 * required. On both paths, a shared exchange point is swapped for the one it polls before security
 * is set.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.OFTP_2_0;
import com.elronor.collaboration.Oftp2MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

public class OFTP_2_0Builder
		extends BaseBusinessProtocolBuilder
{
	public OFTP_2_0Builder()
	{
	}

	protected String getType()
	{
		return "Oftp_2_0";
	}

	protected boolean isValidExchangePoint(final ExchangePoint exchangePoint)
	{
		return (new OFTP_2_0()).isValidExchangePoint(exchangePoint);
	}

	protected boolean isType(final BusinessProtocol bizProtocol)
	{
		// MdnExchangePointBuilder also uses this check to pick the receiver's OFTP 2.0 protocol.
		// The match is exact and case-sensitive.
		return (bizProtocol != null) && "Oftp_2_0".equals(bizProtocol.getType());
	}


	public void processMessageSecurity(final MessageSecurity messageSecurity)
			throws CollaborationBuilderException
	{
		if (messageSecurity == null)
		{
			return;
		}
		// The configured object is reused only when it is already an Oftp2MessageSecurity.
		// Otherwise a new one is filled and then stored.
		final Oftp2MessageSecurity existing = getMessageSecurity();
		existing.setEncryptionAlgorithm(messageSecurity.getEncryptionAlgorithm());
		existing.setEncryptionCertificateId(messageSecurity.getEncryptionCertificateId());
		existing.setEncryptionStrength(messageSecurity.getEncryptionStrength());
		existing.setDigestAlgorithm(messageSecurity.getDigestAlgorithm());
		existing.setPSEId(messageSecurity.getPSEId());
		existing.setSignMessage(messageSecurity.isSignMessage());
		existing.setEncryptMessage(messageSecurity.isEncryptMessage());

		// MDN fields are copied only from an Oftp2MessageSecurity. A plain MessageSecurity leaves
		// the target's existing MDN settings untouched.
		if(messageSecurity instanceof Oftp2MessageSecurity)
		{
			existing.setMdnSigned(((Oftp2MessageSecurity)messageSecurity).isMdnSigned());
			existing.setMdnDigestAlgorithm(((Oftp2MessageSecurity)messageSecurity).getMdnDigestAlgorithm());
		}

		getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(existing);
	}

	/**
	 * Completes the collaboration either for an MDN or for a regular message.
	 */
	public void fillInTheBlanks()
			throws CollaborationBuilderException
	{
		if(getMessage().isReceipt())
		{
			completeBCForMDN();
		}
		else
		{
			completeBCForMessage();
		}
	}


	private Oftp2MessageSecurity getMessageSecurity()
	{
		final MessageSecurity messageSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
		return (messageSecurity == null) || !(messageSecurity instanceof Oftp2MessageSecurity)
				       ? new Oftp2MessageSecurity()
				       : (Oftp2MessageSecurity)messageSecurity;
	}



	protected void completeBCForMDN()
			throws CollaborationBuilderException
	{
		completeMessageSecurityForMdn();
		completeExchangePointForMdn();
	}

	private void completeMessageSecurityForMdn()
			throws CollaborationBuilderException
	{
		// The signing certificate is read from the currently configured security before line 537
		// replaces it. Moving that replacement earlier would lose the certificate. Without configured
		// security no certificate is named, and the sender signs with the PSE's preferred one.
		final Oftp2MessageSecurity messageSecurity = new Oftp2MessageSecurity();
		final Party sender = getBinaryCollaborationBuilder().getSenderParty();
		// The HostedParty cast below depends on this check, and the message is also rejected as
		// coming from an unknown sender.
		if (!sender.isLocal() && !sender.isSponsored())
		{
			getMessage().reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error",
					"MDN's sender is not a hosted party."));
			throw new CollaborationBuilderException("MDN's sender is not a hosted party.");
		}
		messageSecurity.setPSEId(((HostedParty)sender).getPseId());
		if (shouldSignMdn())
		{
			messageSecurity.setMdnSigned(true);
			final MessageSecurity currentSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
			if (currentSecurity != null)
			{
				messageSecurity.setSigningCertificateId(
						currentSecurity.getSigningCertificateId()
				);
			}
			messageSecurity.setMdnDigestAlgorithm(getMdnDigestAlgorithm());
		}
		getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(messageSecurity);
	}

	private boolean shouldSignMdn()
	{
		// Boolean.valueOf(String) is true only for "true" in any letter case, so missing metadata
		// means the MDN is not signed.
		return Boolean.valueOf(getMessage().getMetadata("oftp2.mdn.SignedRequested"))
				       .booleanValue() ? true : false;
	}


	private AlgorithmIdentifier getMdnDigestAlgorithm()
	{
		return AlgorithmIdentifier.getInstance(getMessage().getMetadata("oftp2.MicAlgorithm"));
	}


	/**
	 * A non-static inner class, so it can call the outer builder's isType,
	 * getBinaryCollaborationBuilder and setExchangePointSecurity.
	 */
	class MdnExchangePointBuilder
	{
		ExchangePoint build()
				throws CollaborationBuilderException
		{
			ExchangePoint exchangePoint = getExchangePoint();
			if (exchangePoint.getTransportType().equals(OftpSharedExchangePoint.TRANSPORT_TYPE))
			{
				exchangePoint = ((OftpSharedExchangePoint)exchangePoint).getSharedOftpExchangePointToPoll();
			}
			// Unlike the message path, security is set here without consulting
			// isExchangePointSecurityRequired.
			setExchangePointSecurity(exchangePoint);
			return exchangePoint;
		}

		private ExchangePoint getExchangePoint()
				throws CollaborationBuilderException
		{
			// The first receiver protocol of type "Oftp_2_0" with a non-null, enabled exchange
			// point wins. Disabled ones are skipped, and the build fails if none qualifies.
			for (final BusinessProtocol bizProtocol : getBinaryCollaborationBuilder().getReceiverParty()
					.getBusinessProtocols())
			{
				if (isType(bizProtocol))
				{
					final ExchangePoint exchangePoint = bizProtocol.getExchangePoint();
					if ((exchangePoint != null) && exchangePoint.isEnabled())
					{
						// The object returned by copy() is the one build secures and
						// completeExchangePointForMdn stores on the working protocol.
						return (ExchangePoint)exchangePoint.copy();
					}
				}
			}
			throw new CollaborationBuilderException("No ExchangePoint configured.");
		}


	}


	protected void completeBCForMessage()
			throws CollaborationBuilderException
	{
		final MessageSecurity msgSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
		// Without configured security the method returns at once, so the PSE, the encryption
		// certificate and the exchange point security are all left unfilled.
		if (msgSecurity == null)
		{
			return;
		}
		getSenderBusinessProtocol();
		getReceiverBusinessProtocol();
		// The PSE is resolved first, so a non-hosted sender, or one without a PSE, fails before
		// the encryption certificate is checked.
		if ((msgSecurity.isSignMessage() || msgSecurity.isEncryptMessage()) && (msgSecurity.getPSEId() == null))
		{
			final Party sender = getBinaryCollaborationBuilder().getSenderParty();
			if (!sender.isLocal() && !sender.isSponsored())
			{
				throw new CollaborationBuilderException("Cannot sign message because sender is not a hosted party");
			}
			final PSEId pseid = ((HostedParty)sender).getPseId();
			if (pseid == null)
			{
				throw new CollaborationBuilderException("Message security has signing enabled but the sender does not have a PSE.");
			}
			msgSecurity.setPSEId(pseid);
		}
		if (msgSecurity.isEncryptMessage() && (msgSecurity.getEncryptionCertificateId() == null))
		{
			// Used only when no certificate is configured, so an explicitly configured certificate
			// is kept.
			final CertificateId encryptionCert = getBinaryCollaborationBuilder().getReceiverParty().getDefaultEncryptionCert();
			if (encryptionCert == null)
			{
				throw new CollaborationBuilderException("Message security has encryption enabled but the receiver does not have an encryption certificate.");
			}
			msgSecurity.setEncryptionCertificateId(encryptionCert);
		}
		ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePointIfEnabled();
		if (exchangePt.getTransportType().equals(OftpSharedExchangePoint.TRANSPORT_TYPE))
		{
			exchangePt = ((OftpSharedExchangePoint)exchangePt).getSharedOftpExchangePointToPoll();
		}
		if (isExchangePointSecurityRequired(exchangePt))
		{
			setExchangePointSecurity(exchangePt);
		}
	}

	private void completeExchangePointForMdn()
			throws CollaborationBuilderException
	{
		// Built before the protocol's enabled flag and exchange point change, so a missing
		// exchange point throws while both are still as they were.
		final ExchangePoint exchangePoint = new MdnExchangePointBuilder().build();

		final BusinessProtocol oftp2 = getWorkingBinaryCollaboration().getBusinessProtocol();

		final BusinessProtocol receiversBusinessProtocol = getReceiverBusinessProtocol();
		// The enabled flag is copied only when the receiver has a matching protocol. The exchange
		// point is installed last.
		if (receiversBusinessProtocol != null)
		{
			oftp2.setEnabled(receiversBusinessProtocol.isEnabled());
		}

		oftp2.setExchangePoint(exchangePoint);
	}
}
