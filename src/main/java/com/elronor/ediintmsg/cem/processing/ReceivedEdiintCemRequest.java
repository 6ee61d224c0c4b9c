/*
 * Handles a received EDIINT CEM request by checking each trust request against the certificate in
 * the message, then accepting or rejecting it by recording a trust response on the request's
 * status and sending a CEM response back to the sender. validateTrustRequest finds the certificate
 * id stored in message metadata under the part's Content-ID. It then builds the certificate path
 * and compares the issuer name, serial number and requested usages, auto-rejecting on the first
 * mismatch. acceptTrustRequest installs the certificate in one transaction and then records and
 * sends the response in a second. sendResponseMessage reads the trust response back from the
 * status, so callers set it there before sending.
 */
package com.elronor.ediintmsg.cem.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus;
import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.dalrolia.collaboration.certexchange.CertExchangeException;
import com.dalrolia.collaboration.certexchange.messaging.CertExchangeMessageSender;
import com.dalrolia.collaboration.certexchange.processing.CertExchangeTrustRequestStatus;
import com.dalrolia.collaboration.certexchange.processing.ReceivedCertExchangeRequest;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.X509CertificatePathBuilder;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.ediintmsg.cem.EdiintCemCertificateUsage;
import com.elronor.ediintmsg.cem.EdiintCemException;
import com.elronor.ediintmsg.cem.EdiintCemRequest;
import com.elronor.ediintmsg.cem.EdiintCemResponse;
import com.elronor.ediintmsg.cem.EdiintCemTrustRequest;
import com.elronor.ediintmsg.cem.EdiintCemTrustResponse;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.util.ExceptionUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * Persistent record of a received EDIINT CEM request, stored in its parent's single table. It
 * declares no persistent fields of its own.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ReceivedEdiintCemRequest extends ReceivedCertExchangeRequest<EdiintCemTrustRequest>
{
	private static final Logger logger = Logger.getLogger(ReceivedEdiintCemRequest.class);

	/**
	 * Needed by JPA.
	 */
	public ReceivedEdiintCemRequest()
	{
	}

	public ReceivedEdiintCemRequest(Message message, EdiintCemRequest request)
	{
		super(message, request);
	}

	/**
	 * Throws IllegalArgumentException for null arguments. If no status exists for the trust
	 * request, it only logs and returns, installing nothing. Otherwise the certificate is
	 * installed, then an ACCEPTED response is recorded and sent, each step in its own transaction.
	 */
	@Override
	public void acceptTrustRequest(EdiintCemTrustRequest trustRequest, CertExchangeTrustRequestStatus.ReviewMethod reviewMethod) throws CertExchangeException
	{
		if (trustRequest == null)
			throw new IllegalArgumentException("Unable to accept null CEM trust request");
		if (reviewMethod == null)
			throw new IllegalArgumentException("Unable to accept CEM trust request with null review method");

		CertExchangeTrustRequestStatus status = getTrustRequestStatus(trustRequest);
		if (status == null)
		{
			logger.error("Unable to find status to accept CEM trust request: " + trustRequest);
			return;
		}

		if (logger.isDebugEnabled())
			logger.debug("Accepting (" + reviewMethod + ") CEM trust request: " + trustRequest);

		// install certificate

		getEntityManager().getTransaction().begin();

		// The commit is in finally, so the transaction is committed even when installation fails;
		// the failure event is published and the exception is rethrown, so no response is sent.
		try
		{
			installCertificate(trustRequest); // may throw CertExchangeException
		}
		catch (CertExchangeException e)
		{
			Event.publish(EventType.CertExchange_Request_Accepted_Failed, ExceptionUtil.getRecursiveMessage(e));
			throw e;
		}
		finally
		{
			getEntityManager().getTransaction().commit();
		}

		// send response message
		getEntityManager().getTransaction().begin();

		// The response and review method are put on the status before sending, because
		// sendResponseMessage looks the response up through the status rather than taking it as an
		// argument.
		EdiintCemTrustResponse trustResponse = createTrustResponse(trustRequest, CertExchangeCertificateStatus.ACCEPTED);
		status.setTrustResponse(trustResponse);
		status.setReviewMethod(reviewMethod);

		try
		{
			sendResponseMessage(trustRequest); // may throw EdiintCemException
		}
		catch (EdiintCemException e)
		{
			// When sending fails, the status is reset so the request does not look answered; the
			// finally block then commits this cleared state.
			status.setTrustResponse(null);
			status.setReviewMethod(null);

			Event.publish(EventType.CertExchange_Request_Accepted_Failed, ExceptionUtil.getRecursiveMessage(e));
			throw e;
		}
		finally
		{
			getEntityManager().getTransaction().commit();
		}

		// Published only after both transactions succeed, carrying the event content of both the
		// request and the response.
		Event.publish(EventType.CertExchange_Request_Accepted, new ExtendedEventContent("Details").add(trustRequest.getExtendedEventContent()).add(trustResponse.getExtendedEventContent()));
	}

	/**
	 * Works like the sending half of acceptTrustRequest, but records a REJECTED response that
	 * carries the reason and installs no certificate. All three arguments must be non-null, and a
	 * missing status is only logged.
	 */
	@Override
	public void rejectTrustRequest(EdiintCemTrustRequest trustRequest, CertExchangeTrustRequestStatus.ReviewMethod reviewMethod, String reasonForRejection) throws EdiintCemException
	{
		if (trustRequest == null)
			throw new IllegalArgumentException("Unable to reject null CEM trust request");
		if (reviewMethod == null)
			throw new IllegalArgumentException("Unable to reject CEM trust request with null review method");
		if (reasonForRejection == null)
			throw new IllegalArgumentException("Unable to reject CEM trust request with null reason for rejection");

		CertExchangeTrustRequestStatus status = getTrustRequestStatus(trustRequest);
		if (status == null)
		{
			logger.error("Unable to find status to reject CEM trust request: " + trustRequest);
			return;
		}

		if (logger.isDebugEnabled())
			logger.debug("Rejecting (" + reviewMethod + ", \"" + reasonForRejection + "\") CEM trust request: " + trustRequest);

		getEntityManager().getTransaction().begin();

		EdiintCemTrustResponse trustResponse = createTrustResponse(trustRequest, CertExchangeCertificateStatus.REJECTED);
		trustResponse.setReasonForRejection(reasonForRejection);

		status.setTrustResponse(trustResponse);
		status.setReviewMethod(reviewMethod);

		try
		{
			sendResponseMessage(trustRequest);
		}
		catch (EdiintCemException e)
		{
			status.setTrustResponse(null);
			status.setReviewMethod(null);

			Event.publish(EventType.CertExchange_Request_Rejected_Failed, ExceptionUtil.getRecursiveMessage(e));
			throw e;
		}
		finally
		{
			getEntityManager().getTransaction().commit();
		}

		Event.publish(EventType.CertExchange_Request_Rejected, new ExtendedEventContent("Details").add(trustRequest.getExtendedEventContent()).add(trustResponse.getExtendedEventContent()));
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which is logged and passed to
	 * autoRejectTrustRequest; no exception reaches the caller. The certificate id is stored on the
	 * trust request before the later checks read the certificate through it.
	 */
	@Override
	protected void validateTrustRequest(EdiintCemTrustRequest trustRequest)
	{
		// check certificate issuer name, serial number - do they agree with content of certs-only part and can we build the entire path

		String contentID = trustRequest.getCertificateContentID();

		// if there is no cert id, then that's really bad, and trust request cannot be processed

		CertificateId certId = getCertificateId(contentID);
		if (certId == null)
		{
			String error = "CEM Request message does not contain a certs-only part with Content-ID: " + contentID;
			logger.error(error);
			autoRejectTrustRequest(trustRequest, error);
			return;
		}
		trustRequest.setCertificateId(certId);

		//----------

		// if we cannot build a path, then that's really bad, and trust request cannot be processed

		X509Certificate x509Certificate = null;
		try
		{
			// Any exception counts as a path failure, including one thrown while loading the
			// certificate for this id.
			x509Certificate = ManagedX509Certificate.getInstance(certId).getCertificate();

			X509CertificatePathBuilder pathBuilder = new X509CertificatePathBuilder(Crossworks.getInstance().getCertificateStore());
			pathBuilder.buildPath(x509Certificate);
		}
		catch (Exception e)
		{
			String error = "Unable to build entire certificate path for CEM Request certs-only part with Content-ID: " + contentID;
			logger.error(error, e);
			autoRejectTrustRequest(trustRequest, error);
			return;
		}

		//----------

		// if the issuer name doesn't match, then that's really bad, and trust request cannot be processed

		try
		{
			// Issuer names are compared as parsed X500Name objects, not as strings. A name that
			// cannot be parsed is caught below and also leads to rejection.
			X500Name requestName = X500Name.getInstance(trustRequest.getCertificateIssuerName());
			X500Name certName = x509Certificate.getIssuer();
			if (!requestName.equals(certName))
			{
				String error = "Certificate issuer name in EDIINT CEM TrustRequest does not match that of certificate in certs-only part with Content=ID: " + contentID +
							   ". Issuer name in TrustRequest is \"" + trustRequest.getCertificateIssuerName() + "\". Issuer name in certificate is \"" + certName.toString() + "\".";
				logger.error(error);
				autoRejectTrustRequest(trustRequest, error);
				return;
			}
		}
		catch (Exception e)
		{
			String error = "Unable to verify certificate issuer name in EDIINT CEM TrustRequest against certificate in certs-only part with Content-ID: " + contentID;
			logger.error(error, e);
			autoRejectTrustRequest(trustRequest, error);
			return;
		}

		//----------

		if (!trustRequest.getCertificateSerialNumber().equals(x509Certificate.getSerialNumber()))
		{
			// if the serial number doesn't match, then that's really bad, and trust request cannot be processed
			String error = "Certificate serial number in EDIINT CEM TrustRequest does not match that of certificate in certs-only part with Content-ID: " + contentID +
						   ". Serial number in TrustRequest is \"" + trustRequest.getCertificateSerialNumber() + "\". Serial number in certificate is \"" + x509Certificate.getSerialNumber() + "\".";
			// Serial numbers are compared with equals on the values returned by the request and
			// the certificate.
			logger.error(error);
			autoRejectTrustRequest(trustRequest, error);
			return;
		}

		//----------

		// the usages are not required, but if they don't support them, then we're not going to install the cert

		for (CertExchangeCertificateUsage requestedUsage : trustRequest.getCertificateUsage())
		{
			// Every requested usage must be supported by the certificate, and the first
			// unsupported one rejects the request. An empty usage list passes this check.
			if (!EdiintCemCertificateUsage.isSupportedByCertificate(requestedUsage, x509Certificate))
			{
                // A null key usage means the certificate has no key usage extension, and the error
                // text says so instead of printing the bits.
                boolean[] keyUsage = x509Certificate.getKeyUsage();
				String error = "Certificate in EDIINT CEM TrustRequest does not support the requested usage of " + EdiintCemCertificateUsage.toString(requestedUsage) + ". " + (keyUsage == null ? "The certificate does not contain a key usage extension" : ("The key usage extension in the certificate is " + KeyUsage.toString(keyUsage))) + '.';
				logger.error(error);
				autoRejectTrustRequest(trustRequest, error);
				return;
			}
		}
	}

	/**
	 * Both conditions must hold: the request message was signed, and the manager is set to accept
	 * requests automatically.
	 */
	@Override
	protected boolean shouldAutomaticallyAcceptTrustRequest(EdiintCemTrustRequest trustRequest)
	{
		return wasMessageSigned() && EdiintCemManager.shouldAutomaticallyAcceptRequests();
	}

	//----------

	protected CertificateId getCertificateId(String contentID)
	{
		// The key is the fixed prefix followed by the Content-ID. It is tried first with angle
		// brackets and then without, so Content-ID "abc" looks up "ediint.cem.CertificateId.<abc>"
		// and then "ediint.cem.CertificateId.abc".
		String certIdString = getMessage().getMetadata("ediint.cem.CertificateId." + MimeUtility.addEnclosingAngleBrackets(contentID));
		if (certIdString == null) // try without brackets
			certIdString = getMessage().getMetadata("ediint.cem.CertificateId." + MimeUtility.stripEnclosingAngleBrackets(contentID));

		// When neither key is present, null is passed on. validateTrustRequest treats a null id
		// returned from here as a missing certs-only part.
		return CertificateId.getInstance(certIdString);
	}

	/**
	 * Copies the issuer name and serial number from the request. ReceivedEdiintCemResponse uses
	 * these two values to match a received response to the trust request that was sent.
	 */
	protected EdiintCemTrustResponse createTrustResponse(EdiintCemTrustRequest trustRequest, CertExchangeCertificateStatus certificateStatus)
	{
		EdiintCemTrustResponse trustResponse = new EdiintCemTrustResponse();
		trustResponse.setCertificateIssuerName(trustRequest.getCertificateIssuerName());
		trustResponse.setCertificateSerialNumber(trustRequest.getCertificateSerialNumber());
		trustResponse.setCertificateStatus(certificateStatus);
		return trustResponse;
	}

	/**
	 * Requires the status to already hold the trust response. It builds a CEM response with that
	 * single trust response, serializes it, and creates and persists a message addressed back to
	 * the requester. It then records the delivery time and message id on the status before
	 * sending.
	 */
	protected void sendResponseMessage(EdiintCemTrustRequest trustRequest) throws EdiintCemException
	{
		Message requestMessage = getMessage();

		String bpType = EdiintCemManager.getBusinessProtocolType(getEdiintCemRequest().getTradingPartnerNameQualifier());

		CertExchangeTrustRequestStatus status = getTrustRequestStatus(trustRequest);
		EdiintCemTrustResponse trustResponse = (EdiintCemTrustResponse)status.getTrustResponse();

		EdiintCemResponse response = new EdiintCemResponse();
		response.setRequestId(getEdiintCemRequest().getRequestId());
		response.setMessageOriginated(Calendar.getInstance());
		response.setTradingPartnerNameQualifier(getEdiintCemRequest().getTradingPartnerNameQualifier());
		response.setTradingPartnerName(getTradingPartnerName(requestMessage, bpType));
		response.addTrustResponse(trustResponse);

		//----------

		// get content

		VirtualData vd = new VirtualData();
		// A serialization failure becomes an EdiintCemException, which both callers catch in order
		// to clear the status.
		try
		{
			VirtualDataOutputStream vdos = new VirtualDataOutputStream(vd);
					response.writeTo(vdos);
					vdos.close();
		}
		catch (Exception e)
		{
			String error = "Error building CEM Response <" + trustResponse + "> for trust request <" + trustRequest + '>';
			logger.error(error, e);
			throw new EdiintCemException(error, e);
		}

		// create message and send

		Message responseMessage = new Message(vd);
				responseMessage.setContentMimeType("application/ediint-cert-exchange+xml");
				responseMessage.setType(1);
				// The parties are swapped: the receiver of the request becomes the sender of the
				// response, and the other way round.
				responseMessage.setSenderPartyId(requestMessage.getReceiverPartyId());
				responseMessage.setReceiverPartyId(requestMessage.getSenderPartyId());
				// The request's response URL and the business protocol type travel with the
				// message as metadata for delivery.
				responseMessage.setMetadata("ediint.cem.ResponseUrl", trustRequest.getResponseURL());
				responseMessage.setMetadata("ediint.cem.ResponseBusinessProtocol", bpType);
				// The message is persisted before its core id is read and stored on the status.
				responseMessage.persist();

		status.setDeliveryTime(new Date());
		status.setDeliveryMessageCoreId(responseMessage.getCoreId());

		CertExchangeMessageSender.getInstance().send(responseMessage);

		Event.publish(EventType.CertExchange_Response_Sent, response.getExtendedEventContent());
	}

	/***
	 * get <tt>TradingPartnerName</tt> for sent <tt>CEMResponse</tt>
	 *
	 * @param requestMessage the message that contained the <tt>CEMRequest</tt>
	 * @param bpType the business protocol type of the response
	 * @return <tt>TradingPartnerName</tt> for sent <tt>CEMResponse</tt>
	 */
	protected String getTradingPartnerName(Message requestMessage, String bpType)
	{
		// For AS1 the name is the local exchange point's URL with a leading "mailto:" removed,
		// leaving only the mail address. Every other protocol uses the id of the receiving party's
		// default routing id.
		if ("AS1".equals(bpType))
		{
			ExchangePoint ep = EdiintCemManager.getExchangePoint((LocalParty)requestMessage.getReceiverParty(), bpType);

			String senderEmailAddress = ep.getUrl();
			if (senderEmailAddress.startsWith("mailto:"))
				senderEmailAddress = senderEmailAddress.substring("mailto:".length());

			return senderEmailAddress;
		}
		else
			return requestMessage.getReceiverParty().getDefaultRoutingId().getId();
	}

	//----------

	protected EdiintCemRequest getEdiintCemRequest()
	{
		return (EdiintCemRequest)getRequest();
	}
}
