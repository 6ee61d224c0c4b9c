package com.elronor.collaboration.peernetwork;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.SponsoredParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.peermessage.PeerMessage;
import com.elronor.collaboration.peernetwork.peermessage.PeerMessageReceiver;
import com.elronor.collaboration.peernetwork.peermessage.PeerMessageSender;
import com.elronor.collaboration.peernetwork.peermessage.content.ApplicationDeliveryProfile;
import com.elronor.collaboration.peernetwork.peermessage.content.BusinessProtocolsProfile;
import com.elronor.collaboration.peernetwork.peermessage.content.Content;
import com.elronor.collaboration.peernetwork.peermessage.content.CpaDelete;
import com.elronor.collaboration.peernetwork.peermessage.content.CpaProfile;
import com.elronor.collaboration.peernetwork.peermessage.content.EbicsUsersProfile;
import com.elronor.collaboration.peernetwork.peermessage.content.IntegrationDeliveryProfile;
import com.elronor.collaboration.peernetwork.peermessage.content.IntegrationPickupProfile;
import com.elronor.collaboration.peernetwork.peermessage.content.PartnerProfile;
import com.elronor.collaboration.peernetwork.peermessage.content.PartyDelete;
import com.elronor.collaboration.peernetwork.peermessage.content.Ping;
import com.elronor.collaboration.peernetwork.peermessage.content.Query;
import com.elronor.collaboration.peernetwork.peermessage.content.Receipt;
import com.elronor.collaboration.peernetwork.peermessage.content.Response;
import com.elronor.collaboration.peernetwork.peermessage.content.SystemSetting;
import com.elronor.collaboration.profile.CloneMode;
import com.elronor.collaboration.profile.ExportInterchangeCommunityProfile;
import com.elronor.collaboration.profile.ExportIpp;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.util.CPPAExporter;
import com.elronor.xml.Dom4jUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class represents a peer network. It contains static methods to handle
 * outgoing peer network profiles. <br>
 * It handles both the incoming peer messages and peer messages sent out.
 */
public abstract class PeerNetwork {
    /**
     * The prefix used when naming a remote peer party. This prefix indicates to
     * the Platform that the remote party is a peer.
     */
    public static final String PEER_PREFIX = "Peer-";

    private static final Logger logger = Logger.getLogger(PeerNetwork.class);

    /**
     * This is an enum that defines the CloneTypes possible
     */
    public enum CloneType {
        PARTNERS("partner"),
        APP_DELIVERIES("application delivery"),
        APP_PICKUPS("application pickup"),
        TRADING_PICKUPS("trading pickup"),
        EBICS_USERS("ebics user"),
        CPAS("CPA");

        /**
         * The empty default is always replaced by the constructor argument.
         */
        private String value = "";

        CloneType(String value) {
            this.value = value;
        }

        public String value() {
            return this.value;
        }

    }

    /**
     * This is an enum that defines the dispatcher types possible.
     */
    public enum ExchangeType {
        ALL_TRADING_EXCHANGE, TRADING_EXCHANGE, ALL_APPLICATION_DELIVERY, APPLICATION_DELIVERY, APPLICATION_PICKUP, PARTNER_EXCHANGE;
    }

    /**
     * This class will send profile to its Peers according to the ExchangeType
     * the instance contains.
     */
    static class PeerMessageDispatcher {

        /**
         * The fields that are read depend on exchangeType. ALL_TRADING_EXCHANGE reads party.
         * TRADING_EXCHANGE reads party, transportID, bizID and remotePeerParties.
         * APPLICATION_DELIVERY reads cloneMode and currentExchangePoint. ALL_APPLICATION_DELIVERY
         * reads localParty and remotePeerParties. APPLICATION_PICKUP reads remotePeerParties.
         * PARTNER_EXCHANGE reads party, oldPartyName, element and remotePeerParties. Any other
         * field set on the builder is ignored.
         */
        private ExchangeType exchangeType;
        private LocalParty localParty;
        private String party;
        private String oldPartyName;
        private String transportID;
        private String bizID;
        private CloneMode cloneMode;
        private ExchangePoint currentExchangePoint;
        private Collection<RemotePeerParty> remotePeerParties;
        private Element element;

        /**
         * This is an helper class to build the PeerMessageDispatcher.
         */
        public static class Builder {
            private ExchangeType exchangeType;
            private LocalParty localParty;
            private String party;
            private String oldPartyName;
            private String transportID;
            private String bizID;
            private CloneMode cloneMode;
            private ExchangePoint currentExchangePoint;
            private Collection<RemotePeerParty> remotePeerParties;
            private Element element;

            /**
             * THis is set the ExchangeType of the Dispatcher
             *
             * @param value The type of dispatcher.
             * @return This builder.
             */
            public Builder exchangeType(ExchangeType value) {
                exchangeType = value;
                return this;
            }

            /**
             * If the exchangeType of the dispatcher is ALL_APPLICATION_DELIVERY, then
             * the local party for which the deliveries needs to be cloned will be set using this method.
             *
             * @param value This is local party for which the profile needs to be send.
             * @return This builder.
             */
            public Builder localParty(LocalParty value) {
                localParty = value;
                return this;
            }

            /**
             * For the trading and partner exchange types the object id of the Party
             * needs to be specified using this method.
             *
             * @param value This is the object id of the party whose exchanges need to be cloned.
             * @return This builder.
             */
            public Builder party(String value) {
                party = value;
                return this;
            }

            /**
             * If the exchange type is TRADING_EXCHANGE, then the transport ID needs
             * to be set using this method.
             *
             * @param value The transport ID.
             * @return This builder.
             */
            public Builder transportID(String value) {
                transportID = value;
                return this;
            }

            /**
             * If the exchange type is TRADING_EXCHANGE, then the BizProtocol ID needs
             * to be set using this method.
             *
             * @param value The BizProtocol ID
             * @return This builder.
             */
            public Builder bizID(String value) {
                bizID = value;
                return this;
            }

            /**
             * The CloneMode of the dispatcher needs to be set using this method.
             *
             * @param value The CloneMode.
             * @return This builder.
             */
            public Builder cloneMode(CloneMode value) {
                cloneMode = value;
                return this;
            }

            /**
             * The ExchagePoint needs to be specifed using this method.
             *
             * @param value The ExchangePoint for which the profile needs to be cloned.
             * @return This builder.
             */
            public Builder currentExchangePoint(
                    ExchangePoint value) {
                currentExchangePoint = value;
                return this;
            }

