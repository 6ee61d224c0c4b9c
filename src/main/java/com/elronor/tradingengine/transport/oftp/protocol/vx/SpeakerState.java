/*
 * Drives the sending side of an OFTP session. startSession waits for the partner's SSRM, answers
 * with its own SSID, checks the partner's SSID against the protocol settings and narrows the
 * negotiated values, then runs optional secure authentication before calling speak. speak does one
 * of three things: it sends a receipt (EERP or NERP); it sends a virtual file through SFID, DATA
 * and EFID, waiting for credit as it goes; or it hands the line to the paired ListenerState with
 * CD. State passes between speak, the listener and switchToListenerMode through the oftpMessage,
 * vfile, isCdRequested and noMessageSwitchedDirection fields. After a send, the connection is
 * cached for more queued messages, turned around with CD, or closed with ESID.
 */
package com.elronor.tradingengine.transport.oftp.protocol.vx;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.oftp2.Oftp2ErrorCodes;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.oftp.OftpMessage;
import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.vx.AnswerReason;
import com.elronor.tradingengine.transport.oftp.commands.vx.CD;
import com.elronor.tradingengine.transport.oftp.commands.vx.DATA;
import com.elronor.tradingengine.transport.oftp.commands.vx.EERP;
import com.elronor.tradingengine.transport.oftp.commands.vx.EFID;
import com.elronor.tradingengine.transport.oftp.commands.vx.EFNA;
import com.elronor.tradingengine.transport.oftp.commands.vx.EFPA;
import com.elronor.tradingengine.transport.oftp.commands.vx.ESID;
import com.elronor.tradingengine.transport.oftp.commands.vx.EndSessionReason;
import com.elronor.tradingengine.transport.oftp.commands.vx.NERP;
import com.elronor.tradingengine.transport.oftp.commands.vx.SFID;
import com.elronor.tradingengine.transport.oftp.commands.vx.SFNA;
import com.elronor.tradingengine.transport.oftp.commands.vx.SFPA;
import com.elronor.tradingengine.transport.oftp.commands.vx.SSID;
import com.elronor.tradingengine.transport.oftp.exchangebuffers.ExchangeBufferException;
import com.elronor.tradingengine.transport.oftp.file.OftpVirtualFile;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.system.production.ProducerCoordinator;
import com.elronor.tradingengine.transport.system.production.ProductionQueueFilter;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * OFTP V2 Speaker State
 *
 */
public class SpeakerState extends AbstractState {

  /**
   * Logger
   */
  private static final Logger logger = Logger.getLogger(SpeakerState.class.getName());

  // OFTP message to be sent
  private OftpMessage oftpMessage;

  // Virtual File used for sending.
  private OftpVirtualFile vfile;
  /**
   * Paired listener used when the line direction changes. It is either built by the first
   * constructor with a back reference to this speaker or supplied by the caller, and it is fixed
   * for the life of this object.
   */
  private final ListenerState listenerState;

  /**
   * Set on the first speak call that finds no message, so a later speak call that still has no
   * message ends the session instead of sending CD again.
   */
  private boolean noMessageSwitchedDirection = false;
  /**
   * True after speak has sent CD to hand over the line. switchToListenerMode only listens when it
   * is set, and speak clears it before choosing a path, except on the first no-message turnaround.
   */
  private boolean isCdRequested = false;


  /**
   * Constructor
   *
   * @param ioClient the client
   * @param settings the settings for the protocol
   */
  public SpeakerState(IoClient ioClient, OftpProtocolSettings settings) {
    super(ioClient, settings);
    // The listener gets this speaker as its partner, so the two states refer to each other.
    listenerState = new ListenerState(ioClient, settings, this);
  }

  /**
   * Constructor that passes in a ListenerState
   *
   * @param ioClient the client
   * @param settings the settings for the protocol
   * @param listenerState the listener state to use
   */
  public SpeakerState(IoClient ioClient, OftpProtocolSettings settings, ListenerState listenerState) {
    super(ioClient, settings);
    this.listenerState = listenerState;
  }

  /**
   * Returns the OFTP Message
   * @return    the OFTP Message
   */
  @Override
  public OftpMessage getOftpMessage() {
    return oftpMessage;
  }

  /**
   * Sets the OFTP Message
   * @param oftpMessage the OFTP Message
   */
  public void setOftpMessage(OftpMessage oftpMessage) {
    this.oftpMessage = oftpMessage;
  }

