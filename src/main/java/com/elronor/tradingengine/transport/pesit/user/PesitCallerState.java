package com.elronor.tradingengine.transport.pesit.user;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.pesite.services.PesitCaller;
import com.dalrolia.transport.pesite.services.PesitCallerServices;
import com.dalrolia.transport.pesite.services.PesitDiagCode;
import com.dalrolia.transport.pesite.services.data.PesitAbortRI;
import com.dalrolia.transport.pesite.services.data.PesitConfig;
import com.dalrolia.transport.pesite.services.data.PesitConnectRC;
import com.dalrolia.transport.pesite.services.data.PesitConnectRI;
import com.dalrolia.transport.pesite.services.data.PesitDisconnectRI;
import com.dalrolia.transport.pesite.services.data.PesitMessageRC;
import com.dalrolia.transport.pesite.services.data.PesitNsduRI;
import com.dalrolia.transport.pesite.services.data.PesitReceiveRC;
import com.dalrolia.transport.pesite.services.data.PesitReceiveRI;
import com.dalrolia.transport.pesite.services.data.PesitReleaseRC;
import com.dalrolia.transport.pesite.services.data.PesitReleaseRI;
import com.dalrolia.transport.pesite.services.data.PesitReplyRC;
import com.dalrolia.transport.pesite.services.data.PesitReplyRI;
import com.dalrolia.transport.pesite.services.data.PesitSendRC;
import com.dalrolia.transport.pesite.services.data.PesitSendRI;
import com.dalrolia.transport.pesite.services.listeners.PesitCallerListener;
import com.dalrolia.transport.pesite.services.listeners.PesitReceiverListener;
import com.dalrolia.transport.pesite.services.listeners.PesitSenderListener;
import com.dalrolia.transport.pesite.services.listeners.PesitServerListener;
import com.dalrolia.transport.pesite.user.PesitNetworkAccess;
import com.dalrolia.transport.pesite.user.PesitRecordAccess;
import com.dalrolia.transport.pesite.user.PesitRestartMap;
import com.dalrolia.transport.pesite.user.PesitUserServices;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Logger;

// caller engine
public class PesitCallerState implements PesitUserServices, PesitCallerListener, PesitSenderListener, PesitReceiverListener {
    private static final Logger logger = Logger.getLogger(PesitCallerState.class.getName());

    /**
     * Optional callback that decides server authentication; when it is null, connectConfirmation
     * compares the configured remote password itself.
     */
    private final MonitorCallBacks cb;
    /**
     * Protocol context, created only by netReadyIndication and set to null by terminatePesit; the
     * do*Request methods call it without a null check, so they rely on the engine reaching them
     * only while a session is up.
     */
    private PesitCallerServices pesit;
    /**
     * Local data for the current transfer, or null between transfers; closeFile always sets it
     * back to null.
     */
    private PesitFileHandler file;
    /**
     * Created once in the constructor and set to null by terminateNetwork, so one instance carries
     * at most one network session.
     */
    private PesitNetworkHandler net;
    private PesitProtocolSettings settings;
    private final IoClient ioClient;
    /**
     * Request being carried out; it is replaced by each performTransfer and read by the connect,
     * send, receive and ack steps.
     */
    private PesitMessage message;
    /**
     * Inbound message built when a fetch is confirmed; closeFile copies the received file content
     * into it.
     */
    private PesitMessage responseMessage;
    /**
     * Filled by the network handler, which is given it in the constructor, and drained by
     * pollEvent.
     */
    private final EventQueue eventQueue;
    /**
     * How long each pollEvent waits before treating the wait as a network timeout; setTimeout
     * changes it.
     */
    private long timeoutMs;
    /**
     * Abort parameters recorded by prepareAbortRequest and sent by doAbortRequest, which builds a
     * default one with code 399 when none was recorded.
     */
    private PesitAbortRI abortRI;
    /**
     * Local file for a send; when null, a send takes its content from the message data instead.
     */
    private String filePath;
    /**
     * Passed to template selection and message registration when a fetch is confirmed; it is only
     * set through setExchangePoint.
     */
    private ExchangePoint exchangePoint;
    /**
     * Decoded from the version the server confirms, and passed to the monitor callback.
     */
    private boolean supportNegativeAcknowledgement;

    protected IoClient getIoClient() {
        return ioClient;
    }

    protected PesitProtocolSettings getSettings() {
        return settings;
    }

    /**
     * Only prepares the network handler and the first step; the protocol context is not created
     * until the network reports ready, so openSession is the only valid first user call.
     */
    public PesitCallerState(MonitorCallBacks cb, IoClient ioClient, PesitProtocolSettings settings, PesitMessage message) {
        this.cb = cb;
        this.ioClient = ioClient;
        this.settings = settings;
        this.message = message;
        eventQueue = new EventQueue(3);
        timeoutMs = 5000; // 5 secondi per network services
        // Packetization is 0 when the compatibility setting is on and 2 otherwise; the value is
        // handed unchanged to the network handler.
        int packetization = (settings.isCftCompatibilityEnabled()) ? 0 : 2;
        net = new PesitNetworkHandler(Boolean.valueOf(false), packetization, ioClient, eventQueue);
        // The transfer state is set before the first step so that the first performTransfer starts
        // from XFER_NOT_STARTED.
        setXferState(XFER_NOT_STARTED);
        setNextStep(WAIT_USER_OPEN_SESSION);
    }

    // ------------------
    // INITIALIZATION AND TERMINATION

    private void terminatePesit() {
        if (pesit == null)
            return;
        if (logger.isDebugEnabled())
            logger.debug("DROPPING PESIT PROTOCOL CONTEXT");
        pesit = null;
    }

    /**
     * Returns false only when closing the handler throws, and true when there is no handler. The
     * finished flag tells the handler whether the transfer ended normally.
     */
    private boolean closeFile(boolean finished) {
        if (file == null)
            return true;
        boolean closeOk = true;
        try {
            file.close(finished);
        } catch (IOException x) {
            logger.error("UNEXPECTED FILE CLOSE EXCEPTION", x);
            closeOk = false;
        }
        // For a fetch, this is where the received content reaches the response message, so
        // getResponseMessage has data only after the file is closed.
        if (file != null && responseMessage != null)
            responseMessage.setData(file.getContent());
        // Clearing the handler makes a second close a no-op; terminate can therefore run after an
        // ended indication without closing the file twice.
        file = null;
        return closeOk;
    }

