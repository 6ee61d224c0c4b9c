package com.elronor.cachet.security.jaas;

import static org.junit.Assert.fail;

import com.elronor.cachet.administration.User;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import java.io.File;

import javax.persistence.EntityManager;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;

import org.junit.After;
import org.junit.Test;

/**
 * The password login of AuthenticationService, through the "cachet" JAAS
 * configuration of conf/jaas.config named as bin/start.sh names it, on the installed schemas.
 * (The service itself first meets the licence; its login is this one.)
 */
public class CachetLoginTest {

	@After
	public void forgetConfiguration() {
		System.clearProperty("java.security.auth.login.config");
		Configuration.setConfiguration(null);
	}

	private static void login(String userId, String password) throws Exception {
		new LoginContext("cachet", new UserIdPasswordCallbackHandler(userId, password)).login();
	}

	private static void refused(String userId, String password) throws Exception {
		try {
			login(userId, password);
			fail(userId + " logged in with " + password);
		} catch (FailedLoginException expected) {
		}
	}

	@Test
	public void storedUsersLogInWithTheirPasswordOnly() throws Exception {
		File conf = InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager em = PersistenceUtil.currentEntityManager();
		em.getTransaction().begin();
		em.persist(new User("jdoe", "J. Doe", "Secret1"));
		em.getTransaction().commit();
		System.setProperty("java.security.auth.login.config", new File(conf, "jaas.config").getPath());
		Configuration.setConfiguration(null); // as CachetUserAuthority does before each login

		login("jdoe", "Secret1");
		refused("jdoe", "secret1");
		refused("jdoe", "");
		refused("nobody", "Secret1");
	}
}
