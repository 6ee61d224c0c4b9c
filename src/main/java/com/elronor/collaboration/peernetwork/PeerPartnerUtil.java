package com.elronor.collaboration.peernetwork;

import com.elronor.collaboration.RemotePeerParty;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Provides utility methods for performing queries related to
 * <code>RemotePeerParty</code> entities.
 *
 */
public class PeerPartnerUtil {

    private static final Logger logger = Logger.getLogger(PeerPartnerUtil.class.getName());
    /**
     * Used as an attribute name in the query in getPeers, so it must match the attribute the query
     * resolves on RemotePeerParty.
     */
    public static final String PEER_ENABLED_ATTR = "isPeerEnabled";
        
    
    /**
     * Retrieves a reference to the peer party with the specified ID.
     *
     * @param partyId     ID of a peer party instance to retrieve
     * 
     * @return reference to the remote peer party with the specified id.
     * 
     * @throws PeerNetworkException in case of problems retrieving 
     *         peer party from persistent storage.
     */
    public static RemotePeerParty getPeerPartyById(Long partyId) throws PeerNetworkException {
        try {
            // find returns null rather than throwing when no peer has this id, so callers must
            // handle a null result.
            return PersistenceUtil.currentEntityManager().find(RemotePeerParty.class, partyId);
        } catch (Exception e) {
            // Any failure of the lookup, runtime exceptions included, reaches the caller only as
            // PeerNetworkException, with the cause kept.
            throw new PeerNetworkException("Error getting peer party with the specifyed id; " + e.toString(), e);
        }
    }
    
    /**
     * Retrieves the collection of peer party instances.
     *
     * @param  all   if true, returns all peers, otherwise only returns those
     *               that are enabled
     *
     * @return  collection of peer party instances
     * 
     * @throws PeerNetworkException
     *             in case of problems retrieving collection of enabled peers
     *             from persistent storage.
     */
    @SuppressWarnings("unchecked")
    public static Collection<RemotePeerParty> getPeers(boolean all) throws PeerNetworkException {
        
        try {
            LegacyQuery q =
                PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), RemotePeerParty.class);
            // When all is false a peer must have both the general enabled flag and the
            // PEER_ENABLED_ATTR flag set; either one false excludes it. appendAnd is what joins
            // the two conditions.
            if(!all) {
                q.appendEQ("enabled", Boolean.valueOf(true));
                q.appendAnd();
                q.appendEQ(PEER_ENABLED_ATTR, Boolean.valueOf(true));
            }
            Collection<RemotePeerParty> enabledPeers = q.execute();
            
