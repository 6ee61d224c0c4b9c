/*
 * Process-wide singleton that caches peer tracker query results by query GUID and forwards tracker
 * queries and responses over the peer network. An incoming response either creates a
 * TrackerPeerQueryResults entry or merges into the existing one. Adding results or removing a
 * party's results also purges entries older than the session length. Mutations synchronize on one
 * shared static lock. The session length, in minutes, is read once from the sessionLength config
 * item and defaults to 30.
 */
package com.elronor.tradingengine.messaging.tracker;

import com.elronor.cachet.administration.ConfigItem;
import com.elronor.collaboration.globaltracker.GlobalTrackerMessageQuery;
import com.elronor.collaboration.globaltracker.GlobalTrackerMessageResponse;
import com.elronor.collaboration.peernetwork.GlobalTrackerUtil;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerNetworkUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class PeerMessageTrackerInformation {
	private static final Logger logger = Logger
	.getLogger("com.elronor.tradingengine.messaging.tracker.PeerMessageTrackerInformation");
	
	private static PeerMessageTrackerInformation instance = new PeerMessageTrackerInformation();
	private static Object lock = new Object();
	private HashMap<String, TrackerPeerQueryResults> queryResults;
	private static int DEFAULT_SESSION_LENGTH = 30;
	private int sessionLength;
	
	/**
	 * Runs right after the instance field is assigned, so the map is created and the config is
	 * read once, when the class is first loaded.
	 */
	static
	{
		instance.initialize();
	}
	
	private void initialize()
	{
		this.queryResults = new HashMap<String, TrackerPeerQueryResults>();	
		this.sessionLength = getSessionLength();
	}
	
	public static PeerMessageTrackerInformation getInstance()
	{
		return instance;
	}
	
	public TrackerPeerQueryResults getTrackerResultsByQueryGUID(String queryGUID)
	{
		return queryResults.get(queryGUID);
		
	}
	
	/**
	 * Marks the party as no longer having results for the given query,
	 * then purges expired query results.
	 */
	public void removeQueryResultsForParty(String queryGUID, String partyId)
	{
		synchronized (lock) {
			TrackerPeerQueryResults theResults = queryResults.get(queryGUID);
			if (theResults != null) theResults.removeResultsForParty(partyId);
			removeUnusedQueryResults();
		}
	}
	
	/**
	 * The first response for a GUID seeds a new results object and later ones are merged into it.
	 * No expiry purge happens on this path.
	 */
	public void updateResults(GlobalTrackerMessageResponse responce) {
		synchronized (lock) {
			String queryGUID = responce.getQueryGUID();
			TrackerPeerQueryResults theResults = queryResults.get(queryGUID);
			if (theResults == null) {
				TrackerPeerQueryResults results = new TrackerPeerQueryResults(
						responce);
				queryResults.put(queryGUID, results);
			} else {
				theResults.update(responce);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public Map sendQueryToPeers(Element theQuery, Collection<String> peersOIDs)
    {
    	// Returns the immutable empty map without sending anything when there are no peers or the
    	// peer network is not running.
    	if (peersOIDs == null || peersOIDs.size() == 0 || !PeerNetworkUtil.isRunning()) {
    		return Collections.EMPTY_MAP;
    	} else {
    		return PeerNetwork.sendTrackerQuery(theQuery, peersOIDs);
    	}
    }
	
	public void addQueryResults(String queryGuid, TrackerPeerQueryResults peerQueryResults)
	{
		synchronized (lock) {
			queryResults.put(queryGuid, peerQueryResults);
			removeUnusedQueryResults();
		}
	}
	
	public void removeQueryResultsForOldQueryGUID(String theGUID)
	{
		synchronized (lock) {
			queryResults.remove(theGUID);
		}
	}
	
	private void removeUnusedQueryResults()
	{
		long now = new Date().getTime();
		Iterator<TrackerPeerQueryResults> it = queryResults.values().iterator();
		while (it.hasNext()) {
			TrackerPeerQueryResults results = it.next();
			// purge sessions that have expired
			if (results.getTimestamp() < now - (sessionLength * 60l * 1000l)) {
				it.remove();
			}
		}
	}
	
	/**
	 * Affects only later purges, which run on the next add or party removal.
	 */
	public void setSessionLength(int newSessionLength)
	{
		sessionLength = newSessionLength;
	}
	
	private int getSessionLength() {
		EntityManager manager = PersistenceUtil.currentEntityManager();

		LegacyQuery<ConfigItem> query = PersistenceUtil
				.createLegacyQuery(manager, ConfigItem.class);
		query.appendEQ("itemName", "sessionLength");

		ConfigItem configItem = query.findOnly();
		if (configItem == null) {
			return DEFAULT_SESSION_LENGTH;
		}
		// A non-numeric config value makes parseInt throw NumberFormatException while the class is
		// being initialized.
		return Integer.parseInt(configItem.getItemValue());
	}
		
	public void executeQuery(GlobalTrackerMessageQuery theNewQuery)
	{
		// Answers a peer's query: its XML is turned into a results document, and the root element
		// is sent back to the sender's party.
		PeerNetwork.sendTrackerResponse(GlobalTrackerUtil.queryResultsToXML(theNewQuery.getQueryXml()).getRootElement(), theNewQuery.getSenderPartyId());		
	}
}
