package com.elronor.tradingengine.transport.pesit.user;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.tcptlsclient.TcpTLSIoClientImpl;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Server-side callback handler for one accepted PeSIT connection. It decides whether a session or
 * transfer is accepted and hands finished messages to the dispatcher.
 */
public class ListenerState implements PesitServerState.MonitorCallBacks {

  private static final Logger logger = Logger.getLogger(ListenerState.class.getName());
  private IoClient ioClient;
  PesitProtocolSettings settings;
  PesitServerState context;

  /**
   * Create a new Listener State instance to handle this connection
   *
   * @param ioClient Accepted connection
   * @param settings Protocol settings for the session
   */
  public ListenerState(IoClient ioClient, PesitProtocolSettings settings) {
    this.settings = settings;
    this.ioClient = ioClient;
  }

  /** Start a new transfer session on the accepted connection */
  public void startSession() {
    if (logger.isDebugEnabled()) {
      logger.debug("SERVING CONNECTION FROM " + ioClient.getRemoteDescription());
    }
    // The cap must be applied before PesitServerState is built, because that constructor receives
    // these settings. It only applies to TLS connections with CFT compatibility enabled, and only
    // lowers buffer sizes above 16384.
    if (isSslTlsSession()) {
      if (settings.isCftCompatibilityEnabled() && settings.getBufferSize() > 16384) {
        settings.setBufferSize(16384);
      }
    }
    context = new PesitServerState(ioClient, settings);
    context.startServer(this);
  }

  /**
   * Returns true to allow this session to continue, or false if it should be killed
   *
   * @return True to allow this session to continue
   */
  @Override
  public boolean sessionIndication() {
    boolean isOk = false;
    if (logger.isInfoEnabled()) {
      logger.info("SESSION INDICATION FROM CALLER " + context.getCallerID()
          + " TO SERVER "
          + context.getServerID()
          + (context.isNackSet() ? " <NACK SUPPORT>" : ""));
    }

    // The throttle check runs before any party or exchange point lookup, so a busy system refuses
    // the call without touching persistence.
    if (!checkSystemResources()) {
      return false;
    }

    if (settings.isIntegration()) {
      isOk = checkSessionIndicationFromIntegration();
    } else {
      isOk = checkSessionIndicationFromTrading();
    }

    if (!isOk) {
      return false;
    }
    /* The password challenge is not done via exchange of randoms.
     * The security check is done by checking caller's password.
     * Caller's password is saved during check in settings.remotePassword.
     * The ListenerState must therefore set the server password challenge to local password.
     */
    context.setServerPassword(settings.getLocalPassword());

    return isOk;
  }

  /**
   * Notification callback that the session was closed
   *
   * @param gracefully True if the session was gracefully closed
   */
  @Override
  public void sessionClosed(boolean gracefully) {
    if (logger.isInfoEnabled()) {
      logger.info("SESSION CLOSED " + (gracefully ? "GRACEFULLY" : "MISERABLY"));
    }
  }

  /**
   * Returns true to allow this transfer to continue, or false if it should be aborted
   *
   * @return True to allow this transfer to continue
   */
  @Override
  public boolean transferIndication() {
    PesitMessage pesitMessage = context.getPesitMessage();
    // The exchange point is resolved from settings, which the session check may have pointed at
    // the matched local server exchange point.
    ExchangePoint ep = 
        settings.getExchangePointId().find(PersistenceUtil.currentEntityManager());
    boolean isOk = false;

    if (logger.isInfoEnabled()) {
      logger.info("TRANSFER INDICATION - ID=" + pesitMessage.buildUniqueID());
    }

    if (settings.isIntegration()) {
      isOk = checkTransferIndicationFromIntegration();
    } else {
      isOk = checkTransferIndicationFromTrading();
    }

    if (!isOk) {
      return false;
    }

    // This check runs after the duplicate check, so a duplicate is refused with its own diagnostic
    // first.
    if (!pesitMessage.selectMetaDataTemplate(ep)) {
      logger.error("TRANSFER REFUSED -- MAT POLICY SET TO ALWAYS BUT PI12 IS NOT A KNOWN MAT");
      setProtocolDiagnostic(399, "UNKNOWN MAT IN PI12");
      return false;
    }

    // Record attributes are prepared before the inbound attribute and search maps are built from
    // the message.
    pesitMessage.prepareRecordAttributesForInbound();

    // Search for or create the inbound collaboration message
    Map<String, String> attributesMap = pesitMessage.buildPesitInboundAttributesMap();
    Map<String, String> searchMap = pesitMessage.buildPesitInboundSearchMap();
    TransportMessageManager.searchOrCreateCollaborationMessage(
        pesitMessage,
        1,
        "Inbound",
        ep,
        attributesMap,
        searchMap);

    return true;
  }

