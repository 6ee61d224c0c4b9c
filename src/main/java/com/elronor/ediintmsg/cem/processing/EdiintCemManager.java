package com.elronor.ediintmsg.cem.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateInfo;
import com.dalrolia.collaboration.certexchange.processing.CertExchangeMessage;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.ediintmsg.cem.EdiintCemException;
import com.elronor.ediintmsg.cem.EdiintCemRequest;
import com.elronor.ediintmsg.cem.EdiintCemTrustRequest;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.util.ExceptionUtil;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.xml.util.XMLUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * EdiintCemManager provides various static utility methods for 
 * working with EDIINT Certificate Exchange Messages.
 */
public class EdiintCemManager
{
	private static final Logger logger = Logger.getLogger( EdiintCemManager.class.getName() );
	
	private static Map<String,String> businessProtocolTypeToTradingPartnerNameQualifier 
			= new HashMap<String,String>();
	private static Map<String,String> tradingPartnerNameQualifierToBusinessProtocolType;
	private static Map<String,String> tradingPartnerNameQualifierToBusinessProtocolVersion;
	
	static
	{
		// The trading partner name qualifier and the business protocol type are the same.
		businessProtocolTypeToTradingPartnerNameQualifier.put("AS1", "AS1");
		businessProtocolTypeToTradingPartnerNameQualifier.put("AS2", "AS2");
		businessProtocolTypeToTradingPartnerNameQualifier.put("AS3", "AS3");
		businessProtocolTypeToTradingPartnerNameQualifier.put("ASx", "ASx");
		
		tradingPartnerNameQualifierToBusinessProtocolType = new HashMap<String,String>();
		// Keys are lowercase because the lookups lowercase the qualifier first, so "AS2", "as2"
		// and "As2" all map to "AS2".
		tradingPartnerNameQualifierToBusinessProtocolType.put("as1", "AS1");
		tradingPartnerNameQualifierToBusinessProtocolType.put("as2", "AS2");
		tradingPartnerNameQualifierToBusinessProtocolType.put("as3", "AS3");
		tradingPartnerNameQualifierToBusinessProtocolType.put("asx", "ASx");
		
		tradingPartnerNameQualifierToBusinessProtocolVersion = new HashMap<String,String>();
		// Every supported qualifier currently reports version "1.0".
		tradingPartnerNameQualifierToBusinessProtocolVersion.put("as1", "1.0");
		tradingPartnerNameQualifierToBusinessProtocolVersion.put("as2", "1.0");
		tradingPartnerNameQualifierToBusinessProtocolVersion.put("as3", "1.0");
		tradingPartnerNameQualifierToBusinessProtocolVersion.put("asx", "1.0");
	}
	
	/*
	 * Should AGs auto-accept certificate exchange requests received?
	 */
	public static boolean shouldAutomaticallyAcceptRequests()
	{
		// This is read on every call, so a change made through the setter applies immediately.
		return SystemProperties.getValueAsBoolean("ediintcem.AutomaticallyAcceptRequests");
	}

	/*
	 * Sets whether AGs should auto-accept certificate exchange requests received.
	 */
	public static void setShouldAutomaticallyAcceptRequests(boolean value)
	{
		SystemProperties.setValue("ediintcem.AutomaticallyAcceptRequests", value);
	}

	/*
	 * Does the given business protocol support CEM?
	 */
	public static boolean businessProtocolSupportsCem(String bpType)
	{
		// The lookup is case-sensitive: "AS2" is supported but "as2" is not. Only
		// getBusinessProtocolType and getBusinessProtocolVersion lowercase their input.
		return (businessProtocolTypeToTradingPartnerNameQualifier.get(bpType) != null);
	}
	
	/*
	 * What is the trading partner name qualifier for the given business protocol type?
	 */
	public static String getTradingPartnerNameQualifier(String businessProtocolType)
	{
		return (businessProtocolType == null) ? null 
					: businessProtocolTypeToTradingPartnerNameQualifier.get(businessProtocolType);
	}

	/*
	 * What is the business protocol type for the given trading partner name qualifier?
	 */
	public static String getBusinessProtocolType(String tradingPartnerNameQualifier)
	{
		// The null check is needed because the lookup calls toLowerCase on the qualifier.
		return (tradingPartnerNameQualifier == null) ? null 
					: tradingPartnerNameQualifierToBusinessProtocolType.get(tradingPartnerNameQualifier.toLowerCase());
	}

	/*
	 * What is the business protocol version for the given trading partner name qualifier?
	 */
	public static String getBusinessProtocolVersion(String tradingPartnerNameQualifier)
	{
		return (tradingPartnerNameQualifier == null) ? null 
					: tradingPartnerNameQualifierToBusinessProtocolVersion.get(tradingPartnerNameQualifier.toLowerCase());
	}

