/*
 * Matches an incoming OFTP SCX response to the trust request this party sent earlier, and copies
 * that request's certificate issuer name and serial number onto the response.
 */
package com.elronor.businessprotocols.oftp2.scx.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeException;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest;
import com.dalrolia.collaboration.certexchange.processing.ReceivedCertExchangeResponse;
import com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest;
import com.elronor.businessprotocols.oftp2.scx.OftpScxResponse;
import com.elronor.businessprotocols.oftp2.scx.OftpScxTrustResponse;
import com.elronor.collaboration.Message;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class ReceivedOftpScxResponse extends ReceivedCertExchangeResponse<OftpScxResponse,OftpScxTrustResponse> {
	private static final Logger logger = Logger.getLogger(ReceivedOftpScxResponse.class);

	public ReceivedOftpScxResponse(Message message, OftpScxResponse response) {
		super(message, response);
	}

	@Override
	protected SentCertExchangeTrustRequest findSentTrustRequest(OftpScxTrustResponse trustResponse) {
		// Roles swap between request and response: the response's sender was a recipient of the
		// original request, and the response's receiver was its sender.
		String senderPartyId = getMessage().getSenderPartyId().toString();

		LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), SentCertExchangeTrustRequest.class);
		query.appendEQ("senderPartyId", getMessage().getReceiverPartyId().toString());
		query.appendAnd();
		query.appendMapContainsKey("recipients", senderPartyId);
		// Candidates are narrowed in the database by party only; the request ID is checked per
		// candidate below.
		List<SentCertExchangeTrustRequest> sentTrustRequestCandidates = query.execute();

		CertExchangeTrustRequest trustRequest = null;
		// The first candidate holding a trust request with the response's request ID wins; if
		// reading its certificate details throws, a warning is logged and the search moves on to
		// the next candidate.
		for (SentCertExchangeTrustRequest sentTrustRequest : sentTrustRequestCandidates) {
			trustRequest = sentTrustRequest.findTrustRequest(getResponse().getRequestId());
			if (null != trustRequest) {
				try {
					trustResponse.setCertificateIssuerName(trustRequest.getCertificateIssuerName());
					trustResponse.setCertificateSerialNumber(trustRequest.getCertificateSerialNumber());

					return sentTrustRequest;
				} catch (CertExchangeException e) {
					String msg = "An error occurred while trying to get certificate information"
						+ " from a sent OFTP SCX trust request";
					logger.warn(msg, e);
				}
			}
		}

		// Reached when no candidate matched or every match failed while copying certificate
		// details.
		return null;
	}

}
