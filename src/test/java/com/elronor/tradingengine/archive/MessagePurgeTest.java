package com.elronor.tradingengine.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.IgnoredMessageState;
import com.elronor.collaboration.Message;
import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * On Derby: one purge pass queues the messages in a final state whose expiration time has
 * passed, and the purge task deletes them with their custom data; younger and unfinished messages
 * stay. The singleton's own loop, which waits for its interval, is not run: the pass and the task
 * are driven as that loop drives them. The final state is set without entering it, since entering
 * one asks the licence.
 */
public class MessagePurgeTest {

	private static long store(boolean expired, boolean done) {
		Message message = new Message(null);
		message.setCustomData("PoNumber", "4711");
		if (expired) message.setExpirationTime(System.currentTimeMillis() - 60000L);
		if (done) message.setCurrentState(new IgnoredMessageState("duplicate"));
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			manager.getTransaction().begin();
			manager.persist(message);
			manager.getTransaction().commit();
			return message.getJpaId();
		} finally {
			manager.close();
		}
	}

	private static int customData(long oid) throws Exception {
		try (Connection c = InterchangeDataSource.getInstance().getConnection();
				PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM CustomData WHERE MessageOID=?")) {
			s.setLong(1, oid);
			try (ResultSet rs = s.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	@Test
	public void purgesOnlyExpiredMessagesInAFinalState() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		long old = store(true, true);
		long young = store(false, true);
		long running = store(true, false);

		BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		Method pass = MessagePurge.class.getDeclaredMethod("purgeMessages", BlockingQueue.class);
		pass.setAccessible(true);
		pass.invoke(MessagePurge.getInstance(), queue);
		assertTrue(queue.contains(Long.toString(old)));
		assertFalse(queue.contains(Long.toString(young)) || queue.contains(Long.toString(running)));
		queue.put(MessagePurge.STOP_MESSAGE_PURGE_TASK_KEY);
		new MessagePurgeTask(queue).execute();
		assertEquals(0, customData(old));
		assertEquals(1, customData(young));
		CacheManager.clearLevel2Cache("messages");

		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			assertNull(manager.find(Message.class, old));
			assertNotNull(manager.find(Message.class, young));
			assertNotNull(manager.find(Message.class, running));
		} finally {
			manager.close();
		}
	}
}
