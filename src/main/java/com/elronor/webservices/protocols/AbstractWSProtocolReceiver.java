package com.elronor.webservices.protocols;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.ChildMessageState;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.ResubmittedMessageState;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.sunburned.ContentDisposition;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.http.HttpClientBase;
import com.elronor.tradingengine.transport.http.HttpClientFactoryException;
import com.elronor.tradingengine.transport.http.HttpClientImpl;
import com.elronor.tradingengine.transport.http.HttpClientSettings;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.tradingengine.transport.http.HttpsClientImpl;
import com.elronor.tradingengine.transport.http.HttpsClientSettings;
import com.elronor.tradingengine.transport.system.production.producers.HttpProducer;
import com.elronor.util.Url;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.protocols.ws2.util.CachedDataInitializer;
import com.elronor.webservices.soap.AttachmentPartImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.activation.DataHandler;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;
import org.apache.openjpa.util.UserException;

/**
 * The abstract base class for Web Services protocol receivers.
 * This class provides some of the common functionality needed by all sub-classes.
 * Receiving queries, message searches, MSH Signals and MSH SyncReplies are included.
 */
public abstract class AbstractWSProtocolReceiver extends AbstractProtocolReceiver {
	private static final Logger logger = Logger
			.getLogger(AbstractWSProtocolReceiver.class.getName());

	/**
	 * A reference to the received message being processed
	 */
	protected Message receivedMessage;

	/**
	 * The PSE that will be used during the receiving processing for signature verification
	 * and payload consumption.
	 */
	protected PSE pse;
	
    /**
     * Content ( usually a SOAP Message) extracted from the transport layer.
     */
    protected VirtualDataInputStream contentSource;

	protected String businessProtocolType;
	
	protected String businessProtocolVersion;

	/**
	 * Set to true only by a successful close of the staged connection.
	 */
	private boolean stagedHttpConnectionClosed = false;

	/**
	 * True only after the last close attempt failed to reach the Staged HTTP servlet.
	 */
	private boolean stagedHttpConnectionProblem = false;

	/*
	 * Initialize the data cache once, when the class is loaded.
	 */
	static {
		try {
			// A failure here is only logged, and the class still loads.
			CachedDataInitializer.getInstance().initialize();
		} catch (IOException ioe) {
			/*
			 * Only logged; processing goes on without an initialized cache. 
			 */
			logger.error("Unable to initialize Cache directory " + ioe.getMessage());
		}
	}
	
    /**
     * Constructor that takes the businessProtocolType and
     * businessProtocolVersion for constructing the Receipts.
     * @param businessProtocolType
     * @param businessProtocolVersion
     */
	public AbstractWSProtocolReceiver(final String businessProtocolType,
			final String businessProtocolVersion) {
		// Empty and whitespace-only values are rejected too, despite the wording of the message.
		if (StringUtil.isNullEmptyOrBlank(businessProtocolType)) {
			throw new IllegalArgumentException("businessProtocolType is null");
		}
		if (StringUtil.isNullEmptyOrBlank(businessProtocolVersion)) {
			throw new IllegalArgumentException("businessProtocolVersion is null");
		}

		this.businessProtocolType = businessProtocolType;
		this.businessProtocolVersion = businessProtocolVersion;
	}
	
	/**
	 * Allows sub-classes to ensure any HTTP response code is okay.
	 * Error responses other than 500 reject the RefToMessage and fail the receive.
	 * @throws UnrecoverableReceiveException
	 */
	protected void validateResponse() throws UnrecoverableReceiveException {
		String respCode = receivedMessage.getMetadata("TransportResponseCode");
		// With no recorded response code, nothing is checked.
		if (StringUtil.isNullEmptyOrBlank(respCode)) {
			return;
		}
		HttpResponseCode httpResponseCode = HttpResponseCode.build(respCode);
		if (httpResponseCode.isHttpErrorResponse()) {
			// A 500 passes through without a reject. The SOAP faults this class sends also use
			// 500, so such a response is left for further processing.
			if (httpResponseCode.getIntegerValue() != 500) {
				// The original request is rejected before the throw, when one exists, so both the
				// request and this receive fail.
				if (receivedMessage.getRefToMessage() != null) {
					receivedMessage.getRefToMessage().reject(
							EventType.Messaging_Transport_SendFailure,
							new ExtendedEventContent("HTTP Error Response", httpResponseCode
									.toString()));
				}
				throw new UnrecoverableReceiveException(
						"HTTP Error response received: " + httpResponseCode,
						EventType.Messaging_Transport_SendFailure, new ExtendedEventContent(
								"HTTP Error Response", httpResponseCode.toString()));
			}
		}
	}

