/*
 * Persists an SMTP server exchange point that asks for LOGIN authentication, then looks it up by
 * its identity in a new entity manager and compares the authentication array. Because the manager
 * is new, the array must come from the stored row and not from the object still held in memory.
 */
package com.elronor.collaboration.transport.smtp;

import static org.junit.Assert.assertArrayEquals;

import javax.persistence.EntityManager;

import org.junit.Test;

import com.elronor.collaboration.transport.security.AuthenticationType;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

/**
 * An SMTP server exchange point read back from the database asks for the authentication it was
 * stored with.
 */
public class SmtpServerExchangePointTest {

	@Test
	public void aStoredExchangePointKeepsItsAuthenticationTypes() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		SmtpServerExchangePoint exchange = new SmtpServerExchangePoint("auth", "example.com");
		exchange.setAuthenticationTypes(new AuthenticationType[] {AuthenticationType.LOGIN});
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.persist(exchange);
		store.getTransaction().commit();
		store.close();

		EntityManager reader = PersistenceUtil.createEntityManager();
		try {
			// The lookup goes through the exchange point's identity in the reader's context. The
			// reader is closed in the finally block even when the cast or the assertion fails.
			SmtpServerExchangePoint read = (SmtpServerExchangePoint) exchange.getIdentity().find(reader);
			assertArrayEquals(new AuthenticationType[] {AuthenticationType.LOGIN}, read.getAuthenticationTypes());
		} finally {
			reader.close();
		}
	}
}
