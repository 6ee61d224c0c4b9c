/*
 * Unpacks incoming ASx messages: beginUnpackage wraps the content stream in an ASxMessage and,
 * when particular headers are present, also records web-trader documents for it. Receiver and
 * sender parties are found by trying message headers, the subject, the Message-ID, the From header
 * and the consumption exchange point in fixed orders. Each candidate is filtered through
 * isValidParty and resolved with the party manager, and unknown parties lead to rejection of the
 * message. The same lookups supply the MDN To and From values. The messageId field is filled on
 * the first sender lookup and is shared by every later call on this instance.
 */
package com.elronor.businessprotocols.ediint.asx;

import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.ediint.EdiintProtocolReceiver;
import com.elronor.businessprotocols.ediint.as2.SynchronousResponseException;
import com.elronor.cachet.security.session.AuthenticatedSession;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.autorec.AutoRec;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ConsumptionMetadata;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.webtrader.Document;
import com.elronor.collaboration.webtrader.DocumentConstants;
import com.elronor.collaboration.webtrader.Folder;
import com.elronor.collaboration.webtrader.WebTraderService;
import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.ediintmsg.asx.ASxMessage;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.MessageId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.util.VirtualData;
import com.elronor.util.codec.Base64;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.ParseException;
import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;

public class ASxProtocolReceiver extends EdiintProtocolReceiver {
	/**
	 * Parsed Message-ID, created on the first call to getSenderRoutingIdFromMessageId and reused
	 * afterwards; nothing in this class resets it.
	 */
	private MessageId messageId;

	/**
	 * Document creation runs before the message is returned, so a failure there ends unpackaging
	 * with an SmimeMessageException instead of returning the message.
	 */
	protected EdiintMessage beginUnpackage(Message receivedMessage, InputStream contentSource)
			throws SmimeMessageException {
		ASxMessage asxMessage = new ASxMessage();
		asxMessage.setMetadataEventContent(receivedMessage);
		asxMessage.setMessageSource(contentSource);

		InternetHeaders headers = asxMessage.getHeaders();

		// Any non-blank value triggers document creation. If both headers are present, both
		// methods run, the general web-trader one first.
		String webtraderHeader = headers.getHeader("Document-Sent-By-Webtrader", null);
		if (!StringUtils.isBlank(webtraderHeader)) {
			createDocForWebtrader(asxMessage, receivedMessage);
		}

		String fdaWebtraderHeader =headers.getHeader("X-Cyclone-Metadata-FdaCenter", null);
		if(!StringUtils.isBlank(fdaWebtraderHeader)){
			createDocForFDAWebtrader(asxMessage, receivedMessage);
		}
		return asxMessage;
	}

	/**
	 * When the message is a synchronous response, it is ignored only if it validates and its
	 * current state is already final. A validation failure rejects the original message with the
	 * exception's event type and content, then rethrows.
	 */
	protected boolean shouldIgnoreMessage(Message receivedMessage, EdiintMessage ediintMessage)
			throws SynchronousResponseException {
		SynchronousResponse response = SynchronousResponse.getInstance(receivedMessage);
        try {
            if (response == null) {
                return false;
            }
            response.validate();
            return receivedMessage.getCurrentState().isFinal();
        } catch (SynchronousResponseException e) {
            if (response.getOriginalMessage() != null)
                response.getOriginalMessage().reject(e.getEventType(), e.getExtendedEventContent());
            throw e;
        }
	}

	/**
	 * A null party leaves the receiver unset without rejecting. Local or sponsored parties are
	 * accepted, and any other party rejects the message, naming its default routing id.
	 */
	protected void setReceiverPartyId(Message receivedMessage, EdiintMessage ediintMessage) {
		Party party = getReceiver(ediintMessage, receivedMessage);
		if (party == null) {
			return;
		} else if (party.isLocal() || party.isSponsored()) {
			receivedMessage.setReceiverPartyId(party.getId());
		} else {
			receivedMessage.reject(EventType.Messaging_Message_UnknownReceiver,
					new ExtendedEventContent("Error", "Party is not local: "
							+ party.getDefaultRoutingId()));
		}
	}

	/**
	 * The lookup tries the ASx-To header first, then the party bound to the consumption exchange
	 * point, and last the subject. getMdnFrom follows the same order.
	 */
	private Party getReceiver(EdiintMessage ediintMessage, Message receivedMessage) {
		Party party;

		party = getReceiverFromMime1(ediintMessage);
		if (party != null) {
			return party;
		}

		party = Party.getInstance(receivedMessage.getConsumptionExchangePoint());

		return party != null ? party : getReceiverFromMime2(ediintMessage);
	}

