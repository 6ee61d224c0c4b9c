package com.dalrolia.cluster.tokenmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** A named token is held by one thread at a time, re-entrantly, until every take is returned. */
public class TokenManagerTest {

	private final TokenManager tokens = TokenManager.getInstance();

	private String takeFromOtherThread(final String token) throws InterruptedException {
		final AtomicReference<String> result = new AtomicReference<String>();
		Thread other = new Thread() {
			public void run() {
				try {
					tokens.getToken(token, 100L);
					tokens.returnToken(token);
					result.set("taken");
				} catch (TokenTimeoutException e) {
					result.set("timed out");
				}
			}
		};
		other.start();
		other.join();
		return result.get();
	}

	@Test
	public void heldTokenBlocksOthersUntilEveryTakeIsReturned() throws Exception {
		tokens.getToken("partner-a");
		tokens.getToken("partner-a", 0L);
		assertEquals("timed out", takeFromOtherThread("partner-a"));
		assertEquals("taken", takeFromOtherThread("partner-b"));
		tokens.returnToken("partner-a");
		assertEquals("timed out", takeFromOtherThread("partner-a"));
		tokens.returnToken("partner-a");
		assertEquals("taken", takeFromOtherThread("partner-a"));
	}

	@Test
	public void tokenForAnInactiveTransactionIsRefused() {
		TransactionHandle ended = new TransactionHandle() {
			public boolean isTransactionActive() {
				return false;
			}

			public void registerPostTransactionAction(String tokenId) {
				fail("registered on an ended transaction");
			}
		};
		try {
			tokens.getToken("partner-c", ended);
			fail("token handed out for an ended transaction");
		} catch (IllegalStateException expected) {
		}
	}
}
