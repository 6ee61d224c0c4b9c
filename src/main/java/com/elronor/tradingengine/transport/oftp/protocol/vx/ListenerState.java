package com.elronor.tradingengine.transport.oftp.protocol.vx;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.oftp2.OftpMessageIdBuilder;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.oftp.OftpMessage;
import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.vx.AnswerReason;
import com.elronor.tradingengine.transport.oftp.commands.vx.CDT;
import com.elronor.tradingengine.transport.oftp.commands.vx.DATA;
import com.elronor.tradingengine.transport.oftp.commands.vx.EERP;
import com.elronor.tradingengine.transport.oftp.commands.vx.EFID;
import com.elronor.tradingengine.transport.oftp.commands.vx.EFNA;
import com.elronor.tradingengine.transport.oftp.commands.vx.EFPA;
import com.elronor.tradingengine.transport.oftp.commands.vx.ESID;
import com.elronor.tradingengine.transport.oftp.commands.vx.EndSessionReason;
import com.elronor.tradingengine.transport.oftp.commands.vx.NERP;
import com.elronor.tradingengine.transport.oftp.commands.vx.RTR;
import com.elronor.tradingengine.transport.oftp.commands.vx.SFID;
import com.elronor.tradingengine.transport.oftp.commands.vx.SFNA;
import com.elronor.tradingengine.transport.oftp.commands.vx.SFPA;
import com.elronor.tradingengine.transport.oftp.commands.vx.SSID;
import com.elronor.tradingengine.transport.oftp.commands.vx.SSRM;
import com.elronor.tradingengine.transport.oftp.exchangebuffers.ExchangeBufferException;
import com.elronor.tradingengine.transport.oftp.file.OftpVirtualFile;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.tradingengine.transport.system.production.ProducerCoordinator;
import com.elronor.tradingengine.transport.system.production.ProductionQueueFilter;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileException;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * This is the state handler when in the listen related states of the channel.
 * Note: This object is not thread safe. For each connection a new ListenerState
 * object is created.
 * 
 */
public class ListenerState extends AbstractState {

    private final static Logger logger = Logger.getLogger(ListenerState.class.getName());

    /** SpeakerState usually created by ListenerState */
    private final SpeakerState speakerState;

    // Virtual File only needs to live during the time you're receiving
    // a virtual file in chunks.
    private OftpMessage receivedMessage;
    private OftpVirtualFile vfile;
    private int creditCount;

    /**
     * If a message is queued for this protocol and partner (found after an
     * EFID was processed).
     */
    private boolean isMessageQueued = false;
    /**
     * True if this ListenerState was entered due to a CD from the other side
     * (i.e. it is the old speaker side)
     */
    private boolean isCdListen = false;

    public ListenerState(IoClient ioClient, OftpProtocolSettings settings) {
        super(ioClient, settings);
        // This constructor creates its own SpeakerState, linked back to this listener.
        this.speakerState = new SpeakerState(ioClient, settings, this);
    }

    /**
     * This constructor shares a SpeakerState passed in by the caller.
     */
    public ListenerState(IoClient ioClient, OftpProtocolSettings settings, SpeakerState speakerState) {
        super(ioClient, settings);
        this.speakerState = speakerState;
    }