    private void terminateNetwork() {
        if (net != null) {
            net.close();
            net = null;
        }
    }

    /**
     * Releases resources in the order file, network, protocol context. Exceptions are logged and
     * not rethrown, so callers always go on. A second call finds every field null and does
     * nothing.
     */
    protected void terminate() {
        try {
            closeFile(false);
            terminateNetwork();
            terminatePesit();
        } catch (Exception x) {
            logger.error( "UNEXPECTED EXCEPTION WHILE CLEANING UP RESOURCES: ", x);
        }
    }

    // ------------------
    // USER INTERFACE

    public boolean openSession() {
        if (step != WAIT_USER_OPEN_SESSION) {
            logger.error( "Unexpected method invocation");
            return false;
        }
        setNextStep(WAIT_NET_READY_IND);
        return engine(WAIT_USER_PERFORM_TRANSFER);
    }

    /**
     * True only between transfers on a confirmed session; performTransfer and closeSession both
     * require it.
     */
    public boolean isSessionReady() {
        return (step == WAIT_USER_PERFORM_TRANSFER);
    }

    public void closeSession() {
        if (!isSessionReady()) {
            logger.error( "Unexpected method invocation");
            terminate();
            return;
        }
        setNextStep(TODO_RELEASE_REQUEST);
        if (engine(TODO_NET_DISCONNECT))
            terminateNetwork();
        else
            terminate();
    }

    /**
     * Only an action type equal to FETCH, in any letter case, makes a transfer a receive; every
     * other value, and the default, means a send.
     */
    private boolean isSendTransfer = true;

    /**
     * The stored filePath field is passed on, so for a send the field keeps the value it already
     * holds.
     */
    public boolean performTransfer(PesitProtocolSettings settings, PesitMessage message) {
        isSendTransfer = !"FETCH".equalsIgnoreCase(message.getActionType());
        return performTransfer(settings, message, filePath);
    }
    /**
     * Error text is cleared at the start of every transfer, but the diagnostic code is not.
     * Calling this without a ready session tears the whole session down and returns false.
     */
    boolean performTransfer(PesitProtocolSettings settings, PesitMessage message, String filePath) {
        clearExtendedErrorText();
        if (!isSessionReady()) {
            logger.error( "Unexpected method invocation");
            terminate();
            return false;
        }
        this.settings = settings;
        this.message = message;
        // A fetch leaves filePath untouched, so doPrepareTransfer still sees whatever path the
        // field holds.
        if (this.isSendTransfer) {
            this.filePath = filePath;
        }
        // Set state for a new transfer and go for it..
        setXferState(XFER_NOT_STARTED);
        setNextStep(TODO_PREPARE_TRANSFER);

        // A refused or failed transfer also brings the step back to WAIT_USER_PERFORM_TRANSFER, so
        // the session stays usable; only XFER_COMPLETE makes this return true.
        if (engine(WAIT_USER_PERFORM_TRANSFER) && (xferState == XFER_COMPLETE)) {
            return true;
        }
        // Reached when the engine terminated while data was moving, for example when the network
        // went down after the transfer was accepted.
        if (xferState == XFER_IN_PROGRESS)
            setXferState(XFER_INTERRUPTED);
        return false;
    }

    // ------------------
    // ENGINE

    private boolean engine(int lastStep) {
        try {
            while (step != TODO_TERMINATE && step != lastStep) {
                switch (step) {
                    // Reached only when the caller did not ask to stop here, and it ends the run
                    // as a termination.
                    case TODO_NET_DISCONNECT:
                        setNextStep(TODO_TERMINATE);
                        continue;
                    case TODO_PREPARE_TRANSFER:
                        setNextStep(doPrepareTransfer());
                        continue;
                    case TODO_ABORT_REQUEST:
                        setNextStep(doAbortRequest());
                        continue;
                    case TODO_CONNECT_REQUEST:
                        setNextStep(doConnectRequest());
                        continue;
                    case TODO_RELEASE_REQUEST:
                        setNextStep(doReleaseRequest());
                        continue;
                    case TODO_SEND_FILE_REQUEST:
                        setNextStep(doSendFileRequest());
                        continue;
                    case TODO_RECEIVE_FILE_REQUEST:
                        setNextStep(doReceiveFileRequest());
                        continue;
                    case TODO_SEND_ACK_REQUEST:
                        setNextStep(doSendAckRequest());
                        continue;
                    case TODO_SEND_MESSAGE_REQUEST:
                        setNextStep(doSendMessageRequest());
                        continue;
                }
                pollEvent(timeoutMs);
            }
        } catch (Exception x) {
            logger.error( "Unexpected exception", x);
            setNextStep(TODO_TERMINATE);
        }
        // A false result always means resources have been released, so callers must not expect the
        // session to continue.
        if (step == TODO_TERMINATE) {
            terminate();
            return false;
        }
        return true;
    }


    /**
     * A null event means nothing arrived within the timeout. Event names other than the three
     * handled are ignored, and the engine simply polls again.
     */
    private void pollEvent(long timeoutMs) {
        if (logger.isDebugEnabled())
            logger.debug("WAITING EVENT...");
        EventQueue.Event e = eventQueue.get(timeoutMs);
        if (e == null) {
            netTimeoutIndication();
            return;
        }
        switch (e.name) {
            case 80: // network ready
                netReadyIndication();
                break;
            case 81: // network down
                netDownIndication();
                break;
            case 100: // network data
                // The cast relies on events named 100 always being of the network-data type.
                netDataIndication(((EventQueue.EventNetDataInd) e).data);
                break;
        }
    }

    /**
     * A timeout ends the session only while waiting for the network to come up. At any other point
     * it goes to the protocol context, and with no context it is ignored and the loop polls again.
     */
    private void netTimeoutIndication() {
        if (logger.isDebugEnabled())
            logger.debug("NETWORK TIMEOUT INDICATION");
        if (step == WAIT_NET_READY_IND) {
            logger.error( "TIMEOUT WHILE WAITING NETWORK TO GET READY");
            setNextStep(TODO_TERMINATE);
        } else if (pesit != null)
            pesit.timeoutInd();
    }