	/*
	 * Build a certificate request for the given list of certificate infos,
	 * with the requested respond-by date, using the suggested server settings.
	 */
	public static EdiintCemRequest buildEdiintCemRequest(
			List<CertExchangeCertificateInfo> certificateInfos, 
			Calendar respondByDate, 
			ServerSettings serverSettings) 
			throws EdiintCemException
	{
		// Validation runs before any work, so no partial request is built. serverSettings is not
		// checked and may be null.
		if (certificateInfos == null || certificateInfos.isEmpty())
			throw new IllegalArgumentException("Unable to build EDIINT CEM Request with null or empty certificate infos");
		for (CertExchangeCertificateInfo certInfo : certificateInfos)
		{
			if (certInfo == null)
				throw new IllegalArgumentException("Unable to build EDIINT CEM Request with null certificate info");
		}
		if (respondByDate == null)
			throw new IllegalArgumentException("Unable to build EDIINT CEM Request with null respond by date");

		if (logger.isDebugEnabled())
		{
			logger.debug("Building EDIINT CEM Request for certificateInfos=" 
					+ certificateInfos
					+ ", respondByDate=" + XMLUtil.formatDateTime(respondByDate)
					+ ", serverSettings=" + serverSettings);
		}
		
		// Any CertificateManagementException raised while filling in certificate details is
		// logged, then rethrown as EdiintCemException.
		try
		{
			EdiintCemRequest request = new EdiintCemRequest();
			// Each build gets a fresh request ID and stamps the origination time at build time.
			request.setRequestId(GUIDGenerator.getInstance().getGUID());
			request.setMessageOriginated(Calendar.getInstance());
			// Every trust request shares the same respond-by date and server settings. The
			// response URL is set later, when the request is addressed.
			for (CertExchangeCertificateInfo certInfo : certificateInfos)
			{
				EdiintCemTrustRequest trustRequest = new EdiintCemTrustRequest();
				trustRequest.setAllCertificateInfo(certInfo.getCertificateId());
				trustRequest.setCertificateUsage(certInfo.getCertificateUsage());
				trustRequest.setRespondByDate(respondByDate);
				trustRequest.setServerSettings(serverSettings);
				request.addTrustRequest(trustRequest);
			}
			return request;
		}
		catch (CertificateManagementException cme)
		{
			String error = "Error building EDIINT CEM Request for certificateInfos=" 
					+ certificateInfos
					+ ", respondByDate=" + respondByDate
					+ ", serverSettings=" + serverSettings;
			logger.error(error, cme);
			throw new EdiintCemException(error, cme);
		}
	}
	
	/*
	 * Build the collaboration messages that correspond to the given cem request.
	 * This method will set the trading partner name qualifier and response url for the request,
	 * once appropriate for each receiver party. (i.e. unsafe to use >1 receiver party.)
	 */
	public static List<CertExchangeMessage> buildEdiintCemRequestMessages(
			EdiintCemRequest request, 
			LocalParty senderParty, 
			RemoteParty... receiverParties) 
			throws EdiintCemException
	{
		if (request == null)
			throw new IllegalArgumentException("Can not build messages for null EdiintCemRequest");
		if (senderParty == null)
			throw new IllegalArgumentException("Can not build messages for null sender party");
		if (receiverParties == null || receiverParties.length == 0)
			throw new IllegalArgumentException("Can not build messages for null or empty receiver parties");
		
		List<CertExchangeMessage> certExchangeMessages = new LinkedList<CertExchangeMessage>();
		
		for (RemoteParty receiverParty : receiverParties)
		{
			// Addressing must come before building, because the message body is serialized from
			// the request's current qualifier, name and response URLs. The same request object is
			// readdressed on each pass.
			addressEdiintCemRequest(request, senderParty, receiverParty);

			Message collabMessage = buildEdiintCemRequestMessage(request, senderParty, receiverParty);
			
            // A null message means serialization failed and a failure event was already published.
            // That receiver is skipped, so the returned list can be shorter than receiverParties.
            if (null != collabMessage)
            {
                // The message carries the request's own trust request objects, and the next
                // receiver's addressing changes their response URL.
                CertExchangeMessage certExchangeMessage 
                		= new CertExchangeMessage(collabMessage, request.getRequestId());

                // now map the request to a cert exchange request
				for (EdiintCemTrustRequest trustRequest : request.getTrustRequests())
					certExchangeMessage.addTrustRequest(trustRequest);
			
				certExchangeMessages.add(certExchangeMessage);
            }
		}
		
		return certExchangeMessages;
	}
	
