package com.elronor.tradingengine.transport.system.production.producers;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.dalrolia.transport.ioclients.IoClientFactoryException;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageMetadataHelper;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.pesit.user.PesitClientSettings;
import com.elronor.tradingengine.transport.pesit.user.PesitConnection;
import com.elronor.tradingengine.transport.pesit.user.PesitFatalTransportException;
import com.elronor.tradingengine.transport.pesit.user.PesitMessage;
import com.elronor.tradingengine.transport.pesit.user.PesitProtocolSettings;
import com.elronor.tradingengine.transport.pesit.user.PesitServerState;
import com.elronor.tradingengine.transport.pesit.user.SpeakerState;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link Producer} for the PeSIT protocol.
 */
public class PesitProducer extends AbstractProducer {
	
	// the producer settings
	private final PesitClientSettings settings;
	// already existing connection (not null in case of queued message to send)
	private PesitConnection pesitConnection;
	// Logger
	private static final Logger logger = Logger.getLogger(PesitProducer.class.getName());

	/**
	 * Constructor with a {@code PesitClientSettings} to initialize the producer.
	 * @param settings the producer parameters. 
	 */
	public PesitProducer(PesitClientSettings settings) {
		this.settings = settings;
	}

	/**
	 * Launches the {@code Message} production procedure. The production can be a polling if the passed message is null.
	 * @return null
	 * @throws TransportException 
	 */
	@Override
	public Message produce(Message message) throws TransportException {
		
		// if message is null we have a Polling production
		if (message == null) {
			return initiatePoll();
		}
		
		// The cached connection is taken out of ConnectionCache by id; it becomes reachable again
		// only through the connection id set at the end of this block.
		try {
			// check if there is a pesit connection id already existing
			boolean isConnected = !StringUtil.isNullEmptyOrBlank( this.getConnectionId() ); 

			// true when the message is queued on an existing connection
			boolean isQueuedMessage = false;
			
			// build the PesitMessage to be passed to asynchronous or simple synchronous records
			PesitMessage pesitMessage = buildPesitMessage(message);
			
            // for a receipt, record whether it comes from polling
            if (pesitMessage.isReceipt()) {
                // Missing metadata gives Boolean.valueOf(null), which is false.
                pesitMessage.setReceiptFromPolling(Boolean.valueOf(message.getMetadata("pesit.receipt.from.polling")));
            }
            
            // check if the pesit message sender or receiver id matches with the settings ids possibly defined
            if (!StringUtil.isNullEmptyOrBlank(settings.getLocalIdentifier()) && !settings.getLocalIdentifier().equals(pesitMessage.getSenderID())){
                // Each ID check applies only when an identifier is configured; a blank setting
                // accepts any ID. A mismatch stops production before any speaker session is
                // started or resumed.
                throw new PesitFatalTransportException("The Message SenderID doesn't match the restricted local routing ID");
            }
            if (!StringUtil.isNullEmptyOrBlank(settings.getRemoteIdentifier()) && !settings.getRemoteIdentifier().equals(pesitMessage.getReceiverID())){
                throw new PesitFatalTransportException("The Message ReceiverID doesn't match the restricted remote routing ID");
            }
			
			// if connection is active then get the pesit connection by id
			if (isConnected) {
				// get the Pesit Connection
				this.pesitConnection = (PesitConnection) ConnectionCache.getInstance().findAndRemove(this.getConnectionId());
				
				// if there's still a pesit context it means there's a previous queued message that must produced
				// after the transferred part within the same pesit connection
				if (pesitConnection.getServerContext() != null) {
					// A leftover server context means a message is already queued on this PeSIT
					// session, so this message goes to that context and the batch is limited to
					// one message.
					isQueuedMessage = true;
					// for queued messages there might be only a single production batch
					this.setSingleProductionMode(true);
				}
			}
			
			// prepare properties of the exchange between states
			PesitProtocolSettings pesitProtocolSettings = buildProtocolSettings();
			// This must follow buildProtocolSettings; on a reused connection it writes into the
			// connection's own settings object.
			pesitProtocolSettings.setRemotePartnerOID(message.getReceiverParty().getIdentity().getObjectId());

			String isRestart = message.getMetadata("IsRestart");
			String nextRetryNum = message.getMetadata("NextRetryNum");
			// Restart is requested when IsRestart parses as true or NextRetryNum is above 0. For
			// example, IsRestart "false" with NextRetryNum "2" still restarts. A non-numeric
			// NextRetryNum throws NumberFormatException, which this method does not catch.
			pesitProtocolSettings.setRestartTransfer((isRestart != null && Boolean.valueOf(isRestart)) || 
														(nextRetryNum != null && Integer.valueOf(nextRetryNum) > 0));
			
			// in case of already existing pesit connection hand the queued message to the server state
			// together with the message object id
			if (isQueuedMessage) {
				// Queued path: no SpeakerState is built, and the server state produces the message
				// on the session it already holds.
				PesitServerState serverState = pesitConnection.getServerContext();
				serverState.produceMessage(pesitMessage, message.getIdentity().getObjectId());
			} 
			// in case of simple synchronous production, directly set the data and build the message
			else {
				// prepare a new SpeakerState instance
				SpeakerState speakerState = new SpeakerState(getIoClient(), pesitProtocolSettings, null);
				speakerState.setPesitMessage(pesitMessage);
				// Connected but without a server context: the existing session is resumed on the
				// connection's own IoClient.
				if (isConnected) {
					// resume the pesit session
					speakerState.resumeSession(pesitConnection, message);
				} 
                // well, it's a brand new session
				else {
					// connect, then run.
					speakerState.getIoClient().connect();
					// A new session needs the IoClient connected before startSession runs.
					speakerState.startSession(message);
				}
			}
			
			// if the connection ID has been set keep it in the producer so the connection can be reused
			setConnectionId(StringUtil.isNullEmptyOrBlank(pesitProtocolSettings.getConnectionId()) ? null : pesitProtocolSettings.getConnectionId());
			
		}
		catch (GeneralSecurityException | IOException | IoClientFactoryException e) {
            // Only these checked exceptions are wrapped; TransportException subtypes thrown above
            // propagate unchanged.
            logger.debug("An error occurred while producing message " + message + e);
			throw new TransportException(e);
		}
		// Always null; callers see connection reuse through getConnectionId.
		return null;
	}
	