	/**
	 * Returns true if the incoming message has a RefToMessage that is not of type 2,
	 * is not in a final state and requested a receipt.
	 * @param receivedMessage
	 * @return boolean
	 */
	protected boolean isSynchronousResponseExpected(final Message receivedMessage) {
		boolean result = false;

		final Message originalMessage = receivedMessage.getRefToMessage();
		if (originalMessage != null) {
			// All four conditions must hold. A missing RefToMessage, a type 2 original, a final
			// state or no receipt requested each give false.
			if (originalMessage.getType() != 2) {
				if (!originalMessage.getCurrentState().isFinal()) {
					if (originalMessage.getCurrentPackagingState().isReceiptRequested()) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first response Message to a given Message if one exists,
	 * is not in a Rejected state and is a Message that was produced to provide a
	 * Receipt.
	 * @param The current OID to test against and extract a non-rejected response if it exists
	 * @param The name of the business protocol which must match the request
	 * @param The version of the business protocol which must match the request
	 * @return Message
	 */
	protected Message getFirstResponseForMessage(final long OID,
			final String protocol, final String protocolVersion) {
		Message firstResponse = null;

		if (logger.isDebugEnabled()) {
			logger.debug("Looking for Runtime Receipt Message(s) for duplicate Message OID: " + OID);
		}

		final String sql =
			"SELECT t0.OID FROM MESSAGESTATES t0, Messages t1 " +
			" WHERE t0.MessageOID = t1.OID" +
			" AND t0.MessagingProtocol = ?" +
			" AND t0.ProtocolVersion = ?" +
			" AND t0.type = ?" +
			" AND t1.REFTOOID = ?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		try {
		    conn = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, protocol);
			stmt.setString(2, protocolVersion);
			// Matches only CreatedReceipt states of the given protocol and version whose message
			// has RefTo set to this OID.
			stmt.setString(3, "CreatedReceipt");
			stmt.setLong(4, OID);
			results = stmt.executeQuery();

			// There is no ORDER BY, so "first" means the first non-rejected match in database
			// order. Returns null when no CreatedReceipt exists or every one belongs to a rejected
			// message.
			while (results.next()) {
				final long oid = results.getLong(1);
	            final CreatedReceiptState rs = 
	            			PersistenceUtil.currentEntityManager().find(CreatedReceiptState.class, oid);
				// Make sure the logical Message of the CreatedReceipt is not in the Rejected state.
				if (!rs.getMessage().getCurrentStateType().equals("Rejected")) {
					firstResponse = rs.getMessage();
					break;
				}
			}
		} catch (SQLException e) {
			// SQL errors surface as an unchecked OpenJPA UserException. Resources are closed in
			// the finally block either way.
			throw new UserException("Error finding original undelivered Message",
					e);
		} finally {
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
			GIDBUtil.close(conn);
		}
		return firstResponse;
	}

	/**
	 * Returns true if the incoming message is a synchronous response, meaning it has a RefToMessage.
	 * 
	 * @param The received Message
	 * @return boolean
	 */
	protected boolean isSynchronousResponse(final Message receivedMessage) {
		if (receivedMessage == null) {
			throw new IllegalArgumentException("message cannot be null.");
		}

		return receivedMessage.getRefToMessage() != null;
	}

	/**
	 * Invokes PackagedMessageState.find to return the original Message that this Receipt applies to.
	 * 
	 * @param messageId
	 * @param businessProtocol
	 * @param businessProtocolVersion
	 * @return PackagedMessageState
	 */
	protected PackagedMessageState findOriginalMessage(final String messageId,
			final String businessProtocol,
			final String businessProtocolVersion) {
		return PackagedMessageState.find(messageId, businessProtocol, businessProtocolVersion);
	}

    /**
     * Returns the PackagedMessageState of the Message for this response, and also
     * validates the MessageId passed in for the received response.
     * 
     * @param MessageId from the received package
     * @param name of the business protocol
     * @param version of the business protocol
     * @return the original PacakagedMessageState, or null if not found
     */
	protected PackagedMessageState getOriginalMessageFromResponse(final String refToMessageId,
			final String businessProtocolType,
			final String businessProtocolVersion) {
		
		final Message request = receivedMessage.getRefToMessage();
		// Only a RefToMessage in the Produced state is checked. Any other state, a missing
		// Packaged state, or a mismatch on MessageId, protocol or version gives null.
		if (request != null && request.getCurrentStateType().equals("Produced")) {
			if (logger.isDebugEnabled()) {
				logger.debug("Retrieved RefToMessage with CoreId " 
						+ request.getCoreId()
						+ " from received response Message, checking "
						+ " PackagedMessageState for correct MessageId "
						+ refToMessageId);
			}
			
			PackagedMessageState state = (PackagedMessageState)
					request.getState("Packaged");
			
			if (state != null) {
				final String msgId = state.getMessageId();
				// A blank stored MessageId never matches, even a blank refToMessageId.
				if (!StringUtil.isNullEmptyOrBlank(msgId) 
						&& msgId.equals(refToMessageId)
						&& state.getMessagingProtocol().equals(businessProtocolType)
						&& state.getMessagingProtocolVersion().equals(businessProtocolVersion)) {
					if (logger.isDebugEnabled()) {
						logger.debug("MesageId " + refToMessageId 
								+ " confirmed for response RefToMessage with CoreId"
								+ request.getCoreId());
					}
					return state;
				}
			}
		}
		return null;
	}

	/**
	 * Acquires the originally sent undelivered Message that this Receipt applies to.
	 * 
	 * @param messageId
	 * @param businessProtocol
	 * @param businessProtocolVersion
	 * @return PackagedMessageState
	 */
	protected PackagedMessageState findOriginalUndeliveredMessage(final String messageId,
			final String businessProtocol,
			final String businessProtocolVersion) {
		return 
			PackagedMessageState.findOriginalUndeliveredMessage(messageId, businessProtocol,
				businessProtocolVersion);
	}
	
	/**
	 * Searches for duplicates by locking the received message and then checking the DB
	 * to see if Message states exist with the same Message Id as the received Message's
	 * Message Id. If the received Message is determined to be a duplicate, it will be ignored.
	 *   
	 * @return the duplicate Message OID if one is found or -1 if no duplicates
	 * were found.
	 */
	public long findDuplicateMessage() {
		
		// The lock result is only logged. The duplicate search runs whether or not the lock was
		// taken.
		final boolean locked = lockMessage(receivedMessage);

		if (logger.isDebugEnabled()) {
			logger.debug("findDuplicateMessage locked received Message with current MessageId " 
					+ receivedMessage.getCurrentMessageId() + " = " + locked);
		}
		
		return findDuplicateJdbc();
	}

	/**
	 * Uses raw JDBC to verify the uniqueness of a MessageId.
	 * If not unique, the duplicated Message OID is returned or -1 if no
	 * dupicates were found.
	 * 
	 * @param messageId
	 * @param messagingProtocol
	 * @param protocolVersion
	 * @param coreId - CoreId of the received Message, excluded from the search if set
	 * @return long
	 */
	protected long isDuplicate(final String messageId, final String messagingProtocol,
		final String protocolVersion, final String coreId) {
		
		// -1 means no match. Only the first matching row's OID is returned, in whatever order the
		// database gives. Messages in the Rejected state never count.
		long oid = -1L;
		String sql = "SELECT m.OID FROM ";
		sql += "MessageStates s1, Messages m";
		sql +=
			" WHERE s1.MessageId=? AND s1.MessagingProtocol=? AND s1.ProtocolVersion=?" +
			" AND s1.MessageOID=m.OID AND m.CurrentStateType<>'Rejected'";
		// The CoreId clause keeps the received message from matching itself. With a blank CoreId
		// the clause is left out and no row is excluded by CoreId.
		if (!StringUtil.isNullEmptyOrBlank(coreId)) {
			sql += " and m.CoreId<>?";
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet results = null;
		try {
			conn = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
            
			stmt = conn.prepareStatement(sql);
			int index = 1;
			stmt.setString(index++, messageId);
			stmt.setString(index++, messagingProtocol);
			stmt.setString(index++, protocolVersion);
			if (!StringUtil.isNullEmptyOrBlank(coreId)) {
				// The number of placeholders bound must follow the same blank check as the SQL
				// text above, or the statement fails.
				stmt.setString(index, coreId);
			}
			results = stmt.executeQuery();

			final boolean duplicate = results.next();
			if (duplicate) {
				oid = results.getLong("OID");
			}
		} catch (SQLException e) {
			throw new UserException("Error querying for duplicate ebXML MessageId", e);
		} finally {
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
			GIDBUtil.close(conn);
		}
		return oid;
	}

	/**
	 * Searches for duplicates.
	 * 
	 * If the received Message is determined to be a duplicate and is not a resubmission,
	 * it will be marked duplicate and set to the ignored state.
	 * 
	 * Raw JDBC is used to determine if any duplicate Message IDs exist in the database already.
	 *  
	 * @return the OID of the duplicated Message if the incoming Message has been determined to
	 * be a duplicate, -1 if not duplicate.
	 */
	protected long findDuplicateJdbc() {

		// Precondition: the received message's current packaging state must be an
		// UnpackagedMessageState, or the cast fails.
		final UnpackagedMessageState currentState = (UnpackagedMessageState) receivedMessage
				.getCurrentPackagingState();

		// Insure that a MessageId exists before proceeding.
		if (StringUtil.isNullEmptyOrBlank(currentState.getMessageId())) {
			// Without a MessageId there is nothing to compare, so the message is treated as unique
			// and no query is run.
			return -1;
		}

		long oid = isDuplicate(currentState.getMessageId(), currentState.getMessagingProtocol(), currentState
						.getMessagingProtocolVersion(), receivedMessage.getCoreId());

		if (logger.isDebugEnabled()) {
			logger.debug("isDuplicate JDBC query returned Message OID " + oid);
		}

		if (oid != -1L) {
			
			Message duplicate = PersistenceUtil.currentEntityManager()
					.find(Message.class, oid);

			// The duplicate may be a child message; isResubmitted checks its parent then.
			if (duplicate != null && !isResubmitted(duplicate)) {

				// Publish a duplicate event for the received message instead of rejecting it.
				Event.publish(EventType.Messaging_Message_Duplicate_Message,
						receivedMessage);

				// The received message is ignored, not rejected. The duplicate event is published
				// before the flag and state are set.
				receivedMessage.setDuplicate(true);
				receivedMessage.setIgnoredState("Duplicate message");

				return oid;
			}
		}
		
		// Also reached when the match is the message that resubmitted this one, or when the entity
		// was not found. The OID is still returned, but the received message is neither flagged as
		// duplicate nor ignored. Callers cannot tell these cases apart from the return value
		// alone.
		return oid;
	}

	protected boolean isResubmitted(Message duplicate) {
		// Walks up the Child states until it reaches a message that is not a child. A match on any
		// child is therefore compared against its topmost parent.
		if (duplicate.isChild()) {
			return isResubmitted(((ChildMessageState) duplicate.getState(
					"Child")).getParent());
		} else {
			// Uses the Resubmitted state of the received message, not of the duplicate. The
			// received message counts as a resubmission only if its resubmitting message equals
			// the matched top-level message.
			ResubmittedMessageState state = ((ResubmittedMessageState) receivedMessage
					.getState("Resubmitted"));
			return state != null && state.getResubmittingMessage().equals(duplicate);
		}
	}
	
	/**
	 * Handles a missing sender or receiver party configuration and returns
	 * the SOAP Fault Message to be sent back to the sender.
	 */
	protected abstract Message  handlePartyManagerException(
			final Message receivedMessage, final PartyManagerException pme) 
			throws UnrecoverableReceiveException;
	
	/**
	 * Sets the Receiver and Sender parties for this message. If the party information cannot be
	 * determined, a SOAP Fault is sent to the source of the request.
	 * @throws ReceiveProcessingCompletedException
	 * @throws UnrecoverableReceiveException
	 */
	protected void setParties() throws ReceiveProcessingCompletedException,
			UnrecoverableReceiveException {
		try {
			// The receiver is set before the sender. A failure on either sends a fault, then ends
			// processing with ReceiveProcessingCompletedException.
			setReceiverPartyId(receivedMessage);
			setSenderPartyId(receivedMessage);
		} catch (PartyManagerException pme) {
			final Message soapFault = handlePartyManagerException(receivedMessage, pme);
			sendSOAPFault(soapFault);
			throw new ReceiveProcessingCompletedException(
					"Could not set received ebXML message Party information, receive processing complete");
		}
	}

	/**
	 * Determines if there is still an HTTP/S connection available for this
	 * Message, rejecting the fault if there is none.
	 * @param  The fault Message.
	 * @return boolean
	 */
	private boolean isConnectionAvailable(Message fault) {
		String connId = fault
			.getMetadata("ConnectionId");
		if (!StringUtil.isNullEmptyOrBlank(connId) && ConnectionCache
				.getInstance().find(connId) != null) {
			return true;
		}
		// Side effect: the fault is rejected whenever false is returned.
		fault.reject(EventType.Messaging_Transport_ConnectionClosed,
			new ExtendedEventContent("RejectedReason",
					"No HTTP(S) connection available, cannot send SOAP Fault"));

		return false;
	}
	
	/**
	 * Closes a connection that is associated with the received Message.
	 * 
	 * @param The received Message.
	 */
	protected void closeConnection(final Message receivedMessage) {
		// Unlike closeConnection(HttpResponseCode), this neither checks for an expected
		// synchronous response nor sets a response code.
		if (connectionExists(receivedMessage)) {
			ConnectionUtil.closeConnection(receivedMessage);
		}
	}

	/**
	 * @param message
	 * @return true if the message has a connection id that is in the connection cache
	 */
	protected boolean connectionExists(final Message message) {
		final String connId = message.getMetadata("ConnectionId");
		return !StringUtil.isNullEmptyOrBlank(connId) && ConnectionCache.getInstance().find(connId) != null;
	}
	
	
	/**
	 * @param message
	 * @return true if the message has a connection id set
	 */
	protected boolean connectionIsSet(final Message message) {
		final String connId = message.getMetadata("ConnectionId");
		return !StringUtil.isNullEmptyOrBlank(connId);
	}

	/**
	 * 
	 * @param soapFault Message to be used for the fault response
	 * @param usingSyncStagedHttp - is staged-http being used?
	 */
	protected void buildFaultBinaryCollaboration(final Message soapFault, final boolean usingSyncStagedHttp) {
		
		final BinaryCollaboration binaryCollab = new BinaryCollaboration();
		binaryCollab.setSender(soapFault.getSenderRoutingId());
		binaryCollab.setReceiver(soapFault.getReceiverRoutingId());
		final BusinessProtocol businessProtocol = getBusinessProtocolForFault();
		// The staged exchange point carries the staged reply URL. Apart from that URL the two
		// exchange points are built the same way.
		businessProtocol.setExchangePoint(usingSyncStagedHttp ? getStagedHttpExchangePoint()
				: getSynchronousExchangePoint());
		binaryCollab.setBusinessProtocol(businessProtocol);
		soapFault.setBinaryCollaboration(binaryCollab);
	}

	protected abstract BusinessProtocol getBusinessProtocolForFault();
	
	/**
	 * Determines if a message was consumed from a HttpStageServlet. Reply will need to be connected into
	 * staged http server reference in metadata also.
	 * 
	 * @return boolean Was this message taken from a staged http server?
	 */
	protected boolean wasConsumedFromStagedHttp() {
		return !StringUtil.isNullEmptyOrBlank(getStagedHttpServletId());
	}

	/**
	 * Get the HTTP servlet ID for the Staged HTTP Server used to produce the received message. 
	 * If no HTTP servlet ID was found,then null is returned.
	 * @return StagedHttpServletId string
	 */
	protected String getStagedHttpServletId() {
		Metadata stagedhttpServletId = receivedMessage
				.getMetadataMap().get("StagedHttpServletId");
		return stagedhttpServletId != null ? stagedhttpServletId.getValue() : null;
	}

	/**
	 * Get the HTTP client ID for the Staged HTTP Server used to produce the received message.
	 * If no HTTP client ID was found,then null is returned.
	 * @return StagedHttpClientId string
	 */
	protected String getStagedHttpClientId() {
		Metadata stagedhttpClientId = receivedMessage
				.getMetadataMap().get("StagedHttpClientId");
		return stagedhttpClientId != null ? stagedhttpClientId.getValue() : null;
	}

	/**
	 * Provide the HttpClientSettings to be used for Staged HTTP processing during
	 * replies to a staged HTTP Server.
	 * HttpClientSettings SSL setting are based on the URL scheme .
	 * @return Setting to be used for Staged Http
	 */
	protected HttpClientSettings createHttpClientSettingsForStagedHttp()
			throws MalformedURLException, CertificateManagementException {
		// The default getStagedHttpSyncReplyURL throws UnsupportedOperationException instead of
		// returning null. That exception is unchecked and not among those declared here.
		String stagedHttpSyncReplyURL = getStagedHttpSyncReplyURL();
		
		if (stagedHttpSyncReplyURL == null) {
			throw new MalformedURLException(
					"Staged HTTP Sync reply URL is null, unable to complete reply process");
		}
	
		// Precondition: for an https reply URL the consumption exchange point must be an
		// HttpsExchangePoint, and otherwise an HttpExchangePoint, or the cast fails.
		Url url = new Url(stagedHttpSyncReplyURL);
		// SSL Support - Access HTTPS exchange point settings.
		HttpClientSettings settings = url.isHttps()
			? TransportSettingsBuilder.getSettings((HttpsExchangePoint)receivedMessage.getConsumptionExchangePoint())
			: TransportSettingsBuilder.getSettings((HttpExchangePoint)receivedMessage.getConsumptionExchangePoint());
		
		// The reply URL replaces whatever URL the exchange point settings held.
		settings.setUrl(new URL(stagedHttpSyncReplyURL));
		return settings;
	}

	/**
	 * Provides the HttpClientBase to be used for Staged HTTP processing during
	 * replies to a staged HTTP Server.
	 */
	protected HttpClientBase getStagedHttpClient()
			throws MalformedURLException, CertificateManagementException,
			HttpClientFactoryException {
		
		// When SSL is enabled, the settings must be HttpsClientSettings for the cast.
		HttpClientSettings settings = createHttpClientSettingsForStagedHttp();
		// SSL Support - client chosen by SSLEnabled Setting
		return settings.isSSLEnabled() ? new HttpsClientImpl((HttpsClientSettings)settings) 
				: new HttpClientImpl(settings);
	}

	/**
	 * Creates a StagedHTTP exchange point with a URL set to
	 * the StagedHTTP reply URL
	 * @return StagedHTTP exchange point with URL set
	 */
	protected ExchangePoint getStagedHttpExchangePoint() {
		HttpExchangePoint ep = new SynchronousExchangePoint();
		ep.setEnabled(true);
		ep.setDoBackup(true);
		ep.setUrl(getStagedHttpSyncReplyURL());
		return ep;
	}

	/**
	 * Creates a normal synchronous exchange point with doBackup enabled
	 * @return  exchange point 
	 */
	protected ExchangePoint getSynchronousExchangePoint() {
		HttpExchangePoint ep = new SynchronousExchangePoint();
		ep.setEnabled(true);
		ep.setDoBackup(true);
		return ep;
	}
	
	/**
	 * Sets the ReceiverPartyId for this Message to be produced.
	 * 
	 * @throws PartyManagerException, if unable to determine the ReceiverPartyId.
	 */
	protected abstract void setReceiverPartyId(final Message receivedMessage)
			throws PartyManagerException ;

	/**
	 * Sets the SenderPartyId for this Message to be produced.
	 * 
	 * @throws PartyManagerException, if unable to determine the SenderPartyId.
	 */
	protected abstract void setSenderPartyId(final Message message)
			throws PartyManagerException;

	/**
	 * Returns the payload Attachment's InputStream as a VirtualData instance.
	 * @param payload
	 * @return
	 * @throws SOAPException
	 * @throws IOException
	 */
	protected VirtualData getPayloadContentAsVirtualData(final AttachmentPart payload)
		throws SOAPException, IOException {

		// Read from the original type DataHandler of the attachment.
		final DataHandler dh =
			((AttachmentPartImpl) payload).getOriginalTypeDataHandler(payload.getDataHandler());
		// The payload must be an AttachmentPartImpl for the cast above. The stream is closed as
		// soon as VirtualData is built, so VirtualData must not read from it afterwards.
		final InputStream inputStream = dh.getInputStream();
		try {
			return new VirtualData(inputStream);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Retrieves the PSE of the local party with the given PartyId from the PartyManager.
	 * 
	 * @param partyId
	 * @return
	 * @throws PartyManagerException, if unable to retrieve the party
	 */
	protected PSE getPSE(final PartyId partyId) 
			throws PartyManagerException, CertificateManagementException {
		// The party found must be a LocalParty, or the cast fails.
		final LocalParty receiver = 
			(LocalParty) PartyManagerFactory.getPartyManager().getPartyById(partyId);		
		return PSE.getInstance(receiver.getPseId());
	}

	/**
	 * Creates a SOAP Fault Message for the received message, using the
	 * unexpected processing error event type.
	 * @param receivedMessage - message that triggers this soap fault
	 * @param e - cause of fault
	 */
	protected Message createSOAPFault(final Message receivedMessage, final Exception e) 
			throws SOAPException, IOException {
		return createSOAPFault(receivedMessage, e, EventType.Messaging_Message_UnexpectedProcessingError);
	}
	
	/**
	 * Creates a SOAP Fault Message for the received message with the given event type.
	 * @param receivedMessage
	 * @param e
	 * @return
	 * @throws SOAPException
	 * @throws IOException
	 */
	protected abstract Message createSOAPFault(final Message receivedMessage, final Exception e,
			EventType event) throws SOAPException, IOException;

	/**
	 * @return CreateReceiptState for the sub-classed protocol type.
	 */
	protected CreatedReceiptState signalCreateReceiptState() {
		final CreatedReceiptState receiptState = new CreatedReceiptState();
		receiptState.setMessagingProtocol(businessProtocolType, businessProtocolVersion);
		return receiptState;
	}

	/**
	 * Returns the MIME type of the AttachmentPart's Content-Type, or the whole
	 * Content-Type if it cannot be parsed.
	 * @param part - part to extract Mime type from
	 * @return the MIME type without extra parameters. 
	 */
	protected String getContentMimeType(AttachmentPart part) {
		String contentType = part.getContentType();
		try {
			ContentType ct = new ContentType(contentType);
			// For example, "text/xml; charset=UTF-8" becomes "text/xml". On a parse failure the
			// raw header value is returned unchanged.
			contentType = ct.getPrimaryType() + "/" + ct.getSubType();
		} catch (ParseException pe) {
			logger.error("getContentMimeType cannot parse AttachmentPart Content-Type: " + contentType
					+ ", error: " + pe.getMessage());
		}
		
		return contentType;
	}

	/**
	 * Attempts to extract the filename parameter from the AttachmentPart's 
	 * Content-Disposition header to use as the consumption filename.
	 * @param part - part to extract filename from
	 * @param payload - payload containing the message properties
	 * @param counterString - counter used to identify the payload
	 * @param metadataValue - the metadata key for the payload
	 * @return the filename parameter found in the Content-Disposition header, or
	 * a generated filename if the filename parameter is not found
	 */
	protected String getConsumptionFilename(AttachmentPart part, Message payload,
			String counterString, String metadataValue) {
		String filename = null;

		String[] mimeHeader = part
				.getMimeHeader("Content-Disposition");
		
		if (mimeHeader != null && mimeHeader.length > 0) {
			try {
				// Only the first Content-Disposition header is used. For example, attachment;
				// filename="po.xml" gives po.xml. Parse errors are logged at debug level only and
				// lead to a generated name.
				ContentDisposition cd = new ContentDisposition(mimeHeader[0]);
				filename = cd.getParameter("filename");
				if (logger.isDebugEnabled()) {
					logger.debug("Content-Disposition filename parameter = " + filename);
				}
			} catch (ParseException pe) {
				logger.debug("Caught ParseException", pe);
			}
		}
		
		// Also covers a header with no filename parameter or a blank one.
		if (StringUtil.isNullEmptyOrBlank(filename)) {
			filename = generateFilename(payload, counterString, metadataValue);
			if (logger.isDebugEnabled()) {
				logger.debug("Generated consumption filename: " + filename);
			}
		}
		
		return filename;
	}
	
	/**
	 * Closes a request connection for async protocols with a 204 response code. 
	 * @throws UnrecoverableReceiveException 
	 */
	protected void closeConnectionIfRequestIsAsync() throws UnrecoverableReceiveException {
		// Always 204, whatever code is already on the message, unlike the no-argument
		// closeConnection.
		closeConnection(HttpResponseCode.OK_NO_CONTENT);
	}
	
	/**
	 * Closes the connection associated with this message using the HTTP
	 * Response Code set on receivedMessage, or 204 if none exists.
	 */
	protected void closeConnection() {
		// For example, a message with no recorded code is closed with 204 No Content.
		String transportResponseCode = receivedMessage.getMetadata("TransportResponseCode");
		if (StringUtil.isNullEmptyOrBlank(transportResponseCode)) {
			transportResponseCode = HttpResponseCode.OK_NO_CONTENT.toString();
		}
		closeConnection(HttpResponseCode.build(transportResponseCode));
	}
	
	/**
	 * Closes the http connection with the given code. Does nothing if a
	 * synchronous response is expected.
	 * This also sets the TransportResponseCode metadata on the received message. 
	 * @param httpResponseCode the code to be closed with 
	 */
	protected void closeConnection(HttpResponseCode httpResponseCode) {
		// While a synchronous response is still expected, nothing happens here, not even recording
		// the code, so the connection stays open for that response.
		if (isSynchronousResponseExpected()) {
			return;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Closing connection with response code: " + httpResponseCode);
		}
		
		// Stored before any close, and even when no connection is left to close.
		receivedMessage.setMetadata("TransportResponseCode", httpResponseCode.toString());
		
		// A cached direct connection takes precedence over staged HTTP.
		if (connectionExists(receivedMessage)) {
			ConnectionUtil.closeConnection(receivedMessage);
		} else if (wasConsumedFromStagedHttp()) {
			closeStagedHttpConnection(httpResponseCode);
		} else {
			logger.debug("Connection already closed");
		}
	}

	/**
	 * Tells the Staged HTTP server to close its connection to the sender,
	 * retrying up to three times if the server cannot be reached.
	 * @param httpResponseCode
	 */
	private void closeStagedHttpConnection(HttpResponseCode httpResponseCode) {
		HttpClientBase client;
		String stagedHttpServletId;
		String stagedHttpClientId;
		try {
			client = getStagedHttpClient();
			stagedHttpServletId = getStagedHttpServletId();
			stagedHttpClientId = getStagedHttpClientId();
		} catch (MalformedURLException e) {
			logger.error("Staged HTTP Sync reply URL is invalid", e);
			return;
		} catch (CertificateManagementException cme) {
			logger.error("Certificate management exception attempting to close connection to the Staged HTTP server.", cme);
			return;
		} catch (HttpClientFactoryException hcfe) {
			logger.error("Unable to instruct the Staged HTTP server to close the socket to the sender", hcfe);
			return;
		}
		
		closeStagedHTTP(client, stagedHttpServletId, stagedHttpClientId, httpResponseCode);
		
		// Retries start only after a connection failure that closeStagedHTTP recognises. Any other
		// failure on the first attempt skips the retries entirely.
		if (stagedHttpConnectionProblem) {
			if (logger.isDebugEnabled()) {
				logger.debug("First connect attempt to Staged Http Server failed....will now enter retry loop");
			}
			long waitTime = 1000;
			long display_wait_time = waitTime / 1000;
			
			// Runs retries 1 to 3, each after a 1000 ms sleep, so the Staged HTTP server gets at
			// most four close requests and about three seconds of waiting in all. The loop stops
			// at the first attempt that clears stagedHttpConnectionProblem.
			for (int retry_number = 1; retry_number != 4; ++retry_number) {
				if (logger.isDebugEnabled()) {
					logger.debug("Retry connect # " + retry_number
							+ " to Staged Http Server. Will sleep " + display_wait_time + " second before attempt.");
				}
				
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException ie ) {
					// An interrupt only cuts the wait short. The attempt still goes ahead and the
					// loop continues.
					if (logger.isDebugEnabled()) {
						logger.debug("Retry connect # " + retry_number + " interrupted during sleep! Will try connecting now to Staged HTTP Server.");
					}
				}
				
				closeStagedHTTP(client, stagedHttpServletId, stagedHttpClientId, httpResponseCode);
					
				if (stagedHttpConnectionProblem) {
					if (logger.isDebugEnabled()) {
						logger.debug("Retry connect # " + retry_number + " FAILED.");
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("Retry connect # " + retry_number + " SUCCESSFUL.");
					}
					
					break;
				}
			}

			// This checks the closed flag, not the problem flag. It is still false only when no
			// attempt succeeded.
			if (!stagedHttpConnectionClosed) {
				logger.error("Failed on all retry attempts to connect to Staged HTTP Sever in order to close Server/Client connection.");
			}
		}
	}

	protected abstract boolean isSynchronousResponseExpected();
	
	/**
	 * Sends a synchronous MSH Signal. If no connectionId is provided in the
	 * received message, the message is added to the list of messages to be
	 * consumed.
	 * 
	 * @param syncMessage MSH Signal Message
	 * @param results List of Messages to be consumed from this flow
	 * @param force send synchronously even if no synchronous response is expected
	 * @throws UnrecoverableReceiveException
	 */
	protected void sendSyncMSHSignal(final Message syncMessage,
			ArrayList<Message> results, boolean force) throws UnrecoverableReceiveException {
		
		// Staged HTTP is used only while this instance has not yet closed the staged connection.
		final boolean usingSyncStagedHttp = wasConsumedFromStagedHttp() && !this.stagedHttpConnectionClosed;
		
		String connId = syncMessage.getMetadata("ConnectionId");

		// With no connection id and no staged HTTP, the signal is queued for consumption instead
		// of sent.
		if (StringUtil.isNullEmptyOrBlank(connId) && !usingSyncStagedHttp) {
			
			results.add(syncMessage);
			
		} else if (isSynchronousResponseExpected() || force ) {
			
			if (usingSyncStagedHttp) {
				if (logger.isDebugEnabled()) {
					logger.debug("Sending synchronous ebXML MSH Signal back to stagedHttpServlet URL: "
							+ getStagedHttpSyncReplyURL());
				}
				syncMessage.setMetadata("StagedHttpServletId", getStagedHttpServletId());
				syncMessage.setMetadata("StagedHttpClientId", getStagedHttpClientId());

				// Over staged HTTP the signal is not sent here. It is queued carrying the servlet
				// and client ids, so the reply can go back through the Staged HTTP server.
				results.add(syncMessage);

			} else {
				if (logger.isDebugEnabled()) {
					logger
							.debug("Sending synchronous ebXML MSH Signal over connectionId="
									+ connId);
				}

				syncMessage.setMetadata("TransportResponseCode", HttpResponseCode.OK
						.toString());

				// usingSyncStagedHttp is always false in this branch.
				buildSyncSignalBinaryCollaboration(syncMessage, usingSyncStagedHttp);
				sendSyncMessage(usingSyncStagedHttp, syncMessage);
			}

		} else {
			// When no synchronous response is expected and none is forced, the signal is queued
			// and the received message's connection is closed, since no reply will go back over
			// it.
			results.add(syncMessage);
			closeConnection(receivedMessage);
		}
	}

	/**
	 * @param syncMessage
	 * @param usingSyncStagedHttp
	 */
	protected abstract void buildSyncSignalBinaryCollaboration(Message syncMessage,
			boolean usingSyncStagedHttp);

	protected void sendSOAPFault(final Message soapFault) throws UnrecoverableReceiveException {
			
		// Unlike sendSyncMSHSignal, this does not consult stagedHttpConnectionClosed.
		final boolean usingSyncStagedHttp = wasConsumedFromStagedHttp();
		if (!usingSyncStagedHttp && !connectionIsSet(soapFault)) {
			// No connection to reply on, send the fault asynchronously
			sendAsyncFaultMessage(soapFault);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(usingSyncStagedHttp ? 
						"Sending synchronous SOAP Fault back to stagedHttpServlet URL:" + getStagedHttpSyncReplyURL()
						: "Sending synchronous SOAP Fault over connectionId="
						+ soapFault.getMetadata("ConnectionId"));
			}
			// Synchronous faults always go back with HTTP 500.
			soapFault.setMetadata("TransportResponseCode",
					HttpResponseCode.INTERNAL_ERROR.toString());
			
			buildFaultBinaryCollaboration(soapFault, usingSyncStagedHttp);
			sendSyncMessage(usingSyncStagedHttp, soapFault);
		}
	}

	protected void sendSyncMessage(final boolean useStagedHttp, final Message message)
			throws UnrecoverableReceiveException {
		try {
			HttpClientSettings settings = null; 
			// For a direct reply the settings stay null, and HttpProducer is given null.
			if (useStagedHttp) {
				message.setMetadata("StagedHttpServletId",
						getStagedHttpServletId());
				message.setMetadata("StagedHttpClientId",
						getStagedHttpClientId());
				settings = createHttpClientSettingsForStagedHttp();
			}
			final HttpProducer httpProducer = new HttpProducer(settings);

			httpProducer.produce(message);

			// The Produced state is set before the delivered state, and only after produce returns
			// without an exception.
			message.setProducedState();
			Message.setDeliveredState(message.getIdentity(),
					message.getCoreId(),
					EventType.Messaging_Message_ResponseDelivered, false);
		} catch (Exception e) {
			// Any failure, including one from produce, marks the received message 500, closes its
			// connection and is rethrown as unrecoverable.
			logger.error("Exception encountered attempting to send sync message", e);
			receivedMessage.setMetadata("TransportResponseCode",
				HttpResponseCode.INTERNAL_ERROR.toString());
			ConnectionUtil.closeConnection(receivedMessage);
			throw new UnrecoverableReceiveException("sendSyncMessage caught Exception: " + e.getMessage(), e);
		}
	}

	private void sendAsyncFaultMessage(final Message message)
			throws UnrecoverableReceiveException {
		try 
		{
			try {
				message.setBinaryCollaboration(CollaborationManager.getInstance().getBinaryCollaboration(message));
			} catch(CollaborationManagerException cme) {
				// The outer catch also catches this exception. It is wrapped again, and the
				// received message still gets a 500 and has its connection closed.
				throw new UnrecoverableReceiveException(cme);
			}
			
            // Read only after the binary collaboration is set. The URL scheme picks the HTTPS or
            // HTTP cast, and the exchange point must be of that type.
            Url url = new Url(message.getProductionExchangePoint().getUrl());

            // SSL Support - Access http or https exchange point settings.
            HttpClientSettings settings = 
                url.isHttps() ? TransportSettingsBuilder.getSettings((HttpsExchangePoint)message.getProductionExchangePoint()) 
                              : TransportSettingsBuilder.getSettings((HttpExchangePoint)message.getProductionExchangePoint());
              
			final HttpProducer httpProducer = new HttpProducer(settings);
			httpProducer.produce(message);

			message.setProducedState();
			Message.setDeliveredState(message.getIdentity(),
					message.getCoreId(),
					EventType.Messaging_Message_ResponseDelivered, false);
			// The fault went out on its own connection, so the received message's connection is
			// closed with 200.
			receivedMessage.setMetadata("TransportResponseCode",
				HttpResponseCode.OK.toString());
			ConnectionUtil.closeConnection(receivedMessage);
		} catch (Exception e) {
			logger.error("Exception encountered attempting to send async message", e);
			receivedMessage.setMetadata("TransportResponseCode",
				HttpResponseCode.INTERNAL_ERROR.toString());
			ConnectionUtil.closeConnection(receivedMessage);
			throw new UnrecoverableReceiveException("sendAsyncMessage caught Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Close the staged http client with the given response code and store the connection status.
	 * @param client - Staged http client
	 * @param stagedHttpServletId - Staged http server id
	 * @param stagedHttpClientId - Staged http client id
	 * @param httpReponseCode - Response code
	 */
	private void closeStagedHTTP(HttpClientBase client,
			String stagedHttpServletId, String stagedHttpClientId,
			HttpResponseCode httpReponseCode) {
		
		try {
			client.tellStagedHttpToCloseConnection(stagedHttpServletId,
					stagedHttpClientId, httpReponseCode.getIntegerValue());
			stagedHttpConnectionProblem = false;
			// Once set to true, nothing in this class sets it back. Later sendSyncMSHSignal calls
			// on this instance therefore stop routing through staged HTTP.
			stagedHttpConnectionClosed = true;
		} catch (UnableToProduceException utpe) {
			logger.error("Unable to instruct the Staged HTTP server to close the socket to the sender",
					utpe);
			// Only this exact exception message counts as a connection problem and drives the
			// retries. If the wording of that message changes, no retries happen. Other failures
			// leave both flags as they were, so a different failure on a retry keeps the earlier
			// true value and the loop carries on.
			if (utpe.getMessage().equals("Error connecting to Staged HTTP servlet.")) {
				stagedHttpConnectionProblem = true;
			}
		}
	}

	/**
	 * Returns the URL to send a staged http sync reply to. Protocols that support
	 * Sync Staged HTTP override this.
	 * 
	 * @return String - URL to send staged http sync reply
	 * @throws UnsupportedOperationException if the protocol does not support Sync Staged HTTP
	 */
	protected String getStagedHttpSyncReplyURL() {
		throw new UnsupportedOperationException("This protocol does not support Sync Staged HTTP ");
	}
}