    /**
     * This is the only place the protocol context is created; it gets this object as its user
     * services and a configuration built from the current settings.
     */
    private void netReadyIndication() {
        if (step != WAIT_NET_READY_IND) {
            logger.error( "UNEXPECTED NET READY INDICATION");
            setNextStep(TODO_TERMINATE);
            return;
        }
        if (logger.isDebugEnabled())
            logger.debug("NETWORK SERVICES READY");
        pesit = new PesitCaller(this, buildPesitConfig());
        setNextStep(TODO_CONNECT_REQUEST);
    }

    /**
     * The protocol context is told of the disconnect with cause and reason 0, and the session ends
     * in every case.
     */
    private void netDownIndication() {
        if (logger.isDebugEnabled())
            logger.debug("NETWORK SERVICES DOWN");
        if (pesit != null)
            pesit.disconnectInd(new PesitDisconnectRI.Builder().cause(0).reason(0).build());
        setNextStep(TODO_TERMINATE);
    }

    /**
     * Data that arrives before a protocol context exists ends the session. Otherwise the context
     * receives the buffer and answers through the listener callbacks in this class.
     */
    private void netDataIndication(ByteBuffer recvBuffer) {
        if (logger.isDebugEnabled())
            logger.debug("NETWORK DATA INDICATION");
        if (pesit == null) {
            setNextStep(TODO_TERMINATE);
            return;
        }
        pesit.nsduInd(new PesitNsduRI(recvBuffer));
    }

    private void prepareAbortRequest(int diagCode, String diagText) {
        logger.error( "ABORT REQUEST: code=" + diagCode + " text=" + diagText);
        abortRI = new PesitAbortRI.Builder().diagCode(diagCode).diagText(diagText).build();
    }

    /**
     * Always ends the session. The abort text and code are kept for getExtendedErrorText and
     * getDiagCode, and the abort is sent before the context is dropped.
     */
    private int doAbortRequest() {
        if (abortRI == null) {
            abortRI = new PesitAbortRI.Builder().diagCode(399).diagText("UNKNOWN ERROR").build();
        }
        String abortText = "ABORT REQUEST: code=" + abortRI.diagCode + " text=" + abortRI.diagText;
        logger.error(abortText);
        setErrorText(abortText);
        setDiagCode(abortRI.diagCode);
        pesit.abortRequest(abortRI);
        terminatePesit();
        return TODO_TERMINATE;
    }
    
    /**
     * The peer has already aborted, so nothing is sent back; the code and text are kept for the
     * user.
     */
    public void abortIndication(PesitAbortRI ind) {
        String abortText = "ABORT INDICATION RECEIVED: code=" + ind.diagCode + " text=" + ind.diagText;
        logger.error(abortText);
        setErrorText(abortText);
        setDiagCode(ind.diagCode);
        terminatePesit();
        setNextStep(TODO_TERMINATE);
    }

    /**
     * Every connect parameter comes from the settings. The context check comes after the request
     * is built, and either failure ends the session without an abort.
     */
    private int doConnectRequest() {
        PesitConnectRI.Builder b = new PesitConnectRI.Builder();

        b.loginID(settings.getUsername());
        b.loginPassword(settings.getPassword());

        b.callerID(settings.getLocalIdentifier());
        b.callerPassword(settings.getLocalPassword());
        b.serverID(settings.getRemoteIdentifier());

        // The negative-acknowledgement option is folded into the version field;
        // connectConfirmation reads it back with isNackSupportSet.
        b.version(PesitExtensions.buildAxedVersion(2, settings.getSupportNegativeAcknowledgement()));
        
        b.checkPointInterval(settings.getKbPerSyncPoint());
        b.checkPointWindow(settings.getMaxOutstandingSyncPoints());

        b.accessType(2);

        if (logger.isDebugEnabled())
            logger.debug("CONNECT REQUEST");
        if (pesit == null) {
            logger.fatal( "NO PROTOCOL CONTEXT FOR THIS CONNECTION");
            return TODO_TERMINATE;
        }
        if (!pesit.connectRequest(b.build())) {
            logger.fatal("CONNECT REQUEST RETURNED ERROR CONDITION");
            return TODO_TERMINATE;
        }
        return WAIT_CONNECT_CONFIRMATION;
    }

    /**
     * A confirmation at the wrong step aborts with 399. A refusal ends the session without an
     * abort but keeps the server's code. With no callback and a remote password configured, the
     * server password must be present and match exactly. For example, a configured "abc" against
     * an empty server password aborts, while a blank configured password accepts any server.
     */
    public void connectConfirmation(PesitConnectRC conf) {
        if (step != WAIT_CONNECT_CONFIRMATION) {
            prepareAbortRequest(399, "UNEXPECTED CONNECTION CONFIRMATION");
            setNextStep(TODO_ABORT_REQUEST);
            return;
        }
        if (conf.diagCode != 0) {
            String errorText = "CONNECTION REFUSED: diagCode = " + conf.diagCode + " diagText = " + conf.diagText;
            logger.error(errorText);
            setErrorText(errorText);
            setDiagCode(conf.diagCode);
            setNextStep(TODO_TERMINATE);
            return;
        }
        int axedVersion = conf.version;
        // Set before the callback runs, so the callback sees the value the server negotiated.
        supportNegativeAcknowledgement = PesitExtensions.isNackSupportSet(axedVersion);

        if (cb != null) {
            if (!monitorSessionConfirmation(conf)) {
                prepareAbortRequest(399, "SERVER AUTHENTICATION FAILED");
                setNextStep(TODO_ABORT_REQUEST);
                return;
            }
        } else if (!StringUtil.isNullEmptyOrBlank(settings.getRemotePassword()) &&
           (StringUtil.isNullEmptyOrBlank(conf.serverPassword) ||  !conf.serverPassword.equals(settings.getRemotePassword()))) {
            prepareAbortRequest(399, "SERVER AUTHENTICATION FAILED");
            setNextStep(TODO_ABORT_REQUEST);
            return;
        }
        if (logger.isDebugEnabled())
            logger.debug("CONNECTION CONFIRMED");
        setNextStep(WAIT_USER_PERFORM_TRANSFER);
    }

