/*
 * Component upgrade item for the Common schema that walks every SMTP server definition from
 * ServerDefinitionManager. For each one whose password is empty, it writes that empty password
 * back through setPassword inside a transaction on the given EntityManager.
 */
package com.elronor.common.upgrade.componentupgrade;

import com.elronor.common.net.ServerDefinitionManager;
import com.elronor.common.net.SmtpServerDefinition;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class UpgradeGlobalSmtpPassword extends ComponentUpgradeItem {

	private static final Logger logger = Logger.getLogger(UpgradeGlobalSmtpPassword.class);

	@Override
	public String getVersion() {
		return "5.12.0.0.3.47085";
	}

	@Override
	public String getSchemaName() {
		return "Common";
	}

	@Override
	public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
		logger.info("Upgrading Global SMTP Server Password");
		List smtpServers = ServerDefinitionManager.getList(SmtpServerDefinition.class);
		Iterator iter = smtpServers.iterator();
		while (iter.hasNext()) {
			try {
				SmtpServerDefinition smtpServer = (SmtpServerDefinition) iter.next();

				String password = smtpServer.getPassword();
				// Only a non-null empty password matches. Null or any non-empty value skips the
				// write, so definitions with real passwords are left untouched.
				if (password != null && StringUtils.isEmpty(password)) {
					em.getTransaction().begin();
					smtpServer.setPassword(password);
					em.getTransaction().commit();
				}
			} catch (Exception e) {
				logger.warn("Failed to check if Global SMTP password is empty string from SmtpServerDefinition", e);
				// Rethrowing after the warning ends the loop, so definitions after the failing one
				// are not visited.
				throw e;
			}
		}
	}
}