  @Override
  protected boolean isFatalError(EndSessionReason reason) {
    // Only an incompatible secure authentication outcome counts as fatal; every other end-session
    // reason returns false.
    return reason.getValue() == EndSessionReason.SECURE_AUTH_INCOMPATIBLE.getValue();
  }

  public boolean isCdRequested() {
    return isCdRequested;
  }

  public OftpProtocolSettings getSettings() {
    return settings;
  }

  /**
   * Start a session
   *
   * @throws OftpProtocolException
   */
  @Override
  public void startSession() throws OftpProtocolException {
    try {
      SSID ssid;
      OftpCommand oftpCommand;
      // Expect SSRM, then send our SSID
      oftpCommand = this.transmissionBuffer.getNextOftpCommand();
      // The partner must open with SSRM. Anything else ends the session as a protocol violation
      // before our SSID is sent.
      if (!isCommand(oftpCommand, "I")) {
        logger.error("Error in OFTP speaker state start session.  Expected SSRM command but received: "
            + new String(oftpCommand.getCommandStream().array()));
        this.errorRelease(EndSessionReason.PROTOCOL_VIOLATION, "Invalid command received.  Expected SSRM", oftpCommand);
        return;
      }
      // Our SSID goes out only after SSRM, and the partner's SSID is expected as the very next
      // command.
      ssid = buildSSID();
      this.transmissionBuffer.sendOftpCommand(ssid);
      oftpCommand = this.transmissionBuffer.getNextOftpCommand();
      if (!isCommand(oftpCommand, "X")) {
        logger.error("Error in OFTP speaker state start session.  Expected SSID command but received: "
            + new String(oftpCommand.getCommandStream().array()));
        this.errorRelease(EndSessionReason.PROTOCOL_VIOLATION, "Invalid command received.  Expected SSID", oftpCommand);
        return;
      }

      // The partner's release is accepted when it equals ours or when the two add up to 3. For
      // example, local 1 with partner 2 sums to 3 and passes, while local 2 with partner 4 fails
      // both tests and ends the session.
      ssid = (SSID) oftpCommand;

      // Check protocol version
      if (ssid.getProtocolReleaseVersion() != settings.getProtocolReleaseLevel() &&
          ssid.getProtocolReleaseVersion() + settings.getProtocolReleaseLevel() != 3) {
        logger.error("Partner SSID requested protocol version: " + ssid.getProtocolReleaseVersion()
            + " which is not supported.");
        errorReleaseWithException(EndSessionReason.MODE_OR_CAPABILITIES_INCOMPATIBLE, "Unsupported OFTP Release level",
                                  null);
        return;
      }

      // A configured remote SSID code must match exactly. When none is configured, the partner's
      // code is written into the settings for the rest of the session.
      if (settings.getRemoteSSIDCode() != null && !settings.getRemoteSSIDCode().equals(ssid.getSenderIdentificationCode())) {
        logger.error("Remote party code (" + ssid.getSenderIdentificationCode() + ") is invalid");
        errorReleaseWithException(EndSessionReason.USER_CODE_NOT_KNOWN, "Invalid SSID Code ("
            + ssid.getSenderIdentificationCode() + ")", null);
        return;
      } else {
        settings.setRemoteSSIDCode(ssid.getSenderIdentificationCode());
      }

      // process password here
      if (!StringUtil.isNullEmptyOrBlank(settings.getRemotePassword()) &&
          !settings.getRemotePassword().equals(ssid.getPassword())) {
        // Reached only when a non-blank remote password is configured and differs from the SSID
        // password; a null, empty or blank setting skips the check.
        logger.error("Invalid password specified in SSID");
        errorReleaseWithException(EndSessionReason.INVALID_PASSWORD, "Invalid Password specified in SSID", null);
        return;
      }

      // The partner may ask for a buffer no larger than ours, and that smaller or equal size
      // becomes the negotiated one. For example, local 4096 against partner 2048 leaves 2048 in
      // the settings.
      if (ssid.getDataExchangeBufferSize() > settings.getDataExchangeBufferSize()) {
        logger.error("Data Exchange Buffer size is too large");
        errorReleaseWithException(EndSessionReason.EXCHANGE_BUFFER_SIZE_ERROR, "Data Exchange Buffer size is too large",
                                  null);
        return;
      } else {
        settings.setDataExchangeBufferSize(ssid.getDataExchangeBufferSize());
      }

      // Partner capability 'S' is rejected. Partner 'R' sets the local capability to 'S', which
      // later lets speak skip the CD turnaround after an EFPA; any other value keeps the local
      // setting.
      if (ssid.getSendReceiveCapabilities().equals(String.valueOf('S'))) {
        logger.error("Invalid send/receive capabilities specified in SSID");
        errorReleaseWithException(EndSessionReason.MODE_OR_CAPABILITIES_INCOMPATIBLE,
                                  "Invalid send/receive capabilities specified in SSID", null);
        return;
      } else if (ssid.getSendReceiveCapabilities().equals(String.valueOf('R'))) {
        settings.setSendReceiveCapabilities('S');
      }

      // Compression must match exactly either way; there is no fallback to an uncompressed
      // session.
      if (settings.isBufferCompressionSupported() != ssid.isCompressed()) {
        logger.error("Invalid compression capabilities specified in SSID");
        errorReleaseWithException(EndSessionReason.MODE_OR_CAPABILITIES_INCOMPATIBLE,
                                  "Invalid compression capabilities specified in SSID", null);
        return;
      }

      // Adopt the remote site's restart capability for this session.
      if (settings.isRestartCapable() != ssid.isRestartCapable()) {
        logger.debug("Receiving system does not support restarts, disabling feature.");
        settings.setRestartCapable(ssid.isRestartCapable());
      }

      // Credit works like the buffer size: the partner's value must not exceed ours and then
      // replaces it. sendFile later uses it as the number of DATA commands allowed between CDT
      // waits.
      if (ssid.getCredit() > settings.getCreditCounterSize()) {
        logger.error("Credit counter size is too large");
        errorReleaseWithException(EndSessionReason.MODE_OR_CAPABILITIES_INCOMPATIBLE, "Credit counter size is too large",
                                  null);
        return;
      } else {
        settings.setCreditCounterSize(ssid.getCredit());
      }

      // Both sides must agree on secure authentication. A mismatch ends the session with the one
      // reason isFatalError treats as fatal.
      if(settings.isSecureAuth() != ssid.isSecureAuthentication()) {
        logger.error("Secure Authentication agreement does not match");
        errorReleaseWithException(EndSessionReason.SECURE_AUTH_INCOMPATIBLE,
            settings.isSecureAuth() ? "This site requires secure authentication"
                : "This site does not require secure authentication", null);
        return;
      }

      // When secure auth is off, speak runs straight away. When it is on, our authentication is
      // sent first and the partner's awaited, and a false result from either step skips speak
      // entirely.
      boolean secureAuthSuccessful = true;
      if (settings.isSecureAuth()) {
        secureAuthSuccessful = sendSecureAuth();
        if (secureAuthSuccessful) {
          secureAuthSuccessful = waitforSecureAuth();
        }
      }
      if (secureAuthSuccessful) {
        speak();
      }
    } catch (ExchangeBufferException ex) {
      // Each checked failure during the handshake becomes an unspecified error release that
      // carries the exception.
      errorReleaseWithException(EndSessionReason.UNSPECIFIED, ex.getMessage(), ex);
    } catch (IOException ex) {
      errorReleaseWithException(EndSessionReason.UNSPECIFIED, ex.getMessage(), ex);
    } catch (RecordFileException ex) {
      errorReleaseWithException(EndSessionReason.UNSPECIFIED, ex.getMessage(), ex);
    } catch (OftpCommandException ex) {
      errorReleaseWithException(EndSessionReason.UNSPECIFIED, ex.getMessage(), ex);
    }
  }

