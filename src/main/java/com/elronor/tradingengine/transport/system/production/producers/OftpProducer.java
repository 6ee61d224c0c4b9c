/*
 * Sends a message over OFTP, or opens a polling session when produce is given null. produce can
 * take a cached connection by connection ID. It then builds protocol settings, either the cached
 * ones or new ones from the client settings plus the SSID and password of the sender's server
 * business protocol. It builds an OFTP 1 or 2 message and drives a SpeakerState to start or resume
 * a session. The fields ioClient, speakerState and oftpConnection carry state to
 * executePostProductionAction, which must run afterwards to switch modes and record the connection
 * ID. A socket stays open only when a connection ID exists or speakerState.isCdRequested() is
 * true.
 */
package com.elronor.tradingengine.transport.system.production.producers;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.dalrolia.transport.ioclients.IoClientFactoryException;
import com.dalrolia.transport.ioclients.isdnclient.IsdnIoClientSettings;
import com.dalrolia.transport.ioclients.tcptlsclient.TcpTLSIoClientSettings;
import com.dalrolia.transport.ioclients.x25client.X25IoClientSettings;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.oftp.OftpClientSettings;
import com.elronor.tradingengine.transport.oftp.OftpConnection;
import com.elronor.tradingengine.transport.oftp.OftpMessage;
import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.oftp.protocol.vx.OftpFatalProtocolException;
import com.elronor.tradingengine.transport.oftp.protocol.vx.SpeakerState;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Iterator;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class OftpProducer
	extends AbstractProducer {

	private static final Logger logger = Logger.getLogger(OftpProducer.class.getName());

	/**
	 * Supplies the release level, session SSID and password, local SSID override, and the
	 * client-settings type that chooses the IoClient.
	 */
	OftpClientSettings settings;
	/**
	 * Non-null only after a cached connection was taken; then buildProtocolSettings returns its
	 * settings and getIoClient returns its client instead of building new ones.
	 */
	private OftpConnection oftpConnection = null;
	/**
	 * State machine of the last produce call, read later by executePostProductionAction;
	 * initiatePoll uses its own local and leaves this field unchanged.
	 */
	private SpeakerState speakerState;
	/**
	 * The transport used by the current session; it is closed in finally blocks unless the session
	 * is kept for reuse.
	 */
	IoClient ioClient = null;


	public OftpProducer(
		OftpClientSettings settings) {
		this.settings = settings;
	}

	@Override
	public Message produce(
		Message message)
		throws TransportException {
		// A null message means no file is being sent, so only a polling session is started and no
		// reply is returned.
		if (message == null) {
			initiatePoll();
			return null;
		}
		// Set by every catch block so the finally block closes the client even if a connection ID
		// had been set earlier.
		boolean errorOccured = false;
		try {
			//check reuse to see if have to fetch connection first
			if (!StringUtil.isNullEmptyOrBlank(getConnectionId())) {
				// findAndRemove takes the connection out of the cache, so no other producer can
				// pick up the same session meanwhile.
				oftpConnection = (OftpConnection) ConnectionCache.getInstance().findAndRemove(getConnectionId());
			}
			// Prepare OFTP protocol
			OftpProtocolSettings oftpProtocolSettings = buildProtocolSettings(message);
			// Prepare my OFTP message

			OftpMessage oftpMessage = new OftpMessage();
			// The release level decides below whether the message is built in OFTP 2 or OFTP 1
			// form.
			oftpMessage.setProtocolVersion(oftpProtocolSettings.getProtocolReleaseLevel());
			// release level 5 is OFTP 2
			if (oftpProtocolSettings.getProtocolReleaseLevel() == 5) {
				oftpMessage.buildOftp2Message(message);
			}
			else {
				oftpMessage.buildOftp1Message(message);
			}

			// Runs before any IoClient is requested for this call, so an over-long virtual file
			// name fails without opening a new socket.
			if(oftpMessage.getFileName().length() > 26){
				throw new OftpFatalProtocolException("Virtual File Name must be 26 characters or less",EventType.Messaging_Message_InvalidPayload);
			}
			// Get a new IoClient
			ioClient = getIoClient();
			// Create the protocol state machine
			speakerState = new SpeakerState(ioClient, oftpProtocolSettings);
			// Inject message to the protocol engine
			speakerState.setOftpMessage(oftpMessage);

			//establish a new connection only if not reusing
			if (StringUtil.isNullEmptyOrBlank(getConnectionId())){
				//make the connection
				ioClient.connect();
				//start the session from the speakerState
				speakerState.startSession();
			} else {
				//have to start session from wherever speakerState ends
				speakerState.resumeSpeak();
			}
		    // A blank ID is stored as null, so the finally block's null check decides whether the
		    // socket is closed.
		    setConnectionId((StringUtil.isNullEmptyOrBlank(oftpProtocolSettings.getConnectionId())) ? null : oftpProtocolSettings.getConnectionId()) ;
		} catch (GeneralSecurityException e) {
			// Clearing the ID on failure stops a broken session from being offered for reuse.
			setConnectionId(null);
			errorOccured = true;
			throw new TransportException(e);
		} catch (IOException e) {
			setConnectionId(null);
			errorOccured = true;
			throw new TransportException(e);
		} catch (IoClientFactoryException e) {
			setConnectionId(null);
			errorOccured = true;
			throw new TransportException(e);
		}

		finally {
			// close a socket unless we're reusing it for another message
			if ( errorOccured || (getConnectionId() == null && (speakerState == null || !speakerState.isCdRequested())) ){
				// Example: no error, no connection ID and no Cd request closes the socket; a
				// non-null ID keeps it open for the next message.
				IoUtil.close(ioClient);
			}

		}

    	// Sends produce no reply message; the protocol exchange runs entirely inside SpeakerState.
    	return null;
	}

	/**
	 * Start a polling session in speakerMode
	 * @throws TransportException
	 */
	private void initiatePoll()
		throws TransportException {
	    // Only the IoClientFactoryException path sets this flag; the other catches depend on the
	    // cleared ID to trigger closing.
	    boolean errorOccured = false;
		// Local variable shadowing the field, so executePostProductionAction does not see the
		// polling session's state.
		SpeakerState speakerState = null;
		try {
			// Prepare OFTP protocol
			OftpProtocolSettings oftpProtocolSettings = buildPollingProtocolSettings();
			// Get a new IoClient
			ioClient = getIoClient();
			// Create the protocol state machine
			speakerState = new SpeakerState(ioClient, oftpProtocolSettings);
			// Start the session in speaker mode
			ioClient.connect();
			speakerState.startSession();
			setConnectionId((StringUtil.isNullEmptyOrBlank(oftpProtocolSettings.getConnectionId())) ? null : oftpProtocolSettings.getConnectionId()) ;

		} catch (IoClientFactoryException e) {
			setConnectionId(null);
			errorOccured = true;
			throw new TransportException(e);
		} catch (IOException e) {
			setConnectionId(null);
			throw new TransportException(e);
		}  catch (GeneralSecurityException e) {
			setConnectionId(null);
			throw new TransportException(e);
		} finally {
			// Closes when an error was flagged, when no SpeakerState was made, or when there is no
			// connection ID and isCdRequested() is false.
			if (errorOccured || (speakerState == null || (getConnectionId() == null && !speakerState.isCdRequested()) )){
				IoUtil.close(ioClient);
			}

		}

	}

	private OftpProtocolSettings buildProtocolSettings(
		Message message)
		throws TransportException {
		// A reused connection keeps its earlier negotiated settings, so the credential lookup
		// below is skipped.
		if (oftpConnection != null)
			return oftpConnection.getSettings();

		OftpProtocolSettings oftpSettings = new OftpProtocolSettings();
		buildCommongSettings(oftpSettings);

		// The remote partner OID comes from the receiving party's identity; the remote SSID comes
		// from the client settings.
		oftpSettings.setRemotePartnerOID(message.getReceiverParty().getIdentity().getObjectId());
		oftpSettings.setRemoteSSIDCode(settings.getSessionSSIDcode());

		// A local override SSID replaces the business-protocol lookup; its password is taken even
		// if it is null.
		if (settings.getLocalOverrideSSIDCode() != null) {
			oftpSettings.setMySSIDCode(settings.getLocalOverrideSSIDCode());
			oftpSettings.setMyPassword(settings.getLocalOverrideSSIDPassword());
		}
		else {
			// IMPORTANT : FIND THE BP OF THE SENDER WHICH URL CONTAINS
			// MY ssid/pwd
			String businessProtocolType = "2.0".equals(settings.getProtocolVersion())
				? "Oftp_2_0"
				: "Oftp_1_3";
			// The sender party is cast to LocalParty, so it must be a local party; the type string
			// is Oftp_2_0 only for version "2.0".
			BusinessProtocol bp = findFirstOftpServerBusinessProtocol((LocalParty) message.getSenderParty(), businessProtocolType);
			// Fails the send when the sender has no matching business protocol with an enabled
			// server exchange point.
			if (bp == null || bp.getExchangePointIfEnabled() == null) {
				throw new TransportException("Can not find OFTP business protocol for sending party");
			}
			ExchangePoint ep = bp.getExchangePointIfEnabled();
			UsernamePasswordCredentials creds = ep.getExchangePointSecurity()
				.getCredentials()	.getUsernamePasswordCredentials();
			oftpSettings.setMySSIDCode(creds.getUsername());
			oftpSettings.setMyPassword(creds.getPassword());
		}

		return oftpSettings;
	}

	private OftpProtocolSettings buildPollingProtocolSettings()
		throws TransportException {
		OftpProtocolSettings oftpSettings = new OftpProtocolSettings();
		buildCommongSettings(oftpSettings);

		// Get the remote SSID and oid from the remote config
		EntityManager dm = PersistenceUtil.currentEntityManager();
		// Polling has no message, so the exchange point is loaded by the production exchange point
		// ID; its credential username becomes the remote SSID.
		OftpExchangePoint oftpEp = (OftpExchangePoint) dm.find(ExchangePoint.class,getProductionExchangePointID());
		oftpSettings.setRemoteSSIDCode(oftpEp.getExchangePointSecurity().getCredentials().getUsernamePasswordCredentials().getUsername());
		oftpSettings.setRemotePartnerOID(oftpEp.getOwningParty().getIdentity().getObjectId());

		// An override on the exchange point supplies the local SSID and password directly.
		if(oftpEp.getUsernamePasswordOverride() != null){
			oftpSettings.setMySSIDCode(oftpEp.getUsernamePasswordOverride().getUsername());
			oftpSettings.setMyPassword(oftpEp.getUsernamePasswordOverride().getPassword());
		} else {
			//get my SSID and password from business protocol
			OftpPollingExchangePoint pollingEp = getOwnerPollingExchangePoint(oftpEp);
			String businessProtocolType = "2.0".equals(settings.getProtocolVersion())
				? "Oftp_2_0"
				: "Oftp_1_3";
			// Credentials come from the owner of the polling exchange point that points at this
			// remote exchange point.
			BusinessProtocol bp = findFirstOftpServerBusinessProtocol((LocalParty) pollingEp.getOwningParty(), businessProtocolType);
			if (bp == null || bp.getExchangePointIfEnabled() == null) {
				throw new TransportException("Can not find OFTP business protocol for sending party");
			}
			ExchangePoint ep = bp.getExchangePointIfEnabled();
			UsernamePasswordCredentials creds = ep.getExchangePointSecurity()
				.getCredentials()	.getUsernamePasswordCredentials();
			oftpSettings.setMySSIDCode(creds.getUsername());
			oftpSettings.setMyPassword(creds.getPassword());
		}

		return oftpSettings;
	}

	/**
	 * Returns the first protocol, in the collection's iteration order, whose type matches and
	 * whose enabled exchange point is a ServerExchangePoint; null if none.
	 */
	private BusinessProtocol findFirstOftpServerBusinessProtocol(LocalParty localParty, String businessProtocolType) {
		Collection<BusinessProtocol> bps = localParty.getPublicBusinessProtocols();
		Iterator<BusinessProtocol> i = bps.iterator();
		while(i.hasNext()){
			BusinessProtocol bp = i.next();
			if(bp.getType().equals(businessProtocolType) && bp.getExchangePointIfEnabled() instanceof ServerExchangePoint){
				return bp;
			}
		}
		return null;
	}

	/**
	 * Settings shared by the send and polling paths, all copied from the client settings.
	 */
	private void buildCommongSettings(OftpProtocolSettings oftpSettings) {
		oftpSettings.setProtocolReleaseLevel(OftpUtil.getReleaseLevel(settings.getProtocolVersion(),
			settings.isUseRFC2204()));
		oftpSettings.setSecureAuth(settings.isRequiresSecureAuth());
		oftpSettings.setRemotePassword(settings.getSessionPassword());
		oftpSettings.setExchangePointId(settings.getExchangePointId());
		oftpSettings.setCreditCounterSize(settings.getCreditCounter());
		oftpSettings.setDataExchangeBufferSize(settings.getDataExchangeBuffer());
	}

	/**
	 * With a reused connection its existing client is returned; otherwise a new one is chosen by
	 * client-settings type.
	 */
	private IoClient getIoClient() throws IoClientFactoryException{
		//get the connection if there is one
	    if (oftpConnection == null){
				// Choose type of connection socket: 1 clear TCP, 2 TLS, 3 X.25, 4 ISDN
				if (settings.getClientSettings() instanceof TcpTLSIoClientSettings) {
					if (((TcpTLSIoClientSettings) settings.getClientSettings()).isSSLEnabled()) {
						// Type code 2 is TLS over TCP, used when SSL is enabled; code 1 is clear
						// TCP.
						return IoClientFactory.getIoClient(2, settings.getClientSettings());
					} else {
						return IoClientFactory.getIoClient(1, settings.getClientSettings());
					}
				} else if (settings.getClientSettings() instanceof X25IoClientSettings) {
					return IoClientFactory.getIoClient(3, settings.getClientSettings());
				} else if (settings.getClientSettings() instanceof IsdnIoClientSettings) {
						return IoClientFactory.getIoClient(4, settings.getClientSettings());
				} else {
					// Null or unknown settings fail here, and produce turns this into a
					// TransportException after clearing the ID.
					throw new IoClientFactoryException("Unexpected client settings type: " + (settings.getClientSettings() != null ? settings.getClientSettings().getClass().getCanonicalName() : "null"));
				}
	    } else {
	    	return oftpConnection.getIoClient();
	    }
	}

	private OftpPollingExchangePoint getOwnerPollingExchangePoint(OftpExchangePoint remoteExchangePoint){
		EntityManager dm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, OftpPollingExchangePoint.class);
		query.appendEQ("remoteOftpExchangePointToPoll", remoteExchangePoint);
		// findOnly expects exactly one polling exchange point referencing the remote one.
		return (OftpPollingExchangePoint)query.findOnly();
	}

	@Override
	public void executePostProductionAction()
		throws TransportException {
		try{

			// When isCdRequested() is true the session becomes a listener, so the socket must stay
			// open.
			if (speakerState != null && speakerState.isCdRequested()){
				speakerState.switchToListenerMode();
			}
		}
		finally {
			//need to record the connectionId in case coming back for reuse
			if (speakerState != null){
				// Stores the session's connection ID so a later produce call can find the cached
				// connection.
				setConnectionId(speakerState.getSettings().getConnectionId());
			}
			// close a connection unless it will be reused in another message
			if (getConnectionId() == null && (speakerState == null || !speakerState.isCdRequested()) ){
				// Same closing rule as in produce, but without an error flag, since this method
				// has no catch.
				IoUtil.close(ioClient);
			}
		}
	}

}
