package com.elronor.collaboration.peernetwork;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.cluster.tokenmanager.TokenTimeoutException;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.LocalPeerParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.peermessage.PeerMessage;
import com.elronor.collaboration.peernetwork.peermessage.content.Content;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.util.MillisFormat;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Utility to get information about the peer network and perform common operations, such as 
 * rejecting a peer message after a failure occurs.
 */
public abstract class PeerNetworkUtil {
    
    private static final Logger logger = Logger.getLogger(PeerNetworkUtil.class);

    /**
     * Name of the cluster token that getToken() and returnToken() acquire and release.
     */
    private static final String SERIALIZATION_TOKEN = "PeerNetwork";
    
    /**
     * Determines if the peer network is licensed.
     * @return if licensed or not
     */
    public static boolean isLicensed() {
        return LicenseManager.getInstance().isPeerNetworkLicensed();
    }

    /**
     * Determines if the peer network is operational, either to send or receive messages
     * and pings.
     * @return if it is operational
     */
    public static boolean isOperational() {        
        // Any Throwable, including one from the party manager, is logged and treated as not
        // operational.
        try {
            return PeerNetworkSettings.getInstance().isEnabled() 
                    && isMinimumConfiguration();
        } catch (Throwable t) {
            logger.error("Error determining if peer network is operational: " + t, t);
            return false;
        }
    }
    
    /**
     * Determines if the peer network is operational and the TE is running. 
     * This method does NOT check if the peer network is licensed.
     * @return if it is running or not
     * @see #isOperational()
     */
    public static boolean isRunning() {
        // isOperational() runs first, so the cluster query is skipped when it already returns
        // false.
        return isOperational() && isTeRunning();
    }
    
    /**
     * Determines if there is at least one trading engine node running.
     * @return true if at least one trading engine node is running; otherwise false.
     */
    public static boolean isTeRunning() {
        // Counts only started TE nodes; nodes that are defined but stopped do not count.
        return (!ClusterInfo.getInstance().getStartedNodes(
                new String[] {"TE"}).isEmpty());
    }
    
    /**
     * Determines if any trading engine nodes are defined. This does not check to see if they are running.
     * @return true if at least one trading engine node is defined; otherwise false
     */
    public static boolean isAnyTeNodes() {
        // A database error reads the same as having no TE nodes defined.
        try {
            return NodeDefinitionManager.getInstance().getNamesByType(
                    "TE").size() > 0;
        } catch (SQLException e) {
            logger.error("Error retrieving node definitions", e);
            return false;
        }
    } 
    
    /**
     * Determines if the peer network is at least partially configured enough to send and/or receive
     * any operations. A peer community must exist, and there must be at least one 
     * peer partner to send any message operations.
     * @return if it is configured
     * @throws PeerNetworkException if a fatal error occurs
     */
    public static boolean isMinimumConfiguration() throws PeerNetworkException {
        
        // must be a peer community
        
        LocalPeerParty peerCommunity = getPeerCommunity();
        
        // Checks run in order: community exists, community is complete, then at least one peer.
        // The first failing check returns false.
        if (peerCommunity == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("There is no peer community");
            }
            return false;
        }

        // must be complete
        
        if (!peerCommunity.isComplete()) {
            if (logger.isDebugEnabled()) {
                logger.debug ("Peer community is not complete");
            }
            return false;
        }
        
        // must be at least one peer partner
        
        int numPeerPartners = PeerPartnerUtil.getPeers(true).size();
        
        if (logger.isDebugEnabled()) {
            logger.debug ("Number of peer partners: " + numPeerPartners);
        }
                
