/*
 * Renames the nodes two levels below the decision node named IntegrationDeliveryRouting. Each
 * numeric node name is replaced with the ID of the business protocol whose EXCHANGEPOINTOID equals
 * that number, and the same ID is written into the node's key/value map. executeUpgrade finds the
 * root node and walks its direct children, processCommunity walks each child's own children, and
 * processIntegrationDeliveryEntry does the lookup and both updates for one node. All three share
 * the caller's connection, and a single commit at the end covers every update made during the
 * walk.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Upgrades the Integration delivery criteria nodes.  Each node managed by integration delivery has a name that is
 * equivalent to the OID of its related Exchange Point.  The delivery criteria node has the name of the Business
 * Protocol of that Exchange Point after this upgrade, and the Business Protocol is stored in the node's building
 * block values.  Because it isn't assumed that the Business Protocol existed it is only changed if it can be found.
 */
@SuppressWarnings("nls")
public class UpdateIntegrationDeliveryCriteria extends PostUpgradeItem {

	private static final Logger logger = Logger.getLogger("com.elronor.collaboration.rules.upgrade.componentupgrade.UpdateIntegrationDeliveryCriteria");

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getVersion() {

		return "5.3.3.0.6.1554"; //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSchemaName() {

		return "Collaboration"; //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {

		logger.info("Upgrading Integration Delivery Criteria");

		PreparedStatement stmt = null;
		PreparedStatement communityStmt = null;
		ResultSet results = null;
		ResultSet communityResults = null;

		try {
			// Only the first row is used if more than one node carries this name; with no match
			// nothing is updated, but the commit still runs.
			stmt = connection.prepareStatement("SELECT OID FROM DECISIONNODES WHERE NAME=?");
			stmt.setString(1, "IntegrationDeliveryRouting");
			results = stmt.executeQuery();

			if (results.next()) {
				long idrOID = results.getLong(1);

				communityStmt = connection.prepareStatement("SELECT OID FROM DECISIONNODES WHERE DECISIONNODEPARENTOID=?");
				communityStmt.setLong(1, idrOID);
				communityResults = communityStmt.executeQuery();
				while (communityResults.next()) {
					processCommunity(communityResults.getLong(1), connection);
				}
			}

			connection.commit();

		} catch (Exception e) {
			logger.error("SQLException when upgrading IntegrationDeliveryCriteria.", e);
			GIDBUtil.rollback(connection);
			throw e;
		} finally {
			GIDBUtil.close(results);
			GIDBUtil.close(communityResults);
			GIDBUtil.close(communityStmt);
			GIDBUtil.close(stmt);
		}
		logger.info("Completed Upgrading Integration Delivery Criteria");
	}

	private void processCommunity(long communityOID, Connection connection) throws SQLException {

		PreparedStatement stmt = null;
		ResultSet results = null;

		try {
			// Each child's name is expected to be an exchange point OID in text form, which the
			// next method parses.
			stmt = connection.prepareStatement("SELECT OID, NAME FROM DECISIONNODES WHERE DECISIONNODEPARENTOID=?");
			stmt.setLong(1, communityOID);
			results = stmt.executeQuery();

			while (results.next()) {
				processIntegrationDeliveryEntry(results.getLong(1), results.getString(2), connection);
			}

		} finally {
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
		}
	}

	private void processIntegrationDeliveryEntry(long integrationDeliveryEntryOID, String name, Connection connection)
			throws SQLException {

		PreparedStatement bpStatement = null;
		PreparedStatement updateNodeStatement = null;
		PreparedStatement buildingBlockStatement = null;
		PreparedStatement updateBuildBlockStatement = null;
		ResultSet bpResults = null;
		ResultSet buildingBlockResults = null;

		try {
			bpStatement = connection.prepareStatement("SELECT ID FROM BUSINESSPROTOCOLS WHERE EXCHANGEPOINTOID=?");
			// A name such as "1042" parses to 1042 and is bound. A non-numeric or null name throws
			// NumberFormatException, so the node is logged and left unchanged, and the finally
			// block still closes bpStatement.
			try {
				bpStatement.setLong(1, Long.valueOf(name));
			} catch (NumberFormatException nfe) {
				logger.warn("non-fatal error processing the integration delivery entry. The node name: '" + name
						+ "' is not an OID.");
				return;
			}
			bpResults = bpStatement.executeQuery();

			// No matching business protocol means no row and no change. If several rows match,
			// each one renames the node in turn, so the last row's ID is what remains.
			while (bpResults.next()) {
				String bpId = bpResults.getString(1);

				// The previous iteration's statement is closed before it is replaced, so only the
				// latest one is left for the finally block; the same pattern guards the other
				// reused statements below.
				GIDBUtil.close(updateNodeStatement);
				updateNodeStatement = connection.prepareStatement("UPDATE DECISIONNODES SET NAME=? WHERE OID=?");
				updateNodeStatement.setString(1, bpId);
				updateNodeStatement.setLong(2, integrationDeliveryEntryOID);
				updateNodeStatement.executeUpdate();

				GIDBUtil.close(buildingBlockResults);
				GIDBUtil.close(buildingBlockStatement);
				buildingBlockStatement = connection.prepareStatement("SELECT MAPOID FROM COLLABORATIONNODES WHERE OID=?");
				buildingBlockStatement.setLong(1, integrationDeliveryEntryOID);
				buildingBlockResults = buildingBlockStatement.executeQuery();

				while (buildingBlockResults.next()) {
					GIDBUtil.close(updateBuildBlockStatement);
					// Every key/value row with this map OID gets the key BusinessProtocol and the
					// protocol ID as its value.
					updateBuildBlockStatement = connection.prepareStatement("UPDATE PROXIEDKEYVALUES SET KEYNAME=?, STRINGVALUE=? WHERE PERSISTABLEMAPOID=?");
					updateBuildBlockStatement.setString(1, "BusinessProtocol");
					updateBuildBlockStatement.setString(2, bpId);
					updateBuildBlockStatement.setLong(3, buildingBlockResults.getLong(1));
					updateBuildBlockStatement.executeUpdate();
				}
			}
		} finally {
			GIDBUtil.close(updateBuildBlockStatement);
			GIDBUtil.close(buildingBlockResults);
			GIDBUtil.close(buildingBlockStatement);
			GIDBUtil.close(bpResults);
			GIDBUtil.close(updateNodeStatement);
			GIDBUtil.close(bpStatement);
		}
	}
}
