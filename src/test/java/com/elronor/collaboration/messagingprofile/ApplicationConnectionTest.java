/*
 * Stores one ApplicationConnection through JPA and finds it again by id. The check is that entries
 * added as info tags and entries added as parameters end up in separate lists. The install
 * configuration and both schema sets are loaded first, and the entity manager is closed after the
 * commit and before the lookup.
 */
package com.elronor.collaboration.messagingprofile;

import static org.junit.Assert.assertArrayEquals;

import com.elronor.collaboration.messagingprofile.ApplicationConnection.ApplicationConnectionParameter;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * A stored application connection reads back its info tags and its parameters apart.
 */
public class ApplicationConnectionTest {

	@Test
	public void infoTagsAndParametersLoadApart() throws Exception {
		InstallConf.conf();
		// Both schema sets load before any entity manager is taken, the shared ones first.
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		ApplicationConnection connection = new ApplicationConnection("InfoConnection", "Info connection", "Type");
		connection.addInfoTag(new ApplicationConnectionParameter("version", "1"));
		connection.addParameter(new ApplicationConnectionParameter("host", "localhost"));
		store.persist(connection);
		store.getTransaction().commit();
		// The id is read after the commit, once the persisted entity holds its key, and before the
		// manager is closed.
		long id = connection.getJpaId();
		store.close();

		// The lookup goes through currentEntityManager() again after the close, so the check
		// covers what was stored and not only the object built above.
		ApplicationConnection loaded = PersistenceUtil.currentEntityManager().find(ApplicationConnection.class, id);
		// Each array holds only its own name: version from addInfoTag and host from addParameter.
		assertArrayEquals(new String[] {"version"}, loaded.getInfoTags());
		assertArrayEquals(new String[] {"host"}, loaded.getTags());
	}
}