    /**
     * Receipts go straight to the ack request with no file. With a path, a file-backed handler is
     * opened. Without a path, a send wraps the message data, while a fetch creates no handler here
     * because receiveFileConfirmation does that. A failure to open marks the transfer canceled and
     * aborts with 399.
     */
    private int doPrepareTransfer() {
        int nextStep;

        try {
            if (!message.isReceipt()) {
                nextStep = (isSendTransfer) ? TODO_SEND_FILE_REQUEST : TODO_RECEIVE_FILE_REQUEST;
                if (filePath != null) {
                    file = new PesitFileHandler(true, filePath, message.getVirtualRecordAttributes(),
                                                             message.getLocalRecordAttributes());
                } else if (isSendTransfer) {
                    file = new PesitFileHandler(message.buildUniqueID(), message.getData(),
                                                message.getVirtualRecordAttributes(), message.getLocalRecordAttributes());
                }
            } else {
                nextStep = TODO_SEND_ACK_REQUEST;
            }
        } catch (RecordFileException x) {
            String errorText = "Got an Record File Exception when trying to open the file";
            logger.error(errorText, x);
            setExceptionErrorText(errorText, x);
            nextStep = TODO_ABORT_REQUEST;
        } catch (IOException x) {
            String errorText = "Got an IO Exception when trying to open the file";
            logger.error(errorText, x);
            setExceptionErrorText(errorText, x);
            nextStep = TODO_ABORT_REQUEST;
        }
        if (nextStep == TODO_ABORT_REQUEST) {
            setXferState(XFER_CANCELED);
            prepareAbortRequest(399, "ABORTING DUE TO LOCAL FILE ERROR");
        }
        return nextStep;
    }

    /**
     * The release always carries code 0 and empty text. A rejected request ends the session
     * without waiting for a confirmation.
     */
    private int doReleaseRequest() {
        int diagCode = 0;
        String diagText = "";
        if (logger.isDebugEnabled())
            logger.debug("RELEASE REQUEST");
        if (!pesit.releaseRequest(new PesitReleaseRI.Builder().diagCode(diagCode).diagText(diagText).build())) {
            logger.fatal("RELEASE REQUEST RETURNED ERROR CONDITION");
            return TODO_TERMINATE;
        }
        return WAIT_RELEASE_CONFIRMATION;
    }

    public void releaseConfirmation(PesitReleaseRC conf) {
        if (step != WAIT_RELEASE_CONFIRMATION) {
            prepareAbortRequest(399, "UNEXPECTED RELEASE CONFIRMATION");
            setNextStep(TODO_ABORT_REQUEST);
            return;
        }
        if (logger.isDebugEnabled())
            logger.debug("RELEASE CONFIRMATION");
        terminatePesit();
        setNextStep(TODO_NET_DISCONNECT);
    }

    /**
     * Needs the file handler that doPrepareTransfer created for a send, because the restart flag
     * comes from it; every other attribute comes from the message and settings.
     */
    private int doSendFileRequest() {
        PesitSendRI.Builder b = new PesitSendRI.Builder();

        b.fileType(message.getFileType());
        b.fileName(message.getFileName());

        b.transferID(message.getTransferID());

        b.restarted(file.isRestartable());
        b.dataEncoding(message.getDataEncoding());
        b.priority(message.getPriority());

        b.compressionType(message.getCompressionType());
        b.exchangeBufferSize(settings.getBufferSize());

        b.recordFormat(message.getRecordFormat());
        b.recordLength(message.getRecordLength());
        b.fileLabel(message.getFileLabel());
        b.allocationUnit(message.getAllocationUnit());
        b.allocationSize(message.getAllocationSize());
        if (message.getCreationDateTime() != null)
            b.creationDateTime(message.getCreationDateTime());
        b.originator(message.getOriginator());
        b.destination(message.getDestination());
        b.serviceParam(message.getServiceParam());

        if (logger.isDebugEnabled())
            logger.debug("SEND FILE REQUEST");

        // Sender and receiver identifiers are added only when a destination is set. Each one is an
        // 8-character application-name part followed by the user id. An 11-character name such as
        // LONGAPPNAME has padAmount -3 and is cut to LONGAPPN, and user U1 then gives LONGAPPNU1.
        // A name of exactly 8 gives padAmount 0 and is kept whole.
        if (!StringUtil.isNullEmptyOrBlank(message.getDestination())) {
            String value = "";
            int padAmount = 0;
            // Process PI3 Sender Application Name + sender User Id
            if (!StringUtil.isNullEmptyOrBlank(message.getSenderAppName())) {
                padAmount = 8 - message.getSenderAppName().length();
                value = padAmount > 0 ?
                    StringUtil.padStringRight(message.getSenderAppName(), ' ', padAmount) : message.getSenderAppName().substring(0, 8);
            } else {
                value = StringUtil.padStringRight("", ' ', 8);
            }
            if (!StringUtil.isNullEmptyOrBlank(message.getSenderUser())) {
                value = value.concat(message.getSenderUser());
            }

            // Only a value that is not blank is set on the request.
            if (!StringUtil.isNullEmptyOrBlank(value)) {
                b.senderID(value);
                if (logger.isDebugEnabled())
                    logger.debug("Adding senderId for (PI3 - FPDU CREATE): " + value);
            }

            // Process PI4 Receiver Application name + Receiver User Id
            value = "";
            if (!StringUtil.isNullEmptyOrBlank(message.getReceiverAppName())) {
                padAmount = 8 - message.getReceiverAppName().length();
                value = padAmount > 0 ?
                    StringUtil.padStringRight(message.getReceiverAppName(), ' ', padAmount) : message.getReceiverAppName().substring(0, 8);
            } else {
                value = StringUtil.padStringRight("", ' ', 8);
            }
            if (!StringUtil.isNullEmptyOrBlank(message.getReceiverUser())) {
                value = value.concat(message.getReceiverUser());
            }

            // Same rule as the sender identifier: only a value that is not blank is set.
            if (!StringUtil.isNullEmptyOrBlank(value)) {
                b.receiverID(value);
                if (logger.isDebugEnabled())
                    logger.debug("Adding receiverId (PI4 - FPDU CREATE): " + value);
            }
        }

        // A rejected request ends the session without an abort.
        if (!pesit.sendFileRequest(b.build())) {
            logger.fatal("SEND FILE REQUEST RETURNED ERROR CONDITION");
            return TODO_TERMINATE;
        }
        return WAIT_SEND_FILE_CONFIRMATION;
    }

    /**
     * The negotiated compression and service parameter are copied into the message whatever
     * fileConfirmation decided, including after a refusal or an out-of-step confirmation.
     */
    public void sendFileConfirmation(PesitSendRC conf) {
        fileConfirmation(WAIT_SEND_FILE_CONFIRMATION, WAIT_SEND_STARTED_INDICATION, conf.diagCode, conf.diagText);
        // Captured negotiated compression type and service parameter by negotiation
        message.setCompressionType(conf.compressionType);
        message.setServiceParam(conf.serviceParam);
    }

