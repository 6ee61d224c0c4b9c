package com.dalrolia.clusterold.resourcemanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * A cluster pool of one resource grants it once, refuses a second try while it is held, and
 * hands it to a waiting request when it is returned.
 */
public class ResourceManagerTest {

	@Test
	public void aPoolOfOneGrantsItsResourceToOneHolderAtATime() throws Exception {
		boolean joined = MembershipManager.getInstance().getLocalNodeId() == null;
		if (joined) MembershipManager.getInstance().connect("te1", "TE");
		ResourceManager manager = ResourceManager.getInstance();
		try {
			assertTrue(manager.tryAcquireResource("x25-line", 1));
			assertFalse(manager.tryAcquireResource("x25-line", 1));
			AtomicBoolean granted = new AtomicBoolean();
			Thread waiter = new Thread(() -> {
				try {
					granted.set(manager.acquireResource("x25-line", 1));
				} catch (ResourceManagerException e) {
					throw new IllegalStateException(e);
				}
			});
			waiter.start();
			waiter.join(500);
			assertFalse(granted.get());
			manager.returnResource("x25-line");
			waiter.join(5000);
			assertTrue(granted.get());
			assertFalse(manager.tryAcquireResource("x25-line", 1));
			manager.returnResource("x25-line");
		} finally {
			ResourceManager.resetInstance();
			if (joined) MembershipManager.getInstance().disconnect();
		}
	}
}
