/*
 * Renames operand names from BusinessProtocol to UnpackagedBusinessProtocol in the selection
 * criteria of the nodes two levels below the decision node named IntegrationDeliveryRouting.
 * executeUpgrade finds that root and its children, and processCommunity reads the selection
 * criteria OID of each grandchild. processIntegrationDeliveryNode resolves that OID to compare
 * operators, either through logical operator operands or directly. processSelectionCriteria
 * follows each compare operator to its operand, and processCompareOperators renames matching
 * operands. Every step uses the caller's connection, and one commit at the end covers all renames.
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

/**
 * Upgrades the metadata identifier names for Integration delivery criteria nodes.
 * This upgrades old metadata name identifiers (BusinessProtocol) to new
 * metadata name identifier (UnpackagedBusinessProtocol)
 */
@SuppressWarnings("nls")
public class UpdateIntegrationDeliveryCriteriaMetadata extends PostUpgradeItem {

	private static final Logger logger = Logger.getLogger("com.elronor.collaboration.rules.upgrade.componentupgrade.UpdateIntegrationDeliveryCriteriaMetadata");
	/**
	 * Read by the guard in executeUpgrade and by processCompareOperators; only an operand whose
	 * name equals this value exactly, case included, is renamed.
	 */
	private String origMetadataName = "BusinessProtocol";
	private String newMetadataName = "UnpackagedBusinessProtocol";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getVersion() {

		return "5.4.2.0.0.2094";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSchemaName() {

		return "Collaboration";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {

		logger.info("Upgrading integration delivery criteria metadata names, changing: " + origMetadataName + " to: " + newMetadataName);

		// Returning here skips both the walk and the commit, so nothing is changed.
		if(StringUtil.isNullEmptyOrBlank(origMetadataName) || StringUtil.isNullEmptyOrBlank(newMetadataName)) {
			logger.error("Original metadata and new metadata names must not be null, aborting the metadata upgrade");
			return;
		}

		PreparedStatement stmt = null;
		PreparedStatement communityStmt = null;
		ResultSet results = null;
		ResultSet communityResults = null;

		try {
			stmt = connection.prepareStatement("SELECT OID FROM DECISIONNODES WHERE NAME=?");
			stmt.setString(1, "IntegrationDeliveryRouting");
			results = stmt.executeQuery();

			// Only the first node with this name is followed; if none exists, the method commits
			// without changes.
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
			logger.error("Error while upgrading IntegrationDeliveryCriteria metadata names.", e);
			GIDBUtil.rollback(connection);
			throw e;
		} finally {
			GIDBUtil.close(results);
			GIDBUtil.close(communityResults);
			GIDBUtil.close(communityStmt);
			GIDBUtil.close(stmt);
		}
		logger.info("Completed upgrading integration delivery criteria metadata names");
	}

	private void processCommunity(long communityOID, Connection connection) throws SQLException {

		PreparedStatement stmt = null;
		ResultSet results = null;

		try {
			stmt = connection.prepareStatement("SELECT SELECTIONCRITERIAOID FROM DECISIONNODES WHERE DECISIONNODEPARENTOID=?");
			stmt.setLong(1, communityOID);
			results = stmt.executeQuery();

			while (results.next()) {
				processIntegrationDeliveryNode(results.getLong(1), connection);
			}

		} finally {
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
		}
	}

	private void processIntegrationDeliveryNode(long selectionCriteriaOID, Connection connection)
			throws SQLException {

		PreparedStatement bpStatement = null;
		ResultSet bpResults = null;

		try {
			// Treats the OID as a logical operator and collects the selection criteria joined to
			// its operands; each one is handed on as a compare operator OID.
			bpStatement = connection.prepareStatement("SELECT SELECTIONCRITERIAOID FROM LOGICALOPERATOROPERANDS t0 INNER JOIN SELECTIONCRITERIA t1 ON t0.SELECTIONCRITERIAOID = t1.OID WHERE t0.LOGICALOPERATOROID=?");
			bpStatement.setLong(1, selectionCriteriaOID);
			bpResults = bpStatement.executeQuery();

			boolean foundResults = false;

			while (bpResults.next()) {
				foundResults = true;
				processSelectionCriteria(bpResults.getLong(1), connection);
			}

			// With no operands found, the OID is looked up directly in COMPAREOPERATORS, and the
			// first column of each matching row is passed on instead.
			if(!foundResults) {
				// release the first query before the variables are reused
				GIDBUtil.close(bpResults);
				GIDBUtil.close(bpStatement);
				bpStatement = connection.prepareStatement("SELECT * FROM COMPAREOPERATORS WHERE OID=?");
				bpStatement.setLong(1, selectionCriteriaOID);
				bpResults = bpStatement.executeQuery();

				while(bpResults.next()) {
					processSelectionCriteria(bpResults.getLong(1), connection);
				}
			} //!foundResults

		} finally {
			GIDBUtil.close(bpResults);
			GIDBUtil.close(bpStatement);
		}

	}

	private void processSelectionCriteria(long selectionCriteriaOID, Connection connection) throws SQLException {

		PreparedStatement stmt = null;
		ResultSet results = null;

		try {
			// Each compare operator points at its operand through OPERATIONAOID, and that
			// operand's OID is what gets checked for renaming.
			stmt = connection.prepareStatement("SELECT OPERATIONAOID FROM COMPAREOPERATORS WHERE OID=?");
			stmt.setLong(1, selectionCriteriaOID);
			results = stmt.executeQuery();

			while (results.next()) {
				processCompareOperators(results.getLong(1), connection);
			}

		} finally {
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
		}
	}

	private void processCompareOperators(long operationAOID, Connection connection) throws SQLException {

		PreparedStatement metadataUpdate = null;
		PreparedStatement stmt = null;
		ResultSet results = null;

		try {
			stmt = connection.prepareStatement("SELECT NAME, OID FROM OPERANDS WHERE OID=?");
			stmt.setLong(1, operationAOID);
			results = stmt.executeQuery();

			while (results.next()) {
				String metadataName = results.getString(1);
				logger.debug("************ Checking for upgrade of: " + metadataName);
				// A null or blank name is skipped. A name of "BusinessProtocol" becomes
				// "UnpackagedBusinessProtocol", while "businessprotocol" or an operand that is
				// already renamed is left alone, so running the item again changes nothing.
				if(!StringUtil.isNullEmptyOrBlank(metadataName) && metadataName.equals(origMetadataName)) {
					metadataUpdate = connection.prepareStatement("UPDATE OPERANDS SET NAME=? WHERE OID=?");
					metadataUpdate.setString(1, newMetadataName);
					metadataUpdate.setLong(2, results.getLong(2));
					metadataUpdate.executeUpdate();
					logger.debug("******************** Changed: " + metadataName + " to: " + newMetadataName);
				}
			}
		} finally {
			GIDBUtil.close(results);
			GIDBUtil.close(stmt);
			GIDBUtil.close(metadataUpdate);
		}
	}
}
