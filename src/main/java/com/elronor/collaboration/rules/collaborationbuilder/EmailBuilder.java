/*
 * Completes an Email (SMTP) binary collaboration for either an MDN receipt or an ordinary message.
 * fillInTheBlanks chooses the path from message.isReceipt(), and each path fills message security
 * before the SMTP exchange point addresses. The MDN path replaces the configured security with a
 * fresh one built from the hosted sender's PSE and the "ediint.mdn" metadata. The message path
 * completes the configured security with the sender's PSE and the receiver's encryption
 * certificate, then sets the To and From addresses from metadata overrides or party configuration.
 * All reads and writes go through the working collaboration's business protocol provided by the
 * base builder, and failures surface as CollaborationBuilderException.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.EmailMessageSecurity;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EmailBuilder
extends BaseBusinessProtocolBuilder
{
	/**
	 * The logger instance.
	 */
	private static final Logger logger = Logger.getLogger(EmailBuilder.class.getName());

public EmailBuilder()
{
}

protected String getType()
{
	return "Email";
}

public boolean isValidExchangePoint(final ExchangePoint exchangePoint)
{
	// Delegates to a fresh Email protocol instance, so the accepted exchange point types are
	// whatever that class allows.
	return (new Email()).isValidExchangePoint(exchangePoint);
}

protected boolean isType(final BusinessProtocol bizProtocol)
{
	// Null-safe, and the match is exact and case-sensitive against the same string getType
	// returns.
	return (bizProtocol != null) && "Email".equals(bizProtocol.getType());
}

private String getMdnMailTo()
{
	final Message message = getMessage();
	// Returned as stored: with no metadata the result is null, and completeExchangePointForMdn
	// passes that null to setMailTo.
	return message.getMetadata("ediint.mdn.To");
}

private String getMdnMailFrom()
		throws CollaborationBuilderException
{
	final Message message = getMessage();
	String mdnFrom = getMessage().getMetadata("ediint.mdn.From");
	// StringUtils.isBlank treats null, empty and whitespace-only values such as "  " as absent, so
	// they fall through to the lookup.
	if (!StringUtils.isBlank(mdnFrom))
	{
		return mdnFrom;
	}
	// Falls back to the sender protocol's own receive address, whichever SMTP exchange point
	// type the sender has enabled. The result is written back to metadata,
	// so a later call returns the same address without repeating the lookup.
	final ExchangePoint senderEp = getSenderBusinessProtocol().getExchangePointIfEnabled();
	mdnFrom = isSmtpExchangePoint(senderEp) ? ((SmtpExchangePoint)senderEp).getMailTo()
											: ((SmtpServerExchangePoint)senderEp).getMailTo();
	message.setMetadata("ediint.mdn.From", mdnFrom);
	return mdnFrom;
}

public void processMessageSecurity(final MessageSecurity messageSecurity)
		throws CollaborationBuilderException
{
	// A null argument leaves the configured security as it is.
	if (messageSecurity == null)
	{
		return;
	}
	// The configured object is reused only when it is already an EmailMessageSecurity. Otherwise a
	// new one receives the seven copied fields, so a plain MessageSecurity, such as the one
	// createMessageSecurity stores, is replaced.
	final EmailMessageSecurity existing = getMessageSecurity();
	existing.setEncryptionAlgorithm(messageSecurity.getEncryptionAlgorithm());
	existing.setEncryptionCertificateId(messageSecurity.getEncryptionCertificateId());
	existing.setEncryptionStrength(messageSecurity.getEncryptionStrength());
	existing.setDigestAlgorithm(messageSecurity.getDigestAlgorithm());
	existing.setPSEId(messageSecurity.getPSEId());
	existing.setSignMessage(messageSecurity.isSignMessage());
	existing.setEncryptMessage(messageSecurity.isEncryptMessage());
	// Storing is required because a newly created object is not yet attached to the business
	// protocol.
	getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(existing);
}


private EmailMessageSecurity getMessageSecurity()
{
	MessageSecurity messageSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
	return ((messageSecurity == null) || !(messageSecurity instanceof EmailMessageSecurity)) ? new EmailMessageSecurity()
																							: (EmailMessageSecurity)messageSecurity;
}


public final void fillInTheBlanks()
		throws CollaborationBuilderException
{
	if (getMessage().isReceipt())
	{
		completeBCForMDN();
	}
	else
	{
		completeBCForMessage();
	}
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
	final EmailMessageSecurity messageSecurity = new EmailMessageSecurity();
	final Party sender = getBinaryCollaborationBuilder().getSenderParty();
	// A sender that is neither local nor sponsored gets an unknown-sender rejection on the message
	// before the exception. The HostedParty cast below depends on this check.
	if (!sender.isLocal() && !sender.isSponsored())
	{
		getMessage().reject(EventType.Messaging_Message_UnknownSender, new ExtendedEventContent("Error",
							"MDN's sender is not a hosted party."));
		throw new CollaborationBuilderException("MDN's sender is not a hosted party.");
	}
	// The PSE is taken as is, and no null check is made here.
	messageSecurity.setPSEId(((HostedParty)sender).getPseId());
	if (shouldSignMdn())
	{
		messageSecurity.setSignMessage(true);
		messageSecurity.setDigestAlgorithm(getMdnDigestAlgorithm());
	}
	getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(messageSecurity);
}

private boolean shouldSignMdn()
{
	// Boolean.valueOf(String) is true only for "true" in any letter case, so a missing or
	// different value leaves the MDN unsigned.
	return Boolean.valueOf(getMessage().getMetadata("ediint.mdn.SignedRequested"))
			       .booleanValue() ? true : false;
}


