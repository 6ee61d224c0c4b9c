/*
 * Turns certificate infos into OFTP SCX trust requests, then into persisted collaboration
 * messages, one per request and receiver party, each carrying the request's X.509 certificate as
 * content. buildOftpScxRequests wraps each certificate info in its own request, so every request
 * holds exactly one trust request, which the message builders read back with get(0).
 * buildOftpScxMessages stamps every request with an originated time and a request ID of the form
 * dataSetName:date:time, then builds and wraps the messages. A receiver whose message fails to
 * build is skipped rather than aborting the batch. The last two members read and write the
 * auto-accept system property.
 */
package com.elronor.businessprotocols.oftp2.scx.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateInfo;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest;
import com.dalrolia.collaboration.certexchange.processing.CertExchangeMessage;
import com.elronor.businessprotocols.oftp2.Oftp2_0ProtocolSender;
import com.elronor.businessprotocols.oftp2.scx.OftpScxMessageType;
import com.elronor.businessprotocols.oftp2.scx.OftpScxRequest;
import com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.util.ExceptionUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class OftpScxManager {
	private static Logger logger = Logger.getLogger(OftpScxManager.class);

	/**
	 * Only the exact string Oftp_2_0 counts; the check is case sensitive, and null yields false.
	 */
	public static boolean businessProtocolSupportsOftpScx(String bpType) {
		return "Oftp_2_0".equals(bpType);
	}

	public static List<OftpScxRequest> buildOftpScxRequests(OftpScxMessageType messageType,
																													List<CertExchangeCertificateInfo> certificateInfos,
																													Calendar respondByDate, ServerSettings serverSettings) {
		// All arguments except serverSettings are checked before any request is built, so a null
		// element anywhere in the list fails the whole call with no partial result; serverSettings
		// may be null and is set on each trust request as given.
		if (certificateInfos == null || certificateInfos.isEmpty()) {
			throw new IllegalArgumentException("Unable to build OFTP SCX Requests with null or empty certificate infos");
		}
		for (CertExchangeCertificateInfo certInfo : certificateInfos) {
			if (certInfo == null) {
				throw new IllegalArgumentException("Unable to build OFTP SCX Request with null certificate info");
			}
		}
		if (respondByDate == null) {
			throw new IllegalArgumentException("Unable to build OFTP SCX Request with null respond by date");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Building OFTP SCX requests for certificateInfos=" + certificateInfos
				+ ", respondByDate=" + respondByDate
				+ ", serverSettings=" + serverSettings);
		}
		List<OftpScxRequest> requests = new LinkedList<OftpScxRequest>();
		for (CertExchangeCertificateInfo certInfo : certificateInfos) {
			// One request per certificate info, in list order; all of them share the same message
			// type, respond-by date and server settings.
			OftpScxTrustRequest trustRequest = new OftpScxTrustRequest(certInfo.getCertificateId());
			trustRequest.setCertificateUsage(certInfo.getCertificateUsage());
			trustRequest.setRespondByDate(respondByDate);
			trustRequest.setServerSettings(serverSettings);
			requests.add(new OftpScxRequest(messageType, trustRequest));
		}
		return requests;
	}

	public static List<CertExchangeMessage> buildOftpScxMessages(List<OftpScxRequest> requests,
	                                                             LocalParty senderParty, RemoteParty... receiverParties) {
		// Defaults to an ordinary request, so the formatted time keeps its own last character.
		return buildOftpScxMessages(requests, false, senderParty, receiverParties);
	}

	public static List<CertExchangeMessage> buildOftpScxMessages(List<OftpScxRequest> requests,
		boolean isDeliverResponseToRequest, LocalParty senderParty, RemoteParty... receiverParties) {

		if (null == requests || requests.isEmpty()) {
			throw new IllegalArgumentException("Can not build messages for null or empty OftpScxRequests");
		}
		if (null == senderParty) {
			throw new IllegalArgumentException("Can not build messages for null sender party");
		}
		if (null == receiverParties || 0 == receiverParties.length) {
			throw new IllegalArgumentException("Can not build messages for null or empty receiver parties");
		}

		// A single calendar supplies every request's timestamp and is advanced after each request.
		Calendar cal = Calendar.getInstance();
		List<CertExchangeMessage> certExchangeMessages = new LinkedList<CertExchangeMessage>();

		for (OftpScxRequest request : requests) {
			request.setMessageOriginated(cal);
			String date = Oftp2_0ProtocolSender.formatDate(cal.getTime());
			String time = Oftp2_0ProtocolSender.formatTime(cal.getTime());

			// Marks a response delivery by forcing the time's last character to 9, e.g. a time
			// ending in 4 ends in 9 instead; the altered time goes into both the request ID and
			// the message metadata.
			if (isDeliverResponseToRequest) {
				// change last char in time to 9
				time = time.substring(0, time.length() - 1) + '9';
			}

			// For data set name N, date D and time T the ID is N:D:T, shared by every receiver's
			// message for this request.
			String requestId = request.getMessageType().getDataSetName() + ':' + date + ':' + time;
			request.setRequestId(requestId);

			for (RemoteParty receiverParty : receiverParties) {
				Message collabMessage = buildOftpScxMessage(request, date, time, senderParty, receiverParty);
				if (null != collabMessage) {
					CertExchangeMessage certExchangeMessage = new CertExchangeMessage(collabMessage, requestId);
					// Attaches the request's single trust request, as built by
					// buildOftpScxRequests.
					certExchangeMessage.addTrustRequest((CertExchangeTrustRequest)request.getTrustRequests().get(0));
					certExchangeMessages.add(certExchangeMessage);
				}
			}

			// Advancing by one millisecond gives the next request a later originated time; whether
			// its formatted date and time differ depends on the formatter's precision.
			cal.add(Calendar.MILLISECOND, 1);
		}

		return certExchangeMessages;
	}

	private static Message buildOftpScxMessage(OftpScxRequest request, String date, String time,
	                                           LocalParty senderParty,
	                                           RemoteParty receiverParty) {
		// Requests built here hold one trust request, and its certificate becomes the message
		// body.
		OftpScxTrustRequest trustRequest = request.getTrustRequests().get(0);
		VirtualData content = new VirtualData();
		try {
			OutputStream os = new VirtualDataOutputStream(content);
			trustRequest.getX509Cert().writeTo(os);
			os.close();
		} catch (Exception e) {
			String error = "Error building message to send OFTP SCX request from"
				+ " <" + senderParty + "> to <" + receiverParty + ">";
			logger.error(error, e);
			Event.publish(EventType.CertExchange_Request_Failed, error + ": " + ExceptionUtil.getRecursiveMessage(e));
			return null;
		}

		Message message = new Message(content);
		message.setType(1);
		message.setSenderPartyId(senderParty.getId());
		message.setSenderRoutingId(senderParty.getDefaultRoutingId());
		message.setReceiverPartyId(receiverParty.getId());
		message.setReceiverRoutingId(receiverParty.getDefaultRoutingId());
		// The data set name doubles as the consumption filename, and the date and time stored as
		// virtual file metadata match those in the request ID.
		message.setConsumptionFilename(request.getMessageType().getDataSetName());
		message.setMetadata("oftp.virtualfile.date", date);
		message.setMetadata("oftp.virtualfile.time", time);
		// The message is persisted before it is returned and wrapped in a CertExchangeMessage.
		message.persist();

		return message;
	}

	/**
	 * Reads the auto-accept flag from system properties; the setter below writes the same key.
	 */
	public static boolean shouldAutomaticallyAcceptRequests() {
		return SystemProperties.getValueAsBoolean("oftpscx.AutomaticallyAcceptRequests");
	}

	public static void setShouldAutomaticallyAcceptRequests(boolean value) {
		SystemProperties.setValue("oftpscx.AutomaticallyAcceptRequests", value);
	}

}
