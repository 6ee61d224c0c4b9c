package com.elronor.tradingengine.messaging.tracker;

import com.elronor.collaboration.Message;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.ElapsedTime;
import com.elronor.util.MillisFormat;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

/**
 * This class maintains the results to a tracker query.  Since those
 * objects can potentially be huge, this class employs an LRU cache
 * to prevent too many objects from being created at a time.
 */
public class QueryResults {

	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.messaging.tracker.QueryResults");
	private List<Long> messageOids;
	private LRUMap trackerMessageCache;

	/**
	 * The list is kept as given, not copied. A null list counts as zero results.
	 */
	QueryResults(LinkedList<Long> messageOids) {
		super();
		// Holds at most 1000 built TrackerMessages, keyed by result index. The least recently used
		// entry is evicted, so paging back over more than 1000 rows reloads them from the
		// database.
		trackerMessageCache = new LRUMap(1000);
		
		this.messageOids = messageOids;
	}

	/**
	 * Returns the number of results represented by this QueryResults.
	 * @return int
	 */
	public int getNumResults() {
		return (messageOids == null) ? 0 : messageOids.size();
	}
	/**
	 * Use this method to get a List of TrackerMessage objects that were run by the specified query
	 * @param start Starting number of the TrackerMessages to be fetched
	 * @param end Ending number of the TrackerMessages to be fetched
	 * @return List of TrackerMessages
	 */
	public List<TrackerMessage> getTrackerMessages(int start, int end) {
		LinkedList<TrackerMessage> rv = new LinkedList<TrackerMessage> ();
		
		// Returns empty for a negative start, a start at or past the result count, or an empty or
		// inverted range. An end past the count is clamped by the loop. For example, with 10
		// results, (5, 50) returns indices 5 to 9.
		if (start < 0 || start >= getNumResults() || start >= end)
			return rv;
		

		// One new entity manager per page, shared by every lookup on the page and closed in
		// finally.
		EntityManager entityManager = PersistenceUtil.createEntityManager();
		
		try {
			ElapsedTime et = new ElapsedTime();
			
			int currIndex = start;
			
			while (currIndex < end && currIndex < messageOids.size()) {
				TrackerMessage msg = getTrackerMessage(currIndex,entityManager);
				// Oids whose Message no longer exists are skipped, so the page can be shorter than
				// end - start.
				if (msg != null)
					rv.add(msg);
				
				currIndex++;
			}
			
			if (logger.isDebugEnabled()) {
				long el = et.getElapsedMillis();
				// The isEmpty check avoids dividing by zero. For example, 500 ms for 10 messages
				// logs 50 ms/message.
				logger.debug ("It took " + new MillisFormat().format(el) + " to create " + rv.size() + " TrackerMessages (" + (rv.isEmpty() ? 0 : el/rv.size()) + "ms/message)");
			}
		} finally {
			entityManager.close();
		}
		
		return rv;
	}
	/**
	 * Returns the keys for the tracker messages.
	 * @return List
	 */
	public List<Long> getTrackerMessageOids() {
		// Returns the internal list itself, so changes made by the caller affect this object.
		return messageOids;
	}
	/**
	 * Returns the TrackerMessage associated with the specified index.
	 * @param index int the index of the result
	 * @param em EntityManager the EntityManager to use to instantiate this object 
	 * @return TrackerMessage
	 */
	private TrackerMessage getTrackerMessage(int index, EntityManager em) {
		// The key is the result index, not the oid. Lookups that find no Message are not cached,
		// so they query again every time.
		TrackerMessage rv = (TrackerMessage)trackerMessageCache.get(new Integer(index));
		
		if (rv == null) {
			Message o = em.find(Message.class, messageOids.get(index));

			if (o != null) {
				rv = new TrackerMessage(o);			
				trackerMessageCache.put(new Integer(index), rv);
			}
		}
			
		return rv;
	}
	@Override
	public String toString() {
		StringBuilder rv = new StringBuilder ("QueryResults:");
		
		// Builds every result, which queries each uncached message and can evict the whole cache
		// when there are more than 1000 results.
		for (TrackerMessage msg : getTrackerMessages (0, getNumResults())) {
			rv.append("\r\n\t").append(msg);
		}
		
		return rv.toString();
	}
	
}
