package com.elronor.tradingengine.transport.pesit.user;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.pesite.services.PesitDiagCode;
import com.dalrolia.transport.pesite.services.PesitServer;
import com.dalrolia.transport.pesite.services.PesitServerServices;
import com.dalrolia.transport.pesite.services.data.PesitAbortRI;
import com.dalrolia.transport.pesite.services.data.PesitConfig;
import com.dalrolia.transport.pesite.services.data.PesitConnectRC;
import com.dalrolia.transport.pesite.services.data.PesitConnectRI;
import com.dalrolia.transport.pesite.services.data.PesitDisconnectRI;
import com.dalrolia.transport.pesite.services.data.PesitMessageRI;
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
import com.elronor.collaboration.Party;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.system.production.ProducerCoordinator;
import com.elronor.tradingengine.transport.system.production.ProductionQueueFilter;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileException;
import com.fortify.annotations.FortifyPassword;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class PesitServerState implements PesitUserServices,
                                  PesitServerListener,
                                  PesitReceiverListener,
                                  PesitSenderListener {

   private static final Logger logger = Logger.getLogger(PesitServerState.class.getName());

   /**
    * Monitor told of session, transfer and ack events; set by startServer and may be null, in
    * which case each monitor* helper treats the event as accepted and skips the notification.
    */
   private MonitorCallBacks cb;


   //-----------------------------------------------------------------------------------
   //
   // PESIT UTILITIES OBJECTS
   //
   //-----------------------------------------------------------------------------------

   private PesitServerServices pesit;
   /**
    * Record file of the transfer in progress; null when none is open, and closeFile resets it to
    * null whether or not the close succeeds.
    */
   private PesitFileHandler file;
   /**
    * Network handler built in the constructor over the shared eventQueue; terminateNetwork closes
    * it and sets it to null, after which getNetworkAccessHandle can no longer be used.
    */
   private PesitNetworkHandler net;


   //-----------------------------------------------------------------------------------
   //
   // SETTINGS
   //
   //-----------------------------------------------------------------------------------

   private final PesitProtocolSettings settings;


   //-----------------------------------------------------------------------------------
   //
   // CONTEXT
   //
   //-----------------------------------------------------------------------------------

   private PesitConnection pesitConnection;

   /**
    * Message of the current transfer or ack: set by monitorTransferIndication,
    * monitorAckIndication and doReceiveFileResponse, and cleared by dropPesitMessage once the
    * monitor has been told the outcome.
    */
   private PesitMessage message;

   /**
    * Single source of engine events: the network handler posts into it and pollEvent takes from
    * it, so a WAIT_ step ends only on an event from this queue or on a poll timeout.
    */
   private final EventQueue eventQueue;
   /**
    * Poll timeout for pollEvent, 5 seconds until setTimeout changes it; a poll that returns
    * nothing runs netTimeoutIndication.
    */
   private long timeoutMs;

   /**
    * Abort parameters stored by prepareAbortRequest and sent by doAbortRequest; if none were
    * stored by then, a default diagnostic is used.
    */
   private PesitAbortRI abortRI;

   /**
    * Negotiated protocol version and NACK flag, derived in connectIndication from the caller's
    * combined version value and encoded back with buildAxedVersion in the connect response.
    */
   private int version;
   private boolean supportNegativeAcknowledgement;

   /**
    * Lock and mailbox shared with the producer thread for SELECT transfers; every wait and notify
    * on it happens inside synchronized (selectRequest), as Java requires.
    */
   private final PesitServerSelectRequest selectRequest = new PesitServerSelectRequest();
   /**
    * Attributes of the latest receive-file request, kept so a rejection can echo file name, type,
    * transfer ID and buffer size along with the error code and text.
    */
   private SelectAttributes selectAttributes;

   /**
    * Upper bound on the wait for the producer to supply the SELECT payload, taken from the
    * protocol timeout minus two seconds.
    */
   private final long selectTimeoutMs;

   /**
    * Identities from the connect indication, filled by monitorSessionIndication and cleared by
    * monitorSessionClosed; the monitor reads them through the getters below.
    */
   private String callerID;
   @FortifyPassword private String callerPassword;
   private String serverID;
   @FortifyPassword private String serverPassword;
   private String loginID;
   @FortifyPassword private String loginPassword;

   /**
    * Negotiated in connectIndication as the smaller of the local setting and the caller's value.
    */
   private int checkPointInterval;
   private int checkPointWindow;
   /**
    * Negotiated exchange buffer size for the current transfer: the smaller of
    * settings.getBufferSize() and the size the partner asked for.
    */
   private int bufferSize;

   /**
    * Diagnostic for the next response: indication handlers clear or set it, the monitor can set it
    * through setDiagnostic, and each do...Response method sends a negative response whenever
    * diagCode is non-zero.
    */
   private int diagCode;
   private String diagText;


   //-----------------------------------------------------------------------------------
   //
   // CURRENT STEP
   //
   //-----------------------------------------------------------------------------------

   private int currentStep;

   private static final int TODO_TERMINATE = 0;                      // -> STOP ENGINE
   private static final int WAIT_NET_READY_IND = 1;
   private static final int WAIT_CONNECT_INDICATION = 2;
   private static final int TODO_CONNECT_RESPONSE = 3;
   private static final int TODO_RELEASE_RESPONSE = 5;
   private static final int TODO_SEND_FILE_RESPONSE = 11;
   private static final int TODO_SEND_SELECT_RESPONSE = 12;
   private static final int TODO_SEND_REJECT_SELECT_RESPONSE = 13;
   private static final int WAIT_RECEIVE_STARTED_INDICATION = 14;
   private static final int WAIT_RECEIVE_ENDED_INDICATION = 15;
   private static final int WAIT_SEND_STARTED_INDICATION = 16;
   private static final int WAIT_SEND_ENDED_INDICATION = 17;
   private static final int TODO_SEND_ACK_RESPONSE = 18;
   private static final int WAIT_TRANSFER_INDICATION = 30;
   private static final int TODO_ABORT_REQUEST = 31;
   private static final int TODO_NET_DISCONNECT = 34;
   private static final int WAIT_NET_DISCONNECT = 35;
   private static final int TODO_DISPATCH_MESSAGE = 40;

   /**
    * Progress of the current file transfer; only the inbound send-file path sets XFER_IN_PROGRESS,
    * and engageEngine checks for that value to report an interrupted transfer on shutdown.
    */
   private int xferState;

   private static final int XFER_NOT_STARTED = 0;
   private static final int XFER_IN_PROGRESS = 1;
   private static final int XFER_INTERRUPTED = 2;
   private static final int XFER_COMPLETE = 3;

   /**
    * Set when a transfer ends for a reason isTransferToCancel accepts, or when closing a received
    * file fails; isTransferCanceled reports it.
    */
   private static final int XFER_CANCELED = 4;

   /**
    * Error text gathered for the session; setErrorText appends to it, and clearExtendedErrorText
    * resets it at the start of each transfer or ack.
    */
   private String extendedErrorText;


   //-----------------------------------------------------------------------------------
   //
   // CONSTRUCTOR
   //
   //-----------------------------------------------------------------------------------

   public PesitServerState(IoClient ioClient,
                           PesitProtocolSettings settings) {

      this.settings = settings;

      eventQueue = new EventQueue(3);
      timeoutMs = 5L * 1000L;
      // For example, a getTimeoutTs() of 30 gives 28000 ms. A value of 2 gives wait(0), which in
      // Java waits with no limit, and a value below 2 gives a negative timeout that wait rejects,
      // so the setting must be above 2 for a bounded SELECT wait.
      selectTimeoutMs = (settings.getTimeoutTs() - 2) * 1000;

      net = new PesitNetworkHandler(Boolean.TRUE,
                                    ioClient,
                                    eventQueue);

      setXferState(XFER_NOT_STARTED);

      // The engine begins by polling for the network-ready event; the protocol object is created
      // only once that event arrives.
      setNextStep(WAIT_NET_READY_IND);
   }


   //-----------------------------------------------------------------------------------
   //
   // RUN
   //
   //-----------------------------------------------------------------------------------

   public void startServer(MonitorCallBacks cb) {

      // Stored before the loop starts so connect and transfer indications can reach the monitor.
      this.cb = cb;

      engageEngine();
   }

   /**
    * Called on the producer thread to hand over the SELECT payload. The payload is accepted only
    * while a transfer is prepared for exactly this message OID. The message is then stored, the
    * engine thread waiting in doReceiveFileResponse is woken, and this thread blocks until the
    * engine has finished the send; a failed send is rethrown as the exception the engine recorded.
    */
   public void produceMessage(PesitMessage responseMessage, long messageOID) throws PesitTransportException {

      synchronized (selectRequest) {

         logger.debug("=FetchThreading= 04 Starting to produce fetch response message");
         // Rejects a producer call that arrives before receiveFileIndication prepared the
         // transfer, after the request was reset, or for a different queued message.
         if (!selectRequest.isTransferOngoing() ||
               selectRequest.getQueuedMessageOID() != messageOID) {
            throw new PesitTransportException("Server is not ready to send this message; re-queuing (held for pickup)");
         }
         this.selectRequest.setMessage(responseMessage);
         try {
            logger.debug("=FetchThreading= 05 Notify the server thread to resume processing");
            // Wakes the engine thread waiting in doReceiveFileResponse; it can only resume once
            // this thread releases the lock by calling wait().
            this.selectRequest.notify();
            logger.debug("=FetchThreading= 06 Waiting for the server thread to inform us the fetch is finished");
            // Loops so that a spurious wake-up does not end the wait early; it exits only once
            // isTransferOngoing() returns false, re-checked after each notify from the engine
            // thread.
            while (this.selectRequest.isTransferOngoing()) {
               this.selectRequest.wait();
            }
            logger.debug("=FetchThreading= 10 The fetch is finished, success = " + this.selectRequest.isSuccess());
            if (!this.selectRequest.isSuccess()) {
               throw this.selectRequest.getException();
            }
         } catch (InterruptedException e) {
            throw new PesitTransportException("Interrupted while waiting on response from production", e);
         } finally {
            // Always resets the request and notifies, even on failure or interrupt, so the engine
            // thread waiting in indicateSuccessfulSelect for getMessage() to become null can
            // continue.
            this.selectRequest.reset();
            this.selectRequest.notify();
         }
      }
   }

   /**
    * Closes the open record file with the transfer outcome and copies its content into the current
    * message, which is how a received file becomes message data. Returns true when no file is
    * open. On IOException it logs, records error text and returns false, but still copies the
    * content and clears the file.
    */
   private boolean closeFile(boolean isTransferOk) {
      if (file == null) {
         return true;
      }
      boolean closeOk = true;
      try {
         file.close(isTransferOk);
      }
      catch (IOException x) {
         logger.error("FILE CLOSE EXCEPTION", x);
         setExceptionErrorText("FILE CLOSE EXCEPTION", x);
         closeOk = false;
      }
      // Runs even after a failed close, so the message data reflects whatever the handler holds.
      if (file != null && message != null) {
         message.setData(file.getContent());
      }
      file = null;
      return closeOk;
   }


   //-----------------------------------------------------------------------------------
   //
   // CLEANUP
   //
   //-----------------------------------------------------------------------------------

   private void terminatePesit() {
      // Only drops the reference; no protocol call is made here, so any final protocol exchange
      // must already have been sent.
      if (pesit == null) {
         return;
      }
      if (logger.isDebugEnabled()) {
         logger.debug("DROPPING PESIT PROTOCOL CONTEXT");
      }
      pesit = null;
   }

   private void terminateNetwork() {
      if (net != null) {
         net.close();
         net = null;
      }
   }

   /**
    * Releases everything in a fixed order: the file is closed as failed, a producer still waiting
    * on SELECT gets a failure carrying the session error text, then the network is closed and the
    * protocol object dropped. Any exception is logged and added to the error text, not thrown.
    */
   void terminate() {
      try {
         closeFile(false);
         rejectSelectRequest("Unexpected error while processing select: " + getExtendedErrorText());
         terminateNetwork();
         terminatePesit();
      }
      catch (Exception x) {
         logger.error("GOT AN EXCEPTION WHILE CLEANING UP RESOURCES", x);
         setExceptionErrorText("GOT AN EXCEPTION WHILE CLEANING UP RESOURCES", x);
      }
   }

   protected PesitProtocolSettings getSettings() {
      return settings;
   }


   //-----------------------------------------------------------------------------------
   //
   // MAIN ENGINE
   //
   //-----------------------------------------------------------------------------------

   private void engageEngine() {

      try {
         while (currentStep != TODO_TERMINATE) {

            switch (currentStep) {

               case TODO_CONNECT_RESPONSE:      setNextStep(doConnectResponse());
                                                continue;
               case TODO_RELEASE_RESPONSE:      setNextStep(doReleaseResponse());
                                                continue;
               case TODO_SEND_FILE_RESPONSE:    setNextStep(doSendFileResponse());
                                                continue;
               case TODO_SEND_SELECT_RESPONSE:  setNextStep(doReceiveFileResponse());
                                                continue;
               case TODO_SEND_REJECT_SELECT_RESPONSE: setNextStep(doRejectReceiveFileResponse());
                                                continue;
               case TODO_SEND_ACK_RESPONSE:     setNextStep(doSendAckResponse());
                                                continue;
               case TODO_ABORT_REQUEST:         setNextStep(doAbortRequest());
                                                continue;
               // The network itself is closed by terminate(), which runs after the loop.
               case TODO_NET_DISCONNECT:        setNextStep(TODO_TERMINATE);
                                                continue;
               case TODO_DISPATCH_MESSAGE:      setNextStep(doDispatchMessage());
                                                continue;
               // Every WAIT_ step lands here; the step changes only when an event handler or a
               // listener method sets it.
               default:                         pollEvent(timeoutMs);
            }
         }
      }
      catch (Exception x) {
         // Any exception from a step or callback ends the session rather than leaving the engine
         // in an unknown step.
         logger.error("UNEXPECTED EXCEPTION", x);
         setExceptionErrorText("UNEXPECTED EXCEPTION", x);
         setNextStep(TODO_TERMINATE);
      }

      if (currentStep == TODO_TERMINATE) {
         // Only the inbound send-file path sets XFER_IN_PROGRESS; in that case the monitor is told
         // the transfer failed and the session closed ungracefully before resources are released.
         if (xferState == XFER_IN_PROGRESS) {
            setXferState(XFER_INTERRUPTED);
            monitorTransferEnded(false);
            setXferState(XFER_NOT_STARTED);
            monitorSessionClosed(false);
         }
         terminate();
      }
   }

   /**
    * Blocks up to timeoutMs for one event and dispatches it by its numeric name to the matching
    * network handler; an unknown name is ignored, and a null result counts as a timeout.
    */
   private void pollEvent(long timeoutMs) {

      if (logger.isDebugEnabled()) {
         logger.debug("WAITING EVENT...");
      }

      EventQueue.Event e = eventQueue.get(timeoutMs);

      if (e == null) {
         if (logger.isDebugEnabled()) {
            logger.debug("TIMED OUT!");
         }
         netTimeoutIndication();
         return;
      }

      switch (e.name) {

         case 80:     netReadyIndication();
                      break;
         case 81:     netDownIndication();
                      break;
         // Only event 100 carries a payload, so the cast to EventNetDataInd depends on EventQueue
         // always pairing that name with that class.
         case 100:    netDataIndication(((EventQueue.EventNetDataInd) e).data);
                      break;
      }
   }

   /**
    * A timeout before the network is ready ends the session. Later timeouts go to
    * pesit.timeoutInd(), but once doReleaseResponse has dropped pesit a timeout ends the session
    * instead, which is how WAIT_NET_DISCONNECT finishes when the peer never closes.
    */
   private void netTimeoutIndication() {

      if (logger.isDebugEnabled()) {
         logger.debug("NETWORK TIMEOUT INDICATION");
      }
      if (currentStep == WAIT_NET_READY_IND) {
         logger.error("TIMEOUT WHILE WAITING NETWORK TO GET READY");
         setNextStep(TODO_TERMINATE);
         return;
      }

      if (pesit != null) {
         pesit.timeoutInd();
      } else {
         setNextStep(TODO_TERMINATE);
      }
   }

   /**
    * Accepted only as the first event: it creates the PesitServer with this object as its user
    * services and the config from settings, then waits for the caller's connect.
    */
   private void netReadyIndication() {

      if (currentStep != WAIT_NET_READY_IND) {
         logger.error("UNEXPECTED NET READY INDICATION");
         setNextStep(TODO_TERMINATE);
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("NETWORK SERVICES READY");
      }

      pesit = new PesitServer(this,
                              buildPesitConfig());

      setNextStep(WAIT_CONNECT_INDICATION);
   }

   /**
    * Passes a disconnect with zero cause and reason to the protocol object, if there is one, and
    * ends the session whatever step was current.
    */
   private void netDownIndication() {

      if (logger.isDebugEnabled()) {
         logger.debug("NETWORK SERVICES DOWN");
      }
      if (pesit != null) {
         pesit.disconnectInd(new PesitDisconnectRI.Builder().cause(0).reason(0).build());
      }
      setNextStep(TODO_TERMINATE);
   }

   /**
    * Each received buffer is wrapped in a PesitNsduRI and handed to the protocol object; data that
    * arrives before netReadyIndication ends the session.
    */
   private void netDataIndication(ByteBuffer recvBuffer) {

      if (logger.isDebugEnabled()) {
         logger.debug("NETWORK DATA INDICATION");
      }

      if (pesit == null) {
         // Got data to process before pesit has been initialized
         setNextStep(TODO_TERMINATE);
         return;
      }

      pesit.nsduInd(new PesitNsduRI(recvBuffer));
   }

   private void prepareAbortRequest(int diagCode, String diagText) {

      if (logger.isDebugEnabled()) {
         logger.debug("PREPARE ABORT REQUEST: code=" + diagCode + " text=" + diagText);
      }
      abortRI = new PesitAbortRI.Builder().diagCode(diagCode).diagText(diagText).build();
   }

   /**
    * Sends the stored abort, or a default with code 399 when none was stored, fails any SELECT the
    * producer is still waiting on, and drops the protocol object so no further protocol calls are
    * made before termination.
    */
   private int doAbortRequest() {

      if (abortRI == null) {
         abortRI = new PesitAbortRI.Builder().diagCode(399).diagText("UNKNOWN ERROR").build();
      }

      String abortText = "ABORT REQUEST: code=" + abortRI.diagCode + " text=" + abortRI.diagText;
      logger.error(abortText);
      setErrorText(abortText);

      pesit.abortRequest(abortRI);
      rejectSelectRequest("Unable to finish SELECT request due to protocol abort: " + abortRI.diagText);

      terminatePesit();

      return TODO_TERMINATE;
   }

   /**
    * The partner aborted: the text is logged and kept, the protocol object is dropped and the
    * session ends; terminate() later fails a producer that is still waiting.
    */
   public void abortIndication(PesitAbortRI ind) {

      String abortText = "ABORT INDICATION RECEIVED: code=" + ind.diagCode + " text=" + ind.diagText;
      logger.error(abortText);
      setErrorText(abortText);

      terminatePesit();
      setNextStep(TODO_TERMINATE);
   }

   /**
    * Checks the step, derives version and NACK support from the caller's version value, negotiates
    * checkpoints and lets the monitor accept or refuse the session; doConnectResponse then sends
    * the response.
    */
   public void connectIndication(PesitConnectRI ind) {

      if (currentStep != WAIT_CONNECT_INDICATION) {
         prepareAbortRequest(399, "UNEXPECTED CONNECT INDICATION");
         setNextStep(TODO_ABORT_REQUEST);
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("CONNECTION INDICATION");
      }

      if (pesit == null) {
         logger.fatal("NO PROTOCOL CONTEXT FOR THIS CONNECTION");
         setNextStep(TODO_TERMINATE);
      }

      int axedVersion = ind.version;
      version = PesitExtensions.getProperVersion(axedVersion);
      supportNegativeAcknowledgement = PesitExtensions.isNackSupportSet(axedVersion);
      // NACK support needs both the caller's flag and the local setting.
      if (!settings.getSupportNegativeAcknowledgement()) {
         supportNegativeAcknowledgement = false;
      }

      checkPointInterval = settings.getKbPerSyncPoint();
      checkPointWindow = settings.getMaxOutstandingSyncPoints();
      // Example: a local 64 KB per sync point against a caller offering 32 gives 32; the window
      // follows the same smaller-wins rule.
      if (checkPointInterval > ind.checkPointInterval) {
         checkPointInterval = ind.checkPointInterval;
      }
      if (checkPointWindow > ind.checkPointWindow) {
         checkPointWindow = ind.checkPointWindow;
      }

      diagCode = 0;

      // A refusal that comes without a diagnostic from the monitor gets code 399 and a default
      // text, so the connect response is negative.
      if (!monitorSessionIndication(ind)) {
         if (diagCode == 0) {
            diagCode = 399;
         }
         if (diagText == null) {
            diagText = "SESSION REFUSED BY MONITOR";
         }
      }

      setNextStep(TODO_CONNECT_RESPONSE);
   }

   /**
    * Builds the connect response from the negotiated values. A non-zero diagCode makes it negative
    * and leads to waiting for the peer to disconnect; otherwise the session waits for a transfer
    * or a release.
    */
   private int doConnectResponse() {

      PesitConnectRC.Builder b = new PesitConnectRC.Builder();
      b.version(PesitExtensions.buildAxedVersion(version,
                                                 supportNegativeAcknowledgement));

      // monitorSessionIndication nulls serverPassword, so only a value set through
      // setServerPassword during the monitor's session callback is sent.
      if (serverPassword != null) {
         b.serverPassword(serverPassword);
      }

      b.checkPointInterval(checkPointInterval);
      b.checkPointWindow(checkPointWindow);

      if (diagCode != 0) {
         b.diagCode(diagCode);
         b.diagText(diagText);
         setErrorText("CONNECT NEGATIVE RESPONSE: code=" + diagCode + " text=" + diagText);
      }

      if (logger.isDebugEnabled()) {
         logger.debug((diagCode != 0) ? "NEGATIVE " : "CONNECTION RESPONSE");
      }

      // A false return from the protocol object ends the session with no further responses.
      if (!pesit.connectResponse(b.build())) {
         logger.fatal("CONNECT RESPONSE RETURNED ERROR CONDITION");
         return TODO_TERMINATE;
      }

      return (diagCode != 0) ? WAIT_NET_DISCONNECT : WAIT_TRANSFER_INDICATION;
   }

   /**
    * Release is accepted only between transfers; a release carrying a diagnostic ends the session
    * at once, with no release response.
    */
   public void releaseIndication(PesitReleaseRI ind) {

      if (currentStep != WAIT_TRANSFER_INDICATION) {
         prepareAbortRequest(399, "UNEXPECTED RELEASE INDICATION");
         setNextStep(TODO_ABORT_REQUEST);
         return;
      }

      if (ind.diagCode != 0) {
         logger.error("RELEASE INDICATION ERROR: diagCode=" + ind.diagCode + " diagText=" + ind.diagText);
         setNextStep(TODO_TERMINATE);
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("RELEASE_INDICATION");
      }

      diagCode = 0;

      setNextStep(TODO_RELEASE_RESPONSE);
   }

   /**
    * releaseIndication clears diagCode, so unless setDiagnostic runs in between, the response has
    * no diagnostic and the monitor hears of a graceful close. The protocol object is dropped right
    * after, so a later poll timeout in WAIT_NET_DISCONNECT ends the session.
    */
   private int doReleaseResponse() {

      PesitReleaseRC.Builder b = new PesitReleaseRC.Builder();
      if (diagCode != 0) {
         b.diagCode(diagCode);
         b.diagText(diagText);
      }

      if (logger.isDebugEnabled()) {
         logger.debug("RELEASE RESPONSE");
      }
      pesit.releaseResponse(b.build());

      terminatePesit();
      monitorSessionClosed(diagCode == 0);

      return WAIT_NET_DISCONNECT;
   }

   //-----------------------------------------------------------------------------------
   //
   // PESIT SEND FILE SEQUENCE
   //
   //-----------------------------------------------------------------------------------

   public void sendFileIndication(PesitSendRI ind) {

      // Starts an inbound transfer: the partner's file attributes are copied into a new message,
      // the buffer size is negotiated, the monitor may refuse, and the record file is opened.
      // Every outcome except an IOException on open leads to doSendFileResponse, positive or
      // negative according to diagCode.
      if (currentStep != WAIT_TRANSFER_INDICATION) {
         prepareAbortRequest(399, "UNEXPECTED SEND FILE INDICATION");
         setNextStep(TODO_ABORT_REQUEST);
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("SEND FILE INDICATION");
      }

      PesitMessage newMessage = getNewPesitMessage();
      newMessage.setReceipt(false);
      // Sender and receiver come from the session's connect identities, not from the send-file
      // request.
      newMessage.setSenderID(callerID);

      newMessage.setReceiverID(serverID);
      newMessage.setFileType(ind.fileType);
      newMessage.setFileName(ind.fileName);
      newMessage.setTransferID(ind.transferID);
      newMessage.setDataEncoding(ind.dataEncoding);
      newMessage.setPriority(ind.priority);

      bufferSize = settings.getBufferSize();
      // Example: a local buffer of 4096 against a partner offering 2048 gives 2048.
      if (bufferSize > ind.exchangeBufferSize) {
         bufferSize = ind.exchangeBufferSize;
      }

      newMessage.setRecordFormat(ind.recordFormat);
      newMessage.setRecordLength(ind.recordLength);
      newMessage.setFileLabel(ind.fileLabel);
      newMessage.setAllocationUnit(ind.allocationUnit);
      newMessage.setAllocationSize(ind.allocationSize);
      newMessage.setCreationDateTime(ind.creationDateTime);
      newMessage.setOriginator(ind.originator);
      newMessage.setDestination(ind.destination);
      newMessage.setServiceParam(ind.serviceParam != null ? ind.serviceParam : "");

      // Application and user names are split out of the request's sender and receiver IDs only
      // when a destination is present.
      if (ind.destination != null) {
         setApplicationMetadata(newMessage, ind.senderID, ind.receiverID);
      }

      clearExtendedErrorText();
      setXferState(XFER_NOT_STARTED);
      int nextStep = TODO_SEND_FILE_RESPONSE;

      diagCode = 0;
      diagText = null;

      // monitorTransferIndication stores newMessage in message before calling the monitor, so the
      // file handler below reads its attributes from that same object.
      if (!monitorTransferIndication(newMessage)) {
         if (diagCode == 0) {
            diagCode = 399;
         }
         if (diagText == null) {
            diagText = "TRANSFER REFUSED BY MONITOR";
         }
         // A refusal still produces a send-file response, negative because diagCode is now
         // non-zero.
         setNextStep(nextStep);
         return;
      }

      // Open the file

      try {
         file = new PesitFileHandler(message.buildUniqueID(),
                                     message.getVirtualRecordAttributes(),
                                     message.getLocalRecordAttributes());
      }
      catch (RecordFileException x) {
         // A record-file error leads to a negative send-file response, while an IOException below
         // switches to an abort.
         logger.error("Got an Record File exception when trying to open the file: ", x);
         diagCode = 399;
         diagText = "Record Access Error";
      }
      catch (IOException x) {
         diagCode = 399;
         diagText = "IO Error";
         logger.error("Got an IO exception when trying to open the file: ", x);
         nextStep = TODO_ABORT_REQUEST;
      }

      // Only the IOException case stores an abort; otherwise the send-file response step carries
      // the diagnostic.
      if (nextStep == TODO_ABORT_REQUEST) {
         prepareAbortRequest(diagCode, diagText);
      }

      setNextStep(nextStep);
   }

   /**
    * Sends the send-file response. On success the transfer becomes XFER_IN_PROGRESS and the engine
    * waits for the data phase; a negative response returns to waiting for the next transfer
    * request.
    */
   private int doSendFileResponse() {

      PesitSendRC.Builder b = new PesitSendRC.Builder();

      if (diagCode != 0) {
         b.diagCode(diagCode);
         b.diagText(diagText);
         setErrorText("SEND FILE NEGATIVE RESPONSE: code=" + diagCode + " text=" + diagText);
      }
      else {
         b.compressionType(3);
         b.serviceParam(message.getServiceParam());
      }

      // The negotiated buffer size goes into both positive and negative responses.
      b.exchangeBufferSize(bufferSize);

      if (logger.isDebugEnabled()) {
         logger.debug("SEND FILE RESPONSE");
      }

      if (!pesit.sendFileResponse(b.build())) {
         logger.fatal("SEND FILE RESPONSE RETURNED ERROR CONDITION");
         return TODO_TERMINATE;
      }

      int nextStep;
      if (diagCode != 0) {
         nextStep = WAIT_TRANSFER_INDICATION;
      } else {
         setXferState(XFER_IN_PROGRESS);
         nextStep = WAIT_RECEIVE_STARTED_INDICATION;
      }

      return nextStep;
   }

   /**
    * Stores the compression type the data phase uses, then moves on to waiting for the end of the
    * received data.
    */
   public void receiveStartedIndication(int restartPoint, int compressionType) {

      message.setCompressionType(compressionType);

      if (currentStep != WAIT_RECEIVE_STARTED_INDICATION) {
         prepareAbortRequest(399, "UNEXPECTED RECEIVE STARTED INDICATION");
         setNextStep(TODO_ABORT_REQUEST);
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("RECEIVE STARTED INDICATION");
      }

      setNextStep(WAIT_RECEIVE_ENDED_INDICATION);
   }

   public void receiveEndedIndication(int diagCode,
                                      String diagText,
                                      PesitDiagCode.TransferEndedReason reason,
                                      int recordsReceived,
                                      long bytesReceived) {

      if (currentStep != WAIT_RECEIVE_ENDED_INDICATION) {
         prepareAbortRequest(399, "UNEXPECTED RECEIVE ENDED INDICATION");
         setNextStep(TODO_ABORT_REQUEST);
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("RECEIVE ENDED INDICATION");
      }

      int nextStep = TODO_DISPATCH_MESSAGE;

      if (diagCode != 0) {
         String errorText = "RECEIVE ENDED INDICATION ERROR: " +
                            reason +
                            " diagCode=" +
                            diagCode +
                            " diagText=" + diagText;

         // Code 216 is logged at debug level, any other code at error level.
         if (diagCode == 216) {
            logger.debug(errorText);
         }
         else {
            logger.error(errorText);
         }
         // The parameter diagCode shadows the field, so setDiagnostic is what stores the received
         // code and text in the shared fields.
         setDiagnostic(diagCode, errorText);
         setErrorText(errorText);
         closeFile(false);
         setXferState(isTransferToCancel(reason) ? XFER_CANCELED : XFER_INTERRUPTED);
      }
      else {
         // closeFile(true) also copies the file content into the message before dispatch.
         if (!closeFile(true)) {
            setXferState(XFER_CANCELED);
            logger.error("FILE CLOSE ERROR");
            prepareAbortRequest(399, "FILE CLOSE ERROR");
            nextStep = TODO_ABORT_REQUEST;
         }
         else {
            setXferState(XFER_COMPLETE);
         }
      }

      setNextStep(nextStep);
   }

   /**
    * Reports the transfer to the monitor as successful only in XFER_COMPLETE, and
    * monitorTransferEnded then drops the message; an exception from the monitor drops the message
    * and ends the session.
    */
   private int doDispatchMessage() {

      try {
         monitorTransferEnded(xferState == XFER_COMPLETE);
         return WAIT_TRANSFER_INDICATION;
      }
      catch (Exception e) {
         logger.error("Unable to dispatch message: ", e);
         dropPesitMessage();
         return TODO_TERMINATE;
      }
   }

   /**
    * Handles an acknowledgement from the partner. A new message marked as a receipt carries the
    * ack's attributes, the file-attributes value decides whether it is a negative acknowledgement,
    * and the monitor may refuse it before doSendAckResponse answers.
    */
   public void sendAckIndication(PesitReplyRI ind) {

      if (currentStep != WAIT_TRANSFER_INDICATION) {
         prepareAbortRequest(399, "UNEXPECTED SEND ACK INDICATION");
         setNextStep(TODO_ABORT_REQUEST);
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("SEND ACK INDICATION");
      }

      diagCode = 0;
      diagText = "";

      clearExtendedErrorText();
      setXferState(XFER_NOT_STARTED);

      PesitMessage newMessage = getNewPesitMessage();
      newMessage.setReceipt(true);
      newMessage.setSenderID(callerID);
      newMessage.setReceiverID(serverID);
      newMessage.setFileType(ind.fileType);
      newMessage.setFileName(ind.fileName);
      newMessage.setTransferID(ind.transferID);
      newMessage.setFileAttributes(ind.fileAttributes);
      newMessage.setDataEncoding(ind.dataEncoding);
      newMessage.setCreationDateTime(ind.creationDateTime);
      newMessage.setOriginator(ind.originator);
      newMessage.setDestination(ind.destination);
      // Values 0 and 1 mark a positive ack; the two NACK constants mark a negative one that
      // carries msgData as its description; any other value leaves the negative-response flag
      // untouched.
      switch (newMessage.getFileAttributes()) {

         case 0:
         case 1:     newMessage.setNegativeResponse(false);
                     break;
         case PesitExtensions.PESIT_NACK_USER:
         case PesitExtensions.PESIT_NACK_MONITOR: newMessage.setNegativeResponse(true);
                     newMessage.setNegativeResponseDescription(ind.msgData);
                     break;
      }

      if (!monitorAckIndication(newMessage)) {
         diagCode = 399;
         diagText = "ACK REFUSED BY MONITOR";
      }

      setNextStep(TODO_SEND_ACK_RESPONSE);
   }

   /**
    * A positive reply echoes the ack message's data encoding; after any reply that was sent, the
    * message is dropped and the engine waits for the next transfer.
    */
   private int doSendAckResponse() {

      PesitReplyRC.Builder b = new PesitReplyRC.Builder();
      if (diagCode != 0) {
         b.diagCode(diagCode);
         b.diagText(diagText);
         setErrorText("SEND ACK NEGATIVE RESPONSE: code=" + diagCode + " text=" + diagText);
      }
      else {
         b.dataEncoding(message.getDataEncoding());
      }

      if (logger.isDebugEnabled()) {
         logger.debug("SEND ACK RESPONSE");
      }
      if (!pesit.ackResponse(b.build())) {
         logger.fatal("ACK RESPONSE RETURNED ERROR CONDITION");
         return TODO_TERMINATE;
      }

      dropPesitMessage();
      return WAIT_TRANSFER_INDICATION;
   }

   /**
    * Message service is not handled here; receiving one ends the session.
    */
   public void sendMessageIndication(PesitMessageRI messageReq) {

      unexpectedProtocolCallback("SEND MESSAGE INDICATION");
   }

   /**
    * Logs at fatal level, records error text and ends the session without sending an abort
    * request.
    */
   private void unexpectedProtocolCallback(String text) {

      String errorText = "UNEXPECTED " + text;
      logger.fatal(errorText);
      setErrorText(errorText);
      setNextStep(TODO_TERMINATE);
   }

   public void receiveFileIndication(PesitReceiveRI receiveReq) {

      // Handles a partner's request to fetch a file (SELECT). The request's attributes are kept
      // for a possible rejection, the partner is found by routing ID, and the production queue is
      // searched for a matching message. If one is found, the SELECT handshake is prepared and
      // production is told to release it; otherwise a rejection is scheduled.
      logger.debug("=FetchThreading= 01 Starting to process the receive (fetch) file indication");

      // retrieve all receive request attributes and set object into the
      // SelectAttributes static class

      selectAttributes = new SelectAttributes();
      selectAttributes.setFileName(receiveReq.fileName);
      selectAttributes.setFileType(receiveReq.fileType);
      selectAttributes.setExchangeBufferSize(receiveReq.exchangeBufferSize);
      selectAttributes.setTransferId(receiveReq.transferID);

      /* look for a message queued for the partner and send it */
      if (pesitConnection == null) {
         // create the underlying delegate connection object
         pesitConnection = new PesitConnection(this);
      }
      // lookup the party object for the other side
      // first get the routing id
      String receiverId = getServerID();
      String senderId = getCallerID();

      // In integration mode the server ID is the routing ID; otherwise the caller ID is.
      String routingId = settings.isIntegration() ? receiverId : senderId; // Based on the mode of the connection, either caller id or server id is party's routing id
      Party targetParty = PesitChecks.getPartyByRoutingId(routingId);
      // An unknown partner gets the same 205 rejection and text as an empty queue.
      if (targetParty == null) {
         logger.info("Cannot process SELECT request; unable to find party with routing ID: " + routingId);
         selectAttributes.setErrorCode(205);
         selectAttributes.setErrorMsg("File not found to select");
         setNextStep(TODO_SEND_REJECT_SELECT_RESPONSE);
      }
      else {

         String connectionId = pesitConnection.getId();

         // find if there's a message is queued for productions services with the
         // these criteria: callerID, serverID, filename and filetype
         NodeId nodeId = ClusterInfo.getInstance().getLocalNodeId();

         ProductionQueueFilter filter = new ProductionQueueFilter(targetParty.getIdentity().getObjectId(), connectionId,
               nodeId.getName(), true, null);
         // The outgoing filter swaps roles: the queued message's caller ID must equal this
         // session's server ID and its server ID this session's caller ID, along with the same
         // file name and type.
         filter.addFilterItem("pesit.callerId.out", receiverId);
         filter.addFilterItem("pesit.serverId.out", senderId);
         filter.addFilterItem("pesit.filename.out", receiveReq.fileName);
         filter.addFilterItem("pesit.fileType.out", String.valueOf(receiveReq.fileType));

         if (logger.isDebugEnabled())
            logger.debug("Searching for message to fetch with filter: " + filter.toString());

         // A positive OID identifies the queued message; zero or less means nothing matched.
         long queuedMessageOID = ProducerCoordinator.getInstance().isMessageQueued(filter);

         if (queuedMessageOID > 0) {
            // Order matters here: the connection is cached and its ID put into settings, and
            // selectRequest is prepared with the OID before production is told to release the
            // message, so produceMessage passes its OID check when the producer thread calls it.
            ConnectionCache.getInstance().add(pesitConnection);
            // prepare the settings...overriding the connection id
            settings.setConnectionId(pesitConnection.getId());
            // Place message in producer request hold pattern until this side has indicated
            // that it's ready for us to send the message
            selectRequest.prepareForTransfer(queuedMessageOID);
            if (logger.isDebugEnabled()) {
               logger.debug("A message is queued for this partner; it was tagged and is ready to be released");
            }
            setNextStep(TODO_SEND_SELECT_RESPONSE);
            // notify production that the queued message should now be released
            ProducerCoordinator.getInstance().releasedQueuedMessage(ClusterInfo.getInstance().getLocalNodeId(), connectionId);
         }
         else {
            selectAttributes.setErrorCode(205);
            selectAttributes.setErrorMsg("File not found to select");
            setNextStep(TODO_SEND_REJECT_SELECT_RESPONSE);
         }
      }
   }

   /**
    * Engine side of the SELECT handshake: waits up to selectTimeoutMs for the producer's notify,
    * then reads the message. With no message, or if the record file cannot be built from its data,
    * a rejection with code 299 is scheduled; otherwise the receive-file response describing the
    * file is sent.
    */
   private int doReceiveFileResponse() {

      logger.debug("=FetchThreading= 02 Starting the server fetch processing method");

      synchronized (selectRequest) {
         try {
            logger.debug("=FetchThreading= 03 Waiting for the production system to send us the file");
            // A single timed wait, not a loop; the message is read afterwards whether the wait
            // ended by notify, timeout or interrupt.
            selectRequest.wait(selectTimeoutMs);
            logger.debug("=FetchThreading= 07 Finished waiting for the production system to send the file");
         } catch (InterruptedException e) {
            if (logger.isDebugEnabled()) {
               logger.debug("Interrupted while waiting on the select payload from the producer thread", e);
            }
         }
      }
      message = selectRequest.getMessage();

      if (message == null) {
         logger.error("Unable to retrieve the message for the SELECT response");
         selectAttributes.setErrorCode(299);
         selectAttributes.setErrorMsg("Unable to find/load message to produce in a timely manner");

         return TODO_SEND_REJECT_SELECT_RESPONSE;
      }

      try {
         file = new PesitFileHandler(message.buildUniqueID(),
                                     message.getData(),
                                     message.getVirtualRecordAttributes(),
                                     message.getLocalRecordAttributes());
      } catch (IOException e) {
         // Production fails through the rejected SELECT response
         logger.error("Can't set file", e);
         selectAttributes.setErrorCode(299);
         selectAttributes.setErrorMsg("Unable to find/load message to produce in a timely manner");
         return TODO_SEND_REJECT_SELECT_RESPONSE;
      } catch (RecordFileException e) {
         // Production fails through the rejected SELECT response
         logger.error("Can't set file", e);
         selectAttributes.setErrorCode(299);
         selectAttributes.setErrorMsg("Unable to find/load message to produce in a timely manner");
         return TODO_SEND_REJECT_SELECT_RESPONSE;
      }

      PesitReceiveRC.Builder b = new PesitReceiveRC.Builder();
      b.fileType(message.getFileType());
      b.fileName(message.getFileName());
      b.transferID(message.getTransferID());
      b.restarted(file.isRestartable());
      b.dataEncoding(message.getDataEncoding());
      b.compressionType(message.getCompressionType());

      // Same smaller-wins rule as for inbound files, against the buffer size the partner asked for
      // in the receive request.
      bufferSize = settings.getBufferSize();
      if (bufferSize > selectAttributes.getExchangeBufferSize()) {
         bufferSize = selectAttributes.getExchangeBufferSize();
      }

      b.exchangeBufferSize(bufferSize);
      b.recordFormat(message.getRecordFormat());
      b.recordLength(message.getRecordLength());
      b.fileLabel(message.getFileLabel());
      b.allocationUnit(message.getAllocationUnit());
      b.allocationSize(message.getAllocationSize());
      // Creation time is set only when the message has one.
      if (message.getCreationDateTime() != null) {
         b.creationDateTime(message.getCreationDateTime());
      }
      b.serviceParam(message.getServiceParam());

      logger.debug("RECEIVE FILE RESPONSE");

      // If the response cannot be sent, the producer is failed first and the session then aborts.
      if (!pesit.receiveFileResponse(b.build())) {
         logger.fatal("RECEIVE FILE RESPONSE RETURNED ERROR CONDITION");
         rejectSelectRequest("Unable to build receive response");
         return TODO_ABORT_REQUEST;
      }
      return WAIT_SEND_STARTED_INDICATION;
   }

   /**
    * Fails the waiting producer, if any, before answering, so production sees the error even if
    * the response fails. The negative response echoes the request's file name, type, transfer ID
    * and buffer size with the stored error code and text, and the engine goes back to waiting for
    * transfers.
    */
   private int doRejectReceiveFileResponse() {

      rejectSelectRequest(selectAttributes.getErrorMsg());

      PesitReceiveRC.Builder b = new PesitReceiveRC.Builder();
      b.diagCode(selectAttributes.getErrorCode());
      b.diagText(selectAttributes.getErrorMsg());
      b.fileName(selectAttributes.getFileName());
      b.fileType(selectAttributes.getFileType());
      b.transferID(selectAttributes.getTransferId());
      b.recordLength(0x01);
      b.exchangeBufferSize(selectAttributes.getExchangeBufferSize());

      if (!pesit.receiveFileResponse(b.build())) {
         logger.fatal("REJECT RECEIVE FILE RESPONSE RETURNED ERROR CONDITION");
         return TODO_TERMINATE;
      }
      return WAIT_TRANSFER_INDICATION;
   }

   /**
    * Only moves the outbound transfer on to waiting for its end; the restart point is not used.
    */
   public void sendStartedIndication(int restartPoint) {

      if (currentStep != WAIT_SEND_STARTED_INDICATION) {
         prepareAbortRequest(399, "UNEXPECTED SEND STARTED INDICATION");
         setNextStep(TODO_ABORT_REQUEST);
         return;
      }

      logger.debug("FILE SEND STARTED INDICATION");

      setNextStep(WAIT_SEND_ENDED_INDICATION);
   }

   /**
    * Closes out an outbound transfer. On a diagnostic, the producer is failed and the file closed
    * as failed. On success, the producer is told first and this thread waits until it has taken
    * the message, then the file is closed as complete. Either way the engine then waits for
    * another transfer.
    */
   public void sendEndedIndication(int diagCode,
                       String diagText,
                       PesitDiagCode.TransferEndedReason reason,
                       int recordsSent,
                       long bytesSent) {

      if (currentStep != WAIT_SEND_ENDED_INDICATION) {
         prepareAbortRequest(399, "UNEXPECTED SEND ENDED INDICATION");
         setNextStep(TODO_ABORT_REQUEST);
         return;
      }

      // diagCode here is the parameter, so the shared diagnostic fields keep their values.
      if (diagCode != 0) {
         String errorText = "SEND ENDED INDICATION ERROR: diagCode=" + diagCode + " diagText=" + diagText;
         logger.error(errorText);
         setErrorText(errorText);
         rejectSelectRequest(errorText);
         closeFile(false);
         setXferState(isTransferToCancel(reason) ? XFER_CANCELED : XFER_INTERRUPTED);
      }
      else {
         indicateSuccessfulSelect();

         if (logger.isDebugEnabled()) {
            logger.debug("SEND ENDED INDICATION");
         }
         closeFile(true);
         setXferState(XFER_COMPLETE);
      }

      setNextStep(WAIT_TRANSFER_INDICATION);
   }


   /**
    * Does nothing unless a SELECT transfer is still ongoing, so terminate and the abort path can
    * call it whatever the state.
    */
   private void rejectSelectRequest(String errorMessage) {
      if (selectRequest.isTransferOngoing()) {
         // If we are rejecting the request while it is still ongoing, we must
         // indicate to the production system that the SELECT request failed
         indicateFailedSelect(new PesitTransportException(errorMessage));
      }
   }

   /**
    * markFailed runs outside the lock, but the notify must be inside synchronized, since Java
    * throws IllegalMonitorStateException otherwise.
    */
   private void indicateFailedSelect(PesitTransportException ex) {
      logger.debug("=FetchThreading= 08 Marking select processing attempt FAILED");
      selectRequest.markFailed(ex);
      synchronized (selectRequest) {
         selectRequest.notify();
      }
   }

   /**
    * The loop waits until getMessage() returns null; produceMessage's finally block calls reset()
    * and notify() for this, and re-checking after each wake keeps a stray wake-up from ending the
    * wait.
    */
   private void indicateSuccessfulSelect() {
      logger.debug("=FetchThreading= 08 Marking select processing attempt SUCCESSFUL");
      // Mark the select request as being ready
      selectRequest.markSuccessful();
      // wait for producer to take message, otherwise, we will jump ahead
      // to select ended (maybe a null message), which messes up transfer
      // monitoring
      synchronized (selectRequest) {
         try {
            logger.debug("=FetchThreading= 09 Waiting for producer to take message");
            selectRequest.notify();
            while (selectRequest.getMessage() != null) {
               selectRequest.wait();
            }
            logger.debug("=FetchThreading= 11 Finished waiting for producer to take message");
         } catch (InterruptedException e) {
            if (logger.isDebugEnabled()) {
               logger.debug("Interrupted while waiting for producer to take message");
            }
         }
      }
   }

   /**
    * Checkpoint and progress callbacks are accepted and ignored; no step or transfer state depends
    * on them.
    */
   public void ackPointSentIndication(int checkPointNumber, int recordsReceived, long bytesReceived) {
   }

   public void checkPointReceivedIndication(int checkPointNumber, int recordsReceived, long bytesReceived) {
   }

   public void receiveProgressIndication(int recordsReceived, long bytesReceived) {
   }

   public void ackPointReceivedIndication(int checkPointNumber, int recordsReceived, long bytesReceived) {
   }

   public void checkPointSentIndication(int checkPointNumber, int recordsSent, long bytesSent) {
   }

   public void sendProgressIndication(int recordsSent, long bytesSent) {
   }

   //-----------------------------------------------------------------------------------
   //
   // HANDLE GETTERS FOR PESIT UTILITIES OBJECTS
   //
   //-----------------------------------------------------------------------------------

   public PesitRecordAccess getRecordFileAccessHandle()
      throws IOException {
      // Requires an open file; between transfers file is null and this call throws
      // NullPointerException.
      return file.getRecordFileAccessHandle();
   }

   public PesitRestartMap getMapAccessHandle()
      throws IOException {
      return file.getMapAccessHandle();
   }

   /**
    * Usable until terminateNetwork sets net to null.
    */
   public PesitNetworkAccess getNetworkAccessHandle() {
      return net.getNetworkAccessHandle();
   }

   public PesitServerListener getPesitServerListener() {
      return this;
   }

   public PesitSenderListener getPesitSenderListener() {
      return this;
   }

   public PesitReceiverListener getPesitReceiverListener() {
      return this;
   }

   /**
    * Only the server role is served here; asking for the caller listener always throws.
    */
   public PesitCallerListener getPesitCallerListener() {
      throw new UnsupportedOperationException();
   }


   //-----------------------------------------------------------------------------------
   //
   // STATE VARIABLES GETTERS/SETTERS
   //
   //-----------------------------------------------------------------------------------

   private void setXferState(int newState) {

      // Logs only real changes, so setting the same state twice writes nothing.
      int oldState = xferState;
      xferState = newState;

      if (logger.isDebugEnabled() && xferState != oldState) {
         logger.debug("TRANSFER STATE CHANGED FROM " +
                            xferStateName(oldState) +
                            " TO " +
                            xferStateName(newState));
      }
   }

   private String xferStateName(int xferState) {

      switch (xferState) {

         case XFER_NOT_STARTED:  return "XFER_NOT_STARTED";
         case XFER_IN_PROGRESS:  return "XFER_IN_PROGRESS";
         case XFER_INTERRUPTED:  return "XFER_INTERRUPTED";
         case XFER_COMPLETE:     return "XFER_COMPLETE";
         case XFER_CANCELED:     return "XFER_CANCELED";
         default:                return "UNKNOWN TRANSFER STATE";
      }
   }

   private void setNextStep(int nextStep) {

      int oldStep = currentStep;

      currentStep = nextStep;

      if (logger.isDebugEnabled() && currentStep != oldStep) {
         logger.debug("NEXT ENGINE STEP SET TO " + stepName(nextStep));
      }
   }

   /**
    * Gives names for debug logging; any step without a case here is logged as UNKNOWN.
    */
   private String stepName(int step) {

      switch (step) {

         case TODO_TERMINATE:
            return "TODO_TERMINATE";
         case WAIT_NET_READY_IND:
            return "WAIT_NET_READY_IND";
         case WAIT_CONNECT_INDICATION:
            return "WAIT_CONNECT_INDICATION";
         case TODO_CONNECT_RESPONSE:
            return "TODO_CONNECT_RESPONSE";
         case TODO_RELEASE_RESPONSE:
            return "TODO_RELEASE_RESPONSE";
         case TODO_SEND_FILE_RESPONSE:
            return "TODO_SEND_FILE_RESPONSE";
         case WAIT_RECEIVE_STARTED_INDICATION:
            return "WAIT_RECEIVE_STARTED_INDICATION";
         case WAIT_RECEIVE_ENDED_INDICATION:
            return "WAIT_RECEIVE_ENDED_INDICATION";
         case TODO_SEND_ACK_RESPONSE:
            return "TODO_SEND_ACK_RESPONSE";
         case WAIT_TRANSFER_INDICATION:
            return "WAIT_TRANSFER_INDICATION";
         case TODO_ABORT_REQUEST:
            return "TODO_ABORT_REQUEST";
         case TODO_NET_DISCONNECT:
            return "TODO_NET_DISCONNECT";
         case WAIT_NET_DISCONNECT:
            return "WAIT_NET_DISCONNECT";
         default:
            return "UNKNOWN";
      }
   }

   /**
    * Replaces the poll timeout; the product is computed in int before widening to long, so 30
    * gives 30000 ms.
    */
   public void setTimeout(int seconds) {

      if (logger.isDebugEnabled()) {
         logger.debug("seconds= " + seconds);
      }

      timeoutMs = seconds * 1000;
   }

   /**
    * Reports whether the event queue holds an event the engine has not polled yet.
    */
   public boolean hasPendingEvent() {

      boolean has = !eventQueue.isEmpty();

      if (logger.isDebugEnabled()) {
         logger.debug("hasPendingEvent= " + has);
      }

      return has;
   }

   private PesitMessage getNewPesitMessage() {
      return new PesitMessage();
   }

   private void dropPesitMessage() {
      message = null;
   }

   /**
    * Refusal by the partner or cancellation by either side counts as canceled; any other reason
    * counts as interrupted.
    */
   private boolean isTransferToCancel(PesitDiagCode.TransferEndedReason reason) {
      switch (reason) {
         case TRANSFER_REFUSED_BY_PARTNER:
         case TRANSFER_CANCELED_BY_SERVER:
         case TRANSFER_CANCELED_BY_CALLER:
            return true;
         default:
            return false;
      }
   }

   /**
    * Builds the protocol configuration from settings; timeout_td takes getTimeoutTs, the same
    * value that sizes selectTimeoutMs.
    */
   private PesitConfig buildPesitConfig() {
      PesitConfig.Builder b = new PesitConfig.Builder();
      b.segmentation(settings.isSegmentationEnabled());
      b.concatenation(settings.isConcatenationEnabled());
      b.multipleRecords(settings.isMultipleRecordsEnabled());
      b.timeout_tc(settings.getTimeoutTc());
      b.timeout_td(settings.getTimeoutTs());
      b.timeout_tp(settings.getTimeoutTp());
      b.timeout_tr(settings.getTimeoutTr());
      return b.build();
   }

   //-----------------------------------------------------------------------------------
   //
   // PESIT UTILITIES SHORTCUTS
   //
   //-----------------------------------------------------------------------------------

   public String getCallerID() {
      return callerID;
   }

   public String getCallerPassword() {
      return callerPassword;
   }

   public String getServerID() {
      return serverID;
   }

   public void setServerPassword(String password) {
      this.serverPassword = password;
   }

   public String getLoginID() {
      return loginID;
   }

   public String getLoginPassword() {
      return loginPassword;
   }

   /**
    * Lets the monitor shape the next response, since a non-zero code makes it negative. Indication
    * handlers clear both fields before calling the monitor, so the value applies only to the
    * response that follows.
    */
   public void setDiagnostic(int code, String text) {
      diagCode = code;
      diagText = text;
   }

   public PesitMessage getPesitMessage() {
      return message;
   }

   public boolean isTransferCanceled() {
      return xferState == XFER_CANCELED;
   }

   public boolean isNackSet() {
      return supportNegativeAcknowledgement;
   }


   //-----------------------------------------------------------------------------------
   //
   // MONITOR CALLBACKS
   //
   //-----------------------------------------------------------------------------------

   private boolean monitorSessionIndication(PesitConnectRI ind) {

      // Copies the connect identities before asking the monitor, so its callback can read them
      // through the getters; serverPassword starts at null for each session.
      boolean isOk = true;

      diagCode = 0;
      diagText = null;

      callerID = ind.callerID;
      callerPassword = ind.callerPassword;
      serverID = ind.serverID;
      serverPassword = null;
      loginID = ind.loginID;
      loginPassword = ind.loginPassword;

      if (cb != null) {
         isOk = cb.sessionIndication();
      }

      return isOk;
   }

   private void monitorSessionClosed(boolean gracefully) {

      // The monitor is told only when a session was opened, that is when callerID is set; the
      // identities are cleared either way, so a second call does not notify again.
      if (cb != null && callerID != null) {
         cb.sessionClosed(gracefully);
      }

      callerID = null;
      callerPassword = null;
      serverID = null;
      serverPassword = null;
   }

   /**
    * Stores the new message first so the monitor can inspect it through getPesitMessage, and
    * clears the diagnostic the monitor may set.
    */
   private boolean monitorTransferIndication(PesitMessage newMessage) {

      boolean isOk = true;

      message = newMessage;

      diagCode = 0;
      diagText = null;

      if (cb != null) {
         isOk = cb.transferIndication();
      }

      return isOk;
   }

   private void monitorTransferEnded(boolean successfully) {

      // No notification is sent without a message, and the message is dropped afterwards in every
      // case.
      if (cb != null && message != null) {
         cb.transferEnded(successfully);
      }
      dropPesitMessage();
   }

   private boolean monitorAckIndication(PesitMessage newMessage) {

      boolean isOk = true;

      // Unlike the transfer case, the diagnostic is not cleared here; sendAckIndication has
      // already set it to zero.
      message = newMessage;

      if (cb != null) {
         isOk = cb.ackIndication();
      }

      return isOk;
   }

   //-----------------------------------------------------------------------------------
   //
   // ERROR HANDLING
   //
   //-----------------------------------------------------------------------------------

   private void clearExtendedErrorText() {
      extendedErrorText = null;
   }

   public String getExtendedErrorText() {
      return extendedErrorText;
   }

   /**
    * Appends with a separator, so "A" then "B" gives "A -- B".
    */
   private void setErrorText(String errorText) {
      if (extendedErrorText == null) {
         extendedErrorText = errorText;
      } else {
         extendedErrorText = extendedErrorText + " -- " + errorText;
      }
   }

   private void setExceptionErrorText(String errorText, Exception x) {
      setErrorText(errorText + " ," + x.toString());
   }

   //-----------------------------------------------------------------------------------
   //
   // MONITOR CALLBACKS INTERFACE
   //
   //-----------------------------------------------------------------------------------

   public interface MonitorCallBacks {

      /**
       * Called after the connect identities are stored; false refuses the session, with a default
       * diagnostic if none was set.
       */
      public boolean sessionIndication();

      /**
       * Called once per opened session, with whether it closed after a clean release.
       */
      public void sessionClosed(boolean gracefully);

      /**
       * Called with the new inbound message already in place; false leads to a negative send-file
       * response.
       */
      public boolean transferIndication();

      /**
       * Called after an inbound transfer, or on shutdown during one; the message is dropped right
       * after.
       */
      public void transferEnded(boolean successfully);

      /**
       * False makes the reply to the ack negative.
       */
      public boolean ackIndication();
   }

   public int getDiagCode() {
	   return diagCode;
   }

   /**
    * Splits each ID into an application name of at most 8 characters and a user name from the
    * rest, both trimmed. Example: "APPNAME1user01" gives application "APPNAME1" and user "user01",
    * and "APP" gives only the application "APP", since an empty remainder sets no user. A null or
    * blank ID sets nothing.
    */
   private void setApplicationMetadata(PesitMessage message, String senderId, String receiverId) {
      if (!StringUtil.isNullEmptyOrBlank(senderId)) {
         int length = 8 < senderId.length() ? 8 : senderId.length();
         String sappl = senderId.substring(0, length);
         message.setSenderAppName(sappl.trim());
         String suser = senderId.substring(length);
         if (!StringUtil.isNullEmptyOrBlank(suser)) {
            message.setSenderUser(suser.trim());
         }
      }

      if (!StringUtil.isNullEmptyOrBlank(receiverId)) {
         int length = 8 < receiverId.length() ? 8 : receiverId.length();
         String rappl = receiverId.substring(0, length);
         message.setReceiverAppName(rappl.trim());
         String ruser = receiverId.substring(length);
         if (!StringUtil.isNullEmptyOrBlank(ruser)) {
            message.setReceiverUser(ruser.trim());
         }
      }

      if (logger.isDebugEnabled()) {
         logger.debug("The following values have been set on the message: " +
                      "SAPPL: " + message.getSenderAppName() + "; " +
                      "SUSER: " + message.getSenderUser() + "; " +
                      "RAPPL: " + message.getReceiverAppName() + "; " +
                      "RUSER: " + message.getReceiverUser());
      }
   }

   /**
    * Provide simple transport of required attributes to return when a SELECT
    * request was rejected or did not succeed.
    */
   static class SelectAttributes {
      private int  transferId;
      private String  fileName;
      private int  fileType;
      private int  exchangeBufferSize;
      /**
       * Error code and text sent in the negative receive-file response and handed to the producer
       * as the failure message.
       */
      private int  errorCode;
      private String errorMsg;

      public int getTransferId() {
         return transferId;
      }

      public void setTransferId(int transferId) {
         this.transferId = transferId;
      }

      public String getFileName() {
         return fileName;
      }

      public void setFileName(String fileName) {
         this.fileName = fileName;
      }

      public int getFileType() {
         return fileType;
      }

      public void setFileType(int fileType) {
         this.fileType = fileType;
      }

      public int getExchangeBufferSize() {
         return exchangeBufferSize;
      }

      public void setExchangeBufferSize(int exchangeBufferSize) {
         this.exchangeBufferSize = exchangeBufferSize;
      }

      public int getErrorCode() {
         return errorCode;
      }

      public void setErrorCode(int errorCode) {
         this.errorCode = errorCode;
      }

      public String getErrorMsg() {
         return errorMsg;
      }

      public void setErrorMsg(String errorMsg) {
         this.errorMsg = errorMsg;
      }

   }
}