    @Override
    public void startSession() throws OftpProtocolException {
        try {
            OftpCommand command;

            try { // send SSRM
                SSRM ssrm = new SSRM(version);
                transmissionBuffer.sendOftpCommand(ssrm);

                // Get next command
                command = transmissionBuffer.getNextOftpCommand();
            } catch (Exception nofile) {
                // blind connection - no partner waiting - trash it
                closeIoClient();
                return;
            }

            // check if this command is SSID command.
            if (isCommand(command, "X") == false) {
                logger.error("Error in OFTP listener state start session.  Expected SSID command but received: "
                        + new String(command.getCommandStream().array()));
                errorRelease(EndSessionReason.PROTOCOL_VIOLATION, "Invalid command received.  Expected SSID", command);
                return;
            }

            SSID partnerSSID = (SSID) command;

            // check if the protocol received is supported.
            if (partnerSSID.getProtocolReleaseVersion() < settings.getProtocolReleaseLevel()) {
                logger.error("Invalid protocol version. Expected:" + settings.getProtocolReleaseLevel() + ". Received:"
                        + partnerSSID.getProtocolReleaseVersion());
                errorReleaseWithException(EndSessionReason.MODE_OR_CAPABILITIES_INCOMPATIBLE,
                        "Release level not support", null);
                return;
            }

            // save the remote party's SSID user code in connection settings
            settings.setRemoteSSIDCode(partnerSSID.getSenderIdentificationCode());

            if (StringUtil.isNullEmptyOrBlank(settings.getRemoteSSIDCode())) {
                logger.error("Missing remote party user code");
                errorReleaseWithException(EndSessionReason.USER_CODE_NOT_KNOWN, "This site requires a remote user code",
                        null);
                return;
            }

            // try to get the exchange point
            OftpExchangePoint remoteEp = OftpUtil.findOftpExchangePointBySSIDCode(settings
                    .getRemoteSSIDCode());
            if (remoteEp == null) {
                logger.error("Unknown remote party user code: " + settings.getRemoteSSIDCode());
                errorReleaseWithException(EndSessionReason.USER_CODE_NOT_KNOWN, "Invalid remote user code", null);
                return;
            }

            // get the ID code override and the password
            if (remoteEp.getUsernamePasswordOverride() != null) {
                // These override values replace the local SSID code and password before
                // buildSSID() is called below.
                settings.setMySSIDCode(remoteEp.getUsernamePasswordOverride().getUsername());
                settings.setMyPassword(remoteEp.getUsernamePasswordOverride().getPassword());
            }

            // get the RemoteParty object
            RemoteParty receiver = (RemoteParty) remoteEp.getOwningParty();
            if (receiver == null) {
                logger.error("Unknown remote party user code: " + settings.getRemoteSSIDCode());
                errorReleaseWithException(EndSessionReason.USER_CODE_NOT_KNOWN, "Invalid remote user code", null);
                return;
            }

            // check the password for the partner exchange point object
            String validatePassword = remoteEp.getExchangePointSecurity().getCredentials()
                    .getUsernamePasswordCredentials().getPassword();
            // && binds tighter than ||, so this rejects two cases: a local password is set and the
            // SSID password differs, or no local password is set but the partner sent one. With no
            // local password, the partner must send a blank or empty password too.
            if (!StringUtil.isNullEmptyOrBlank(validatePassword) && !validatePassword.equals(partnerSSID.getPassword())
                    || StringUtil.isNullEmptyOrBlank(validatePassword)
                    && !StringUtil.isNullEmptyOrBlank(partnerSSID.getPassword())) {
                logger.error("Invalid password specified in SSID");
                errorReleaseWithException(EndSessionReason.INVALID_PASSWORD, "Invalid Password specified in SSID", null);
                return;
            }

            // store the remote party oftp ids and password for possible
            // speaker use.
            settings.setRemotePartnerOID(receiver.getIdentity().getObjectId());
            // This stores the locally configured password, which may be null or blank, not the one
            // the partner sent.
            settings.setRemotePassword(validatePassword);

            // check the data exchange buffer size
            if (partnerSSID.getDataExchangeBufferSize() < settings.getDataExchangeBufferSize()) {
                // The smaller exchange buffer size wins. For example, local 4096 and partner 2048
                // gives 2048.
                settings.setDataExchangeBufferSize(partnerSSID.getDataExchangeBufferSize());
            }

            // check the send receive capabilities of the partner.
            if (partnerSSID.getSendReceiveCapabilities().equals(String.valueOf('R'))) {
                logger.error("Invalid send/receive capabilities specified in SSID");
                errorReleaseWithException(EndSessionReason.MODE_OR_CAPABILITIES_INCOMPATIBLE,
                        "Invalid send/receive capabilities specified in SSID", null);
                return;
            } else if (partnerSSID.getSendReceiveCapabilities().equals(String.valueOf('S'))) {
                settings.setSendReceiveCapabilities('R');
            }

            // set the compression, restart capabilites.
            settings.setBufferCompressionSupported(settings.isBufferCompressionSupported()
                    && partnerSSID.isCompressed());
            // Compression and restart stay enabled only if both sides support them.
            settings.setRestartCapable(settings.isRestartCapable() && partnerSSID.isRestartCapable());

            // check credit counter size in side settings and the partner
            // settings.
            if (partnerSSID.getCredit() < settings.getCreditCounterSize()) {
                // The smaller credit window wins. For example, local 10 and partner 7 gives 7.
                settings.setCreditCounterSize(partnerSSID.getCredit());
            }

            // validate secure auth settings: Make sure that if secure auth is enabled, that the other side has it
            // enabled.
            if ((settings.getProtocolReleaseLevel() >= 5) && (settings.isSecureAuth() != partnerSSID.isSecureAuthentication())) {
                logger.error("Secure Authentication agreement does not match");
                errorReleaseWithException(EndSessionReason.SECURE_AUTH_INCOMPATIBLE, settings.isSecureAuth() ? 
                		"This site requires secure authentication" : "This site does not require secure authentication", null);
                return;
            }

            // build the SSID and send it
            SSID ssid = buildSSID();
            ssid.setProtocolReleaseVersion(settings.getProtocolReleaseLevel());
            transmissionBuffer.sendOftpCommand(ssid);

            boolean secureAuthSuccess = true;

            // if we are version 2 we might need to calculate the password and
            // either receive it, or send it.
            if ((settings.getProtocolReleaseLevel() >= 5) && settings.isSecureAuth()) {
                secureAuthSuccess = waitforSecureAuth();
                if (secureAuthSuccess) {
                    secureAuthSuccess = sendSecureAuth();
                }
            }

            if (secureAuthSuccess) {
                listen();
            }

        } catch (ExchangeBufferException ebe) {
            logger
                    .error("ExchangeBufferException in OFTP2 listener state start session.  Sending ESID and disconnecting");
            errorReleaseWithException(EndSessionReason.UNSPECIFIED, ebe.getMessage(), ebe);
        } catch (IOException ioe) {
            logger
                    .error("IOException in OFTP2 listener state start session.  Sending ESID and disconnecting");
            errorReleaseWithException(EndSessionReason.UNSPECIFIED, ioe.getMessage(), ioe);
        } catch (OftpCommandException oce) {
            logger
                    .error("OftpCommandException in OFTP2 listener state start session.  Sending ESID and disconnecting");
            errorReleaseWithException(EndSessionReason.UNSPECIFIED, oce.getMessage(), oce);
        }
    }