	private Party getReceiverFromMime1(EdiintMessage ediintMessage) {
		RoutingId id = getReceiverRoutingId1(ediintMessage);
		return getPartyForRoutingId(id);
	}

	private Party getReceiverFromMime2(EdiintMessage ediintMessage) {
		RoutingId id = getReceiverRoutingId2(ediintMessage);
		return getPartyForRoutingId(id);
	}

	/**
	 * Party manager errors are swallowed and treated as "no party", so callers cannot tell a
	 * failed lookup from an unknown id.
	 */
	private Party getPartyForRoutingId(RoutingId id) {
		if (id == null) {
			return null;
		}

		try {
			return PartyManagerFactory.getPartyManager().getPartyByRoutingId(id);
		} catch (PartyManagerException e) {
			return null;
		}
	}

	private RoutingId getReceiverRoutingId1(EdiintMessage ediintMessage) {
		RoutingId id;

		id = StringUtils.isBlank(((ASxMessage) ediintMessage).getASxTo()) ? null : new RoutingId("",
				((ASxMessage) ediintMessage).getASxTo());

		return isValidParty(id) ? id : null;
	}

	private RoutingId getReceiverRoutingId2(EdiintMessage ediintMessage) {
		RoutingId id;

		id = getReceiverRoutingIdFromSubject(ediintMessage);

		return isValidParty(id) ? id : null;
	}

	/**
	 * A routing id from the message headers wins. Without one, the exchange point's configured
	 * sender is used. If that sender is null, the first consumption metadata entry named
	 * SenderRoutingId is resolved. A sender that cannot be found leaves the message unchanged,
	 * while an unknown routing id rejects it.
	 */
	protected void setSenderPartyId(Message receivedMessage, EdiintMessage ediintMessage) {
		PartyId partyId = null;
		RoutingId fromId = getSenderRoutingId(ediintMessage);
		if (fromId == null) {
			ExchangePoint exchangePt = receivedMessage.getConsumptionExchangePoint();
			if (exchangePt != null && exchangePt.getConsumptionProps() != null) {
				partyId = exchangePt.getConsumptionProps().getSender();
				if (partyId == null && exchangePt.getConsumptionProps().getMetadata().size() > 0) {
					for (ConsumptionMetadata consumptionMetadata : exchangePt.getConsumptionProps().getMetadata()) {
						if (consumptionMetadata.getName().equals("SenderRoutingId")) {
							// This id comes straight from configuration and is not passed through
							// isValidParty, unlike the header-derived ids.
							fromId = new RoutingId("", consumptionMetadata.getValue());
							break;
						}
					}

					if (fromId != null) {
						partyId = getCheckedPartyId(receivedMessage, fromId);
					}
				}

			}
		} else {
			partyId = getCheckedPartyId(receivedMessage, fromId);
		}

		if (partyId != null) {
			receivedMessage.setSenderPartyId(partyId);
		}
	}

	/**
	 * Rejects the message as an unknown sender and returns null, so setSenderPartyId skips setting
	 * the id.
	 */
	private PartyId getCheckedPartyId(Message receivedMessage, RoutingId routingId) {
		Party party = getPartyForRoutingId(routingId);
		if (party == null) {
			receivedMessage.reject(EventType.Messaging_Message_UnknownSender,
					new ExtendedEventContent("Error", "Unknown sender: " + routingId));
			return null;
		} else {
			return party.getId();
		}
	}

	/**
	 * The fallback order is the ASx-From header, the subject, the primary id of the Message-ID,
	 * then the plain From header. The first candidate accepted by isValidParty wins, and null
	 * means none was accepted.
	 */
	private RoutingId getSenderRoutingId(EdiintMessage ediintMessage) {
		RoutingId fromId = StringUtils.isBlank(((ASxMessage) ediintMessage).getASxFrom()) ? null
				: new RoutingId("", ((ASxMessage) ediintMessage).getASxFrom());

		if (isValidParty(fromId)) {
			return fromId;
		}

		fromId = getSenderRoutingIdFromSubject(ediintMessage);
		if (isValidParty(fromId)) {
			return fromId;
		}

		fromId = getSenderRoutingIdFromMessageId(ediintMessage);
		if (isValidParty(fromId)) {
			return fromId;
		}

		fromId = getSenderIdFromFrom(ediintMessage);
		if (isValidParty(fromId)) {
			return fromId;
		}

		return null;
	}

