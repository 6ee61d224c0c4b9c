package com.elronor.tradingengine.archive.util;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.archive.MessagePurge;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Behind the tool's licence call: -resetMessages gives each stored message the default
 * purge offset from its origination and runs the action tree's MessagePurge node on it;
 * -deleteAll then empties the message tables, the poll results among them. The default action
 * tree asks the licence at start, so a tree with its MessagePurge node is stored here directly.
 */
public class MessagePurgeUtilTest {

	private static int rows(String table) throws Exception {
		try (Connection c = InterchangeDataSource.getInstance().getConnection();
				ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void resetsExpirationDatesThenDeletesAllMessages() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		ActionNode root = new ActionNode("root");
		root.addChildNode(new ActionNode("MessagePurge"));
		ActionManager.getInstance().setNewActionTree(root, false);
		Message message = new Message(null);
		message.setCustomData("PoNumber", "4711");
		message.setExpirationTime(1L);
		EntityManager manager = PersistenceUtil.createEntityManager();
		manager.getTransaction().begin();
		manager.persist(message);
		manager.getTransaction().commit();
		manager.close();

		new ResetMessageExpirationDate().resetExpirationDate();
		manager = PersistenceUtil.createEntityManager();
		Message reset = manager.find(Message.class, message.getJpaId());
		assertEquals(MessagePurge.getDefaultPurgeConfig().calculatePurgeOffset(reset.getOriginationTime()), reset.getExpirationTime());
		manager.close();

		new DeleteAllMessages(true).deleteAllMessages(false);
		assertEquals(0, rows("Messages"));
		assertEquals(0, rows("CustomData"));
		assertEquals(0, rows("PollResultActivity"));
	}
}