  /**
   * Handle notification that the transfer has completed
   *
   * @param success True if the transfer completed successfully
   */
  @Override
  public void transferEnded(boolean success) {
    if (success) {
      if (logger.isInfoEnabled()) {
        logger.info("TRANSFER COMPLETE - ID=" + context.getPesitMessage().buildUniqueID());
      }
      dispatchMessage(context.getPesitMessage());
    } else {
      String extendedError = context.getExtendedErrorText();
      String errText = "TRANSFER ERROR - ID=" + context.getPesitMessage().buildUniqueID()
          + "- REASON=" + extendedError;

      // Diagnostic 216 is logged at warn level. Every other failure is logged at info level.
      if (context.getDiagCode() == 216) {
        logger.warn(errText);
      } else {
        logger.info(errText);
      }

      // A cancelled transfer rejects the collaboration message. Any other failure only interrupts
      // it.
      if (context.isTransferCanceled()) {
        TransportMessageManager.rejectCollaborationMessage(context.getPesitMessage(), extendedError);
      } else {
        TransportMessageManager.interruptCollaborationMessage(context.getPesitMessage(), extendedError);
      }
    }
  }

  /**
   * Handle notification that the acknowledgment was received
   *
   * @return True to continue the session, false to cause the session to be terminated
   */
  @Override
  public boolean ackIndication() {
    PesitMessage pesitMessage = context.getPesitMessage();
    if (logger.isInfoEnabled()) {
      logger.info("ACK INDICATION - ID=" + context.getPesitMessage().buildUniqueID());
    }
    // The integration flag is set again here because this callback can dispatch without
    // transferIndication having run in the same flow.
    if (settings.isIntegration()) {
      pesitMessage.setIntegration(true);
    }

    dispatchMessage(context.getPesitMessage());

    return true;
  }

  /**
   * Dispatch a received message through the session's exchange point.
   * @param receivedMessage the message to dispatch
   */
  private void dispatchMessage(PesitMessage receivedMessage) {
    ExchangePoint ep = 
        settings.getExchangePointId().find(PersistenceUtil.currentEntityManager());
    // Dispatch failures are logged and swallowed, so the session callbacks still report success.
    try {
      MessageDispatcher.getInstance().dispatch(ep, receivedMessage);
    } catch (MessageDispatchException e) {
      logger.error("Pesit message dispatch exception", e);
    }
  }

  /** Sets security context for session indication when integration is set */
  private boolean checkSessionIndicationFromIntegration() {
    // Validate caller's password
    if (!PesitChecks.validatePassword(settings.getPassword(), context.getCallerPassword())) {
      // Identifiers and the caller password are copied into settings only after the password
      // passes. A blank configured password accepts any caller.
      logger.error("Invalid caller password");
      setProtocolDiagnostic(304, "requester identifier not authorized");
      return false;
    }

    settings.setRemoteIdentifier(context.getCallerID());
    settings.setLocalIdentifier(context.getServerID());
    settings.setRemotePassword(context.getCallerPassword());

    return true;
  }

  /** Sets up message when integration is set */
  private boolean checkTransferIndicationFromIntegration() {
    PesitMessage pesitMessage = context.getPesitMessage();
    pesitMessage.setIntegration(true);
    return true;
  }

  /** Establishes the security context for session indication when integration is not set */
  private boolean checkSessionIndicationFromTrading() {
    // Check whether a remote party can be found from caller ID
    RemoteParty remoteParty = PesitChecks.getRemotePartyByRoutingId(context.getCallerID());
    LocalParty localParty;
    if (remoteParty == null) {
      logger.error("Remote party not found for " + context.getCallerID());
      setProtocolDiagnostic(304, "requester identifier not authorized");
      return false;
    }

    // Check local party can be found from server ID
    localParty = PesitChecks.getLocalPartyByRemotePartyAndLocalIdentifier(remoteParty, context.getServerID());
    if (localParty == null) {
      logger.error("Local party not found for " + context.getServerID());
      setProtocolDiagnostic(301, "unknown requested identifier");
      return false;
    }

    // Check for remote exchange point
    PesitExchangePoint remoteEp = null;
    // check for local exchange point
    PesitServerExchangePoint localEp = null;

    ServerExchangePoint ep = 
        PersistenceUtil.currentEntityManager()
      .find(ServerExchangePoint.class, settings.getExchangePointId().getObjectId());

    // Treated as TLS when the server forwards with security termination, or when the connection
    // itself is TLS. Only exchange points whose ssl flag matches this value are considered below.
    boolean isSslTls = (ep.getServerSettings().isForwardingEnabled()
        && ep.getServerSettings().isSecurityTerminationEnabled())
      || isSslTlsSession();

    // The first remote client exchange point that also has a matching associated local server
    // exchange point wins. The labelled break leaves both loops.
    traverseRemoteParty:
    for (BusinessProtocol rbp : remoteParty.getBusinessProtocols()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Next remote BP : name=" + rbp.getName() + " type="+ rbp.getType()
            +" integration=" + rbp.isIntegration());
      }

      if (!PesitChecks.hasValidClientExchangePoint(rbp)) {
        continue;
      }

      PesitExchangePoint rep = (PesitExchangePoint) rbp.getExchangePoint();
      if (logger.isDebugEnabled()) {
        logger.debug("Next remote client EP : name=" + rep.getFriendlyName() 
            + " integration=" + rep.isIntegration() + " ssl=" +rep.isSsl());
      }
      
