package com.elronor.tradingengine.transport.system.production;

import static org.junit.Assert.assertEquals;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * A message held on the production queue for a partner's pull is tagged for the
 * partner's connection by the file name and type that the partner asks for, as a PeSIT select
 * asks the producer coordinator, and then released by that connection.
 */
public class ProductionQueueTest {

	@Test
	public void aPullTagsTheQueuedMessageItsFilterMatchesOnce() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		EntityManager store = PersistenceUtil.currentEntityManager();
		FileSystemExchangePoint exchange = new FileSystemExchangePoint();
		store.getTransaction().begin();
		store.persist(exchange);
		store.getTransaction().commit();
		Message orders = queued(store, exchange, "ORDERS");
		Message invoices = queued(store, exchange, "INVOIC");

		assertEquals(invoices.getJpaId(), select("pull-1", "INVOIC"));
		// a tagged message is no longer offered to another connection
		assertEquals(-1, select("pull-2", "INVOIC"));
		assertEquals(orders.getJpaId(), select("pull-3", "ORD*"));
		ProductionQueuedItem released = ProductionQueue.getInstance().getNextQueueItemByConnectionId("pull-1");
		assertEquals(invoices.getJpaId(), released.getMessageOID());
		assertEquals(1, ProductionQueue.getInstance().getQueueSizeByPartner(42));
	}

	/**
	 * A queued message released to a node that has just left the cluster goes back on the queue,
	 * and the slot its release took is given back.
	 */
	@Test
	public void aReleaseToANodeThatLeftGivesItsSlotBack() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		EntityManager store = PersistenceUtil.currentEntityManager();
		FileSystemExchangePoint exchange = new FileSystemExchangePoint();
		Message message = new Message(new VirtualData("DESADV".getBytes("US-ASCII")));
		store.getTransaction().begin();
		store.persist(exchange);
		store.persist(message);
		store.getTransaction().commit();
		ProducerSubCoordinator coordinator = new ProducerSubCoordinator(exchange.getJpaId());
		ProductionQueuedItem item = new ProductionQueuedItem(message.getJpaId(), exchange.getJpaId(), 43, "te9", false);

		coordinator.releasedQueuedMessage(item, new NodeId("te9", "TE", "localhost", 0), "pull-4");
		assertEquals(0, coordinator.getActiveProducers());
		assertEquals(1, ProductionQueue.getInstance().getQueueSizeByExchangePoint(exchange.getJpaId()));
	}

	private static Message queued(EntityManager store, FileSystemExchangePoint exchange, String file) throws Exception {
		Message message = new Message(new VirtualData(file.getBytes("US-ASCII")));
		message.setMetadata("pesit.filename.out", file);
		message.setMetadata("pesit.fileType.out", "0");
		store.getTransaction().begin();
		store.persist(message);
		store.getTransaction().commit();
		ProductionQueue.getInstance().addItemToQueue(message.getJpaId(), exchange.getJpaId(), 42, "te1", true);
		return message;
	}

	private static long select(String connectionId, String fileName) {
		ProductionQueueFilter filter = new ProductionQueueFilter(42, connectionId, "te1", true, null);
		filter.addFilterItem("pesit.filename.out", fileName);
		filter.addFilterItem("pesit.fileType.out", "0");
		return ProducerCoordinator.getInstance().isMessageQueued(filter);
	}
}
