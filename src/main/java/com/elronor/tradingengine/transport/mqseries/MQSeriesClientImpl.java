/*
 * Moves messages between the engine and an IBM MQ queue over one queue manager connection. connect
 * builds the connection properties (client or bindings mode, optional DMZ proxy, credentials, SSL)
 * and stores the queue manager that every later send and retrieve uses. send and retrieve each
 * pick an application-segmented path or a single-message path from the settings; the segmented
 * paths split data across several MQ messages or join them back together. A retrieved message
 * becomes a collaboration message, may get a sequence number, and stays pending in lastMessage
 * until delete commits it or callBackout backs it out, so each retrieve should be followed by one
 * of those before the next. A message whose backout count passes a configured limit is rejected
 * and committed off the queue.
 */
package com.elronor.tradingengine.transport.mqseries;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.crossworks.ssl.SSLSecurity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.util.TuningParameters;
import com.elronor.util.VirtualData;
import com.elronor.util.codec.Base64;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * <p>Title: MQSeries Client Implementation</p>
 * <p>Description: MQSeries Client.</p>
 */
public class MQSeriesClientImpl extends MQSeriesClient {
	private static Logger logger = Logger.getLogger(MQSeriesClientImpl.class);
	/**
	 * Set by connect and used by every send, retrieve, commit and backout; it is null until
	 * connect succeeds, which delete, disconnect and callBackout check before using it.
	 */
	private MQQueueManager queueManager;
	/**
	 * The message from the latest retrieve that has been neither committed nor backed out; when it
	 * is non-null a get is pending, and retrieve logs a warning if it is called again in that
	 * state.
	 */
	private MQSeriesMessage lastMessage;
	/**
	 * Log label for the pending message, built from the Base64 message id plus the correlation id;
	 * it is cleared whenever lastMessage is cleared.
	 */
	private String lastMessageLoggableName;
	
	//MQ error code for an empty queue.
	private static final int EMPTY_QUEUE = 2033;
	
	//Base64 encoding of an all-zero correlationId => 32 chars
	private static final String DEFAULT_MQ_CORRELATION_ID = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"; 
	