  /**
   * Resume speaker (switch from listener mode)
   *
   * @throws OftpProtocolException
   */
  public void resumeSpeak() throws OftpProtocolException {
    try {
      // Unlike startSession, this also catches OftpProtocolException from speak and routes it
      // through errorReleaseWithException with the same unspecified reason.
      if (logger.isDebugEnabled()) {
        logger.debug("Resuming active connection to send OFTP message");
      }
      speak();
    } catch (ExchangeBufferException ex) {
      errorReleaseWithException(EndSessionReason.UNSPECIFIED, ex.getMessage(), ex);
    } catch (IOException ex) {
      errorReleaseWithException(EndSessionReason.UNSPECIFIED, ex.getMessage(), ex);
    } catch (RecordFileException ex) {
      errorReleaseWithException(EndSessionReason.UNSPECIFIED, ex.getMessage(), ex);
    } catch (OftpCommandException ex) {
      errorReleaseWithException(EndSessionReason.UNSPECIFIED, ex.getMessage(), ex);
    } catch (OftpProtocolException ex) {
      errorReleaseWithException(EndSessionReason.UNSPECIFIED, ex.getMessage(), ex);
    }
  }

  /**
   * Sends a message if there is one, or switches to listener mode if no message.
   *
   * @throws ExchangeBufferException
   * @throws IOException
   * @throws RecordFileException
   * @throws OftpCommandException
   * @throws OftpProtocolException
   */
  public void speak() throws ExchangeBufferException, IOException, RecordFileException, OftpCommandException, OftpProtocolException {
    SFPA sfpa;
    EFPA efpa;

    // The first call with nothing to send turns the line around: CD is sent, the listener is told
    // it was entered through CD, and listen runs. The flag stops a second turnaround.
    if (oftpMessage == null && !noMessageSwitchedDirection) {
      noMessageSwitchedDirection = true;
      this.transmissionBuffer.sendOftpCommand(new CD(this.version));
      listenerState.setCdListen(true);
      listenerState.listen();
      return;
    }
    // Cleared here so a CD request from an earlier pass doesn't make switchToListenerMode listen
    // after this one.
    isCdRequested = false;

    // Normal end session if listener mode is in same session and didn't have anything to send,
    // or a message has already been sent
    if (oftpMessage == null || oftpMessage.isSent()) {
      normalEndSessionAndRelease();
      return;
    }

    // Receipt path: send the EERP or NERP, then decide whether the connection stays open for
    // further queued messages.
    if (oftpMessage.isReceipt()) {
      sendReceipt();

      // Counts messages still queued for this partner on this connection and local cluster node. A
      // count above zero caches the connection and records its id; zero clears the id, sends CD
      // and flags that switchToListenerMode should listen.
      ProductionQueueFilter filter = new ProductionQueueFilter(settings.getRemotePartnerOID(), connection.getId(),
                                                               ClusterInfo.getInstance().getLocalNodeId().getName(),
                                                               false, OftpUtil.getOFTPExchangePointOIDS(settings));
      long count = ProducerCoordinator.getInstance().isMessageQueued(filter);
      if (count > 0) {
        // keep the connection open for the queued messages
        ConnectionCache cache = ConnectionCache.getInstance();
        cache.add(connection);
        settings.setConnectionId(connection.getId());
      } else {
        settings.setConnectionId(null);
        transmissionBuffer.sendOftpCommand(new CD(this.version));
        listenerState.setCdListen(true);
        isCdRequested = true;
      }
    } else {
      // File path: SFID creates the virtual file, and the reply selects refusal (SFNA), acceptance
      // (SFPA) or a protocol violation. The finally block closes vfile if any step left it open.
      try {
        transmissionBuffer.sendOftpCommand(buildSFID());
        OftpCommand response = transmissionBuffer.getNextOftpCommand();
        // process response here
        if (isCommand(response, "3")) {
          if (logger.isDebugEnabled()) {
            logger.debug("Received a negative response for start file request");
          }
          settings.setConnectionId(null);

          // The session is ended before the exception is thrown, so the caller gets it on an
          // already closed client. A duplicate-file reason raises the fatal variant carrying the
          // duplicate-message event type.
          SFNA sfna = (SFNA) response;
          normalEndSessionAndRelease();
          if (sfna.getAnswerReason().getValue() == AnswerReason.DUPLICATE_FILE.getValue()) {
            throw new OftpFatalProtocolException("SFNA response received in attempt to send file. "
                + "Reason Code: " + sfna.getAnswerReason() + " Reason Test: " + sfna.getAnswerReasonText()
                + " Retry Indicator: " + sfna.isRetryIndicator(), EventType.Messaging_Message_Duplicate_Message);
          } else {
            throw new OftpProtocolException("SFNA response received in attempt to send file. "
                + "Reason Code: " + sfna.getAnswerReason() + " Reason Test: " + sfna.getAnswerReasonText()
                + " Retry Indicator: " + sfna.isRetryIndicator());
          }

        } else if (isCommand(response, "2")) {
          if (logger.isDebugEnabled()) {
            logger.debug("Received a positive response for start file request");
          }
          // The SFPA answer count is passed to sendFile as the restart position at which the
          // virtual file is opened.
          sfpa = (SFPA) response;

          // Send file data
          sendFile(sfpa.getAnswerCount());
          //Wait for confirmation of successful receipt
          response = transmissionBuffer.getNextOftpCommand();
          // process response here
          if (isCommand(response, "4")) {
            if (logger.isDebugEnabled()) {
              logger.debug("EFPA received for sent file.");
            }
            efpa = (EFPA) response;

            // The connection is kept or ended here when the partner did not ask for a direction
            // change at version 5 or above, or when this side is 'S'. Otherwise CD hands the line
            // over. For example, version 4 with any capability other than 'S' always takes the CD
            // path.
            if ((!efpa.isChangeDirectionRequested() && this.version >= 5) || settings.getSendReceiveCapabilities() == 'S') {
              ProductionQueueFilter filter = new ProductionQueueFilter(settings.getRemotePartnerOID(), connection.getId(),
                                                                       ClusterInfo.getInstance().getLocalNodeId().getName(),
                                                                       false, OftpUtil.getOFTPExchangePointOIDS(settings));
              // Same queued-message check as the receipt path: a count above zero caches the
              // connection under its id for reuse, and zero clears the id and ends the session.
              long count = ProducerCoordinator.getInstance().isMessageQueued(filter);
              if (count > 0) {
                if (logger.isDebugEnabled()) {
                  logger.debug("Found a queued message to send over existing connection.  Adding connection to connection cache with ID: "
                      + connection.getId());
                }
                ConnectionCache cache = ConnectionCache.getInstance();
                cache.add(connection);
                settings.setConnectionId(connection.getId());
              } else {
                settings.setConnectionId(null);
                normalEndSessionAndRelease();
              }
            } else {
              // listen is not called here. switchToListenerMode does it later, because
              // isCdRequested is set.
              transmissionBuffer.sendOftpCommand(new CD(this.version));
              listenerState.setCdListen(true);
              isCdRequested = true;
              settings.setConnectionId(null);
            }
          } else if (isCommand(response, "5")) {
            // The connection id is cleared and the session ended before the EFNA refusal is raised
            // as an OftpProtocolException.
            settings.setConnectionId(null);
            normalEndSessionAndRelease();
            EFNA efna = (EFNA) response;
            throw new OftpProtocolException("EFNA response received in attempt to send file. "
                + "Reason Code: " + efna.getAnswerReason() + " Reason Text: " + efna.getAnswerReasonText());
          } else {
            logger.error("Error in OFTP2 speaker state start session.  Expected EFPA or EFNA command but received: "
                + new String(response.getCommandStream().array()));
            this.errorRelease(EndSessionReason.PROTOCOL_VIOLATION, "Invalid command received.  Expected EFPA or EFNA",
                              response);
            return;
          }
        } else {
          logger.error("Error in OFTP2 speaker state.  Expected SFPA or SFNA command but received: "
              + new String(response.getCommandStream().array()));
          this.errorRelease(EndSessionReason.PROTOCOL_VIOLATION, "Invalid command received.  Expected SFPA or SFNA",
                            response);
          return;
        }

      } finally {
        // close the vfile if it is still open,
        // not really going to be open if no errors.
        try {
          // sendFile's success path already closes with true and nulls vfile. So this close(false)
          // only runs when sending stopped midway or SFNA arrived after buildSFID created the
          // file.
          if (vfile != null) {
            vfile.close(false);

            vfile = null;
          }
        } catch (IOException ex) {
          logger.warn("Could not close the Oftp virtual file", ex);
        }
      }
    }

  }

