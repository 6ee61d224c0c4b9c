package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.cachet.administration.Group;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.ArrayList;

import javax.persistence.EntityManager;

/**
 * A group called None is added in the webtrader users database if the
 * server is licensed for WebTrader. It is a dummy role used for users
 * that have no roles assigned.
 */
public class AddWebTraderGroupNone extends PostUpgradeItem {
	
	/**
	 * Default constructor.
	 */
	public AddWebTraderGroupNone() {}

	@Override
	public String getVersion() {
		return "5.11.0.0.0.5467";
	}

	@Override
	public String getSchemaName() {
		return "Collaboration";
	}

	@Override
	public void executeUpgrade(EntityManager em, Connection conn)
			throws Exception {
		// Callers may pass null; in that case the current entity manager is used instead.
		if (em == null) {
			em = PersistenceUtil.currentEntityManager();
		}
		
		// Add the "None" group only if the server is webtrader-licensed.
		if (LicenseManager.getInstance().isWebTraderLicensed()) {
			addWebtraderGroupNone(em);
		}
	}
	
	private Group addWebtraderGroupNone(EntityManager em) {
		final LegacyQuery gQry = PersistenceUtil.createLegacyQuery(em, Group.class);
		gQry.appendEQ("id", "1112223334445.999.elronor.com.cachet.webtraderuser");
		Group grp = (Group) gQry.findOnly();
		// The group is looked up by its fixed id first, so running the step again never creates a
		// second group.
		if (grp == null) {
			// The transaction covers only the persist; nothing is written when the group already
			// exists.
			em.getTransaction().begin();
			ArrayList<String> roles = new ArrayList<String>();
			// The group gets a single placeholder role meaning "no role".
			roles.add("ui:webtraderuser.norole");
			grp = new Group("1112223334445.999.elronor.com.cachet.webtraderuser",
					"None", "Dummy role used if user has no roles assigned", roles);
			em.persist(grp);
			em.getTransaction().commit();
		}
		return grp;
	}
}