      if (rep.isIntegration() ||  (rep.isSsl() != isSslTls)) {
        continue;
      }

      if (!PesitChecks.isClientExchangePointCandidate(context.getServerID(),
          context.getCallerID(),
          rep)) {
        continue;
      }

      // A password stored on the remote exchange point replaces the server-side credential check.
      // validateCallerAgainstServerExchangePoint skips that check when the override is set.
      if (rep.shouldOverridePasswordSettings() && PesitChecks.isPasswordPresent(rep.getRemoteIdentification())) {
        String validPassword = PesitChecks.getPassword(rep.getRemoteIdentification());
        if (!PesitChecks.validatePassword(validPassword, context.getCallerPassword())) {
          continue;
        }
      }

      // remoteEp is set before any local match is found. It can therefore end up non-null while
      // localEp stays null, which leads to diagnostic 301 below.
      remoteEp = rep;

      for (ServerExchangePoint assEp : ep.getServerSettings().getAssociatedExchangePoints()) {
        if (assEp != null && assEp instanceof PesitServerExchangePoint) {
          PesitServerExchangePoint lep = (PesitServerExchangePoint) assEp;
          if (!lep.isEnabled()|| !lep.isComplete()) {
            continue;
          }

          if (logger.isDebugEnabled()) {
            logger.debug("Next local server EP : name=" + lep.getFriendlyName() 
                + " integration=" + lep.isIntegration() + " ssl=" + lep.isSsl());
          }
          
          if (lep.isIntegration() || (lep.isSsl() != isSslTls)) {
            continue;
          }

          if (validateCallerAgainstServerExchangePoint(lep, remoteEp)) {
            localEp = lep;
            break traverseRemoteParty;
          }
        }
      }
    }

    // No usable remote client exchange point is reported as 304. No usable local server exchange
    // point is reported as 301.
    if (remoteEp == null) {
      logger.error("Remote exchange point not found");
      setProtocolDiagnostic(304, "requester identifier not authorized");
      return false;
    }

    if (localEp == null) {
      logger.error("Local exchange point not found");
      setProtocolDiagnostic(301, "unknown requested identifier");
      return false;
    }

    // Override community password Settings for Local Password
    if (remoteEp.shouldOverrideCommunitySettings()) {
      if (PesitChecks.isPasswordPresent(remoteEp.getLocalIdentification())) {
        settings.setLocalPassword(PesitChecks.getPassword(remoteEp.getLocalIdentification()));
      }
    } else if (PesitChecks.isPasswordPresent(localEp.getLocalIdentification())) {
      settings.setLocalPassword(PesitChecks.getPassword(localEp.getLocalIdentification()));
    }
    settings.setRemoteIdentifier(context.getCallerID());
    settings.setLocalIdentifier(context.getServerID());
    settings.setRemotePassword(context.getCallerPassword());
    // Later callbacks resolve the exchange point from this id, so transfers and dispatch use the
    // matched local server exchange point.
    settings.setExchangePointId(localEp.getIdentity());
    return true;
  }

  /** Validate remote caller against exchange points to verify if its in the candidate list */
  private boolean validateCallerAgainstServerExchangePoint(PesitServerExchangePoint lep,
                                                           PesitExchangePoint remoteEp) {

    // With community override, the local identifier restriction was already applied to the client
    // exchange point in isClientExchangePointCandidate.
    if (!remoteEp.shouldOverrideCommunitySettings()) {
      if (!PesitChecks.isServerExchangePointCandidate(context.getServerID(), lep)) {
        return false;
      }
    }

    // check for password
    if (!remoteEp.shouldOverridePasswordSettings()) {
      UsernamePasswordCredentials upc = PesitChecks.getSecurityUsernamePasswordCredentials(lep);
      // A server exchange point without a password in its credentials accepts any caller password.
      if (PesitChecks.isPasswordPresent(upc)) {
        if (!PesitChecks.validatePassword(upc.getPassword(), context.getCallerPassword())) {
          return false;
        }
      }
    }

    return true;
  }

  private boolean checkTransferIndicationFromTrading() {

    PesitMessage pesitMessage = context.getPesitMessage();

    // A duplicate check that fails with an exception reports no duplicate, so the transfer is
    // accepted.
    if (PesitChecks.doDuplicateCheck(pesitMessage)) {
      logger.error("TRANSFER REFUSED -- DUPLICATE ");
      setProtocolDiagnostic(204, "duplicate transfer");
      return false;
    }
    return true;
  }

  private void setProtocolDiagnostic(int code, String text) {
    context.setDiagnostic(code, text);
  }

  private boolean checkSystemResources() {
    if (SystemThrottle.getInstance().isSystemMaxed()) {
      setProtocolDiagnostic(322,"System resources exhausted, call later");
      return false;
    }
    return true;
  }
  private boolean isSslTlsSession() {
    return (ioClient instanceof TcpTLSIoClientImpl);
  }
}
