package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.AS2;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.ConsumedMessageState;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.tradingengine.util.ResponseTimeoutComputer;
import com.elronor.util.ByteFormat;
import com.elronor.util.MillisFormat;
import com.elronor.util.UnitOfTime;
import com.elronor.util.Url;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Collaboration builder for AS2.
 */
public class AS2Builder
    extends EdiintBuilder
{
    /** A value to be used as an exchange point identifier to indicate that a default exchange point
        for asynchronous AS2 MDN reply is desired. */
    public static final String DEFAULT_EXCHANGE_POINT_VALUE = "As2AsynchMdnDefault";
    /** A value to be used as an exchange point identifier to indicate that a specific requested URL
        for asynchronous AS2 MDN reply is desired. */
    public static final String REQUESTED_EXCHANGE_POINT_VALUE = "As2AsynchMdnRequested";
    
    /** Log4j Logger. */
    private static final Logger logger = Logger.getLogger(AS2Builder.class);

    /**
     * Constructs an AS2Builder.
     */
    public AS2Builder()
    {
        super();
    }

    /**
     * Returns the business protocol type.
     * 
     * @return the type of this business protocol
     */
    protected String getType()
    {
        return "AS2";
    }

    /**
     * Returns true if the specified exchange point is valid with
     * AS2Builder.
     * @param exchangePoint The specified exchange point.
     * @return True if exchange point is valid with AS2Builder.
     */
    public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
        return new AS2().isValidExchangePoint(exchangePoint);
    }

    /**
     * Returns whether the BusinessProtocol is the correct type.
     * @param bizProtocol The BusinessProtocol being checked.
     * @return True if AS2 is the Business Protocol.
     */
    protected boolean isType(BusinessProtocol bizProtocol)
    {
        return ((bizProtocol != null) && ("AS2".equals(bizProtocol.getType())));
    }

    /**
     * Complete building of MDN level binary collaboration for AS2.
     */
    protected void completeBCForMDN()
        throws CollaborationBuilderException
    {
        super.completeBCForMDN();
        BusinessProtocol as2 = getWorkingBinaryCollaboration().getBusinessProtocol();

        // Mirror the enabled state of the receiver's business protocol.
        BusinessProtocol receiversBusinessProtocol = getReceiverBusinessProtocol();
        if (receiversBusinessProtocol != null) {
            as2.setEnabled(receiversBusinessProtocol.isEnabled());
        }
        // The builder captures the receiver party when it is constructed. Its result replaces
        // whatever exchange point the working protocol held.
        as2.setExchangePoint(new MdnExchangePointBuilder().build());
        
        // Process the firewall building blocks of the binary collaboration.
        getBinaryCollaborationBuilder().processFirewallBldgBlks();   
    }

    /**
     * Complete building of message level binary collaboration for AS2
     * @throws CollaborationBuilderException when unable to complete building the binary collaboration.
     */
    protected void completeBCForMessage() throws CollaborationBuilderException
    {
        super.completeBCForMessage();
        BusinessProtocol senderAS2 = getSenderBusinessProtocol();
        getReceiverBusinessProtocol();
        AS2 as2 = (AS2) getWorkingBinaryCollaboration().getBusinessProtocol();

        // Default the disposition notification URL to the URL of the sender's exchange point.
        if (StringUtils.isBlank(as2.getDispositionNotificationUrl())) {
            // The sender's enabled exchange point must be present here. A non-blank URL already
            // configured is kept.
            as2.setDispositionNotificationUrl(senderAS2.getExchangePointIfEnabled().getUrl());
        }

        // This is either an exchange point for the CEM response URL or the working protocol's own
        // enabled exchange point; see MessageExchangePointBuilder.
        ExchangePoint exchangePoint = new MessageExchangePointBuilder().build();
        // Only synchronous messages get a size-based response timeout. Asynchronous ones keep the
        // configured value.
        if (as2.isSynchronous()) {
            computeHttpResponseTimeout(exchangePoint);
        }
        as2.setExchangePoint(exchangePoint);
    }

    /**
     * Compute the HTTP response timeout from the consumed message size.
     * 
     * @param exchangePoint exchange point
     */    
    protected void computeHttpResponseTimeout(ExchangePoint exchangePoint)
    {
        // If there isn't an HttpExchangePoint or one at all, complain if logging is enabled at debug
        // level, but do nothing
        if (!(exchangePoint instanceof HttpExchangePoint)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not computing HTTP response " +
                        "timeout: expected HttpExchangePoint but have "
                        + (exchangePoint == null ? "null" : exchangePoint.getClass().getName()));
            }
            return;
        }
        
        HttpExchangePoint httpExchangePoint = (HttpExchangePoint) exchangePoint;
        
        // Find the consumed state for the inbound message
        Message message = getMessage();
        // This is fetched up front but only used when the message is not peer-to-peer with
        // content.
        ConsumedMessageState consumedState = message.getConsumedState(true);

        long messageContentSize;

        // Handle AS2 Message Exchange Point with peer-to-peer content
        if ("application/x-cyclone-peer-to-peer".equals(message.getContentMimeType()) &&
                message.hasContent())
        {
            // Peer-to-peer content is sized from the content itself, so no consumed state is
            // needed. A peer-to-peer message without content falls to the no-content branch and
            // returns.
            messageContentSize = getMessage().getContent().length();
        }
        // If we have no message content type to lookup the ConsumedState, just return
        else if(!message.hasContent()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Message has no content. Message type: " + message.getContentMimeType());
            }
            
            return;
        }
        // If the consumed state cannot be found, we cannot compute the HTTP response timeout;
        // return without doing anything else
        else if (consumedState == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not computing HTTP response " +
                        "timeout: unable to find ConsumedMessageState");
            }
            return; 
        }
        // we have a consumed message state, which is what we use if this isn't a peer-to-peer message type.
        else {
            // Every other message with content is sized from its consumed state. A missing state
            // or missing content leaves the configured timeout unchanged.
            messageContentSize = consumedState.getMessageContentSize();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Consumed message size of " + new ByteFormat().format2(messageContentSize) + 
                    " being used to compute HTTP response timeout");
        }
       
        // Compute the HTTP response timeout based upon the consumed message size
        ResponseTimeoutComputer rtc = new ResponseTimeoutComputer(
                (int) httpExchangePoint.getDynamicResponseTimeoutMsPerMB(),
                (int) httpExchangePoint.getResponseTimeout().toMilliseconds());
        // The per-MB rate and the configured timeout are narrowed to int first, so each must fit
        // in an int. For the timeout that is at most 2,147,483,647 ms, about 24.8 days. The
        // configured timeout is only an input here and is then overwritten by the result.
        UnitOfTime computedResponseTimeout = UnitOfTime.createMilliseconds(rtc.compute(messageContentSize));

        if (logger.isDebugEnabled()) {
            logger.debug("Setting response timeout to " +
                    new MillisFormat().format(computedResponseTimeout) + " in HTTP exchange point that had a response timeout of " +
                    new MillisFormat().format(httpExchangePoint.getResponseTimeout()));
        }
        
        // Finally set the HTTP exchange point's response timeout 
        httpExchangePoint.setResponseTimeout(computedResponseTimeout);
    }

    /**
     * An abstract base class for a builder of AS2 related exchange points.
     */
    abstract class ExchangePointBuilder
    {
        /** The receiver party (whose exchange points are used). */
        protected Party receiverParty;

        /**
         * The receiver party is captured once, and every lookup by this builder uses it. Being an
         * inner class, the builder also uses the enclosing builder's message, type check and
         * security settings.
         */
        ExchangePointBuilder() throws CollaborationBuilderException {
            receiverParty = getBinaryCollaborationBuilder().getReceiverParty();
        }

        /**
         * Returns the exchange point to place on the working binary collaboration.
         */
        abstract ExchangePoint build() throws CollaborationBuilderException;

        /**
         * Gets an exchange point for the specified url. The specified url's
         * protocol is used to determine whether an HTTP or HTTP/S exchange
         * point is used.
         * 
         * @param url The specified url.
         * @param messageType The type of message being sent.
         * @return The exchange point.
         * @throws CollaborationBuilderException if an exchange
         *             point is unavailable.
         */
        protected ExchangePoint getExchangePointForUrl(Url url, String messageType)
            throws CollaborationBuilderException
        {
            // Only http and https URLs are supported, and any other scheme throws. The chosen
            // exchange point is a copy, so setting the URL below leaves the partner's
            // configuration unchanged.
            ExchangePoint exchangePoint = null;
            if (url.isHttp()) {
                exchangePoint = getHttpExchangePoint();
            }
            else if (url.isHttps()) {
                exchangePoint = getHttpsExchangePoint();
            }
            else {
                throw new CollaborationBuilderException("Unable to send " + getType() + ' ' + messageType +
                        " to " + getReceiverPartyName() + " over an unsupported protocol: " + url.getSpec());
            }
            // The requested URL replaces the URL the receiver had configured on this copy.
            exchangePoint.setUrl(url.getSpec());
            return exchangePoint;
        }

        /**
         * Gets an HTTP exchange point that is non-secure.
         * 
         * @return The HTTP exchange point.
         * @throws CollaborationBuilderException when no exchange point is available.
         */
        protected ExchangePoint getHttpExchangePoint()
            throws CollaborationBuilderException
        {
            return getExchangePoint(false);
        }

        /**
         * Gets an HTTP/S exchange point that is secure.
         * 
         * @return The HTTP exchange point.
         * @throws CollaborationBuilderException when no exchange point is available.
         */
        protected ExchangePoint getHttpsExchangePoint()
            throws CollaborationBuilderException
        {
            ExchangePoint exchangePoint = getExchangePoint(true);
            // Security is applied to a copy, never to the receiver's own exchange point.
            setExchangePointSecurity(exchangePoint);
            return exchangePoint;
        }

        /**
         * Gets the exchange point matching the type (HTTP or HTTPS).
         * 
         * @param isHttps Flag for the type. Does not reflect whether the exchange
         *            point is secure.
         * @return The exchange point.
         * @throws CollaborationBuilderException when no exchange point is available.
         */
        protected ExchangePoint getExchangePoint(boolean isHttps)
            throws CollaborationBuilderException
        {
            // The first receiver protocol of this type, in the party's order, whose enabled and
            // complete exchange point matches the scheme wins. If none matches, an exception is
            // thrown.
            for (Object o : getReceiverParty().getBusinessProtocols()) {
                BusinessProtocol bizProtocol = (BusinessProtocol)o; 
                if (isType(bizProtocol)) {
                    ExchangePoint exchangePoint =
                        bizProtocol.getExchangePointIfEnabledAndComplete();
                    if (exchangePoint != null && isHttps == isHttpsExchangePoint(exchangePoint)) {
                        // Do not return a reference to the partner's exchange point
                        // object, create a copy of it.
                        return (ExchangePoint)exchangePoint.copy();
                    }
                }
            }
            throw new CollaborationBuilderException("No " + (isHttps?"HTTPS":"HTTP") +
                    " exchange point configured for " + getReceiverPartyName()) ;
        }

        protected Party getReceiverParty() {
            return receiverParty;
        }

        protected String getReceiverPartyName() {
            return getReceiverParty().getPartyName();
        }
    }

    /**
     * The AS2 message exchange point builder.
     */
    class MessageExchangePointBuilder
        extends ExchangePointBuilder
    {
        MessageExchangePointBuilder() throws CollaborationBuilderException {
            super();
        }

        /**
         * Gets the message exchange point for an AS2 message.
         * 
         * @return The message exchange point.
         * @throws CollaborationBuilderException if unable to find an exchange
         *             point.
         */
        ExchangePoint build() throws CollaborationBuilderException {
            ExchangePoint exchangePoint;

            // A CEM response URL takes precedence and is served by a copy of the receiver's HTTP
            // or HTTPS exchange point. Otherwise the working protocol's exchange point is secured
            // only when required.
            String cemUrl = getMessage().getMetadata("ediint.cem.ResponseUrl");
            if (!StringUtils.isBlank(cemUrl)) {
                exchangePoint = getExchangePointForUrl(new Url(cemUrl), "CEM message");
            }
            else {
                exchangePoint =
                    getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePointIfEnabled();
                if (isExchangePointSecurityRequired(exchangePoint)) {
                    setExchangePointSecurity(exchangePoint);
                }
            }
            return exchangePoint;
        }
    }

    /**
     * The MDN exchange point builder.
     */
    class MdnExchangePointBuilder
        extends ExchangePointBuilder
    {
        MdnExchangePointBuilder() throws CollaborationBuilderException {
            super();
        }

        /**
         * Gets a MDN exchange point.
         * 
         * @return a MDN exchange point.
         * @throws CollaborationBuilderException if a MDN exchange point is unavailable.
         */
        ExchangePoint build() throws CollaborationBuilderException {
            // A blank or absent "ediint.mdn.AsynchronousUrl" means synchronous, so the
            // asynchronous paths can rely on that URL being non-blank.
            if (isSynchronousMdnRequested()) {
                return getSynchronousMdnExchangePoint();
            }
            else {
                return getAsynchronousMdnExchangePoint();
            }
        }

        /**
         * Returns true if a synchronous MDN is requested.
         * @return True if a synchronous MDN is requested.
         */
        private boolean isSynchronousMdnRequested()
        {
            return (StringUtils.isBlank(getMessage().getMetadata("ediint.mdn.AsynchronousUrl")));
        }

        /**
         * Gets a synchronous MDN exchange point.
         * @return A synchronous MDN exchange point.
         */
        private ExchangePoint getSynchronousMdnExchangePoint()
        {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating exchange point for synchronous AS2 MDN to " + getReceiverPartyName());
            }
            // This is a fresh exchange point, enabled and with backup on. No URL is set on it.
            HttpExchangePoint ep = new SynchronousExchangePoint();
            ep.setEnabled(true);
            ep.setDoBackup(true);
            return ep;
        }

        /**
         * Gets an asynchronous MDN exchange point.
         * @return An asynchronous MDN exchange point.
         * @throws CollaborationBuilderException if an asynchronous MDN exchange point is unavailable
         */
        private ExchangePoint getAsynchronousMdnExchangePoint()
            throws CollaborationBuilderException
        {
            Object epValue = getBinaryCollaborationBuilder().getExchangePointBuildingBlockValue();
            // A null building-block value, or the requested marker, selects the URL from message
            // metadata. Any other value is treated as an override.
            return (epValue != null && !REQUESTED_EXCHANGE_POINT_VALUE.equals(epValue)
                        ? getOverriddenAsynchronousMdnExchangePoint(epValue)
                        : getRequestedAsynchronousMdnExchangePoint());
        }

        /**
         * Returns the overridden asynchronous MDN exchange point.
         * @param exchangePointValue The specified exchange point value.
         * @return An overridden asynchronous MDN exchange point.
         * @throws CollaborationBuilderException if unable to get overridden asynchronous MDN exchange point
         */
        private ExchangePoint getOverriddenAsynchronousMdnExchangePoint(Object exchangePointValue)
            throws CollaborationBuilderException
        {
            if (logger.isDebugEnabled()) {
                logger.debug("Getting override exchange point using " + exchangePointValue +
                             " for asynchronous AS2 MDN to " + getReceiverPartyName());
            }
            // Accepted values are the default marker, a digits-only id (for example "42", but not
            // "-1" or " 42"), or an ExchangePoint instance. Anything else, including other
            // strings, ends in the exception below.
            ExchangePoint exchangePoint = null;
            if (exchangePointValue instanceof String) {
                if (DEFAULT_EXCHANGE_POINT_VALUE.equals(exchangePointValue)) {
                    exchangePoint = getAsynchronousMdnDefaultExchangePoint();
                }
                else if (((String)exchangePointValue).matches("[0-9]+")) {
                    exchangePoint = getAsynchronousMdnExchangePoint((String)exchangePointValue);
                }
            }
            else if (exchangePointValue instanceof ExchangePoint) {
                // the following return value must be a copy of the actual exchange point
                // since its security is adjusted below. Do not modify the partner's exchange point.
                exchangePoint = (ExchangePoint)((ExchangePoint) exchangePointValue).copy();
            }
            if (exchangePoint != null) {
                // Security is adjusted only on the copies obtained above.
                if (isExchangePointSecurityRequired(exchangePoint)) {
                    setExchangePointSecurity(exchangePoint);
                }
                return exchangePoint;
            }
            throw new CollaborationBuilderException("Unable to get override exchange point using " + exchangePointValue +
                                                    " for asynchronous AS2 MDN to " + getReceiverPartyName());
        }

        /**
         * Gets the default asynchronous MDN exchange point.
         * @return a default asynchronous MDN exchange point.
         * @throws CollaborationBuilderException if an asynchronous MDN exchange point is unavailable
         */
        private ExchangePoint getAsynchronousMdnDefaultExchangePoint()
            throws CollaborationBuilderException
        {
            if (logger.isDebugEnabled()) {
                logger.debug("Getting default exchange point for asynchronous AS2 MDN to " + getReceiverPartyName());
            }
            BusinessProtocol bp =
                findFirstEnabledBusinessProtocol(getReceiverParty().getBusinessProtocols());
            if (bp == null) {
                throw new CollaborationBuilderException("Unable to find default exchange point for asynchronous AS2 MDN to " +
                                                        getReceiverPartyName());
            }
            // The protocol's exchange point is taken without checking its own enabled flag. A copy
            // is returned so later security changes do not reach the partner's configuration.
            return (ExchangePoint)(bp.getExchangePoint().copy());
        }

        /**
         * Gets the AS2 asynchronous MDN exchange point associated with the specified
         * exchange point identifier key.
         * @param exchangePointId The specified exchange point identifier.
         * @return an asynchronous MDN exchange point.
         * @throws CollaborationBuilderException if an asynchronous MDN exchange point is unavailable
         */
        private ExchangePoint getAsynchronousMdnExchangePoint(String exchangePointId)
            throws CollaborationBuilderException
        {
            if (logger.isDebugEnabled()) {
                logger.debug("Getting exchange point with id " + exchangePointId +
                             " for asynchronous AS2 MDN to " + getReceiverPartyName());
            }
            // A missing id and a manager failure both surface as CollaborationBuilderException,
            // and the manager's exception is kept as the cause.
            try {
                ExchangePoint exchangePoint =
                    ExchangePointManager.getInstance().getExchangePoint(exchangePointId);
                if (exchangePoint != null) {
                    // Return a copy; do not modify the partner's exchange point.
                    return (ExchangePoint)exchangePoint.copy();
                }
                throw new CollaborationBuilderException("Unable to find exchange point with id " + exchangePointId +
                                                        " for asynchronous AS2 MDN to " + getReceiverPartyName());
            }
            catch (ExchangePointManagerException e) {
                throw new CollaborationBuilderException("Unable to get exchange point with id " + exchangePointId +
                                                        " for asynchronous AS2 MDN to " + getReceiverPartyName(), e);
            }
        }

        /**
         * Gets a requested asynchronous exchange point.
         * @return A requested asynchronous exchange point.
         * @throws CollaborationBuilderException if a requested asynchronous exchange point is unavailable
         */
        private ExchangePoint getRequestedAsynchronousMdnExchangePoint()
            throws CollaborationBuilderException
        {
            String urlString = getMessage().getMetadata("ediint.mdn.AsynchronousUrl");
            if (logger.isDebugEnabled()) {
                logger.debug("Getting requested exchange point for " + urlString +
                             " for asynchronous AS2 MDN to " + getReceiverPartyName());
            }
            // This is non-blank here, because build() only chooses the asynchronous path when this
            // metadata is set.
            Url url = new Url(urlString);
            ExchangePoint exchangePoint;
            // For an inbound message received through a staged HTTP servlet, the local listener's
            // exchange point is reused. The requested URL then only decides whether HTTPS security
            // is added, and it is not set on the exchange point.
            if (isSynchronousStagedHttpExchangePoint()) {
                exchangePoint = getStagedHttpExchangePoint();
                // adjust security according to the requested asynchronous MDN
                if (url.isHttps()) {
                  setExchangePointSecurity(exchangePoint);
              }
            }
            else {
                exchangePoint = getExchangePointForUrl(url, "asynchronous MDN");
            }
            return exchangePoint;
        }

        /**
         * Gets exchange point of the HTTP listener consuming the original synchronous HTTP inbound
         * message.
         *
         * @return the exchange point to a local party
         */
        private ExchangePoint getStagedHttpExchangePoint()
            throws CollaborationBuilderException
        {
            Party senderParty = getBinaryCollaborationBuilder().getSenderParty();
            // The MDN must go out from a local party, because only a local party's public
            // protocols are searched for the staged listener.
            if (!senderParty.isLocal()) {
                throw new CollaborationBuilderException("Cannot send a MDN from a remote party. Sending Party:" +
                                                        senderParty);
            }

            // Matching is by reference: only an exchange point whose private exchange point is the
            // very object that consumed the original message qualifies.
            ExchangePoint stagedHttpConsumer = getMessage().getRefToMessage().getConsumptionExchangePoint(); 
            for (Object o : ((LocalParty)senderParty).getPublicBusinessProtocols()) {
                BusinessProtocol bizProtocol = (BusinessProtocol)o;
                if (isType(bizProtocol)) {
                    ExchangePoint exchangePoint = bizProtocol.getExchangePointIfEnabledAndComplete();
                    if (exchangePoint != null
                            && exchangePoint.getPrivateExchangePoint() == stagedHttpConsumer) {
                            return (ExchangePoint)exchangePoint.copy();
                    }
                }
            }
            throw new CollaborationBuilderException("Unable to find staged http delivery exchange point configured for " +
                                                   getReceiverPartyName()) ;            
        }

        /**
         * Is the inbound message we received synchronous over an s-http scheme?
         *
         * @return true if inbound message is synchronous over an s-http scheme, false otherwise
         */
        private boolean isSynchronousStagedHttpExchangePoint()
        {
            // Any non-blank StagedHttpServletId value counts as staged.
            return !StringUtils.isBlank(getMessage().getMetadata("StagedHttpServletId"));
        }
    }
}