	/**
	 * Side effects on the engine message: its direction is set and the PeSIT outbound metadata is
	 * written back into it, overwriting same-named entries.
	 */
	private PesitMessage buildPesitMessage(Message message) throws TransportException {
		PesitMessage pesitMessage = new PesitMessage();
		pesitMessage.setIntegration(settings.isIntegration());
		pesitMessage.setAllocationSizePercentage(settings.getAllocationSizePercentage());

        // set message direction as inbound in case it's an integration message
		message.setDirection(pesitMessage.isIntegration() ? "Inbound" : "Outbound");
		
		// set the data and receipt flag into the content
		pesitMessage.setData(message.getContent());
		pesitMessage.setReceipt(message.isReceipt());
		// get all metadata into a map
		Map<String, String> metadataMap = MessageMetadataHelper.getAllMetadata(message).toMap();
		// now build the protocol properties map of a pesit message
		pesitMessage.buildPesitMessage(metadataMap);
		
		// set the outbound metadata
		metadataMap = pesitMessage.buildPesitOutboundMetadataMap();
		// The map returned by buildPesitOutboundMetadataMap is only available after
		// buildPesitMessage has run on the incoming metadata.
		for (Map.Entry<String, String> entry : metadataMap.entrySet()) {
			message.setMetadata(entry.getKey(), entry.getValue());
		}
		// Populate MMD metadata
		if (!pesitMessage.isIntegration()) {
			// MMD metadata is set only for non-integration messages.
			pesitMessage.setMetadataForMMD(message);
		}
		return pesitMessage;
	}
	
	/**
	 * Prepare a pesit message specific for a polling request.
	 * @return the pesit message ready to be set
	 */
	private PesitMessage buildPesitMessageForPolling(PesitPollingExchangePoint ep) {
		// Poll request: FETCH action, empty data, no receipt, and transfer ID forced to 0.
		PesitMessage pesitMessage = new PesitMessage();
		pesitMessage.setActionType("FETCH");
		pesitMessage.setIntegration(settings.isIntegration());
		Map<String, String> metadataMap = new HashMap<String, String>();
		// a poll message includes no data, and no receipt
		pesitMessage.setData(new VirtualData());
		pesitMessage.setReceipt(false);
		// Built from an empty map, so the IDs, file and encoding values set below override
		// whatever the build chose.
		pesitMessage.buildPesitMessage(metadataMap);
		// set the transfer id explicitly to 0
		pesitMessage.setTransferID(0);
		
		// Integration exchange points use the PeSIT sender/receiver IDs; others use the
		// requester/responder IDs.
		if (ep.isIntegration()) {
			pesitMessage.setSenderID(ep.getPesitSenderID());
			pesitMessage.setReceiverID(ep.getPesitReceiverID());
		}
		else {
			pesitMessage.setSenderID(ep.getRequesterId());
			pesitMessage.setReceiverID(ep.getResponderId());
		}
		// set the other parameters retrieved from the exchange point
		pesitMessage.setFileName(ep.getFilename());
		pesitMessage.setDataEncoding(ep.getDataEncoding());
		pesitMessage.setFileType(ep.getFileType());
		ConsumptionProperties cp = ep.getConsumptionProps();
		// Without consumption properties, the max transfers per polling interval keeps the
		// PesitMessage default.
		if (cp != null) {
			pesitMessage.setMaxXfersPerPollingInterval(cp.getMaxXfersPerPollingInterval());
		}
		
		pesitMessage.buildPesitOutboundMetadataMap();
		return pesitMessage;
	}