    /**
     * The restart point is ignored; only the step is checked and moved on.
     */
    public void sendStartedIndication(int restartPoint) {
        startedIndication(WAIT_SEND_STARTED_INDICATION, WAIT_SEND_ENDED_INDICATION);
    }

    /**
     * The counts are ignored; this only checks that a send is in its data phase.
     */
    public void sendProgressIndication(int recordsSent, long bytesSent) {
        progressIndication(WAIT_SEND_ENDED_INDICATION);
    }

    public void sendEndedIndication(int diagCode, String diagText, PesitDiagCode.TransferEndedReason reason, int recordsSent, long bytesSent) {
        endedIndication(WAIT_SEND_ENDED_INDICATION, diagCode, diagText, reason);
    }

    /**
     * Used for receipts. The file identity comes from the message, and a negative response adds
     * attribute 255 and the failure description to the reply.
     */
    private int doSendAckRequest() {
        PesitReplyRI.Builder b = new PesitReplyRI.Builder();

        b.fileType(message.getFileType());
        b.fileName(message.getFileName());

        b.transferID(message.getTransferID());
        
        b.dataEncoding(message.getDataEncoding());
        if (message.getCreationDateTime() != null)
            b.creationDateTime(message.getCreationDateTime());
        b.originator(message.getOriginator());
        b.destination(message.getDestination());
        // a negative acknowledgement carries its failure text, as the server side reads it
        if (message.isNegativeResponse()) {
            b.fileAttributes(255);
            b.msgData(message.getNegativeResponseDescription());
        }
        
        if (logger.isDebugEnabled())
            logger.debug("SEND ACK REQUEST");

        if (!pesit.sendAckRequest(b.build())) {
            logger.fatal("SEND ACK REQUEST RETURNED ERROR CONDITION");
            return TODO_TERMINATE;
        }
        return WAIT_SEND_ACK_CONFIRMATION;
    }

    /**
     * A refusal marks the transfer canceled without recording a diagnostic code, unlike a file
     * refusal. Either way the session returns to WAIT_USER_PERFORM_TRANSFER. closeFile does
     * nothing when no handler exists, as with receipts.
     */
    public void sendAckConfirmation(PesitReplyRC conf) {
        if (step != WAIT_SEND_ACK_CONFIRMATION) {
            prepareAbortRequest(399, "UNEXPECTED SEND ACK CONFIRMATION");
            setNextStep(TODO_ABORT_REQUEST);
            return;
        }
        if (conf.diagCode != 0) {
            String errorText = "SEND ACK REQUEST REFUSED: diagCode=" + conf.diagCode + " diagText=" + conf.diagText;
            logger.error( errorText);
            setErrorText(errorText);
            setXferState(XFER_CANCELED);
            closeFile(false);
            setNextStep(WAIT_USER_PERFORM_TRANSFER);
        } else {
            if (logger.isDebugEnabled())
                logger.debug("SEND ACK REQUEST CONFIRMED");
            closeFile(true);

            setXferState(XFER_COMPLETE);
            setNextStep(WAIT_USER_PERFORM_TRANSFER);
        }
    }

    /**
     * Ends the session whenever the engine reaches this step.
     */
    private int doSendMessageRequest() {
        logger.fatal("SEND MESSAGE REQUEST NOT SUPPORTED (YET?)");
        return TODO_TERMINATE;
    }

    /**
     * Ends the session without sending an abort.
     */
    private void unexpectedProtocolCallback(String text) {
        logger.fatal( "UNEXPECTED " + text);
        setNextStep(TODO_TERMINATE);
    }

    public void sendMessageConfirmation(PesitMessageRC messageRsp) {
        unexpectedProtocolCallback("SEND MESSAGE CONFIRMATION");
    }

    /**
     * The restart flag depends only on a nonzero transfer id. For example, an earlier fetch with
     * restart enabled that stored id 42 makes this request restarted.
     */
    private int doReceiveFileRequest() {
        PesitReceiveRI.Builder b = new PesitReceiveRI.Builder();

        b.fileType(message.getFileType());
        b.fileName(message.getFileName());

        b.transferID(message.getTransferID());

        b.restarted(message.getTransferID() != 0);
        b.priority(message.getPriority());
        b.exchangeBufferSize(settings.getBufferSize());
        b.serviceParam(message.getServiceParam());

        if (logger.isDebugEnabled())
            logger.debug("RECEIVE FILE REQUEST");
        if (!pesit.receiveFileRequest(b.build())) {
            logger.fatal("RECEIVE FILE REQUEST RETURNED ERROR CONDITION");
            return TODO_TERMINATE;
        }
        return WAIT_RECEIVE_FILE_CONFIRMATION;
    }

    /**
     * fileConfirmation moves the step to WAIT_RECEIVE_STARTED_INDICATION only when the receive is
     * accepted at the right step; that is what the step check after it tests. On acceptance the
     * response message is built, its metadata and record attributes are prepared, an in-memory
     * handler is created, and an inbound collaboration message is found or created.
     */
    public void receiveFileConfirmation(PesitReceiveRC receiveRsp) {
        int nextStep = WAIT_RECEIVE_STARTED_INDICATION;
        int diagCode = receiveRsp.diagCode;
        String diagText = receiveRsp.diagText;

        fileConfirmation(WAIT_RECEIVE_FILE_CONFIRMATION, nextStep, diagCode, diagText);

        if (diagCode == 0 && step == nextStep) {
            try {
                buildResponseMessage(receiveRsp);

                responseMessage.selectMetaDataTemplate(exchangePoint);

                responseMessage.prepareRecordAttributesForInbound();

                file = new PesitFileHandler(responseMessage.buildUniqueID(), responseMessage.getVirtualRecordAttributes(),
                                                                             responseMessage.getLocalRecordAttributes());
                Map<String, String> attributesMap = responseMessage.buildPesitInboundAttributesMap();
                Map<String, String> searchMap = responseMessage.buildPesitInboundSearchMap();
                TransportMessageManager.searchOrCreateCollaborationMessage(responseMessage,
                                                                           1,
                                                                           "Inbound",
                                                                           exchangePoint, attributesMap, searchMap);
            } catch (RecordFileException x) {
                logger.error( "Got an Record File exception when trying to open the file: ", x);
                diagCode = 399;
                diagText = "Record Access Error";
                nextStep = TODO_ABORT_REQUEST;
            } catch (IOException x) {
                diagCode = 399;
                diagText = "IO Error";
                logger.error( "Got an IO exception when trying to open the file: ", x);
                nextStep = TODO_ABORT_REQUEST;
            }
        }
        if (nextStep == TODO_ABORT_REQUEST) {
            prepareAbortRequest(diagCode, diagText);
            setNextStep(TODO_ABORT_REQUEST);
        }
    }