	private RoutingId getSenderIdFromFrom(EdiintMessage ediintMessage) {
		try {
			return StringUtils.isBlank(ediintMessage.getFrom()) ? null : new RoutingId("",
					ediintMessage.getFrom());
		} catch (SmimeMessageGeneralException e) {
			return null;
		}
	}

	private RoutingId getSenderRoutingIdFromMessageId(EdiintMessage ediintMessage) {
		RoutingId fromId;

		try {
			// Parsed once per instance. Later messages handled by the same receiver reuse this
			// value instead of reparsing.
			if (messageId == null) {
				messageId = new MessageId(ediintMessage.getMessageId());
			}

			fromId = StringUtils.isBlank(messageId.getPrimaryId()) ? null : new RoutingId("",
					messageId.getPrimaryId());
		} catch (ParseException pe) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}

		return fromId;
	}

	protected UnpackagedMessageState buildUnpackagedState(EdiintMessage ediintMessage) {
		UnpackagedMessageState state = super.buildUnpackagedState(ediintMessage);
		state.setMessagingProtocol("ASx", "1.0");
		return state;
	}

	protected String getMdnBusinessProtocolType(EdiintReceiptRequest receiptRequest) {
		return "ASx";
	}

	protected String getMdnBusinessProtocolVersion(EdiintReceiptRequest receiptRequest) {
		return "1.0";
	}

	/**
	 * Each of the two calls reruns the whole sender fallback chain. The result is null when no
	 * candidate is valid.
	 */
	protected String getMdnTo(Message receivedMessage, EdiintMessage ediintMessage) {
		return (getSenderRoutingId(ediintMessage) == null) ? null : getSenderRoutingId(
				ediintMessage).getId();
	}

	/**
	 * This follows the receiver lookup order but returns ids only: the ASx-To header, then the
	 * exchange-point party's default routing id, then the id taken from the subject.
	 */
	protected String getMdnFrom(Message receivedMessage, EdiintMessage ediintMessage) {
		RoutingId routingId = getReceiverRoutingId1(ediintMessage);
		if (routingId != null) {
			return routingId.getId();
		}
		Party receiver = Party.getInstance(receivedMessage.getConsumptionExchangePoint());
		if (receiver != null) {
			return receiver.getDefaultRoutingId().getId();
		} else {
			RoutingId receiverId = getReceiverRoutingId2(ediintMessage);
			return receiverId == null ? null : receiverId.getId();
		}
	}

	protected String getMessagingProtocolType() {
		return "ASx";
	}

	protected String getMessagingProtocolVersion() {
		return "1.0";
	}

	/* Webtrader specific methods */

	private void createDocForWebtrader(ASxMessage ediintMessage, Message receivedMessage)
			throws SmimeMessageException {
		// The saved position is restored in the finally block, so the caller sees an unchanged
		// read position whether this method succeeds or throws.
		long readPos = receivedMessage.getContent().getReadPosMarker();
		File file = null;
		EntityManager entityManager = null;
		try {
			// This header is set before any validation, so it stays on the message even when a
			// later step throws.
			ediintMessage.setHeader("X-Cyclone-Metadata-SentByWebTrader", "true");

			RoutingId fromId = getSenderRoutingId(ediintMessage);
			WebTraderParty sender = (WebTraderParty) getPartyForRoutingId(fromId);
			String filename = ediintMessage.getHeader("X-Cyclone-Metadata-ConsumptionFilename");
			String receiversId = ediintMessage.getHeader("X-Cyclone-Metadata-ReceiverPartyId");
			// The singular receiver header is preferred, and the plural one is the fallback.
			// Either may hold a comma-separated list.
			if (StringUtils.isBlank(receiversId)) {
				receiversId = ediintMessage.getHeader("X-Cyclone-Metadata-ReceiverPartyIds");
			}

			String hashedAuthenticatedSessionId = ediintMessage
					.getHeader("AuthenticatedSessionID");
			String userId = ediintMessage.getHeader("Document-Sent-User-Id");
			
			// The session check runs before the trading-partner check. Both failures throw
			// IllegalArgumentException, which the catch block wraps into
			// SmimeMessageGeneralException.
			if (!isValidAuthenticatedSessionId(hashedAuthenticatedSessionId, userId)) {
				throw new IllegalArgumentException("Invalid authenticated session id");
			}

			// Every listed receiver is checked, even after one fails, and the flag only ever moves
			// to false. For example, "A, B" checks "A" and then "B" after trimming.
			boolean validated = true;
			if (!receiversId.contains(",")) {

				if (!WebTraderService.checkWebtraderTradingParties(userId, receiversId)) {
					validated = false;
				}
			} else {
				String[] receivers = receiversId.split(",");
				for (String receiver : receivers) {
					if (!WebTraderService.checkWebtraderTradingParties(userId, receiver.trim())) {
						validated = false;
					}
				}
			}

			if (!validated) {
				throw new IllegalArgumentException("Invalid trading request, " + userId
						+ " attempted to send to " + receiversId);
			}

			// Rewinding to zero makes toFile copy the whole content. The temporary file is deleted
			// in the finally block.
			receivedMessage.getContent().setReadPosMarker(0);
			file = receivedMessage.getContent().toFile(false);

			String contentType = ediintMessage.getHeader("Content-Type");
			// Detection runs only when the type is missing or is octet-stream. For example,
			// "application/octet-stream; name=x" with a detected "text/xml" becomes "text/xml;
			// name=x". A missing type takes whatever was detected, while a present type is left
			// alone when detection also yields octet-stream.
			if (contentType == null || contentType.startsWith("application/octet-stream")) {
				VirtualData fileData = new VirtualData(file, false);
				try {
					String detectedContentType = new AutoRec().determineMimeType(fileData);
					if (detectedContentType != null
							&& (contentType == null || !detectedContentType
									.equals("application/octet-stream"))) {
						if (contentType != null) {
							contentType = StringUtils.replace(contentType,
									"application/octet-stream", detectedContentType);
						} else {
							contentType = detectedContentType;
						}
						ediintMessage.setUnpackagerHeader("Content-Type", contentType);
					}
				} finally {
					// Released even when detection throws.
					fileData.free();
				}
			}

			ExchangePoint ex = sender.getProductionExchangePoint();
			// Without a production exchange point, no documents are created and no transaction has
			// started. The finally block still deletes the file and restores the position.
			if (ex == null) {
				return;
			}
			File destDir = new File(ex.getUrl());

			// StringTokenizer skips empty tokens, so "A,,B" creates documents for A and B only.
			// The split used in validation would also yield an empty entry.
			StringTokenizer tokenizer = new StringTokenizer(receiversId, ",");
			entityManager = PersistenceUtil.currentEntityManager();
			entityManager.getTransaction().begin();
			// One document is created per receiver, all inside one transaction. Changes made after
			// persist are saved at commit because the entity is managed by then. Only the first
			// document publishes the Supplied event, so several receivers still produce a single
			// event.
			int i = 0;
			while (tokenizer.hasMoreTokens()) {
				String receiverId = tokenizer.nextToken().trim();

				Party receiver = Party.getInstance(new PartyId(receiverId));
				Document doc = Document.createDocument(sender, receiver, file, destDir,
						sender.getSent(), false);
				doc.setName(filename);
				doc.getMetadata().put("status", "inprocess");
				entityManager.persist(doc);
				doc.setMessage(receivedMessage);
				doc.setDownloaded(true);

				if (i == 0) {
					doc.createEvent(EventType.WebTrader_Document_Supplied, userId).publish();
				}
				i++;
			}

			entityManager.getTransaction().commit();
		} catch (Throwable e) {
			if (entityManager != null && entityManager.getTransaction().isActive()) {
				entityManager.getTransaction().rollback();
			}
			throw new SmimeMessageGeneralException(e);
		} finally {
			try {
				FileUtil.delete(file);
			} catch (IOException e) {
			}
			receivedMessage.getContent().setReadPosMarker(readPos);
		}
	}

	/**
	 * Loads the sessions whose userId matches case-insensitively. Each session id is hashed with
	 * MD5 and Base64-encoded without a line suffix, then compared exactly with the header value.
	 * Null inputs or no matching session give false. NoSuchAlgorithmException propagates to the
	 * caller's catch.
	 */
	private boolean isValidAuthenticatedSessionId(String hashedSessionId, String userId)
			throws NoSuchAlgorithmException {
		if (hashedSessionId == null || userId == null) {
			return false;
		}

		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager,
				AuthenticatedSession.class);
		query.appendLowerEQ("userId", userId.toLowerCase());

		List<AuthenticatedSession> results = query.execute();

		if (results != null) {
			for (AuthenticatedSession authenticatedSession : results) {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(StringUtil.encode(authenticatedSession.getSessionId()));
				String hashedSession = Base64.encodeWithoutLineSuffix(md.digest());
				if (hashedSessionId.equals(hashedSession)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Builds a properties file from metadata headers plus the sender and sponsor names, stores it
	 * as the content of an FDA-submission document in the sender's "My Submissions" folder, and
	 * persists it in its own transaction. Properties rejects null values, so a missing header
	 * fails with an exception that is wrapped here.
	 */
	private void createDocForFDAWebtrader(ASxMessage ediintMessage, Message receivedMessage)
			throws SmimeMessageException {
		long readPos = receivedMessage.getContent().getReadPosMarker();
		ByteArrayOutputStream out = null;
		EntityManager entityManager = null;
		try {
			Properties props = new Properties();
			String documentName = ediintMessage.getHeader("X-Cyclone-Metadata-DocumentName");
			props.put("DocumentName", documentName);
			String fileName = ediintMessage.getHeader("X-Cyclone-Metadata-FileName");
			props.put("FileName", fileName);
			String fileLength = ediintMessage.getHeader("X-Cyclone-Metadata-FileLength");
			props.put("FileLength", fileLength);
			String uploadTime = ediintMessage.getHeader("X-Cyclone-Metadata-LastModifiedDate");
			props.put("LastModifiedDate", uploadTime);
			String fdaCenter = ediintMessage.getHeader("X-Cyclone-Metadata-FdaCenter");
			props.put("FdaCenter", fdaCenter);
			String fdaSubmissionType = ediintMessage
					.getHeader("X-Cyclone-Metadata-FdaSubmissionType");
			props.put("FdaSubmissionType", fdaSubmissionType);
			String messageId = ediintMessage.getMessageId();
			props.put("MessageId", messageId);

			RoutingId fromId = getSenderRoutingId(ediintMessage);
			WebTraderParty webtraderParty = (WebTraderParty) getPartyForRoutingId(fromId);
			props.put("WebtraderName", webtraderParty.getPartyName());
			String receiverId = ediintMessage.getHeader("X-Cyclone-Metadata-ReceiverPartyId");
			Party sponsorParty = Party.getInstance(new PartyId(receiverId));
			props.put("SponsorName", sponsorParty.getPartyName());

			out = new ByteArrayOutputStream();
			// The stored bytes include the comment line and the timestamp line written by
			// Properties.store.
			props.store(out, "FDA Submission");
			VirtualData content = new VirtualData(out.toByteArray());
			Folder submissionFolder = getFolder("My Submissions", webtraderParty);

			// The same values are also kept as fda.* metadata, so they can be read without parsing
			// the content.
			Document doc = Document.createDocument(webtraderParty, sponsorParty, content,
					submissionFolder, DocumentConstants.DOCUMENT_TYPE_FDA_SUBMISSION, false);
			doc.setName(documentName);
			doc.setIntegrationId(messageId);
			doc.getMetadata().put("fda.FileName", fileName);
			doc.getMetadata().put("fda.FileLength", fileLength);
			doc.getMetadata().put("fda.LastModifiedDate",
					uploadTime);
			doc.getMetadata().put("fda.Center", fdaCenter);
			doc.getMetadata().put("fda.SubmissionType",
					fdaSubmissionType);
			doc.getMetadata().put(
					"fda.WebtraderName",
					webtraderParty.getPartyName());
			doc.getMetadata().put("fda.SponsorName",
					sponsorParty.getPartyName());

			entityManager = PersistenceUtil.currentEntityManager();
			entityManager.getTransaction().begin();
			entityManager.persist(doc);
			entityManager.getTransaction().commit();
		} catch (Exception e) {
			if (entityManager != null && entityManager.getTransaction().isActive()) {
				entityManager.getTransaction().rollback();
			}
			throw new SmimeMessageGeneralException(e);
		} finally {
			IoUtil.close(out);
		}
		receivedMessage.getContent().setReadPosMarker(readPos);
	}

	/**
	 * A null webtrader gives a null folder. Otherwise an existing folder with that name is reused,
	 * or a new one is created.
	 */
	private Folder getFolder(String folderName, WebTraderParty webtrader) {
		if (webtrader == null) {
			return null;
		} else {
			Folder fdaFolder = webtrader.getFolder(folderName);
			if (fdaFolder == null) {
				fdaFolder = Folder.createFolder(folderName, webtrader, "TestUserId");
			}
			return fdaFolder;
		}
	}

}
