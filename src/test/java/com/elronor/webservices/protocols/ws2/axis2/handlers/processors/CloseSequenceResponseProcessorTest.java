/*
 * Checks that processOutMessage addresses the response to a CloseSequence from the stored outbound
 * sequence. The sequence and a response message are persisted and linked by a SequenceMessage,
 * with the response's rm.sequence.id metadata naming the sequence. The response is placed in an
 * Axis2 MessageContext under ci.message, and the processor must take To from the sequence's to
 * address and From from its reply-to.
 */
package com.elronor.webservices.protocols.ws2.axis2.handlers.processors;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.rm.OutboundSequence;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.sandesha2.RMMsgContext;
import org.junit.Test;

/** The response to a CloseSequence that the peer sent for one of our outbound sequences goes to the peer. */
public class CloseSequenceResponseProcessorTest {

	@Test
	public void aResponseForAnOutboundSequenceGoesToItsTo() throws Exception {
		// The install configuration and both schema sets are loaded before the EntityManager is
		// first used.
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		try {
			OutboundSequence sequence = new OutboundSequence("key-1");
			sequence.setSequenceId("urn:uuid:seq-1");
			sequence.setTo("http://partner.example/rm");
			sequence.setReplyTo("http://us.example/rm");
			sequence.persist();
			// As CloseSequenceProcessor leaves the response it creates.
			Message response = new Message(null);
			response.setMetadata("rm.sequence.id", "urn:uuid:seq-1");
			response.persist();
			// This record links the response to the sequence, so the processor can reach the
			// sequence's addresses from the message.
			new SequenceMessage(sequence, response, null, 6).persist();

			MessageContext context = new MessageContext();
			// A default SOAP 1.2 envelope gives the processor an envelope to work on, and the
			// namespace set below selects WS-RM 1.1.
			context.setEnvelope(OMAbstractFactory.getSOAP12Factory().getDefaultEnvelope());
			context.setProperty("ci.message", response);
			RMMsgContext rmContext = new RMMsgContext(context);
			rmContext.setRMNamespaceValue("http://docs.oasis-open.org/ws-rx/wsrm/200702");
			new CloseSequenceResponseProcessor().processOutMessage(rmContext);
			assertEquals("http://partner.example/rm", context.getTo().getAddress());
			assertEquals("http://us.example/rm", context.getFrom().getAddress());
		} finally {
			store.getTransaction().rollback();
		}
	}
}