	/*
	 * Addresses the given CEM request to be sent from the sender to the receiver party.
	 * Sets the trading partner name qualifier, trading partner name and the
	 * response URL of each trust request.
	 */
	private static void addressEdiintCemRequest(
			EdiintCemRequest request, LocalParty senderParty, RemoteParty receiverParty) 
			throws EdiintCemException
	{
		// The receiver's default business protocol decides the protocol, and the sender must have
		// a matching public, enabled and complete exchange point for it.
		String bpType = receiverParty.getDefaultBusinessProtocol().getType();
		
		if (!businessProtocolSupportsCem(bpType))
		{
			String error = "Unsupported attempt to send EDIINT CEM Request"
					+ " from " + senderParty.getPartyName() + " to "
					+ receiverParty.getPartyName() + " over " + bpType;
			logger.error(error);
			throw new EdiintCemException(error);
		}
		
		ExchangePoint ep = getExchangePoint(senderParty, bpType);
		
		if (ep == null)
		{
			String error = "Unable to determine community " + bpType + " exchange point" 
					+ " for sending EDIINT CEM Request"
					+ " from " + senderParty.getPartyName() + " to "
					+ receiverParty.getPartyName();
			logger.error(error);
			throw new EdiintCemException(error);
		}

		request.setTradingPartnerNameQualifier(getTradingPartnerNameQualifier(bpType));
		request.setTradingPartnerName(getTradingPartnerName(senderParty, ep, bpType));
		
		// The exchange point's remote URL is preferred. Its plain URL is used when the remote URL
		// is null, empty or blank.
		String responseUrl = ep.getRemoteUrl();
		if (StringUtil.isNullEmptyOrBlank(responseUrl))
			responseUrl = ep.getUrl();
		for (EdiintCemTrustRequest trustRequest : request.getTrustRequests())
			trustRequest.setResponseURL(responseUrl);
	}
	
	/*
	 * What should the TradingPartnerName be for the given sender using the given exchange point in the given community?
	 * If AS1 community, we'll use the exchange point's e-mail address. If other, use default routing id.
	 */
	private static String getTradingPartnerName(LocalParty senderParty, ExchangePoint ep, String bpType)
	{
		if ("AS1".equals(bpType))
		{
			String senderEmailAddress = ep.getUrl();
			// For AS1 the URL is expected to be a mailto address, and only the "mailto:" prefix is
			// removed. A URL without that prefix is returned unchanged.
			if (senderEmailAddress.startsWith("mailto:"))
				senderEmailAddress = senderEmailAddress.substring("mailto:".length());
			return senderEmailAddress;
		}
		else
			return senderParty.getDefaultRoutingId().getId();
	}

	/*
	 * Builds the CEM request collaboration message to be sent from the sender to the given receiver.
	 */
	private static Message buildEdiintCemRequestMessage(
				EdiintCemRequest request, LocalParty senderParty, RemoteParty receiverParty)
	{
        // Write the request to the message
	    VirtualData vd = new VirtualData();
	    // A failure here is logged and raised as an event rather than thrown, so one bad receiver
	    // does not abort the others.
	    try
	    {
	        VirtualDataOutputStream vdos = new VirtualDataOutputStream(vd);
	        request.writeTo(vdos);
	        vdos.close();
	    }
	    catch (Exception e)
	    {
	    	String error = "Error building mesage to send CEM request from <"
	    			+ senderParty + "> to <" + receiverParty + ">";
	        logger.error( error, e );
	        Event.publish(EventType.CertExchange_Request_Failed,
	                error + ": " + ExceptionUtil.getRecursiveMessage(e));
	        return null;
	    }
	
		// Create new outbound collab message
		Message message = new Message(vd);
		message.setContentMimeType("application/ediint-cert-exchange+xml");
		message.setType(1);
		message.setSenderPartyId(senderParty.getId());
		message.setSenderRoutingId(senderParty.getDefaultRoutingId());
		message.setReceiverPartyId(receiverParty.getId());
		message.setReceiverRoutingId(receiverParty.getDefaultRoutingId());
		
		// add metadata property for each certificate in request's trust request
		for (EdiintCemTrustRequest trustRequest : request.getTrustRequests())
		{
			// One metadata entry is added per trust request, keyed by the certificate content ID
			// wrapped in angle brackets.
			message.setMetadata("ediint.cem.CertificateId."
					+ MimeUtility.addEnclosingAngleBrackets(
						trustRequest.getCertificateContentID()), 
						trustRequest.getCertificateId().toString());
		}

		// Only a fully populated message is persisted. The failure path returns before any message
		// exists.
		message.persist();
		
		return message;
	}

	/*
	 * Returns the enabled and complete exchange point of the first public business
	 * protocol of the given local party that has the given business protocol type,
	 * or null if there is none.
	 */
	protected static ExchangePoint getExchangePoint(LocalParty party, String bpType)
	{
		for (BusinessProtocol bp : party.getPublicBusinessProtocols())
		{
			// The first matching protocol in list order wins. bpType is non-null here because
			// callers first check it against the supported types.
			if (bpType.equals(bp.getType()) && bp.getExchangePointIfEnabledAndComplete() != null)
				return bp.getExchangePointIfEnabledAndComplete();
		}
		
		// Callers also log and throw when this returns null.
		logger.error( "Unable to find complete and enabled " + bpType + " exchange point for local party: " + party );
		
		return null;
	}
}