            /**
             * If you need specific peers that haven't been cloned, specify them using
             * this method.
             *
             * @param value Collection of receiver remote parties.
             * @return This builder.
             */
            public Builder remotePeerParties(
                    Collection<RemotePeerParty> value) {
                remotePeerParties = value;
                return this;
            }

            /**
             * This is the party of the old name that needs to be passed to the dispatcher
             * if you are cloning partner exchanges.
             *
             * @param value The name of the old party.
             * @return This builder.
             */
            public Builder oldParty(String value) {
                oldPartyName = value;
                return this;
            }

            /**
             * This is needed if you are cloning partner exchanges.
             *
             * @param value The profile that you need to pass to the dispatcher.
             * @return This builder.
             */
            public Builder element(Element value) {
                element = value;
                return this;
            }

            /**
             * The method that builds the dispatcher from this builder.
             *
             * @return The PeerMessageDispatcher
             */
            public PeerMessageDispatcher build() {
                return new PeerMessageDispatcher(this);
            }
        }

        /**
         * This is the constructor that is used by the builder to build
         * the instance.
         *
         * @param builder
         */
        public PeerMessageDispatcher(Builder builder) {
            // The references are copied as they are. The receiver collection and the element are
            // shared with the caller, not duplicated.
            party = builder.party;
            exchangeType = builder.exchangeType;
            localParty = builder.localParty;
            transportID = builder.transportID;
            bizID = builder.bizID;
            cloneMode = builder.cloneMode;
            currentExchangePoint = builder.currentExchangePoint;
            remotePeerParties = builder.remotePeerParties;
            oldPartyName = builder.oldPartyName;
            element = builder.element;
        }

        /**
         * This is the method that clones the exchanges specifed by the exchange type.
         */
        public void cloneExchanges() {
            // Timing is taken only when debug logging is enabled, so the common path makes no
            // clock calls.
            long startTime = 0;
            if (logger.isDebugEnabled()) {
                startTime = System.currentTimeMillis();
            }
            // A switch on a null enum throws NullPointerException. Every factory method in this
            // class sets exchangeType before building.
            switch (exchangeType) {
                case ALL_TRADING_EXCHANGE:
                    // A null receiver list makes the trading pickups go to the trading-pickup
                    // auto-clone peers, subject to the party's cloneable attribute.
                    cloneTradingPickupsProfile(party, null);
                    break;
                case TRADING_EXCHANGE:
                    cloneTradingPickups(party, transportID, bizID, remotePeerParties);
                    break;
                case APPLICATION_DELIVERY:
                    // This case ignores remotePeerParties. sendPeerMessage always targets the
                    // community auto-clone peers.
                    sendPeerMessage(getApplicationDeliveryProfile(cloneMode, currentExchangePoint));
                    break;
                case ALL_APPLICATION_DELIVERY:
                    cloneApplicationDeliveryProfile(localParty, remotePeerParties);
                    break;
                case APPLICATION_PICKUP:
                    cloneAllApplicationPickups(remotePeerParties);
                    break;
                case PARTNER_EXCHANGE:
                    clonePartnerInfo(party, oldPartyName, element, remotePeerParties);
                    break;
                default:
                    break;
            }
            if (logger.isDebugEnabled()) {
                long endTime = System.currentTimeMillis();
                logger.debug(" Cloning of " + exchangeType
                        + " took " + (endTime - startTime) + " ms. ");
            }
        }
    }