private AlgorithmIdentifier getMdnDigestAlgorithm()
{
	return AlgorithmIdentifier.getInstance(getMessage().getMetadata("ediint.MicAlgorithm"));
}


private void completeExchangePointForMdn()
		throws CollaborationBuilderException
{
	final BusinessProtocol businessProtocol = getWorkingBinaryCollaboration().getBusinessProtocol();
	final SmtpExchangePoint smtp = (SmtpExchangePoint)businessProtocol.getExchangePointIfEnabled();
	// When the working protocol has no enabled exchange point, the addresses stay unset.
	if (smtp != null)
	{
		smtp.setMailTo(getMdnMailTo());
		// Runs after the To address is set. getMdnMailFrom may also store its fallback address in
		// the metadata.
		smtp.setMailFrom(getMdnMailFrom());
	}
}

protected void completeBCForMessage()
		throws CollaborationBuilderException
{
	completeMessageSecurityForMessage();
	completeExchangePointForMessage();
}

private void completeMessageSecurityForMessage()
		throws CollaborationBuilderException
{
	final MessageSecurity msgSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
	// With no configured security, a plain MessageSecurity with signing and encryption off is
	// stored. Otherwise the configured object is completed in place.
	if (msgSecurity == null)
	{
		createMessageSecurity();
	}
	else
	{
		completeMessageSecurity();
	}
}

private void createMessageSecurity()
{
	final MessageSecurity msgSecurity = new MessageSecurity();
	msgSecurity.setSignMessage(false);
	msgSecurity.setEncryptMessage(false);
	getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(msgSecurity);
}

private void completeMessageSecurity()
		throws CollaborationBuilderException
{
	final MessageSecurity msgSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
	// A PSE is needed for signing and for encrypting, and it is resolved before the certificate,
	// so a missing PSE fails first. For example, with encrypt on, sign off and neither a PSE nor a
	// certificate set, setPse runs and then setEncryptionCert.
	if ((msgSecurity.isSignMessage() || msgSecurity.isEncryptMessage()) && (msgSecurity.getPSEId() == null))
	{
		setPse(msgSecurity);
	}
	if (msgSecurity.isEncryptMessage() && (msgSecurity.getEncryptionCertificateId() == null))
	{
		setEncryptionCert(msgSecurity);
	}
}

private void setPse(final MessageSecurity msgSecurity)
		throws CollaborationBuilderException
{
	final Party sender = getBinaryCollaborationBuilder().getSenderParty();
	// Thrown for a non-hosted sender even when only encryption was requested.
	if (!sender.isLocal() && !sender.isSponsored())
	{
		throw new CollaborationBuilderException("Cannot sign message because sender is not a hosted party");
	}
	final PSEId pseid = ((HostedParty)sender).getPseId();
	if (pseid != null)
	{
		msgSecurity.setPSEId(pseid);
		return;
	}
	else
	{
		throw new CollaborationBuilderException("Message security has signing enabled but the sender does not have a PSE.");
	}
}

private void setEncryptionCert(final MessageSecurity msgSecurity)
		throws CollaborationBuilderException
{
	// Runs only when no certificate is configured, so an explicitly set certificate is kept and
	// the receiver's default fills the gap.
	final CertificateId encryptionCert = getBinaryCollaborationBuilder().getReceiverParty().getDefaultEncryptionCert();
	if (encryptionCert != null)
	{
		msgSecurity.setEncryptionCertificateId(encryptionCert);
		return;
	}
	else
	{
		throw new CollaborationBuilderException("Message security has encryption enabled but the receiver does not have an encryption certificate.");
	}
}

private void completeExchangePointForMessage()
		throws CollaborationBuilderException
{
	final BusinessProtocol senderEmail = getSenderBusinessProtocol();
	getReceiverBusinessProtocol();
	final BusinessProtocol businessProtocol = getWorkingBinaryCollaboration().getBusinessProtocol();
	final SmtpExchangePoint exchangePt = (SmtpExchangePoint)businessProtocol.getExchangePointIfEnabled();
	// Both addresses are overwritten on each call. To comes from the override or the exchange
	// point's current value, and From comes from the override or the sender's configuration.
	exchangePt.setMailTo(getMailTo(exchangePt));
	exchangePt.setMailFrom(getMailFrom(senderEmail));
}


private String getMailFrom(final BusinessProtocol senderEmail)
{
	final String overriddenEmailFrom = getMessage().getMetadata("ediint.EmailFromAddress");
	if (!StringUtils.isBlank(overriddenEmailFrom))
	{
		logger.debug("Using overridden email address from: " + overriddenEmailFrom);
		return overriddenEmailFrom;
	}
	final ExchangePoint exchangePoint = senderEmail.getExchangePointIfEnabled();
	// Without an override, the sender's own receive address, the mailTo of whichever SMTP exchange
	// point type it has enabled, becomes the From address.
	return isSmtpExchangePoint(exchangePoint) ? ((SmtpExchangePoint)exchangePoint).getMailTo()
												   : ((SmtpServerExchangePoint)exchangePoint).getMailTo();
}

private String getMailTo(final SmtpExchangePoint ep)
		throws CollaborationBuilderException
{
	final String overriddenEmailTo = getMessage().getMetadata("ediint.EmailToAddress");
	if (!StringUtils.isBlank(overriddenEmailTo))
	{
		logger.debug("Using overridden email address to: " + overriddenEmailTo);
		return overriddenEmailTo;
	}
	// Without an override, the exchange point's existing To address is written back unchanged.
	return ep.getMailTo();
}
}
