/*
 * Finds MessageTransferAgent entities in the current persistence context, either by numeric id or
 * as the full set of one type. The generic overloads let a caller name a subclass and get it back
 * typed without a cast.
 */
package com.elronor.collaboration.transport.x400;

import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class MessageTransferAgentManager {

	private static final Logger logger = Logger.getLogger(MessageTransferAgentManager.class.getName());

	public static MessageTransferAgent getMTA(String oid) {
		EntityManager em = PersistenceUtil.currentEntityManager();
		return em.find(MessageTransferAgent.class, Long.parseLong(oid));
	}

	public static <T extends MessageTransferAgent> T getMTA(String oid, Class<T> type) {
		EntityManager em = PersistenceUtil.currentEntityManager();
		// Passing a subclass narrows the lookup to that entity type. Long.parseLong rejects a null
		// or non-numeric oid with NumberFormatException.
		return em.find(type, Long.parseLong(oid));
	}

	public static <T extends MessageTransferAgent> List<T> getAll(Class<T> type) {
		EntityManager em = PersistenceUtil.currentEntityManager();
		// The query is built for the given type alone, so the list holds only instances of T.
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, type);

		return query.execute();		
	}

}