    /**
     * Sends a tracker query to the specified peers.
     * 
     * @param query Query method element of a remote tracker store request.
     * @param partyOIDs Ids of the recipients of the message.
     * @return Map containing the responses.
     */
    public static Map sendTrackerQuery(Element query, Collection<String> partyOIDs) {
        if (!PeerNetworkUtil.isOperational()) {
            // An empty map is returned when the network is not operational, when no id resolves to
            // a peer party, and on any failure, so callers cannot tell these cases apart.
            return Collections.EMPTY_MAP;
        }

        try {
            // Get the query profile
            Content theQuery = Query.getContentInstance(query);

            // Build peer parties list
            Collection<RemotePeerParty> remoteParties = new ArrayList<RemotePeerParty>();
            for (String partyId : partyOIDs) {
                // A non-numeric id throws NumberFormatException here. The catch below then
                // abandons the whole query, not just that id, while an id that parses but has no
                // peer party is only skipped.
                RemotePeerParty theRemotePeerParty = PeerPartnerUtil.getPeerPartyById(Long.parseLong(partyId));
                if (theRemotePeerParty != null) {
                    remoteParties.add(theRemotePeerParty);
                } else {
                    logger.warn("Could not send Query to party. "
                            + "Error getting peer party with the specifyed id: " + partyId);
                }
            }
            // Nothing is sent when none of the ids resolved.
            if (remoteParties.size() != 0) {
                // Build the peer message
                PeerMessage peerMessage = new PeerMessage(theQuery, remoteParties);

                // Do the magic
                return (new PeerMessageSender(peerMessage)).send();
            }
        } catch (Throwable t) {
            logger.error("Sending query to peer failed " + t, t);
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * Sends a tracker messages request to the specified peer.
     * 
     * @param query Query method element of a remote tracker store request.
     * @param partyOID PartyId of the recipient of the message.
     * @return Map containing the responses.
     */
    public static Map sendTrackerMessagesRequest(
            Element query, String partyOID) {
        if (!PeerNetworkUtil.isOperational()) {
            return Collections.EMPTY_MAP;
        }

        try {
            // Get the query profile
            Content theQuery = Query.getContentInstance(query);

            // Build peer parties list
            Collection<RemotePeerParty> remoteParties = new ArrayList<RemotePeerParty>();
            // A single recipient is used, and if it cannot be found nothing is sent and an empty
            // map is returned.
            RemotePeerParty theRemotePeerParty = PeerPartnerUtil.getPeerPartyById(Long.parseLong(partyOID));
            if (theRemotePeerParty != null) {
                remoteParties.add(theRemotePeerParty);

                // Build the peer message
                PeerMessage peerMessage = new PeerMessage(theQuery, remoteParties);

                // Do the magic
                return (new PeerMessageSender(peerMessage)).send();
            }
            logger.warn("Could not send Response to party. "
                    + "Error getting peer party with the specifyed id: " + partyOID);
        } catch (Throwable t) {
            logger.error("Sending messages request to peer failed " + t, t);
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * Sends tracker response to the specified party.
     * Responses without child elements are not sent.
     * 
     * @param response Response method element of a tracker store request.
     * @param partyOID PartyID of the recipient of the message.
     */
    public static void sendTrackerResponse(Element response, String partyOID) {
        // response must be non-null, because this test runs outside the try. A response with no
        // child elements is dropped silently.
        if (!PeerNetworkUtil.isOperational() || (response.elements() == null)
                || (response.elements().size() == 0)) {
            return;
        }

        try {
            // Get the response profile
            Content theResponse = Response.getContentInstance(response);

            // Build peer parties list
            Collection<RemotePeerParty> remoteParties = new ArrayList<RemotePeerParty>();
            remoteParties.add(PeerPartnerUtil.getPeerPartyById(Long.parseLong(partyOID)));

            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(theResponse, remoteParties);

            // Do the magic
            new PeerMessageSender(peerMessage).send();
        } catch (Throwable t) {
            logger.error("Sending response to peer failed " + t, t);
        }
    }

    /**
     * Send a ping message to all peers.
     */
    public static void sendPing() {
        // Pings need both an operational network and the sendPings setting.
        if (!PeerNetworkUtil.isOperational() || !PeerNetworkSettings.getInstance().isSendPings()) {
            return;
        }
        try {
            // Build the peer message
            PeerMessage peerMessage =
                    new PeerMessage(new Ping(), PeerPartnerUtil.getPeers(false));

            // Do the magic
            new PeerMessageSender(peerMessage).send();
        } catch (Throwable t) {
            logger.error("Ping failed; " + t, t);
        }
    }

    /**
     * Send an event-driven message containing the passed Partner profile to the peers who have the partner marked for
     * peer cloning.
     *
     * @param party Party whose profile to send.
     * @param oldPartyName Old name if the party was just renamed, null otherwise.
     * @param ippElement Partner export element, as would be produced by export ipp partner action.
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     *
     */
    public static void clonePartner(Party party, String oldPartyName, Element ippElement,
                                    Collection<RemotePeerParty> receiverPeers) {

        // The party is passed by object id, and the dispatcher looks it up again before exporting.
        PeerMessageDispatcher.Builder builder = new PeerMessageDispatcher.Builder();
        builder.exchangeType(ExchangeType.PARTNER_EXCHANGE)
                .remotePeerParties(receiverPeers)
                .party(party.getObjectIdAsString())
                .oldParty(oldPartyName)
                .element(ippElement)
                .build()
                .cloneExchanges();
    }

    /**
     * Send an event-driven message containing the passed Partner profile to the peers who have the partner marked for
     * peer cloning.
     * 
     * @param partyID Object id of the party whose profile to send.
     * @param oldPartyName Old name if the party was just renamed, null otherwise.
     * @param ippElement Partner export element, as would be produced by export ipp partner action.
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    private static void clonePartnerInfo(String partyID, String oldPartyName, Element ippElement,
            Collection<RemotePeerParty> receiverPeers) {
        // The party is looked up again by id, so the export reflects the stored state. If the
        // lookup fails, nothing is sent and nothing is logged here beyond the lookup warning.
        Party party = getPartySafe(partyID);
        if (party == null) {
            return;
        }
        
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }

        // No receivers means auto-clone, which requires the party's cloneable attribute.
        if (!canClone(party, receiverPeers == null, "profile")) {
            return;
        }

        try {
            // Build the list of receiving peer parties
            if (receiverPeers == null) {
                // Partner auto-clone peers are used for the default. An explicit list is reloaded
                // from storage instead.
                receiverPeers = PeerPartnerUtil.getPartnerAutoClonePeers(false);
            } else {
            	receiverPeers = getRemotePeerParties(receiverPeers);
            }
            if (receiverPeers.isEmpty()) {
                return;
            }

            // Export the partner if profile was not passed to this function
            if (ippElement == null) {
                ImportExportDetails details = new ImportExportDetails();
                ExportIpp exportIpp = new ExportIpp();
                exportIpp.setIsFromPeerNetwork(true);
                ippElement = exportIpp.exportParty(party, oldPartyName, details);
                if (ippElement == null) {
                    logger.error("Clone failed: Error exporting partner: "
                            + party.getPartyName() + "; " + details.getFatalMsg());
                    return;
                }
            }

            // Parties that are not a RemoteParty send empty community and category lists.
            Collection<String> communityNames = new ArrayList<String>(0);
            Collection<String> categoryList = new ArrayList<String>(0);
            if (party instanceof RemoteParty) {
                communityNames = PeerNetworkUtil.getCommunities((RemoteParty) party);
                categoryList = PeerNetworkUtil.getCategories((RemoteParty) party);
            }

            // Build the partner profile
            PartnerProfile profile = new PartnerProfile(party.getPartyName(),
                    ippElement, communityNames, categoryList);

            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(profile, receiverPeers);

            // Do the magic
            new PeerMessageSender(peerMessage).send();
        } catch (Throwable t) {
            logger.error("Clone failed: " + "Partner: "
                    + party.getPartyName() + "; " + t, t);
        }

    }

    /**
     * This method clones the application delivery profile of a local party, or the partner profile
     * of any other party.
     * 
     * @param party This is party for which the profile needs to cloned
     * @param oldPartyName Old name if the party was just renamed, null otherwise.
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    public static void cloneParty(Party party,
            String oldPartyName,
            Collection<RemotePeerParty> receiverPeers) {
        // This check uses the party as passed in. The delegated paths look the party up again and
        // check again.
        if (!canClone(party, receiverPeers == null, "profile")) {
            return;
        }

        // Local parties clone their application delivery profile. Every other party clones its
        // partner profile, which is exported on demand because null is passed as the element.
        if (party.isLocal()) {
            cloneIntegrationDeliveryProfile((LocalParty) party, receiverPeers);
        } else {
            clonePartner(party, oldPartyName, null, receiverPeers);
        }
    }

    /**
     * Send an event-driven message containing the passed party profile to the peers who have the partner marked for peer cloning.
     * 
     * @param party Party whose profile to send.
     */
    public static void cloneParty(Party party) {
        cloneParty(party, null, null);
    }

    /**
     * This method clones all application pickups to all the peers.
     * 
     */
    public static void cloneApplicationPickupProfile() {
        cloneIntegrationPickupProfile(null);
    }

    /**
     * This method clones all the application pickups to selected peers.
     * 
     * @param receiverPeers Selected peers to whom the profile has to be cloned.
     */
    public static void cloneIntegrationPickupProfile(
            Collection<RemotePeerParty> receiverPeers) {
        PeerMessageDispatcher.Builder builder = new PeerMessageDispatcher.Builder();
        builder.exchangeType(ExchangeType.APPLICATION_PICKUP)
                .remotePeerParties(receiverPeers)
                .build()
                .cloneExchanges();
    }

    /**
     * Send an event-driven message containing the application pickup profile to the
     * peers who have the partner marked for peer cloning.
     * 
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    private static void cloneAllApplicationPickups(Collection<RemotePeerParty> receiverPeers) {
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }

        // With a null party this check always passes, so only the operational test above can stop
        // the send.
        if (!canClone(null, receiverPeers == null, "profile")) {
            return;
        }

        try {
            // Build the list of receiving peer parties
            if (receiverPeers == null) {
                // Auto-clone uses the integration pickup peers. An explicit list is reloaded from
                // storage.
                receiverPeers = PeerPartnerUtil.getIntPickupAutoClonePeers(false);
            } else {
                receiverPeers = getRemotePeerParties(receiverPeers);
            }
            if (receiverPeers.isEmpty()) {
                return;
            }

            // Export the profile
            ExportInterchangeCommunityProfile ecp = new ExportInterchangeCommunityProfile(
                    null, null, ProfileConstant.NS_IIPP, ProfileConstant.INTEGRATION_PICKUP_PROFILE, true);
            ecp.setFilters(true, false, false);
            Element rootElement = ecp.exportIntegrationPickupProfile();
            // When nothing was exported, an empty profile element is still sent so the peers
            // delete their pickup exchange point.
            if (rootElement == null) {
                rootElement = Dom4jUtil.createElement(ProfileConstant.INTEGRATION_PICKUP_PROFILE,
                        ProfileConstant.NS_IIPP);
                if (logger.isInfoEnabled()) {
                    logger.info("sending empty integration pickup profile element to peers to delete exchange point on the peer ");
                }
            }

            // Build the profile
            IntegrationPickupProfile profile = new IntegrationPickupProfile(rootElement);

            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(profile, receiverPeers);

            // Do the magic
            new PeerMessageSender(peerMessage).send();
            if (logger.isInfoEnabled()) {
                logger.info("Application pickup profiles sent to the peers");
            }
        } catch (Throwable t) {
            logger.error("Clone failed for application pickup profiles; " + t, t);
        }
    }

    /**
     * Send the application delivery profile of the passed exchange point to the peers
     * who have the partner marked for peer cloning.
     * 
     * @param mode
     * @param currentExchangePoint
     */
    public static void cloneApplicationDeliveryProfile(CloneMode mode, ExchangePoint currentExchangePoint) {
        PeerMessageDispatcher.Builder builder = new PeerMessageDispatcher.Builder();
        builder.exchangeType(ExchangeType.APPLICATION_DELIVERY)
                .cloneMode(mode)
                .currentExchangePoint(currentExchangePoint)
                .build()
                .cloneExchanges();
    }

    /**
     * Construct and return the integration delivery Profile that is constructed
     *
     * @param mode
     * @param currentExchangePoint
     * @return
     */
    public static Content getApplicationDeliveryProfile(CloneMode mode, ExchangePoint currentExchangePoint) {
        // Returns null when the network is not operational, when mode or the exchange point is
        // null, or when the export throws.
        if (!PeerNetworkUtil.isOperational() || mode == null || currentExchangePoint == null) {
            return null;
        }
        ApplicationDeliveryProfile profile = null;
        try {
            // Export the EC profile
            ExportInterchangeCommunityProfile ecp = new ExportInterchangeCommunityProfile(
                    null, null, ProfileConstant.NS_IIDP, ProfileConstant.INTEGRATION_DELIVERY_PROFILE, true);
            ecp.setFilters(true, false, false);
            Element rootElement = ecp.exportIntegrationDeliveryProfile();
            // An empty root element is sent without the clone-mode attribute. Only a real export
            // carries it.
            if (rootElement == null) {
                rootElement = Dom4jUtil.createElement(ProfileConstant.INTEGRATION_DELIVERY_PROFILE,
                        ProfileConstant.NS_IIDP);
                if (logger.isInfoEnabled()) {
                    logger.info(" There is nothing to clone while trying to clone application delivery ");
                }
            } else {
                rootElement.addAttribute(ProfileConstant.CLONE_MODE.getValue(), mode.toString());
            }
            // All transports except the one whose friendly name equals the given exchange point's
            // are detached, so the profile describes only that exchange point.
            Element transports = Dom4jUtil.getChild(rootElement, ProfileConstant.TRANSPORTS.getValue());
            if (transports != null) {
                List transportsList = transports.elements();
                if (transportsList != null) {
                    for (Object transport : transportsList) {
                        Element element = (Element) transport;
                        if (!currentExchangePoint.getFriendlyName().equals(
                                Dom4jUtil.getAttribute(element, ProfileConstant.FRIENDLY_NAME.getValue())
                                        .getValue())) {
                            element.detach();
                        }
                    }
                }
            }
            if (logger.isInfoEnabled()) {
                logger.info("Application Delivery profiles being sent to the peers");
            }
            profile = new ApplicationDeliveryProfile(rootElement);
        } catch (Exception e) {
            logger.error("Clone-Export failed for Application delivery; ", e);
        } return profile;
    }

    /**
     * Send an exported application delivery profile to the peers who have the partner marked for peer cloning.
     * 
     * @param receiverPeers
     */
    private static void cloneApplicationDeliveryProfile(Collection<RemotePeerParty> receiverPeers) {
        // This path does no canClone check. An explicit receiver list is used as passed, without
        // reloading. The profile sent has no clone-mode attribute and no transport filtering.
        Content profile = null;
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }

        try {
            // Build the list of receiving peer parties
            if (receiverPeers == null) {
                receiverPeers = PeerPartnerUtil.getCommunityAutoClonePeers(false);
            }
            if (receiverPeers.isEmpty()) {
                return;
            }

            // Export the profile
            ExportInterchangeCommunityProfile ecp = new ExportInterchangeCommunityProfile(
                    null, null, ProfileConstant.NS_IIDP, ProfileConstant.INTEGRATION_DELIVERY_PROFILE, true);
            ecp.setFilters(true, false, false);
            Element rootElement = ecp.exportIntegrationDeliveryProfile();
            // As with pickups, an empty profile element is still sent when the export yields
            // nothing.
            if (rootElement == null) {
                rootElement = Dom4jUtil.createElement(ProfileConstant.INTEGRATION_DELIVERY_PROFILE,
                        ProfileConstant.NS_IIDP);
                if (logger.isInfoEnabled()) {
                    logger.info(" There is nothing to clone while trying to clone application delivery ");
                }
            }

            if (logger.isInfoEnabled()) {
                logger.info("Application Delivery profiles being sent to the peers");
            }
            // Build the profile
            profile = new ApplicationDeliveryProfile(rootElement);
            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(profile, receiverPeers);

            // Do the magic
            new PeerMessageSender(peerMessage).send();

        } catch (Exception e) {
            logger.error("Clone-Export failed for Application delivery; ", e);
        }
    }

    /**
     * This method clones the application delivery profile to all the peers.
     * 
     */
    public static void cloneApplicationDeliveryProfile() {
        // This resolves the community auto-clone peers itself and passes them in, so the delegate
        // never sees a null list.
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }
        try {
            // Build the list of receiving peer parties
            Collection<RemotePeerParty> receiverPeers = PeerPartnerUtil.getCommunityAutoClonePeers(false);
            cloneApplicationDeliveryProfile(receiverPeers);
        } catch (Exception e) {
            logger.error("Clone-Export failed for Application delivery; ", e);
        }
    }

    /**
     * This method clones the Trading pickups of all the peers.
     * 
     * @param partyId
     * @param transportId
     * @param bizId
     */
    public static void cloneTradingPickupProfile(String partyId, String transportId, String bizId) {
        PeerMessageDispatcher.Builder builder = new PeerMessageDispatcher.Builder();
        builder.exchangeType(ExchangeType.TRADING_EXCHANGE)
                .party(partyId)
                .transportID(transportId)
                .bizID(bizId)
                .build()
                .cloneExchanges();

    }

    /**
     * This method clones the Trading pickups profile of selected peers.
     * 
     * @param partyId
     * @param transportId
     * @param bizId
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    public static void cloneTradingPickupProfile(String partyId, String transportId,
            String bizId, Collection<RemotePeerParty> receiverPeers) {
        PeerMessageDispatcher.Builder builder = new PeerMessageDispatcher.Builder();
        builder.exchangeType(ExchangeType.TRADING_EXCHANGE)
                .party(partyId)
                .transportID(transportId)
                .bizID(bizId)
                .remotePeerParties(receiverPeers)
                .build()
                .cloneExchanges();

    }

    /**
     * Send an event-driven message containing the business protocol associated
     * with the passed party and exchange point parameters
     * 
     * @param partyId
     * @param transportId
     * @param bizId
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    private static void cloneTradingPickups(String partyId, String transportId,
            String bizId, Collection<RemotePeerParty> receiverPeers) {
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }

        // getPartySafe returns null on lookup failure, and canClone then treats the call as having
        // no party.
        if (!canClone(getPartySafe(partyId), receiverPeers == null, "profile")) {
            return;
        }

        try {
            // Build the list of receiving peer parties
            if (receiverPeers == null) {
                receiverPeers = PeerPartnerUtil.getTradingPickupAutoClonePeers(false);
            } else {
                receiverPeers = getRemotePeerParties(receiverPeers);
            }
            if (receiverPeers.isEmpty()) {
                return;
            }

            // Export the BP
            ExportInterchangeCommunityProfile ecp =
                    new ExportInterchangeCommunityProfile(
                    partyId, null, ProfileConstant.NS_ICP, ProfileConstant.INTERCHANGE_COMMUNITY_PROFILE, true);
            // This filter combination is shared by the trading pickup and EBICS users exports, and
            // differs from the application exchange exports.
            ecp.setFilters(false, true, true);
            // Only the business protocol matching this transport and protocol id is exported. The
            // true flag below marks this single-protocol form, and the full export below uses
            // false.
            Element rootElement = ecp.exportBusinessProtocol(transportId, bizId);
            if (rootElement == null) {
                logger.error("Clone failed: Error exporting business protocols profile");
                return;
            }

            // Build the profile
            BusinessProtocolsProfile profile =
                    new BusinessProtocolsProfile(rootElement, true);

            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(profile, receiverPeers);

            // Do the magic
            new PeerMessageSender(peerMessage).send();
            if (logger.isInfoEnabled()) {
                logger.info("Business protocols profiles sent to the peers");
            }
        } catch (Throwable t) {
            logger.error("Clone failed for integration pickup profiles; " + t, t);
        }
    }

    /**
     * Reloads the passed peer parties by their object ids.
     */
    private static Collection<RemotePeerParty> getRemotePeerParties(Collection<RemotePeerParty> receiverPeers) {
        // The result is a new HashSet, so receivers that are equal collapse to one. The caller's
        // collection is not modified. Each entry is looked up again by object id so the message
        // goes to the current stored party.
        Collection<RemotePeerParty> reloadedReceiverPeers = new HashSet<RemotePeerParty>();
        for (Party remote : receiverPeers) {
            Party newParty = getPartySafe(remote.getObjectIdAsString());
            reloadedReceiverPeers.add((RemotePeerParty) newParty);
        }
        receiverPeers = reloadedReceiverPeers;
        return receiverPeers;
    }

    /**
     * Looks up a party by id, returning null if the lookup fails.
     */
    private static Party getPartySafe(String partyId) {
        // Only PartyManagerException becomes a null return. Any other exception from the lookup
        // reaches the caller.
        Party party = null;
        try {
            party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyId));
        } catch (PartyManagerException e) {
            logger.warn("Exception in getting party for party Id :  " + partyId, e);
        }
        return party;
    }