    /**
     * The negotiated compression is stored on the request message; the response message already
     * took its value from the receive confirmation.
     */
    public void receiveStartedIndication(int restartPoint, int compressionType) {
        if (message != null)
            message.setCompressionType(compressionType);
        startedIndication(WAIT_RECEIVE_STARTED_INDICATION, WAIT_RECEIVE_ENDED_INDICATION);
    }

    /**
     * The counts are ignored; the diagnostic code and reason decide the outcome.
     */
    public void receiveEndedIndication(int diagCode, String diagText, PesitDiagCode.TransferEndedReason reason, int recordsReceived, long bytesReceived) {
        endedIndication(WAIT_RECEIVE_ENDED_INDICATION, diagCode, diagText, reason);
    }

    public void receiveProgressIndication(int recordsReceived, long bytesReceived) {
        progressIndication(WAIT_RECEIVE_ENDED_INDICATION);
    }

    /**
     * Checkpoint callbacks are accepted and ignored; no checkpoint state is kept here.
     */
    public void ackPointReceivedIndication(int checkPointNumber, int recordsSent, long bytesSent) {
    }

    public void checkPointSentIndication(int checkPointNumber, int recordsSent, long bytesSent) {
    }

    public void ackPointSentIndication(int checkPointNumber, int recordsSent, long bytesReceived) {
    }

    public void checkPointReceivedIndication(int checkPointNumber, int recordsSent, long bytesReceived) {
    }

    // ------------------
    // FILE AND NETWORK ACCESS

    public PesitRecordAccess getRecordFileAccessHandle() throws IOException {
        return file.getRecordFileAccessHandle();
    }

    public PesitRestartMap getMapAccessHandle() throws IOException {
        return file.getMapAccessHandle();
    }

    /**
     * The protocol context reaches the network through the handler made in the constructor.
     */
    public PesitNetworkAccess getNetworkAccessHandle() {
        return net.getNetworkAccessHandle();
    }

    // ------------------
    // USER TIMING CONTROL

    public void setTimeout(int seconds) {
        if (logger.isDebugEnabled())
            logger.debug("seconds= " + seconds);
        timeoutMs = seconds * 1000;
    }

    /**
     * True when an event is already queued, so the next poll will not wait.
     */
    public boolean hasPendingEvent() {
        boolean has = !eventQueue.isEmpty();
        if (logger.isDebugEnabled())
            logger.debug("hasPendingEvent= " + has);
        return has;
    }

    // ------------------
    // LISTENERS

    public PesitCallerListener getPesitCallerListener() {
        return this;
    }

    public PesitSenderListener getPesitSenderListener() {
        return this;
    }

    public PesitReceiverListener getPesitReceiverListener() {
        return this;
    }

    /**
     * Only the caller role is served, so asking for the server listener always throws.
     */
    public PesitServerListener getPesitServerListener() {
        throw new UnsupportedOperationException();
    }

    // ------------------
    // INTERNALS

    private PesitConfig buildPesitConfig() {
        PesitConfig.Builder b = new PesitConfig.Builder();

        b.segmentation(settings.isSegmentationEnabled());
        b.concatenation(settings.isConcatenationEnabled());
        b.multipleRecords(settings.isMultipleRecordsEnabled());

        b.timeout_tc(settings.getTimeoutTc());
        b.timeout_td(settings.getTimeoutTd());
        b.timeout_tp(settings.getTimeoutTp());
        b.timeout_tr(settings.getTimeoutTr());

        return b.build();
    }

    /**
     * The four listed reasons give XFER_CANCELED in endedIndication; any other reason, for example
     * a network failure, gives XFER_INTERRUPTED.
     */
    private boolean isTransferToCancel(PesitDiagCode.TransferEndedReason reason) {
        switch (reason) {
            case FILE_ACCESS_ERROR:
            case TRANSFER_REFUSED_BY_PARTNER:
            case TRANSFER_CANCELED_BY_SERVER:
            case TRANSFER_CANCELED_BY_CALLER:
                return true;
        }
        return false;
    }

    public boolean isTransferCanceled() {
        return (xferState == XFER_CANCELED);
    }

    /**
     * True when no callback is set; connectConfirmation only calls this when one is set.
     */
    private boolean monitorSessionConfirmation(PesitConnectRC conf) {
        boolean isOk = true;
        if (cb != null) {
            isOk = cb.sessionConfirmation(conf.serverPassword, supportNegativeAcknowledgement);
        }
        return isOk;
    }

    /**
     * Null until a fetch has been confirmed, and its data is filled in only when the received file
     * is closed.
     */
    public PesitMessage getResponseMessage() {
        return responseMessage;
    }

    public void setExchangePoint(ExchangePoint exchangePoint) {
            this.exchangePoint = exchangePoint;
    }

    /**
     * Returning false from sessionConfirmation makes connectConfirmation abort the connection with
     * 399.
     */
    public interface MonitorCallBacks {
        boolean sessionConfirmation(String serverPassword, boolean supportNegativeAcknowledgement);
    }

    // ------------------
    // ENGINE STEPS

