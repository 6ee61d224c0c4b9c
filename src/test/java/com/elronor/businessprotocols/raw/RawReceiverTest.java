/*
 * Sets up a configured node with schemas and cluster membership and registers a Connection whose
 * close overloads record the response codes. RawReceiver then gets a message carrying that
 * connection's id. The checks are that the connection is closed exactly once, with 200 OK, and
 * that the ConnectionId metadata is cleared.
 */
package com.elronor.businessprotocols.raw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.GeneratedConf;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.connectioncache.ResponseCode;
import com.elronor.util.VirtualData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Receiving over the embedded HTTP server: the partner's POST waits on its connection until
 * the receiver closes it.
 */
public class RawReceiverTest {

	@Test
	public void aMessagePostedToAPartnerExchangePointHasItsConnectionClosed() throws Exception {
		GeneratedConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// Connects only if this JVM has no local node id yet, so a second run in the same JVM does
		// not reconnect.
		if (MembershipManager.getInstance().getLocalNodeId() == null) MembershipManager.getInstance().connect("te1", "TE");
		final List<ResponseCode> closes = new ArrayList<ResponseCode>();
		Connection connection = new Connection("raw-post") {
			// The no-argument close records null, so a close without a code makes the
			// response-code check fail.
			public void close() { closes.add(null); }
			public void close(ResponseCode responseCode) { closes.add(responseCode); }
			public void close(ResponseCode responseCode, VirtualData responseData) { closes.add(responseCode); }
		};
		ConnectionCache.getInstance().add(connection);
		try {
			Message message = new Message(null);
			message.setContent(new VirtualData("<Order/>".getBytes("UTF-8")));
			message.setConsumptionExchangePoint(new HttpExchangePoint());
			message.setMetadata("ConnectionId", connection.getId());
			new RawReceiver().receive(message);
			assertEquals(1, closes.size());
			assertEquals("200 OK", closes.get(0).toString());
			assertNull(message.getMetadata("ConnectionId"));
		} finally {
			// Removing the connection keeps the shared cache free of it for later tests.
			ConnectionCache.getInstance().remove(connection);
		}
	}
}