    /**
     * This method clones the trading pickups of all peers.
     * 
     * @param partyId
     */
    public static void cloneTradingPickupsProfile(String partyId) {
        PeerMessageDispatcher.Builder builder = new PeerMessageDispatcher.Builder();
        builder.exchangeType(ExchangeType.ALL_TRADING_EXCHANGE)
                .party(partyId)
                .build()
                .cloneExchanges();
    }

    /**
     * Send an event-driven message containing all of the business protocols associated
     * with the passed party
     * 
     * @param partyId
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    public static void cloneTradingPickupsProfile(String partyId, Collection<RemotePeerParty> receiverPeers) {
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }
        if (!canClone(getPartySafe(partyId), receiverPeers == null, "profile")) {
            return;
        }

        try {
            // Build the list of receiving peer parties
            if (receiverPeers == null) {
                // Unlike cloneTradingPickups, an explicit receiver list is used here without
                // reloading.
                receiverPeers = PeerPartnerUtil.getTradingPickupAutoClonePeers(false);
            }
            if (receiverPeers.isEmpty()) {
                return;
            }

            // Export the BPs
            ExportInterchangeCommunityProfile ecp =
                    new ExportInterchangeCommunityProfile(
                    partyId, null, ProfileConstant.NS_ICP, ProfileConstant.INTERCHANGE_COMMUNITY_PROFILE, true);
            ecp.setFilters(false, true, true);
            Element rootElement = ecp.exportBusinessProtocols();
            if (rootElement == null) {
                logger.error("Clone failed: Error exporting business protocols profile");
                return;
            }

            // Build the profile
            BusinessProtocolsProfile profile =
                    new BusinessProtocolsProfile(rootElement, false);

            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(profile, receiverPeers);

            // Do the magic
            new PeerMessageSender(peerMessage).send();
            if (logger.isInfoEnabled()) {
                logger.info("Business protocols profiles sent to the peers");
            }
        } catch (Throwable t) {
            logger.error("Clone failed for trading pickup profiles; " + t, t);
        }
    }

    /**
     * Send an event-driven message containing the EBICS users profile associated
     * with the passed party
     * 
     * @param partyId
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    public static void cloneEbicsUsersProfile(String partyId, Collection<RemotePeerParty> receiverPeers) {
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }
        // No party is checked, so partyId never blocks the clone. Only the operational test and an
        // empty receiver list stop it.
        if (!canClone(null, receiverPeers == null, "profile")) {
            return;
        }

        try {
            // Build the list of receiving peer parties
            if (receiverPeers == null) {
                receiverPeers = PeerPartnerUtil.getEbicsUsersAutoClonePeers(false);
            }
            if (receiverPeers.isEmpty()) {
                return;
            }

            // Export the EBICS users
            ExportInterchangeCommunityProfile ecp =
                    new ExportInterchangeCommunityProfile(
                    partyId, null, ProfileConstant.NS_ICP, ProfileConstant.INTERCHANGE_COMMUNITY_PROFILE, true);
            ecp.setFilters(false, true, true);
            Element rootElement = ecp.exportEbicsUsers();
            if (rootElement == null) {
                logger.error("Clone failed: Error exporting EBICS users profile");
                return;
            }

            // Build the profile
            EbicsUsersProfile profile = new EbicsUsersProfile(rootElement);

            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(profile, receiverPeers);

            // Do the magic
            new PeerMessageSender(peerMessage).send();
            if (logger.isInfoEnabled()) {
                logger.info("Ebics users profile sent to the peers");
            }
        } catch (Throwable t) {
            logger.error("Clone failed for EBICS useers profile; " + t, t);
        }
    }

    /**
     * Send an event-driven message containing the passed local party's application
     * delivery exchange points profile to the peers who have the partner marked for peer
     * cloning.
     * 
     * @param party
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    public static void cloneApplicationDeliveryProfile(
            LocalParty party,
            Collection<RemotePeerParty> receiverPeers) {
        // party must be non-null on entry. It is replaced by the stored copy before any checks
        // run.
        party = (LocalParty) getPartySafe(party.getObjectIdAsString());
        if (party == null) {
            return;
        }
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }

        if (!canClone(party, receiverPeers == null, "profile")) {
            return;
        }

        try {
            // Build the list of receiving peer parties
            if (receiverPeers == null) {
                receiverPeers =
                        PeerPartnerUtil.getCommunityAutoClonePeers(false);
            } else {
                receiverPeers = getRemotePeerParties(receiverPeers);
            }
            if (receiverPeers.isEmpty()) {
                return;
            }

            // Export the community
            ExportInterchangeCommunityProfile ecp =
                    new ExportInterchangeCommunityProfile(
                    party.getId().toString(), null, ProfileConstant.NS_IIDP,
                    ProfileConstant.INTEGRATION_DELIVERY_PROFILE, true);
            ecp.setFilters(true, false, false);
            Element rootElement = ecp.exportCommunity();
            if (rootElement == null) {
                logger.error("Clone failed: Error exporting application delivery profile "
                        + "for the community: " + party.getPartyName());
                return;
            }

            if (logger.isInfoEnabled()) {
                logger.info("Application Delivery profiles of the party " + party.getPartyName()
                        + " sent to the peers");
            }

            // Build the profile
            IntegrationDeliveryProfile profile =
                    new IntegrationDeliveryProfile(party.getPartyName(), rootElement);

            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(profile, receiverPeers);

            // Do the magic
            new PeerMessageSender(peerMessage).send();
        } catch (Throwable t) {
            logger.error("Clone failed: " + "Partner: "
                    + party.getPartyName() + "; " + t, t);
        }

    }

    /**
     * This methods clones the application delivery profile of all the peers with the specified party.
     * 
     * @param party
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    public static void cloneIntegrationDeliveryProfile(LocalParty party,
            Collection<RemotePeerParty> receiverPeers) {
        // This goes to cloneApplicationDeliveryProfile(LocalParty, Collection), which reloads the
        // party and applies canClone.
        PeerMessageDispatcher.Builder builder = new PeerMessageDispatcher.Builder();
        builder.exchangeType(ExchangeType.ALL_APPLICATION_DELIVERY)
                .localParty(party)
                .remotePeerParties(receiverPeers)
                .build()
                .cloneExchanges();
    }

    /**
     * Clone a CPA.
     * 
     * @param vdCpa CPA as a VirtualData object.
     * @param cpaId CPA file name.
     * @param localPartyName Name of the primary party from the CPA.
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    public static void cloneCpa(VirtualData vdCpa, String cpaId,
            boolean isCloneable,
            String localPartyName,
            Collection<RemotePeerParty> receiverPeers) {
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }

        // This uses the CPA overload, which checks the id and the cloneable flag instead of a
        // party.
        if (!canClone(cpaId, isCloneable, receiverPeers == null, "profile")) {
            return;
        }

        try {
            // Build the list of receiving peer parties
            if (receiverPeers == null) {
                receiverPeers = PeerPartnerUtil.getCpaAutoClonePeers(false);
            }
            if (receiverPeers.isEmpty()) {
                return;
            }

            // Build the peer message
            PeerMessage peerMessage =
                    new PeerMessage(new CpaProfile(vdCpa, cpaId, localPartyName), receiverPeers);

            // Do the magic
            new PeerMessageSender(peerMessage).send();
        } catch (Throwable t) {
            logger.error("Clone CPA failed for CPA: " + cpaId + "; " + t, t);
        }
    }

    /**
     * Clone one or more CPAs.
     * 
     * @param cpas
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    public static void cloneCpa(Collection<Cpa> cpas, Collection<RemotePeerParty> receiverPeers) {
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }

        // Each CPA is exported into its own VirtualData. A failure is logged and the loop goes on
        // with the next CPA.
        for (Cpa cpa : cpas) {
            try {
                VirtualData vdCpa = new VirtualData();
                VirtualDataOutputStream vdOutputStream = new VirtualDataOutputStream(vdCpa);
                CPPAExporter.getInstance().exportCpa(cpa, vdOutputStream);
                // Clone the CPA
                cloneCpa(vdCpa, cpa.getCpaId(), cpa.isCloneable(), cpa.getLocalPartyInfo().getPartyName(), receiverPeers);
            } catch (Throwable t) {
                logger.error("Clone CPA failed for CPA: " + cpa.getCpaId() + "; " + t, t);
            }
        }
    }

    /**
     * Clone one or more CPAs.
     * 
     * @param cpas
     */
    public static void cloneCpa(Collection<Cpa> cpas) {
        cloneCpa(cpas, null);
    }

