/*
 * Looks up MessageStoreP7 entities by numeric id, all at once, or by tsap value. Each method
 * fetches the entity manager of the current context from PersistenceUtil, so callers see whatever
 * persistence context is bound there.
 */
package com.elronor.collaboration.transport.x400;

import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class MessageStoreP7Manager {

	private static final Logger logger = Logger.getLogger(MessageStoreP7Manager.class.getName());
	
	public static MessageStoreP7 getMSP7(String oid) {
		EntityManager em = PersistenceUtil.currentEntityManager();
		// Long.parseLong throws NumberFormatException for a null or non-numeric oid, and em.find
		// returns null when no row has that id.
		return em.find(MessageStoreP7.class, Long.parseLong(oid));
	}

	public static List<MessageStoreP7> getAll() {
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, MessageStoreP7.class);
		
		return query.execute();		
	}

	public static MessageStoreP7 getMSP7ByName(String tsap) {
		EntityManager em = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, MessageStoreP7.class);
		// Filters on equality with tsap, and findFirst's result is cast to the entity type.
		query.appendEQ("tsap", tsap);
		
		return (MessageStoreP7) query.findFirst();
	}
	
}