    private static final int TODO_TERMINATE = 0;
    /**
     * Values 1 to 5 cover the session, 11 to 18 sending, 21 to 24 receiving, and 30 to 34 local
     * steps; only their distinctness matters to engine and the callbacks.
     */
    private static final int WAIT_NET_READY_IND = 1;
    private static final int TODO_CONNECT_REQUEST = 2;
    private static final int WAIT_CONNECT_CONFIRMATION = 3;
    private static final int TODO_RELEASE_REQUEST = 4;
    private static final int WAIT_RELEASE_CONFIRMATION = 5;
    private static final int TODO_SEND_FILE_REQUEST = 11;
    private static final int WAIT_SEND_FILE_CONFIRMATION = 12;
    private static final int WAIT_SEND_STARTED_INDICATION = 13;
    private static final int WAIT_SEND_ENDED_INDICATION = 14;
    private static final int TODO_SEND_ACK_REQUEST = 15;
    private static final int WAIT_SEND_ACK_CONFIRMATION = 16;
    private static final int TODO_SEND_MESSAGE_REQUEST = 17;   // NOT SUPPORTED (YET?)
    private static final int WAIT_SEND_MESSAGE_CONFIRMATION = 18;
    private static final int TODO_RECEIVE_FILE_REQUEST = 21;
    private static final int WAIT_RECEIVE_FILE_CONFIRMATION = 22;
    private static final int WAIT_RECEIVE_STARTED_INDICATION = 23;
    private static final int WAIT_RECEIVE_ENDED_INDICATION = 24;    // aka WAIT FOR TRANSFER ENDED
    private static final int TODO_PREPARE_TRANSFER = 30;
    private static final int TODO_ABORT_REQUEST = 31;
    private static final int WAIT_USER_OPEN_SESSION = 32;
    private static final int WAIT_USER_PERFORM_TRANSFER = 33;
    private static final int TODO_NET_DISCONNECT = 34;

    /**
     * Setting the same step again is allowed and only skips the debug log.
     */
    private void setNextStep(int nextStep) {

        int oldStep = step;
        step = nextStep;
        if (step != oldStep && logger.isDebugEnabled())
            logger.debug("NEXT ENGINE STEP SET TO " + stepName(nextStep));
    }

    private int step;

    /**
     * Used only for debug logging.
     */
    private String stepName(int step) {
        switch (step) {
            case TODO_TERMINATE:
                return "TODO_TERMINATE";

            case WAIT_NET_READY_IND:
                return "WAIT_NET_READY_IND";
            case TODO_CONNECT_REQUEST:
                return "TODO_CONNECT_REQUEST";
            case WAIT_CONNECT_CONFIRMATION:
                return "WAIT_CONNECT_CONFIRMATION";

            case TODO_RELEASE_REQUEST:
                return "TODO_RELEASE_REQUEST";
            case WAIT_RELEASE_CONFIRMATION:
                return "WAIT_RELEASE_CONFIRMATION";

            case TODO_SEND_FILE_REQUEST:
                return "TODO_SEND_FILE_REQUEST";
            case WAIT_SEND_FILE_CONFIRMATION:
                return "WAIT_SEND_FILE_CONFIRMATION";

            case WAIT_SEND_STARTED_INDICATION:
                return "WAIT_SEND_STARTED_INDICATION";
            case WAIT_SEND_ENDED_INDICATION:
                return "WAIT_SEND_ENDED_INDICATION";

            case TODO_SEND_ACK_REQUEST:
                return "TODO_SEND_ACK_REQUEST";
            case WAIT_SEND_ACK_CONFIRMATION:
                return "WAIT_SEND_ACK_CONFIRMATION";

            case TODO_SEND_MESSAGE_REQUEST:
                return "TODO_SEND_MESSAGE_CONFIRMATION";
            case WAIT_SEND_MESSAGE_CONFIRMATION:
                return "WAIT_SEND_MESSAGE_CONFIRMATION";

            case TODO_RECEIVE_FILE_REQUEST:
                return "TODO_RECEIVE_FILE_REQUEST";
            case WAIT_RECEIVE_FILE_CONFIRMATION:
                return "WAIT_RECEIVE_FILE_CONFIRMATION";

            case WAIT_RECEIVE_STARTED_INDICATION:
                return "WAIT_RECEIVE_STARTED_INDICATION";
            case WAIT_RECEIVE_ENDED_INDICATION:
                return "WAIT_RECEIVE_ENDED_CONFIRMATION";

            case TODO_PREPARE_TRANSFER:
                return "TODO_PREPARE_TRANSFER";
            case TODO_ABORT_REQUEST:
                return "TODO_ABORT_REQUEST";

            case WAIT_USER_OPEN_SESSION:
                return "WAIT_USER_OPEN_SESSION";
            case WAIT_USER_PERFORM_TRANSFER:
                return "WAIT_USER_PERFORM_TRANSFER";
            case TODO_NET_DISCONNECT:
                return "TODO_NET_DISCONNECT";
        }
        return "UNKNOWN ENGINE STEP";
    }

    // ------------------
    // TRANSFER STATE

    private int xferState;

    /**
     * Logs only when the state really changes.
     */
    private void setXferState(int newState) {
        int oldState = xferState;
        xferState = newState;
        if (xferState != oldState && logger.isDebugEnabled())
            logger.debug("TRANSFER STATE CHANGED FROM " + xferStateName(oldState) + " TO " + xferStateName(newState));
    }

    /**
     * Used only for debug logging.
     */
    private String xferStateName(int xferState) {
        switch (xferState) {
            case XFER_NOT_STARTED:
                return "XFER_NOT_STARTED";
            case XFER_IN_PROGRESS:
                return "XFER_IN_PROGRESS";
            case XFER_INTERRUPTED:
                return "XFER_INTERRUPTED";
            case XFER_COMPLETE:
                return "XFER_COMPLETE";
            case XFER_CANCELED:
                return "XFER_CANCELED";
        }
        return "UNKNOWN TRANSFER STATE";
    }

    /**
     * Each transfer starts at NOT_STARTED and moves to IN_PROGRESS on an accepted confirmation. It
     * ends COMPLETE, CANCELED or INTERRUPTED, and only COMPLETE makes performTransfer return true.
     */
    private static final int XFER_NOT_STARTED = 0;
    private static final int XFER_IN_PROGRESS = 1;
    private static final int XFER_INTERRUPTED = 2;
    private static final int XFER_COMPLETE = 3;
    private static final int XFER_CANCELED = 4;

    // ------------------
    // ERROR REPORTING

    public String getExtendedErrorText() {
        return extendedErrorText;
    }

    /**
     * Keeps the last code that was set, even across transfers, because performTransfer does not
     * reset it.
     */
    public int getDiagCode() {
        return diagCode;
    }

    public void setDiagCode(int diagnosticCode) {
        diagCode = diagnosticCode;
    }

    /**
     * Messages pile up instead of replacing each other, so "A" followed by "B" gives "A -- B".
     */
    private void setErrorText(String errorText) {
        if (extendedErrorText == null) {
            extendedErrorText = errorText;
        } else {
            extendedErrorText = extendedErrorText + " -- " + errorText;
        }
    }