    /**
     * Send an event-driven message with a delete directive for the party with the specifed partyName
     * 
     * @param party
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    public static void cloneDelete(Party party, Collection<RemotePeerParty> receiverPeers) {
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }

        // The delete goes to the partner auto-clone peers, and canClone still refuses peer parties
        // and non-cloneable parties under auto-clone.
        if (!canClone(party, receiverPeers == null, "delete")) {
            return;
        }

        try {
            // Build the list of receiving peer parties
            if (receiverPeers == null) {
                receiverPeers = PeerPartnerUtil.getPartnerAutoClonePeers(false);
            }
            if (receiverPeers.isEmpty()) {
                return;
            }

            // Build the peer message
            PeerMessage peerMessage =
                    new PeerMessage(new PartyDelete(party.getPartyName(), party.isLocal()), receiverPeers);

            // Do the magic
            new PeerMessageSender(peerMessage).send();
        } catch (Throwable t) {
            logger.error("Clone failed: Delete partner: "
                    + party.getPartyName() + "; " + t, t);
        }
    }

    /**
     * Send an event driven message with a delete directive for the CPA with the specified cpaId
     * 
     * @param cpaId
     * @param isCloneable
     * @param receiverPeers If not null only specifed party clones is performed, otherwise, all clones occurs
     */
    public static void cloneDeleteCpa(String cpaId, boolean isCloneable,
            Collection<RemotePeerParty> receiverPeers) {
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }

