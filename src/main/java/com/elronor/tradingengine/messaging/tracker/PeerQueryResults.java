/*
 * Holds one party's paged results for a peer tracker query. It keeps the ordered list of matching
 * message OIDs, plus caches, keyed by OID, of the message summaries and details that arrive from
 * the peer. getMessagesForCurrentPage returns the cached messages of the current page and asks the
 * peer for any uncached ones. While such a request is outstanding, waitingForResults makes later
 * calls return null instead of sending again. Detail lookups and null-detail checks remove their
 * entries, so each answers only once.
 */
package com.elronor.tradingengine.messaging.tracker;

import com.elronor.collaboration.peernetwork.GlobalTrackerUtil;
import com.elronor.collaboration.peernetwork.PeerNetwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class PeerQueryResults {
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.messaging.tracker.PeerQueryResults");
	private LinkedList<Long> messageOids;
	private HashMap<Long, TrackerMessage> trackerMessages;	
	private HashMap<Long, TrackerMessageDetails> trackerMessageDetails;
	private TreeSet<Long> nullMsgDetailsIds;
	/**
	 * OIDs known to be gone. A page slot holding one of these is flagged as missing rather than
	 * requested again.
	 */
	private ArrayList<Long> removedMsgOids;
	private int currentPageNumber;
	private boolean missingResults;
	private String sentMessageOid;
	private String queryGuid;
	private String partyId;
	private boolean waitingForResults;
	
	public PeerQueryResults(String queryGuid, String partyId) {
		messageOids = new LinkedList<Long>();
		trackerMessages = new HashMap<Long, TrackerMessage>();
		trackerMessageDetails = new HashMap<Long, TrackerMessageDetails>();
		nullMsgDetailsIds = new TreeSet<Long>();
		removedMsgOids = new ArrayList<Long>();
		currentPageNumber = 1;
		missingResults = false;
		this.queryGuid = queryGuid;
		this.partyId = partyId;
		waitingForResults = false;
	}
	
	public void addMessageOID(Long oid)
	{
		messageOids.add(oid);
	}
	
	public void addTrackerMessage(TrackerMessage theTrackerMessage)
	{
		// The key is the message's OID field parsed as a long, so a non-numeric OID throws
		// NumberFormatException.
		trackerMessages.put(Long.parseLong(theTrackerMessage.get(Byte.valueOf(TrackerMessage.OID))), theTrackerMessage);
	}
	
	public void addTrackerMessageDetails(TrackerMessageDetails theTrackerMessageDetails)
	{
		trackerMessageDetails.put(Long.parseLong(theTrackerMessageDetails.get(Byte.valueOf(TrackerMessage.OID))), theTrackerMessageDetails);
	}
	
	public void addNullMsgDetailsId(Long msgId)
	{
		nullMsgDetailsIds.add(msgId);
	}

	public boolean isNullMsgDetails(Long msgId)
	{
		boolean isNullMsgDetailsId = nullMsgDetailsIds.contains(msgId);
		if (isNullMsgDetailsId)
		{
			nullMsgDetailsIds.remove(msgId);
		}
		return isNullMsgDetailsId;
	}	
	
	public TrackerMessageDetails getTrackerMessageDetails(String msgOid) {
		TrackerMessageDetails theTrackerMessage =  trackerMessageDetails.get(Long.parseLong(msgOid));
		if (theTrackerMessage != null)
		{
			// Removed once found, so a second call for the same OID returns null.
			trackerMessageDetails.remove(Long.parseLong(msgOid));
		}
		return theTrackerMessage;
	}
	
	
	public TrackerMessage getTrackerMessage(Long msgOid) {
		return trackerMessages.get(msgOid);
	}
	
	public int getCurrentPageNumber() {
		return currentPageNumber;
	}
	
	public int getRelativeStartPage(int currentPage) {
		// Ten-page window below the current page, clamped to 1. Example: page 3 gives 1, page 15
		// gives 5.
		int startPage = currentPage - 10;
		return startPage < 1 ? 1 : startPage;
	}
	
	public int getRelativeEndPage(int currentPage, int resultsPerPage) {
		int endPage = currentPage + 10;
		int totalPages = getTotalPages(resultsPerPage);
		// Clamped to the page count. Example: 95 results at 10 per page gives 10 pages, so current
		// page 5 ends at 10, not 15.
		return endPage > totalPages ? totalPages : endPage;
	}
	
	public void setCurrentPageNumber(int currentPageNumber) {
		this.currentPageNumber = currentPageNumber;
	}
	
	public LinkedList<Long> getMessageOids() {
		return messageOids;
	}
	
	public int getNumberOfResults() {
		return messageOids.size();
	}
	
	public int getTotalPages(int resultsPerPage)
	{		
		// Ceiling division: 95 / 10 is 9, plus 1 for the remainder, giving 10. A resultsPerPage of
		// zero throws ArithmeticException.
		int totalPages = messageOids.size() / resultsPerPage;
		if ((messageOids.size() % resultsPerPage) != 0) {
			totalPages++;
		}
		return totalPages;
	}
	
	public Collection getMessagesForCurrentPage(int messagesPerPage) {
		LinkedList<TrackerMessage> results = null;
		LinkedList<Long> requestedMessagesIds = new LinkedList<Long>();
		
		// Reset on each call so that it reflects only the page just built.
		missingResults = false;
		
		// Example: page 3 at 10 per page starts at index 20 and ends at 30, or at the list size if
		// that is smaller.
		int startMsg = currentPageNumber == 1 ? 0 : (currentPageNumber - 1) * messagesPerPage;
		int endMsg = (startMsg + messagesPerPage) > messageOids.size()? messageOids.size() : startMsg + messagesPerPage;
		// A page past the end collects nothing and requests nothing, so an empty list is returned.
		if (startMsg >= 0 && startMsg < messageOids.size() && startMsg < endMsg) {
			for (int i = startMsg; i < endMsg && i < messageOids.size(); i++) {
				TrackerMessage theMessage = trackerMessages.get(messageOids.get(i));
				if (theMessage != null) {
					if (results == null) {
						results = new LinkedList<TrackerMessage>();
					}
					results.add(theMessage);
				} else {
					if (!removedMsgOids.contains(messageOids.get(i)))
					{
						requestedMessagesIds.add(messageOids.get(i));
					} else {
						missingResults = true;
					}
				}
			}
		}
				
		if (requestedMessagesIds.size() > 0)
		{
			if (waitingForResults)
			{
				// A request is already outstanding. Only setWaitingForResults clears this flag.
				return null;
			}
			waitingForResults = true;
			// Requests only this page's uncached OIDs. The cached messages gathered so far are
			// still returned, or null if there were none.
			Map sendPartiesMsgOids = PeerNetwork.sendTrackerMessagesRequest(GlobalTrackerUtil.queryRequestToXML(queryGuid, requestedMessagesIds).getRootElement(), partyId);
            
            if (sendPartiesMsgOids.size() != 0) {
                    // Keeps the id the network returned for this party, but only when the send
                    // produced entries.
                    sentMessageOid = (String)sendPartiesMsgOids.get(partyId);
            }
		} else {
			if (results == null) {
				// When nothing needed requesting, the caller gets an empty list rather than null.
				results = new LinkedList<TrackerMessage>();
			}
		}
		
		return results;
	}
	
	public boolean isMissingResults() {
		return missingResults;
	}

	public void setMissingResults(boolean missingResults) {
		this.missingResults = missingResults;
	}

	public ArrayList<Long> getRemovedMsgOids() {
		return removedMsgOids;
	}
	
	public void addRemovedMsgOid(Long msgOid) {
		removedMsgOids.add(msgOid);
	}

	public void setRemovedMsgOids(ArrayList<Long> removedMsgOids) {
		this.removedMsgOids = removedMsgOids;
	}

	public void setMessageOids(LinkedList<Long> messageOids) {
		this.messageOids = messageOids;
	}

	public int getResultsNumber() {
		return messageOids != null ? messageOids.size() : 0;
	}

	public HashMap<Long, TrackerMessage> getTrackerMessages() {
		return trackerMessages;
	}

	public void setTrackerMessages(HashMap<Long, TrackerMessage> trackerMessages) {
		this.trackerMessages = trackerMessages;
	}

	public String getQueryGuid() {
		return queryGuid;
	}

	public void setQueryGuid(String queryGuid) {
		this.queryGuid = queryGuid;
	}

	public String getPartyId() {
		return partyId;
	}

	public void setPartyId(String partyId) {
		this.partyId = partyId;
	}

	public String getSentMessageOid() {
		return sentMessageOid;
	}

	public void setSentMessageOid(String sentMessageOid) {
		this.sentMessageOid = sentMessageOid;
	}

	public boolean isWaitingForResults() {
		return waitingForResults;
	}

	public void setWaitingForResults(boolean waitingForResults) {
		this.waitingForResults = waitingForResults;
	}
}
