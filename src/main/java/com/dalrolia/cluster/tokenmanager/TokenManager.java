package com.dalrolia.cluster.tokenmanager;

import com.dalrolia.cluster.bus.ClusterBus;
import com.dalrolia.cluster.bus.membership.MembershipManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Hands out named tokens, the cluster's locks: one thread at a time holds a token. The holder may
 * take it again; it is free once returned as often as taken. Where this VM is one process of the
 * cluster, the first take in the VM also takes the token's lock on the cluster bus, and the last
 * return gives it back.
 */
public class TokenManager {

	private static final Logger logger = Logger.getLogger(TokenManager.class);

	private static final TokenManager instance = new TokenManager();

	/** The held tokens: holder and hold count. */
	private final Map<String, Hold> holds = new HashMap<String, Hold>();

	public static TokenManager getInstance() {
		return instance;
	}

	private TokenManager() {
	}

	/**
	 * Waits until the token is free and takes it.
	 */
	public void getToken(String tokenId) {
		try {
			acquire(tokenId, -1L);
		} catch (TokenTimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits at most timeout milliseconds for the token and takes it.
	 */
	public void getToken(String tokenId, long timeout) throws TokenTimeoutException {
		acquire(tokenId, Math.max(0L, timeout));
	}

	/**
	 * Takes the token for the active transaction of the handle; it goes back when the transaction
	 * ends.
	 */
	public void getToken(String tokenId, TransactionHandle transaction) {
		if (!transaction.isTransactionActive()) {
			throw new IllegalStateException("Token " + tokenId + " requested for a transaction that is not active");
		}
		getToken(tokenId);
		transaction.registerPostTransactionAction(tokenId);
	}

	/**
	 * Gives back one take of the token; the token is free once every take is given back.
	 */
	public synchronized void returnToken(String tokenId) {
		Hold hold = holds.get(tokenId);
		if (hold == null) {
			logger.warn("Token " + tokenId + " returned but not held", new Throwable());
			return;
		}
		if (hold.holder != Thread.currentThread() && logger.isDebugEnabled()) {
			logger.debug("Token " + tokenId + " taken by " + hold.holder.getName() + " is returned by " + Thread.currentThread().getName());
		}
		if (--hold.count == 0) {
			holds.remove(tokenId);
			notifyAll();
			ClusterBus bus = MembershipManager.getInstance().getBus();
			if (bus != null) {
				bus.unlock("token:" + tokenId);
			}
		}
	}

	/**
	 * @param timeout the longest wait in milliseconds, negative for no limit
	 */
	private void acquire(String tokenId, long timeout) throws TokenTimeoutException {
		long deadline = System.currentTimeMillis() + timeout;
		ClusterBus bus = MembershipManager.getInstance().getBus();
		if (take(tokenId, timeout, deadline) && bus != null) {
			boolean locked;
			try {
				locked = bus.lock("token:" + tokenId, timeout < 0L ? -1L : Math.max(0L, deadline - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				returnToken(tokenId);
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted while waiting for token " + tokenId, e);
			}
			if (!locked) {
				returnToken(tokenId);
				throw new TokenTimeoutException("Timed out after " + timeout + " ms waiting for token " + tokenId);
			}
		}
	}

	/**
	 * Takes the token in this VM.
	 *
	 * @return whether it is the first take
	 */
	private synchronized boolean take(String tokenId, long timeout, long deadline) throws TokenTimeoutException {
		Thread current = Thread.currentThread();
		Hold hold = holds.get(tokenId);
		while (hold != null && hold.holder != current) {
			long wait = timeout < 0L ? 0L : deadline - System.currentTimeMillis();
			if (timeout >= 0L && wait <= 0L) {
				throw new TokenTimeoutException("Timed out after " + timeout + " ms waiting for token " + tokenId);
			}
			try {
				wait(wait);
			} catch (InterruptedException e) {
				current.interrupt();
				throw new IllegalStateException("Interrupted while waiting for token " + tokenId, e);
			}
			hold = holds.get(tokenId);
		}
		if (hold == null) {
			hold = new Hold(current);
			holds.put(tokenId, hold);
		}
		return ++hold.count == 1;
	}

	private static class Hold {
		private final Thread holder;
		private int count;

		Hold(Thread holder) {
			this.holder = holder;
		}
	}
}
