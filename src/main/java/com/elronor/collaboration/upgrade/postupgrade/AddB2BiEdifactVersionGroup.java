/*
 * Fills in a missing VersionGroup for rows of MessagingProfilesEdifact in the Collaboration
 * schema. executeUpgrade scans every row. For each row whose VersionGroup is null, empty or blank,
 * it derives a group from the Version column through getVersionGroup and writes it back with a
 * separate UPDATE. One commit follows the scan.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class AddB2BiEdifactVersionGroup extends PostUpgradeItem {
	private static final Logger logger = Logger
			.getLogger("com.elronor.collaboration.upgrade.postupgrade.AddB2BiEdifactVersionGroup");

	public AddB2BiEdifactVersionGroup() {}

	public String getVersion() {
		return "5.10.0.0.0.4795";
	}

	public String getSchemaName() {
		return "Collaboration";
	}

	public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
		logger.info("Upgrading Edifact version group");
		String sql = "UPDATE MessagingProfilesEdifact SET VersionGroup = ? WHERE OID = ?";
		String selectStmt = "SELECT * FROM MessagingProfilesEdifact";
		PreparedStatement stmt = null;
		ResultSet results = null;

		try {
			stmt = conn.prepareStatement(selectStmt);
			results = stmt.executeQuery();

			while(results.next()) {
				long oid = results.getLong("OID");
				// Rows that already have a group are skipped, so running the step a second time
				// updates nothing.
				if (StringUtil.isNullEmptyOrBlank(results.getString("VersionGroup"))) {
					String version = results.getString("Version");
					PreparedStatement preparedStatement = null;

					try {
						preparedStatement = conn.prepareStatement(sql);
						preparedStatement.setString(1, this.getVersionGroup(version));
						preparedStatement.setLong(2, oid);
						preparedStatement.execute();
					} finally {
						GIDBUtil.close(preparedStatement);
					}
				}
			}

			// One commit covers all the updates; on an SQLException it is not reached, and the
			// error is logged and rethrown.
			conn.commit();
		} catch (SQLException sqle) {
			logger.error("Error in upgrading Edifact version group", sqle);
			throw sqle;
		} finally {
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
		}

		
	}

	private String getVersionGroup(String version) {
		// Only the exact strings "Version 4" and "Version 4 release 1" give "Version Group 4"; any
		// other value, including null, gives "Version Group 3".
		return !"Version 4".equals(version) && !"Version 4 release 1".equals(version) ? "Version Group 3"
				: "Version Group 4";
	}
}