        // The "delete" label only changes the log text. The rules are the same as for a CPA
        // profile clone.
        if (!canClone(cpaId, isCloneable, receiverPeers == null, "delete")) {
            return;
        }

        try {
            // Build the list of receiving peer parties
            if (receiverPeers == null) {
                receiverPeers = PeerPartnerUtil.getCpaAutoClonePeers(false);
            }
            if (receiverPeers.isEmpty()) {
                return;
            }

            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(new CpaDelete(cpaId), receiverPeers);

            // Do the magic
            new PeerMessageSender(peerMessage).send();
        } catch (Throwable t) {
            logger.error("Clone failed: Delete CPA: "
                    + cpaId + "; " + t, t);
        }
    }

    /**
     * Answers whether the passed party is cloneable.
     * 
     * @param party
     * @param isAutoClone
     * @param cloneType
     * @return boolean, true if the passed object is cloneable.
     */
    private static boolean canClone(Party party, boolean isAutoClone, String cloneType) {
        // A null party is always cloneable. The application pickup and EBICS users paths pass null
        // because they have no party, so for them this check never blocks.
        if (party == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Attempting to clone application pickup");
            }
            return true;
        }
        // This runs before the cloneable test, so peer parties are refused even when the caller
        // names explicit receiver peers.
        if (party.isPeer()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Peer party " + cloneType
                        + " not cloned because peer parties cannot be cloned: " + party.getPartyName());
            }
            return false;
        }
        // isAutoClone is true only when the caller passed no receiver list. An explicit list
        // therefore bypasses the party's cloneable attribute.
        if (isAutoClone && !party.isCloneable()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Party not auto-cloned because its cloneable attribute is false: "
                        + party.getPartyName());
            }
            return false;
        }
        // Only RemoteParty, SponsoredParty and LocalParty instances pass. Any other Party subtype
        // is refused with a warning.
        if (!(party instanceof RemoteParty)
                && !(party instanceof SponsoredParty)
                && !(party instanceof LocalParty)) {
            logger.warn("Party " + cloneType + " not cloned because its type was unexpected: "
                    + party.getClass().toString() + "; party=" + party.getPartyName());
            return false;
        }
        return true;
    }

    /**
     * Answers whether the passed CPA is cloneable.
     * 
     * @param cpaId
     * @param isCloneable
     * @param isAutoClone
     * @param cloneType
     * @return boolean Describing whether the CPA is cloneable
     */
    private static boolean canClone(String cpaId, boolean isCloneable, boolean isAutoClone, String cloneType) {
        // A blank CPA id is refused even for explicit receivers. The cloneable flag is only
        // consulted for auto-clone.
        if (StringUtils.isBlank(cpaId)) {
            logger.error("CPA " + cloneType + " clone failed because CPA ID is null or empty");
            return false;
        }

        if (isAutoClone && !isCloneable) {
            if (logger.isDebugEnabled()) {
                logger.debug("CPA " + cloneType
                        + " not cloned because the CPA's cloneable attribute is false: " + cpaId);
            }
            return false;
        }
        return true;
    }

    /**
     * Clones a system setting with the peer network.
     * 
     * @param setting
     */
    public static void cloneSetting(SystemSetting setting) {
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }

        // Settings go to every peer returned by getPeers, not to an auto-clone list.
        try {
            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(setting, PeerPartnerUtil.getPeers(false));

            // Do the magic
            new PeerMessageSender(peerMessage).send();
        } catch (Throwable t) {
            logger.error("Clone failed: System setting: "
                    + setting + "; " + t, t);
        }

    }

    /**
     * Clones the passed party if it is not a local party.
     *
     * @param party
     */
    public static void cloneRemoteParty(Party party) {
        // Null and local parties are skipped. Everything else goes through cloneParty with
        // auto-clone rules.
        if (party != null && !party.isLocal()) {
            cloneParty(party);
        }
    }

    /**
     * Forwards the receipt of a sent document to the peers.
     * 
     * @param smimeData XML receipt.
     * @param consumptionExchangePoint
     * @param bizProtocolType
     * @return Boolean, if the forward receipt was successful.
     */
    public static boolean forwardReceipt(VirtualData smimeData, ExchangePoint consumptionExchangePoint, String bizProtocolType) {
        if (!PeerNetworkUtil.isOperational()) {
            return false;
        }

        try {
            // Receipts are broadcast to every peer. True means send returned without throwing.
            Receipt receipt = new Receipt(smimeData, consumptionExchangePoint, bizProtocolType);
            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(receipt, PeerPartnerUtil.getPeers(false));

            // Do the magic
            new PeerMessageSender(peerMessage).send();

            return true;
        } catch (Throwable t) {
            logger.error("Forward receipt failed; " + t, t);
        }

        return false;
    }

    /**
     * Processes an incoming peer message. Receipts are not processed.
     * 
     * @param message
     * @return the received peer message, or null if nothing was processed
     * @throws PeerNetworkException if peer message processing fails. This exception contains PeerMessage.
     */
    public static PeerMessage receive(Message message) throws PeerNetworkException {
        if (!PeerNetworkUtil.isOperational()) {
            return null;
        }
        // A receipt yields null, the same as a network that is not operational, so callers cannot
        // tell the two apart.
        if (message.isReceipt()) {
            return null;
        }

        return (new PeerMessageReceiver()).receive(message);
    }

    /**
     * Utility method to identify peer network messages.
     *
     * @param message
     * @return True if the message is a peer network message, False if not
     */
    public static boolean isPeerMessage(Message message) {
        // This is an exact, case-sensitive match on the whole type string, so a type carrying
        // parameters does not match.
        String contentMimeType = message.getContentMimeType();

        return ((contentMimeType != null)
                && contentMimeType.equals("application/x-cyclone-peer-to-peer"));
    }

    /**
     * Utility method to determine whether message represents ping request from peer
     *
     * @param message
     * @return True if the message is a peer ping message, False if not
     */
    public static boolean isPing(Message message) {
        // Only the exact lower-case string "true" counts as a ping.
        String metadataValue = message.getMetadata("PeerMessageIsPing");

        return ((metadataValue != null)
                && metadataValue.equals("true"));
    }

    /**
     * Indicates whether passed message is a query message.
     *
     * @param message
     * @return Boolean, if message is a query message.
     */
    public static boolean isQuery(Message message) {
        // Query and response share the DocumentType key, so a message is at most one of the two.
        String metadataValue = message.getMetadata("DocumentType");

        return ((metadataValue != null)
                && metadataValue.equals("Query"));
    }

    /**
     * Indicates whether passed message is a response message.
     *
     * @param message
     * @return Boolean, if message is a response message.
     */
    public static boolean isResponse(Message message) {
        String metadataValue = message.getMetadata("DocumentType");

        return ((metadataValue != null)
                && metadataValue.equals("Response"));
    }

    /**
     * This method sends the passed profile as a peer message to
     * the community auto-clone peers.
     *
     * @param profile
     */
    public static void sendPeerMessage(Content profile) {
        if (!PeerNetworkUtil.isOperational()) {
            return;
        }

        // Only PeerNetworkException and IOException are caught here. Runtime exceptions reach the
        // caller, unlike the Throwable catches elsewhere in this class.
        try {
            // Build the list of receiving peer parties
            Collection<RemotePeerParty> receiverPeers =
                    PeerPartnerUtil.getCommunityAutoClonePeers(false);

            // The receivers are always the community auto-clone peers, whatever kind of content is
            // passed.
            if (receiverPeers == null || receiverPeers.isEmpty()) {
                return;
            }

            // Build the peer message
            PeerMessage peerMessage = new PeerMessage(profile, receiverPeers);

            // Do the magic
            new PeerMessageSender(peerMessage).send();

        } catch (PeerNetworkException | IOException e) {
            logger.error("Clone-Export failed for Application delivery; ", e);
        }

    }

    /**
     * This method tells whether the party is a remote peer party
     *
     * @param party
     * @return
     */
    public static boolean isRemotePeerParty(Party party) {
        // A party is a remote peer only if it is flagged as a peer and is not local. Null is never
        // one.
        return party != null && party.isPeer() && !party.isLocal();
    }

    /**
     * This method clones a single exchange point: the first one that is either an unowned
     * non-consumer or owned by a local non-peer party, otherwise the last one passed.
     *
     * @param serverExchangePoints
     */
    public static void clonePreferredExchangePointOnly(Collection<ServerExchangePoint> serverExchangePoints) {
        if (serverExchangePoints == null) {
            return;
        }
        ServerExchangePoint cloneableEP = null;

        for (ServerExchangePoint sep : serverExchangePoints) {
            Party party = sep.getOwningParty();
            // The candidate is assigned before the test, so when no exchange point matches, the
            // last one in iteration order is the one cloned.
            cloneableEP = sep;
            // && binds tighter than ||, so this reads (unowned and not a consumer) or (owned by a
            // local, non-peer party). The first exchange point that matches wins.
            if (party == null && !sep.isConsumer()
                    || (party != null && !party.isPeer() && party.isLocal())) {
                break;
            }
        }

        if (cloneableEP == null) {
            return;
        }
        Party party = cloneableEP.getOwningParty();
        // An unowned exchange point is an application exchange. A non-consumer is sent as an
        // application delivery in UPDATE mode. A consumer makes every application pickup get
        // re-sent, not just this one.
        if (party == null) {
            if (!cloneableEP.isConsumer()) {
                // UPDATE is the clone mode written into the delivery profile sent for this
                // exchange point.
                PeerNetwork.cloneApplicationDeliveryProfile(
                        CloneMode.UPDATE, cloneableEP);
            } else {
                PeerNetwork.cloneApplicationPickupProfile();
            }
        } else if (!party.isPeer()) {
            if (party.isLocal()) {
                // This stays null when the exchange point has no business protocol, and it is
                // passed to the trading pickup export that way.
                String bizId = null;
                BusinessProtocol bp = BusinessProtocol.getInstance(cloneableEP);
                if (bp != null) {
                    bizId = bp.getId().toString();
                }
                PeerNetwork.cloneTradingPickupProfile(
                        party.getObjectIdAsString(),
                        cloneableEP.getIdAsString(),
                        bizId);

            } else {
                PeerNetwork.cloneRemoteParty(party);
            }
        }
    }

}