    /**
     * The exception's own text is appended after " ," so both causes end up in the extended error
     * text.
     */
    private void setExceptionErrorText(String errorText, Exception x) {
        setErrorText(errorText + " ," + x.toString());
    }

    private void clearExtendedErrorText() {
        extendedErrorText = null;
    }

    private String extendedErrorText;
    private int diagCode;

    /**
     * Shared by send and receive, with the direction taken from expectedStep. On a refusal, codes
     * 200 and 205 cancel, and on a send code 204 also cancels, overriding the default. Any other
     * code interrupts, and the session goes back to WAIT_USER_PERFORM_TRANSFER. For example, a
     * send refused with 204 first becomes INTERRUPTED and then CANCELED, while a receive refused
     * with 204 stays INTERRUPTED.
     */
    private void fileConfirmation(int expectedStep, int nextStep, int diagCode, String diagText) {
        String actionText = expectedStep == WAIT_SEND_FILE_CONFIRMATION ? "SEND" : "RECEIVE";
        // Error from server reported with diagCode down below..
        if (step != expectedStep) {
            prepareAbortRequest(399, "UNEXPECTED " + actionText + " FILE CONFIRMATION");
            setNextStep(TODO_ABORT_REQUEST);
            return;
        }
        if (diagCode != 0) {
            String errorText = "FILE " + actionText + " REQUEST REFUSED: diagCode = " + diagCode + " diagText = " + diagText;
            // A receive refused with 205 is logged at info level; every other refusal is logged as
            // an error.
            if (actionText.equals("RECEIVE") && diagCode == 205)
                logger.info(errorText);
            else
                logger.error(errorText);
            setErrorText(errorText);
            setDiagCode(diagCode);
            switch (diagCode) {
                default:
                    setXferState(XFER_INTERRUPTED);
                    break;
                case 205:
                case 200:
                    setXferState(XFER_CANCELED);
                    break;
            }
            if (actionText.equals("SEND")) {
                if (diagCode == 204) {
                    setXferState(XFER_CANCELED);
                }
            }
            // For a receive no handler exists yet at this point, so this close does nothing.
            closeFile(false);
            setNextStep(WAIT_USER_PERFORM_TRANSFER);
        } else {
            if (logger.isDebugEnabled())
                logger.debug("FILE " + actionText + " REQUEST CONFIRMED");
            setXferState(XFER_IN_PROGRESS);
            setNextStep(nextStep);
        }
    }

    /**
     * Out of step, it aborts with 399; otherwise it moves on to waiting for the ended indication.
     */
    private void startedIndication(int expectedStep, int nextStep) {
        String actionText = expectedStep == WAIT_SEND_STARTED_INDICATION ? "SEND" : "RECEIVE";
        if (step != expectedStep) {
            prepareAbortRequest(399, "UNEXPECTED " + actionText + " STARTED INDICATION");
            setNextStep(TODO_ABORT_REQUEST);
            return;
        }
        if (logger.isDebugEnabled())
            logger.debug("FILE " + actionText + " STARTED INDICATION");
        setNextStep(nextStep);
    }

    /**
     * Changes nothing when the step matches; it only guards against progress that arrives out of
     * order.
     */
    private void progressIndication(int expectedStep) {
        if (step != expectedStep) {
            prepareAbortRequest(399, "UNEXPECTED " + (expectedStep == WAIT_SEND_ENDED_INDICATION ? "SEND" : "RECEIVE") + " PROGRESS INDICATION");
            setNextStep(TODO_ABORT_REQUEST);
        }
    }

    /**
     * A success closes the file as finished, which for a fetch copies the content into the
     * response message. A failure closes it as unfinished and lets the reason choose canceled or
     * interrupted. Both paths return the session to WAIT_USER_PERFORM_TRANSFER.
     */
    private void endedIndication(int expectedStep, int diagCode, String diagText, PesitDiagCode.TransferEndedReason reason) {
        String actionText = expectedStep == WAIT_SEND_ENDED_INDICATION ? "SEND" : "RECEIVE";
        if (step != expectedStep) {
            prepareAbortRequest(399, "UNEXPECTED " + actionText + " ENDED INDICATION");
            setNextStep(TODO_ABORT_REQUEST);
            return;
        }
        if (diagCode != 0) {
            String errorText = actionText + " ENDED INDICATION ERROR: diagCode=" + diagCode + " diagText=" + diagText;
            logger.error(errorText);
            setErrorText(errorText);
            closeFile(false);
            setXferState(isTransferToCancel(reason) ? XFER_CANCELED : XFER_INTERRUPTED);
        } else {
            if (logger.isDebugEnabled())
                logger.debug(actionText + " ENDED INDICATION");
            closeFile(true);
            setXferState(XFER_COMPLETE);
        }
        setNextStep(WAIT_USER_PERFORM_TRANSFER);
    }

    /**
     * The sender and receiver ids are swapped from the request. File identity and record
     * attributes come from the confirmation, and priority from the request. A null service
     * parameter becomes an empty string.
     */
    private void buildResponseMessage(PesitReceiveRC receiveRsp) {

        responseMessage = new PesitMessage();

        responseMessage.setReceipt(false);
        responseMessage.setFetch(true);
        responseMessage.setSenderID(message.getReceiverID());
        responseMessage.setReceiverID(message.getSenderID());

        responseMessage.setFileType(receiveRsp.fileType);
        responseMessage.setFileName(receiveRsp.fileName);

        responseMessage.setTransferID(receiveRsp.transferID);
        responseMessage.setDataEncoding(receiveRsp.dataEncoding);
        responseMessage.setPriority(message.getPriority());

        responseMessage.setRecordFormat(receiveRsp.recordFormat);
        responseMessage.setRecordLength(receiveRsp.recordLength);
        responseMessage.setFileLabel(receiveRsp.fileLabel);
        responseMessage.setAllocationUnit(receiveRsp.allocationUnit);
        responseMessage.setAllocationSize(receiveRsp.allocationSize);

        responseMessage.setCreationDateTime(receiveRsp.creationDateTime);

        responseMessage.setServiceParam(receiveRsp.serviceParam != null ? receiveRsp.serviceParam : "");

        responseMessage.setCompressionType(receiveRsp.compressionType);

        // With restart enabled, the confirmed transfer id is written back into the request, which
        // makes the next doReceiveFileRequest for it flagged as restarted.
        if (settings.getRestartTransfer()) {
            message.setTransferID(receiveRsp.transferID);
        }
    }
}