    /**
     * This method sits and listens for any incoming packets on the
     * ExchangeBuffer. If we get any non/data packets the corresponding handler
     * methods are invoke.
     * 
     * @throws OftpProtocolException
     */
    public void listen() throws OftpProtocolException {
        try {
            // loop until the session ends or the direction changes
            while (true) {
                OftpCommand command = transmissionBuffer.getNextOftpCommand();
                if (isCommand(command, "D")) { // DATA
                    processReceivedData((DATA) command);
                } else if (isCommand(command, "E")) { // EERP
                    processEERP((EERP) command);
                } else if (isCommand(command, "N")) { // NERP
                    processNERP((NERP) command);
                } else if (isCommand(command, "H")) { // SFID
                    processStartFile((SFID) command);
                } else if (isCommand(command, "T")) { // EFID
                    processEFID((EFID) command);
                } else if (isCommand(command, "R")) { // RTR
                    // see if we should change directions
                    if (settings.getSendReceiveCapabilities() == 'R') { // partner sent RTR, but he has receive only
                        // capability
                        errorReleaseWithException(EndSessionReason.MODE_OR_CAPABILITIES_INCOMPATIBLE,
                                "CD received but SEND capability not supported", null);
                    }

                    // without a known or found queued message, switch
                    // directions and go to speak state ( reverse roles )
                    if (!isMessageQueued) {
                        ProductionQueueFilter pqf = new ProductionQueueFilter(settings.getRemotePartnerOID(),
                        		connection.getId(), ClusterInfo.getInstance().getLocalNodeId().getName(), false,
                        		OftpUtil.getOFTPExchangePointOIDS(settings));
                        if (ProducerCoordinator.getInstance().isMessageQueued(pqf) <= 0L) {
                            speakerState.setNoMessageSwitchedDirection(true);
                            speakerState.speak();
                            break;
                        }
                    }
                    // a message is queued: keep the connection in the cache so
                    // the queued message can be sent over it
                    if (logger.isDebugEnabled()) {
                        logger
                                .debug("Found a queued message to send over existing connection.  Adding connection to connection cache with ID: "
                                        + connection.getId());
                    }
                    // The connection id is stored in settings along with the cache entry, so the
                    // queued message can find this connection.
                    ConnectionCache.getInstance().add(connection);
                    settings.setConnectionId(connection.getId());
                    break;
                } else if (isCommand(command, "F")) { // ESID
                    processEndSession((ESID) command);
                    break;
                } else {
                    errorRelease(EndSessionReason.PROTOCOL_VIOLATION,
                            "Received and invalid command for the current listener state", command);
                    break;
                }
            }

        } catch (ExchangeBufferException ebe) {
            logger
                    .error("ExchangeBufferException in OFTP2 listener state start session.  Sending ESID and disconnecting");
            errorReleaseWithException(EndSessionReason.UNSPECIFIED, ebe.getMessage(), ebe);
        } catch (IOException ioe) {
            logger
                    .error("IOException in OFTP2 listener state start session.  Sending ESID and disconnecting");
            errorReleaseWithException(EndSessionReason.UNSPECIFIED, ioe.getMessage(), ioe);
        } catch (OftpCommandException oce) {
            logger
                    .error("OftpCommandException in OFTP2 listener state start session.  Sending ESID and disconnecting");
            errorReleaseWithException(EndSessionReason.UNSPECIFIED, oce.getMessage(), oce);
        } catch (RecordFileException rfe) {
            logger.error("RecordFileException in OFTP2 listener state.  Sending ESID and disconnecting");
            errorReleaseWithException(EndSessionReason.UNSPECIFIED, rfe.getMessage(), rfe);
        } catch (PartyManagerException pme) {
            logger.error("PartyManagerException in OFTP2 listener state.  Sending ESID and disconnecting");
            errorReleaseWithException(EndSessionReason.UNSPECIFIED, pme.getMessage(), pme);
        } catch (MessageDispatchException mde) {
            logger.error("MessageDispatchException in OFTP2 listener state.  Sending ESID and disconnecting");
            errorReleaseWithException(EndSessionReason.UNSPECIFIED, mde.getMessage(), mde);
        } finally {
            // catch any thing open
            if (vfile != null) {
                try {
                    vfile.close(false);
                    vfile = null;
                } catch (IOException e) {
                    // ignore if we can't close
                    logger.warn("Error closing random access data file", e);
                }
            }
        }
    }