            // The result is never null. isAnyPeers and every auto-clone method call isEmpty, size
            // or iterate on it without checking.
            if(enabledPeers != null) {
                return enabledPeers;
            } else {
                return new ArrayList<RemotePeerParty>(0);
            }
            
        } catch(Exception e) {
            // Every exception, including one thrown while the query is being built, is wrapped
            // with its cause kept.
            throw new PeerNetworkException("Error getting collection of enabled peers; " + e.toString(), e);
        }
    }    
    
    
    /**
     * Retrieves true if any peers are defined in the system and false
     * otherwise.
     *
     * @return true if any peer instances are defined, false otherwise
     * @throws PeerNetworkException   on error checking for peers existance
     */
    public static boolean isAnyPeers() throws PeerNetworkException {

        // Uses all=true, so disabled peers count too. The result is true even when every defined
        // peer is disabled.
        Collection<RemotePeerParty> enabledPeers = getPeers(true);
        return !enabledPeers.isEmpty();
    }
    
    
    /**
     * Retrieves the collection of peers that do not have their peer rules
     * marked as being viewed.
     *
     * @return collection of {@link RemotePeerParty} instances that do not
     *         have peer rules marked as being viewed
     *         
     * @throws PeerNetworkException in case of problems retrieving collection of un-verified peers
     */
    public static Collection<RemotePeerParty> getUnverifiedRulesPeers() throws PeerNetworkException {
        
        ArrayList<RemotePeerParty> unverifiedPeers = new ArrayList<RemotePeerParty>();
        // Disabled peers are included here as well, because every defined peer is checked for
        // viewed rules.
        Collection<RemotePeerParty> peers = getPeers(true);
        
        for(RemotePeerParty peer : peers) {
            if(!peer.isRulesViewed()) {
                unverifiedPeers.add(peer);
            }
        }
        
        return unverifiedPeers;
    }
    
    
    /**
     * Retrieves a collection of enabled partner peers that have partner
     * auto-cloning enabled.  If the relayOnly argument is true then only
     * those partners with auto-cloning enabled as well as partner relaying
     * enabled will be included.
     *
     * @param   relayOnly true to only return peers with auto-cloning and
     *          partner relaying enabled, false to return all peers with
     *          auto-cloning enabled
     *
     * @return  collection of partner peers where partner auto-cloning is
     *          enabled
     * @throws PeerNetworkException
     *             in case of problems retrieving collection of enabled peers
     *             from persistent storage.
     */
    public static Collection<RemotePeerParty> getPartnerAutoClonePeers(boolean relayOnly) throws PeerNetworkException {
        
        // Only peers passing both enabled checks in getPeers(false) are candidates, so a disabled
        // peer is never returned whatever its auto-clone or relay flags are.
        Collection<RemotePeerParty> enabledPeers = getPeers(false);
        // The enabled set is an upper bound on the result size, so the list never has to grow.
        // Each call returns a new list that the caller may modify.
        ArrayList<RemotePeerParty> autoClonePeers = new ArrayList<RemotePeerParty>(enabledPeers.size());
        
        for(RemotePeerParty peer : enabledPeers) {
            if(peer.isPartnerAutoClone()) {
                
                // relayOnly only narrows the auto-clone set; a relay flag without auto-clone never
                // qualifies. With A (auto-clone, relay), B (auto-clone only) and C (relay only),
                // relayOnly true gives [A] and false gives [A, B].
                if(relayOnly) {
                    
                    if(peer.isPartnerRelay()) {
                        autoClonePeers.add(peer);
                    }
                } else {
                    autoClonePeers.add(peer);
                }
            }
        }
        
        // Logs only when nothing matched, so an empty result can be told apart from a failed
        // query, which throws instead.
        if(logger.isDebugEnabled() && autoClonePeers.isEmpty()) {
            logger.debug("No peers found for whom partner auto-clone is enabled");
        }
        
        return autoClonePeers;
    }
    
    
    /**
     * Retrieves a collection of enabled peers that have CPA auto-cloning
     * enabled.  If the relayOnly argument is true then only those peers with
     * auto-cloning enabled as well as CPA relaying enabled will be included.
     *
     * @param   relayOnly true to only return peers with auto-cloning and
     *          CPA relaying enabled, false to return all peers with auto-cloning
     *          enabled
     *
     * @return  collection of peers where CPA auto-cloning is enabled
     *
     * @throws PeerNetworkException
     *             in case of problems retrieving collection of enabled CPA
     *             peers from persistent storage.
     */
    public static Collection<RemotePeerParty> getCpaAutoClonePeers(boolean relayOnly) throws PeerNetworkException {
        
        Collection<RemotePeerParty> enabledPeers = getPeers(false);
        // Same filtering rules as getPartnerAutoClonePeers, keyed on the CPA auto-clone and relay
        // flags.
        ArrayList<RemotePeerParty> autoClonePeers = new ArrayList<RemotePeerParty>(enabledPeers.size());
        
        for(RemotePeerParty peer : enabledPeers) {
            if(peer.isCpaAutoClone()) {
                
                if(relayOnly) {
                    
                    if(peer.isCpaRelay()) {
                        autoClonePeers.add(peer);
                    }
                } else {
                    autoClonePeers.add(peer);
                }
            }
        }
        
        if(logger.isDebugEnabled() && autoClonePeers.isEmpty()) {
            logger.debug("No peers found for whom CPA auto-clone is enabled");
        }
        
        return autoClonePeers;
    }
    
    
    /**
     * Retrieves a collection of peers that have application delivery
     * auto-cloning enabled.  If the relayOnly argument is true then only
     * those peers with auto-cloning enabled as well as application-delivery
     * relaying enabled will be included.
     *
     * @param   relayOnly true to only return peers with auto-cloning and
     *          application-delivery relaying enabled, false to return all
     *          peers with auto-cloning enabled
     *
     * @return  collection of peers where application-delivery auto-cloning is
     *          enabled
     * @throws PeerNetworkException
     *             in case of problems retrieving collection of enabled
     *             application delivery peers from persistent storage.
     */
    public static Collection<RemotePeerParty> getCommunityAutoClonePeers(boolean relayOnly) throws PeerNetworkException {
        
        Collection<RemotePeerParty> enabledPeers = getPeers(false);
        ArrayList<RemotePeerParty> autoClonePeers = new ArrayList<RemotePeerParty>(enabledPeers.size());
        
        for(RemotePeerParty peer : enabledPeers) {
            // Community auto-cloning is decided by the isIntDelAutoClone and isIntDelRelay flags.
            if(peer.isIntDelAutoClone()) {
                
                if(relayOnly) {
                    
                    if(peer.isIntDelRelay()) {
                        autoClonePeers.add(peer);
                    }
                } else {
                    autoClonePeers.add(peer);
                }
            }
        }
        
        if(logger.isDebugEnabled() && autoClonePeers.isEmpty()) {
            logger.debug("No peers found for whom application delivery auto-clone is enabled");
        }
        
        return autoClonePeers;
    }  
    
    
    /**
     * Returns a collection of enabled peers that have application pickup
     * auto-cloning enabled.  If the relayOnly argument is true, then only
     * those peers with auto-cloning enabled as well as application-pickup
     * relaying enabled will be included.
     *
     * @param   relayOnly true to only return peers with auto-cloning and
     *          application-pickup relaying enabled, false to return all
     *          peers with auto-cloning enabled
     *
     * @return  collection of peers where application-pickup auto-cloning is
     *          enabled
     * @throws PeerNetworkException
     *             in case of problems retrieving collection of enabled
     *             application pick-up peers from persistent storage.
     */
    public static Collection<RemotePeerParty> getIntPickupAutoClonePeers(boolean relayOnly) throws PeerNetworkException {
        
        Collection<RemotePeerParty> enabledPeers = getPeers(false);
        // Same filtering rules as getPartnerAutoClonePeers, keyed on the pickup auto-clone and
        // relay flags.
        ArrayList<RemotePeerParty> autoClonePeers = new ArrayList<RemotePeerParty>(enabledPeers.size());
        
        for(RemotePeerParty peer : enabledPeers) {
            if(peer.isIntPickAutoClone()) {
                
                if(relayOnly) {
                    
                    if(peer.isIntPickRelay()) {
                        autoClonePeers.add(peer);
                    }
                } else {
                    autoClonePeers.add(peer);
                }
            }
        }
        
        if(logger.isDebugEnabled() && autoClonePeers.isEmpty()) {
            logger.debug("No peers found for whom application pickup auto-clone is enabled");
        }
        
        return autoClonePeers;
    }  
    
    
    /**
     * Retrieves a collection of enabled peers that have trading pickup
     * auto-cloning enabled.  If the relayOnly argument is true, then only
     * those peers with auto-cloning enabled as well as trading-pickup
     * relaying enabled will be included.
     *
     * @param   relayOnly true to only return peers with auto-cloning and
     *          trading-pickup relaying enabled, false to return all
     *          peers with auto-cloning enabled
     *
     * @return  collection of peers where trading-pickup auto-cloning is
     *          enabled
     *
     * @throws PeerNetworkException
     *             in case of problems retrieving collection of enabled
     *             trading pick-up peers from persistent storage.
     */
    public static Collection<RemotePeerParty> getTradingPickupAutoClonePeers(boolean relayOnly) throws PeerNetworkException {
        
        Collection<RemotePeerParty> enabledPeers = getPeers(false);
        // Same filtering rules as getPartnerAutoClonePeers, keyed on the trading pickup flags.
        ArrayList<RemotePeerParty> autoClonePeers = new ArrayList<RemotePeerParty>(enabledPeers.size());
        
        for(RemotePeerParty peer : enabledPeers) {
            if(peer.isTradingPickAutoClone()) {
                
                if(relayOnly) {
                    
                    if(peer.isTradingPickRelay()) {
                        autoClonePeers.add(peer);
                    }
                } else {
                    autoClonePeers.add(peer);
                }
            }
        }
        
        if(logger.isDebugEnabled() && autoClonePeers.isEmpty()) {
            logger.debug("No peers found for whom trading pickup auto-clone is enabled");
        }
        
        return autoClonePeers;
    }
    
    
    /**
     * Retrieves a collection of peers that have ebics users auto-cloning
     * enabled.  If the relayOnly argument is true the only
     * those peers with auto-cloning enabled as well as Ebics users
     * relaying enabled will be included.
     *
     * @param   relayOnly true to only return peers with auto-cloning and
     *          Ebics users relaying enabled, false to return all
     *          peers with auto-cloning enabled
     *
     * @return  collection of peers where Ebics users auto-cloning is
     *          enabled
     *          
     * @throws PeerNetworkException
     *             in case of problems retrieving collection of enabled
     *             Ebics users peers from persistent storage.
     */
    public static Collection<RemotePeerParty> getEbicsUsersAutoClonePeers(boolean relayOnly) throws PeerNetworkException {
        
        Collection<RemotePeerParty> enabledPeers = getPeers(false);
        // Same filtering rules as getPartnerAutoClonePeers, keyed on the EBICS users flags.
        ArrayList<RemotePeerParty> autoClonePeers = new ArrayList<RemotePeerParty>(enabledPeers.size());
        
        for(RemotePeerParty peer : enabledPeers) {
            
            if(peer.isEbicsUsersAutoClone()) {
                
                if(relayOnly) {
                    
                    if(peer.isEbicsUsersRelay()) {
                        autoClonePeers.add(peer);
                    }
                } else {
                    autoClonePeers.add(peer);
                }
            }
        }
        
        if(logger.isDebugEnabled() && autoClonePeers.isEmpty()) {
            logger.debug("No peers found for whom EBICS users auto-clone is enabled");
        }
        
        return autoClonePeers;
    }
    
    
    /**
     * Retrieves a collection of peers where (based on the isCommunity arg)
     * either community definition auto-cloning is enabled or partner
     * auto-cloning is enabled .  If the relayOnly argument is true then only
     * those peers with relay of the relevant community/partner data is
     * enabled will be included.
     *
     * @param   isCommunity true for community (application delivery)
     *          auto-clone peers, false for partner auto-clone peers
     * @param   relayOnly true to only return peers with auto-cloning and
     *          community/partner relaying enabled, false to return all peers
     *          with auto-cloning enabled
     *
     * @return  collection of peers where community/peer auto-cloning is
     *          enabled
     *
     * @throws PeerNetworkException
     *             in case of problems retrieving collection of enabled
     *             peers from persistent storage.
     */
    public static Collection<RemotePeerParty> getPartyAutoClonePeers(boolean isCommunity, boolean relayOnly) throws PeerNetworkException {
        
        // Only the community and partner kinds can be reached through this method. CPA, pickup and
        // EBICS peers need their own methods.
        if(isCommunity) {
            return getCommunityAutoClonePeers(relayOnly);
        } else {
            return getPartnerAutoClonePeers(relayOnly);
        }
    }
}
