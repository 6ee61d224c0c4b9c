package com.elronor.persistence.providers.jpa;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elronor.collaboration.Message;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Nested transactions: the dispatcher commits the transaction that the receiving work nests its
 * own units in, and a unit that failed and rolled back leaves the failure for that commit to report.
 */
public class NestedEntityTransactionTest {

	@Test
	public void theOuterCommitReportsTheFailureOfANestedUnit() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			manager.getTransaction().begin();
			Message message = new Message(new VirtualData("ORDER".getBytes(StandardCharsets.US_ASCII)));
			message.setConsumptionFilename(new String(new char[300]).replace('\0', 'x'));
			manager.persist(message);
			manager.getTransaction().begin();
			try {
				// the query flushes the message, which its file name column can't hold
				PersistenceUtil.createLegacyQuery(manager, Message.class).execute();
				fail("the message was stored");
			} catch (RuntimeException e) {
				manager.getTransaction().rollback();
			}
			try {
				manager.getTransaction().commit();
				fail("a rolled back unit was committed");
			} catch (RuntimeException e) {
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace));
				assertTrue(trace.toString(), trace.toString().contains("truncation"));
			}
		} finally {
			manager.close();
		}
	}
}