	//Backout count above which a message is rejected as a suspected poison message.
	private static final int MAX_BACKOUT_BEFORE_REJECT = TuningParameters.getInstance().getIntegerSafely("mq.maxBackoutCount.rejectMessage", 10);

/**
 * Constructor.
 * @param settings MQSeriesClientSettings
 */
public MQSeriesClientImpl(MQSeriesClientSettings settings) {
	super(settings);

	if (logger.isDebugEnabled()) { logInitializationInfo(settings); }
}

/**
 * logInitializationInfo
 * Log the initialization settings for this MQSeries client. 
 * @param settings MQSeriesClientSettings
 */
private void logInitializationInfo(MQSeriesClientSettings settings) {
	
	// Repeats the caller's check, so the method logs nothing when debug logging is off, whoever
	// calls it.
	if (!logger.isDebugEnabled()) return;

	logger.debug("NEW MQSeries CLIENT: ClientMode=" + 
		settings.isClientModeEnabled() + 
		" host=" + settings.getHost() + 
		" port=" + settings.getPort() + 
		" channel=" + settings.getChannel());

	logger.debug("Queue Manager=" + settings.getQueueManager() + " queue=" + settings.getQueueName());

	if (settings.isConvertUsingCCSID()) {
		logger.debug("CCSID=" + settings.getCharacterSet());
	} else {
		logger.debug("CCSID data conversion is disabled.");
	}
	
	if (settings.isSegmentationModeEnabled()) {
		logger.debug("Message Segmentation Type=" + settings.getSegmentationType());
		// The size is logged only for the application type, because only the application-segmented
		// send path reads it.
		if (settings.getSegmentationType().equalsIgnoreCase("application")) {
			logger.debug("Message Segmentation Size=" + settings.getSegmentationSize());			
		}
	} else {
		logger.debug("Message Segmentation is disabled.");
	}

	String persistence = "";
	switch (settings.getPersistenceMode()) {
		case 0: persistence = "Non-Persisted"; break;
		case 1: persistence = "Persisted"; break;
		case 2: persistence = "AS DEF BY QUEUE"; break;
		default: persistence = "Non-Persisted"; break;
	}
	logger.debug("Message persistence=" + persistence);
}

/**
 * connect
 * @throws com.elronor.tradingengine.transport.UnableToConnectException
 */
@Override
public void connect() throws UnableToConnectException {
	// Clears pending state left from an earlier connection, so retrieve does not warn about it and
	// callBackout does not log a message this connection never read.
	lastMessage = null;
	lastMessageLoggableName = null;

	Hashtable<String,Object> properties = new Hashtable<String,Object>();
	
	InetSocketAddress outAddr = null;
	// Client mode connects over the network to a host, port and channel; bindings mode only names
	// the transport and sets no host, port or channel.
	if (getSettings().isClientModeEnabled()) {
		properties.put("transport", "MQSeries Client");
		// When the DMZ config asks for an outbound proxy for this host, the agent returns a
		// temporary forwarding address and the connection targets that address instead; any
		// failure of that request becomes UnableToConnectException before any MQ call is made.
		if (DmzConfig.getInstance().useOutProxy(
				getSettings().isIntegration(),
				getSettings().getHost())) {
			try {
				outAddr = DmzAgentFactory.getInstance().getAgent().requestOutForwardingAddr(
						InetSocketAddress.createUnresolved(
								getSettings().getHost(),
								getSettings().getPort()),
						60000,
						null);
			} catch (Exception e) {
				throw new UnableToConnectException("Error connecting to MQSeries server " 
						+ getSettings().getHost() 
						+ ":" 
						+ getSettings().getPort()
						+ " via DMZ node proxy",
					e);
			}
			
			// Use the proxy out address in the out bound address.
			properties.put("hostname", outAddr.getAddress().getHostName());
			properties.put("port", outAddr.getPort());
			if (logger.isDebugEnabled()) {
				logger.debug("Connecting to MQSeries server " 
						+ getSettings().getHost() 
						+ ":" 
						+ getSettings().getPort()
						+ " via DMZ proxy temporary address "
						+ outAddr);
			}
		} else {
			// Connect directly to the configured address.
			properties.put("hostname", getSettings().getHost());
			properties.put("port", getSettings().getPort());
			if (logger.isDebugEnabled()) {
				logger.debug("Connecting to MQSeries server " 
						+ getSettings().getHost() 
						+ ":" 
						+ getSettings().getPort());
			}
		}
		properties.put("channel", getSettings().getChannel());
	} else {
		properties.put("transport", "MQSeries Bindings");
	}
	
	// The character set is passed in both client and bindings mode.
	properties.put("CCSID", getSettings().getCharacterSet());

	// Credentials are added only when a username is configured.
	if (getSettings().getUsername() != null) {
		properties.put("userID", getSettings().getUsername());
		properties.put("password", getSettings().getPassword());
	}
	
	try {
		if (getSettings().isSSLEnabled()) { 
			logger.debug("SSL Mode Enabled");
			
			// Only the first configured cipher suite is used; an empty suite list throws here, and
			// the Throwable catch below reports that as UnableToConnectException.
			properties.put("SSL Cipher Suite", getSettings().getSSLCiphersSuites()[0]);
			logger.debug("Use cipher suite: " + getSettings().getSSLCiphersSuites()[0]);
					
			//Security configuration
			SSLSecurity sslSecurity = new SSLSecurity(getSettings());
			properties.put("SSL Socket Factory", sslSecurity.createSocketFactory());
		}
		
		// The collected properties go to MQSeriesQueueManager, whose queue manager is then kept
		// for every later call.
		queueManager = new MQSeriesQueueManager().getQueueManager(getSettings(), properties);

		if (logger.isDebugEnabled()) {
			logger.debug("Connection Mode=" + properties.get("transport"));
		}
	} catch (Throwable e) {
		String msg = "Error connecting to MQSeries server";
		if (getSettings().isClientModeEnabled()) {
			msg += " " + getSettings().getHost() + ":" + getSettings().getPort();
			if (outAddr != null) {
				msg += " via DMZ node proxy temporary address " + outAddr;
			}
		}
		if (e instanceof MQException) {
			msg += ". [" + getLoggableMQException((MQException) e) + "]";
		}
		logger.error(msg, e);
		throw new UnableToConnectException(msg, e);
	}
}

/**
 * send
 * 
 * @param mqSeriesMessage MQSeriesMessage
 * @throws com.elronor.tradingengine.transport.UnableToProduceException
 */
@Override
public void send(MQSeriesMessage mqSeriesMessage) throws UnableToProduceException {
	// Only the application type splits data here; any other segmentation type, or none, sends a
	// single MQ message and leaves sendMQMessage to set its segmentation flags.
	if (getSettings().isSegmentationModeEnabled() == true
		&& getSettings().getSegmentationType().equalsIgnoreCase("application")) {
			sendApplicationSegmented(mqSeriesMessage);
	} else {	
		sendMQMessage(mqSeriesMessage);
	}
}	

/**
 * sendApplicationSegmented
 * 
 * @param mqSeriesMessage MQSeriesMessage
 * @throws com.elronor.tradingengine.transport.UnableToProduceException
 */
private void sendApplicationSegmented(MQSeriesMessage mqSeriesMessage) 
		throws UnableToProduceException {

	// Each pass puts segmentSize bytes starting at startIndex. For example, 25000 bytes with a
	// size of 10000 are put as three messages starting at 0, 10000 and 20000; the third asks for
	// 10000 bytes, but the copy loop stops once read returns no more, so it carries 5000. Empty
	// data puts nothing, but the commit still runs.
	int segmentSize = getSettings().getSegmentationSize();
	int openOptions = 16;

	MQQueue queue = null;
	int startIndex = 0;
	long totalBytes = mqSeriesMessage.getData().length();
	try {
		queue = queueManager.accessQueue(getSettings().getQueueName(),
			openOptions, null, null, null);
		while (startIndex < totalBytes) {
			MQMessage mqMessage = createMQMessage(mqSeriesMessage, startIndex, segmentSize);
			MQPutMessageOptions messageOptions = new MQPutMessageOptions();
			messageOptions.options |= 0x8000;
			
			//Segments are put under syncpoint and committed together.
			messageOptions.options |= 2;
	
			// startIndex moves on before the flag is chosen, so the segment whose end reaches
			// totalBytes gets flag 4 and every earlier segment gets flag 2.
			startIndex += segmentSize;
			
			if (startIndex >= totalBytes) {
				mqMessage.messageFlags |= 4;
			} else {
				mqMessage.messageFlags |= 2;
			}
			
			setMQMessagePersistenceMode(mqMessage, getSettings().getPersistenceMode());
			queue.put(mqMessage, messageOptions);
		}
		// A single commit follows the loop. Any MQ or IO failure backs out the segments already
		// put and then throws UnableToProduceException.
		queueManager.commit();
	} catch (MQException e) {
		callBackout ("sendApplicationSegmented mq");
		throw new UnableToProduceException("Error sending a message, [" + getLoggableMQException(e) +"]", e);
	} catch (IOException e) {
		callBackout ("sendApplicationSegmented io");
		throw new UnableToProduceException("Error sending a message", e);
	} finally {
		if (queue != null) {
			try {
				queue.close();
			} catch (Exception e) {
			} //Swallow
		}
	}
}

//MQ code and reason may not be human-readable, make them readable.
private String getLoggableMQException(MQException e) {
	// A blank error code adds nothing. Otherwise the ", errorCode=" prefix plus the code is cut to
	// its first 100 characters when that text is longer than 101. The completion and reason codes
	// are turned into text by lookup in MQExceptionCodes.
	String errorCode;
	if( StringUtil.isNullEmptyOrBlank(e.getErrorCode())) {
		errorCode = "";
	} else {
		errorCode = ", errorCode=" + e.getErrorCode();
		if(errorCode.length() > 101) {
			errorCode = errorCode.substring(0, 100);
		}
	}
	return e.getMessage()
			+ " "
			+ MQExceptionCodes.completionCodes.get(e.getCompCode())
			+ ", "
			+ MQExceptionCodes.reasonCodes.get(e.getReason())
			+ errorCode;
}

/**
 * sendMQMessage
 * 
 * @param mqSeriesMessage MQSeriesMessage
 * @throws com.elronor.tradingengine.transport.UnableToProduceException
 */
private void sendMQMessage(MQSeriesMessage mqSeriesMessage) 
	throws UnableToProduceException {
	
	int openOptions = 16;
	MQQueue queue = null;
	try {		
		queue = queueManager.accessQueue(getSettings().getQueueName(),
			openOptions, null, null, null);
		// The whole data is copied into one MQ message; its long length is narrowed to int for
		// that copy.
		MQMessage mqMessage = createMQMessage(mqSeriesMessage, 0, (int) mqSeriesMessage.getData().length());
		MQPutMessageOptions messageOptions = new MQPutMessageOptions();
		// Options are assigned here rather than OR-ed, replacing the defaults. Unlike the
		// segmented path, no commit or backout follows this put.
		messageOptions.options = 32;
				
		// This branch is reached only for segmentation types other than application, since send
		// routes the application type elsewhere.
		if (getSettings().isSegmentationModeEnabled()) {
			mqMessage.messageFlags |= 1;
			messageOptions.options |= 0x8000;
		}
		
		setMQMessagePersistenceMode(mqMessage, getSettings().getPersistenceMode());

		queue.put(mqMessage, messageOptions);
	} catch (MQException e) {
		throw new UnableToProduceException("Error sending a message, [" + getLoggableMQException(e) + "]", e);
	} catch (IOException e) {
		throw new UnableToProduceException("Error sending a message", e); 
	} finally {
		if (queue != null) {
			try {
				queue.close();
			} catch (Exception e) {
			} //Swallow
		}
	}
}	

/**
 * setMQMessagePersistenceMode
 * Sets a MQMessage object's persistence mode 
 * @param mqMessage MQMessage object
 * @param mode 0 = non-persisted, 1 = persisted, otherwise as defined by the queue
 */
private void setMQMessagePersistenceMode(MQMessage mqMessage, int mode) {
	switch (mode) {
		case 0:
			mqMessage.persistence = 0;
			break;
		case 1:
			mqMessage.persistence = 1;
			break;
		default:
			mqMessage.persistence = 2;
			break;
	}
}

/**
 * createMQMessage
 * @param mqSeriesMessage MQSeriesMessage
 * @param startIndex position in the message data to start from
 * @param length amount to write in
 * @return MQMessage
 * @throws com.ibm.mq.MQException
 * @throws java.io.IOException
 */
private MQMessage createMQMessage(MQSeriesMessage mqSeriesMessage, long startIndex, int length) 
		throws MQException, IOException {
	// Metadata is applied only for keys with non-blank values, so a message without MQ metadata
	// keeps the MQMessage defaults for correlation id, reply queue, priority and expiry.
	MQMessage mqMessage = createMQMessageFromData(mqSeriesMessage.getData(), startIndex, length);
	
	if (metaDataExists(mqSeriesMessage, "MQCorrelationID")) {
		// retrieve stores the correlation id Base64-encoded, and this line decodes that form back
		// into bytes.
		mqMessage.correlationId = Base64.decode(mqSeriesMessage.getMetadata("MQCorrelationID"));
	}
	if (metaDataExists(mqSeriesMessage, "MQReplyToQueueName")) {
		mqMessage.replyToQueueName = mqSeriesMessage.getMetadata("MQReplyToQueueName");
	}
	
	// Unparsable priority or expiry values are logged by getMetaDataInt and skipped rather than
	// failing the send.
	Integer value = getMetaDataInt(mqSeriesMessage, "MQPriority");
	if (value != null) mqMessage.priority = value.intValue();
	
	value = getMetaDataInt(mqSeriesMessage, "MQExpiry");
	if (value != null) mqMessage.expiry = value.intValue();
	
	return mqMessage;
}

private boolean metaDataExists(MQSeriesMessage mqSeriesMessage, String keyName) {
	return !StringUtil.isNullEmptyOrBlank(mqSeriesMessage.getMetadata(keyName));
}

private Integer getMetaDataInt(MQSeriesMessage mqSeriesMessage, String keyName) {
	// Returns null for missing, blank or non-numeric values, so callers treat all three as unset.
	// For example, "7" gives 7, while "high" gives null and logs a warning.
	String value = mqSeriesMessage.getMetadata(keyName);
	if(StringUtil.isNullEmptyOrBlank(value)) {
		return null;
	}
	try {
		return Integer.valueOf(value);
	} catch(NumberFormatException e) {
		logger.warn("Unable to parse integer value for metadata, key: " + keyName + ", value: " + value + ".", e);
	}	
	return null;
}

/**
 * createMQMessageFromData
 * @param data VirtualData
 * @param startIndex location to start
 * @param length amount to read in
 * @return MQMessage
 * @throws com.ibm.mq.MQException
 * @throws java.io.IOException
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings ( value = "SA_LOCAL_SELF_COMPUTATION",
		justification="input parameter 'length' is used in subsequent iterations of the for loop.")
private MQMessage createMQMessageFromData(VirtualData data, long startIndex, int length)
		throws MQException, IOException {
	// Every outgoing message gets the same format, application id data and configured character
	// set before its body is written.
	MQMessage mqMessage = new MQMessage();
	mqMessage.format = "MQSTR   ";
	mqMessage.applicationIdData = "CycloneInterchange";
	mqMessage.characterSet = getSettings().getCharacterSet();
	mqMessage.setVersion(2);
	// Moves the shared data to startIndex, so each segment built from the same VirtualData reads
	// from its own offset.
	data.setReadPosMarker(startIndex);

	byte[] buffer = new byte[40 * 1024];
	int numBytes = 0;
	// Copies at most length bytes in reads of up to 40 KB. For example, with a length of 100000,
	// two full reads of 40960 leave 18080, and only that many bytes of the third read are written.
	// The loop also ends when read returns 0 or less.
	while (length > 0 && (numBytes = data.read(buffer)) > 0) {
		if (length > numBytes) {
			mqMessage.write(buffer, 0, numBytes);
			length -= numBytes;
		} else {
			mqMessage.write(buffer, 0, length);
			length -= length;
		}
	}

	return mqMessage;
}

@Override
public MQSeriesMessage retrieve() throws UnableToConsumeException {
	// The receiver must use the sender's mode; only the application type joins several MQ messages
	// into one result.
	if (getSettings().isSegmentationModeEnabled() == true
			&& getSettings().getSegmentationType().equalsIgnoreCase("application")) {
		return retrieveApplicationSegmented();
	} else {
		return retrieveMQMessage();
	}
}

/**
 * retrieveApplicationSegmented
 * @return MQSeriesMessage
 * @throws com.elronor.tradingengine.transport.UnableToConsumeException
 */
public MQSeriesMessage retrieveApplicationSegmented() throws UnableToConsumeException {
	MQSeriesMessage result = null;

	// A non-null lastMessage means the previous retrieve was never committed or backed out. This
	// is only logged, and the new get still goes ahead.
	if (lastMessage != null) {
		logger.info("Retrieve called with uncommitted last message, may be flow problem?  "
				+ lastMessageLoggableName);
	}
	
	int openOptions = 33;
	MQQueue queue = null;
	// Collects the bytes of every segment in the order they are received.
	VirtualData data = new VirtualData();
	
	try {
		queue = queueManager.accessQueue(getSettings().getQueueName(),
			openOptions, null, null, null);
		// result is created before the first get, so the MQException handler can reject it; it
		// stays null only when accessQueue fails.
		result = new MQSeriesMessage();
		int appMsgSegments = 0;
		MQMessage mqMessage;

		// Gets continue while the latest message has bit 2 set and bit 4 clear. A segment with
		// flag 2 continues the loop, one with flag 4 ends it, and a message with neither flag ends
		// it after one get, so an unsegmented message is returned alone.
		do {  //Get all the app-segmented message pieces.
			mqMessage = new MQMessage();
						
			MQGetMessageOptions messageOptions = new MQGetMessageOptions();
			messageOptions.options = 294915;
			if (getSettings().isConvertUsingCCSID()) {
				messageOptions.options |= 0x4000;
				mqMessage.characterSet = getSettings().getCharacterSet();
			}
			
			// waitInterval is in milliseconds in the MQ Java API, so each segment get waits up to
			// ten seconds.
			messageOptions.waitInterval = 10000;
			queue.get(mqMessage, messageOptions);
			appMsgSegments++;
			data.write(getDataFromMQMessage(mqMessage));
		} while(	((mqMessage.messageFlags & 4) <= 0 )
		 				&&	((mqMessage.messageFlags & 2) > 0 ));

		//Save 'lastMessage' in case we need to commit.
		lastMessage = result;
		// Creates the collaboration message for result, marked Outbound for integration settings
		// and Inbound otherwise. The sequencing step below then looks that message up through
		// result's message reference.
		TransportMessageManager.createCollaborationMessage(result, 
				getSettings().isIntegration() ? 
						"Outbound" : 
						"Inbound");

		// Finalize the sequence info.
		if (getSettings().isSequenced()) {
			// A stored message gets a sequence number only once; one that already has a number
			// keeps it. The sequence id is the url, a dash and the oid, and the three fields are
			// written inside their own entity transaction.
			Message msg = result.getMessageRef().find(
					PersistenceUtil.currentEntityManager());
			if (!MessageHelper.hasMessageSequenceNumber(msg)) {
				String seqId = getSettings().getUrl() + "-"
				+ getSettings().getOid();
				long seqNum = SequenceCoordinator.getInstance()
					.getNextSequenceNumber(seqId, msg.getIdentity().getObjectId());

				PersistenceUtil.currentEntityManager().getTransaction().begin();

				msg.setMetadata("SequenceId", seqId);
				msg.setMetadata("SequenceNumber",
						Long.toString(seqNum));
				msg.setMetadata("SequenceTimeout",
						Integer.toString((int) getSettings()
								.getSequenceTimeout().toSeconds()));
				
				PersistenceUtil.currentEntityManager().getTransaction().commit();
			}
		}
		
		// The joined data is attached and rewound to position 0 after all the writes above, so the
		// collaboration message and later readers see it from the start.
		result.setData(data);
		data.setReadPosMarker(0);
		TransportMessageManager.setCollaborationMessageData(result,
				result.getData());

		// After the loop, mqMessage is the last segment, so the ids, reply queue, expiry and
		// priority below come from its header. Ids are stored Base64-encoded, the form
		// createMQMessage decodes when this metadata is sent again.
		String correlationId = Base64.encodeWithoutLineSuffix(mqMessage.correlationId);
		result.setMetadata(
				"MQCorrelationID",
				correlationId);
		result.setMetadata(
				"MQMessageID",
				Base64.encodeWithoutLineSuffix(mqMessage.messageId));
		// The correlation id is left out of the log label when it equals
		// DEFAULT_MQ_CORRELATION_ID.
		lastMessageLoggableName = "messageId=" + result.getMetadata("MQMessageID") 
				+ (DEFAULT_MQ_CORRELATION_ID.equals(correlationId) ? "" : "; correlationId=" + correlationId);
		result.setMetadata(
				"MQReplyToQueueName",
				mqMessage.replyToQueueName);
		result.setMetadata("MQExpiry", String
				.valueOf(mqMessage.expiry));
		result.setMetadata("MQPriority",
				String.valueOf(mqMessage.priority));
		// Passing data makes buildMQInfo report the joined length rather than the length of the
		// last segment.
		result.setMetadata("MQRuntimeReceiveInfo",
			buildMQInfo(mqMessage, data)); 

		if (logger.isDebugEnabled()) {
			logger.debug("Retrieved MQ msgType " + mqMessage.messageType + " from queue " + getSettings().getQueueName()
					+ "; app segmented msgs=" + appMsgSegments + ";  " + lastMessageLoggableName);
		}
		
		// Runs last, after lastMessage and the log label are set, because a rejection commits
		// through delete, which acts only while lastMessage is set and then clears it.
		checkForRedelivery (result, mqMessage);

	} catch (MQException e) {
		// An empty queue is not an error: after the backout and rejection, null is returned. Every
		// other MQ failure is thrown as UnableToConsumeException.
		if (e.reasonCode == EMPTY_QUEUE) {
			if (logger.isDebugEnabled()) {
				logger.debug("An MQSeries error occurred"
						+ " : Attempt to get messages from an empty queue.");
			}
		} 
		callBackout ("retrieveApplicationSegmented mq");
		if (result != null) {
			TransportMessageManager.rejectCollaborationMessage(result, getLoggableMQException(e));
		}
		if (e.reasonCode != EMPTY_QUEUE) {
			throw new UnableToConsumeException("Error retrieving a message, [" + getLoggableMQException(e) + "]", e);
		}
		return null;
	} catch (IOException e) {
		callBackout ("retrieveApplicationSegmented io");
		TransportMessageManager.rejectCollaborationMessage(result, e.getMessage());
		throw new UnableToConsumeException("Error retrieving a message", e);
	} finally {
		if (queue != null) {
			try {
				queue.close();
			} catch (Exception e) {
			} //Swallow
		}
	}
	
	return result;	
}

/**
 * retrieveMQMessage - retrieves an MQ Message .
 * @return MQSeriesMessage
 * @throws com.elronor.tradingengine.transport.UnableToConsumeException
 */
public MQSeriesMessage retrieveMQMessage() throws UnableToConsumeException {
	MQSeriesMessage result = null;

	if (lastMessage != null) {
		logger.info("Retrieve called with uncommitted last message, may be flow problem?  "
				+ lastMessageLoggableName);
	}

	int openOptions = 33;
	MQQueue queue = null;
	
	try {
		queue = queueManager.accessQueue(getSettings().getQueueName(),
			openOptions, null, null, null);
		result = new MQSeriesMessage();
		// A single MQMessage receives the whole body in one get.
		MQMessage mqMessage = new MQMessage();
		
		MQGetMessageOptions messageOptions = new MQGetMessageOptions();
		// Conversion assigns the options first when enabled; the later bits are OR-ed onto
		// whatever value options then holds.
		if (getSettings().isConvertUsingCCSID()) {
			messageOptions.options = 16384;
			mqMessage.characterSet = getSettings().getCharacterSet();
		}
		if (getSettings().isSegmentationModeEnabled()) {
			messageOptions.options |= 0x10000;
		}
				
		messageOptions.options |= 2;
		// After this get, the message stays pending in lastMessage until delete commits it or
		// callBackout backs it out.
		queue.get(mqMessage, messageOptions);
		
		//Save 'lastMessage' in case we need to commit.
		lastMessage = result;
		// Same collaboration message creation as the segmented path, done before the data is
		// attached.
		TransportMessageManager.createCollaborationMessage(result, 
				getSettings().isIntegration() ? 
						"Outbound" : 
						"Inbound");

		// Finalize the sequence info.
		if (getSettings().isSequenced()) {
			// Same one-time sequence assignment as in retrieveApplicationSegmented.
			Message msg = result.getMessageRef().find(
					PersistenceUtil.currentEntityManager());
			if (!MessageHelper.hasMessageSequenceNumber(msg)) {
				String seqId = getSettings().getUrl() + "-"
					+ getSettings().getOid();
				long seqNum = SequenceCoordinator.getInstance()
					.getNextSequenceNumber(seqId, msg.getIdentity().getObjectId());

				PersistenceUtil.currentEntityManager().getTransaction().begin();

				msg.setMetadata("SequenceId", seqId);
				msg.setMetadata("SequenceNumber",
						Long.toString(seqNum));
				msg.setMetadata("SequenceTimeout",
						Integer.toString((int) getSettings()
								.getSequenceTimeout().toSeconds()));

				PersistenceUtil.currentEntityManager().getTransaction().commit();
			}
		}
		
		// Copies the whole body into new VirtualData and rewinds it, so readers start at the first
		// byte.
		result.setData(getDataFromMQMessage(mqMessage));
		result.getData().setReadPosMarker(0);
		TransportMessageManager.setCollaborationMessageData(result,
				result.getData());

		String correlationId = Base64.encodeWithoutLineSuffix(mqMessage.correlationId);
		result.setMetadata(
				"MQCorrelationID",
				correlationId);
		result.setMetadata(
				"MQMessageID",
				Base64.encodeWithoutLineSuffix(mqMessage.messageId));
		lastMessageLoggableName = "messageId=" + result.getMetadata("MQMessageID") 
				+ (DEFAULT_MQ_CORRELATION_ID.equals(correlationId) ? "" : "; correlationId=" + correlationId);
		result.setMetadata(
				"MQReplyToQueueName",
				mqMessage.replyToQueueName);
		result.setMetadata("MQExpiry", String
				.valueOf(mqMessage.expiry));
		result.setMetadata("MQPriority",
				String.valueOf(mqMessage.priority));
		// Without data, buildMQInfo takes the length from the MQ message itself.
		result.setMetadata("MQRuntimeReceiveInfo",
			buildMQInfo(mqMessage));
	
		if (logger.isDebugEnabled()) {
			logger.debug("Retrieved MQ msgType " + mqMessage.messageType + " from queue " + getSettings().getQueueName() 
				+ ";  " + lastMessageLoggableName);
		}
		
		// Runs after the pending state is set, for the same reason as in the segmented path.
		checkForRedelivery (result, mqMessage);

	} catch (MQException e) {
		// Same handling as the segmented path: an empty queue returns null after the backout, and
		// other reason codes throw.
		if (e.reasonCode == EMPTY_QUEUE) {
			if (logger.isDebugEnabled()) {
				logger.debug("An MQSeries error occurred"
						+ " : Attempt to get messages from an empty queue.");
			}
		} 
		callBackout ("retrieveMQMessage mq");
		if (result != null) {
			TransportMessageManager.rejectCollaborationMessage(result, getLoggableMQException(e));
		}
		if (e.reasonCode != EMPTY_QUEUE) {
			throw new UnableToConsumeException("Error retrieving a message, [" + getLoggableMQException(e) + "]", e);
		}
		return null;
	} catch (IOException e) {
		callBackout ("retrieveMQMessage io");
		TransportMessageManager.rejectCollaborationMessage(result, e.getMessage());
		throw new UnableToConsumeException("Error retrieving a message", e);
	} finally {
		if (queue != null) {
			try {
				queue.close();
			} catch(Exception e) {
			} //Swallow
		}
	}

	return result;
}

//
// Defense against a poison message on an MQ queue.
//		After more than a configurable number of backouts (default 10),
//		log an error and reject/remove it.
private void checkForRedelivery (MQSeriesMessage transportMessage, MQMessage mqMessage) {
	// With the default limit of 10, a count of 11 or more is rejected and committed off the queue.
	// Counts 3 to 10 always log a warning, and counts 1 and 2 log one only when info logging is
	// on.
	if (mqMessage.backoutCount > MAX_BACKOUT_BEFORE_REJECT) {
		logger.error ("MQMessage has backoutCount=" + mqMessage.backoutCount 
				+ ", remove from queue " + getSettings().getQueueName()
				+ " and reject as suspected poison message. " 
				+ lastMessageLoggableName);
		String errMessage = "Suspected poison message, backoutCount=" + mqMessage.backoutCount;
		transportMessage.setMetadata("FailureReason", errMessage);
		TransportMessageManager.rejectCollaborationMessage(transportMessage, errMessage);
		delete();
	} else {
		if ((mqMessage.backoutCount > 0 && logger.isInfoEnabled())
				|| (mqMessage.backoutCount > 2)) {
			logger.warn("MQMessage has backoutCount=" + mqMessage.backoutCount + ". " + lastMessageLoggableName);
		}
	}
}

@Override
public void callBackout (String callingLocation) {
	// Backs out through the queue manager and logs the pending message label, if any. A backout
	// failure is logged, not thrown.
	try {
		if (queueManager != null) queueManager.backout();
		if (logger.isInfoEnabled() && lastMessageLoggableName != null) {
			logger.info ("From " + callingLocation + ". May re-queue message: " 
					+ lastMessageLoggableName);
		}
	} catch (MQException e1) {
		String msgInfo =  (lastMessage != null && lastMessageLoggableName != null ? "[" + lastMessageLoggableName + "] ": "");
		logger.error("From " + callingLocation + ". Unable to back out message " 
				+ msgInfo + "from MQ Queue, [" + getLoggableMQException(e1) + "]", e1);
	}
	// The pending state is cleared even when the backout fails, so the next retrieve starts with
	// no pending message.
	lastMessage = null;
	lastMessageLoggableName = null;
}

/**
 * getDataFromMQMessage
 * @param mqMessage MQMessage
 * @throws java.io.IOException
 * @return VirtualData
 */
private VirtualData getDataFromMQMessage(MQMessage mqMessage) throws IOException {
		// Reads the remaining body in chunks of at most 40 KB until getDataLength reports nothing
		// left. For example, 90000 bytes are read as 40960, 40960 and 8080.
		VirtualData data = new VirtualData();
		byte[] buffer = new byte[40 * 1024];
		while (mqMessage.getDataLength() > 0) {
				int numBytes = Math.min(buffer.length, mqMessage.getDataLength());
				mqMessage.readFully(buffer, 0, numBytes);
				data.write(buffer, 0, numBytes);
		}
		return data;
}

@Override
public void disconnect() {
	if (queueManager != null) {
		try {
			// A pending message is backed out before disconnecting. The state is also cleared
			// after a successful disconnect, and a failed disconnect is only logged at warn.
			if (lastMessage != null) {
				if (logger.isInfoEnabled()) {
					logger.info("Disconnect with possible un-committed last message.");
				}
				callBackout ("disconnect");
			}
			queueManager.disconnect();
			lastMessage = null;
			lastMessageLoggableName = null;
		} catch (MQException e) {
			//Log at warn only.
			logger.warn ("Error disconnecting from MQ server, [" + getLoggableMQException(e) + "]", e);
		} 
	}
}

@Override
public void delete() {
	// Commits the pending get, removing the message from the queue. It does nothing when no
	// message is pending or there is no connection, and a commit failure is only logged.
	if (lastMessage != null && queueManager != null) {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug ("Committing message: " + lastMessageLoggableName);
			}
			queueManager.commit();
		} catch (MQException e) {
			String msgInfo =  (lastMessageLoggableName != null ? "[" + lastMessageLoggableName + "] ": "");
			logger.error("Unable to commit message " + msgInfo 
					+ "from MQ Queue, [" + getLoggableMQException(e) + "]", e);
		}
	}
	// Pending state is cleared in every case, including after a failed commit.
	lastMessage = null;
	lastMessageLoggableName = null;
}