    @Override
    public OftpMessage getOftpMessage() {
        return receivedMessage;
    }

    /**
     * Tells to the base state if this error should force a failed message
     * transfer exception or not. Not used in this state.
     * 
     * @param reasonCode
     * @return False.
     */
    @Override
    protected boolean isFatalError(EndSessionReason reasonCode) {
        // Errors in this state never force a failed-transfer exception.
        return false;
    }

    /**
     * Handles process end session command.
     * 
     * @param endSession
     * @throws IOException
     */
    private void processEndSession(ESID endSession) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("End Session Received" + " - Reason Code: " + endSession.getReasonCode().getValue()
                    + " Reason Text: " + endSession.getReasonText());
        }

        // Only a termination that is not normal is reported as a transfer error. The virtual file
        // is closed in every case.
        if (endSession.getReasonCode() != EndSessionReason.NORMAL_SESSION_TERMINATION) {
            signalTransferError(endSession.getReasonCode(), "receive ESID from partner: " + endSession.getReasonText());
        }

        // Cleanup virtual file:
        if (vfile != null) {
            vfile.close(false);
            vfile = null;
        }

        ioClient.disconnect();
    }

    /**
     * Handles end to end response command.
     * 
     * @param eerp
     * @throws OftpCommandException
     * @throws MessageDispatchException
     * @throws ExchangeBufferException
     * @throws IOException
     * @throws PartyManagerException
     */
    private void processEERP(EERP eerp) throws OftpCommandException, MessageDispatchException, ExchangeBufferException,
            IOException, PartyManagerException {

        receivedMessage = new OftpMessage();
        receivedMessage.setProtocolVersion(version);
        receivedMessage.setReceipt(true);

        receivedMessage.setFileName(eerp.getVirtualFileDatasetName());
        receivedMessage.setDateField(eerp.getVirtualFileDateStamp());
        receivedMessage.setTimeField(eerp.getVirtualFileTimeStamp());

        receivedMessage.setReceiverId(eerp.getDestination());
        receivedMessage.setSenderId(eerp.getOriginator());
        receivedMessage.setMic(eerp.getVirtualFileHash());

        // pick up signature here from the eerp
        if (eerp.getSignature() != null && eerp.getSignature().length > 0) {
            receivedMessage.setData(new VirtualData(eerp.getSignature()));
            // set the signed receipt accordingly.
            receivedMessage.setSignedReceiptRequested(true);
            receivedMessage.setSecurityLevel(2);
        } else {
            // need to set some data here.
            receivedMessage.setData(new VirtualData());
        }

        // dispatch the receipt and send an RTR back
        dispatchMessage(receivedMessage);
        RTR rtr = new RTR(version);
        transmissionBuffer.sendOftpCommand(rtr);

    }

    /**
     * Handles negative message delivery response.
     * 
     * @param nerp
     * @throws OftpCommandException
     * @throws ExchangeBufferException
     * @throws IOException
     * @throws MessageDispatchException
     * @throws PartyManagerException
     */
    private void processNERP(NERP nerp) throws OftpCommandException, ExchangeBufferException, IOException,
            MessageDispatchException, PartyManagerException {
        receivedMessage = new OftpMessage();
        receivedMessage.setProtocolVersion(version);
        receivedMessage.setReceipt(true);

        receivedMessage.setFileName(nerp.getVirtualFileDatasetName());
        receivedMessage.setDateField(nerp.getVirtualFileDateStamp());
        receivedMessage.setTimeField(nerp.getVirtualFileTimeStamp());

        receivedMessage.setReceiverId(nerp.getDestination());
        receivedMessage.setSenderId(nerp.getOriginator());
        receivedMessage.setMic(nerp.getVirtualFileHash());

        // set negative response
        receivedMessage.setNegativeResponse(true);
        receivedMessage.setNegativeResponseErrorCode(nerp.getReasonCode().getValue());
        receivedMessage.setNegativeResponseDescription(nerp.getReasonText());
        // double check if there is a signature, just to be complete with assigning things.
        if (nerp.getSignature() != null && nerp.getSignature().length > 0) {
            receivedMessage.setData(new VirtualData(nerp.getSignature()));
            // set the signed receipt accordingly.
            receivedMessage.setSignedReceiptRequested(true);
            receivedMessage.setSecurityLevel(2);
        } else {
            // need to set some data here.
            receivedMessage.setData(new VirtualData());
        }

        // dispatch the receipt and send an RTR back
        dispatchMessage(receivedMessage);
        RTR rtr = new RTR(version);
        transmissionBuffer.sendOftpCommand(rtr);
    }

    private void processStartFile(SFID sfid) throws ExchangeBufferException, IOException, RecordFileException,
            OftpCommandException {
        receivedMessage = new OftpMessage();
        receivedMessage.setProtocolVersion(version);
        receivedMessage.setReceipt(false);

        receivedMessage.setFileName(sfid.getVirtualFileDatasetName());
        receivedMessage.setDateField(sfid.getVirtualFileDateStamp());
        receivedMessage.setTimeField(sfid.getVirtualFileTimeStamp());
        // set the user data
        receivedMessage.setUserData(sfid.getUserData());

        receivedMessage.setReceiverId(sfid.getDestination());
        receivedMessage.setSenderId(sfid.getOriginator());

        // Only the first character of the file format is kept. The later format check compares the
        // whole string ignoring case.
        receivedMessage.setVRecfmt(sfid.getFileFormat().charAt(0));
        receivedMessage.setVReclen(sfid.getMaximumRecordSize());
        receivedMessage.setPackagedFileSize(sfid.getTransmittedFileSize());
        receivedMessage.setConsumedFileSize(sfid.getOriginalFileSize());

        receivedMessage.setSignedReceiptRequested(sfid.isSignedEerpRequest());
        receivedMessage.setSecurityLevel(sfid.getSecurityLevel());

        receivedMessage.setCipherSuite(sfid.getCipherSuite());
        receivedMessage.setCompressionAlgorithm(sfid.getFileCompressionAlgorith());

        // Set the file Description:
        receivedMessage.setFileDescription(sfid.getVirtualFileDescription());

        // Set and apply MMT:
        boolean mmtResult = receivedMessage.applyMetadataTemplate(getExchangePointToDispatchOn());
        // This will make a message to get the message attributes set.
        receivedMessage.createCollaborationMessage(getExchangePointToDispatchOn());

        // The checks run in a fixed order, and the first one that fails decides the SFNA reason.
        // Only a missing template and a busy system set the retry indicator.
        if (!mmtResult) {
            // MMT name fail
            String errortext = "Message attributes template '" + receivedMessage.getMetadataTemplateName()
                    + "' doesn't exist";
            logger.debug(errortext);
            sendSFNA(AnswerReason.UNSPECIFIED_REASON, errortext, true);
            return;
        }

        // check - 1. TP is known
        if (checkIfValidPartner(sfid.getDestination()) == false) {
            sendSFNA(AnswerReason.INVALID_DESTINATION, "Unknown destination: " + sfid.getDestination(), false);
            return;
        }

        // check - 2. TP is allowed to produce messages
        // DO the SystemThrottle Check:
        if (SystemThrottle.getInstance().isSystemMaxed()) {
            sendSFNA(AnswerReason.UNSPECIFIED_REASON, "System capacity is exceeded", true);
            return;
        }

        // check - 3.
        // Check for duplicate file, this can happen without two sides going
        // through re-negotiation.
        if (doDuplicateCheck(sfid.getVirtualFileDatasetName(), sfid.getVirtualFileDateStamp(), sfid
                .getVirtualFileTimeStamp(), sfid.getOriginator(), sfid.getDestination())) {
            sendSFNA(AnswerReason.DUPLICATE_FILE, "Duplicate file received", false);
            return;
        }

        // check - 4. File types
        if (!sfid.getFileFormat().equalsIgnoreCase(String.valueOf('T'))
                && !sfid.getFileFormat().equalsIgnoreCase(String.valueOf('F'))
                && !sfid.getFileFormat().equalsIgnoreCase(String.valueOf('V'))
                && !sfid.getFileFormat().equalsIgnoreCase(String.valueOf('U'))) {
            sendSFNA(AnswerReason.RECORD_FORMAT_NOT_SUPPORTED, "Invalid record format: " + sfid.getFileFormat(), false);
            return;
        }

        // check - 5. cipher suites
        if (sfid.getCipherSuite() != 1 && sfid.getCipherSuite() != 2 && sfid.getCipherSuite() != 0) {
            sendSFNA(AnswerReason.CIPHER_SUITE_NOT_SUPPORTED, "Invalid cipher suite: " + sfid.getCipherSuite(), false);
            return;
        }

        // check - 6. compression
        if (sfid.getFileCompressionAlgorith() != 0 && sfid.getFileCompressionAlgorith() != 1) {
            sendSFNA(AnswerReason.UNSPECIFIED_REASON, "Compression Algorithm not supported: "
                    + sfid.getFileCompressionAlgorith(), false);
            return;
        }

        // Apply the Metadata template; if that fails, emit a SFNA instead of
        // letting the error bubble up.
        if (!receivedMessage.applyMetadataTemplate(getExchangePointToDispatchOn())) {
            String errortext = "Metadata template '" + receivedMessage.getMetadataTemplateName() + "' doesn't exist";
            logger.error(errortext);
            sendSFNA(AnswerReason.UNSPECIFIED_REASON, errortext, true);
            return;
        }

        // proceed with getting and receiving the data, SFPA with restart
        // position; file opened existing or created.
        vfile = OftpVirtualFile.newInstance(settings, receivedMessage, false);
        long restartPos = vfile.getRestartPosition(sfid.getRestartPosition());
        // The restart offset is the smaller of what the local file can resume from and what the
        // partner asked for. For example, local 120 and requested 100 gives 100, while local 80
        // and requested 100 gives 80.
        if (restartPos > sfid.getRestartPosition()) {
            restartPos = sfid.getRestartPosition(); // never go beyond the position the partner asked for
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Restart position set to " + restartPos + "kb");
        }
        vfile.open(restartPos);
        // Every accepted SFID starts a new credit window of the full negotiated size.
        creditCount = settings.getCreditCounterSize();
        SFPA sfpa = new SFPA(version);
        // The SFPA answer count is the clamped restart offset, so the partner resumes from exactly
        // the point the local file was opened at.
        sfpa.setAnswerCount(restartPos);
        transmissionBuffer.sendOftpCommand(sfpa);
    }

    private boolean doDuplicateCheck(String name, String date, String time, String orig, String dest) {

		// Find out if the message already exist:
		String messageID = OftpMessageIdBuilder.buildMessageId(name, date, time, orig, dest, false);
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sqlSB = new StringBuilder();
			sqlSB.append("SELECT s1.OID FROM ");
			sqlSB.append("MessageStates s1, Messages m ");
			sqlSB.append("WHERE s1.MessageId=? AND s1.MessagingProtocol=? AND s1.ProtocolVersion=? ");
			sqlSB.append("AND s1.MessageOID=m.OID AND m.CurrentStateType<>'Rejected'");

			con = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
			pstmt = con.prepareStatement(sqlSB.toString());
			// Only release level exactly 5 is looked up as OFTP 2.0. Every other level is looked
			// up as 1.3.
			boolean isOftp2 = (5 == settings.getProtocolReleaseLevel());
			pstmt.setString(1, messageID);
			pstmt.setString(2, (isOftp2 ? "Oftp_2_0" : "Oftp_1_3"));
			pstmt.setString(3, (isOftp2 ? "2.0" : "1.3"));
			rs = pstmt.executeQuery();
			return rs.next();
		} catch (SQLException sqle) {
			logger.error("Error in OFTP2 Listener, duplication message check", sqle);
		} finally {
			GIDBUtil.close(rs);
			GIDBUtil.close(pstmt);
			GIDBUtil.close(con);
		}
		return false;
	}

    /**
     * Checks if the destination is a TP in the local system
     * 
     * @param toId
     *            routing id of the destination
     * 
     * @return true if a party with that routing id exists
     */
    private boolean checkIfValidPartner(String toId) {
        try {
            return PartyManagerFactory.getPartyManager().getPartyByRoutingId(toId) != null;
        } catch (PartyManagerException pme) {
            logger.error("Error finding remote OFTP party", pme);
        }

        return false;
    }

    private void sendSFNA(AnswerReason code, String reason, boolean retry) throws OftpCommandException,
            ExchangeBufferException, IOException {

        SFNA sfna = new SFNA(version);
        sfna.setAnswerReason(code);
        sfna.setRetryIndicator(retry);
        sfna.setAnswerReasonText(reason);

        // The SFNA is sent before the transfer error is signalled.
        transmissionBuffer.sendOftpCommand(sfna);

        signalTransferError(code, reason);
    }

    private void processReceivedData(DATA data) throws IOException, RecordFileException, OftpCommandException,
            ExchangeBufferException {
        // This assumes an SFID was accepted earlier, so that vfile is open.
        vfile.putNextExchangeBuffer(data.getData());
        // creditCount counts the DATA buffers left in the current credit window. With a counter
        // size of 3, the third DATA sends a CDT, records a restart position and resets the counter
        // to 3.
        creditCount--;
        if (creditCount == 0) {
            CDT cdt = new CDT(version);
            transmissionBuffer.sendOftpCommand(cdt);
            // The restart position is recorded only at credit boundaries, not after every DATA
            // buffer.
            vfile.setRestartPosition();
            creditCount = settings.getCreditCounterSize();
        }
    }

    private AnswerReason checkReceivedFileSize(EFID efid) {
        // Check the byte and record count
        if ((receivedMessage.getVRecfmt() == 'U' || receivedMessage.getVRecfmt() == 'T')
                && efid.getUnitCount() != vfile.getTotalVBytes()) {
            logger.error("Expected Byte Counts=" + vfile.getTotalVBytes() + ", Received Byte Counts="
                    + efid.getUnitCount());
            return AnswerReason.INVALID_BYTE_COUNT;
        }
        if ((receivedMessage.getVRecfmt() == 'F' || receivedMessage.getVRecfmt() == 'V')
                && efid.getRecordCount() != vfile.getTotalVRecs()) {
            logger.error("Expected Record Counts=" + vfile.getTotalVRecs() + ", Received Record Counts="
                    + efid.getRecordCount());
            return AnswerReason.INVALID_RECORD_COUNT;
        }
        return AnswerReason.NO_ERROR;
    }

    private void processEFID(EFID efid) throws ExchangeBufferException, IOException, OftpCommandException {
        try {
            // The file is closed with true before its counts are checked. On a count mismatch
            // vfile stays set, and the finally block in listen() closes it again with false.
            vfile.close(true);

            AnswerReason reason = checkReceivedFileSize(efid);
            if (reason != AnswerReason.NO_ERROR) {
                EFNA efna = new EFNA(version);
                efna.setAnswerReason(reason);
                efna.setAnswerReasonText(reason.toString());
                transmissionBuffer.sendOftpCommand(efna);
                // A count mismatch sends the EFNA first and then signals the transfer error. The
                // message is not dispatched.
                signalTransferError(reason, reason.toString());
                return;
            }

            receivedMessage.setData(vfile.makeReady());
            dispatchMessage(receivedMessage);

            // Notify caller that processing was done
            EFPA efpa = new EFPA(version);
            ProductionQueueFilter pqf = new ProductionQueueFilter(settings.getRemotePartnerOID(),
            		connection.getId(), ClusterInfo.getInstance().getLocalNodeId().getName(), false,
            		OftpUtil.getOFTPExchangePointOIDS(settings));
            // Setting isMessageQueued here changes how a later RTR is handled. listen() then skips
            // its own queue query and keeps the connection in the cache instead of switching to
            // the speaker.
            if (0 < ProducerCoordinator.getInstance().isMessageQueued(pqf)) { // Message queued for this partner
                // there is a message queued - request a CD
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("Found a queued message to send to this partner.  Sending EFPA with CD request set");
                }
                isMessageQueued = true;
                efpa.setChangeDirectionRequested(true);
            } else {
                // if no message is queued for that partner, turn off CD.
                efpa.setChangeDirectionRequested(false);
            }
            transmissionBuffer.sendOftpCommand(efpa);
            // vfile is cleared only on success, so the finally block in listen() does not close a
            // file that was already handed off.
            vfile = null;
        } catch (Exception e) {
            // catch everything and make sure an EFNA gets sent back.
            logger.error("processEFID error: ", e);
            EFNA efna = new EFNA(version);
            efna.setAnswerReason(AnswerReason.UNSPECIFIED_REASON);
            efna.setAnswerReasonText(e.getMessage());
            transmissionBuffer.sendOftpCommand(efna);
        }
    }

    /**
     * Gets the exchange point to dispatch on. Usually this is the Exchange point
     * setup by the class creating this. If this is a CD listen, the local
     * exchange point matching our own SSID code is used.
     */
    private ExchangePoint getExchangePointToDispatchOn() {
        if (isCdListen) {
            // CD Listen - The exchange point is the opposite 
            return OftpUtil.findLocalOftpExchangePointBySSIDCode(settings.getMySSIDCode(),
                                    (version >= 5) ? "Oftp_2_0" : "Oftp_1_3");
        } 
        // default behavior.
        return PersistenceUtil.currentEntityManager().find(ExchangePoint.class, settings.getExchangePointId().getObjectId());
    }

    protected void setCdListen(boolean isCdListen) {
        this.isCdListen = isCdListen;
    }

    /**
     * Builds the message metadata and dispatches the message on the exchange
     * point returned by getExchangePointToDispatchOn().
     * 
     * @param inboundMessage
     * @throws MessageDispatchException
     */
    private void dispatchMessage(OftpMessage inboundMessage) throws MessageDispatchException {
        // set the exchange point
        ExchangePoint ep = getExchangePointToDispatchOn();
        // build metadata -- this call adds collaborationProtocol and 
        // collaborationIdCode attributes to the metadata
        inboundMessage.buildMessageMetadata();
        MessageDispatcher.getInstance().dispatch(ep, inboundMessage);

    }

}
