package com.elronor.collaboration.rules.actions;

import com.elronor.api.inlineprocessing.Message;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.tracker.QueryManager;
import com.elronor.tradingengine.messaging.tracker.QueryResults;
import com.elronor.tradingengine.messaging.tracker.TrackerQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Message queries for inline processing that return the
 * found messages wrapped in MessageWrapper objects.
 */


public class InlineProcessingMessageQuery {
	private static Logger logger = Logger.getLogger(InlineProcessingMessageQuery.class);

	/** Constant defining MAX_RESULTS for get message query **/
	private static final int MAX_RESULTS = 50000000;

	/**
	 * Queries the Message by coreId
	 * 
	 * @param coreId
	 * @return The message associated to coreId
	 * 
	 */
	public static Message queryMessageByCoreId(String coreId){

		// Whatever getInstanceCoreId returns is wrapped without a null check.
		return new MessageWrapper(com.elronor.collaboration.Message.getInstanceCoreId(coreId));
	}


	/**
	 * Gets the list of messages associated to the provided integration id
	 * 
	 * 
	 * @param integrationId
	 * @return Collection of messages associated to the integration id, or null if the query failed
	 */
	public static Collection<MessageWrapper> queryMessageByIntegrationId(String integrationId){

		TrackerQuery tkQuery = new TrackerQuery();
		// MAX_RESULTS caps how many tracker rows one query may return.
		tkQuery.setMaxResults(MAX_RESULTS);
		tkQuery.setIntegrationId(integrationId);

		try {
			QueryResults results = QueryManager.getInstance().executeQuery(tkQuery);
			// Each OID is loaded one at a time. If no entity exists for an OID, find returns null
			// and a wrapper around null is added.
			List<Long> oidResults = results.getTrackerMessageOids();
			Collection<MessageWrapper> wrappedResults = new ArrayList<MessageWrapper>();
			EntityManager dm = PersistenceUtil.currentEntityManager();
			for (Long oidResult: oidResults){
				wrappedResults.add(new MessageWrapper(dm.find(com.elronor.collaboration.Message.class, oidResult)));
			}
			return wrappedResults;
		}catch (SQLException sqle){
			logger.error("Error in quering messages by integration id: "+ integrationId, sqle);
			return null;
		}
	}


	/**
	 * Gets the list of messages associated to the provided Message id
	 * 
	 * 
	 * @param messageId
	 * @return Collection of messages associated to the Message id, or null if the query failed
	 */
	public static Collection<MessageWrapper> queryMessageByMessageId(String messageId){

		TrackerQuery tkQuery = new TrackerQuery();
		tkQuery.setMaxResults(MAX_RESULTS);
		tkQuery.setMessageId(messageId);

		try {
			// This follows the same rules as the integration-id query: a capped result count,
			// per-OID loading, and null on SQLException.
			QueryResults results = QueryManager.getInstance().executeQuery(tkQuery);
			List<Long> oidResults = results.getTrackerMessageOids();
			Collection<MessageWrapper> wrappedResults = new ArrayList<MessageWrapper>();
			EntityManager dm = PersistenceUtil.currentEntityManager();
			for (Long oidResult: oidResults){
				wrappedResults.add(new MessageWrapper(dm.find(com.elronor.collaboration.Message.class, oidResult)));
			}
			return wrappedResults;
		}catch (SQLException sqle){
			logger.error("Error in quering messages by message id: "+ messageId, sqle);
			return null;
		}

	}

}