  /**
   * Performs a normal end session, sends the ESID and disconnects.
   */
  private void normalEndSessionAndRelease() {
    try {
      // Any failure from sending still reaches the finally block, so the client is closed whether
      // or not the ESID went out.
      ESID esid = new ESID(version);
      esid.setReasonCode(EndSessionReason.NORMAL_SESSION_TERMINATION);
      this.transmissionBuffer.sendOftpCommand(esid);
      // if that should fail, it does not matter
      // the session is to be ended anyways.
    } catch (IOException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug("ESID for normal session end couldn't be sent", ex);
      }
    } catch (ExchangeBufferException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug("ESID for normal session end couldn't be sent", ex);
      }
    } finally {
      closeIoClient();
    }
  }

  /**
   * Send a receipt.  This will be either an EERP or an NERP.
   *
   * @throws IOException
   * @throws ExchangeBufferException
   * @throws OftpProtocolException
   * @throws OftpCommandException
   */
  private void sendReceipt() throws IOException, ExchangeBufferException, OftpProtocolException, OftpCommandException {
    OftpCommand command;

    OftpCommand receipt;
    // NERP is chosen when the message carries a negative response, otherwise EERP.
    if (oftpMessage.isNegativeResponse()) {
      receipt = buildNERP();
    } else {
      receipt = buildEERP();
    }
    transmissionBuffer.sendOftpCommand(receipt);

    // The receipt must be followed by an RTR from the partner. The message is then marked sent, so
    // a following speak call on this state goes straight to the normal end.
    command = this.transmissionBuffer.getNextOftpCommand();
    // This should receive an RTR at this point
    if (!isCommand(command, "P")) {
      logger.error("Error in OFTP2 speaker state.  Expected RTR command but received: "
          + new String(command.getCommandStream().array()));
      this.errorRelease(EndSessionReason.PROTOCOL_VIOLATION, "Invalid command received.  Expected SSID", command);
    }
    oftpMessage.setSent(true);
  }

  /**
   * Build EERP (EndToEndResponse)
   *
   * @return a newly built EERP
   * @throws IOException if digesting the content fails
   */
  private EERP buildEERP() throws IOException {
    EERP eerp = new EERP(version);
    eerp.setVirtualFileDatasetName(oftpMessage.getFileName());
    eerp.setVirtualFileDateStamp(oftpMessage.getDateField());
    eerp.setVirtualFileTimeStamp(oftpMessage.getTimeField());
    eerp.setDestination(oftpMessage.getReceiverId());
    eerp.setOriginator(oftpMessage.getSenderId());
    // Hash and signature are filled only for version 5 and above. The signature bytes are the
    // whole message data written into memory.
    if (version >= 5) {
      eerp.setVirtualFileHash(oftpMessage.getMic());
      ByteArrayOutputStream signature = new ByteArrayOutputStream();
      oftpMessage.getData().writeTo(signature);
      eerp.setSignature(signature.toByteArray());
    }
    return eerp;
  }

  /**
   * Build NERP (NegativeResponse).
   *
   * @return a newly built NERP
   * @throws IOException if digesting the content fails
   */
  private NERP buildNERP() throws IOException, OftpCommandException {
    NERP nerp = new NERP(version);
    nerp.setVirtualFileDatasetName(oftpMessage.getFileName());
    nerp.setVirtualFileDateStamp(oftpMessage.getDateField());
    nerp.setVirtualFileTimeStamp(oftpMessage.getTimeField());
    nerp.setDestination(oftpMessage.getReceiverId());
    nerp.setOriginator(oftpMessage.getSenderId());
    // Creator is set from the sender id, the same value used for the originator.
    nerp.setCreator(oftpMessage.getSenderId());
    // These fields are only relevant to V >= 5
    if (version >= 5) {
      nerp.setVirtualFileHash(oftpMessage.getMic());
      ByteArrayOutputStream signature = new ByteArrayOutputStream();
      oftpMessage.getData().writeTo(signature);
      nerp.setSignature(signature.toByteArray());
      // The reason code is mapped from the message's stored error code through Oftp2ErrorCodes and
      // sent with the stored description.
      nerp.setReasonCode(Oftp2ErrorCodes.getReason(oftpMessage.getNegativeResponseErrorCode()));
      nerp.setReasoneText(oftpMessage.getNegativeResponseDescription());
    }
    return nerp;
  }

  /**
   * Builds an SFID command.
   *
   * @return the SFID
   * @throws OftpCommandException
   * @throws RecordFileException
   * @throws IOException
   */
  private SFID buildSFID() throws OftpCommandException, IOException, RecordFileException {
    if (logger.isDebugEnabled()) {
      logger.debug("recfmt=" + oftpMessage.getVRecfmt() + ". reclen=" + oftpMessage.getVReclen());
    }
    // create the virtual file
    vfile = OftpVirtualFile.newInstance(settings, oftpMessage, true);

    SFID sfid = new SFID(version);
    sfid.setVirtualFileDatasetName(oftpMessage.getFileName());
    sfid.setVirtualFileDateStamp(oftpMessage.getDateField());
    sfid.setVirtualFileTimeStamp(oftpMessage.getTimeField());
    sfid.setUserData(oftpMessage.getUserData());
    sfid.setDestination(oftpMessage.getReceiverId());
    sfid.setOriginator(oftpMessage.getSenderId());
    sfid.setMaximumRecordSize(oftpMessage.getVReclen());
    sfid.setFileFormat(oftpMessage.getVRecfmt());
    sfid.setTransmittedFileSize(oftpMessage.getPackagedFileSize());
    sfid.setOriginalFileSize(oftpMessage.getConsumedFileSize());
    // restart position as known by the virtual file
    sfid.setRestartPosition(vfile.getRestartPosition());
    sfid.setSecurityLevel(oftpMessage.getSecurityLevel());
    sfid.setCipherSuite(oftpMessage.getCipherSuite());
    sfid.setFileCompressionAlgorithm(oftpMessage.getCompressionAlgorithm());
    // Envelope format is 1 for a packaged message and 0 otherwise.
    sfid.setFileEnvelopeFormat(oftpMessage.isPackaged() ? 1 : 0);
    sfid.setSignedEerpRequest(oftpMessage.isSignedReceiptRequested());
    sfid.setVirtualFileDescription(oftpMessage.getFileDescription());

    return sfid;
  }

  protected void setNoMessageSwitchedDirection(boolean noMessageSwitchedDirection) {
    // Setting it false lets the next message-less speak call send CD again instead of ending the
    // session.
    this.noMessageSwitchedDirection = noMessageSwitchedDirection;
  }

  /**
   * Send the file over the line
   *
   * @param restartPos restart position in KB
   * @throws ExchangeBufferException
   * @throws IOException
   * @throws RecordFileException
   * @throws OftpProtocolException
   * @throws OftpCommandException
   */
  private void sendFile(long restartPos)
      throws ExchangeBufferException, IOException, RecordFileException, OftpProtocolException, OftpCommandException {
    OftpCommand command;
    DATA data;
    EFID efid;

      // restartPos is page number to restart at where page is 1024 bytes
    int creditCounter = settings.getCreditCounterSize();

    if (logger.isDebugEnabled()) {
      logger.debug("Restart position set to " + restartPos + "kb");
    }

    // open the file for reading
    vfile.open(restartPos);
    // while we have more exchange buffers to send, lets send them
    while (!vfile.isEndOfFile()) {
      // lets send a data request
      // make a data object, and set the data on it
      // it will update len automatically
      data = new DATA(this.version);
      byte[] exBuffer = vfile.getNextExchangeBuffer();
      // if there is no data and it is indeed the end of file
      // then simply get out of the loop
      // this is being done so we don't send an empty data command out
      // to the remote party.
      if (exBuffer.length <= 1 && vfile.isEndOfFile()) {
        break;
      }

      // Each DATA sent uses one credit. With a credit size of 3, the third DATA drops the counter
      // to 0; the next command must then be CDT, the counter returns to 3, and the virtual file
      // records a new restart position.
      data.setData(exBuffer);
      this.transmissionBuffer.sendOftpCommand(data);
      creditCounter--;
      if (creditCounter == 0) {
        // we have exhausted our credit buffer request
        command = this.transmissionBuffer.getNextOftpCommand();
        if (!isCommand(command, "C")) {
          logger.error("Error in OFTP speaker state.  Expected CDT command but received: "
              + new String(command.getCommandStream().array()));
          this.errorRelease(EndSessionReason.PROTOCOL_VIOLATION, "Invalid command received.  Expected CDT", command);
        }
        // reset the credit counter.
        creditCounter = settings.getCreditCounterSize();
        // update the restart pos
        vfile.setRestartPosition();
      }
    }
    // all data has been written, lets notify the other party.
    efid = new EFID(version);
    // EFID reports the record and byte totals the virtual file counted while reading.
    efid.setRecordCount(vfile.getTotalVRecs());
    efid.setUnitCount(vfile.getTotalVBytes()); // audittrail, vbyte, Unit count Virtual Input/Output

    this.transmissionBuffer.sendOftpCommand(efid);
    // Marked sent as soon as EFID is out, before EFPA or EFNA arrives. Closing with true and
    // clearing vfile keep speak's finally block from closing it again.
    oftpMessage.setSent(true);
    vfile.close(true);
    vfile = null;
  }

  public void switchToListenerMode() throws OftpProtocolException {
    // Listens only when the last speak pass sent CD to change direction; otherwise it does
    // nothing.
    if (this.isCdRequested) {
      if (logger.isDebugEnabled()) {
        logger.debug("Resuming speaker state - switching to listener mode");
      }
      listenerState.listen();
    }
  }
}