        return numPeerPartners > 0;
        
    }
    
    /**
     * Gets the peer community locally configured in the peer network for the system.
     * @return community or null if it does not exist
     * @throws PeerNetworkException if a problem occurs
     */
    public static LocalPeerParty getPeerCommunity() throws PeerNetworkException {
        try {
            return PartyManagerFactory.getPartyManager().getLocalPeerParty();
        } catch (PartyManagerException e) {
            throw new PeerNetworkException(e);
        }
    }
    
    /**
     * Asserts that a peer community is configured, and returns it if it is.
     * @return the community
     * @throws PeerNetworkException if one is not configured or if there is some other error
     */
    public static LocalPeerParty assertPeerCommunity() throws PeerNetworkException {
        LocalPeerParty peerCommunity = getPeerCommunity();
        if (peerCommunity == null) {
            throw new PeerNetworkException("No peer community has been configured in the peer network");
        }
        return peerCommunity;
    }
    
    /**
     * Gets a peer party based on the name of the party. Will fail if the party is not a peer.
     * 
     * @param name
     *            name of the party
     * @return the peer party
     * @throws PeerNetworkException
     *             if a peer party is not found or if the party is not a peer
     */
    public static Party getPeerParty(String name) throws PeerNetworkException {

        Party party;        
        try {
            // The name is passed through unchanged; a null result is reported below as a missing
            // peer.
            party = PartyManagerFactory.getPartyManager().getPartyByName(name);
        } catch (PartyManagerException e) {
            throw new PeerNetworkException("Error getting peer party with name=" + name + "; " + e, e);
        }
        
        if (party == null) {
            throw new PeerNetworkException("Peer party does not exist: " + name);
        }
        
        if (!party.isPeer()) {
            throw new PeerNetworkException("Party is not a peer: " + name);
        }
        
        return party;   
        
    }
    
    /**
     * Gets the names of the local parties that the specified remote peer party is authorized 
     * to send messages for. Creates and returns a Collection of Strings.
     * @param remoteParty remoteParty
     * @return communities
     */
    public static Collection<String> getCommunities(RemoteParty remoteParty) {
        Collection<LocalParty> localParties = remoteParty.getAuthorizationLocalParties();
        // Always returns a new list, empty when the party has no authorized local parties.
        if (localParties == null || localParties.size() == 0) {
            return new ArrayList<String>(0);
        }
        ArrayList<String> al = new ArrayList<String>(localParties.size());

        for (LocalParty localParty : localParties) {
            al.add(localParty.getPartyName());
        }
        
        return al;
        
    }
    
    /**
     * Gets the categories for a remote party.
     * @param remoteParty remoteParty
     * @return categories
     */
    public static Collection<String> getCategories(RemoteParty remoteParty) {
        Collection<Category> categories = remoteParty.getCategories();
        ArrayList<String> al = new ArrayList<String>(categories.size());
        for (Category category : categories) {
            al.add(category.getName());
        }
        return al;
    }
    
    /**
     * Sets the expiration time of a message based on the keep time from the content object in a
     * PeerMessage. No expiration time is set if either argument is null, the content is null,
     * or the keep time is -1.
     * 
     * @param peerMessage
     *            a peerMessage
     * @param message
     *            message to set expiration time on
     */
    public static void setExpirationTime(PeerMessage peerMessage, Message message) {

        if ((peerMessage == null) || (message == null)) {
            return;
        }

        Content peerMessageContent = peerMessage.getContent();

        // don't set the expiration time if the content is null

        if (peerMessageContent == null) {
            return;
        }

        // Only -1 skips expiry. Any other value is added to the current time as it stands: a keep
        // time of 60000 expires one minute from now, and 0 expires immediately.
        long keepMillis = peerMessageContent.getKeepMillis();

        // -1 means there is no keep time

        if (keepMillis == -1) {
            return;
        }

        // otherwise set the expiration time based on the keep time
        
        message.setExpirationTime(System.currentTimeMillis() + keepMillis);

    }
    
    /**
     * Gets the serialization token. Throws an exception if it cannot be obtained
     * after a lengthly timeout.
     * @param operationDesc operation description for logging
     * @throws PeerNetworkException if can't get it
     */
    public static void getToken(String operationDesc) throws PeerNetworkException {   
        // 15 minutes
        long TOKEN_WAIT_TIMEOUT_MILLIS = (1000 * 60 * 15); 
        
        if (logger.isDebugEnabled()) {
            logger.debug("Getting PeerNetwork serialization token; timeout=" 
                    + new MillisFormat().format(TOKEN_WAIT_TIMEOUT_MILLIS) 
                    + ", operation=" + operationDesc);
        }
        
        // Each successful call must be matched by returnToken(). Only a timeout is converted to
        // PeerNetworkException; other exceptions propagate unchanged.
        try {
            TokenManager.getInstance().getToken(SERIALIZATION_TOKEN, 
                    TOKEN_WAIT_TIMEOUT_MILLIS);
        } catch (TokenTimeoutException e) {
            throw new PeerNetworkException("Timeout waiting on token " 
                    + SERIALIZATION_TOKEN + "; operation=" + operationDesc + "; " + e, e);
        }
    }
    
    /**
     * Returns a serialization token. Will not except.
     * @param operationDesc operation description for logging
     */
    public static void returnToken(String operationDesc) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("Returning PeerNetwork serialization token; operation=" + operationDesc);
        }
        
        // Everything is caught so that returning the token, typically from a finally block, cannot
        // mask the caller's own exception.
        try {
            TokenManager.getInstance().returnToken(SERIALIZATION_TOKEN);
        } catch (Throwable t) {
            logger.error("Error returning " + SERIALIZATION_TOKEN + 
                    " token; operation=" + operationDesc, t);
        }
        
    }
        
    /**
     * Rejects a peer message and logs exceptions if an error occurs.
     * @param message message
     * @param eventType eventType
     * @param errText errText
     */
    public static void reject(Message message, EventType eventType, String errText) {
        
        // The error text is logged before rejecting, so it is recorded even if the reject call
        // fails.
        logger.error(errText);
        
        if (logger.isDebugEnabled()) {
            logger.debug("Rejecting peer message with coreId=" + message.getCoreId());
        }
        
        // A failed reject is logged and not rethrown.
        try {
            message.reject(eventType, new ExtendedEventContent("Error", errText));
        } catch (Throwable t) {
            logger.error("Error rejecting failed peer message with coreId=" 
                    + message.getCoreId() + "; " + t, t);
        }
        
    }

}