/**
 * buildMQInfo - build the data object for runtime communications info display. 
 * @param mqMessage MQMessage
 * @return String - In csv format with {}
 */
public String buildMQInfo(MQMessage mqMessage) {
	// With null data, the length field is read from the MQ message.
	return buildMQInfo(mqMessage, null);
}

public String buildMQInfo(MQMessage mqMessage, VirtualData data) {
	//Info is just informational, failures while reading the message length are ignored.
	StringBuilder sb = new StringBuilder();
	// Builds a brace-wrapped, comma-separated list whose positions are fixed by the numbered
	// comments. String fields are quoted, ids and the accounting token are Base64, and fields 2,
	// 25 and 26 are always empty strings.
	sb.append("{");
	sb.append("0,");            //0  type
	sb.append("\"" + getSettings().getQueueManager() + "\",");     //1  queue manager (strings in quotes)
	sb.append("\"\",");       //2  transport queue manager
	sb.append("\"" + getSettings().getQueueName()).append("\",");   //3  queue
	sb.append("\"" + Base64.encodeWithoutLineSuffix(mqMessage.messageId)).append("\",");       //4  Base64 message Id
	sb.append("\"" + Base64.encodeWithoutLineSuffix(mqMessage.correlationId)).append("\",");       //5  Base64 correlation Id
	sb.append(mqMessage.messageType).append(",");      //6  message type
	// Without data, the MQ message length is read, and an IOException leaves 0; with data, its
	// length is used, which covers every joined segment.
	if (data == null) {
		int msgLength = 0;
		try{
			msgLength = mqMessage.getMessageLength();
		} catch(IOException iox) {
			//ignored, length stays 0
		}
		sb.append(msgLength + ",");   //7  message length
	} else {
		sb.append(data.length()+ ",");   //7  message length, do not use MQMessage here.
	}
	sb.append(String.valueOf(mqMessage.expiry)).append(",");         //8  expiry
	sb.append(String.valueOf(mqMessage.feedback)).append(",");       //9  feedback
	sb.append(String.valueOf(mqMessage.encoding)).append(",");       //10  encoding
	sb.append(String.valueOf(mqMessage.characterSet)).append(",");   //11  charSet
	sb.append("\"" + mqMessage.format + "\",");  //12 'format'
	sb.append(String.valueOf(mqMessage.priority)).append(",");       //13  priority
	sb.append(String.valueOf(mqMessage.persistence)).append(",");    //14  persistence
	sb.append("\"" + mqMessage.replyToQueueManagerName + "\",\"");     //15  reply to queue manager
	sb.append(mqMessage.replyToQueueName).append("\",\"");        //16  reply to queue name
	sb.append(mqMessage.userId).append("\",");       //17  application user Id
	sb.append("\"" + Base64.encodeWithoutLineSuffix(mqMessage.accountingToken)).append("\",");   //18 accounting token, base 64
	sb.append("\"" + mqMessage.applicationIdData + "\",");  //19  application Id
	sb.append(String.valueOf(mqMessage.putApplicationType)).append(",");   //20 application type
	sb.append("\"" + mqMessage.putApplicationName).append("\",");   //21 application name
	// SimpleDateFormat uses the JVM default time zone, so the put date and time are shown in that
	// zone.
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");  //22 put date
	Calendar calendar = mqMessage.putDateTime;
	Date date = calendar.getTime();
	sb.append("\"" + sdf.format(date)).append("\",");
	sdf = new SimpleDateFormat("HHmmssSSS");        //23 put time
	// "SSS" prints milliseconds with three digits, and the substring keeps the first eight
	// characters. For example, 13:05:09.123 prints "130509123" and is cut to "13050912".
	sb.append("\"" + sdf.format(date).substring(0, 8)).append("\","); //milliseconds not needed, truncate here. 
	sb.append("\"" + mqMessage.applicationOriginData).append("\",");   //24 origin data
	sb.append("\"\",");      //25 segmentation data
	sb.append("\"\",");      //26 on queue time
	// Group fields are filled only when bit 8 is set: the group id, the sequence number, then 1 or
	// 0 for bit 0x10. Otherwise an empty id, 0 and 0 are written, so the list always has the same
	// number of fields.
	if ((mqMessage.messageFlags & 8) == 8) { //27 group id
		sb.append("\"" + Base64.encodeWithoutLineSuffix(mqMessage.groupId)).append("\",");
		sb.append(String.valueOf(mqMessage.messageSequenceNumber)).append(",");
		if ((mqMessage.messageFlags & 0x10) == 16) {
			sb.append("1");
		} else {
			sb.append("0");
		}	
	} else {
		sb.append("\"\",");
		sb.append("0,");
		sb.append("0");
	}
	sb.append("}");
	return sb.toString();
}

}
