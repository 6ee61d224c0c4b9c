/*
 * Writes fixed values into RSAKeyName, DSAKeyName, RSAKeyType and DSAKeyType for every row of
 * SshServerSettings through plain JDBC on the supplied connection; the entity manager is unused.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeSshKeyProperties extends ComponentUpgradeItem{

	private static final Logger logger = Logger.getLogger(UpgradeSshKeyProperties.class.getName());

	@Override
	public String getVersion() {
		return "5.10.0.0.0.4301";
	}

	@Override
	public String getSchemaName() {
		return "Collaboration";
	}

	@Override
	public void executeUpgrade(EntityManager em, Connection con)
			throws Exception {
		logger.info("Upgrading SshServerSettings");
		// Without a WHERE clause, every row receives the same two key names and the type default
		// for both keys.
		String sql = "UPDATE SshServerSettings SET RSAKeyName = ? , DSAKeyName = ? , RSAKeyType = ? , DSAKeyType = ?";
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setString(1, "ssh_host_rsa_key");
			stmt.setString(2, "ssh_host_dsa_key");
			stmt.setString(3, "default");
			stmt.setString(4, "default");
			stmt.executeUpdate();
			// The commit goes straight to the connection, so it requires auto-commit to be off, as
			// JDBC rejects commit in auto-commit mode.
			con.commit();
		}catch(SQLException e) {
			logger.error("Error in upgrading SshServerSettings", e);
			throw e;
		}finally {
			GIDBUtil.close(stmt);
		}
	}
}
