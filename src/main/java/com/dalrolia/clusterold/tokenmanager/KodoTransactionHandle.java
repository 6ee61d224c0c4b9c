/*
 * Returns a cluster token when the transaction of a given EntityManager ends. The handle reports
 * whether that transaction is active and, given a token id, registers with PersistenceUtil a
 * post-transaction action that holds the id. After commit, or after rollback with a warning
 * logged, that action hands the token back to the TokenManager singleton.
 */
package com.dalrolia.clusterold.tokenmanager;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.cluster.tokenmanager.TransactionHandle;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Handles a transaction using Kodo attached to a particular EntityManager.
 */
public class KodoTransactionHandle implements TransactionHandle
{
	private static final Logger log = Logger.getLogger(KodoTransactionHandle.class.getName());

	private EntityManager entityManager;

	public KodoTransactionHandle(EntityManager entityManager) 
	{
		this.entityManager = entityManager;
	}

	@Override
	public boolean isTransactionActive() 
	{
		return this.entityManager.getTransaction().isActive();
	}

	@Override
	public void registerPostTransactionAction(String tokenId) 
	{
		PersistenceUtil.registerTransactionAction(this.entityManager, new ReturnTokenPostTransaction(tokenId));
		
	}

	public static class ReturnTokenPostTransaction implements PostTransactionAction
	{
		private String token;

		public ReturnTokenPostTransaction(String token) {
			this.token = token;
		}

		@Override
		public void postCommit() 
		{
			TokenManager.getInstance().returnToken(this.token);
		}

		@Override
		public void postRollback() 
		{
			// A rollback also returns the token, so a failed transaction does not keep it held.
			log.warn("Transaction rolled back; releasing token: " + this.token);
			TokenManager.getInstance().returnToken(this.token);
		}
	}
}
