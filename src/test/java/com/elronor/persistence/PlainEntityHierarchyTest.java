/*
 * One test persists an HTTPS exchange point, changes its connect timeout inside a second
 * transaction and rolls back, expecting the managed object to hold the committed value again. The
 * other writes a receipt state with Java serialization and reads it back, expecting its message id
 * to survive.
 */
package com.elronor.persistence;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.UnpackagedReceiptState;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Entities in enhanced form in source next to plain superclasses that the build enhances: the
 * subclass's enhancer members reach the superclass's, and a plain class keeps its fields when it
 * is serialized.
 */
public class PlainEntityHierarchyTest {

	@Test
	public void rollbackRestoresAFieldOfThePlainSuperclassOfAnEnhancedSubclass() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager manager = PersistenceUtil.createEntityManager();
		try {
			manager.getTransaction().begin();
			HttpsExchangePoint exchange = new HttpsExchangePoint();
			exchange.setUrl("https://localhost:4443/exchange");
			exchange.setConnectTimeoutMs(1000);
			manager.persist(exchange);
			manager.getTransaction().commit();

			manager.getTransaction().begin();
			exchange.setConnectTimeoutMs(2000);
			// The same object is read right after, so rollback must restore its in-memory field,
			// not only discard the database change.
			manager.getTransaction().rollback();
			assertEquals(1000, exchange.getConnectTimeoutMs());
		} finally {
			// Rolls back a transaction left open when an assertion or persist fails, so close
			// never runs with an active transaction.
			if (manager.getTransaction().isActive()) {
				manager.getTransaction().rollback();
			}
			manager.close();
		}
	}

	@Test
	public void aSerializedStateKeepsTheFieldsOfItsPlainSuperclass() throws Exception {
		UnpackagedReceiptState state = new UnpackagedReceiptState();
		state.setMessageId("<receipt-1@partner>");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// Serialized as a plain object graph, so the superclass fields must be written by
			// serialization itself.
			out.writeObject(state);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals("<receipt-1@partner>", ((UnpackagedReceiptState) in.readObject()).getMessageId());
		}
	}
}