	/**
	 * Prepare the protocol settings.
	 * @return the protocol properties bundle object
	 */
	private PesitProtocolSettings buildProtocolSettings() {
		// if a pesit connection already exists just take the settings from it
		if (pesitConnection != null) {
			// A reused connection keeps its own settings, so none of the values below, the connect
			// timeout included, are applied to it.
			return pesitConnection.getSettings();
		}
		
		// otherwise build a brand new protocol settings instance 
		settings.setConnectTimeout(30000);
		
		// The 30000 ms (30 s) connect timeout goes on the client settings because getIoClient
		// passes those settings to IoClientFactory.
		PesitProtocolSettings pesitSettings = new PesitProtocolSettings();
		pesitSettings.setPassword(settings.getPassword());
		pesitSettings.setUsername(settings.getUsername());
		pesitSettings.setIntegration(settings.isIntegration());
		pesitSettings.setSocketTimeoutMs(settings.getReadTimeout());
		pesitSettings.setExchangePointId(settings.getExchangePointId());
		pesitSettings.setBufferSize(settings.getBufferSize());
		pesitSettings.setKbPerSyncPoint(settings.getKbPerSyncPoint());
		pesitSettings.setMaxOutstandingSyncPoints(settings.getMaxOutstandingSyncPoints());
		
		// set local routing id overriding
		if (settings.areLocalSettingsOverridden()) {
			pesitSettings.setLocalSettingsOverridden(true);
			pesitSettings.setLocalIdentifier(settings.getLocalIdentifier());
		}
		
		// set new local password to override
		pesitSettings.setLocalPassword(settings.getLocalPassword());
		// set remote routing id
		pesitSettings.setRemoteIdentifier(settings.getRemoteIdentifier());
		// set remote password overriding if any
		if (settings.isRemotePasswordOverridden()) {
			pesitSettings.setRemotePasswordOverridden(true);
			pesitSettings.setRemotePassword(settings.getRemotePassword());
		}
		
		// set CFT compatibility related settings
		pesitSettings.setCftCompatibilityEnabled(settings.isCftCompatibilityEnabled());
		pesitSettings.setSupportNegativeAcknowledgement(settings.getSupportNegativeAcknowledgement());
		// The Tc/Td/Tr/Tp timeouts come from the settings' second-based getters.
		pesitSettings.setTimeoutTc(settings.getConnectionTimeoutSecs());
		pesitSettings.setTimeoutTd(settings.getTransferTimeoutSecs());
		pesitSettings.setTimeoutTr(settings.getNetworkTimeoutSecs());
		pesitSettings.setTimeoutTp(settings.getProtocolTimeoutSecs());
		pesitSettings.setAllocationSizePercentage(settings.getAllocationSizePercentage());
		pesitSettings.setTcpNoDelay(settings.isTcpNoDelay());
		
		return pesitSettings;
	}
	
	/**
	 * Get the client socket already initialized or create a new one if needed.
	 * @return the client socket instance
	 * @throws IoClientFactoryException 
	 */
	private IoClient getIoClient() throws IoClientFactoryException {
	
		// A reused connection keeps its caller IoClient; a new client is created only when there
		// is no connection.
		if (pesitConnection != null) {
			return pesitConnection.getCallerIoClient();
		}
		// client type: 2 for SSL, 1 for plain
		return IoClientFactory.getIoClient(settings.isSSLEnabled() ? 2 : 1, settings);
	}
	
	/**
	 * Executes a polling request on a pesit remote entity.
	 * @return null
	 * @throws TransportException 
	 */
	private Message initiatePoll() throws TransportException {
		try {
			
			// prepare the protocol settings instance
			PesitProtocolSettings pesitProtocolSettings = buildProtocolSettings();
			
			// get the instance of the pesit exchange point in this producelet
			DataStoreIdentity epId = settings.getExchangePointId();
			// The cast assumes the exchange point is a PesitPollingExchangePoint; any other type
			// throws ClassCastException, which is not wrapped.
			PesitPollingExchangePoint ep = (PesitPollingExchangePoint) ExchangePointManager.getInstance().getExchangePoint(epId);

			// build the pesit message
			PesitMessage pesitMessage = buildPesitMessageForPolling(ep);
			
			// connect to the remote pesit server and start the session
			SpeakerState speakerState = new SpeakerState(getIoClient(), pesitProtocolSettings, ep);
			speakerState.setPesitMessage(pesitMessage);
			speakerState.getIoClient().connect();
			// A poll has no engine message, so the session starts with null.
			speakerState.startSession(null);
			
		} 
		catch (ExchangePointManagerException | IoClientFactoryException | GeneralSecurityException | IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
		
		return null;
	}
}
