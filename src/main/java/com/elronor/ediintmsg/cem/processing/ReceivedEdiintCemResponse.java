/*
 * Matches a received EDIINT CEM response to the trust request this side sent.
 * getSentTrustRequestCandidates queries sent trust requests whose sender is this response's
 * receiver and whose issuer name and serial number equal the response's. The recipients of those
 * requests must include this response's sender. It then narrows the results by the response's
 * request id when one is present. findSentTrustRequest chooses one request from those candidates.
 */
package com.elronor.ediintmsg.cem.processing;

import com.dalrolia.collaboration.certexchange.processing.ReceivedCertExchangeResponse;
import com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest;
import com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequestRecipient;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.ediintmsg.cem.EdiintCemResponse;
import com.elronor.ediintmsg.cem.EdiintCemTrustResponse;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ReceivedEdiintCemResponse extends ReceivedCertExchangeResponse<EdiintCemResponse, EdiintCemTrustResponse>
{
	private static final Logger logger = Logger.getLogger(ReceivedEdiintCemResponse.class);

	public ReceivedEdiintCemResponse(Message message, EdiintCemResponse response)
	{
		super(message, response);
	}

	/**
	 * Returns the first candidate the responding party has not yet answered. If all candidates are
	 * already answered, the last one is returned, and null is returned only when there are no
	 * candidates. For example, [A answered, B open, C open] gives B, and [A answered, B answered]
	 * gives B.
	 */
	@Override
	protected SentCertExchangeTrustRequest findSentTrustRequest(EdiintCemTrustResponse trustResponse)
	{
		if (logger.isDebugEnabled()) logger.debug("Finding sent request matching trust response <" + trustResponse + '>');

		SentCertExchangeTrustRequest lastMatchingSentRequest = null;

		for (SentCertExchangeTrustRequest sentTrustRequest : getSentTrustRequestCandidates(trustResponse))
		{
			lastMatchingSentRequest = sentTrustRequest;
			if (!sentTrustRequest.hasResponseBeenReceived(getMessage().getSenderParty()))
				break;
		}

		if (lastMatchingSentRequest != null)
		{
			if (logger.isDebugEnabled()) logger.debug("Found trust request sent from " + lastMatchingSentRequest.debugSenderPartyName() + " matching trust response <" + trustResponse + '>');
			return lastMatchingSentRequest;
		}
		else
		{
			if (logger.isDebugEnabled()) logger.debug("Did not find sent trust request matching trust response <" + trustResponse + '>');
			return null;
		}
	}


	private List<SentCertExchangeTrustRequest> getSentTrustRequestCandidates(EdiintCemTrustResponse trustResponse)
	{
		if (logger.isDebugEnabled()) logger.debug("Finding requests sent from " + debugReceiverPartyName() + " to " + debugSenderPartyName());

		// The sender of this response is the key under which it appears in the sent request's
		// recipients.
		String senderPartyId = getMessage().getSenderPartyId().toString();

		// constrain search by certificate id data

		LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), SentCertExchangeTrustRequest.class);
			query.appendEQ("senderPartyId", getMessage().getReceiverPartyId().toString());
			query.appendAnd();
			query.appendEQ("certificateIssuerName", trustResponse.getCertificateIssuerName());
			query.appendAnd();
			query.appendEQ("certificateSerialNumber", trustResponse.getCertificateSerialNumber().toString());
			query.appendAnd();
			query.appendMapContainsKey("recipients", senderPartyId);

		List<SentCertExchangeTrustRequest> sentTrustRequestCandidates = query.execute();

		// constrain result further by request id, if available

		String requestId = getResponse().getRequestId();
		// A null, empty or blank request id skips this filter. Otherwise a candidate is dropped
		// when it has no recipient entry for the sender or when that entry's request id differs.
		if (!StringUtil.isNullEmptyOrBlank(requestId))
		{
			for (Iterator<SentCertExchangeTrustRequest> i = sentTrustRequestCandidates.iterator(); i.hasNext();)
			{
				SentCertExchangeTrustRequest sentTrustRequest = i.next();
				SentCertExchangeTrustRequestRecipient recipient = sentTrustRequest.getRecipient(senderPartyId);
				if (recipient == null || !requestId.equals(recipient.getTrustRequest().getRequestId()))
					i.remove();
			}
		}

		if (logger.isDebugEnabled()) logger.debug("Found " + sentTrustRequestCandidates.size() + " trust requests sent from " + debugReceiverPartyName() + " to " + debugSenderPartyName());
		return sentTrustRequestCandidates;
	}
}
