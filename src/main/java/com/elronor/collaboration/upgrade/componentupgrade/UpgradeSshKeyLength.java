/*
 * Sets RSAKeyLength and DSAKeyLength to 1024 in every row of SshServerSettings, using plain JDBC
 * on the supplied connection and leaving the entity manager unused.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeSshKeyLength extends ComponentUpgradeItem{

	private static final Logger logger = Logger.getLogger(UpgradeSshKeyLength.class.getName());

	@Override
	public String getVersion() {
		return "5.10.0.0.0.4327";
	}

	@Override
	public String getSchemaName() {
		return "Collaboration";
	}

	@Override
	public void executeUpgrade(EntityManager em, Connection con)
			throws Exception {
		logger.info("Upgrading SshServerSettings");
		// With no WHERE clause, every row is overwritten, including rows whose lengths were
		// already set.
		String sql = "UPDATE SshServerSettings SET RSAKeyLength = ? , DSAKeyLength = ?";
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setInt(1, 1024);
			stmt.setInt(2, 1024);
			stmt.executeUpdate();
			// This commits on the connection directly; under JDBC that requires auto-commit to be
			// off, otherwise commit throws SQLException.
			con.commit();
		}catch(SQLException e) {
			logger.error("Error in upgrading SshServerSettings", e);
			throw e;
		}finally {
			// This runs whether or not the update succeeded, so the statement is released even
			// when the SQLException is rethrown.
			GIDBUtil.close(stmt);
		}
	}
}
