package com.dalrolia.cluster.tokenmanager;

/**
 * The transaction that a token is bound to: the token goes back when the transaction ends.
 */
public interface TransactionHandle {

	boolean isTransactionActive();

	void registerPostTransactionAction(String tokenId);
}
