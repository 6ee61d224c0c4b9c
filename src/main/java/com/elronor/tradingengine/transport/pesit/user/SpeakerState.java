/*
 * Drives the calling side of a PeSIT session: it checks that the session's exchange points fit the
 * message, opens a session through PesitCallerState, runs one or more transfers, and hands any
 * received data back to the originating message or to the dispatcher. setPesitMessage must be
 * called before startSession or resumeSession, because the exchange-point checks, the identifier
 * defaults and the transfer loop all read the message field. startSession builds a new context and
 * PesitConnection, while resumeSession reuses those held by a cached PesitConnection. After a
 * successful transfer, performTransfer either keeps the session open and places the connection in
 * ConnectionCache when more messages are queued for the partner, or closes it. The class also
 * serves as PesitCallerState's MonitorCallBacks, checking the peer's password when the session is
 * confirmed.
 */
package com.elronor.tradingengine.transport.pesit.user;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.tcptlsclient.TcpTLSIoClientImpl;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSPollingExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportMessageManager;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.tradingengine.transport.system.messagedispatcher.ResponseDispatcher;
import com.elronor.tradingengine.transport.system.production.ProducerCoordinator;
import com.elronor.tradingengine.transport.system.production.ProductionQueueFilter;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class SpeakerState
    implements    PesitCallerState.MonitorCallBacks
{
    private final IoClient ioClient;
    private final PesitProtocolSettings settings;
    private final ExchangePoint exchangePoint;
    /**
     * Outbound request for this session; it supplies the sender and receiver IDs, the transfer ID
     * and the per-polling-interval transfer limit.
     */
    private PesitMessage message;
    /**
     * Null until startSession or resumeSession runs, so getResponseMessage, performTransfer and
     * closeSession depend on one of those being called first.
     */
    private PesitCallerState context;
    private PesitConnection connection;
    /**
     * Sets the connection's capacity in startSession (100 transfers when true, 1 otherwise);
     * resumeSession forces it to true.
     */
    private boolean multipleTransferSupport;
    private static final Logger logger = Logger.getLogger(SpeakerState.class.getName());

    public SpeakerState(IoClient ioClient, PesitProtocolSettings settings, ExchangePoint exchangePoint)
    {
        this.ioClient = ioClient;
        this.settings = settings;
        this.exchangePoint = exchangePoint;
    }

    public IoClient getIoClient()
    {
        return ioClient;
    }

    public void setPesitMessage(PesitMessage pesitMessage)
    {
        message = pesitMessage;
    }

    /**
     * Delegates to the caller context, which holds whatever the last transfer received.
     */
    public PesitMessage getResponseMessage()
    {
        return context.getResponseMessage();
    }

    // ---------------------- MonitorCallBacks
    public boolean sessionConfirmation(String remotePassword, boolean nackSupport)
    {
        // Compares the configured remote password with the one the peer sent; nackSupport plays no
        // part in the result.
        return PesitChecks.validatePassword(settings.getRemotePassword(), remotePassword);
    }

    public void startSession(Message initiatorMessage) throws PesitTransportException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("startSession");
        }

        // Over TLS with CFT compatibility the buffer is capped, so a configured 32768 becomes
        // 16384 while 8192 is kept; this changes the shared settings object, not a copy.
        if (isSslTlsSession() && settings.isCftCompatibilityEnabled() && settings.getBufferSize() > 16384)
        {
            settings.setBufferSize(16384);
        }

        // Multiple Transfer Support is only enabled when both local and remote identifiers are configured
        if(     !StringUtil.isNullEmptyOrBlank(settings.getLocalIdentifier())
                && !StringUtil.isNullEmptyOrBlank(settings.getRemoteIdentifier())
                ){
            multipleTransferSupport = true;
        }

        // Find the Exchange Point
        PesitExchangePoint pesitExchangePoint = 
                    PersistenceUtil.currentEntityManager().find(PesitExchangePoint.class, settings.getExchangePointId().getObjectId());

        if (pesitExchangePoint == null)
        {
            // Contigency -- This should never happen
            throw new IllegalArgumentException("Can't retrieve the Exchange Point from settings");
        }

        // REM: Polling strip off
        if(!checkRemoteExchangePoint(
                !isPollingOnTrading(pesitExchangePoint) ?
                pesitExchangePoint :  ( (PesitPollingExchangePoint) pesitExchangePoint).getRemotePesitExchangePoint()
        ))
        {
            logger.error("No Remote Exchange Point found for this session!");
            throw new PesitFatalTransportException(getExtendedErrorText("No compatible Server Exchange Point found"));
        }

        // LOC: Special case for polling
        // If polling is on Trading Engine we have nothing to do
        if(     !isPollingOnTrading(pesitExchangePoint)
                && !message.isReceiptFromPolling()
                && !checkLocalExchangePoint(pesitExchangePoint)
        )
        {
            logger.error("No Server Exchange Point found for this session!");
            throw new PesitFatalTransportException(getExtendedErrorText("No compatible Server Exchange Point found"));
        }

        // Identifiers default from the message only when null, and only after the checks above,
        // which apply the same fallback themselves.
        if (settings.getLocalIdentifier() == null)
            settings.setLocalIdentifier(message.getSenderID());
        if (settings.getRemoteIdentifier() == null)
            settings.setRemoteIdentifier(message.getReceiverID());

        context = new PesitCallerState(this, ioClient, settings, message);
        context.setExchangePoint(pesitExchangePoint);

        // The capacity given here is what isTransferQueued compares against before letting the
        // connection be reused.
        connection = new PesitConnection(context, multipleTransferSupport ? 100 : 1);

        String errorMsg = "PESIT session opening failed";
        boolean isOk = false;
        try
        {
            // Exceptions from openSession and a false result are both raised as
            // PesitTransportException; the false case prefers the context's extended error text.
            isOk = context.openSession();
        }
        catch (Exception x)
        {
            logger.error(errorMsg, x);
            throw new PesitTransportException(errorMsg, x);
        }

        if (isOk)
        {
            String transportID = "SESSION " + sessionName() + " OPEN.";
            logger.info(transportID);
        }

        if (!isOk)
        {
            logger.error(getExtendedErrorText(errorMsg));
            throw new PesitTransportException(getExtendedErrorText(errorMsg));
        }

        // Any session that opens successfully is handed to performTransfer, which decides whether
        // it is closed or cached.
        performTransfer(initiatorMessage);
        return;
    }

    public void resumeSession(PesitConnection pesitConnection, Message initiatorMessage) throws PesitTransportException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("resumeSession");
        }

        connection = pesitConnection;
        context = connection.getCallerContext();
        // Connections enter the cache only through isTransferQueued, which refuses once the
        // transfer count reaches the maximum, so a resumed connection is treated as a
        // multi-transfer one.
        multipleTransferSupport = true;

        performTransfer(initiatorMessage);

        return;
    }

    private void performTransfer(Message initiatorMessage) throws PesitTransportException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("performTransfer");
        }

        boolean isOk = false;
        String errorMsg = "PESIT transfer processing failed";
        try {
            // Counts successful transfers; the loop repeats only while each transfer succeeds and
            // the count is below the per-interval limit, so with a limit of 3 a failure on the
            // second attempt stops at a count of 1, and a limit of 0 or 1 still runs once.
            int transferCount = 0;
            do
            {
                if (initiatorMessage!=null){
                    // A transfer ID stored on the initiating message by an earlier run is restored
                    // before each attempt; a non-numeric value makes parseInt throw, which the
                    // catch below turns into a closed session and a PesitTransportException.
                    String pesitTransferID = initiatorMessage.getMetadata("pesit.transferId.out");
                    if(pesitTransferID != null)
                    {
                        message.setTransferID(Integer.parseInt(pesitTransferID));
                    }
                }

                isOk = context.performTransfer(settings, message);

                // Received data is handled only after a successful transfer: with an initiating
                // message it becomes a linked response and the original is marked sent; without
                // one it goes to the dispatcher as a new inbound message.
                if (isOk && getResponseMessage()!=null && getResponseMessage().getData() != null)
                {
                    if (initiatorMessage != null)
                    {
                        Message responseMessage = buildResponseMessage(getResponseMessage(), initiatorMessage);
                        if (responseMessage != null)
                        {
                            // update Message from CollaborationQueue
                            ResponseDispatcher messageDispatcher = new ResponseDispatcher();
                            messageDispatcher.notifySent(initiatorMessage, responseMessage);

                            if (message.getTransferID() != 0)
                            {
                                initiatorMessage.setMetadata("pesit.transferId.out", Integer.toString(message.getTransferID()));
                            }
                        }
                    } else
                    {
                        dispatchMessage(getResponseMessage());
                    }
                }

                // The current transfer ID is written back after every attempt, failed or not, so
                // the next loop pass and later sessions continue from it.
                if (initiatorMessage != null && message.getTransferID() != 0)
                {
                    initiatorMessage.setMetadata("pesit.transferId.out",
                            Integer.toString(message.getTransferID()));
                }
                if (isOk)
                {
                    transferCount++;
                }
            } while (isOk && transferCount < message.getMaxXfersPerPollingInterval());
            // For FETCH requests the result is summarised on the initiating message; diagnostic
            // code 205 with zero transfers replaces the count with the "no files found" text.
            if (initiatorMessage != null
                    && "FETCH".equalsIgnoreCase(message.getActionType()))
            {
                initiatorMessage.setMetadata("pesit.selectResult",
                        transferCount + " file(s) matched the select criteria");
                if (context.getDiagCode() == 205 && transferCount == 0)
                {
                    initiatorMessage.setMetadata("pesit.selectResult",
                            "No files found according to the search criteria.");
                }
                initiatorMessage.setMetadata("pesit.selectType",
                        (message.getMaxXfersPerPollingInterval() > 1) ? "Multiple select"
                                : "Single select");
                initiatorMessage.setMetadata("pesit.actionType", "FETCH");
            }
        }
        catch (Exception x)
        {
            logger.error(errorMsg, x);
            // Any exception in the loop closes the session before rethrowing, so a failed
            // connection is never placed in the cache.
            closeSession();
            throw new PesitTransportException(errorMsg, x);
        }

        if (isOk)
        {
            logger.info("TRANSFER " + transferName() + " COMPLETE.");
            connection.incrementTransferCount();

            // Returning here leaves the session open, and isTransferQueued has already put the
            // connection in ConnectionCache for the next queued message.
            if (context.isSessionReady() && isTransferQueued())
            {
                return;
            }
        }
        else
        {
            // REM: anyway even in case of nothing to send we close the session
            if (context.getDiagCode() != 205)
            {
                logger.info("TRANSFER " + transferName() + " TERMINATED WITH ERROR CONDITION.");
            }
        }

        //REM: close session in all case of transfer result
        closeSession();

        if (!isOk)
        {
            // Code 205 ends the call normally, with the session already closed and no exception.
            if ( 205 == context.getDiagCode())
            {
                logger.info("No messages found on the server based on the given search criteria.");
                return;
            }

            // A cancelled transfer rejects the collaboration message and raises a fatal exception;
            // any other failure interrupts it and raises a plain PesitTransportException.
            if (context.isTransferCanceled())
            {
                TransportMessageManager.rejectCollaborationMessage(context.getResponseMessage(), context.getExtendedErrorText());
                throw new PesitFatalTransportException(getExtendedErrorText(errorMsg));
            }
            else
            {
                TransportMessageManager.interruptCollaborationMessage(context.getResponseMessage(), context.getExtendedErrorText());
                throw new PesitTransportException(getExtendedErrorText(errorMsg));
            }
        }
    }

    private void dispatchMessage(PesitMessage pesitMessage) throws MessageDispatchException
    {
        ExchangePoint ep = getExchangePointToDispatchOn();
        // REM: special case if polling on integration we dispatch on integration using FETCH
        if(     ep instanceof PesitExchangePoint
             && isPollingOnIntegration((PesitExchangePoint) ep)
            )
        {
            // Polling on an integration point dispatches the received data as an integration
            // FETCH.
            pesitMessage.setIntegration(true);
            pesitMessage.setActionType("FETCH");
        }
        // we are for sure in a response FETCH case
        pesitMessage.setResponseFromFetch(true);
        // now we can dispatch
        MessageDispatcher.getInstance().dispatch(ep, pesitMessage);
    }

    /**
     * Prefers the exchange point given to the constructor; otherwise it returns the first public
     * business protocol of the matching local party that has a valid server exchange point, or
     * null when none qualifies.
     */
    private ExchangePoint getExchangePointToDispatchOn()
    {
        if(this.exchangePoint!=null)
        {
            return this.exchangePoint;
        }
        ExchangePoint ep = settings.getExchangePointId().find(PersistenceUtil.currentEntityManager());

        LocalParty localParty =
            PesitChecks.getLocalPartyByRemotePartyAndLocalIdentifier(
                    ep.getOwningParty(),
                    settings.getLocalIdentifier());

        Collection<BusinessProtocol> col = localParty.getPublicBusinessProtocols();
        for(BusinessProtocol lbp : col)
        {
          if(!PesitChecks.hasValidServerExchangePoint(lbp))
          {
              continue;
          }
          return lbp.getExchangePoint();
        }
        return null;
    }

    private Message buildResponseMessage(PesitMessage responseMessage, Message orig)
    {

        // Null when no collaboration message corresponds to the response; performTransfer then
        // skips the sent notification.
        Message response = TransportMessageManager.retreiveCollaborationMessage(responseMessage);
        if (response == null)
            return null; // probably empty

        response.setContent(responseMessage.getData());

        response.setRefToMessage(orig);

        // All PeSIT inbound metadata is copied first, so the type, direction and actionType set
        // afterwards override any keys of the same name in that map.
        Map<String, String> m = responseMessage.buildPesitCompleteInboundMetadataMap();
        Iterator<Map.Entry<String,String>> i = m.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry<String,String> entry = i.next();
            response.setMetadata(entry.getKey(), entry.getValue());
        }
        response.setType(1);
        response.setDirection("Inbound");
        response.setMetadata("pesit.actionType", "FETCH");

        // REM: For B2bi we need to do some work to send back the response to origine
        if (isB2Bi())
        {
            // When messaging profiles are enabled, a non-blank CommunityMessageDelivery value on
            // the original is carried over so the response can be routed back.
            if(!StringUtil.isNullEmptyOrBlank(orig.getMetadata("CommunityMessageDelivery")))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Using community message delivery metadata");
                }
                response.setMetadata("CommunityMessageDelivery",
                        orig.getMetadata("CommunityMessageDelivery"));
            }
        }
        return response;
    }

    private void closeSession()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("closeSession");
        }

        // Only a session the context reports as ready is closed and logged; otherwise the call
        // does nothing.
        if (context.isSessionReady())
        {
            context.closeSession();
            logger.info("SESSION " + sessionName() + " CLOSED.");
        }
        return;
    }

    private boolean isTransferQueued()
    {
        // Once the connection has reached its capacity (1 transfer without multiple-transfer
        // support), it is never offered for reuse.
        if (connection.getCurrentTransferCount() >= connection.getMaxTransferCount())
        {
            return false;
        }

        // The queue lookup is limited to this remote partner, this connection, the local cluster
        // node and the session's PeSIT exchange points.
        ProductionQueueFilter filter = new ProductionQueueFilter(settings.getRemotePartnerOID(), connection.getId(),
                ClusterInfo.getInstance().getLocalNodeId().getName(), false, PesitChecks.getPesitExchangePointOIDS(settings));
        long cnt = ProducerCoordinator.getInstance().isMessageQueued(filter);
        if (cnt > 0)
        {

            // The connection ID is recorded in settings and the connection is cached so a later
            // resumeSession can pick it up; when nothing is queued the ID is cleared to null.
            settings.setConnectionId(connection.getId());
            ConnectionCache.getInstance().add(connection);
            if (logger.isDebugEnabled())
            {
                logger.debug("Message queued for this partner => context added to connection cache");
            }
            return true;
        }
        else
        {
            settings.setConnectionId(null);
            if (logger.isDebugEnabled())
            {
                logger.debug("No message queued for this guy");
            }
            return false;
        }
    }

    /**
     * Integration points always pass; otherwise the exchange point must be a client candidate for
     * the message's sender and receiver.
     */
    private boolean checkRemoteExchangePoint(PesitExchangePoint remoteEP)
    {
        //REM: In case of integration the remote peer has no choice :-)
        return remoteEP.isIntegration()
           || PesitChecks.isClientExchangePointCandidate(
                   message.getSenderID(),
                   message.getReceiverID(),
                   remoteEP);
    }

    /**
     * Resolves the local party from the exchange point's owning party, then searches that party's
     * public business protocols for the first valid, non-integration server exchange point whose
     * SSL flag matches and whose identifier fits; on a match it may also fill in missing passwords
     * in settings.
     */
    private boolean checkLocalExchangePoint(PesitExchangePoint remoteEP)
    {
        //REM: In case of integration the remote peer has no choice :-)
        if (settings.isIntegration())
        {
            return true;
        }

        // For finding the local party, a missing local identifier falls back to the message's
        // sender ID.
        String matchedLocalID = settings.getLocalIdentifier();
        if (null == matchedLocalID)
        {
            matchedLocalID = message.getSenderID();
        }

        // Search for LocalParty pour trouver les server EP
        LocalParty localParty =
            PesitChecks.getLocalPartyByRemotePartyAndLocalIdentifier(
                    remoteEP.getOwningParty(),
                    matchedLocalID);

        if(     localParty == null )
        {
            throw new IllegalArgumentException("Can't retrieve local Party");
        }

        // Recomputed for the match: when local settings are overridden a null identifier stays
        // null, but the condition below accepts any point in that case anyway.
        matchedLocalID = settings.getLocalIdentifier();
        if (!settings.areLocalSettingsOverridden())
            if (null == matchedLocalID)
                matchedLocalID = message.getSenderID();

        // Look for a compatible Local Server EP attached
        PesitServerExchangePoint pesitLocalExchangePoint = null;
        Collection<BusinessProtocol> col = localParty.getPublicBusinessProtocols();
        for(BusinessProtocol lbp : col)
        {

            if(!PesitChecks.hasValidServerExchangePoint(lbp))
            {
                continue;
            }

            PesitServerExchangePoint lep = (PesitServerExchangePoint) lbp.getExchangePoint();
            if (logger.isDebugEnabled())
            {
                logger.debug("Next local server EP : name=" + lep.getFriendlyName() + " integration="
                        + lep.isIntegration() + " ssl=" + lep.isSsl());
            }

            if(lep.isIntegration())
            {
                // skip integration exchange points
                continue;
            }

            // EP is ssl and we cannot move to non secure
            if (remoteEP.isSsl()!=lep.isSsl())
                continue;

            if (matchedLocalID == null ||
                    settings.areLocalSettingsOverridden() ||
                    PesitChecks.isServerExchangePointCandidate(matchedLocalID, lep))
            {
                // The remote password comes from the first matching point's credentials only when
                // none is set and it is not overridden; the local password follows the same rule
                // and needs a password in the local identification.
                if ( (settings.getRemotePassword() == null && !settings.isRemotePasswordOverridden()) )
                {
                    // Only if not already set before
                    UsernamePasswordCredentials upc = PesitChecks.getSecurityUsernamePasswordCredentials(lep);
                    if (upc != null)
                    {
                        settings.setRemotePassword(upc.getPassword());
                    }
                }

                if ((settings.getLocalPassword() == null && !settings.areLocalSettingsOverridden()) && PesitChecks.isPasswordPresent(lep.getLocalIdentification()))
                {
                    settings.setLocalPassword(PesitChecks.getPassword(lep.getLocalIdentification()));
                }

                // keep it
                pesitLocalExchangePoint = lep;
                // The first match wins, so the order of getPublicBusinessProtocols decides which
                // point supplies the passwords.
                break;
            }
        }
        return (pesitLocalExchangePoint != null);
    }

    private boolean isPollingOnTrading(PesitExchangePoint ep)
    {
        // Polling is classified by transport type, plain or TLS, and split by whether the point is
        // an integration point.
        return !ep.isIntegration() && isPollingExchangePoint(ep);
    }

    private boolean isPollingOnIntegration(PesitExchangePoint ep)
    {
        return ep.isIntegration() && isPollingExchangePoint(ep);
    }

    private boolean isPollingExchangePoint(PesitExchangePoint ep)
    {
        return     ep.getTransportType().equals(PesitPollingExchangePoint.TRANSPORT_TYPE)
                || ep.getTransportType().equals(PesitTLSPollingExchangePoint.TRANSPORT_TYPE);
    }

    private String transferName()
    {
        return message.buildUniqueID();
    }

    private String sessionName()
    {
        // Combines connection ID, sender and receiver, so connection 7 from A to B is logged as
        // "7-A-B".
        return connection.getId() + "-" + getCallerID() + "-" + getServerID();
    }

    private String getCallerID()
    {
        return message.getSenderID();
    }

    private String getServerID()
    {
        return message.getReceiverID();
    }

    private String getExtendedErrorText(String defaultText)
    {
        // Falls back to the given text when no context exists yet, such as failures before
        // startSession builds one, or when the context has no extended text.
        return ((context != null) && (context.getExtendedErrorText() != null))
                ? context.getExtendedErrorText() : defaultText;
    }

    private boolean isSslTlsSession()
    {
        // TLS is detected from the IoClient implementation class, which drives the buffer cap in
        // startSession.
        return ioClient instanceof TcpTLSIoClientImpl;
    }

    private boolean isB2Bi()
    {
        // B2Bi handling in buildResponseMessage is enabled whenever messaging profiles are
        // enabled.
        return MessagingProfilesApi.areMessagingProfilesEnabled();
    }
}
